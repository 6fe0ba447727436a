/*
 * Processes on the UI thread the result messages that the chooser's worker threads send. Every
 * message first closes and clears the activity's progress dialog. Messages 1 to 3 act only in
 * search mode 2 and branch on resultCode: -1 or 12 show an unavailable dialog, 99 drops the user
 * token and asks for a new login, and 0 updates paging and the coin line. Message 4 refreshes the
 * local sample list, and message 55 reports a reward and applies its status changes.
 */
package de.norrelia.ufxloops;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyCharacterMap;
import android.view.View;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.UserStatusHelper;

final class SampleChooserHandler extends Handler
{
  final SampleChooserActivity activity;

  SampleChooserHandler(SampleChooserActivity mainActivity)
  {
    this.activity = mainActivity;
  }

  public final void handleMessage(Message msg)
  {
    if ((activity.progressDialog != null) && (activity.progressDialog.isShowing()))
    {
      // Dismiss may throw if the dialog's window is gone. The exception is ignored, and finally
      // still nulls the field, which ProgressMessageUpdater checks to choose between creating a
      // dialog and retitling one.
      try
      {
        activity.progressDialog.dismiss();
      }
      catch (Exception e) {}finally
      {
        activity.progressDialog = null;
      }
    }

    activity.suppressListener = false;
    SharedPreferences prefs;
    // When searchMode is not 2, messages 1 to 3 do nothing beyond the dialog cleanup, because the
    // later branches only test for 4 and 55.
    if (((msg.what == 1) || (msg.what == 2) || (msg.what == 3)) && (activity.searchMode == 2))
    {
      if ((activity.resultCode == -1) || (activity.resultCode == 12))
      {
        activity.communitySearchBox.setChecked(false);

        if (!activity.isFinishing())
        {
          new ConfirmDialogBuilder(activity, activity.dialogTheme)
            .setTitle("uFXloops").setMessage(activity.getResources().getString(R.string.unavailableMessage))
            .setPositiveButton(activity.getResources().getString(R.string.ok), new SampleChooserUnavailableDismissListener(this))
            .show();
        }
      }
      else if (activity.resultCode == 99)
      {
        AppSession.getInstance().setUserToken(null);
        activity.communitySearchBox.setChecked(false);

        if (!activity.isFinishing())
        {
          AppSession session = AppSession.getInstance();
          new ConfirmDialogBuilder(activity, activity.dialogTheme).setTitle("uFXloops").setMessage(activity.getResources().getString(R.string.pleaseReloginMessage))
            .setPositiveButton(activity.getResources().getString(R.string.ok), new SampleChooserReloginDismissListener(this)).show();
        }

      }
      else if (activity.resultCode == 0)
      {
        activity.prevPageButton.setVisibility(View.VISIBLE);
        activity.nextPageButton.setVisibility(View.VISIBLE);
        activity.createSampleButton.setVisibility(View.GONE);
        activity.createSampleLabel.setVisibility(View.GONE);
        // Paging example: page 1 of 3 disables previous and enables next; page 3 of 3 does the
        // reverse; page 1 with pageCount 0 disables both.
        if (activity.currentPage == 1) {
          activity.prevPageButton.setEnabled(false);
          activity.prevPageButton.setBackgroundResource(R.drawable.btn_orange_disabled);
        } else {
          activity.prevPageButton.setEnabled(true);
          activity.prevPageButton.setBackgroundResource(R.drawable.btn_orange);
        }
        if (activity.currentPage >= activity.pageCount) {
          activity.nextPageButton.setEnabled(false);
          activity.nextPageButton.setBackgroundResource(R.drawable.btn_orange_disabled);
        } else {
          activity.nextPageButton.setEnabled(true);
          activity.nextPageButton.setBackgroundResource(R.drawable.btn_orange);
        }
        if (activity.premiumUser) {
          activity.loginInfo.setTextAppearance(activity, R.style.premiumUserText);
        }

        // The coin line shows the display name, then a bracketed inactive suffix, then loadCount
        // followed by Coins; debug logging removes the suffix.
        String stillReady = " (" + activity.getResources().getString(R.string.inactive) + ")";
        if (AppSession.getInstance().isDebugLog)
        {
          stillReady = "";
        }
        activity.loginInfo.setText(AppSession.getInstance().getDisplayName() + stillReady + ", " + AppSession.getInstance().loadCount + " Coins");

        if (msg.what == 1) {
          activity.refreshCommunityList();
          activity.showCoinsBalanceIfFirst();
        } else if (msg.what == 2) {
          boolean firstShown = false;
          if (AppSession.getInstance().volumeLevel == 0) {
            prefs = activity.getSharedPreferences("uFXloops", Context.MODE_PRIVATE);

            // The flag is committed before any hint is shown, so the hint is offered at most once
            // while the preferences last. It is only considered when volumeLevel is 0, and the
            // downloader info is only shown when no balance is pending.
            if (!prefs.getBoolean("firstDownloadShown", false))
            {
              activity.getSharedPreferences("uFXloops", Context.MODE_PRIVATE).edit().putBoolean("firstDownloadShown", true).commit();
              if (activity.balanceCount == 0) {
                activity.showDownloaderInfo();
              }
              firstShown = true;
            }


          }
          // The balance is copied and cleared before the dialog opens, so a later message 2 does
          // not repeat it. For example, balanceCount 5 calls showRewardDialog(5, firstShown) and
          // leaves 0.
          if (activity.balanceCount != 0)
          {
            int amount = activity.balanceCount;
            SampleChooserActivity.clearBalanceCount(activity);
            activity.showRewardDialog(amount, firstShown);
          }
        }
      }
    } else if (msg.what == 4) {
      activity.refreshSampleList();

      prefs = activity.getSharedPreferences("uFXloops", Context.MODE_PRIVATE);

      // The immersive-mode note needs KitKat or later, isKeyboardPresent and no stored flag. The
      // flag is stored before the key check, so devices that have a back key never see the note.
      if ((!SampleChooserActivity.isPreKitKat) && (AppSession.getInstance().isKeyboardPresent) && (!prefs.getBoolean("immersivemode", false)))
      {
        prefs.edit().putBoolean("immersivemode", true).commit();
        // Key code 4 is KeyEvent.KEYCODE_BACK; the note appears only when the device reports no
        // such key.
        if (!KeyCharacterMap.deviceHasKey(4))
          activity.showImmersiveModeInfo();
      }
    } else if ((msg.what == 55) && (activity.resultCode == 0) && (activity.lastRewardAmount > 0)) {
      // Message 55 acts only after a successful result with a positive pending reward; otherwise
      // it only closes the dialog.
      String stillReady = " (" + activity.getResources().getString(R.string.inactive) + ")";
      if (AppSession.getInstance().isDebugLog)
      {
        stillReady = "";
      }
      if (AppSession.getInstance().getDisplayName() != null)
        activity.loginInfo.setText(AppSession.getInstance().getDisplayName() + stillReady + ", " + AppSession.getInstance().loadCount + " Coins");
      String msg2 = "";
      int amount = activity.lastRewardAmount;
      // A completed reward turns interstitials off. Otherwise, an available reward whose timestamp
      // is still in the future grants premium until that time. If neither applies, msg2 stays
      // empty.
      if (activity.rewardCompleted) {
        msg2 = activity.getResources().getString(R.string.interstitialsoffnow);

        UserStatusHelper.setUserStatus(activity.appStatus, "interstitialsOff", "true");
      } else if ((activity.rewardAvailable) && (activity.rewardTimestamp > System.currentTimeMillis())) {
        boolean premiumBefore = UserStatusHelper.isPremium(activity.appStatus);
        UserStatusHelper.setUserStatus(activity.appStatus, "premium", "true");
        UserStatusHelper.setUserStatus(activity.appStatus, "premiumEnd", "" + activity.rewardTimestamp);

        activity.loginInfo.setTextAppearance(activity, R.style.premiumUserText);

        // The premium note is added only when the user was not premium before, so an extension
        // adds no extra text.
        if (!premiumBefore)
        {
          msg2 = activity.getResources().getString(R.string.premiumnow);
        }
        AppSession.getInstance().isHighRes = true;
        // Premium turns on the high sample rate preference; playback switches to 44100 Hz only if
        // sampleRateUserHigh is also set.
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
        p.edit().putBoolean("sampleRateHigh", true).commit();
        if (p.getBoolean("sampleRateUserHigh", false)) {
          AppSession.getInstance().setPlaybackRate(44100);
        }
      }

      // The reward fields are cleared before the dialog, so a repeated message 55 finds
      // lastRewardAmount 0 and shows nothing. For example, an amount of 20 gives "+20 ", then the
      // reward text, then msg2.
      SampleChooserActivity.clearLastRewardAmount(activity);
      SampleChooserActivity.clearRewardAvailable(activity);
      SampleChooserActivity.clearRewardCompleted(activity);
      String message = "+" + amount + " " + activity.getResources().getString(R.string.tapJoyRewardMessage) + " " + msg2;
      activity.showMessageDialog(activity.getResources().getString(R.string.tapJoyRewardTitle), message);
    }
  }
}
