/*
 * Handles the confirm button of the rating dialog. It reads the comment and star rating and shows
 * a loading dialog, which it keeps in the activity's progressDialog field. It then starts
 * RatingUploadThread so the upload runs off the UI thread. The handler closes the loading dialog
 * when the thread sends message 3.
 */
package de.norrelia.ufxloops;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RatingBar;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.library.SampleModel;

final class RatingConfirmListener
  implements DialogInterface.OnClickListener
{
  final SampleChooserActivity activity;
  private final EditText ratingCommentInput;
  private final RatingBar rating;
  private final SampleModel ratingSample;

  RatingConfirmListener(SampleChooserActivity mainActivity, EditText editText, RatingBar ratingBar, SampleModel ratingSample)
  {
    this.activity = mainActivity;
    this.ratingCommentInput = editText;
    this.rating = ratingBar;
    this.ratingSample = ratingSample;
  }

  public final void onClick(DialogInterface dialog, int i)
  {
    // The rating dialog is dismissed first, so only the loading dialog stays on screen while the
    // upload runs.
    dialog.dismiss();
    String comment = this.ratingCommentInput.getText().toString();
    float rating = this.rating.getRating();
    activity.progressDialog = ProgressDialog.show(this.activity, "", this.activity.getResources().getString(R.string.loading), true);
    RatingUploadThread task = new RatingUploadThread(this, rating, this.ratingSample, comment);
    task.start();
  }
}
