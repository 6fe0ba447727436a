/*
 * Receives the numeric messages that the chooser's worker threads send and does the resulting UI
 * work on the handler's thread. Every message first clears mixedFlag and closes any showing
 * progressDialog. A chain of code checks then picks the action: open the sound board (2), refresh
 * the list (1), continue or report an import (15, 16), toasts (17, 67), the coin reward dialog
 * (55), community result screens (100, 200, 300) and the MIDI export notice (900). Results are
 * read from activity fields such as lastResultCode, importResult, coinsEarned and purchaseCode,
 * not from the message itself.
 */
package de.norrelia.ufxloops;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.SampleUtils;
import de.norrelia.ufxloops.core.UserStatusHelper;

final class ProjectChooserHandler extends Handler {
	
	final ProjectChooserActivity activity;
	
	ProjectChooserHandler(final ProjectChooserActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void handleMessage(final Message msg) {
		activity.mixedFlag = false;
		// Dismiss can throw, for example when the window is already gone; the exception is
		// swallowed, and finally nulls the field so the next task starts with no dialog.
		if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
			try {
				activity.progressDialog.dismiss();
			} catch (final Exception e) {
			} finally {
				activity.progressDialog = null;
			}
		}

		if (msg.what == 2) {
			final Intent intent = new Intent(activity, SoundBoardActivity.class);
			activity.startActivity(intent);
		} else if (msg.what == 1) {
			activity.refreshProjectList();
		} else if (msg.what == 15) {
			// For message 15, an index of 0 continues with startImport using the same result; any
			// other index only reports it.
			if (activity.importResult.index == 0) {
				activity.startImport(activity.importResult);
			} else {
				activity.showImportResult(activity.importResult);
			}
		} else if (msg.what == 16) {
			// For message 16, an index of 0 reports the result and then reloads the project list;
			// any other index only reports it.
			if (activity.importResult.index == 0) {
				activity.showImportResult(activity.importResult);
				activity.refreshProjectList();
			} else {
				activity.showImportResult(activity.importResult);
			}
		} else if (msg.what == 17) {
			Toast.makeText(activity, activity.getResources().getString(R.string.export_complete), Toast.LENGTH_SHORT)
					.show();
		} else if (msg.what == 55 && activity.lastResultCode == 0 && activity.coinsEarned > 0) {
			String inactive = " (" + activity.getResources().getString(R.string.inactive) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			// The suffix built from R.string.inactive is left off when isDebugLog is set.
			if (AppSession.getInstance().isDebugLog) {
				inactive = ""; //$NON-NLS-1$
			}
			if (AppSession.getInstance().getDisplayName() != null) {
				activity.loginInfo
						.setText(AppSession.getInstance().getDisplayName() + inactive + ", " + AppSession.getInstance().loadCount + " Coins"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Copied before resetCoinsEarned below, because the reward text is built after the
			// reset.
			final int coinsEarnedTemp = activity.coinsEarned;
			String premiumMsg = ""; //$NON-NLS-1$
			// extraBonusAvailable takes precedence: it only sets interstitialsOff, and the premium
			// branch is not checked at all.
			if (activity.extraBonusAvailable) {
				premiumMsg = activity.getResources().getString(R.string.interstitialsoffnow);
				UserStatusHelper.setUserStatus(activity.appStatus, "interstitialsOff", "true"); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (activity.bonusAvailable && activity.bonusTime > System.currentTimeMillis()) {
				// Read before premium is written, so premiumMsg is set only when the user was not
				// premium before.
				final boolean alreadyPremium = UserStatusHelper.isPremium(activity.appStatus);
				UserStatusHelper.setUserStatus(activity.appStatus, "premium", "true"); //$NON-NLS-1$ //$NON-NLS-2$
				UserStatusHelper.setUserStatus(activity.appStatus, "premiumEnd", //$NON-NLS-1$
						activity.bonusTime + ""); //$NON-NLS-1$
				activity.loginInfo.setTextAppearance(activity, R.style.premiumUserText);
				if (!alreadyPremium) {
					premiumMsg = activity.getResources().getString(R.string.premiumnow);
				}
				// Also switches the session and the stored sampleRateHigh preference to high
				// resolution; the playback rate becomes 44100 only if sampleRateUserHigh is
				// already true.
				AppSession.getInstance().isHighRes = true;
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				prefs.edit().putBoolean("sampleRateHigh", true) //$NON-NLS-1$
						.commit();
				if (prefs.getBoolean("sampleRateUserHigh", false)) { //$NON-NLS-1$
					AppSession.getInstance().setPlaybackRate(44100);
				}
			}
			// Both bonus flags and the coin count are cleared whichever branch ran, so the same
			// reward is not reported again by a later 55.
			ProjectChooserActivity.clearBonusAvailable(activity);
			ProjectChooserActivity.clearExtraBonusAvailable(activity);
			ProjectChooserActivity.resetCoinsEarned(activity);
			// Example: with 5 coins and no bonus the text is "+5", a space, the reward message, a
			// space and an empty premium part.
			activity.showMessageDialog(activity.getResources().getString(R.string.tapJoyRewardTitle), "+" //$NON-NLS-1$
					+ coinsEarnedTemp + " " + activity.getResources().getString(R.string.tapJoyRewardMessage) + " " //$NON-NLS-1$ //$NON-NLS-2$
					+ premiumMsg);
		} else if (msg.what == 67) {
			Toast.makeText(activity, activity.getResources().getString(R.string.uploadPrepared), Toast.LENGTH_SHORT)
					.show();
		} else if (msg.what == 100 || msg.what == 200 || msg.what == 300) {
			// Codes 100, 200 and 300 come from ProjectLoadThread, ProjectDownloadThread and
			// RatingSubmitThread; they change the screen only while listMode is 2.
			if (activity.listMode == 2) {
				// Results -1 and 12 untick the community box and show the unavailable dialog;
				// isFinishing is checked because a dialog cannot be shown over a closing activity.
				if (activity.lastResultCode == -1 || activity.lastResultCode == 12) {
					activity.communityCheckBox.setChecked(false);
					if (!activity.isFinishing()) {
						new ConfirmDialogBuilder(activity, activity.dialogTheme)
								.setTitle("uFXloops").setMessage(activity.getResources().getString(R.string.unavailableMessage)) //$NON-NLS-1$
								.setPositiveButton(activity.getResources().getString(R.string.ok),
										new UnavailableDismissListener(this)).show();
					}
				} else if (activity.lastResultCode == 99) {
					// Result 99 clears the session user token before asking the user to log in
					// again.
					AppSession.getInstance().setUserToken(null);
					activity.communityCheckBox.setChecked(false);
					if (!activity.isFinishing()) {
						new ConfirmDialogBuilder(activity, activity.dialogTheme)
								.setTitle("uFXloops").setMessage(activity.getResources().getString(R.string.pleaseReloginMessage)) //$NON-NLS-1$
								.setPositiveButton(activity.getResources().getString(R.string.ok),
										new ReloginDismissListener(this)).show();
					}
				} else if (activity.lastResultCode == 0) {
					// On success the paging buttons replace the add-project controls and search is
					// enabled again.
					activity.prevButton.setVisibility(View.VISIBLE);
					activity.nextButton.setVisibility(View.VISIBLE);
					activity.addProjectButton.setVisibility(View.GONE);
					activity.addProjectLabel.setVisibility(View.GONE);
					ProjectChooserActivity.updatePageButtons(activity);
					activity.searchButton.setBackgroundResource(R.drawable.btn_orange);
					activity.searchButton.setEnabled(true);
					activity.searchField.setEnabled(true);
					if (activity.premiumUser) {
						activity.loginInfo.setTextAppearance(activity, R.style.premiumUserText);
					}
					String inactive = " (" + activity.getResources().getString(R.string.inactive) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
					if (AppSession.getInstance().isDebugLog) {
						inactive = ""; //$NON-NLS-1$
					}
					activity.loginInfo
							.setText(AppSession.getInstance().getDisplayName() + inactive + ", " + AppSession.getInstance().loadCount + " Coins"); //$NON-NLS-1$ //$NON-NLS-2$
					// Only a search result (100) shows the coin balance and the results list; 200
					// may show the reward dialog, and 300 needs nothing beyond the shared updates
					// above.
					if (msg.what == 100) {
						activity.showCoinsBalanceIfFirst();
						ProjectChooserActivity.showCommunityResults(activity);
					} else if (msg.what == 200) {
						boolean firstView = false;
						// The first-download flag is read only when volumeLevel is 0; firstView is
						// true just once, because the flag is saved as soon as it is found unset.
						if (AppSession.getInstance().volumeLevel == 0) {
							firstView = !activity.getSharedPreferences("uFXloops", Context.MODE_PRIVATE).getBoolean("firstDownloadShown", //$NON-NLS-1$ //$NON-NLS-2$
									false);
							if (firstView) {
								activity.getSharedPreferences("uFXloops", Context.MODE_PRIVATE).edit() //$NON-NLS-1$
										.putBoolean("firstDownloadShown", true) //$NON-NLS-1$
										.commit();
							}
						}
						// A zero purchaseCode skips the reward dialog; any other value is passed
						// as the item count.
						if (activity.purchaseCode != 0) {
							// Copied before resetPurchaseCode clears the purchase code.
							final int itemCount = activity.purchaseCode;
							ProjectChooserActivity.resetPurchaseCode(activity);
							activity.showRewardDialog(itemCount, firstView);
						}
					}
				}
			}
		} else if (msg.what == 900) {
			// The path shown is the export directory followed by /uFXloops/midi/export.
			activity.showMessageDialog(activity.getResources().getString(R.string.midiexport),
					activity.getResources().getString(R.string.midiexported) + " " + SampleUtils.getExportDir().getPath() + "/uFXloops/midi/export"); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (msg.what != 100 && msg.what != 200 && msg.what != 300 && msg.what != 55) {
			Toast.makeText(activity, "Initialization Problems - SD Card missing?", Toast.LENGTH_LONG).show(); //$NON-NLS-1$
		}
	}

}
