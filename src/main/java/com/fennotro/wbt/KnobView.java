/*
 * A round control whose value runs from -1 to +1, drawn as a dial with a pointer line and set by
 * dragging around its centre. Touch down, each move, and up or cancel report to the single
 * listener as start, change and stop, each with the current value. setProgress clamps and redraws,
 * and drawing and touch both use the same 135-degree limit on either side of straight up.
 */
package com.fennotro.wbt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** The mixer's pan knob: turned by touch between -1 (left) and +1 (right), drawn as a dial with a pointer. */
public class KnobView extends View {
    /**
     * Degrees the pointer turns from straight up at progress -1 or +1.
     */
    private static final float MAX_ANGLE = 135f;

    public interface OnProgressChangeListener {
        void onProgressChanged(boolean fromUser, float progress);
        void onStartTrackingTouch(KnobView view, float progress);
        void onStopTrackingTouch(KnobView view, float progress);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;
    private OnProgressChangeListener listener;

    public KnobView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(4);
    }

    public void setProgress(float progress) {
        this.progress = Math.max(-1f, Math.min(1f, progress));
        invalidate();
    }

    /**
     * The context argument is not used, and a later call replaces the listener.
     */
    public void setProgressChangeListener(Context context, OnProgressChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) - 4;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(cx, cy, r, paint);
        // Progress 0 points straight up; -1 points 135° to the left of up, so sin puts the tip
        // about 0.71r left and cos about 0.71r below the centre.
        double angle = Math.toRadians(progress * MAX_ANGLE);
        paint.setColor(Color.WHITE);
        canvas.drawLine(cx, cy, cx + (float) (Math.sin(angle) * r), cy - (float) (Math.cos(angle) * r), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag once the knob is touched;
                // released again on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this, progress);
                return true;
            case MotionEvent.ACTION_MOVE:
                // The angle of the touch around the centre, 0 straight up, clamped to the dial's range.
                double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
                // A touch straight to the right of centre gives 90°, so progress 0.67; angles past
                // 135° either way are clamped to -1 or +1 by setProgress.
                setProgress((float) (angle / MAX_ANGLE));
                if (listener != null) listener.onProgressChanged(true, progress);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) listener.onStopTrackingTouch(this, progress);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
