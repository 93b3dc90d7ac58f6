/*
 * Decodes a GIF resource into an android.graphics.Movie, then loops it by redrawing forever. Each
 * onDraw picks the frame from the time since the first draw, stretches it to the view size and
 * calls invalidate again.
 */
package com.geetest.gt3unbindsdk.Bind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a GIF resource (the logo on the wait layout) in a loop.
 */
public class GT3GifView extends View {
    private Movie movie;
    private long start;

    public GT3GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init() {
        // Movie draws through the software pipeline only.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Reading the resource again replaces the current movie. Resetting start makes the next draw
     * begin at the first frame.
     */
    public void setGifResource(int resId) {
        InputStream is = getResources().openRawResource(resId);
        try {
            movie = Movie.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
        start = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no movie or a zero-width one there is nothing to scale, and the width is used as a
        // divisor below.
        if (movie == null || movie.width() == 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // A start of zero means no frame has been drawn since the resource was set.
        if (start == 0) {
            start = now;
        }
        // A zero duration would make the modulo divide by zero. Example: a duration of 800 ms and
        // 2000 ms elapsed gives frame time 400.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - start) % duration));
        // Stretches the movie to fill the view, so a 50-pixel movie in a 100-pixel view is drawn
        // twice as large.
        canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        movie.draw(canvas, 0, 0);
        invalidate();
    }
}
