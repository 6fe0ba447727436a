/*
 * Shows a browsable list of folders and files on device storage, so the user can pick, play, copy
 * or delete audio files. onCreate reads intent extras that set the selection mode, suffix filter
 * and mmj mode, sets up ads and buttons, then calls navigateTo, which calls listDirectory.
 * listDirectory fills paths and rowData in the same order, so a clicked list position indexes
 * straight into paths. The row maps playButtonFiles, rowViews and copyButtonFiles are cleared on
 * every listing, and the MediaPlayer is created in onResume and released in onPause.
 */
package de.norrelia.ufxloops;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import de.ufxmedia.ufxloops.R;
import de.norrelia.ufxloops.core.AppSession;
import de.norrelia.ufxloops.core.UserStatusHelper;
import de.norrelia.ufxloops.core.ViewStyler;
import de.norrelia.ufxloops.persistence.DatabaseHelper;
import de.norrelia.ufxloops.bo.MultiSample;
import de.norrelia.ufxloops.bo.Project;
import de.norrelia.ufxloops.bo.Recording;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Acts as its own list, click and playback-completion handler; the public onPlaySample,
 * onMmjButtonClick and onCopyFile methods take a View, the signature Android needs for layout
 * onClick attributes.
 */
public class FileChooserActivity extends ListActivity implements OnCompletionListener, OnClickListener {

    /**
     * Holds one absolute path per list row, in row order, so onListItemClick can turn a position
     * into a File.
     */
    private List paths = null;
    private TextView pathView;
    private TextView explorerTextView;
    /**
     * Starts at "/"; navigateTo compares its length with the target path to tell whether the user
     * is going back.
     */
    String currentDir = "/";
    /**
     * Values acted on here: 0 keeps the add button; 2 marks files already used by a Recording; 3
     * hides the select button and stops upward navigation; 4 loads usage mappings and also stops
     * upward navigation.
     */
    int selectionMode = 0;
    /**
     * Suffixes matched case-insensitively against file names; null lists every file.
     */
    private String[] formatFilter = null;
    private boolean canSelectDir = false;
    private AdView adView;
    LinearLayout selectLayout;
    Button selectButton;
    EditText nameInput;
    File selectedFile;
    List recordings;
    boolean showMappings;
    boolean recordingsMode = false;
    boolean hideFactoryRecordings = false;

    private List rowData;
    private boolean mmjMode = false;
    private Button selectedMmjButton;
    /**
     * Maps a directory path to the list position clicked in it, so the scroll position can be
     * restored on return.
     */
    private HashMap scrollPositions = new HashMap();
    File playingFile;
    MediaPlayer player;
    private ImageButton playingButton;
    private LinearLayout bannerLayout;
    /**
     * Root folder in mmj mode: neither the "../" row nor the back key goes above it.
     */
    public static final File soundpoolsDir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.magix.android.mmjam/files/Soundpools");

    /**
     * Theme ids passed to AlertDialog.Builder; both are replaced in onCreate from the
     * "popup_theme" preference.
     */
    protected int popupThemeId = 4;
    protected int alertThemeId = 5;

    private DatabaseHelper dataStore;
    private Button deleteButton;
    /**
     * Index 0 is the "all" button and 1 to 7 are numbered filters; the chosen index is kept in
     * AppSession.saveCount across screens.
     */
    private Button[] mmjButtons = new Button[8];
    /**
     * Maps a bare file name, without its folder, to a comma-joined text such as "Project: A,
     * Instrument: B".
     */
    Map fileUsages = new HashMap();
    /**
     * These three maps are keyed by row views and are emptied on each listing, because the rows
     * are rebuilt.
     */
    Map playButtonFiles = new HashMap();
    Map rowViews = new HashMap();
    Map copyButtonFiles = new HashMap();
    /**
     * Parent of the last directory that got a "../" row; navigateTo uses it as the key for the
     * saved scroll position.
     */
    private String parentPath;



    @Override
    public void onCreate(Bundle savedInstanceState) {


        String pref = PreferenceManager.getDefaultSharedPreferences(this).getString("popup_theme", "");
        // An empty preference counts as theme 4, which keeps alert theme 5.
        if ("".equals(pref)) pref = "4";

        // Example: "2" gives popup 2 and alert 3. A non-numeric value throws inside the try and
        // leaves 4 and 5. An unlisted number such as "7" sets popup 7 and keeps alert 5.
        try {
            popupThemeId = new Integer(pref).intValue();
            if (popupThemeId == 4) {
                alertThemeId = 5;
            } else if (popupThemeId == 2) {
                alertThemeId = 3;
            } else if (popupThemeId == 1) {
                alertThemeId = 3;
            }

        } catch (Exception ev) {
        }
        Intent ini = getIntent();
        // Landscape also hides the status bar; otherwise the screen is locked to portrait.
        boolean landscape = ini.getBooleanExtra("landscape", false);
        if (landscape) {
            getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        dataStore = DatabaseHelper.getInstance(getApplicationContext());

        boolean userIsPremium = UserStatusHelper.isPremium(dataStore);
        boolean noAds = UserStatusHelper.hasInterstitialsOff(dataStore);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //Interstitial Ad
        if (!userIsPremium && !noAds) {
            // The interstitial lives in AppSession, so it is built once and reused by later
            // instances of this screen.
            InterstitialAd interstitial = AppSession.getInstance().interstitialAd;
            if (interstitial == null) {
                interstitial = new InterstitialAd(this);
                interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                AppSession.getInstance().interstitialAd = interstitial;


            }
            // isSynced lets loadAd run only once per session, not on every onCreate.
            if (!AppSession.getInstance().isSynced) {

                // Create ad request.
                AdRequest adRequest = new AdRequest.Builder().build();
                // Begin loading your interstitial.
                interstitial.loadAd(adRequest);
                AppSession.getInstance().isSynced = true;
            }


        }
        super.onCreate(savedInstanceState);

        // Defaults the result to cancelled, so leaving without confirming returns RESULT_CANCELED
        // with the original intent.
        setResult(Activity.RESULT_CANCELED, getIntent());
        dataStore = DatabaseHelper.getInstance(this.getApplicationContext());

        // Android requires custom title features to be requested before setContentView, and the
        // title layout can only be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_filechooser_main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);


        pathView = (TextView) findViewById(R.id.path);
        explorerTextView = (TextView) findViewById(R.id.explorertext);
        selectButton = (Button) findViewById(R.id.fdButtonSelect);
        // Stays disabled until a file, or a folder when folders may be chosen, is selected.
        selectButton.setEnabled(false);

        selectButton.setOnClickListener(new ConfirmSelectionListener(this));
        deleteButton = (Button) findViewById(R.id.fdButtonDelete);
        deleteButton.setEnabled(false);
        deleteButton.setOnClickListener(new DeleteFileClickListener(this));


        View mmjRow = (View) findViewById(R.id.mmjButtonRow);

        bannerLayout = (LinearLayout) findViewById(R.id.layout_banner);


        // Premium users lose the banner; everyone else gets a banner, even with interstitials
        // turned off.
        if (userIsPremium) {
            bannerLayout.setVisibility(View.GONE);
        } else {
            adView = (AdView) findViewById(R.id.adView);

            AdRequest adRequest = new AdRequest.Builder().build();


            adView.loadAd(adRequest);

        }
        Button addButton = (Button) findViewById(R.id.fdButtonNew);
        addButton.setOnClickListener(new ClearSearchListener(this));


        selectionMode = getIntent().getIntExtra("SELECTION_MODE", 0);
        formatFilter = getIntent().getStringArrayExtra("FORMAT_FILTER");
        canSelectDir = getIntent().getBooleanExtra("CAN_SELECT_DIR", false);
        mmjMode = getIntent().getBooleanExtra("MMJ_MODE", false);
        recordingsMode = getIntent().getBooleanExtra("recordingsMode", false);
        hideFactoryRecordings = getIntent().getBooleanExtra("hideFactoryRecordingsMode", false);

        // Recordings mode overrides the extras: only .ogg and .wav files, mode 3 behaviour, and no
        // folder selection.
        if (recordingsMode) {
            formatFilter = new String[] {".ogg", ".wav"};
            selectionMode = 3;
            canSelectDir = false;
            explorerTextView.setVisibility(View.GONE);
        }

        if (selectionMode != 0) {
            addButton.setVisibility(View.GONE);
        }
        if (selectionMode == 3) {
            selectButton.setVisibility(View.GONE);
            explorerTextView.setVisibility(View.GONE);
        }
        if (selectionMode == 4) {
            explorerTextView.setVisibility(View.GONE);

        }
        if (selectionMode == 2) {
            // Recordings are loaded once here; listDirectory scans this list for every file shown
            // in mode 2.
            recordings = dataStore.query(Recording.class, null);
        }


        if (!mmjMode) {
            mmjRow.setVisibility(View.GONE);
        } else {
            mmjRow.setVisibility(View.VISIBLE);
            mmjButtons[0] = (Button) findViewById(R.id.mmjbutton_all);
            mmjButtons[1] = (Button) findViewById(R.id.mmjbutton_1);
            mmjButtons[2] = (Button) findViewById(R.id.mmjbutton_2);
            mmjButtons[3] = (Button) findViewById(R.id.mmjbutton_3);
            mmjButtons[4] = (Button) findViewById(R.id.mmjbutton_4);
            mmjButtons[5] = (Button) findViewById(R.id.mmjbutton_5);
            mmjButtons[6] = (Button) findViewById(R.id.mmjbutton_6);
            mmjButtons[7] = (Button) findViewById(R.id.mmjbutton_7);
            // saveCount must be 0 to 7, the range of mmjButtons, or this indexing throws.
            mmjButtons[AppSession.getInstance().saveCount].setSelected(true);
            mmjButtons[AppSession.getInstance().saveCount].setBackgroundResource(R.drawable.btn_red);
            selectedMmjButton = mmjButtons[AppSession.getInstance().saveCount];
        }

        selectLayout = (LinearLayout) findViewById(R.id.fdLinearLayoutSelect);
        Button buttonCancel = (Button) findViewById(R.id.fdButtonCancel);
        buttonCancel.setOnClickListener(new ReleaseAndRefreshListener(this));


        String startPath = null;
        // Both branches read START_PATH; they differ only in the default, the soundpools folder in
        // mmj mode and "/" otherwise.
        if (mmjMode) {
            startPath = getIntent().getStringExtra("START_PATH");
            if (startPath == null) {
                startPath = soundpoolsDir.getPath();
            }
        } else {
            startPath = getIntent().getStringExtra("START_PATH");
            if (startPath == null) {
                startPath = "/";
            }
        }
        // Lets the start folder itself be confirmed at once, before any click.
        if (canSelectDir) {
            selectedFile = new File(startPath);
            selectButton.setEnabled(true);
        }


        // Usage mappings, and so showMappings, are only set up in mode 4 or for a path ending in
        // "liveRecordings"; otherwise the delete button is hidden.
        if (selectionMode == 4 || startPath.endsWith("liveRecordings")) {
            loadUsageMappings();
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        navigateTo(startPath);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the session timer while the screen is hidden; onResume restarts it.
        AppSession.getInstance().stopTimer();
        String pause = "Timer stopped, current uptime is: " + AppSession.getInstance().totalSeconds;
        // The player is released, not just stopped; onResume always builds a new one, so a
        // released player is never reused.
        if (player != null) {
            try {
                player.release();

            } catch (Exception ev) {
            }
        }
        if (this.adView != null) {
            adView.pause();
        }
    }

    @Override
    public void setContentView(int id) {
        // Applies the shared custom typeface to the whole inflated tree each time a layout is set.
        super.setContentView(id);
        View v = findViewById(android.R.id.content);
        if (v != null) {
            ViewStyler.applyTypeface(v, BaseActivity.customTypeface);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppSession.getInstance() != null) {
            AppSession.getInstance().startTimer();
            String resumed = "Timer started, current uptime is: " + AppSession.getInstance().totalSeconds;
        }
        // A fresh player each resume, with this activity as completion listener, so the play icon
        // resets when a sample ends.
        player = new MediaPlayer();
        player.setOnCompletionListener(this);

        if (this.adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        // Clears and destroys the banner before the activity goes away.
        if (this.adView != null) {
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }


    /**
     * Example: in /sdcard the user clicks Music at position 5, which stores 5 under "/sdcard". In
     * /sdcard/Music, parentPath is "/sdcard". Going back to "/sdcard" (7 chars, shorter than 13)
     * restores position 5.
     */
    private void navigateTo(String currentPath) {
        boolean goingBack = currentPath.length() < currentDir.length();
        // The lookup must happen before listDirectory, which overwrites parentPath with the new
        // folder's parent.
        Integer scroll = (Integer) scrollPositions.get(parentPath);
        listDirectory(currentPath);
        if (scroll != null && goingBack) {
            this.getListView().setSelection(scroll);
        }


    }

    // lists the given directory in the ListView
    private void listDirectory(String newPath) {
        NameContainsFileFilter soundDirFilter = null;
        // Marks the chosen mmj button red and the others disabled, and stores its index. Index 0
        // applies no filter. Index 3 passes "3" to NameContainsFileFilter, which is used only for
        // the mmj listing.
        if (mmjMode && selectedMmjButton != null) {
            for (int i = 0; i < mmjButtons.length; i++) {
                if (mmjButtons[i] == selectedMmjButton) {
                    AppSession.getInstance().saveCount = i;
                    mmjButtons[i].setSelected(true);
                    mmjButtons[i].setBackgroundResource(R.drawable.btn_red);

                } else {
                    mmjButtons[i].setSelected(false);
                    mmjButtons[i].setBackgroundResource(R.drawable.btn_red_disabled);
                }
            }
            String contains = AppSession.getInstance().saveCount == 0 ? null : "" + AppSession.getInstance().saveCount;
            if (contains != null) {
                soundDirFilter = new NameContainsFileFilter(FileChooserActivity.this, contains);
            }
        }

        currentDir = newPath;
        // The old row views go away with the new adapter, so their button mappings are dropped.
        playButtonFiles.clear();
        rowViews.clear();

        try {
            // Leaving a folder stops playback; the try guards against a player in a state where
            // isPlaying throws.
            if (player != null && player.isPlaying()) {
                player.stop();
                playingFile = null;
            }

        } catch (Exception ev) {
        }
        List item = new ArrayList();
        paths = new ArrayList();
        rowData = new ArrayList();
        File f = new File(currentDir);
        File[] files = null;
        if (mmjMode) {
            files = f.listFiles(soundDirFilter);
        } else {
            files = f.listFiles();
        }
        // listFiles returns null for a missing or unreadable path; the code then falls back to an
        // unfiltered listing of "/".
        if (files == null) {
            currentDir = "/";
            f = new File(currentDir);
            files = f.listFiles();
        }
        pathView.setText(getText(R.string.location) + ": " + currentDir);
        // No up rows at the root or in modes 3 and 4, matching the back-key rule in onBackPressed.
        if (currentDir.equals("/") || selectionMode == 3 || selectionMode == 4) {
        }
        else {
            // Root directory
            if (!mmjMode) {
                // The "/" shortcut row is left out in mmj mode, which keeps browsing inside the
                // soundpools tree.
                item.add("/");
                addRow("/", R.drawable.folder);
                paths.add("/");
            }
            // item, rowData and paths are each extended here, which keeps row positions and paths
            // aligned.
            if (!(mmjMode && soundpoolsDir.getPath().equalsIgnoreCase(currentDir))) {
                // Add the parent directory
                item.add("../");
                addRow("../", R.drawable.folder);
                paths.add(f.getParent());
                parentPath = f.getParent();
            }
        }


        // directories, sorted by name
        TreeMap dirsMap = new TreeMap();
        // Each TreeMap is keyed by the plain name, so rows come out in case-sensitive String
        // order, with uppercase before lowercase.
        TreeMap dirsPathMap = new TreeMap();
        // files, sorted by name
        TreeMap filesMap = new TreeMap();
        TreeMap filesPathMap = new TreeMap();
        int i = 0, len = files.length;
        for (; i < len; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                String dirName = file.getName();
                dirsMap.put(dirName, dirName);
                dirsPathMap.put(dirName, file.getPath());
            } else {
                String fileName = file.getName();
                boolean isOK = true;
                // Only the comparison uses the lowercase name; the maps below store the real name.
                fileName = fileName.toLowerCase(Locale.ENGLISH);
                if (formatFilter != null) {
                    isOK = false;
                    for (int fi = 0; fi < formatFilter.length; fi++) {
                        if (fileName.endsWith(formatFilter[fi].toLowerCase(Locale.ENGLISH))) {
                            isOK = true;
                            break;
                        }
                    }
                    if (isOK && hideFactoryRecordings) {
                        // Example: "a-b-c-d-e.ogg" splits into 5 parts and is hidden;
                        // "my-loop.wav" gives 2 parts and stays. This check runs only when a
                        // format filter is set.
                        String[] parts = fileName.split("-");
                        if (parts.length > 4) {
                            isOK = false;
                        }
                    }
                    if (isOK) {
                        filesMap.put(file.getName(), file.getName());
                        filesPathMap.put(file.getName(), file.getPath());
                    }
                } else {
                    filesMap.put(file.getName(), file.getName());
                    filesPathMap.put(file.getName(), file.getPath());
                }
            }
        }
        // tailMap("") covers every key, because every String sorts at or after "". Folders come
        // before files in both lists, the same order as the rows added below.
        item.addAll(dirsMap.tailMap("").values());
        item.addAll(filesMap.tailMap("").values());
        paths.addAll(dirsPathMap.tailMap("").values());
        paths.addAll(filesPathMap.tailMap("").values());
        // The adapter holds rowData itself, so rows added after it is built still show once it is
        // set as the list adapter.
        FileListAdapter adapter = new FileListAdapter(this, this, rowData);
        for (String key : (Collection<String>) dirsMap.tailMap("").values()) {
            addRow(key, R.drawable.folder);
        }
        for (String key : (Collection<String>) filesMap.tailMap("").values()) {
            // In mode 2 every file still gets a row, so paths stay aligned; only the icon changes
            // when a Recording's source file name equals the shown name.
            if (selectionMode != 2) {
                addRow(key, R.drawable.file);
            }
            else {
                boolean isMapped =false;
                for (ListIterator iterator = recordings.listIterator(); iterator.hasNext();) {
                    Recording rec = (Recording) iterator.next();
                    if (key!=null && key.equals(rec.getSourceFileName())) {
                        isMapped = true;
                        break;
                    }
                }
                if (!isMapped) {
                    addRow(key, R.drawable.file);
                }
                else {
                    addRow(key, R.drawable.file_exists);
                }

            }
        }
        adapter.notifyDataSetChanged();
        setListAdapter(adapter);
    }

    /**
     * Builds one adapter row as a map with "key" for the shown name and "image" for the icon
     * resource id.
     */
    private void addRow(String key, int imageId) {
        HashMap row = new HashMap();
        row.put("key", key);
        row.put("image", Integer.valueOf(imageId));
        rowData.add(row);
    }


    /**
     * Only the visible child views are recoloured. With mappings shown, rows whose mapping text is
     * not the "unassigned" string stay dark grey, and then the given row turns green.
     */
    private void highlightRow(View clickedRow) {
        ListView lv = (ListView) this.getListView();
        for (int i = 0; i < lv.getChildCount(); i++) {
            View v = (View) lv.getChildAt(i);
            if (!showMappings) {
                v.setBackgroundColor(Color.BLACK);
            }
            else {
                String mapping = ((TextView) v.findViewById(R.id.fdrowmapping)).getText().toString();

                if (getResources().getString(R.string.unassigned).equals(mapping)) {
                    v.setBackgroundColor(Color.BLACK);
                } else {
                    v.setBackgroundColor(getResources().getColor(R.color.darkestgrey));
                }
            }
            ((TextView) v.findViewById(R.id.fdrowtext)).setTextColor(getResources().getColor(R.color.lightgrey));
            if (showMappings) {
                ((TextView) v.findViewById(R.id.fdrowmapping)).setTextColor(getResources().getColor(R.color.lightgrey));
            }
        }
        clickedRow.setBackgroundColor(getResources().getColor(R.color.lightgreen));
        ((TextView) clickedRow.findViewById(R.id.fdrowtext)).setTextColor(Color.BLACK);
        if (showMappings) {
            ((TextView) clickedRow.findViewById(R.id.fdrowmapping)).setTextColor(Color.BLACK);
        }
        selectButton.setEnabled(true);
        deleteButton.setEnabled(true);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        // The position indexes paths directly; this relies on listDirectory adding to rowData and
        // paths in the same order.
        File file = new File(paths.get(position).toString());
        selectLayout.setVisibility(View.VISIBLE);
        selectButton.setEnabled(false);


        if (file.isDirectory()) {
            selectButton.setEnabled(false);
            deleteButton.setEnabled(false);
            // The click position is saved under the folder being left, before navigateTo changes
            // currentDir.
            if (file.canRead()) {
                scrollPositions.put(currentDir, Integer.valueOf(position));
                navigateTo((String) paths.get(position));
                // When folders may be chosen, entering a folder also selects it.
                if (canSelectDir) {
                    selectedFile = file;
                    selectButton.setEnabled(true);
                }
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(
                                "[" + file.getName() + "] "
                                        + getText(R.string.cant_read_folder))
                        .setPositiveButton("OK",
                                new FileChooserNoopListener(this)).show();
            }
        } else {
            // Uses the same recolouring as highlightRow, but also records the clicked file as
            // selectedFile.
            for (int i = 0; i < l.getChildCount(); i++) {
                View row = (View) l.getChildAt(i);
                if (!showMappings) {
                    row.setBackgroundColor(Color.BLACK);
                }
                else {
                    String mapping = ((TextView) row.findViewById(R.id.fdrowmapping)).getText().toString();
                    if (getResources().getString(R.string.unassigned).equals(mapping)) {
                        row.setBackgroundColor(Color.BLACK);
                    } else {
                        row.setBackgroundColor(getResources().getColor(R.color.darkestgrey));
                    }
                }
                ((TextView) row.findViewById(R.id.fdrowtext)).setTextColor(getResources().getColor(R.color.lightgrey));
                if (showMappings) {
                    ((TextView) row.findViewById(R.id.fdrowmapping)).setTextColor(getResources().getColor(R.color.lightgrey));
                }
            }
            selectedFile = file;
            v.setBackgroundColor(getResources().getColor(R.color.lightgreen));
            ((TextView) v.findViewById(R.id.fdrowtext)).setTextColor(Color.BLACK);
            if (showMappings) {
                ((TextView) v.findViewById(R.id.fdrowmapping)).setTextColor(Color.BLACK);
            }
            selectButton.setEnabled(true);
            deleteButton.setEnabled(true);

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    // forgets the selected file, so that a new name can be typed
    void clearSearch() {
        selectedFile = null;
        selectButton.setEnabled(false);
    }

    // hides the selection bar and disables the select button
    void hideSelectLayout() {
        selectLayout.setVisibility(View.GONE);
        selectButton.setEnabled(false);
    }

    @Override
    public void onBackPressed() {

        String parentDir = null;
        try {
            // Back always stops playback first.
            if (player != null && player.isPlaying()) {
                player.stop();
                playingFile = null;
            }

        } catch (Exception ev) {
        }
        // Goes up one folder unless at "/" or at the soundpools root in mmj mode. Otherwise the
        // default handling closes the screen with the cancelled result set in onCreate.
        if (!"/".equals(currentDir) && !(mmjMode && soundpoolsDir.getPath().equalsIgnoreCase(currentDir))) {
            File curDir = new File(currentDir);
            if (curDir.exists()) {
                parentDir = curDir.getParent();
            }

            // Modes 3 and 4, or a folder that no longer exists, fall through and close the screen.
            if (parentDir != null && selectionMode != 3 && selectionMode != 4) {
                navigateTo(parentDir);
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {


    }

    /**
     * Keys are bare file names, so sound files with the same name in different folders share one
     * entry. A first entry is made only if the file exists; later uses of that name are appended
     * without that check.
     */
    private void loadUsageMappings() {
        List projects = dataStore.query(Project.class, null);
        List multisamples = dataStore.query(MultiSample.class, null);
        // Projects are scanned before multisamples. Example: projects A and B both using an
        // existing loop.wav, then instrument C, give "Project: A, Project: B, Instrument: C".
        for (ListIterator iterator = projects.listIterator(); iterator.hasNext();) {
            Project project = (Project) iterator.next();
            if (project.getSoundFile() == null || "".equals(project.getSoundFile().trim())) {
                continue;
            }
            File soundFile = new File(project.getSoundFile());
            if (fileUsages.get(soundFile.getName()) == null) {
                if (soundFile.exists()) {
                    fileUsages.put(soundFile.getName(), "Project: " + project.getName());
                }
            } else {
                String old = (String) fileUsages.get(soundFile.getName());
                fileUsages.put(soundFile.getName(), old + ", Project: " + project.getName());
            }
        }

        for (ListIterator iterator = multisamples.listIterator(); iterator.hasNext();) {
            MultiSample multiSample = (MultiSample) iterator.next();
            if (multiSample.getSoundFile() == null || "".equals(multiSample.getSoundFile().trim())) {
                continue;
            }
            File soundFile = new File(multiSample.getSoundFile());
            if (fileUsages.get(soundFile.getName()) == null) {
                if (soundFile.exists()) {
                    fileUsages.put(soundFile.getName(), "Instrument: " + multiSample.getName());
                }
            } else {
                String old = (String) fileUsages.get(soundFile.getName());
                fileUsages.put(soundFile.getName(), old + ", Instrument: " + multiSample.getName());
            }
        }
        // Turns on the mapping-aware colouring in highlightRow and onListItemClick.
        showMappings = true;
    }

    // deletes the file and reloads the current directory
    void deleteFile(File file) {
        // The folder is relisted right after, so the deleted file's row goes away.
        file.delete();
        navigateTo(currentDir);
    }

    private void showMessage(String title, String message) {
        // Skips the dialog once the activity is finishing, because showing a dialog for a dying
        // window can fail.
        if (!this.isFinishing()) {
            final AlertDialog.Builder builder =
                new AlertDialog.Builder(this, alertThemeId)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.ok),
                        new FileChooserDismissListener(this));
            builder.show();
        }
    }

    public void onPlaySample(View button) {
        // The button is matched to its row's file name; an unknown button does nothing.
        String song = (String) playButtonFiles.get(button);
        if (song != null) {
            File file = new File(currentDir + "/" + song);
            selectedFile = file;
            View rowButton = (View) rowViews.get(button);
            highlightRow(rowButton);
        } else {
            return;
        }
        File sampleToPlay = selectedFile;
        ImageButton playButton = (ImageButton) button;
        if (sampleToPlay != null) {
            try {
                // Tapping the button of the sample that is playing stops it and restores the play
                // icon. This is a toggle, not a restart.
                if (player.isPlaying() && sampleToPlay.equals(playingFile)) {
                    player.stop();
                    playingFile = null;
                    if (playingButton != null) {
                        playingButton.setImageResource(R.drawable.button_play_big);
                        playingButton = null;
                    }
                    return;
                }
            } catch (Exception e) {
            }
            try {
                // Only one row shows the stop icon: the old one is reset before the new button
                // takes it.
                if (playingButton != null) {
                    playingButton.setImageResource(R.drawable.button_play_big);
                }
                playingButton = playButton;
                playButton.setImageResource(R.drawable.button_stop_big);
                // reset returns a player that was used before to the idle state that setDataSource
                // requires; prepare then loads the file at once, blocking.
                player.reset();
                player.setDataSource(sampleToPlay.getPath());
                player.prepare();
                player.start();
                playingFile = sampleToPlay;
            } catch (Exception e) {
            }
        }

    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Called when playback ends by itself; the button goes back to the play icon.
        if (playingButton != null) {
            playingButton.setImageResource(R.drawable.button_play_big);
            playingButton = null;

        }
    }

    public void onMmjButtonClick(View button) {
        // The new button's index becomes the filter that the relisting of the current folder
        // applies.
        selectedMmjButton = (Button)button;
        listDirectory(currentDir);
    }

    public void onCopyFile(View button) {
        final String song = (String) copyButtonFiles.get(button);
        File musicDir = null;
        try {
            boolean success = true;
            // Each level, Music and then uFXloops under external storage, is created only if
            // missing; a failed mkdir or an exception shows the not-writeable message and stops.
            musicDir = new File(Environment.getExternalStorageDirectory(), "Music");
            if (!musicDir.exists()) {
                success = musicDir.mkdir();
            }
            if (success) {
                musicDir = new File(musicDir, "uFXloops");
                if (!musicDir.exists()) {
                    success = musicDir.mkdir();
                }
            }
            if (!success) {
                showMessage(getResources().getString(R.string.sdcardnotwriteable), getResources().getString(R.string.sdcardnotwriteable_message));
                return;
            }
        }
        catch(Exception e) {
            showMessage(getResources().getString(R.string.sdcardnotwriteable), getResources().getString(R.string.sdcardnotwriteable_message));
            return;

        }
        // The source is the file in the current folder, and the target keeps the same name in
        // Music/uFXloops.
        File fromFile = new File(currentDir, song);
        File toFile = new File(musicDir, song);

        String message = getResources().getString(R.string.copy_file_confirm);
        // An existing target only changes the confirm text; on OK the copy is handed to
        // CopyFileDialogListener.
        if (toFile.exists()) {
            message = getResources().getString(R.string.copy_file_exists_confirm);
        }
        final AlertDialog.Builder builder =
            new AlertDialog.Builder(this, popupThemeId)
            .setTitle(song)
            .setMessage(message)
            .setPositiveButton(getResources().getString(R.string.ok),
                    new CopyFileDialogListener(this, fromFile, toFile, song))
            .setNegativeButton(getResources().getString(R.string.cancel),
                    new FileChooserCancelListener(this));
        builder.show();


    }




}
