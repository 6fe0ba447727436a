/*
 * A horizontal drag control with no fixed ends: dragging shifts the value relative to where the
 * touch began, and shaded bars scroll with the finger. Touch events record positions. A background
 * thread, started when the surface is created, wakes every 30 ms and redraws while the drag moves.
 * It also calls updateValue, which clamps the value to the optional bounds and snaps it to a
 * 1/quantize grid. The snapped value and a mixed-fraction label go to the listener on the main
 * thread, and lifting the finger after a move commits the value as currentValue.
 */
package de.norrelia.ufxloops;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import de.norrelia.ufxloops.core.SampleUtils;

public class InfiniteSlider extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private boolean running = false;
    private SurfaceHolder surfaceHolder;
    private float touchX;
    private float touchDownX;
    // gets updated on touch events
    private float anchorValue = -1;
    private boolean touching = false;
    /**
     * The committed value, changed only by the setters, by setQuantize, or on ACTION_UP after a
     * move.
     */
    private float currentValue = 1;
    private Thread drawThread;
    private int surfaceWidth;
    private Context context;
    private boolean firstFrame = true;
    private float slidingRange = 1.0f;
    private boolean threadStopped;
    /**
     * Polled by run, which then calls updateValue once to clamp, snap and report a value set from
     * outside.
     */
    private boolean valueChanged = false;
    private float maxValue;
    private boolean hasMaxValue;
    /**
     * The value shown during a drag, kept on the grid by updateValue and copied into currentValue
     * on release.
     */
    private float targetValue = 1f;
    private int[] gradientColors;
    SliderListener changeListener;
    private float minValue;
    private boolean hasMinValue;
    private Paint barPaint;
    /**
     * Grid steps per unit; 16 snaps values to sixteenths.
     */
    private int quantize = 16;
    private Paint gradientPaint;
    /**
     * Stops repeated updates with the same snapped value from being posted again; starting at 99.9
     * lets the first update through unless the value is exactly 99.9.
     */
    private float lastSentValue = 99.9f;
    private boolean paintsReady;

    public InfiniteSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
    }

    public int getQuantize() {
        return quantize;
    }

    public void setQuantize(int quantize) {
        // Only when the grid gets coarser is the current value moved up to the first grid step not
        // more than 1/33 below it; e.g. 0.3 with quantize 4 becomes 0.5.
        if (quantize < this.quantize && currentValue > 0) {
            float val;
            for (int i = 1; true; i++) {
                val = i * (1f / quantize);
                if (val >= currentValue - 1f / 33f) {
                    break;
                }
            }
            if (currentValue != val) {
                valueChanged = true;
                currentValue = val;
                targetValue = val;
            }
        }
        this.quantize = quantize;
        slidingRange = 8f / this.quantize;

    }

    public float getCurrentValue() {
        return currentValue;
    }

    /**
     * During a drag only currentValue changes, so the finger's target is not disturbed; the draw
     * thread reports the value through valueChanged.
     */
    public void setCurrentValue(float currentValue) {
        this.currentValue = currentValue;
        if (anchorValue == -1) {
            targetValue = currentValue;
            anchorValue = currentValue;
        }
        valueChanged = true;
    }

    /**
     * Unlike setCurrentValue, this also overrides target and anchor in the middle of a drag.
     */
    public void setCurrentValueForced(float currentValue) {
        this.currentValue = currentValue;
        targetValue = currentValue;
        anchorValue = currentValue;
        valueChanged = true;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        this.hasMaxValue = true;
    }

    public float getMinValue() {
        return minValue;
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
        this.hasMinValue = true;
    }

    public float getSlidingRange() {
        return slidingRange;
    }

    /**
     * setQuantize overwrites this with 8/quantize.
     */
    public void setSlidingRange(float slidingRange) {
        this.slidingRange = slidingRange;
    }

    public void setOnInfiniteSliderChangeListener(SliderListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawSlider(canvas);
    }


    /**
     * Paints are built on the first call from that canvas's clip bounds, so the background
     * gradient keeps the size of the first surface drawn.
     */
    private synchronized void drawSlider(Canvas canvas) {
        if (!paintsReady) {
            // initialize gradients and paints once

            Rect clipRect = canvas.getClipBounds();

            gradientColors = new int[]{0xff202020, 0xff282828, 0xff303030, 0xff383838, 0xff404040, 0xff484848, 0xff505050, 0xff585858, 0xff606060, 0xff686868, 0xff707070, 0xff787878, 0xff808080};
            barPaint = new Paint();
            barPaint.setStyle(Paint.Style.FILL);
            barPaint.setAntiAlias(false);
            barPaint.setFilterBitmap(false);
            barPaint.setDither(false);
            barPaint.setColor(0xff7d7d7d);

            gradientPaint = new Paint();
            gradientPaint.setStyle(Paint.Style.FILL);
            gradientPaint.setAntiAlias(false);
            gradientPaint.setFilterBitmap(false);
            gradientPaint.setDither(false);
            LinearGradient grad = new LinearGradient(0, 0, clipRect.right, clipRect.bottom,
                    new int[]{0xff000000, 0xff7d7d7d, 0xff000000}, null, Shader.TileMode.REPEAT);
            gradientPaint.setShader(grad);

            paintsReady=true;
        }

        Rect clipRect = canvas.getClipBounds();

        int width = clipRect.right;
        int centerY = clipRect.bottom;
        int maxHeight = clipRect.bottom - 30;

        // background color fades to center of screen
        canvas.drawRect(clipRect.left, clipRect.top, clipRect.right,
                clipRect.bottom, gradientPaint);

        // The drag distance modulo the 15 px bar spacing makes the bars follow the finger and wrap
        // every 15 px; e.g. a 37 px drag starts them at x = 7 and a -37 px drag at x = -7.
        float xoffset = (int) (touchX - touchDownX) % 15;

        // draw the bars
        for (int i = (int) xoffset; i < width - 5; i += 15) {
            // Keeps bars out of the 5 px margins; a negative offset starts left of 0, and those
            // positions are skipped.
            if (i < 5 || i > width - 5) {
                continue;
            }
            int barHeight = 23;
            if (i <= width / 2) {
                // Height rises linearly from 23 at the edges to 23 + maxHeight at the centre; e.g.
                // width 400, height 100 (maxHeight 70) and i = 100 give 23 + 100*2*70/400 = 58.
                barHeight += (i * 2 * maxHeight / width);
            } else {
                barHeight += ((width - i) * 2 * maxHeight / width);
            }
            int index;
            if (i <= width / 2) {
                // The shade index goes from 0 at the edges to 12 at the centre (200*25/400 = 12
                // for width 400), the last entry of gradientColors; bar width grows with it from 3
                // to 9 px.
                index = i * 25 / width;
            } else {
                index = (width - i) * 25 / width;
            }
            int barWidth = 3 + index / 2;
            barPaint.setColor(gradientColors[index]);
            // Bars are centred vertically on half the clip height.
            canvas.drawRect(i, centerY / 2f - barHeight / 2f, i + barWidth, centerY / 2f + barHeight / 2f, barPaint);
        }
    }

    /**
     * Runs on the draw thread. It takes the drag value or the stored target, applies the bounds,
     * rounds to the nearest 1/quantize step and stores the result as targetValue, reporting it
     * only if it differs from the last value sent.
     */
    private synchronized void updateValue() {
        float val;

        // compute the new value
        if (touchX != touchDownX) {
            // if touch is active, use touch positions to calculate the new value
            val = computeTargetValue();
            this.targetValue = val;
        } else {
            // if not touched anymore, keep the current target value
            val = this.targetValue;
        }

        // A positive minimum is raised to at least one grid step, and a negative one lowered to at
        // most minus one step; with a minimum of 0, anything under one step becomes 0, e.g. 0.04
        // with quantize 16 (step 0.0625) gives 0.
        if (hasMinValue) {
            if (minValue > 0 && val < Math.max(minValue, 1f / quantize)) {
                val = Math.max(minValue, 1f / quantize);
            } else if (minValue < 0 && val < Math.min(minValue, -1f / quantize)) {
                val = Math.min(minValue, -1f / quantize);
            } else if (minValue == 0 && val < Math.max(minValue, 1f / quantize)) {
                val = 0;
            }

        }

        if (hasMaxValue && val > maxValue) {
            val = maxValue;
        }

        // Snapping works on the magnitude, and the sign is restored afterwards, so negative values
        // use the same grid mirrored.
        boolean negative = false;
        if (val < 0) {
            negative = true;
            val = -val;
        }

        // unsigned value to be snapped to the quantize grid
        float absValue = val;

        // Starts from the whole part and adds 1/quantize until the result is no more than half a
        // step below the magnitude, rounding to the nearest step with an exact half going down;
        // e.g. 1.3 with quantize 4: top 4 gives 1.0, then top 5 gives 1.25, which passes 1.175, so
        // the result is 1.25.
        val = (int) val;

        int top = (int) (val * quantize);

        while (val < absValue - 0.5f / quantize) {
            top++;
            val = top * (1f / quantize);
        }

        // Trims float error from the repeated step arithmetic to 5 decimals.
        val = Math.round(val * 100000) / (float) 100000;

        int intPart = (int) val;
        float divisor1 = val - intPart;

        // The 1E-4 offset keeps a product such as 2.99999 from truncating to 2.
        int fractionPart = (int) (divisor1 * quantize + 1E-4F);
        int dividend = quantize;


        // cut fractions
        while (fractionPart % 2 == 0 && fractionPart != 0 && dividend % 2 == 0) {
            fractionPart /= 2;
            dividend /= 2;
        }
        while (fractionPart % 3 == 0 && fractionPart != 0 && dividend % 3 == 0) {
            fractionPart /= 3;
            dividend /= 3;
        }

        val = (float) fractionPart / dividend + intPart;

        int shownIntPart = intPart;
        int shownFractionPart = fractionPart;

        if (negative) {
            val = -val;
            shownIntPart = -shownIntPart;
            shownFractionPart = -shownFractionPart;
        }

        // Storing the snapped value keeps both the next redraw check and the value committed on
        // release on the grid.
        this.targetValue = val;

        if (val != lastSentValue) {
            lastSentValue = val;
            if (shownFractionPart != 0 && shownIntPart == 0) {
                notifyListener(val, SampleUtils.formatMixedFraction(val, quantize));
            } else {
                notifyListener(val, SampleUtils.formatMixedFraction(val, quantize));
            }
        }
    }

    // compute the new value accoding to the actual touchX position
    private float computeTargetValue() {
        float val;
        // Maps pixels to value: a drag across the surface width less 20 px moves the value by
        // slidingRange; e.g. width 420 and quantize 16 (range 0.5) turn a 200 px drag from anchor
        // 1 into 1.25.
        val = anchorValue + slidingRange * (touchX - touchDownX) / (surfaceWidth - 20);
        return val;
    }


    private void notifyListener(float value, String text) {

        if (changeListener != null) {
            // updateValue runs on the draw thread, so the listener call is posted to the main
            // looper.
            new Handler(Looper.getMainLooper()).post(new SliderValueTask(this, value, text));
        }

    }

    // handles touch input
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        touchX = e.getX();

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // The drag is measured from this position and from the value held at touch-down.
                touchDownX = touchX;
                this.targetValue = currentValue;
                this.anchorValue = currentValue;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                touching = true;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // Cancels the drag without committing targetValue.
                touching = false;
                this.anchorValue = -1;
                this.touchX = 0;
                touchDownX = 0;
                break;
            }
            case MotionEvent.ACTION_OUTSIDE: {
                touching = false;
                this.anchorValue = -1;
                this.touchX = 0;
                touchDownX = 0;
                break;
            }
            case MotionEvent.ACTION_UP: {
                // A tap with no move leaves currentValue unchanged.
                if (touching) {
                    currentValue = this.targetValue;
                }
                touching = false;
                // Zeroing both positions makes touchX equal touchDownX, so updateValue falls back
                // to targetValue.
                this.touchX = 0;
                touchDownX = 0;
                this.anchorValue = -1;
                if (changeListener != null) {
                    new Handler(Looper.getMainLooper()).post(new SliderReleaseTask(this));
                }
                break;
            }
        }

        // Consuming every event keeps the later MOVE and UP events coming to this view.
        return true;
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * The loop ends at its next check, without a join; start only restarts a thread after stop.
     */
    public final void stop() {
        running = false;
        threadStopped = true;
        drawThread = null;
    }

    public final void start() {
        if (threadStopped) {
            threadStopped = false;
            running = true;
            drawThread = new Thread(this);
            drawThread.start();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // This brief lock reads the width that computeTargetValue divides by, before the first
        // drag.
        surfaceHolder = holder;
        Canvas c = null;
        try {
            c = holder.lockCanvas();
        } catch (Exception e) {
        }
        if (c != null) {
            surfaceWidth = c.getWidth();
            holder.unlockCanvasAndPost(c);
        }
        // Forces one draw on the new surface.
        firstFrame = true;
        drawThread = new Thread(this);
        running = true;
        drawThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Joining waits for the loop to end, so it no longer locks a canvas on the destroyed
        // surface.
        running = false;
        if (drawThread != null && drawThread.isAlive()) {
            try {
                drawThread.join();
                drawThread = null;
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public void run() {
        while (running) {
            if (surfaceHolder != null && surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
                boolean draw = false;
                // dont update if touching and not move since last redraw
                if (touching && Math.abs((touchX - touchDownX)) > 1 && Math.abs(computeTargetValue() - this.targetValue) > 0.001) {
                    draw = true;
                } else if (firstFrame) {
                    draw = true;
                    firstFrame = false;
                }
                if (draw) {
                    Canvas c = surfaceHolder.lockCanvas();
                    if (c != null) {
                        if (surfaceWidth == 0) {
                            surfaceWidth = c.getWidth();
                        }
                        // Bars are drawn before updateValue in each frame, both inside the canvas
                        // lock.
                        drawSlider(c);
                        updateValue();
                        surfaceHolder.unlockCanvasAndPost(c);
                    }
                }
            }
            boolean updateNow = false;
            // Values set from outside are handled here even without a touch, so clamping, snapping
            // and notifying stay on this thread.
            if (valueChanged) {
                valueChanged = false;
                updateNow = true;
            }
            if (updateNow) {
                updateValue();
            }
            try {
                // About 33 checks per second.
                Thread.sleep(30);
            } catch (InterruptedException e) {
            }
        }
    }
}
