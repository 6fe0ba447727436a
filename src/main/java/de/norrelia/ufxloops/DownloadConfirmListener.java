/*
 * Handles the confirm button of the download dialog. It reads the optional comment and star
 * rating, shows an indeterminate loading dialog and disables the pressed button. It then hands the
 * work to DownloadThread2. The loading dialog is stored in the activity's progressDialog field, so
 * the handler can close it when the thread sends message 2.
 */
package de.norrelia.ufxloops;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.library.SampleModel;

final class DownloadConfirmListener
  implements DialogInterface.OnClickListener
{
  final SampleChooserActivity activity;
  private final EditText editText;
  private final RatingBar ratingBar;
  private final View thisButton;
  private final SampleModel sample;

  DownloadConfirmListener(SampleChooserActivity mainActivity, EditText editText2, RatingBar ratingBar2, View view, SampleModel s)
  {
    this.activity = mainActivity;
    this.editText = editText2;
    this.ratingBar = ratingBar2;
    this.thisButton = view;
    this.sample = s;
  }

  public final void onClick(DialogInterface dialog, int i)
  {
    dialog.dismiss();
    String comment = this.editText.getText().toString();
    float rating = this.ratingBar.getRating();
    activity.progressDialog = ProgressDialog.show(this.activity, "", this.activity.getResources().getString(R.string.loading), true);
    // The button is disabled before the thread starts, so it cannot start a second download while
    // this one runs.
    thisButton.setEnabled(false);
    thisButton.setBackgroundResource(R.drawable.btn_green_disabled);
    DownloadThread2 task = new DownloadThread2(this, rating, this.sample, comment);
    task.start();
  }
}
