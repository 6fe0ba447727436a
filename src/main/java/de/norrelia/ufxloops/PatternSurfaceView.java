/*
 * Abstract SurfaceView for a pattern grid that redraws on its own thread. Subclasses supply the
 * readiness check, note creation and removal, and the reaction hooks. resume starts a thread
 * running run(), which about every 30 ms locks the surface canvas, draws and posts it; pause and
 * surfaceDestroyed stop that thread by clearing running. requestRedraw interrupts the sleep so
 * changes appear sooner. A touch works as a toggle: touchDown builds or finds the note at a cell,
 * and touchUp either commits a new note to the pattern and the sample cache or removes an existing
 * one.
 */
package de.norrelia.ufxloops;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import de.norrelia.ufxloops.bo.Pattern;
import de.norrelia.ufxloops.bo.PatternNote;
import de.norrelia.ufxloops.bo.SampleInSlot;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.SampleCache;

public abstract class PatternSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    /**
     * The view starts paused, so the first resume creates the draw thread. The bar position begins
     * at 1.
     */
    public PatternSurfaceView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        nonFollow = false;
        paintsReady = false;
        paused = true;
        barPosition = 1.0F;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        surfaceHolder = surfaceholder;
        // The size is measured only once, by locking a canvas. A canvasHeight of 0 means not yet
        // measured.
        if (canvasHeight == 0) {
            Canvas canvas = surfaceholder.lockCanvas();
            // Without a canvas, this returns without setting surfaceReady, so setPattern will not
            // call onPatternReady until a later surfaceCreated succeeds.
            if (canvas == null)
                return;
            canvasHeight = canvas.getHeight();
            canvasWidth = canvas.getWidth();
            String s = (new StringBuilder("unlocking canvas and post, canvasWidth = ")).append(canvasWidth).append(", canvasHeight = ").append(canvasHeight).toString();
            surfaceholder.unlockCanvasAndPost(canvas);
        }
        surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        // Clearing running makes the loop exit after its current pass, and join waits for that, so
        // nothing draws on the destroyed surface. An interrupt while waiting is swallowed and
        // leaves drawThread set.
        running = false;
        if (drawThread != null && drawThread.isAlive())
            try {
                drawThread.join();
                drawThread = null;
            } catch (InterruptedException interruptedexception) {
            }
        surfaceReady = false;
    }

    @Override
    public void run() {
        while (running)
        {
            // All conditions are rechecked on each pass: a holder, a valid surface and the
            // subclass's readiness. If any fails, the pass only sleeps.
            if (surfaceHolder != null && surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid() && isReadyToDraw())
            {
                Canvas canvas = surfaceHolder.lockCanvas();
                if (canvas != null)
                {
                    // draw is View.draw, which renders the view into the locked canvas.
                    // clearOnNextDraw is reset after the pass that sees it.
                    if (clearOnNextDraw)
                    {
                        draw(canvas);
                        clearOnNextDraw = false;
                    } else
                    {
                        draw(canvas);
                    }
                    // Posting releases the lock taken by lockCanvas and shows the frame; it runs
                    // for every non-null canvas.
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
            try
            {
                // The 30 ms sleep caps the loop at about 33 passes a second. requestRedraw
                // interrupts it to draw sooner, and the swallowed exception simply starts the next
                // pass.
                Thread.sleep(30L);
            }
            catch (InterruptedException interruptedexception)
            {
            }
        }
    }

    public abstract void onTick();

    /**
     * Stores the target beat and the seek flag, then asks for a redraw.
     */
    public final void seekTo(double d, boolean flag) {
        beatPosition = d;
        seeking = flag;
        requestRedraw();
    }

    public double getRealCurrentBeat() {
        return realCurrentBeat;
    }

    public void setRealCurrentBeat(double d) {
        realCurrentBeat = d;
    }

    public abstract void onPatternReady();

    public void setBpm(float f) {
        bpm = f;
    }

    public NoteListener getNewNoteListener() {
        return newNoteListener;
    }

    public void setNewNoteListener(NoteListener notelistener) {
        newNoteListener = notelistener;
    }

    public final boolean isRedrawRequested() {
        return redrawRequested;
    }

    public float getVelocity() {
        return velocity;
    }

    public void setVelocity(float f) {
        velocity = f;
    }

    public final boolean isAccented() {
        return accented;
    }

    public void setAccented(boolean flag) {
        accented = flag;
    }

    /**
     * Sets the flag and interrupts the draw thread, which cuts its 30 ms sleep short. With no
     * thread, only the flag is set.
     */
    public final void requestRedraw() {
        redrawRequested = true;
        if (drawThread != null)
            drawThread.interrupt();
    }

    public abstract void onReset();

    /**
     * Synchronized on the view like pause, resume and setPattern. Fills the whole canvas with
     * opaque white.
     */
    protected final synchronized void drawBackground(Canvas canvas) {
        canvas.drawColor(0xffffffff);
    }

    public abstract void onNoteChanged();

    /**
     * Builds every paint once, and paintsReady turns later calls into no-ops. The selection,
     * ghost, shadow and border paints share the playhead's RGB at falling alpha. The muted and dim
     * paints do the same with the accent colour.
     */
    protected void initPaints() {
        if (!paintsReady) {
            gridPaint = new Paint();
            gridPaint.setColor(0xff7abdff);
            trackPaint = new Paint();
            trackPaint.setColor(0xff666666);
            stepPaint = new Paint();
            stepPaint.setColor(0xff99ff33);
            playheadPaint = new Paint();
            playheadPaint.setColor(0xffcc0033);
            selectionPaint = new Paint();
            selectionPaint.setColor(0xcfcc0033);
            ghostPaint = new Paint();
            ghostPaint.setColor(0x9fcc0033);
            shadowPaint = new Paint();
            shadowPaint.setColor(0x6fcc0033);
            borderPaint = new Paint();
            borderPaint.setColor(0x3fcc0033);
            accentPaint = new Paint();
            accentPaint.setColor(0xffff6600);
            mutedPaint = new Paint();
            mutedPaint.setColor(0xcfff6600);
            mutedFillPaint = new Paint();
            mutedFillPaint.setColor(0x9fff6600);
            dimPaint = new Paint();
            dimPaint.setColor(0x6fff6600);
            dimFillPaint = new Paint();
            dimFillPaint.setColor(0x3fff6600);
            cursorPaint = new Paint();
            cursorPaint.setColor(0xffffdb70);
            overlayPaint = new Paint();
            overlayPaint.setColor(0x807abdff);

            // Label text sizes default to 32 and 96 and may be replaced just below.
            labelPaint = new Paint();
            labelPaint.setColor(0x60909090);
            labelPaint.setTextSize(32F);
            largeLabelPaint = new Paint();
            largeLabelPaint.setColor(0x60909090);
            largeLabelPaint.setTextSize(96F);
            // Extra-high-density screens get 48 and 192, short screens get 24 and 72. If the
            // session lookup throws, the defaults stay.
            try {
                if(AppSession.getInstance().isXhighDensity()) {
                    labelPaint.setTextSize(48F);
                    largeLabelPaint.setTextSize(192F);
                } else
                if(AppSession.getInstance().isShortScreen()) {
                    labelPaint.setTextSize(24F);
                    largeLabelPaint.setTextSize(72F);
                }
            } catch (Exception ignore) {
            }
            labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
            largeLabelPaint.setTypeface(Typeface.DEFAULT_BOLD);
            strokeWidePaint = new Paint();
            strokeWidePaint.setColor(0x60909090);
            strokeWidePaint.setStyle(android.graphics.Paint.Style.STROKE);
            strokeWidePaint.setStrokeWidth(15F);
            strokePaint = new Paint();
            strokePaint.setColor(0x60909090);
            strokePaint.setStyle(android.graphics.Paint.Style.STROKE);
            strokePaint.setStrokeWidth(8F);
            fillPaint = new Paint();
            fillPaint.setAntiAlias(false);
            fillPaint.setColor(0x300080ff);
            fillPaint.setStyle(android.graphics.Paint.Style.FILL);
            fillPaint.setFilterBitmap(false);
            fillPaint.setDither(false);
            paintsReady = true;
        }
    }

    public final synchronized void pause() {
        // Acts only when not already paused. The interrupt wakes the thread from its sleep so it
        // sees running false and exits. The reference is dropped without joining, so the old
        // thread can still finish a pass already under way.
        if (!paused) {
            paused = true;
            running = false;
            if (drawThread != null) {
                drawThread.interrupt();
                drawThread = null;
            }
        }
    }

    public final synchronized void resume() {
        // Each resume starts a fresh thread. The paused flag keeps repeated calls from starting a
        // second one.
        if (paused) {
            paused = false;
            running = true;
            String s = (new StringBuilder("Resuming Thread, canvasWidth = ")).append(canvasWidth).append(", canvasHeight = ").append(canvasHeight).toString();
            drawThread = new Thread(this);
            drawThread.start();
        }
    }

    public abstract boolean isReadyToDraw();

    public void setBar(float f) {
        // Redraws only on a real change, so calling setBar(2.0) twice requests a single redraw.
        if (barPosition != f) {
            String s = (new StringBuilder("bar set to ")).append(f).toString();
            barPosition = f;
            requestRedraw();
        }
    }

    /**
     * Records the touched cell and resets touchCancelled. An existing note is found with contains,
     * which relies on equals, so for an occupied cell createNoteAt must return the stored note or
     * one equal to it. A new note is only reported to the listener here; it joins the pattern in
     * touchUp.
     */
    public final void touchDown(int i, int j) {
        touchActive = true;
        touchBar = i;
        touchTrack = j;
        touchCancelled = false;
        touchNote = createNoteAt(i, j);
        if (!pattern.getPatternNotes().contains(touchNote)) {
            noteAdded = true;
            if (newNoteListener != null)
                newNoteListener.onNoteAdded(touchNote);
        } else {
            noteAdded = false;
            onNoteChanged();
        }
        requestRedraw();
    }

    public abstract PatternNote createNoteAt(int i, int j);

    /**
     * Ends the toggle. A note that already existed is removed through the subclass and from the
     * pattern list unless the touch was cancelled. A new note is added to the pattern and cached
     * for the sample slot. touchNote is cleared in every case.
     */
    public final void touchUp() {
        if (!noteAdded && !touchCancelled) {
            removeNoteAt(touchBar, touchTrack);
            pattern.getPatternNotes().remove(touchNote);
        }
        if (noteAdded) {
            pattern.addNote(touchNote);
            SampleCache.INSTANCE.cachePatternNote(sampleSlot, touchNote);
        }
        touchNote = null;
        requestRedraw();
    }

    public abstract void removeNoteAt(int i, int j);

    /**
     * Synchronized with the paint and lifecycle methods. onPatternReady fires here only if the
     * surface is already ready.
     */
    public final synchronized void setPattern(Pattern pattern, SampleInSlot sampleinslot) {
        this.pattern = pattern;
        sampleSlot = sampleinslot;
        if (surfaceReady)
            onPatternReady();
    }

    public final boolean isNonFollow() {
        return nonFollow;
    }

    public void setNonFollow(boolean flag) {
        nonFollow = flag;
    }

    /**
     * Set in surfaceCreated and checked by run before each draw.
     */
    protected SurfaceHolder surfaceHolder;
    protected boolean surfaceReady;
    public boolean touchActive;
    /**
     * Stays zero until surfaceCreated measures a canvas.
     */
    protected int canvasHeight;
    protected int canvasWidth;
    protected SampleInSlot sampleSlot;
    protected Pattern pattern;
    protected Thread drawThread;
    protected boolean nonFollow;
    /**
     * Starts true. pause and resume flip it and use it to ignore repeated calls.
     */
    protected boolean paused;
    /**
     * Read by the draw loop on every pass; clearing it ends the thread.
     */
    protected boolean running;
    protected boolean paintsReady;
    /**
     * Set by requestRedraw and exposed through isRedrawRequested.
     */
    protected boolean redrawRequested;
    protected boolean seeking;
    protected boolean clearOnNextDraw;
    protected double realCurrentBeat;
    protected float bpm;
    protected float velocity;
    protected boolean accented;
    protected NoteListener newNoteListener;
    /**
     * The bar currently shown. It starts at 1 and setBar updates it.
     */
    protected float barPosition;
    protected int touchBar;
    protected int touchTrack;
    /**
     * The note under the current touch, or null between touchUp and the next touchDown.
     */
    protected PatternNote touchNote;
    /**
     * True when touchDown found no matching note in the pattern; it decides whether touchUp adds
     * or removes.
     */
    protected boolean noteAdded;
    /**
     * Reset by touchDown. When it is true, touchUp leaves an existing note in place.
     */
    protected boolean touchCancelled;
    protected Paint accentPaint;
    protected Paint borderPaint;
    protected Paint cursorPaint;
    protected Paint dimPaint;
    protected Paint dimFillPaint;
    protected Paint fillPaint;
    protected Paint ghostPaint;
    protected Paint gridPaint;
    protected Paint labelPaint;
    protected Paint largeLabelPaint;
    protected Paint mutedPaint;
    protected Paint mutedFillPaint;
    protected Paint overlayPaint;
    protected Paint playheadPaint;
    protected Paint selectionPaint;
    protected Paint shadowPaint;
    protected Paint stepPaint;
    protected Paint strokePaint;
    protected Paint strokeWidePaint;
    protected Paint trackPaint;
    /**
     * The target beat stored by seekTo.
     */
    protected double beatPosition;
}
