/*
 * Receives the results of background work for the details activity: LoadProjectThread sends 1,
 * DownloadThread 2 and RateThread 3. Each message first closes any open progress dialog, then acts
 * on activity.status: -1 shows an unavailable notice, 99 clears the session token and asks for
 * re-login, and 0 refreshes the coin label and, for 1 or 2, populates details or offers the reward
 * dialog. Other status values change nothing beyond closing the dialog.
 */
package de.norrelia.ufxloops;

import android.os.Handler;
import android.os.Message;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.core.AppSession;

final class ProjectDetailsHandler
        extends Handler {
    final ProjectDetailsActivity activity;

    ProjectDetailsHandler(ProjectDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Any exception from dismiss is swallowed, and the field is cleared in finally either way,
        // so later messages see no dialog.
        if ((this.activity.progressDialog != null) && (this.activity.progressDialog.isShowing())) {
            try {
                this.activity.progressDialog.dismiss();
            } catch (Exception localException) {
            } finally {
                this.activity.progressDialog = null;
            }
        }

        if ((msg.what == 1) || (msg.what == 2) || (msg.what == 3)) {
            if (this.activity.status == -1) {
                // Dialogs are shown only while the activity is not finishing.
                if (!this.activity.isFinishing()) {
                    ConfirmDialogBuilder builder = new ConfirmDialogBuilder(this.activity, this.activity.dialogTheme);
                    AppSession.getInstance();
                    builder.setTitle("Beat Studio").setMessage(this.activity.getResources().getString(R.string.unavailableMessage)).setPositiveButton(this.activity.getResources().getString(R.string.ok), new ErrorDismissListener(this)).show();
                }
            } else if (this.activity.status == 99) {
                // The token is cleared even when the activity is finishing and no dialog appears.
                AppSession.getInstance().setUserToken(null);
                if (!this.activity.isFinishing()) {
                    ConfirmDialogBuilder builder = new ConfirmDialogBuilder(this.activity, this.activity.dialogTheme);
                    AppSession.getInstance();
                    builder.setTitle("Beat Studio").setMessage(this.activity.getResources().getString(R.string.pleaseReloginMessage)).setPositiveButton(this.activity.getResources().getString(R.string.ok), new ProjectDetailsReloginDismissListener(this)).show();
                }
            } else if (this.activity.status == 0) {
                if (this.activity.premium) {
                    this.activity.coinsView.setTextAppearance(this.activity, R.style.premiumUserText);
                }

                // The label reads the display name, the inactive badge in parentheses unless
                // isDebugLog is set, then loadCount followed by Coins.
                String userBadge = " (" + this.activity.getResources().getString(R.string.inactive) + ")";

                if (AppSession.getInstance().isDebugLog) {
                    userBadge = "";
                }

                this.activity.coinsView.setText("" + AppSession.getInstance().getDisplayName() + userBadge + ", " + AppSession.getInstance().loadCount + " Coins");

                // Message 3 only refreshes the label; 1 fills in the details and 2 may show the
                // reward dialog.
                if (msg.what == 1) {
                    ProjectDetailsActivity.populateDetails(this.activity);
                } else if (msg.what == 2) {
                    // An id of 0 means nothing is selected; the id is copied before resetSelection
                    // runs, so showRewardDialog still receives it.
                    if (this.activity.selectedProjectId != 0) {
                        int id = this.activity.selectedProjectId;
                        ProjectDetailsActivity.resetSelection(this.activity);
                        this.activity.showRewardDialog(id, false);
                    }
                }
            }
        }
    }
}
