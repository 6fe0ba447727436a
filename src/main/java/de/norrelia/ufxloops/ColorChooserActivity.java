package de.norrelia.ufxloops;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import de.ufxmedia.ufxloops.R;

/**
 * Offers the slot colours. The chosen one goes back as the extra "color" ("#RRGGBB") with
 * RESULT_OK. Back returns RESULT_CANCELED with the starting Intent and no colour, since
 * SoundBoardActivity reads the result Intent without a null check.
 */
public class ColorChooserActivity extends BaseActivity implements View.OnClickListener {

	static final String[] COLORS = { "#808080", "#C62828", "#EF6C00", "#F9A825", "#2E7D32", "#00838F", "#1565C0", "#4527A0",
			"#6A1B9A", "#AD1457", "#4E342E", "#37474F" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setResult(Activity.RESULT_CANCELED, getIntent());
		setContentView(R.layout.activity_color_chooser);

		LinearLayout grid = (LinearLayout) findViewById(R.id.colorGrid);
		// 56 dp in pixels; at density 2.0 this is 112 px.
		int size = (int) (56 * getResources().getDisplayMetrics().density);
		LinearLayout row = null;
		for (int i = 0; i < COLORS.length; i++) {
			// four colours a row
			if (i % 4 == 0) {
				row = new LinearLayout(this);
				grid.addView(row);
			}
			Button button = new Button(this);
			button.setBackgroundColor(Color.parseColor(COLORS[i]));
			// The tag carries the colour string that onClick returns.
			button.setTag(COLORS[i]);
			button.setOnClickListener(this);
			// Width 0 with weight 1 splits each row into four equal columns; the 12 colours fill
			// three rows.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, size, 1f);
			params.setMargins(4, 4, 4, 4);
			row.addView(button, params);
		}
	}

	@Override
	public void onClick(View view) {
		// A fresh Intent, so the result holds only "color".
		Intent data = new Intent();
		data.putExtra("color", (String) view.getTag());
		setResult(Activity.RESULT_OK, data);
		finish();
	}
}
