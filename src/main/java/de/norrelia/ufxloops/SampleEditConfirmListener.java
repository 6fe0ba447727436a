/*
 * Validates the import dialog's start and end times against the audio file, then starts the import
 * with the chosen channel mode and the spinner value. Every check runs and marks its own field
 * with an error, so one click can show several problems at once. Only when no check fails is
 * importAudioFile called and the dialog closed; otherwise the dialog stays open for correction.
 */
package de.norrelia.ufxloops;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.AudioFileInfo;

final class SampleEditConfirmListener
  implements DialogInterface.OnClickListener
{
  private final EditText endText;
  final SampleEditActivity activity;
  private final RadioButton radioFirst;
  private final RadioButton radioThird;
  private final RadioButton radioSecond;
  private final Spinner sizeSpinner;
  private final EditText startText;
  private final AudioFileInfo sample;

  SampleEditConfirmListener(SampleEditActivity paramSampleEditActivity, EditText paramEditText1, EditText paramEditText2, AudioFileInfo paramAudioFileInfo, RadioButton paramRadioButton1, RadioButton paramRadioButton2, RadioButton paramRadioButton3, Spinner paramSpinner)
  {
    this.activity = paramSampleEditActivity;
    this.startText = paramEditText1;
    this.endText = paramEditText2;
    this.sample = paramAudioFileInfo;
    this.radioFirst = paramRadioButton1;
    this.radioSecond = paramRadioButton2;
    this.radioThird = paramRadioButton3;
    this.sizeSpinner = paramSpinner;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // Set by any failed check; the import runs only while it stays false.
    boolean bool = false;
    String str1 = this.startText.getText().toString();

    double d1 = 0.0D;
    String str2;
    // An empty start field counts as 0; unparsable text marks the field and leaves the start at 0.
    if (!"".equals(str1))
    {
      try
      {
        d1 = Double.parseDouble(str1);
      }
      catch (Exception localException62)
      {
        bool = true;
        str2 = this.activity.getResources().getString(R.string.not_a_valid_number);
        this.startText.setError(str2);
      }
    }
    double d2 = 0.0D;
    String str3 = this.endText.getText().toString();
    if (!"".equals(str3))
    {
      try
      {
        d2 = Double.parseDouble(str3);
      }
      catch (Exception localException61)
      {
        bool = true;
        String str23 = this.activity.getResources().getString(R.string.not_a_valid_number);
        this.endText.setError(str23);
      }
    }
    else
    {
      // With an empty end field and a start above zero, the end defaults to the file's duration;
      // if both fields are empty, both values stay 0.
      if (d1 > 0.0D)
        d2 = this.sample.duration;
    }
    // Rejects negative values and an end at or before the start, except for 0 to 0: start 5 with
    // end 3 fails, while start 0 with end 0 passes.
    if ((d2 < 0.0D) || (d1 < 0.0D) || ((d2 <= d1) && ((d2 > 0.0D) || (d1 > 0.0D))))
    {
      bool = true;
      String str22 = this.activity.getResources().getString(R.string.must_be_smaller_than_endpos);
      this.startText.setError(str22);
    }
    if (d2 > this.sample.duration)
    {
      bool = true;
      String str21 = this.activity.getResources().getString(R.string.must_be_smaller_than_length);
      this.endText.setError(str21);
    }
    // The span may not exceed maxImportSeconds: with a 30 s limit, 10 to 45 fails because it spans
    // 35 s.
    if (d2 - d1 > this.activity.maxImportSeconds)
    {
      bool = true;
      this.endText.setError("!");
    }
    // A 0 to 0 span is accepted only when the file's status is 0.
    if ((this.sample.status != 0) && (d1 == 0.0D) && (d2 == 0.0D))
    {
      bool = true;
      this.endText.setError("!");
    }
    if (!bool)
    {
      int i = 0;
      // The channel mode stays 0 for files that are not stereo; for stereo it is 1, 2 or 3
      // according to the checked radio button, or 0 if none is checked.
      if (this.sample.channels == 2)
      {
        if (this.radioFirst.isChecked())
          i = 1;
        else if (this.radioSecond.isChecked())
          i = 2;
        else if (this.radioThird.isChecked())
          i = 3;
      }
      // Spinner items must be numeric strings; the parsed number becomes the last importAudioFile
      // argument.
      String str4 = (String)this.sizeSpinner.getSelectedItem();
      int j = Integer.parseInt(str4);

      this.activity.importAudioFile(this.sample, d1, d2, i, j);
      // The share button is disabled when trial use is allowed and enabled otherwise; the edit
      // recording button is enabled either way.
      if (AppSession.getInstance().isTrialAllowed())
    		  this.activity.shareButton.setEnabled(false);
      else
    	  this.activity.shareButton.setEnabled(true);
      this.activity.editRecordingButton.setEnabled(true);
      paramDialogInterface.dismiss();
    }
  }
}
