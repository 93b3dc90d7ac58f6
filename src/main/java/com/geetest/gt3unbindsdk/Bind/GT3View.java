/*
 * play() runs a 500 ms ValueAnimator from 0 to 1. Each update stores the value in progress and
 * redraws, and onDraw uses it as the fraction of the full radius. When the animation ends, the
 * listener, if one is set, gets onSuccess.
 */
package com.geetest.gt3unbindsdk.Bind;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The success mark: play() grows a green disc, and the listener hears onSuccess when it is full.
 */
public class GT3View extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Zero until play() runs, so the view first draws a circle of radius zero, which is empty.
     */
    private float progress;
    private GtListener gtListener;

    public GT3View(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xff2e7d32);
    }

    /**
     * Each call builds and starts a new animator.
     */
    public void play() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A listener is optional; without one the disc still grows.
                if (gtListener != null) {
                    gtListener.onSuccess();
                }
            }
        });
        animator.start();
    }

    public void setGtListener(GtListener gtListener) {
        this.gtListener = gtListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The full radius is half the smaller side, so the disc always fits. Example: on a 200×120
        // view at progress 0.5, the centre is (100, 60) and the radius is 0.5 × 120 / 2 = 30.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, progress * Math.min(getWidth(), getHeight()) / 2f, paint);
    }

    public interface GtListener {
        void onSuccess();
    }
}
