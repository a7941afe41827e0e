/*
 * Draws a filled circle with a translucent ring that grows from half to full size while fading. A
 * self-reposting Runnable advances the ring's phase every 40 ms while running is true.
 * startWaveAnimation and stopWaveAnimation toggle that loop, and detaching from the window stops
 * it.
 */
package com.jalsaria.meetingnotes.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 录音按钮：中间实心圆，外圈水波纹不断扩散，点击开始录音
 */
public class RecordView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float wave;
    private boolean running;

    private final Runnable waveTick = new Runnable() {
        @Override
        public void run() {
            // wave climbs from 0 in steps of 0.02 and wraps below 1, so one ripple takes 50 ticks,
            // about 2 seconds at 40 ms.
            wave = (wave + 0.02f) % 1f;
            invalidate();
            // Checking running here lets stopWaveAnimation end the loop even if a tick is already
            // executing.
            if (running) {
                postDelayed(this, 40);
            }
        }
    };

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#3F7CFF"));
        setClickable(true);
    }

    public void startWaveAnimation() {
        running = true;
        // Clearing pending ticks first keeps repeated starts from running two loops at once, which
        // would double the speed.
        removeCallbacks(waveTick);
        post(waveTick);
    }

    public void stopWaveAnimation() {
        running = false;
        removeCallbacks(waveTick);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopWaveAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The inner circle's radius is half the largest radius that fits, so the ring spans from
        // half to full size.
        float max = Math.min(cx, cy), min = max / 2;
        // The ring fades as it grows: alpha is 120 at wave 0, 60 at 0.5, and near 0 just before it
        // wraps.
        paint.setAlpha((int) (120 * (1 - wave)));
        canvas.drawCircle(cx, cy, min + (max - min) * wave, paint);
        paint.setAlpha(255);
        canvas.drawCircle(cx, cy, min, paint);
    }
}
