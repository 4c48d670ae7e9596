/*
 * A plain View that draws a filled rectangle whose width follows a clamped progress value.
 */
package com.calsalio.open.lib.auth.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A thin bar that fills from the left as a page loads (0 to 100).
 */
public class LoadingBar extends View {

    private final Paint paint = new Paint();
    private int progress;

    public LoadingBar(Context context) {
        super(context);
        paint.setColor(0xff35b558);
    }

    public void updateProgress(int progress) {
        // Values outside 0..100 are clamped (150 becomes 100, -5 becomes 0), and invalidate
        // schedules onDraw.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A width of 300 at progress 40 fills from 0 to 120.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
