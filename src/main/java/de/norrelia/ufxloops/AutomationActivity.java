package de.norrelia.ufxloops;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.AutomationCurve;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.SampleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws and edits the volume (type 1) or balance (type 2) automation curve held in
 * AppSession.automationCurve: 128 values from 0 to getMaxValue() over the curve's bars. The curve
 * is changed only on Save, which returns RESULT_OK; Cancel and Back return RESULT_CANCELED and the
 * callers undo the automation.
 */
public class AutomationActivity extends BaseActivity {

	private AutomationCurve curve;
	/**
	 * The edited copy of the curve values (Integers).
	 */
	List values;
	private CheckBox loopedCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().getAttributes().dimAmount = 0.5f;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Set first, so finishing early below, Back and Cancel all report RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		curve = AppSession.getInstance().automationCurve;
		if (curve == null) {
			finish();
			return;
		}
		// A copy, so the curve changes only in onSaveClicked.
		values = new ArrayList(curve.getValues());
		setContentView(R.layout.activity_automation);
		((TextView) findViewById(R.id.automation_title)).setText(curve.getTitleString());
		((TextView) findViewById(R.id.automation_max)).setText(curve.getMaxString());
		((TextView) findViewById(R.id.automation_middle)).setText(curve.getMiddleString());
		((TextView) findViewById(R.id.automation_min)).setText(curve.getMinString());
		((TextView) findViewById(R.id.automation_bars)).setText(SampleUtils.formatMixedFraction(curve.getBars(), 16) + " "
				+ getResources().getString(R.string.bars));
		loopedCheckBox = (CheckBox) findViewById(R.id.automation_looped);
		loopedCheckBox.setChecked(curve.isLooped());
		((FrameLayout) findViewById(R.id.automation_curve)).addView(new CurveView(this));
	}

	/**
	 * Sets the value at the given index, with every index between it and the previous one on a
	 * straight line, so a fast stroke leaves no gaps.
	 */
	final void setValueRange(int fromIndex, int toIndex, int value) {
		int fromValue = (Integer) values.get(fromIndex);
		// Example: from index 2 (value 10) to index 5 with value 40 gives steps 3 and the values
		// 10, 20, 30, 40 at 2..5.
		int steps = Math.abs(toIndex - fromIndex);
		for (int i = 0; i <= steps; i++) {
			int index = fromIndex + (toIndex > fromIndex ? i : -i);
			// steps == 0 avoids dividing by zero when the finger stays on one index. Integer
			// division truncates, so 0 to 10 over 3 steps gives 0, 3, 6, 10.
			values.set(index, steps == 0 ? value : fromValue + (value - fromValue) * i / steps);
		}
	}

	public void onSaveClicked(View view) {
		curve.setValues(values);
		curve.setLooped(loopedCheckBox.isChecked());
		setResult(Activity.RESULT_OK);
		finish();
	}

	public void onCancelClicked(View view) {
		// Back keeps the RESULT_CANCELED set in onCreate.
		onBackPressed();
	}

	/**
	 * Shows the values as bars from the bottom and lets a finger draw them.
	 */
	final class CurveView extends View {

		private final Paint paint = new Paint();
		private int lastIndex = -1;

		CurveView(Context context) {
			super(context);
			setBackgroundColor(Color.rgb(32, 32, 32));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float stepWidth = getWidth() / (float) values.size();
			float max = curve.getMaxValue();
			paint.setColor(Color.rgb(96, 96, 96));
			canvas.drawLine(0, getHeight() / 2f, getWidth(), getHeight() / 2f, paint);
			paint.setColor(Color.rgb(255, 160, 0));
			for (int i = 0; i < values.size(); i++) {
				// max is a float, so this divides without truncation: a value equal to max fills
				// the full height, and half of max reaches the middle line.
				float top = getHeight() * (1 - (Integer) values.get(i) / max);
				canvas.drawRect(i * stepWidth, top, (i + 1) * stepWidth, getHeight(), paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Guards the divisions below before the view has been laid out.
			if (getWidth() == 0 || getHeight() == 0)
				return false;
			// Clamped because a finger can move past the view's edges, and x equal to the width
			// would give values.size().
			int index = Math.max(0, Math.min(values.size() - 1, (int) (event.getX() / getWidth() * values.size())));
			// y grows downward, so the top of the view gives the maximum.
			int value = Math.max(0, Math.min(curve.getMaxValue(), Math.round((1 - event.getY() / getHeight()) * curve.getMaxValue())));
			// lastIndex is negative after an UP or on a move with no DOWN first, so the stroke
			// starts at the current index.
			if (event.getAction() == MotionEvent.ACTION_DOWN || lastIndex < 0)
				lastIndex = index;
			setValueRange(lastIndex, index, value);
			// UP ends the stroke, so the next touch does not draw a line from the old point.
			lastIndex = event.getAction() == MotionEvent.ACTION_UP ? -1 : index;
			invalidate();
			return true;
		}
	}
}
