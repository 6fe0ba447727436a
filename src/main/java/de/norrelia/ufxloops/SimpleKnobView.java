package de.norrelia.ufxloops;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.ufxmedia.ufxloops.R;

/**
 * The Class SimpleKnobView.
 */
public class SimpleKnobView extends ImageView {

	/** The max value. */
	private float maxValue;

	/** The current value. */
	float currentValue;

	/** The knob angle. */
	float knobAngle;

	/** The last angle. */
	float lastAngle;

	/** The drag start angle. */
	float dragStartAngle;

	/** The drag start value. */
	float dragStartValue;
	ValueChangeListener knobListener;

	/**
	 * Sets the knob listener.
	 * 
	 * @param knobListener the new knob listener
	 */
	public void setKnobListener(ValueChangeListener knobListener) {
		this.knobListener = knobListener;
	}

	/**
	 * Instantiates a new simple knob view.
	 * 
	 * @param context the context
	 */
	public SimpleKnobView(Context context) {
		super(context);
		init();
	}

	/**
	 * Instantiates a new simple knob view.
	 * 
	 * @param context the context
	 * @param attrs the attrs
	 */
	public SimpleKnobView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Instantiates a new simple knob view.
	 * 
	 * @param context the context
	 * @param attrs the attrs
	 * @param defStyle the def style
	 */
	public SimpleKnobView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Sets the knob image and the touch listener.
	 */
	private void init() {
		setImageResource(R.drawable.simple_knob);
		setOnTouchListener(new KnobTouchListener(this));
	}

	/**
	 * Passes the current value of the given knob to its listener, if one is set.
	 * 
	 * @param view the knob view
	 */
	static void notifyKnobListener(SimpleKnobView view) {
		// The listener is optional; with none set, value changes are not reported.
		if (view.knobListener != null) {
			view.knobListener.onValueChanged(view, view.currentValue);
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.ImageView#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// The canvas is rotated about the view centre before the image is drawn, so the knob turns
		// in place.
		canvas.rotate(knobAngle, getWidth() / 2, getHeight() / 2);
		super.onDraw(canvas);
	}

	/**
	 * Gets the max value.
	 * 
	 * @return the max value
	 */
	public float getMaxValue() {
		return maxValue;
	}

	/**
	 * Sets the max value.
	 * 
	 * @param maxValue the new max value
	 */
	public void setMaxValue(float maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * Gets the current value.
	 * 
	 * @return the current value
	 */
	public float getCurrentValue() {
		return currentValue;
	}

	/**
	 * Sets the current value.
	 * 
	 * @param currentValue the new current value
	 */
	public void setCurrentValue(float currentValue) {
		// Values outside 0 .. maxValue are ignored and keep the old value and angle.
		if (currentValue <= maxValue && currentValue >= 0) {
			this.currentValue = currentValue;
			// The value maps linearly onto a 280 degree sweep from -140 to +140 degrees; for
			// example, half of maxValue gives 0 degrees, upright.
			this.knobAngle = -140 + currentValue / maxValue * 280;
			invalidate();
		}
	}

}
