/*
 * Lists a community project's instruments, plays one preview at a time, and opens a
 * download-and-rate dialog for each row. onCreate shows a cancelable loading dialog and starts
 * LoadProjectThread. The static helpers talk to the server through ApiClient and leave their
 * outcome in status for detailsHandler. The click handlers find the pressed view's row or track in
 * the button maps. Between onResume and onPause, a RefreshThread keeps the download buttons
 * matched to each track's cache state.
 */
package de.norrelia.ufxloops;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.core.ApiClient;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.PlaybackCallback;
import de.norrelia.ufxloops.core.PlaybackHandler;
import de.norrelia.ufxloops.core.SamplePlayer;
import de.norrelia.ufxloops.core.StepSequence;
import de.norrelia.ufxloops.core.UserStatusHelper;
import de.norrelia.ufxloops.library.ItemTypes;
import de.norrelia.ufxloops.library.TrackModel;
import de.norrelia.ufxloops.model.ItemList;
import de.norrelia.ufxloops.model.Paging;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The instruments of a community project (extras PRJ_UID and PRJ_NAME, from the project chooser):
 * lists them (api/searchRefInstruments), previews them, downloads them with coins and rates them.
 * Workers set status (-1 when no reply was parsed) before they post to detailsHandler.
 */
public class ProjectDetailsActivity extends BaseActivity implements PlaybackCallback {
    ProgressDialog progressDialog;
    /**
     * Outcome of the last server call made by the static helpers: the reply's index, or -1 when no
     * usable reply came back.
     */
    int status;
    /**
     * Read once in onCreate from appStatus and not refreshed while the screen is open.
     */
    boolean premium;
    TextView coinsView;
    /**
     * The reward coins of the last download (rewardCoins of api/buy); 0 when there is none.
     */
    int selectedProjectId;
    Handler detailsHandler = new ProjectDetailsHandler(this);
    /**
     * Maps a row's play button view to its Integer row index in instruments;
     * onCommunityPlayMultiSample reads it.
     */
    Map playButtonPositions = new HashMap();
    Map detailsButtonPositions = new HashMap();
    /**
     * Maps each download button to its TrackModel. It is a ConcurrentHashMap, so iterating its
     * keys in updateDownloadButtons does not throw ConcurrentModificationException when
     * populateDetails clears it or entries are added meanwhile.
     */
    Map detailsButtonTracks = new ConcurrentHashMap();
    /**
     * One player serves every row; previewTrack and previewButton name the row now playing, and
     * both are null when nothing plays.
     */
    SamplePlayer previewPlayer;
    TrackModel previewTrack;
    private ImageButton previewButton;
    /**
     * Created in each onStart and detached with clearTarget in onStop.
     */
    private PlaybackHandler previewListener;
    private ListView instrumentsList;
    private ItemList instruments;
    private String projectUid;
    /**
     * Non-null only between onResume and onPause, so at most one refresher runs.
     */
    private RefreshThread refreshThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        premium = UserStatusHelper.isPremium(appStatus);
        previewPlayer = new SamplePlayer();
        // requestWindowFeature must come before setContentView, and the custom title layout can
        // only be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_project_details);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
        coinsView = (TextView) findViewById(R.id.login_info);
        instrumentsList = (ListView) findViewById(R.id.project_details_list);
        projectUid = getIntent().getStringExtra("PRJ_UID");
        ((TextView) findViewById(R.id.project_details_name)).setText(getIntent().getStringExtra("PRJ_NAME"));
        // Back during the load leaves the screen.
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading), true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new BackPressCancelListener(this));
        // The load starts only after the dialog is showing, so detailsHandler always has a dialog
        // to close.
        new LoadProjectThread(this).start();
    }

    @Override
    public void onStart() {
        super.onStart();
        previewListener = new PlaybackHandler(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (refreshThread == null) {
            refreshThread = new RefreshThread(this, (byte) 0);
            refreshThread.start();
        }
    }

    @Override
    public void onPause() {
        if (refreshThread != null) {
            // Dropping the reference lets the next onResume start a fresh thread; the preview is
            // stopped so it does not keep sounding after the screen is left.
            refreshThread.halt();
            refreshThread = null;
        }
        previewPlayer.stop();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        previewListener.clearTarget();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released last and must not be used afterwards.
        previewPlayer.release();
    }

    static void loadDetails(ProjectDetailsActivity activity) {
        // The server is asked to sort by "rating desc"; the call blocks, so it belongs on a worker
        // thread.
        activity.instruments = ApiClient.getInstance().searchInstruments(activity.projectUid, "rating desc");
        // 12 means the search is unavailable, the same as no reply
        if (activity.instruments != null && activity.instruments.getIndex() != 12) {
            // Example: index 0 gives status 0; index 12 or a null reply gives -1.
            activity.status = activity.instruments.getIndex();
        } else {
            activity.status = -1;
        }
    }

    static void populateDetails(ProjectDetailsActivity activity) {
        // Cleared before the new adapter is set, so the refresher never touches buttons of a list
        // that has been replaced; if no items came back, the map stays empty and the old list
        // stays in place.
        activity.detailsButtonTracks.clear();
        if (activity.instruments != null && activity.instruments.getItems() != null) {
            activity.instrumentsList.setAdapter(new ProjectInstrumentListAdapter(activity, activity, activity.instruments.getItems()));
        }
    }

    static void submitRating(int primaryKey, float rating, String comment) {
        // The server's reply is ignored, so a failed rating is not reported.
        ApiClient.getInstance().rateProduct(ItemTypes.instrumentType, primaryKey, rating, comment);
    }

    /**
     * Buys the instrument; on result 0 the server's coin balance replaces the local one.
     */
    static void updateDownloaded(ProjectDetailsActivity activity, int primaryKey) {
        Paging response = ApiClient.getInstance().buyProduct(ItemTypes.instrumentType, primaryKey);
        // The balance and reward are touched only when the purchase reply has index 0; any other
        // index just becomes status.
        if (response == null) {
            activity.status = -1;
        } else {
            activity.status = response.getIndex();
            if (activity.status == 0) {
                AppSession.getInstance().loadCount = response.getPageSize();
                activity.selectedProjectId = response.getPageCount();
            }
        }
    }

    static void resetSelection(ProjectDetailsActivity activity) {
        activity.selectedProjectId = 0;
    }

    /**
     * Runs every 100 ms (RefreshThread): a download button stays off while its instrument is being
     * downloaded or is already installed.
     */
    static void updateDownloadButtons(ProjectDetailsActivity activity) {
        for (Button button : (Set<Button>) activity.detailsButtonTracks.keySet()) {
            TrackModel track = (TrackModel) activity.detailsButtonTracks.get(button);
            // A button is disabled if any one of the three flags is set and re-enabled as soon as
            // all are clear.
            if (track.isInSampleCache() || track.isInRecordingCache() || track.visible) {
                button.setEnabled(false);
                button.setBackgroundResource(R.drawable.btn_green_disabled);
            } else {
                button.setEnabled(true);
                button.setBackgroundResource(R.drawable.btn_green);
            }
        }
    }

    public void onCommunityPlayMultiSample(View view) {
        Integer index = (Integer) playButtonPositions.get(view);
        // Guards against a view that is not in the map, a list that is not loaded yet, and an
        // index past the end. For example, with 5 items, index 5 returns here.
        if (index == null || instruments == null || instruments.getItems().size() <= index) {
            return;
        }
        // Each row is a Map whose "this" entry holds its TrackModel.
        TrackModel track = (TrackModel) ((Map) instruments.getItems().get(index)).get("this");
        // Any running preview is stopped and its button reset first, whether the press is on the
        // same row or another.
        previewPlayer.stop();
        if (previewButton != null) {
            previewButton.setImageResource(R.drawable.button_play_big);
        }
        // a second press on the playing row only stops it
        if (previewTrack == track) {
            previewTrack = null;
            previewButton = null;
            return;
        }
        previewTrack = track;
        previewButton = (ImageButton) view;
        previewButton.setImageResource(R.drawable.button_stop_big);
        // The listener is set on every play, so the onTick of the current preview reaches this
        // activity.
        previewPlayer.setListener(previewListener);
        previewPlayer.play(track.fileName);
    }

    public void onCommunityDetailsClicked(View view) {
        TrackModel track = (TrackModel) detailsButtonTracks.get(view);
        if (track == null) {
            return;
        }
        // The price is in length; a balance equal to the price is enough.
        if (track.length > AppSession.getInstance().loadCount) {
            AppSession.getInstance().isExportReady = true;
            String message = getResources().getString(R.string.insufficientCoins);
            if (AppSession.getInstance().hasUserEmail()) {
                message = message + " " + getResources().getString(R.string.registerformorecoins);
            }
            new ConfirmDialogBuilder(this, dialogTheme).setTitle("uFXloops").setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.ok), new ProjectDetailsNoCoinsDismissListener(this)).show();
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View innerView = inflater.inflate(R.layout.download_sample_dialog, null);
        EditText comment = (EditText) innerView.findViewById(R.id.rating_comment);
        RatingBar rating = (RatingBar) innerView.findViewById(R.id.ratingBar);
        TextView priceInfo = (TextView) innerView.findViewById(R.id.price_info);
        ((TextView) innerView.findViewById(R.id.download_info)).setText(track.description);
        // A price of 0 or less is shown as free.
        if (track.length > 0) {
            priceInfo.setText(getResources().getString(R.string.price) + ": " + track.length + " Coins");
        } else {
            priceInfo.setText(getResources().getString(R.string.price) + ": " + getResources().getString(R.string.forfree));
        }
        // an instrument already rated ("isRated") can't be rated again
        if (track.enabled) {
            innerView.findViewById(R.id.rating_label).setVisibility(View.GONE);
            rating.setVisibility(View.GONE);
            innerView.findViewById(R.id.ratingcomment_label).setVisibility(View.GONE);
            comment.setVisibility(View.GONE);
        }
        // Download is always offered; rate-only is added just below, and only for an instrument
        // that is not rated yet.
        AlertDialog.Builder builder = new ConfirmDialogBuilder(this, popupTheme)
                .setTitle(getResources().getString(R.string.title_download))
                .setView(innerView)
                .setNeutralButton(getResources().getString(R.string.download),
                        new DownloadRateListener(this, comment, rating, view, track))
                .setNegativeButton(getResources().getString(R.string.cancel), new DetailsDismissListener(this));
        if (!track.enabled) {
            builder.setPositiveButton(getResources().getString(R.string.rateOnly), new RateListener(this, comment, rating, track));
        }
        builder.show();
    }

    @Override
    public final void onTick() {
        // the preview has ended
        if (previewButton != null) {
            // Clearing both fields means the next press on the same row starts the preview again
            // instead of being taken as a stop.
            previewButton.setImageResource(R.drawable.button_play_big);
            previewButton = null;
            previewTrack = null;
        }
    }

    @Override
    public final void onPlay(double position, StepSequence cursor) {
    }
}
