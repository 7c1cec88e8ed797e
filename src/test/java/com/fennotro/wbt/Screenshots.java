/*
 * Test helper that turns a running activity, with any showing dialog, into a PNG file on disk and
 * returns that file.
 */
package com.fennotro.wbt;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.robolectric.shadows.ShadowDialog;

/** Draws an activity's window, plus the latest showing dialog centred on top, to a PNG (needs GraphicsMode NATIVE). */
final class Screenshots {
  static File capture(Activity activity, String path) throws IOException {
    View root = activity.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size, so the activity must be laid out first: a
    // zero width or height makes createBitmap throw.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    root.draw(canvas);
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      View d = dialog.getWindow().getDecorView();
      canvas.drawARGB(0x80, 0, 0, 0); // dim behind the dialog
      canvas.save();
      // Centring offset: on a 720-pixel-wide root, a 600-pixel-wide dialog shifts (720 - 600) / 2
      // = 60 pixels right. save and restore keep the shift from affecting later drawing.
      canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
      d.draw(canvas);
      canvas.restore();
    }
    File out = new File(path);
    try (OutputStream os = new FileOutputStream(out)) {
      // PNG is lossless, so the quality value 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
    }
    return out;
  }

  private Screenshots() {}
}
