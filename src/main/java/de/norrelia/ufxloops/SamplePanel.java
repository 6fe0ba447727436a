/*
 * Draws a sample's PCM waveform on a SurfaceView from a background thread, with a loop region
 * between a start and an end marker, beat grid lines and an optional beat-offset line. setSample
 * and prepareSample build a SampleSlicer (zoomState) that converts between pixels of the whole
 * zoomed waveform and PCM indices. surfaceCreated supplies the view size and runs any preparation
 * that was deferred because the surface did not exist yet. onTouchEvent records the finger
 * position and picks a drag mode; run() polls every 50 ms and calls draw() when a frame is due,
 * and draw turns the finger movement into scrolling or marker movement. The public zoom, loop and
 * offset methods change the shared marker and scroll fields and set flags that the draw thread
 * consumes.
 */
package de.norrelia.ufxloops;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.core.AppSession;

/**
 * The Class SamplePanel.
 */
public class SamplePanel extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	
	/**
	 * Converts the start marker from waveform pixels to a PCM index through the slicer; zoomState
	 * is null until a sample with PCM data has been prepared.
	 */
	public int getRealStartMarkerPos() {
		return zoomState.timeToIndex(startMarker);
	}

	public int getRealEndMarkerPos() {
		return zoomState.timeToIndex(endMarker);
	}

	private Paint beatPaint;

	private Bitmap leftArrowBitmap, rightArrowBitmap;

	private Bitmap handleNormalBitmap;

	private Bitmap handlePressedBitmap;

	private Paint selectionPaint;

	/**
	 * Loop start in pixels of the full zoomed waveform, the same units as scrollOffset and
	 * zoomState.pixelCount; marker drags keep it between 0 and endMarker.
	 */
	private double startMarker = 0;

	private float bpm = 120;

	/**
	 * Counted in units of four beats at bpm, as the conversion in drawWaveform shows; 0 hides the
	 * offset line.
	 */
	private double beatOffset = 0;

	/**
	 * Scales the touch hit areas in onTouchEvent; set from AppSession when the paints are first
	 * created.
	 */
	private float density = 1.0f;

	/**
	 * Remembers the last requested handle width and height in lowIndex/highIndex, and the rendered
	 * handle per source bitmap in cache.
	 */
	private LookupState ninePatchCache = new LookupState((byte) 0);

	@Override
	public void draw(Canvas canvas) {
		// The first frame applies no finger movement, so it shows the scroll position set by
		// prepareSample.
		if (firstDraw) {
			drawWaveform(canvas, scrollOffset, scrollOffset + viewWidth, 0);
			firstDraw = false;
		} else {
			try {
				// Finger moving left gives a positive change and scrolls right: previous 200, now
				// 180, scroll 0 gives 20.
				int newScrollOffset = (int) (this.previousTouchX - this.touchX) + scrollOffset;

				if (newScrollOffset < 0) {
					newScrollOffset = 0;
				}
				// Keeps the right edge of the view at or before the last waveform pixel.
				if (newScrollOffset > (int) zoomState.pixelCount - viewWidth) {
					newScrollOffset = (int) zoomState.pixelCount - viewWidth;
				}
				// While a marker or the loop is being dragged the same movement moves the marker
				// instead of scrolling.
				if (!this.draggingStartMarker  && !draggingEndMarker && !draggingLoop) {
					scrollOffset = newScrollOffset;
				}
				float delta = this.previousTouchX - this.touchX;
				// Resets the reference point so the next frame only sees movement made after this
				// one.
				this.previousTouchX = touchX;
				drawWaveform(canvas, scrollOffset, scrollOffset + viewWidth, delta);
			} catch (Exception e) {
			}
		}
	}

	private double endMarker = 0;

	private synchronized void drawBackground(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
	}

	/**
	 * start and end are waveform pixel columns; delta is the finger movement since the last frame,
	 * applied to the marker being dragged.
	 */
	private synchronized void drawWaveform(Canvas canvas, int start, int end, float delta) {
		if (zoomState == null) {
			drawBackground(canvas);
			return;
		}
		// Paints and bitmaps are created lazily on the draw thread, once, because they need
		// resources and the density class.
		if (!paintsInitialized) {
			if (AppSession.getInstance().isXhighDensity()) {
				density = 1.8f;
			} else {
				density = 1.0f;
			}
			grayPaint = new Paint();
			grayPaint.setColor(Color.GRAY);
			beatPaint = new Paint();
			beatPaint.setColor(Color.WHITE);
			waveformPaint = new Paint();
			waveformPaint.setColor(0xFF7ABDFF);
			markerPaint = new Paint();
			markerPaint.setColor(Color.GREEN);
			selectionPaint = new Paint();
			selectionPaint.setAntiAlias(false);
			selectionPaint.setColor(0x300080FF);
			selectionPaint.setStyle(Style.FILL);
			selectionPaint.setFilterBitmap(false);
			selectionPaint.setDither(false);
			leftArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrowleft);
			rightArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrowright);
			handleNormalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.horizontalhandle_normal);
			handlePressedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.horizontalhandle_pressed);
			paintsInitialized = true;
		}
		if (end > (int) zoomState.pixelCount) {
			end = (int) zoomState.pixelCount;
		}

		canvas.drawColor(Color.BLACK);
		// After this, end is at most pixelCount - 1, so the column loop only asks the slicer for
		// columns below that.
		if (end >= (int) zoomState.pixelCount) {
			end = (int) zoomState.pixelCount - 1;
		}
		{
			for (int x = start; x < end; x++) {
				// Each column is a vertical line from the centre up to the scaled amplitude, using
				// half the height as the full range.
				canvas.drawLine(x - start, viewHeight / 2 - zoomState.getScaledSample(x, viewHeight / 2), x - start,
						viewHeight / 2, waveformPaint);
			}
		}

		try {
			if (draggingStartMarker) {
				// A positive delta (finger moved left) moves the marker left; it is then kept
				// inside 0..pixelCount and not past the end marker.
				startMarker -= delta;
				if (startMarker < 0) {
					startMarker = 0;
				}
				if (startMarker > (int) zoomState.pixelCount) {
					startMarker = (int) zoomState.pixelCount;
				}
				if (startMarker > endMarker) {
					startMarker = endMarker;
				}
			} else if (draggingEndMarker) {
				endMarker -= delta;
				if (endMarker < 0) {
					endMarker = 0;
				}
				if (endMarker > (int) zoomState.pixelCount) {
					endMarker = (int) zoomState.pixelCount;
				}
				if (endMarker < startMarker) {
					endMarker = startMarker;
				}
			} else if (draggingLoop) {
				// Loop drags move both markers by the same whole number of pixels, opposite in
				// sign to delta.
				float newDelta = (int) -delta;  
				// Shortens a rightward step so the end lands on pixelCount - 1: end 990,
				// pixelCount 1000, delta -20 gives a step of 9.
				if (delta < 0 && endMarker - delta > (int) zoomState.pixelCount) {
					newDelta = (float) - endMarker + (int) zoomState.pixelCount - 1;
					if (Math.abs(newDelta) < 1.0f) {
						newDelta = 0;
					}
				}
				// Shortens a leftward step so the start lands on 0: start 5, delta 20 gives -5.
				if (delta > 0 && startMarker - delta < 0) {
					newDelta = (float) - startMarker;
					if (Math.abs(newDelta) < 1.0f) {
						newDelta = 0;
					}
				}
				startMarker += newDelta;
				if (startMarker < 0) {
					startMarker = 0;
				}
				endMarker += newDelta;
				if (endMarker > (int) zoomState.pixelCount) {
					endMarker = (int) zoomState.pixelCount;
				}
			}

			// The beat grid is anchored at the start marker's PCM index.
			int beatStartPosition = zoomState.timeToIndex(startMarker);
			
			double numberOfSamplesOnScreen = zoomState.timeToIndex((double) viewWidth);
			// Example: rate 44100, 2 channels, 120 bpm gives 44100*8*2/2 = 352800.
			double samplesPerBeat = sample.getRate() * 8 * zoomState.sample.getNumChannels() / (bpm / 60.0);
			double onBeatsOnScreen = numberOfSamplesOnScreen / samplesPerBeat;
			double spacing = samplesPerBeat;
			// Halves or doubles the spacing until 4 to 8 grid lines fit on screen: 100000 visible
			// samples with spacing 352800 halves four times to 22050, giving about 4.5 lines.
			while (onBeatsOnScreen < 4.0) {
				spacing = spacing / 2;
				onBeatsOnScreen = numberOfSamplesOnScreen / spacing;
			}
			while (onBeatsOnScreen > 8.0) {
				spacing = spacing * 2;
				onBeatsOnScreen = numberOfSamplesOnScreen / spacing;
			}
			
			double currentPosition = beatStartPosition;
			// jump backwards
			for (int i = 0; currentPosition >= 0 && i < 20; i++) {
				currentPosition -= spacing;
			}
			// jump forwards
			if (currentPosition < 0) {
				currentPosition += spacing;
			}
			// Walks forward to the index just past the right edge, converting each grid position
			// back to a screen column.
			for (; currentPosition < zoomState.timeToIndex(end + 1.0); ) {
				int xpos = (int) zoomState.indexToTime((int) Math.round(currentPosition));
				xpos = xpos - start;
				if (xpos >= 0 && xpos <= end) {
					canvas.drawLine(xpos, 0, xpos, viewHeight, beatPaint);
				}
				currentPosition += spacing;
			}

			// Marker positions relative to the visible window, held to at most 50 px beyond either
			// edge so off-screen markers still draw near the canvas.
			float realStartMarker = (float) startMarker - (float) start;
			if (realStartMarker < 0) {
				realStartMarker = Math.max(-50, realStartMarker);
			}
			if (realStartMarker > end) {
				realStartMarker = Math.min(realStartMarker, (end + 50));
			}

			float realEndMarker = (float) endMarker - (float) start;
			if (realEndMarker < 0) {
				realEndMarker = Math.max(-50, realEndMarker);
			}
			if (realEndMarker > end) {
				realEndMarker = Math.min(realEndMarker, (end + 50));
			}

			// When the region is wider than twice the view, the end is pulled to 2 * viewWidth.
			if (realEndMarker - realStartMarker > 2 * viewWidth) {
				realEndMarker = 2 * viewWidth;
			}

			// The region is drawn only when it overlaps the view; the arrow heights (80% and 20%
			// of the height) match the hit areas in onTouchEvent.
			if (realEndMarker > 0 && realStartMarker < viewWidth) {
				canvas.drawRect(realStartMarker, 0, realEndMarker, viewHeight, selectionPaint);
				canvas.drawBitmap(leftArrowBitmap, realStartMarker, (int) (viewHeight * 0.8f - leftArrowBitmap.getHeight() - 3), waveformPaint);
				canvas.drawLine(realStartMarker, 0, realStartMarker, viewHeight, markerPaint);
				canvas.drawBitmap(rightArrowBitmap, realEndMarker - rightArrowBitmap.getWidth() - 1, viewHeight * 0.2f + 10, markerPaint);
				canvas.drawLine(realEndMarker - 1, 0, realEndMarker - 1, viewHeight, markerPaint);
			}

			if (beatOffset != 0) {
				// Offset in PCM values: beats*240/bpm seconds times rate times channels, plus 1.
				// Example 0.25, 120 bpm, 44100, stereo: 0.5 s * 88200 + 1 = 44101, made even to
				// 44102.
				int beatOffsetInSamples = (int) (beatOffset * 60 * 4 / bpm * (sample.getRate()) * sample.getNumChannels()) + 1;
				if (beatOffsetInSamples % 2 != 0 && sample.getNumChannels() == 2) {
					beatOffsetInSamples += 1;
				}
				// The offset is measured from the start marker, not from the beginning of the
				// sample.
				beatOffsetInSamples += zoomState.timeToIndex(startMarker);
				double beatOffsetTimeInPx = zoomState.indexToTime(beatOffsetInSamples);
				canvas.drawLine((float) (beatOffsetTimeInPx - start), 0, (float) beatOffsetTimeInPx - start, viewHeight, markerPaint);
			}

			// The loop handle spans the region at the top of the view, where onTouchEvent starts a
			// loop drag.
			int markerWidth = (int) (realEndMarker - realStartMarker);
			if (markerWidth > 0) {
				int handleHeight = 30;
				if (AppSession.getInstance().isLdpi()) {
					handleHeight = 20;
				} else if (AppSession.getInstance().isXhighDensity()) {
					handleHeight = 50;
				}

				// Uses the pressed image while the loop is being dragged.
				canvas.drawBitmap(draggingLoop ? getNinePatchBitmap(handlePressedBitmap, markerWidth, handleHeight) : getNinePatchBitmap(
						handleNormalBitmap, markerWidth, handleHeight), realStartMarker, 0, waveformPaint);
			}
		} catch (Exception e) {
		}
	}

	private SurfaceHolder holder;

	/** The viewHeight. */
	private int viewHeight;

	/** The viewWidth. */
	private int viewWidth;

	/** The scroll offset. */
	private int scrollOffset = 0;

	/** The first draw. */
	private boolean firstDraw = true;

	/** The redraw requested. */
	private boolean redrawRequested;

	/** The touching. */
	private boolean touching = false;

	private boolean dragging = false;

	/** The touch x. */
	private float touchX;

	/** The previous touch x. */
	private float previousTouchX;

	/**
	 * Set by zoomIn and zoomOut and cleared by run() when it schedules a frame.
	 */
	private boolean zoomChanged = false;

	private boolean draggingStartMarker = false;

	private boolean draggingEndMarker = false;

	private boolean draggingLoop = false;

	private boolean running = false;

	/**
	 * Kept by setSample while the surface is missing, then passed to prepareSample by
	 * surfaceCreated.
	 */
	private boolean pendingReset = false;

	private boolean pendingKeepMarkers = false;

	private boolean paintsInitialized = false;

	private Paint waveformPaint;

	/** The gray paint. */
	private Paint grayPaint;

	/** The marker paint. */
	private Paint markerPaint;

	/** The zoom state. */
	private SampleSlicer zoomState;
	
	private Sample sample;


	/**
	 * Instantiates a new sample panel.
	 * 
	 * @param context
	 *            the context
	 * @param attrSet
	 *            the attr set
	 */
	public SamplePanel(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		setFocusable(true);
	}

	/**
	 * Sets the sample.
	 * 
	 * @param sample
	 *            the sample
	 * @param reset
	 *            the reset
	 * @param keepMarkers
	 *            the keep markers
	 */
	public final synchronized void setSample(Sample sample, boolean reset, boolean keepMarkers) {
		// Passing the current sample without reset rebuilds nothing; only the normalize check
		// below can still run.
		if (sample != this.sample || reset) {
			this.sample = sample;
			if (surfaceReady) {
				prepareSample(reset, keepMarkers);
			} else {
				pendingReset = reset;
				pendingKeepMarkers = keepMarkers;
			}
		}
		// normalize only rescales while the peak is below 32667, so a second call after
		// normalization does not scale the data again.
		if (sample.isNormalized() && zoomState != null && zoomState.sample == sample) {
			this.normalize();
		}
	}

	/**
	 * Stop.
	 */
	public final void stop() {
		// Sets startRequested so a later start() makes a new thread; the old thread leaves its
		// loop after its current 50 ms sleep.
		running = false;
		startRequested = true;
		drawThread = null;
	}

	/**
	 * Start.
	 */
	public final void start() {
		// Does nothing until stop() has been called, since the first draw thread comes from
		// prepareSample.
		if (startRequested) {
			startRequested = false;
			running = true;
			drawThread = new Thread(this);
			drawThread.start();
		}
	}

	/**
	 * Prepare sample.
	 * 
	 * @param reset
	 *            the reset
	 * @param keepMarkers
	 *            the keep markers
	 */
	private void prepareSample(boolean reset, boolean keepMarkers) {
		// Without PCM data nothing changes, markers included.
		if (sample == null || sample.getCachedOriginalPCMData() == null) {
			return;
		}
		if (zoomState == null) {
			// The first slicer is sized to the view width, which is why prepareSample has to wait
			// for surfaceCreated; a new slicer always resets the markers.
			zoomState = new SampleSlicer(sample, viewWidth);
			reset = true;
		}
		if (zoomState.sample != sample) {
			// A different sample gets a slicer built from the previous one.
			zoomState = new SampleSlicer(sample, zoomState);
		}
		if (sample.isNormalized()) {
			normalize();
		}
		if (reset) {
			// A sample with an id and a non-zero stored end restores its saved markers; otherwise
			// the loop covers the whole waveform.
			if (!keepMarkers && sample.getId() != null) {
				if (sample.getRealEndMarkerPos() != 0) {
					endMarker = zoomState.indexToTime(sample.getRealEndMarkerPos());
					startMarker = zoomState.indexToTime(sample.getRealStartMarkerPos());
				} else {
					endMarker = (int) zoomState.pixelCount;
					startMarker = 0;
				}
			} else {
				endMarker = (int) zoomState.pixelCount;
				startMarker = 0;
			}
			scrollOffset = 0;
		}
		firstDraw = true;
		// Starts a draw thread only when none is running.
		if (!running && drawThread == null) {
			running = true;
			drawThread = new Thread(this);
			drawThread.start();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.SurfaceView#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchX = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touching = true;
			// Start-marker hit: x from 10 px before to 45*density after its screen position, y
			// within 30*density of 0.8*height - 20. Start at screen 100, density 1: 90 < x < 145.
			if (event.getX() - (startMarker - scrollOffset) < 45 * density && (event.getX() - (startMarker - scrollOffset)) > -10
					&& Math.abs(viewHeight * 0.8f - 20 - event.getY()) < density * 30) {
				draggingStartMarker = true;
			} else {
				draggingStartMarker = false;
			}
			// End-marker hit mirrors the start area to the left of the end marker; the start
			// marker wins when both match.
			if ((endMarker - scrollOffset) - event.getX() < 45 * density && ((endMarker - scrollOffset) - event.getX()) > -10
					&& Math.abs(viewHeight * 0.2f + 30 - event.getY()) < density * 30 && !draggingStartMarker) {
				draggingEndMarker = true;
			} else {
				draggingEndMarker = false;
			}
			// Loop drag: x more than 10 px inside both markers and y within the top 30*density
			// pixels.
			if (event.getX() - (startMarker - scrollOffset) > 10 && event.getX() < (endMarker - scrollOffset) - 10 && event.getY() < 30 * density) {
				draggingLoop = true;
			} else {
				draggingLoop = false;
			}
			// The first move frame measures from the touch-down point.
			previousTouchX = touchX;
			break;
		case MotionEvent.ACTION_MOVE:
			dragging = true;
			touching = true;
			break;
		// Every end of a gesture clears all drag modes and stops movement-driven frames.
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_OUTSIDE:
			touching = false;
			dragging = false;
			draggingStartMarker = false;
			draggingEndMarker = false;
			draggingLoop = false;
		}

		return true;

	}

	private boolean startRequested;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder,
	 * int, int, int)
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * After it returns, running is false and drawThread null when a thread was joined, so
	 * prepareSample can start a new one.
	 */
	public final void clearSample() {
		redrawRequested = false;
		sample = null;
		zoomState = null;
		firstDraw = true;
		try {

			if (drawThread != null && drawThread.isAlive()) {
				Thread.sleep(50);
				running = false;
				drawThread.join();
				drawThread = null;

			}
		} catch (InterruptedException e) {
		}
	}

	private boolean surfaceReady;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		// Locks the canvas once only to read the size that the slicer and scroll limits use.
		Canvas canvas = holder.lockCanvas();
		viewHeight = canvas.getHeight();
		viewWidth = canvas.getWidth();
		holder.unlockCanvasAndPost(canvas);
		surfaceReady = true;
		prepareSample(pendingReset, pendingKeepMarkers);
		pendingReset = false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Joins the draw thread so it cannot lock the surface after this callback returns.
		running = false;
		if (drawThread != null && drawThread.isAlive()) {
			try {
				drawThread.join();
				drawThread = null;
			} catch (InterruptedException e) {
			}
		}
		surfaceReady = false;
	}

	private Thread drawThread;

	@Override
	public void run() {
		// Polls every 50 ms and draws only when one of the conditions below holds.
		while (running) {
			if (holder != null && holder.getSurface().isValid()) {
				boolean draw = false;
				if (firstDraw) {
					draw = true;
				} else {
					if (redrawRequested) {
						redrawRequested = false;
						draw = zoomState != null;
					} else if (dragging && Math.abs(touchX - previousTouchX) > 1) {
						draw = true;
					} else if (zoomChanged) {
						zoomChanged = false;
						draw = true;
					}
				}
				if (draw) {

					// lockCanvas may return null; that frame is skipped.
					Canvas canvas = holder.lockCanvas();
					if (canvas != null) {
						draw(canvas);
						holder.unlockCanvasAndPost(canvas);
					}
				}
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Zoom out.
	 * 
	 */
	public final synchronized void zoomOut() {
		if (zoomState != null) {
			boolean ok = true;
			// Zooming out is allowed while pixelCount is at most half the PCM length; pixels are
			// multiplied and samples per pixel divided by channelCount.
			if (zoomState.pixelCount <= zoomState.sample.getCachedOriginalPCMData().length / 2) {
				zoomState.samplesPerPixel /= (double) zoomState.channelCount;
				zoomState.pixelCount *= (double) zoomState.channelCount;
			} else {
				ok = false;
			}
			if (ok) {
				// Example: viewWidth 800, scroll 100 gives 200 + 200 = 400; zoomIn maps 400 back
				// to 100.
				scrollOffset = viewWidth / 4 + scrollOffset * 2;
				startMarker = startMarker * zoomState.channelCount;
				endMarker = endMarker * zoomState.channelCount;
				zoomChanged = true;
			}
		}
	}

	/**
	 * Zoom in.
	 * 
	 */
	public final synchronized void zoomIn() {
		if (zoomState != null) {
			boolean ok = true;
			// Zooming in is allowed only while samples per pixel is below the slicer's base value.
			if (zoomState.samplesPerPixel < zoomState.baseSamplesPerPixel) {
				zoomState.samplesPerPixel *= (double) zoomState.channelCount;
				zoomState.pixelCount /= (double) zoomState.channelCount;
			} else {
				ok = false;
			}
			if (ok) {
				// Example: viewWidth 800, scroll 400 gives (400 - 200) / 2 = 100; a negative
				// result becomes 0.
				scrollOffset = (scrollOffset - viewWidth / 4) / 2;
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}
				startMarker = startMarker / zoomState.channelCount;
				endMarker = endMarker / zoomState.channelCount;
				zoomChanged = true;
			}
		}
	}

	/**
	 * Gets the pCM data.
	 * 
	 * @return the pCM data
	 */
	public short[] getPCMData() {
		// PCM values between the two markers.
		return zoomState == null ? null : zoomState.getSampleSlice(startMarker, endMarker);
	}

	public Sample getSample() {
		return zoomState == null ? null : zoomState.sample;
	}

	/**
	 * Request redraw.
	 * 
	 */
	public final void requestRedraw() {
		this.redrawRequested = true;
	}

	public synchronized void setBpm(float bpm) {
		this.bpm = bpm;
		this.redrawRequested = true;
	}

	public float getBpm() {
		return bpm;
	}

	/**
	 * Scales the cached PCM data in place so the peak reaches 32667 and subtracts 100 from each
	 * value: peak 16000 gives a factor of about 2.04, so 16000 becomes 32567.
	 */
	private synchronized boolean normalize() {
		if (zoomState == null || (int) zoomState.pixelCount <= 0) {
			return false;
		}

		if (zoomState.peak > 0 && zoomState.peak < 32667) {
			double normalizeFactor = 32667d / (double) zoomState.peak;
			for (int i = 0; i < zoomState.sample.getCachedOriginalPCMData().length; i++) {
				zoomState.sample.getCachedOriginalPCMData()[i] = (short) (int) (zoomState.sample.getCachedOriginalPCMData()[i] * normalizeFactor - 100);
			}

			zoomState.peak = 32667;
		}

		// The sample is marked normalized even when nothing was scaled because the peak was 0 or
		// already at 32667.
		sample.setNormalized(true);
		redrawRequested = true;
		return true;
	}

	public final synchronized void setLoopEnd(float stepLength, float length) {

		if (zoomState == null) {
			return;
		}

		// Loop length is 240*length/stepLength seconds times rate times channels, plus 1, made
		// even for stereo: length 1, stepLength 120, 44100 Hz stereo gives 176401, then 176402.
		int beatOffsetInSamples = (int) (240.0 * length / stepLength * sample.getRate() * sample.getNumChannels()) + 1;
		if (beatOffsetInSamples % 2 != 0 && sample.getNumChannels() == 2) {
			beatOffsetInSamples += 1;
		}
		beatOffsetInSamples += zoomState.timeToIndex(startMarker);
		this.endMarker = zoomState.indexToTime(beatOffsetInSamples);
		redrawRequested = true;
	}

	public final synchronized boolean shiftLoopForward(float stepLength, float length) {
		boolean loopFits = false;
		if (zoomState == null) {
			return loopFits;
		}

		int beatOffsetInSamples = (int) (240.0 * length / stepLength * sample.getRate() * sample.getNumChannels()) + 1;
		if (beatOffsetInSamples % 2 != 0 && sample.getNumChannels() == 2) {
			beatOffsetInSamples += 1;
		}
		// Both markers move by one loop length only when the new end stays inside the PCM data;
		// otherwise nothing changes and false is returned.
		int addEnd = zoomState.timeToIndex(endMarker) + beatOffsetInSamples;
		if (addEnd < sample.getCachedOriginalPCMData().length) {
			loopFits = true;
			int addStart = zoomState.timeToIndex(startMarker) + beatOffsetInSamples;
			startMarker = zoomState.indexToTime(addStart);
			endMarker = zoomState.indexToTime(addEnd);
			redrawRequested = true;
		}
		return loopFits;
	}

	public final synchronized boolean shiftLoopBackward(float stepLength, float length) {

		if (zoomState == null) {
			return false;
		}

		int beatOffsetInSamples = (int) (240.0 * length / stepLength * sample.getRate() * sample.getNumChannels()) + 1;
		if (beatOffsetInSamples % 2 != 0 && sample.getNumChannels() == 2) {
			beatOffsetInSamples += 1;
		}
		int addStart = zoomState.timeToIndex(startMarker) - beatOffsetInSamples;
		// When the start would pass 0 the step is shortened so the start lands on 0 and the end
		// moves by the same shorter amount.
		if (addStart < 0) {
			beatOffsetInSamples += addStart;
			addStart = 0;
		}

		startMarker = zoomState.indexToTime(addStart);
		int addEnd = zoomState.timeToIndex(endMarker) - beatOffsetInSamples;
		endMarker = zoomState.indexToTime(addEnd);

		redrawRequested = true;
		return true;
	}

	private Bitmap getNinePatchBitmap(Bitmap bitmap, int width, int height) {
		LookupState lookupState = this.ninePatchCache;

		// Re-renders when the size differs from the last call or this bitmap has nothing cached;
		// one width and height are shared by both handle images.
		if (width != lookupState.lowIndex || height != lookupState.highIndex || lookupState.cache.get(bitmap) == null) {

			lookupState.lowIndex = width;
			lookupState.highIndex = height;
			byte[] chunk = bitmap.getNinePatchChunk();
			NinePatchDrawable np_drawable = new NinePatchDrawable(bitmap, chunk, new Rect(), null);
			np_drawable.setBounds(0, 0, width, height);
			Bitmap nbitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
			np_drawable.draw(new Canvas(nbitmap));
			lookupState.cache.put(bitmap, nbitmap);
		}
		return (Bitmap) lookupState.cache.get(bitmap);
	}

	/**
	 * With won set, the offset is reduced by whole multiples of bpm: 250 at 120 bpm gives 250 -
	 * 2*120 = 10.
	 */
	public final void setBeatOffset(double beatOffset, float bpm, boolean won) {
		if (beatOffset == 0) {
			this.beatOffset = 0;
		} else if (won) {
			this.beatOffset = beatOffset - ((int) (beatOffset / bpm) * bpm);
		} else {
			this.beatOffset = beatOffset;
		}
		redrawRequested = true;
	}


}
