/*
 * Main-thread handler that turns background results into sample chooser UI updates, and every
 * message first dismisses and clears the shared progress dialog. Messages 1, 2 and 3 come from the
 * load, download and rate threads and are handled only in search mode 2. There, resultStatus
 * selects an unavailable dialog, a forced relogin, or, on 0, a refresh of page controls and the
 * login line. Message 1 then shows the community page and message 2 may open a reward dialog.
 * Message 55 from RefreshCoinsThread applies pending reward state and reports it in a message
 * dialog.
 */
package de.norrelia.ufxloops;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.UserStatusHelper;

final class MultiSampleChooserHandler extends Handler {
	final MultiSampleChooserActivity activity;

	MultiSampleChooserHandler(final MultiSampleChooserActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void handleMessage(final Message msg) {
		if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
			try {
				activity.progressDialog.dismiss();
			} catch (Exception e) {
				// do nothing
			} finally {
				// The field is nulled even when dismiss throws, so ShowCoinsProgressTask sees null
				// and opens a new dialog rather than reusing this one.
				activity.progressDialog = null;
			}
		}
		// Outside search mode 2, messages 1 to 3 do nothing beyond closing the progress dialog.
		if ((msg.what == 1 || msg.what == 2 || msg.what == 3) && activity.searchMode == 2) {
			// Status -1 or 12 unchecks community search and shows the unavailable message.
			if (activity.resultStatus == -1 || activity.resultStatus == 12) {
				activity.communitySearchCheckBox.setChecked(false);
				// No dialog is built once the activity is finishing.
				if (!activity.isFinishing()) {
					ConfirmDialogBuilder alert = new ConfirmDialogBuilder(activity, activity.dialogTheme);
					alert.setTitle("uFXloops")
							.setMessage(activity.getResources().getString(R.string.unavailableMessage))
							.setPositiveButton(activity.getResources().getString(R.string.ok), new MultiSampleUnavailableDismissListener(this)).show();
				}
			} else if (activity.resultStatus == 99) {
				// Status 99 drops the session's user token before asking the user to log in again.
				AppSession.getInstance().setUserToken(null);
				activity.communitySearchCheckBox.setChecked(false);
				if (!activity.isFinishing()) {
					ConfirmDialogBuilder alert = new ConfirmDialogBuilder(activity, activity.dialogTheme);
					alert.setTitle("uFXloops")
							.setMessage(activity.getResources().getString(R.string.pleaseReloginMessage))
							.setPositiveButton(activity.getResources().getString(R.string.ok), new MultiSampleReloginDismissListener(this)).show();
				}
			} else if (activity.resultStatus == 0) {
				activity.showPageControls();
				activity.updatePageButtons();
				if (activity.premiumUser) {
					activity.loginInfo.setTextAppearance(activity, R.style.premiumUserText);
				}
				String inactiveText = " (" + activity.getResources().getString(R.string.inactive) + ")";
				// In debug-log mode the suffix is left out. Otherwise a loadCount of 25 gives
				// "<display name> (<inactive text>), 25 Coins".
				String inactiveFlag = AppSession.getInstance().isDebugLog ? "" : inactiveText;
				activity.loginInfo.setText(AppSession.getInstance().getDisplayName() + inactiveFlag + ", " + AppSession.getInstance().loadCount + " Coins");
				if (msg.what == 1) {
					activity.showCommunityPage();
					activity.showCoinsBalanceIfFirst();
				} else if (msg.what == 2) {
					boolean firstDownload = false;
					// The first-download flag is set only when volumeLevel is 0 and
					// firstDownloadShown is still false. The preference is written at once, so any
					// later download sees it as already shown.
					if (AppSession.getInstance().volumeLevel == 0) {
						if (!activity.getSharedPreferences("uFXloops", Context.MODE_PRIVATE).getBoolean("firstDownloadShown", false)) {
							firstDownload = true;
							activity.getSharedPreferences("uFXloops", Context.MODE_PRIVATE).edit().putBoolean("firstDownloadShown", true).commit();
						}
					}
					// The amount is copied before clearResultValue resets it; a resultValue of 0
					// opens no reward dialog.
					if (activity.resultValue != 0) {
						int limit = activity.resultValue;
						MultiSampleChooserActivity.clearResultValue(activity);
						activity.showRewardDialog(limit, firstDownload);
					}
				}
			}
		} else if (msg.what == 55 && activity.resultStatus == 0 && activity.rewardValue > 0) {
			// login info
			String inactiveText = " (" + activity.getResources().getString(R.string.inactive) + ")";
			String inactiveFlag = AppSession.getInstance().isDebugLog ? "" : inactiveText;
			// Unlike the status-0 branch above, the login line is rewritten only when a display
			// name exists.
			if (AppSession.getInstance().getDisplayName() != null) {
				activity.loginInfo.setText(AppSession.getInstance().getDisplayName() + inactiveFlag + ", " + AppSession.getInstance().loadCount + " Coins");
			}
			// enabled stays empty unless a new state is switched on, so the final message may end
			// with just the amount.
			String enabled = "";
			// The amount is taken before clearRewardValue resets it to zero.
			int val = activity.rewardValue;
			// rewardEnabled is checked first; rewardFlag is only looked at when it is false.
			if (activity.rewardEnabled) {
				enabled = activity.getResources().getString(R.string.interstitialsoffnow);
				UserStatusHelper.setUserStatus(activity.appStatus, "interstitialsOff", "true");
			} else if (activity.rewardFlag) {
				// Premium is granted only while rewardTime, in epoch milliseconds, lies in the
				// future; a past time grants nothing but still reports the coins.
				if (activity.rewardTime > System.currentTimeMillis()) {
					// The old premium state is read before it is overwritten, so the premium-now
					// text is added only for a user who was not premium already.
					boolean isPremium = UserStatusHelper.isPremium(activity.appStatus);
					UserStatusHelper.setUserStatus(activity.appStatus, "premium", "true");
					// The end time is stored as the decimal string of rewardTime.
					UserStatusHelper.setUserStatus(activity.appStatus, "premiumEnd", "" + activity.rewardTime);
					activity.loginInfo.setTextAppearance(activity, R.style.premiumUserText);
					if (!isPremium) {
						enabled = activity.getResources().getString(R.string.premiumnow);
					}
					AppSession.getInstance().isHighRes = true;
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
					prefs.edit().putBoolean("sampleRateHigh", true).commit();
					// sampleRateHigh is always set true here, but playback switches to 44100 only
					// when the user's own sampleRateUserHigh preference is true.
					boolean userChoice = prefs.getBoolean("sampleRateUserHigh", false);
					if (userChoice) {
						AppSession.getInstance().setPlaybackRate(44100);
					}
				}
			}
			// All three reward fields are cleared before the dialog, so a later message 55 with
			// rewardValue 0 fails the check above and does nothing.
			MultiSampleChooserActivity.clearRewardValue(activity);
			MultiSampleChooserActivity.clearRewardFlag(activity);
			MultiSampleChooserActivity.clearRewardEnabled(activity);
			// For example, val 10 gives "+10 <reward message> " followed by any enabled text.
			activity.showMessageDialog(activity.getResources().getString(R.string.tapJoyRewardTitle), "+" + val + " " + activity.getResources().getString(R.string.tapJoyRewardMessage) + " " + enabled);
		}
	}
}
