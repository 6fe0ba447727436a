package de.norrelia.ufxloops;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin progress bar of a slot (or of the playing variant): the part of maxValue bars played so
 * far, in the colour of the loop state, with a mark where a slot with a start offset begins.
 */
public class ProgressPanel extends View {

	private float currentValue;

	private float maxValue;

	private float startBarDiff;

	// 0 queued (count-in), 1 playing, 2 stopping
	private int loopState = 1;

	private final Paint barPaint = new Paint();

	private final Paint markPaint = new Paint();

	public ProgressPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		setBackgroundColor(0x60000000);
		markPaint.setColor(Color.WHITE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// With no length set, nothing is drawn and no division by zero happens.
		if (maxValue <= 0) {
			return;
		}
		int w = getWidth();
		int h = getHeight();

		barPaint.setColor(loopState == 0 ? Color.YELLOW : (loopState == 2 ? Color.RED : Color.GREEN));
		// Clamped to 0 to 1: 6 bars played out of 4 fills the bar, negative values leave it empty.
		float part = Math.max(0f, Math.min(1f, currentValue / maxValue));
		canvas.drawRect(0, 0, w * part, h, barPaint);

		// a negative start offset is a pick-up played before the loop's first bar
		if (startBarDiff != 0) {
			// Offset -1 with maxValue 4 on a 400 px view puts the mark at 100 px; the sign is
			// ignored.
			float x = w * Math.min(1f, Math.abs(startBarDiff) / maxValue);
			canvas.drawRect(x - 1, 0, x + 1, h, markPaint);
		}
	}

	// The setters are called from the playback timer as well: postInvalidate works from any thread.

	public void setCurrentValue(float currentValue) {
		this.currentValue = currentValue;
		postInvalidate();
	}

	public float getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
		postInvalidate();
	}

	public float getStartBarDiff() {
		return startBarDiff;
	}

	public void setStartBarDiff(float startBarDiff) {
		this.startBarDiff = startBarDiff;
		postInvalidate();
	}

	public void setLoopState(int loopState) {
		this.loopState = loopState;
		postInvalidate();
	}
}
