/*
 * Handles, on the activity's looper, the message codes that the worker threads post to uiHandler.
 * Code 1 follows login, registration and account refresh, 41 and 44 follow forum list and detail
 * loads, 42 follows a post, 43 follows a delete, 55 carries bonus coins, and 78 asks for a login.
 * Every message first closes any loading dialog. Each branch then reads requestType, resultCode
 * and other fields that the threads left on the activity and in AppSession, and chooses panels,
 * texts and visibility. A successful registration starts LoginThread, which posts message 1 again
 * when it is done.
 */
package de.norrelia.ufxloops;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.UserStatusHelper;

final class CommunityMessageHandler extends Handler {
    final CommunityActivity activity;

    CommunityMessageHandler(CommunityActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Every message closes the loading dialog. Exceptions from dismiss are swallowed, and the
        // field is nulled in finally, so later messages skip the dialog.
        if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
            try {
                activity.loadingDialog.dismiss();
            } catch (Exception e) {
                // ignore
            } finally {
                activity.loadingDialog = null;
            }
        }
        // Code 78 is posted by AccountInfoThread when a display name is stored without an avatar.
        if (msg.what == 78) {
            CommunityActivity.openPanel(activity, activity.loginLayout);
            CommunityActivity.addStatusMessage(activity, activity.getResources().getString(de.ufxmedia.ufxloops.R.string.pleaseLogin), false);
        } else if (msg.what == 1) {
            activity.clearErrors();
            // The premium state is read once, before any branch changes it, and is used by the
            // login and default branches.
            boolean isPremium = UserStatusHelper.isPremium(activity.appStatus);
            // A result code of -1 (no answer) or 15 (app version outdated) takes precedence over
            // every request type. It clears the region and picks the panel, with the outdated
            // prompt for 15.
            if (activity.resultCode == -1 || activity.resultCode == 15) {
                AppSession.getInstance().userRegion = null;
                CommunityActivity.updateAccountPanels(activity);

            } else if (activity.requestType == 7) {

                // For request type 7, only result 9 counts as success and switches to the login
                // panel. Any other code shows the failure text and leaves the current panel open.
                if (activity.resultCode == 9) {
                    CommunityActivity.openPanel(activity, activity.loginLayout);
                    CommunityActivity.addStatusMessage(activity, activity.getResources().getString(de.ufxmedia.ufxloops.R.string.passwordRequestSuccess), false);
                } else {
                    CommunityActivity.addStatusMessage(activity, activity.getResources().getString(de.ufxmedia.ufxloops.R.string.passwordRequestFailure), false);
                }

            } else if (activity.requestType == 4) {
                // For request type 4, success needs both an email in the session and result 0. The
                // email and avatar are then stored as "user" and "pwHash", userId is cleared, and
                // LoginThread signs in with them.
                if (AppSession.getInstance().userEmail != null && activity.resultCode == 0) {
                    UserStatusHelper.setUserStatus(activity.appStatus, "user", AppSession.getInstance().userEmail);
                    UserStatusHelper.setUserStatus(activity.appStatus, "pwHash", AppSession.getInstance().userAvatar);
                    AppSession.getInstance().userId = null;
                    new LoginThread(this).start();
                } else {

                    // Each known error code shows its own text and leaves the form open. Any other
                    // code replaces the form with the unavailable panel.
                    if (activity.resultCode == 3) {
                        CommunityActivity.addStatusMessage(activity, activity.getResources().getString(de.ufxmedia.ufxloops.R.string.emailExists), true);
                    } else if (activity.resultCode == 4) {
                        CommunityActivity.addStatusMessage(activity, activity.getResources().getString(de.ufxmedia.ufxloops.R.string.invalidEmail), true);
                    } else if (activity.resultCode == 5) {
                        CommunityActivity.addStatusMessage(activity, activity.getResources().getString(de.ufxmedia.ufxloops.R.string.regInvalidPassword), true);
                    } else if (activity.resultCode == 1) {
                        CommunityActivity.addStatusMessage(activity, activity.getResources().getString(de.ufxmedia.ufxloops.R.string.userExists), true);
                    } else if (activity.resultCode == 2) {
                        CommunityActivity.addStatusMessage(activity, activity.getResources().getString(de.ufxmedia.ufxloops.R.string.invalidUsername), true);
                    } else {
                        CommunityActivity.openPanel(activity, activity.unavailableLayout);
                    }
                }
            } else if (activity.requestType == 10 || activity.requestType == 9) {
                if (activity.resultCode == 0) {
                    // On login success, the outDated flag is cleared and the credentials are
                    // stored under the display name, whereas registration stores them under the
                    // email.
                    activity.getSharedPreferences("uFXloops", 0).edit().putBoolean("outDated", false).commit();
                    UserStatusHelper.setUserStatus(activity.appStatus, "user", AppSession.getInstance().getDisplayName());
                    UserStatusHelper.setUserStatus(activity.appStatus, "pwHash", AppSession.getInstance().userAvatar);
                    CommunityActivity.startCommunitySync(activity);
                    // The new-version prompt only appears when validUntil is not zero.
                    if (activity.validUntil != 0L) {
                        CommunityActivity.promptNewVersion(activity);
                    }
                    // sampleSize is copied before it is reset so that the reward can still be
                    // shown. For example, a sampleSize of 50 gives a rewardAmount of 50 and a
                    // dialog reading 50.
                    int rewardAmount = activity.sampleSize;
                    CommunityActivity.resetSampleSize(activity);
                    // With returnExtra set and no reward, the activity finishes at once and none
                    // of the views below are updated.
                    if (activity.returnExtra && rewardAmount == 0) {
                        activity.finish();
                    } else {
                        // The label gets the " (inactive)" suffix unless isDebugLog is set. For
                        // example, the name user1 with loadCount 120 becomes "user1 (…), 120
                        // Coins", with the suffix taken from the string resource.
                        String targetVersion = " (" + activity.getResources().getString(R.string.inactive) + ")";
                        if (AppSession.getInstance().isDebugLog) {
                            targetVersion = "";
                        }
                        if (AppSession.getInstance().getDisplayName() != null) {
                            activity.loginInfo.setText(AppSession.getInstance().getDisplayName() + targetVersion + ", " + AppSession.getInstance().loadCount + " Coins");
                        }
                        if (activity.displayName != null) {
                            activity.systemMessage.setVisibility(View.VISIBLE);
                            activity.systemMessage.setText(activity.displayName);
                        } else {
                            activity.systemMessage.setText("");
                            activity.systemMessage.setVisibility(View.GONE);
                        }
                        if (activity.projectName != null) {
                            activity.promoMessage.setVisibility(View.VISIBLE);
                            activity.promoMessage.setText(activity.projectName);
                        } else {
                            activity.promoMessage.setText("");
                            activity.promoMessage.setVisibility(View.GONE);
                        }
                        if (isPremium) {
                            activity.youArePremiumInfo.setVisibility(View.VISIBLE);
                            CommunityActivity.updateLimitedPremiumInfo(activity, activity.premiumEnd);
                            activity.loginInfo.setTextAppearance(activity, de.ufxmedia.ufxloops.R.style.premiumUserText);
                        } else {
                            activity.youArePremiumInfo.setVisibility(View.GONE);
                            CommunityActivity.updateLimitedPremiumInfo(activity, 0);
                        }
                        // The promo text is prefixed with fxIndex only when fxIndex is positive
                        // and the session has an email. Otherwise the view is hidden.
                        if (AppSession.getInstance().fxIndex > 0 && AppSession.getInstance().hasUserEmail()) {
                            activity.registerLoginPromo.setText(AppSession.getInstance().fxIndex + " " + activity.getResources().getText(R.string.registerLoginPromo));
                        } else {
                            activity.registerLoginPromo.setVisibility(View.GONE);
                        }

                        // specialOffers becomes true if either offer applies: extra coins (not
                        // premium and fxCount above 0) or double coins. The three summary views
                        // follow it together.
                        boolean specialOffers = false;
                        if (!isPremium && AppSession.getInstance().fxCount > 0) {
                            // Every "1000" in the resource text is replaced by fxCount. For
                            // example, an fxCount of 500 turns "1000 coins" into "500 coins".
                            String premiumInfoText = activity.getResources().getString(R.string.additionalCoinsPremiumInfo).replace("1000", "" + AppSession.getInstance().fxCount);
                            activity.additionalCoinsPremiumInfo.setText(premiumInfoText);
                            activity.additionalCoinsPremiumInfo.setVisibility(View.VISIBLE);
                            specialOffers = true;
                        } else {
                            activity.additionalCoinsPremiumInfo.setVisibility(View.GONE);
                        }
                        if (AppSession.getInstance().isFxEnabled) {
                            activity.doubleCoinsInfo.setVisibility(View.VISIBLE);
                            specialOffers = true;
                        } else {
                            activity.doubleCoinsInfo.setVisibility(View.GONE);
                        }
                        if (specialOffers) {
                            activity.specialOffersInfo.setVisibility(View.VISIBLE);
                            activity.specialOffersAvailable.setVisibility(View.VISIBLE);
                            activity.specialOffersAvailableThree.setVisibility(View.VISIBLE);
                        } else {
                            activity.specialOffersInfo.setVisibility(View.GONE);
                            activity.specialOffersAvailable.setVisibility(View.GONE);
                            activity.specialOffersAvailableThree.setVisibility(View.GONE);
                        }
                        // With no email the register panel opens. With an email and isDebugLog
                        // false the registration-finished panel opens. Otherwise the profile panel
                        // opens.
                        if (AppSession.getInstance().userEmail == null) {
                            CommunityActivity.openPanel(activity, activity.registerLoginLayout);
                        } else {
                            if (!AppSession.getInstance().isDebugLog) {
                                CommunityActivity.openPanel(activity, activity.registrationFinishedLayout);
                            } else {
                                CommunityActivity.openPanel(activity, activity.myProfileLayout);
                            }
                        }
                        // The reward dialog only shows when the activity is not finishing and
                        // rewardAmount is above 0. With returnExtra, its OK button finishes the
                        // activity through FinishDialogListener. Without it, RewardDismissListener
                        // only closes the dialog.
                        if (!activity.isFinishing()) {
                            if (rewardAmount > 0) {
                                if (activity.returnExtra) {
                                    // The "$$" placeholder takes the reward amount, so 50 turns
                                    // "$$" into "50".
                                    String messageText = activity.getResources().getString(de.ufxmedia.ufxloops.R.string.rewardReceivedMessage).replace("$$", rewardAmount + "");
                                    new ConfirmDialogBuilder(activity, activity.popupTheme).setTitle(de.ufxmedia.ufxloops.R.string.rewardReceivedTitle).setMessage(messageText).setPositiveButton(activity.getResources().getString(de.ufxmedia.ufxloops.R.string.ok), new FinishDialogListener(this)).show();
                                } else {
                                    String messageText = activity.getResources().getString(de.ufxmedia.ufxloops.R.string.rewardReceivedMessage).replace("$$", rewardAmount + "");
                                    new ConfirmDialogBuilder(activity, activity.popupTheme).setTitle(de.ufxmedia.ufxloops.R.string.rewardReceivedTitle).setMessage(messageText).setPositiveButton(activity.getResources().getString(de.ufxmedia.ufxloops.R.string.ok), new RewardDismissListener(this)).show();
                                }
                            }
                        } else if(activity.returnExtra) {
                            activity.finish();
                        }
                    }
                } else {
                    // A failed login opens the login panel and shows the text for result 1, 2 or
                    // 3. Any other code then switches straight on to the unavailable panel.
                    CommunityActivity.openPanel(activity, activity.loginLayout);
                    if (activity.resultCode == 1) {
                        CommunityActivity.addStatusMessage(activity, activity.getResources().getString(de.ufxmedia.ufxloops.R.string.logonError), false);
                    } else if (activity.resultCode == 2) {
                        CommunityActivity.addStatusMessage(activity, activity.getResources().getString(de.ufxmedia.ufxloops.R.string.loginInvalidPassword), false);
                    } else if (activity.resultCode == 3) {
                        CommunityActivity.addStatusMessage(activity, activity.getResources().getString(de.ufxmedia.ufxloops.R.string.userLocked), false);
                    } else {
                        CommunityActivity.openPanel(activity, activity.unavailableLayout);
                    }
                }
            } else {
                // Request types not handled above sync, then either finish for returnExtra or show
                // the profile panel with the premium note set from isPremium.
                CommunityActivity.startCommunitySync(activity);
                if (activity.returnExtra) {
                    activity.finish();
                } else {
                    if (isPremium) {
                        activity.youArePremiumInfo.setVisibility(View.VISIBLE);
                    } else {
                        activity.youArePremiumInfo.setVisibility(View.GONE);
                    }
                    CommunityActivity.openPanel(activity, activity.myProfileLayout);
                }
            }
        } else if (msg.what == 41) {
            // Code 41 comes from LoadStateThread after a list load.
            CommunityActivity.bindForumMessages(activity);
        } else if (msg.what == 42) {
            // Code 42 comes from ActionThread after postForumMessage. Result 0 counts as a
            // successful post.
            if (activity.resultCode == 0) {
                activity.showFakeInterstitial();
            } else {
                activity.showPostFailed();
            }
        } else if (msg.what == 43) {
            // Code 43 comes from SecondaryUpdateThread (delete). The cached lists still hold the
            // deleted post, so they are dropped and the section is loaded again.
            if (activity.resultCode == 0) {
                activity.newsCache = null;
                activity.helpCache = null;
                activity.discussionCache = null;
                activity.tipsCache = null;
                activity.detailOpen = false;
                // The reload ends with message 41, which rebinds the list from the fresh data.
                new LoadStateThread(activity).start();
            }
        } else if (msg.what == 44) {
            // Code 44 comes from UpdateThread after a detail load and rebinds the same way as 41.
            CommunityActivity.bindForumMessages(activity);
        } else if (msg.what == 55) {
            // Code 55 only acts on result 0 with bonusCoins above 0. Any other case leaves the UI
            // unchanged.
            if (activity.resultCode == 0 && activity.bonusCoins > 0) {
                String targetVersion = " (" + activity.getResources().getString(R.string.inactive) + ")";
                if (AppSession.getInstance().isDebugLog) {
                    targetVersion = "";
                }
                if (AppSession.getInstance().getDisplayName() != null) {
                    activity.loginInfo.setText(AppSession.getInstance().getDisplayName() + targetVersion + ", " + AppSession.getInstance().loadCount + " Coins");
                }
                // The amount is copied before resetBonusCoins so that the dialog below can still
                // show it.
                int rewardAmount = activity.bonusCoins;
                String premiumMessage = "";
                // bonusClaimed takes precedence over bonusAvailable. Premium is only granted when
                // premiumEnd lies later than the current time.
                if (activity.bonusClaimed) {
                    premiumMessage = activity.getResources().getString(R.string.interstitialsoffnow);
                    UserStatusHelper.setUserStatus(activity.appStatus, "interstitialsOff", "true");
                    AppSession.getInstance().bpm = 180L;
                } else if (activity.bonusAvailable && activity.premiumEnd > System.currentTimeMillis()) {
                    // The earlier premium state is read before "premium" is set, so the premiumnow
                    // text is only added for a user who was not premium before.
                    boolean isPremium = UserStatusHelper.isPremium(activity.appStatus);
                    UserStatusHelper.setUserStatus(activity.appStatus, "premium", "true");
                    UserStatusHelper.setUserStatus(activity.appStatus, "premiumEnd", activity.premiumEnd + "");
                    activity.youArePremiumInfo.setVisibility(View.VISIBLE);
                    CommunityActivity.updateLimitedPremiumInfo(activity, activity.premiumEnd);
                    activity.loginInfo.setTextAppearance(activity, de.ufxmedia.ufxloops.R.style.premiumUserText);
                    if (!isPremium) {
                        premiumMessage = activity.getResources().getString(R.string.premiumnow);
                    }
                    // switch to hi-res
                    AppSession.getInstance().isHighRes = true;
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
                    sharedPrefs.edit().putBoolean("sampleRateHigh", true).commit();
                    if (sharedPrefs.getBoolean("sampleRateUserHigh", false)) {
                        AppSession.getInstance().setPlaybackRate(44100);
                    }
                }
                // The three bonus fields are reset through the activity after they have been read
                // above.
                CommunityActivity.resetBonusCoins(activity);
                CommunityActivity.clearBonusAvailable(activity);
                CommunityActivity.clearBonusClaimed(activity);
                activity.updateCoinDisplay();
                // The text is "+" plus the amount, the reward text, then the premium text. For
                // example, 50 coins gives "+50 … …", which ends in a space when premiumMessage is
                // empty.
                String messageText = "+" + rewardAmount + " " + activity.getResources().getString(R.string.tapJoyRewardMessage) + " " + premiumMessage;
                activity.showMessageDialog(activity.getResources().getString(R.string.tapJoyRewardTitle), messageText);
            }
        }
    }
}
