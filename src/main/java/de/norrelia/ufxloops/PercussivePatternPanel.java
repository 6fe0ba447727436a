package de.norrelia.ufxloops;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.PatternNote;

/**
 * Draws a drum, percussion or sampler pattern: 8 rows, one for each key of the current bank
 * (MultiSample.drumNotes[bank*8 .. bank*8+7]), and one column for each quantize step of the shown
 * bar. A tap on an empty cell adds a note, a tap on a note removes it.
 */
public class PercussivePatternPanel extends BasePatternPanel {

	/**
	 * Replaced whole by reloadPattern only after it is fully built, so the draw thread never sees
	 * a half-filled index.
	 */
	private NoteIndexer index;

	protected int bank;

	protected float labelWidth;
	protected float stepWidth;
	protected float rowHeight;
	/**
	 * Inset in pixels on each side of a cell, leaving a visible gap between neighbouring cells.
	 */
	protected float noteGap = 3.0f;

	/**
	 * Cleared by reloadPattern so that the sizes are worked out again for a new quantize value.
	 */
	protected boolean initialized = false;

	public PercussivePatternPanel(Context context, AttributeSet aset) {
		super(context, aset);
		getHolder().addCallback(this);
		setFocusable(true);
	}

	public int getBank() {
		return bank;
	}

	/**
	 * Shows the 8 rows of the given bank (0 to 3).
	 */
	public void setBank(int bank) {
		this.bank = bank;
		requestRedraw();
	}

	@Override
	public void draw(Canvas canvas) {
		if (canvas == null || pattern == null || index == null) {
			return;
		}
		initPaints();
		drawBackground(canvas);
		int steps = pattern.getQuantize();
		// beatPosition is the fraction of the bar that is playing, as in the melodic panel.
		int position = (int) (beatPosition * steps);
		if (isNonFollow()) {
			// In non-follow mode the column may fall outside 0 to steps - 1, and then no cell
			// shows the cursor.
			position = (int) ((realCurrentBeat - barPosition) * steps);
		}
		for (int i = 1; i < 4; i++) {
			// Beat lines at each quarter of the bar; with quantize 16 a line falls every 4 steps.
			float beatLeft = labelWidth + stepWidth * steps / 4f * i;
			canvas.drawRect(beatLeft - 1, 0, beatLeft + 1, canvasHeight, gridPaint);
		}
		for (int row = 0; row < 8; row++) {
			// Rows 0 to 31 over the four banks, the same indexes as MultiSample.drumNotes.
			int rowIndex = bank * 8 + row;
			float top = rowHeight * row;
			String[] names = (String[]) index.sampleNames.get(rowIndex);
			// names[1] is used only while accent is on and a second name exists; otherwise
			// names[0].
			String label = names != null ? names[accented && names[1] != null ? 1 : 0] : null;
			if (label == null) {
				// Sampler rows without a sample stay unlabelled; drum and percussion rows fall
				// back to the fixed drum names.
				label = pattern.getType() == 3 ? "" : MultiSample.drumNames[rowIndex];
			}
			canvas.drawText(label, 5, top + rowHeight / 2 + 8, labelPaint);
			SparseArray notes = (SparseArray) index.barLists.get(rowIndex);
			for (int x = 0; x < steps; x++) {
				float left = labelWidth + stepWidth * x;
				// Notes are keyed by absolute step, so each bar reads only its own range of keys.
				PatternNote note = (PatternNote) notes.get(stepIndex(x));
				if (note == null) {
					canvas.drawRect(left + noteGap, top + noteGap, left + stepWidth - noteGap, top + rowHeight - noteGap,
							x == position && seeking ? fillPaint : overlayPaint);
				} else if (x == position && seeking) {
					canvas.drawRect(left + noteGap, top + noteGap, left + stepWidth - noteGap, top + rowHeight - noteGap, cursorPaint);
				} else {
					canvas.drawRect(left + noteGap, top + noteGap, left + stepWidth - noteGap, top + rowHeight - noteGap,
							note.isAccented() ? accentPaint : velocityPaint(note.getVelocity()));
				}
			}
		}
	}

	/**
	 * The same five velocity bands as the melodic panel.
	 */
	private Paint velocityPaint(float velocity) {
		// The editor's default velocity of 0.7 falls in the third band, ghostPaint.
		if (velocity <= 0.2f) {
			return borderPaint;
		} else if (velocity <= 0.45f) {
			return shadowPaint;
		} else if (velocity <= 0.7f) {
			return ghostPaint;
		} else if (velocity <= 0.95f) {
			return selectionPaint;
		}
		return playheadPaint;
	}

	@Override
	protected final void initPaints() {
		super.initPaints();
		// Sizes depend on the canvas size and the quantize value; reloadPattern forces a new run.
		if (!initialized) {
			// With a 1000 px wide canvas and quantize 16: labelWidth 200 and stepWidth 50.
			labelWidth = canvasWidth / 5f;
			stepWidth = (canvasWidth - labelWidth) / (float) pattern.getQuantize();
			rowHeight = canvasHeight / 8f;
			labelPaint.setTextSize(24);
			labelPaint.setColor(0xff404040);
			initialized = true;
		}
	}

	/**
	 * Absolute step of a column of the shown bar; bar 2 with quantize 16 and column 3 gives 19.
	 */
	private int stepIndex(int column) {
		// barPosition counts bars from 1.
		return (int) ((barPosition - 1f) * pattern.getQuantize() + column);
	}

	@Override
	public final void onPatternReady() {
		if (pattern != null) {
			reloadPattern();
			// Forces at least one frame through isReadyToDraw even if no redraw was requested.
			clearOnNextDraw = true;
			// The draw thread is started only once, and only after a pattern is available.
			if (!running && drawThread == null) {
				drawThread = new Thread(this);
				drawThread.start();
				running = true;
				paused = false;
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
		onPatternReady();
	}

	/**
	 * Rebuilds the note index and the row labels from the pattern.
	 */
	@Override
	public final void reloadPattern() {
		if (pattern != null) {
			NoteIndexer nextIndex = new NoteIndexer();
			nextIndex.pattern = pattern;
			nextIndex.sampleSlot = sampleSlot;
			nextIndex.populateBarIndex();
			nextIndex.populateSampleNames();
			index = nextIndex;
			// Both flags are reset so that paints and sizes are rebuilt on the next draw.
			initialized = false;
			paintsReady = false;
			requestRedraw();
		}
	}

	/**
	 * A new instrument gives new row labels.
	 */
	@Override
	public final void onReset() {
		// Does nothing before the first load; the bar index is kept and only the labels are
		// rebuilt.
		if (index != null) {
			index.sampleNames.clear();
			index.populateSampleNames();
			requestRedraw();
		}
	}

	@Override
	public final PatternNote createNoteAt(int timeIndex, int swimLane) {
		if (index == null) {
			reloadPattern();
		}
		int rowIndex = bank * 8 + swimLane;
		SparseArray notes = (SparseArray) index.barLists.get(rowIndex);
		PatternNote note = (PatternNote) notes.get(stepIndex(timeIndex));
		// A tap on an occupied cell returns the existing note, so a cell never holds two notes.
		if (note == null) {
			note = new PatternNote();
			note.setNoteKey(MultiSample.drumNotes[rowIndex]);
			// Bar 2, quantize 16, column 3 gives a start of 1 + 3/16 = 1.1875 bars (counted from
			// 0) and a length of 0.0625 bars.
			note.setStartBar(barPosition - 1f + 1f / pattern.getQuantize() * timeIndex);
			note.setVelocity(velocity);
			note.setAccented(accented);
			note.setNoteLengthBars(1f / pattern.getQuantize());
			notes.put(stepIndex(timeIndex), note);
		}
		return note;
	}

	@Override
	public final void removeNoteAt(int timeIndex, int swimLane) {
		((SparseArray) index.barLists.get(bank * 8 + swimLane)).remove(stepIndex(timeIndex));
	}

	@Override
	public final void onNoteChanged() {
		// A tapped note keeps its cell; it is removed on release.
	}

	@Override
	public final boolean isReadyToDraw() {
		// A pending clear always forces a frame; otherwise one frame is drawn per redraw request.
		if (clearOnNextDraw) {
			return true;
		}
		if (isRedrawRequested()) {
			// The request is used up, so one request gives exactly one frame.
			redrawRequested = false;
			return true;
		}
		return false;
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Until the first layout the sizes are 0, and taps are ignored; taps on the label
			// column are ignored too.
			if (pattern != null && event.getX() > labelWidth && stepWidth > 0 && rowHeight > 0) {
				int column = (int) ((event.getX() - labelWidth) / stepWidth);
				int row = (int) (event.getY() / rowHeight);
				// Taps past the last column or below row 8 are ignored.
				if (column < pattern.getQuantize() && row < 8) {
					touchDown(column, row);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (touchNote != null) {
				touchUp();
			}
			break;
		}
		// Returning true for every event is what makes Android deliver the ACTION_UP that follows
		// an ACTION_DOWN.
		return true;
	}
}
