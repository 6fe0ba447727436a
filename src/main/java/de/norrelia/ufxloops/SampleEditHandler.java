/*
 * Message handler that reacts to result codes sent to the sample editor. Each message first closes
 * any progress dialog that is showing and clears the field. The what code then picks the
 * follow-up: 1 for a finished save, 2 for a reload, 3 for an import-error alert, 7 for the import
 * dialog, 8 for an import of the pending file, and 9 for a note spinner update.
 */
package de.norrelia.ufxloops;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.core.AppSession;

final class SampleEditHandler extends Handler
{
  final SampleEditActivity activity;

  SampleEditHandler(SampleEditActivity paramSampleEditActivity)
  {
    this.activity = paramSampleEditActivity;
  }

  @Override
  public final void handleMessage(Message paramMessage)
  {
    // Any exception from dismiss is swallowed; finally clears the field either way, so the next
    // message skips this step.
    if (this.activity.progressDialog != null && this.activity.progressDialog.isShowing())
    {
      try
      {
        this.activity.progressDialog.dismiss();
      }
      catch (Exception localException)
      {
      }
      finally
      {
        this.activity.progressDialog = null;
      }
    }
    if (paramMessage.what == 1)
    {
      // Outside edit mode 1 the editor stays open and shows a saved notice; in mode 1 the sample's
      // panel is cleared and RESULT_OK is returned to the caller with the original intent.
      if (this.activity.editMode != 1)
      {
        ConfirmDialogBuilder localConfirmDialogBuilder = new ConfirmDialogBuilder(this.activity, this.activity.dialogTheme);
        localConfirmDialogBuilder.setTitle(this.activity.getResources().getString(R.string.app_name)).setMessage(new StringBuilder(String.valueOf(this.activity.sample.getName())).append(" ").append(this.activity.getResources().getString(R.string.has_been_saved)).toString()).setPositiveButton(this.activity.getResources().getString(R.string.ok), new SampleSavedDismissListener(this));
        localConfirmDialogBuilder.show();

        // The session timer is restarted only when stopTimer reports true.
        if (AppSession.getInstance().stopTimer()) {
          AppSession.getInstance().startTimer();
        }

        this.activity.updateButtonVisibility(this.activity.sample);
      }
      else
      {
        this.activity.sample.setSamplePanel(null);
        this.activity.setResult(Activity.RESULT_OK, this.activity.getIntent());
        this.activity.finish();
      }
    }
    else if (paramMessage.what == 2)
    {
      this.activity.requestReload();
      this.activity.onStart();
    }
    else if (paramMessage.what == 3)
    {
      ConfirmDialogBuilder localConfirmDialogBuilder = new ConfirmDialogBuilder(this.activity, this.activity.dialogTheme);
      localConfirmDialogBuilder.setTitle(this.activity.getResources().getString(R.string.app_name)).setMessage(this.activity.getResources().getString(R.string.import_errors)).setPositiveButton(this.activity.getResources().getString(R.string.ok), new ImportErrorClickListener(this));
      localConfirmDialogBuilder.show();
    }
    else if (paramMessage.what == 7)
    {
      this.activity.showImportDialog();
    }
    else if (paramMessage.what == 8)
    {
      // Imports the pending file with a 0 to 0 span, channel mode 0 and 44100 as the last
      // argument.
      this.activity.importAudioFile(this.activity.pendingImport, 0.0D, 0.0D, 0, 44100);
    }
    else if (paramMessage.what == 9)
    {
      // Spinner positions start at note key 12, so key 60 selects position 48; keys below 12 give
      // a negative position.
      this.activity.noteSpinner.setSelection(-12 + this.activity.sample.getNoteKey());
    }
  }
}
