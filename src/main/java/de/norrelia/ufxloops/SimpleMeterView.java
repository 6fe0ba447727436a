/*
 * Draws a two-channel level meter over a fixed meter image. It shows a left and a right bar whose
 * heights follow 16-bit sample levels (full scale 32767), coloured green, yellow or red by level,
 * with a thin peak marker above each bar. Callers push a new left/right pair through
 * setCurrentValue, which smooths how levels and peaks fall and then invalidates the view; onDraw
 * reads those four floats. The colour boundaries and the three gradient paints are computed lazily
 * on the first non-silent draw and reused after that.
 */
package de.norrelia.ufxloops;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.core.ShortPair;

public class SimpleMeterView extends ImageView {

	/**
	 * Peak markers in sample units; they rise at once to the level and fall only after a hold
	 * period.
	 */
	private float rightPeak;
	private float leftPeak;

	private float rightLevel;

	private float leftLevel;

	/**
	 * Number of setCurrentValue calls since the right (or left) peak was last raised; once above
	 * 15 the peak starts to fall.
	 */
	private int rightPeakHold;

	private int leftPeakHold;

	private Paint greenPaint;

	private Paint yellowPaint;

	private Paint redPaint;

	private LinearGradient greenGradient;

	private LinearGradient yellowGradient;

	private LinearGradient redGradient;

	/**
	 * Pixel rows, counted from the top, where the red and yellow zones begin; zero means they are
	 * not yet computed.
	 */
	private int redBoundary;

	private int yellowBoundary;

	public SimpleMeterView(Context context) {
		super(context);

		setImageResource(R.drawable.meter);
	}

	public SimpleMeterView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setImageResource(R.drawable.meter);
	}

	public SimpleMeterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setImageResource(R.drawable.meter);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Nothing is drawn while both channels and both peaks are at zero, so only the bare image
		// shows.
		if (leftLevel != 0 || rightLevel != 0 || leftPeak != 0 || rightPeak != 0) {
			int w = canvas.getWidth();
			int h = canvas.getHeight();
			// Computed once, on the first draw: for h = 200, yellowBoundary = 200 - 146 = 54 and
			// redBoundary = 200 - 170 = 30.
			if (yellowBoundary == 0) {
				yellowBoundary = h - (int) (h * 0.7324442f);
				redBoundary = h - (int) (h * 0.8545183f);
			}
			// The left bar spans x 4..w/2-2 and the right bar w/2+2..w-4, leaving a 4-pixel gap in
			// the middle.
			int l1 = w / 2 - 2;
			int l2 = w / 2 + 2;
			int l3 = w - 4;

			if (leftPeak > leftLevel || rightPeak > rightLevel) {
				// Sample value to y: for h = 200 and a peak of 16384, 16384/32767*200 is 100, so
				// the top of the marker is at y = 100.
				int lp = h - (int) ((leftPeak / 32767) * h);
				int rp = h - (int) ((rightPeak / 32767) * h);

				Paint pLP = leftPeak > 31000 ? getRed() : leftPeak > 24000 ? getYellow() : getGreen(h);
				Paint pRP = rightPeak > 31000 ? getRed() : rightPeak > 24000 ? getYellow() : getGreen(h);

				// A marker is drawn only when the peak sits above the bar; otherwise the top of
				// the bar already shows it.
				if (leftPeak > leftLevel) {
					canvas.drawRect(4, lp, l1, lp + 4, pLP);
				}

				if (rightPeak > rightLevel) {
					canvas.drawRect(l2, rp, l3, rp + 4, pRP);
				}
			}

			int l = h - (int) ((leftLevel / 32767) * h);
			int ri = h - (int) ((rightLevel / 32767) * h);

			// Each bar is drawn as stacked segments from its top down to h - 5; the zone
			// boundaries are fixed, so a level in the red range also fills the full yellow and
			// green zones below it.
			if (leftLevel >= 31000) {
				// red
				canvas.drawRect(4, l, l1, redBoundary, getRed());
				// yellow
				canvas.drawRect(4, redBoundary, l1, yellowBoundary, getYellow());
				// green
				canvas.drawRect(4, yellowBoundary, l1, h - 5, getGreen(h));

			} else if (leftLevel >= 24000) {
				// yellow
				canvas.drawRect(4, l, l1, yellowBoundary, getYellow());
				// green
				canvas.drawRect(4, yellowBoundary, l1, h - 5, getGreen(h));

			} else if (leftLevel < 24000) {
				// green
				canvas.drawRect(4, l, l1, h - 5, getGreen(h));
			}

			if (rightLevel >= 31000) {
				// red
				canvas.drawRect(l2, ri, l3, redBoundary, getRed());
				// yellow
				canvas.drawRect(l2, redBoundary, l3, yellowBoundary, getYellow());
				// green
				canvas.drawRect(l2, yellowBoundary, l3, h - 5, getGreen(h));
			} else if (rightLevel >= 24000) {
				// yellow
				canvas.drawRect(l2, ri, l3, yellowBoundary, getYellow());
				// green
				canvas.drawRect(l2, yellowBoundary, l3, h - 5, getGreen(h));
			} else if (rightLevel < 24000) {
				// green
				canvas.drawRect(l2, ri, l3, h - 5, getGreen(h));
			}
		}
	}

	/**
	 * Levels rise at once but fall by at most 1600 per call; for example, level 20000 with a new
	 * value of 5000 gives 18400. A peak holds for 15 calls and then falls by 700, 800, 900 and so
	 * on per call until it meets the level, which resets its hold count.
	 */
	public void setCurrentValue(ShortPair value) {
		if (leftLevel > value.first) {
			leftLevel -= 1600;
			if (leftLevel <= value.first) {
				leftLevel = value.first;
			}
		} else {
			leftLevel = value.first;
		}
		if (leftPeak < leftLevel) {
			leftPeak = leftLevel;
			leftPeakHold = 0;
		} else {
			leftPeakHold++;
			if (leftPeakHold > 15) {
				leftPeak -= (leftPeakHold-15) * 100 + 600;
				if (leftPeak < leftLevel) {
					leftPeak = leftLevel;
					leftPeakHold = 0;
				}
			}
		}

		if (rightLevel > value.second) {
			rightLevel -= 1600;
			if (rightLevel <= value.second) {
				rightLevel = value.second;
			}
		} else {
			rightLevel = value.second;
		}
		if (rightPeak < rightLevel) {
			rightPeak = rightLevel;
			rightPeakHold = 0;
		} else {
			rightPeakHold++;
			if (rightPeakHold > 15) {
				rightPeak -= (rightPeakHold-15) * 100 + 600;
				if (rightPeak < rightLevel) {
					rightPeak = rightLevel;
					rightPeakHold = 0;
				}
			}
		}

		invalidate();
	}

	/**
	 * Paints are built once, and the gradient endpoints use the height and boundaries at that
	 * first call, so the first call must follow the boundary computation in onDraw. Green fades
	 * from green at the bottom to yellow at yellowBoundary.
	 */
	private Paint getGreen(int h) {
		if (greenGradient == null) {
			greenPaint = new Paint();
			greenGradient = new LinearGradient(0, h, 0, yellowBoundary, 0x9000FF00, 0x90FFFF00, Shader.TileMode.CLAMP);
			greenPaint.setShader(greenGradient);
			greenPaint.setDither(true);
			greenPaint.setStyle(Paint.Style.FILL);
		}
		return greenPaint;
	}

	private Paint getYellow() {
		if (yellowGradient == null) {
			yellowPaint = new Paint();
			yellowGradient = new LinearGradient(0, yellowBoundary, 0, redBoundary, 0x90FFFF00, 0x90FFFF00, Shader.TileMode.CLAMP);
			yellowPaint.setShader(yellowGradient);
			yellowPaint.setDither(true);
			yellowPaint.setStyle(Paint.Style.FILL);
		}
		return yellowPaint;
	}

	private Paint getRed() {
		if (redGradient == null) {
			redPaint = new Paint();
			// Fades from translucent yellow at redBoundary to opaque red at the top; CLAMP keeps
			// the end colours beyond that range.
			redGradient = new LinearGradient(0, redBoundary, 0, 0, 0x90FFFF00, 0xFFFF0000, Shader.TileMode.CLAMP);
			redPaint.setShader(redGradient);
			redPaint.setDither(true);
			redPaint.setStyle(Paint.Style.FILL);
		}
		return redPaint;
	}

}
