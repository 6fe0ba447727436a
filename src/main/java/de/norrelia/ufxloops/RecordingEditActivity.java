package de.norrelia.ufxloops;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.bo.Recording;
import de.norrelia.ufxloops.bo.Sample;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.persistence.UnitOfWork;

/**
 * Edits the metadata and license of the current recording.
 */
public class RecordingEditActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener,
		RadioGroup.OnCheckedChangeListener {
	private TextView fileNameLabel;
	private RadioGroup licenseGroup;
	private RadioButton copyrightOption;
	private RadioButton commons0Option;
	private RadioButton commonsByOption;
	private RadioButton commonsByNcOption;
	private EditText titleEdit;
	private EditText artistEdit;
	private EditText authorEdit;
	private EditText commentsEdit;
	private EditText albumEdit;
	private EditText organizationEdit;
	private EditText yearEdit;
	private TextView titleLabel;
	private TextView artistLabel;
	private TextView authorLabel;
	private TextView albumLabel;
	private TextView organizationLabel;
	private TextView yearLabel;
	private CheckBox distributionAllowedCheckBox;
	private CheckBox authorCheckBox;
	private Button saveButton;
	private InputMethodManager inputMethodManager;
	/**
	 * Set from the session in onStart; onSave and applyLicenseLayout dereference it, so they
	 * depend on onStart having found a non-null recording.
	 */
	private Recording recording;

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android requires window features to be requested before setContentView; the custom title
		// layout can only be set after the content exists, hence the order of these three calls.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_recording_edit);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_layout);

		fileNameLabel = (TextView) findViewById(R.id.filename);

		licenseGroup = (RadioGroup) findViewById(R.id.licenseRadioGroup);
		// Because the listener is registered here, the setChecked calls in onStart run
		// onCheckedChanged, but only when the checked option actually changes.
		licenseGroup.setOnCheckedChangeListener(this);
		copyrightOption = (RadioButton) findViewById(R.id.licenseOptionCopyright);
		commons0Option = (RadioButton) findViewById(R.id.licenseOptionCommons0);
		commonsByOption = (RadioButton) findViewById(R.id.licenseOptionCommonsBy);
		commonsByNcOption = (RadioButton) findViewById(R.id.licenseOptionCommonsByNc);

		titleEdit = (EditText) findViewById(R.id.title_edit);
		artistEdit = (EditText) findViewById(R.id.artist_edit);
		authorEdit = (EditText) findViewById(R.id.author_edit);
		commentsEdit = (EditText) findViewById(R.id.comments_edit);
		albumEdit = (EditText) findViewById(R.id.album_edit);
		organizationEdit = (EditText) findViewById(R.id.organization_edit);
		yearEdit = (EditText) findViewById(R.id.year_edit);

		titleLabel = (TextView) findViewById(R.id.title_label);
		artistLabel = (TextView) findViewById(R.id.artist_label);
		authorLabel = (TextView) findViewById(R.id.author_label);
		authorCheckBox = (CheckBox) findViewById(R.id.author_checkbox);
		authorCheckBox.setOnCheckedChangeListener(this);
		albumLabel = (TextView) findViewById(R.id.album_label);
		organizationLabel = (TextView) findViewById(R.id.organization_label);
		yearLabel = (TextView) findViewById(R.id.year_label);

		distributionAllowedCheckBox = (CheckBox) findViewById(R.id.distributionAllowed_checkbox);

		saveButton = (Button) findViewById(R.id.button_save);
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart refills every field from the recording, so unsaved edits are overwritten
		// whenever the screen is shown again; with no recording the screen closes before any field
		// is touched.
		recording = AppSession.getInstance().recording;
		if (null == recording) {
			finish();
			return;
		}

		if (recording.getSourceFileName() != null) {
			fileNameLabel.setText(getResources().getString(
					R.string.recordinglabel)
					+ ": " + recording.getSourceFileName());
		} else {
			fileNameLabel.setText(getResources()
					.getString(R.string.recordinglabel));
		}

		if (recording.isCopyrightProtected()) {
			copyrightOption.setChecked(true);
		} else if (recording.getLicenseType() == 1) {
			commons0Option.setChecked(true);
		} else if (recording.getLicenseType() == 3) {
			commonsByNcOption.setChecked(true);
		} else {
			commonsByOption.setChecked(true);
		}
		titleEdit.setText(recording.getTitle() != null
				? recording.getTitle()
				: "");
		// An empty or missing title falls back to the source file name. For example, a null title
		// with source "rain.wav" shows "rain.wav".
		if ("".equals(titleEdit.getText().toString()) && null != recording.getSourceFileName()) {
			titleEdit.setText(recording.getSourceFileName());
		}
		artistEdit.setText(recording.getArtist() != null ? recording.getArtist()
				: "");
		authorEdit.setText(recording.getAuthor() != null ? recording.getAuthor()
				: "");
		commentsEdit.setText(recording.getComments() != null
				? recording.getComments()
				: "");
		albumEdit.setText(recording.getAlbum() != null ? recording.getAlbum()
				: "");
		organizationEdit.setText(recording.getOrganization() != null
				? recording.getOrganization()
				: "");
		yearEdit.setText(recording.getYear() != null ? recording.getYear() : "");

		if (recording.isCopyrightProtected() || recording.isSamplesProtected()) {
			distributionAllowedCheckBox.setChecked(false);
			if (recording.isCopyrightProtected()) {
				distributionAllowedCheckBox.setEnabled(false);
				applyCopyrightLayout();
			}
		} else {
			distributionAllowedCheckBox.setChecked(true);
			applyLicenseLayout();
		}

		// Recognises exactly what onSave writes when the author box is ticked: the session user's
		// email as author plus the fixed organization value.
		if (null != recording.getAuthor()
				&& recording.getAuthor().equals(
						AppSession.getInstance().userEmail)
				&& "sample-app.example".equals(recording.getOrganization())) {
			authorCheckBox.setChecked(true);
		}
		// Origins 3 and 4 lock the form without loading samples. Otherwise the samples are read
		// first, and a single sample with a non-zero upload status is enough to lock it.
		if (recording.getOrigin() == 3
				|| recording.getOrigin() == 4) {
			disableEditing();
		} else {
			recording.readSamples(appStatus);
			// already uploaded samples make the recording read-only
			for (Sample s : recording.getSamples()) {
				if (s.getUploadStatus() != 0) {
					disableEditing();
					break;
				}
			}
		}
		// Moving focus to a label and hiding the soft keyboard keeps the title field from taking
		// focus and opening the keyboard when the screen appears.
		titleLabel.setFocusableInTouchMode(true);
		titleLabel.requestFocus();
		inputMethodManager.hideSoftInputFromWindow(titleEdit.getWindowToken(),
				0);
	}

	/**
	 * The license buttons are disabled one by one, which prevents any license change. The save
	 * button is hidden as well. Nothing in this class enables these widgets again.
	 */
	private void disableEditing() {
		copyrightOption.setEnabled(false);
		commons0Option.setEnabled(false);
		commonsByOption.setEnabled(false);
		commonsByNcOption.setEnabled(false);
		titleEdit.setEnabled(false);
		artistEdit.setEnabled(false);
		authorEdit.setEnabled(false);
		commentsEdit.setEnabled(false);
		albumEdit.setEnabled(false);
		organizationEdit.setEnabled(false);
		yearEdit.setEnabled(false);
		distributionAllowedCheckBox.setEnabled(false);
		authorCheckBox.setEnabled(false);
		saveButton.setVisibility(View.GONE);
		fileNameLabel.setVisibility(View.GONE);
	}

	public void onSave(View v) {
		recording.setAlbum(albumEdit.getText().toString());
		recording.setArtist(artistEdit.getText().toString());
		recording.setAuthor(authorEdit.getText().toString());
		recording.setComments(commentsEdit.getText().toString());
		recording.setTitle(titleEdit.getText().toString());
		recording.setOrganization(organizationEdit.getText().toString());
		recording.setYear(yearEdit.getText().toString());
		// The radio group lets at most one option be checked, so at most one branch applies. The
		// codes 0 to 3 are the same ones onStart decodes; if no option is checked, the old license
		// values stay.
		if (copyrightOption.isChecked()) {
			recording.setCopyrightProtected(true);
			recording.setLicenseType(0);
		}
		if (commons0Option.isChecked()) {
			recording.setCopyrightProtected(false);
			recording.setLicenseType(1);
		}
		if (commonsByOption.isChecked()) {
			recording.setCopyrightProtected(false);
			recording.setLicenseType(2);
		}
		if (commonsByNcOption.isChecked()) {
			recording.setCopyrightProtected(false);
			recording.setLicenseType(3);
		}
		if (distributionAllowedCheckBox.isChecked()
				&& !recording.isCopyrightProtected()) {
			recording.setSamplesProtected(false);
		} else {
			recording.setSamplesProtected(true);
		}
		// Placed after the field copies so that it overrides the author and organization just
		// taken from the form; it is skipped when the session has no user email.
		if (authorCheckBox.isChecked()
				&& AppSession.getInstance().userEmail != null) {
			recording.setAuthor(AppSession.getInstance().userEmail);
			recording.setOrganization("sample-app.example");
		}
		// The recording is written into a fresh unit of work and saved once; the confirmation
		// dialog appears only after both calls return.
		UnitOfWork work = new UnitOfWork(appStatus);
		recording.write(work);
		work.save();
		String title = getResources().getString(R.string.app_name);
		String message = getResources().getString(
				R.string.recording_has_been_saved);
		String ok = getResources().getString(R.string.ok);
		new ConfirmDialogBuilder(this, dialogTheme).setTitle(title)
				.setMessage(message)
				.setPositiveButton(ok, new RecordingEditDismissListener(this))
				.show();
		// The session's current sample is appended only when it belongs to this exact recording
		// instance (a reference comparison).
		if (AppSession.getInstance().sample != null) {
			if(AppSession.getInstance().sample.getRecording()==recording){
				AppSession.getInstance().loadedSamplesList.add(AppSession.getInstance().sample);
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.licenseOptionCopyright) {
			distributionAllowedCheckBox.setChecked(false);
			distributionAllowedCheckBox.setEnabled(false);
			applyCopyrightLayout();
		} else {
			distributionAllowedCheckBox.setEnabled(true);
			applyLicenseLayout();
		}
	}

	private void applyCopyrightLayout() {
		organizationEdit.setVisibility(View.GONE);
		authorEdit.setVisibility(View.GONE);
		authorCheckBox.setVisibility(View.GONE);
		organizationLabel.setVisibility(View.GONE);
		authorLabel.setVisibility(View.GONE);
		artistEdit.setVisibility(View.VISIBLE);
		albumEdit.setVisibility(View.VISIBLE);
		yearEdit.setVisibility(View.VISIBLE);
		artistLabel.setVisibility(View.VISIBLE);
		albumLabel.setVisibility(View.VISIBLE);
		yearLabel.setVisibility(View.VISIBLE);
	}

	private void applyLicenseLayout() {
		authorCheckBox.setVisibility(View.VISIBLE);
		// A ticked author box means onSave will supply author and organization itself, so their
		// fields are hidden.
		if (!authorCheckBox.isChecked()) {
			organizationEdit.setVisibility(View.VISIBLE);
			authorEdit.setVisibility(View.VISIBLE);
			organizationLabel.setVisibility(View.VISIBLE);
			authorLabel.setVisibility(View.VISIBLE);
			// Runs only while both author and organization are empty; once it fills them, later
			// calls skip it. It also replaces any title already typed. For example,
			// "123__someone__rain" splits into three parts, giving author "someone" and title
			// "rain"; a name with any other number of parts changes nothing.
			if ("".equals(authorEdit.getText().toString()) && "".equals(organizationEdit.getText().toString())
					&& recording.getSourceFileName() != null) {
				// file names of the form <id>__<author>__<title> fill in author and title
				String[] parts = recording.getSourceFileName().split("__");
				if (parts.length == 3) {
					authorEdit.setText(parts[1]);
					organizationEdit.setText("freesound.org");
					titleEdit.setText(parts[2]);
				}
			}
		} else {
			organizationEdit.setVisibility(View.GONE);
			authorEdit.setVisibility(View.GONE);
			organizationLabel.setVisibility(View.GONE);
			authorLabel.setVisibility(View.GONE);
		}
		// Matches onSave, which ignores the box when there is no user email; the box is not
		// enabled again here.
		if (AppSession.getInstance().userEmail == null) {
			authorCheckBox.setEnabled(false);
		}
		artistEdit.setVisibility(View.GONE);
		albumEdit.setVisibility(View.GONE);
		yearEdit.setVisibility(View.GONE);
		artistLabel.setVisibility(View.GONE);
		albumLabel.setVisibility(View.GONE);
		yearLabel.setVisibility(View.GONE);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the author box affects the layout; no other check box registers this listener.
		if (buttonView == authorCheckBox) {
			applyLicenseLayout();
		}
	}

	/**
	 * Shows a fixed English title with the clearance text, and a single button handled by the
	 * close listener.
	 */
	public void onDAInfo(View button) {
		String title = "Sample Clearance";
		String message = getResources().getString(
				R.string.distributionAllowedInfo);
		String ok = getResources().getString(R.string.ok);
		new ConfirmDialogBuilder(this, dialogTheme).setTitle(title)
				.setMessage(message)
				.setPositiveButton(ok, new RecordingEditCloseListener(this))
				.show();
	}

}
