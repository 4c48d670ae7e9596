package com.calsalio.ui.sdk.avloading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the AVLoadingIndicatorView library (not served by any registry): a loading
 * indicator of three dots that pulse in turn. Only the members the code calls: {@link #show()} shows
 * it and starts the animation, {@link #hide()} stops it and hides it.
 */
public class AVLoadingIndicatorView extends View {
    private static final long FRAME_MS = 100L;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean animating;

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFFFFFF);
    }

    /** Shows the indicator and starts its animation. */
    public void show() {
        animating = true;
        setVisibility(VISIBLE);
        invalidate();
    }

    /** Stops the animation and hides the indicator. */
    public void hide() {
        animating = false;
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = getWidth() / 3f;
        float radius = Math.min(step, getHeight()) / 3f;
        int lit = (int) (SystemClock.uptimeMillis() / (FRAME_MS * 3) % 3);
        for (int i = 0; i < 3; i++) {
            paint.setAlpha(i == lit ? 255 : 110);
            canvas.drawCircle(step * i + step / 2f, getHeight() / 2f, radius, paint);
        }
        if (animating) {
            postInvalidateDelayed(FRAME_MS);
        }
    }
}
