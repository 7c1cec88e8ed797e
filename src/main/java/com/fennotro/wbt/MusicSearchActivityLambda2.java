package com.fennotro.wbt;

import android.content.DialogInterface;

public final class MusicSearchActivityLambda2 implements DialogInterface.OnClickListener {
    public final MusicSearchActivity activity;

    public MusicSearchActivityLambda2(MusicSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.onExitConfirmed(dialogInterface, i);
    }
}
