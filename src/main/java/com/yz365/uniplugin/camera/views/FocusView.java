/*
 * Draws a square focus marker as four corner brackets around a tapped point. startFocus animates
 * the square's half-size from 40dp to 30dp over 200 ms, redrawing on each step, and hides the
 * marker after 666 ms. A new tap cancels any running animation and any pending hide.
 */
package com.yz365.uniplugin.camera.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.yz365.uniplugin.camera.R;

public class FocusView extends View {

    private boolean isFocusing = false;
    /**
     * Sizes are converted from dp to pixels. getContext works here because field initializers run
     * after the super constructor.
     */
    private int strokeWidth = dp2px(2);
    private int startRectWidth = dp2px(40);
    private int endRectWidth = dp2px(30);
    private int lineLength = dp2px(10);
    private int paintColor;
    private Paint paint = new Paint();
    private RectF paintRect;

    private ValueAnimator animator;
    private final Handler hideHandler = new Handler();

    public FocusView(Context context) {
        this(context, null, 0, 0);
    }

    public FocusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public FocusView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public FocusView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paintRect = new RectF();
        // The colour is read once at construction; onDraw reapplies it on every draw.
        paintColor = context.getResources().getColor(R.color.colorCameraFocusSuccess);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(paintColor);
        if (isFocusing) {
            float left = paintRect.left;
            float top = paintRect.top;
            float right = paintRect.right;
            float bottom = paintRect.bottom;
            // Each line runs half a stroke width past its corner, so the two strokes of a bracket
            // meet without a notch. For example, a 6px stroke extends each line by 3px.
            float plus = strokeWidth / 2f;

            // 画左上角的两个边
            canvas.drawLine(left - plus, top, left + lineLength, top, paint);
            canvas.drawLine(left, top - plus, left, top + lineLength, paint);
            // 画右上角的两个边
            canvas.drawLine(right + plus, top, right - lineLength, top, paint);
            canvas.drawLine(right, top - plus, right, top + lineLength, paint);
            // 画左下角的两个边
            canvas.drawLine(left - plus, bottom, left + lineLength, bottom, paint);
            canvas.drawLine(left, bottom + plus, left, bottom - lineLength, paint);
            // 画右下角的两个边
            canvas.drawLine(right + plus, bottom, right - lineLength, bottom, paint);
            canvas.drawLine(right, bottom + plus, right, bottom - lineLength, paint);
        }
    }

    public void startFocus(float xInView, float yInView) {
        isFocusing = true;

        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        // The animated value is a half-size: the square spans value on each side of the tap, so it
        // shrinks from 80dp to 60dp across.
        animator = ValueAnimator.ofInt(startRectWidth, endRectWidth);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                paintRect.set(xInView - value, yInView - value, xInView + value, yInView + value);
                // postInvalidate requests a redraw from any thread.
                postInvalidate();
            }
        });
        animator.start();

        // hideHandler is bound to the Looper of the thread that made this view, the UI thread. A
        // hide still pending from an earlier tap is dropped, so it can't end this one early.
        hideHandler.removeCallbacksAndMessages(null);
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isFocusing = false;
                postInvalidate();
            }
        }, 666);
    }

    /**
     * Rounds to the nearest pixel; for example, 2dp at density 2.75 gives (int)(5.5+0.5) = 6.
     */
    private int dp2px(int dip) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        return (int) (dip * scale + 0.5F);
    }
}
