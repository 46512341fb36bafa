/*
 * Shows one manga's details screen: it fills the views from the static manga record, refreshes
 * that record from a background page fetch, and lets the user start, cancel or clear downloads and
 * toggle favorites. onCreate renders the cached record and starts FetchDetailsTask, whose parsed
 * fields and chapter list are applied on the UI thread, saved through MangaStorage and drawn
 * again. A Handler-driven runnable polls download progress every 30 seconds while the record is
 * marked downloading, and onPause stops it. The download button's integer tag (0 idle, 1 active, 2
 * queued) decides what a click does. The last-read chapter title, stored in preferences under the
 * manga title, picks the highlighted row and the row the list scrolls to.
 */
package com.quavilia.german.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.quavilia.AppExecutors;
import com.quavilia.german.adapter.ChapterListAdapter;
import com.quavilia.german.common.AppStorage;
import com.quavilia.german.common.ButtonTouchListener;
import com.quavilia.german.common.CoverImageTask;
import com.quavilia.german.common.MangaInfo;
import com.quavilia.german.common.MangaInfo.ChapterInfo;
import com.quavilia.german.common.MangaStorage;
import com.quavilia.german.common.PageFetcher;
import com.quavilia.manga_reader.R;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DetailActivity extends AppCompatActivity {

    /**
     * Static record of the manga on screen, assigned by the caller before launch. Results of
     * reloadManga replace it throughout, so every handler reads the latest instance through this
     * field.
     */
    public static MangaInfo manga;
    /**
     * Holds the container of the tooltip now shown, so the next tooltip call can clear the
     * previous one first.
     */
    ToolTipRelativeLayout tooltipLayout;
    private ImageView coverImage;
    private ImageView statusImage;
    private TextView updateText;
    private TextView titleText;
    private TextView genresText;
    private TextView chaptersText;
    private TextView authorText;
    private TextView viewsText;
    private TextView descText;
    private TextView storageText;
    private TextView percentText;
    private ListView chapterList;
    private ImageButton storageButton;
    private ImageButton downloadButton;
    private ImageButton fullDescButton;
    private ImageButton searchAuthorButton;
    private View loadingView;
    private ChapterListAdapter chapterAdapter;
    /**
     * Initial highlighted position handed to the adapter. The later lookups use locals with the
     * same name, so this field itself stays -1.
     */
    private int selectedIndex = -1;
    /**
     * Set once the list reports any non-idle scroll state. After that, the hierarchy listener and
     * applyDetails no longer scroll to the last-read chapter.
     */
    private boolean userScrolled = false;
    /**
     * Created on the UI thread, so refreshRunnable also runs there and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Lets onResume reload the record and storage text only when the user returns to the screen,
     * not on the resume that directly follows onCreate.
     */
    private boolean firstResume = true;
    /**
     * An AsyncTask can execute only once. This instance is started only in onCreate and is
     * cancelled in onDestroy.
     */
    private FetchDetailsTask detailsTask = new FetchDetailsTask();
    /**
     * Created when a download is requested and shown after AddDownloadActivity returns. It stays
     * null when ads are removed or no download was requested.
     */
    private MoPubInterstitial interstitialAd;
    /**
     * Latest detail values. parseDetails writes them on the background thread, and applyDetails
     * copies the non-empty ones into manga.
     */
    private String description;
    private String lastUpdate;
    private String status;
    private String genres;
    private String author;
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any pending post first, so calling run directly from onResume or
            // onActivityResult never leaves two polling chains queued.
            handler.removeCallbacks(refreshRunnable);
            if (manga.downloading) {
                // Reloads the record to pick up the progress the downloader persisted, updates the
                // percentage asynchronously, then polls again in 30 seconds.
                manga = AppStorage.reloadManga(manga);
                new AppStorage.DownloadProgressTask(percentText).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manga);
                handler.postDelayed(refreshRunnable, 30000);
            } else {
                // When not downloading, clears the progress and returns the button to state 0, so
                // the next click opens the add-download screen.
                percentText.setText("");
                downloadButton.setImageResource(R.drawable.download);
                downloadButton.setTag(0);
            }

            // An empty or "0 bytes" cached size is recomputed from the manga's folder under
            // storePath; any other cached value is shown as is.
            if (manga.storageSize.isEmpty() || manga.storageSize.contentEquals("0 bytes")) {
                new AppStorage.StorageSizeTask(storageText, manga.title).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppStorage.storePath + "/" + manga.title);
            } else {
                storageText.setText(manga.storageSize);
            }
        }
    };

    /**
     * The order matters here: the source is set, the views are bound, and the static record is
     * restored if it was lost, then reloaded before any field is read. The cached record is shown
     * at once. When online, a loading header is added and FetchDetailsTask is started to refresh
     * the record.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // The source name is lowercased before use; a missing preference gives an empty string.
        String sourceString = settings.getString("MANGA-SOURCE", "").toLowerCase();
        AppExecutors.setSource(this, sourceString);

        AppStorage.currentActivity = this;
        setContentView(R.layout.activity_detail_de);
        LayoutInflater layoutInflater = getLayoutInflater();
        loadingView = layoutInflater.inflate(R.layout.loading, null, false);
        initViews();
        if (manga == null) {
            // manga is null only when the static field was lost, for example after the process was
            // recreated. The bundle written by onSaveInstanceState restores it.
            restoreState(savedInstanceState);
        }
        manga = AppStorage.reloadManga(manga);

        // Titles may carry the HTML entity for an ampersand, which is turned back into "&" for
        // display.
        titleText.setText(manga.title.replaceAll("&amp;", "&"));
        genresText.setText(manga.genres);
        authorText.setText(manga.author);
        chaptersText.setText(manga.chapters.size() + " " + getString(R.string.chapter_name).toLowerCase());
        viewsText.setText(manga.views);
        descText.setText(manga.description);
        // Placeholder until a StorageSizeTask or the cached size replaces it.
        storageText.setText("...KB");

        if (manga.lastUpdate != null && !manga.lastUpdate.isEmpty()) {
            updateText.setVisibility(View.VISIBLE);
            // Drops a time part such as " 10:05:00", so for "X 10:05:00" the view shows only "X".
            updateText.setText(manga.lastUpdate.replaceAll(" \\d+:\\d+:\\d+", ""));
        } else {
            updateText.setVisibility(View.INVISIBLE);
        }

        // Seeds the fields with the cached values, so applyDetails and the tooltips still have
        // data if parsing fails before it reaches them.
        lastUpdate = manga.lastUpdate;
        status = manga.status;
        description = manga.description;
        genres = manga.genres;
        author = manga.author;
        // The full-description button is hidden below 100 characters: a description of 80
        // characters hides it and one of 150 shows it.
        if (description.length() < 100) {
            fullDescButton.setVisibility(View.INVISIBLE);
        } else {
            fullDescButton.setVisibility(View.VISIBLE);
        }
        // GONE, rather than INVISIBLE, also frees the button's space when there is no author to
        // search for.
        if (manga.author.isEmpty()) {
            searchAuthorButton.setVisibility(View.GONE);
        } else {
            searchAuthorButton.setVisibility(View.VISIBLE);
        }
        // Loads the cover asynchronously, passing the URL, a file name built from the title and
        // the cover folder.
        new CoverImageTask(coverImage).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manga.coverUrl, manga.title + ".jpg", AppStorage.coverPath);
        // Compares the status with the localized "completed" label, ignoring case, to pick the
        // closed-book icon.
        if (getString(R.string.status_completed).equalsIgnoreCase(manga.status)) {
            statusImage.setImageResource(R.drawable.book_close);
        } else {
            statusImage.setImageResource(R.drawable.book_open);
        }
        chapterAdapter = new ChapterListAdapter(this, manga, selectedIndex);
        // The header is added before setAdapter, as older ListView versions require. It is added
        // only when online, because only then does FetchDetailsTask run and remove it.
        if (AppStorage.isOnline(this)) {
            chapterList.addHeaderView(loadingView);
        }
        chapterList.setAdapter(chapterAdapter);

        chapterList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any drag or fling marks the user as having scrolled. The listener then removes
                // itself, since one change is enough.
                if (scrollState != SCROLL_STATE_IDLE) {
                    userScrolled = true;
                    chapterList.setOnScrollListener(null);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Every child view the list adds runs the last-read lookup again, so the jump happens once
        // rows exist. After userScrolled is set it stops scrolling but still refreshes the
        // highlight.
        chapterList.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (manga.chapters.size() != 0) {
                    // Preferences map a manga title to its last-read chapter title; an empty value
                    // means nothing has been read.
                    String pref = getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE).getString(manga.title, "");
                    if (!pref.isEmpty()) {
                        // Counts rows until a case-insensitive title match. With chapters "C3",
                        // "C2", "C1" and "c2" stored, the result is 1; with no match, the count
                        // ends at the chapter count.
                        int selectedIndex = 0;
                        for (MangaInfo.ChapterInfo c : manga.chapters) {
                            if (c.title.equalsIgnoreCase(pref)) {
                                break;
                            }
                            selectedIndex++;
                        }

                        // Offset from the top: 200 pixels before layout, while the height is still
                        // 0, otherwise half the list height. A height of 800 gives 400, which
                        // places the row near the middle.
                        int scrollHeight = 200;
                        if (chapterList.getHeight() == 0) {
                            scrollHeight = 200;
                        } else {
                            scrollHeight = chapterList.getHeight() / 2;
                        }
                        // An index equal to the size means no title matched, so no scroll is done.
                        if (selectedIndex < manga.chapters.size() && !userScrolled) {
                            chapterList.smoothScrollToPositionFromTop(selectedIndex, scrollHeight);
                        }
                        chapterAdapter.setSelectedPosition(selectedIndex);
                        chapterAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });

        // Up navigation in the action bar is handled as a back press in onOptionsItemSelected.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(manga.title);

        // Same online check as the header, so the task that removes the header runs only when the
        // header was added.
        if (AppStorage.isOnline(this)) {
            detailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Lets long descriptions scroll inside the text view.
        descText.setMovementMethod(new ScrollingMovementMethod());
        // Sets the initial button state: a queued download gets the queue icon with tag 2, an
        // active one the pause icon with tag 1, and anything else the download icon with tag 0.
        if (manga.downloading) {
            if (AppStorage.isQueued(manga.title)) {
                downloadButton.setTag(2);
                downloadButton.setImageResource(R.drawable.queue);
            } else {
                downloadButton.setImageResource(R.drawable.pause);
                downloadButton.setTag(1);
            }
        } else {
            downloadButton.setImageResource(R.drawable.download);
            downloadButton.setTag(0);
        }
    }

    /**
     * Saves the static manga, the AppStorage paths and the ad flag, since static state is lost
     * with the process. restoreState reads back the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("MangaInfo", manga);
        savedInstanceState.putString("COVER_PATH", AppStorage.coverPath);
        savedInstanceState.putString("STORE_PATH", AppStorage.storePath);
        savedInstanceState.putBoolean("DisableAds", AppStorage.adsRemoved);
    }

    /**
     * A null bundle, as on a fresh launch, leaves all state unchanged. The ad flag defaults to
     * false when the key is absent.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            manga = (MangaInfo) savedInstanceState.getSerializable("MangaInfo");
            AppStorage.coverPath = savedInstanceState.getString("COVER_PATH");
            AppStorage.storePath = savedInstanceState.getString("STORE_PATH");
            AppStorage.adsRemoved = savedInstanceState.getBoolean("DisableAds", false);
        }
    }

    /**
     * Stops progress polling while the screen is not visible; onResume starts it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Public hook that reloads the record, recomputes the storage size and redraws the chapter
     * rows. Nothing in this class calls it.
     */
    public void refreshData() {
        manga = AppStorage.reloadManga(manga);
        new AppStorage.StorageSizeTask(storageText, manga.title).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, AppStorage.storePath + "/" + manga.title);

        chapterAdapter.notifyDataSetChanged();
    }

    /**
     * Registers this activity as the current one before the superclass call, then restarts
     * polling. On later resumes it also reloads the record and the storage text. The last-read
     * jump here ignores userScrolled, so it happens on every resume.
     */
    @Override
    protected void onResume() {
        AppStorage.currentActivity = this;
        super.onResume();
        refreshRunnable.run();
        if (!firstResume) {
            manga = AppStorage.reloadManga(manga);
            if (manga.storageSize.isEmpty() || manga.storageSize.contentEquals("0 bytes")) {
                new AppStorage.StorageSizeTask(storageText, manga.title).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, AppStorage.storePath + "/" + manga.title);
            } else {
                storageText.setText(manga.storageSize);
            }
        }

        firstResume = false;
        // The orientation lock is applied again on each resume, so a setting changed elsewhere
        // takes effect.
        setRequestedOrientation(AppStorage.getOrientationLock(this));
        if (!manga.chapters.isEmpty()) {
            String pref = getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE).getString(manga.title, "");
            if (!pref.isEmpty()) {
                int selectedIndex = 0;
                for (MangaInfo.ChapterInfo c : manga.chapters) {
                    if (c.title.equalsIgnoreCase(pref)) {
                        break;
                    }
                    selectedIndex++;
                }

                int scrollHeight = 200;
                if (chapterList.getHeight() == 0) {
                    scrollHeight = 200;
                } else {
                    scrollHeight = chapterList.getHeight() / 2;
                }

                if (selectedIndex < manga.chapters.size()) {
                    chapterList.smoothScrollToPositionFromTop(selectedIndex, scrollHeight);
                }
                chapterAdapter.setSelectedPosition(selectedIndex);
                chapterAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Binds the views and wires the storage and download buttons. onCreate calls it once, before
     * any view field is used.
     */
    private void initViews() {
        coverImage = (ImageView) findViewById(R.id.imgManga);
        statusImage = (ImageView) findViewById(R.id.imgStatus);
        updateText = (TextView) findViewById(R.id.txtUpdate);
        titleText = (TextView) findViewById(R.id.txtManga);
        genresText = (TextView) findViewById(R.id.txtGenres);
        chaptersText = (TextView) findViewById(R.id.txtChapters);
        authorText = (TextView) findViewById(R.id.txtAuthor);
        viewsText = (TextView) findViewById(R.id.txtViews);
        descText = (TextView) findViewById(R.id.txtDesc);
        storageText = (TextView) findViewById(R.id.txtStorage);
        percentText = (TextView) findViewById(R.id.txtPercent);
        chapterList = (ListView) findViewById(R.id.lstDetail);
        storageButton = (ImageButton) findViewById(R.id.btnStorage);
        downloadButton = (ImageButton) findViewById(R.id.btnDownload);
        fullDescButton = (ImageButton) findViewById(R.id.btnShowFullDesc);
        searchAuthorButton = (ImageButton) findViewById(R.id.btnSearchByAuthor);

        storageButton.setOnTouchListener(new ButtonTouchListener());
        downloadButton.setOnTouchListener(new ButtonTouchListener());

        // The storage button opens a three-way dialog: delete everything, delete only the selected
        // chapters, or cancel.
        storageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Wave)
                        .duration(500)
                        .playOn(v);

                AlertDialog dialog = new AlertDialog.Builder(DetailActivity.this).create();
                dialog.setMessage(getString(R.string.delete_manga_msg));
                // All: stops and dequeues the download, resets every chapter's page counters in
                // the stored record, empties the manga folder, removes the title from the DOWNLOAD
                // list and recomputes the size.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.all_msg), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppStorage.cancelDownload(manga.title);
                        AppStorage.saveDownloadQueue();

                        // Works on a freshly loaded copy, so the saved record is reset even when
                        // the static one is older. A null result skips the reset.
                        MangaInfo info = MangaStorage.loadManga(manga.title);
                        if (info != null) {
                            info.downloading = false;
                            for (ChapterInfo ci : info.chapters) {
                                ci.downloadedPages = 0;
                                ci.totalPages = 0;
                                ci.pages.clear();
                            }
                            info.storageSize = "";
                            MangaStorage.saveManga(info);
                        }
                        String storePath = AppStorage.storePath + "/" + manga.title;
                        // Strips every character other than word characters, Cyrillic letters,
                        // digits, underscore, slash, dot and hyphen. The same rule is applied to
                        // every path built in this dialog.
                        storePath = storePath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        File dir = new File(storePath);
                        try {
                            // cleanDirectory empties the folder but keeps it. A missing folder or
                            // a failed delete is logged, and the rest of the reset still runs.
                            org.apache.commons.io.FileUtils.cleanDirectory(dir);
                        } catch (Exception ex) {
                            Log.e("cleanDirectory", ex.getMessage());
                            ex.printStackTrace();
                        }

                        ArrayList<String> downloading = AppStorage.getInstance(DetailActivity.this).getStringList("DOWNLOAD");
                        downloading.remove(manga.title);
                        AppStorage.getInstance(DetailActivity.this).putStringList("DOWNLOAD", downloading);
                        // Raised so that code reading this flag knows the stored lists changed.
                        AppStorage.listsChanged = true;
                        new AppStorage.StorageSizeTask(storageText, manga.title).executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, storePath);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                manga = AppStorage.reloadManga(manga);
                                chapterAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
                // Part: deletes each selected chapter's folder, then measures what is left and
                // resets only the selected chapters' counters.
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.part_msg), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        for (MangaInfo.ChapterInfo c : manga.chapters) {
                            if (c.selected) {
                                String storePath = AppStorage.storePath + "/" + manga.title + "/" + c.title;
                                storePath = storePath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                File dir = new File(storePath);
                                try {
                                    // deleteDirectory removes the chapter folder itself. A failure
                                    // is printed, and the loop goes on with the next chapter.
                                    org.apache.commons.io.FileUtils.deleteDirectory(dir);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        String info = "";
                        String storePath = AppStorage.storePath + "/" + manga.title;
                        try {
                            long dirSize = 0;
                            storePath = storePath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                            File dir = new File(storePath);
                            if (dir.exists()) {
                                // The size stays 0 when the folder is gone. byteCountToDisplaySize
                                // rounds down to whole units, so 1,572,864 bytes gives "1 MB".
                                dirSize = org.apache.commons.io.FileUtils.sizeOfDirectory(dir);
                            }
                            info = org.apache.commons.io.FileUtils.byteCountToDisplaySize(dirSize);
                        } catch (Exception ex) {
                            info = "";
                            ex.printStackTrace();
                        }

                        // The record is reloaded before the reset, so the selected flags checked
                        // here are those of the reloaded record.
                        manga = AppStorage.reloadManga(manga);
                        for (ChapterInfo ci : manga.chapters) {
                            if (ci.selected) {
                                ci.downloadedPages = 0;
                                ci.totalPages = 0;
                                ci.pages.clear();
                            }
                        }
                        manga.storageSize = info;
                        MangaStorage.saveManga(manga);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                storageText.setText(manga.storageSize);
                                chapterAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
                // Cancel only closes the dialog and changes nothing.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Wave)
                        .duration(500)
                        .playOn(v);

                // Tag 0 means idle, so a click opens the add-download screen. Tags 1 and 2 mean
                // active or queued, and a click cancels the download.
                if (((Integer) downloadButton.getTag()) == 0) {
                    // Prepare ads if not disabled
                    if (!AppStorage.adsRemoved) {
                        // Destroys an earlier interstitial before replacing it. The new ad loads
                        // while the user picks chapters and is shown in onActivityResult.
                        if (interstitialAd != null) {
                            interstitialAd.destroy();
                        }
                        if (AppStorage.isTablet(getApplicationContext())) {
                            interstitialAd = new MoPubInterstitial(DetailActivity.this, AppStorage.interstitialIdTablet);
                        } else {
                            interstitialAd = new MoPubInterstitial(DetailActivity.this, AppStorage.interstitialId);
                        }
                        interstitialAd.load();
                    }

                    // The chosen manga is passed through AddDownloadActivity's static field, not
                    // the intent, and the screen is started with request code 0.
                    AddDownloadActivity.manga = AppStorage.reloadManga(manga);
                    Intent i = new Intent(DetailActivity.this, AddDownloadActivity.class);
                    startActivityForResult(i, 0);
                } else {
                    // Cancel path: resets the button, removes the title from the download queue,
                    // saves the queue and persists downloading=false in the stored record.
                    downloadButton.setImageResource(R.drawable.download);
                    downloadButton.setTag(0);
                    AppStorage.cancelDownload(manga.title);
                    AppStorage.saveDownloadQueue();

                    MangaInfo info = MangaStorage.loadManga(manga.title);
                    if (info != null) {
                        info.downloading = false;
                        MangaStorage.saveManga(info);
                    }
                }
            }
        });
    }

    /**
     * A RESULT_OK from the add-download screen marks the manga as downloading; the button then
     * shows the queued or active state and polling restarts. A prepared interstitial is shown now
     * if it has loaded, or as soon as loading finishes. A failed load shows nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            manga.downloading = true;
        }

        if (manga.downloading) {
            if (AppStorage.isQueued(manga.title)) {
                downloadButton.setTag(2);
                downloadButton.setImageResource(R.drawable.queue);
            } else {
                downloadButton.setImageResource(R.drawable.pause);
                downloadButton.setTag(1);
            }
            refreshRunnable.run();
        }

        // Show ads
        if (interstitialAd != null) {
            if (interstitialAd.isReady()) {
                interstitialAd.show();
            } else {
                interstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                    @Override
                    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                        interstitialAd.show();
                    }

                    @Override
                    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                    }

                    @Override
                    public void onInterstitialShown(MoPubInterstitial interstitial) {
                    }

                    @Override
                    public void onInterstitialClicked(MoPubInterstitial interstitial) {
                    }

                    @Override
                    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                    }
                });
            }
        }
    }

    /**
     * Shows the filled favorite icon and the checked state when the title is in the stored
     * FAVORITES list. onOptionsItemSelected toggles that checked flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.detail, menu);
        ArrayList<String> favorites = AppStorage.getInstance(this).getStringList("FAVORITES");
        if (favorites.contains(manga.title)) {
            MenuItem item = menu.findItem(R.id.action_favorites);
            item.setIcon(R.drawable.favorites_icon);
            item.setChecked(true);
        }
        return true;
    }

    /**
     * Home acts as back. The favorites item toggles membership based on the item's checked state.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_favorites:
                if (item.isChecked()) {
                    item.setIcon(R.drawable.unfavorites_icon);
                    item.setChecked(false);
                    ArrayList<String> favorites = AppStorage.getInstance(this).getStringList("FAVORITES");
                    // ArrayList.remove(Object) removes only the first occurrence of the title.
                    favorites.remove(manga.title);
                    AppStorage.getInstance(this).putStringList("FAVORITES", favorites);
                    AppStorage.listsChanged = true;
                } else {
                    item.setIcon(R.drawable.favorites_icon);
                    item.setChecked(true);
                    ArrayList<String> favorites = AppStorage.getInstance(this).getStringList("FAVORITES");
                    // Removing the title before inserting it at index 0 keeps a single entry and
                    // moves it to the front. The record is also saved.
                    favorites.remove(manga.title);
                    favorites.add(0, manga.title);
                    AppStorage.getInstance(this).putStringList("FAVORITES", favorites);
                    AppStorage.listsChanged = true;
                    MangaStorage.saveManga(manga);
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * cancel(true) interrupts the fetch and makes isCancelled return true, so applyDetails skips
     * view updates once the activity is gone. The interstitial is released as well.
     */
    @Override
    protected void onDestroy() {
        if (detailsTask != null) {
            detailsTask.cancel(true);
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        super.onDestroy();
    }

    /**
     * Replaces any open tooltip with one that holds the current description field, which may
     * already contain the parsed text.
     */
    public void showDescription(View layout) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(layout);
        if (tooltipLayout != null) {
            tooltipLayout.removeAllViews();
        }

        tooltipLayout = (ToolTipRelativeLayout) findViewById(R.id.tooltipRelativeLayout);
        com.nhaarman.supertooltips.ToolTip builder = new com.nhaarman.supertooltips.ToolTip().withText(description)
                .withColor(Color.DKGRAY).withShadow().withAnimationType(com.nhaarman.supertooltips.ToolTip.AnimationType.FROM_TOP);
        tooltipLayout.showToolTipForView(builder, layout);
    }

    /**
     * Shows the cover in a tooltip at least as wide and tall as the chapter list. The image is
     * loaded the same way as the header cover.
     */
    public void showImageFull(View layout) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(layout);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.fullscreen_image, null);
        if (tooltipLayout != null) {
            tooltipLayout.removeAllViews();
        }

        tooltipLayout = (ToolTipRelativeLayout) findViewById(R.id.tooltipRelativeLayout);
        com.nhaarman.supertooltips.ToolTip builder = new com.nhaarman.supertooltips.ToolTip().withContentView(view)
                .withColor(Color.DKGRAY).withShadow().withAnimationType(com.nhaarman.supertooltips.ToolTip.AnimationType.FROM_TOP);

        ImageView imgDisplay = (ImageView) view.findViewById(R.id.imgDisplay);
        imgDisplay.setMinimumWidth(chapterList.getWidth());
        imgDisplay.setMinimumHeight(chapterList.getHeight());
        new CoverImageTask(imgDisplay).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manga.coverUrl, manga.title + ".jpg",
                AppStorage.coverPath);
        tooltipLayout.showToolTipForView(builder, layout);
    }

    /**
     * Passes the current author through the static AppStorage.authorName field; the intent carries
     * no extras.
     */
    public void searchByAuthor(View layout) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(layout);
        AppStorage.authorName = author;
        startActivity(new Intent(this, SearchByAuthorActivity.class));
    }

    /**
     * Fetches the manga's page off the UI thread, parses its details and chapters, and applies
     * them on the UI thread. It takes no parameters.
     */
    private class FetchDetailsTask extends AsyncTask<String, Void, List<ChapterInfo>> {

        private List<ChapterInfo> chapters = new ArrayList<>();

        @Override
        protected List<ChapterInfo> doInBackground(String... params) {
            return parseDetails(params);
        }

        @Override
        protected void onPostExecute(List<ChapterInfo> info) {
            applyDetails(info);
        }

        /**
         * Runs on the UI thread before the fetch and empties the list that parseDetails fills.
         */
        @Override
        protected void onPreExecute() {
            chapters.clear();
        }

        /**
         * Any missing element, such as a page without the expected classes, throws inside the try;
         * the exception is printed and the result is null. Fields set before the failure keep
         * their new values. On success, the returned list may be empty.
         */
        protected List<ChapterInfo> parseDetails(String... params) {
            List<ChapterInfo> list = null;
            try {
                String url = manga.url + "?waring=1";
                PageFetcher pf = new PageFetcher(url);
                Document doc = Jsoup.parse(pf.fetch(true));
                Element body = doc.body();
                Elements elms = body.getElementsByClass("message").first().getElementsByTag("li");
                Element bookIntro = body.getElementsByClass("bookintro").first().getElementsByTag("p").last();
                Element bookStatus = body.getElementsByClass("message").first().getElementsByClass("red").first();

                // Reset to a fixed default before the scan, so it keeps that value when no item
                // starts with the genres label.
                genres = "Adult";
                for (Element e : elms) {
                    String text = e.text().trim();
                    // Each list item is matched by its localized label prefix, and the label is
                    // stripped: a label "L:" with text "L: A, B" gives "A, B".
                    if (text.startsWith(getString(R.string.genres_string))) {
                        genres = text.replace(getString(R.string.genres_string), "").trim();
                    }
                    if (text.startsWith(getString(R.string.author_string))) {
                        author = text.replace(getString(R.string.author_string), "").trim();
                    }
                }

                if (bookIntro != null) {
                    description = bookIntro.text()
                            .replace(getString(R.string.summary_string), "").trim();
                }
                // ownText leaves out the text of child elements.
                status = bookStatus.ownText();
                lastUpdate = "";
                Element list2 = body.getElementsByClass("silde").first();
                elms = list2.getElementsByTag("li");

                // Only items with at least two links count as chapter rows. The first link's text
                // is the title, and the last link's site-relative href is joined to a fixed host.
                for (Element e : elms) {
                    if (e.getElementsByTag("a").size() >= 2) {
                        Element updated = e.getElementsByTag("span").last();
                        // lastUpdate comes from the last span of the first chapter row that has a
                        // span.
                        if (lastUpdate.isEmpty() && updated != null) {
                            lastUpdate = updated.ownText();
                        }
                        Element rightLink = e.getElementsByTag("a").last();
                        String chapterName = e.getElementsByTag("a").first().text();
                        String chapterUrl = "http://de.ninemanga.com" + rightLink.attr("href");
                        ChapterInfo data = new ChapterInfo();
                        data.title = chapterName;
                        data.url = chapterUrl;
                        chapters.add(data);
                    }
                }
                list = chapters;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }

        /**
         * Runs on the UI thread. When adult content is not allowed and the genres contain any
         * listed adult genre, it removes the loading header, shows a notice and returns without
         * saving.
         */
        protected void applyDetails(List<ChapterInfo> info) {
            if (!isCancelled()) {
                if (!AppStorage.isAdultAllowed(getApplicationContext())) {
                    boolean isAdult = false;
                    for (String genre : AppStorage.adultGenres) {
                        // Once set true, isAdult stays true for the remaining genres; null genres
                        // never match.
                        isAdult = (genres != null && genres.contains(genre)) ? true : isAdult;
                    }
                    if (isAdult) {
                        if (chapterList.getHeaderViewsCount() > 0) {
                            if (loadingView != null) {
                                chapterList.removeHeaderView(loadingView);
                            }
                        }
                        Toast.makeText(getApplicationContext(), getString(R.string.adult_msg), Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // A null or empty result keeps the cached chapters.
                if (info != null && info.size() > 0) {
                    manga.chapters.clear();
                    manga.chapters.addAll(info);
                }
                manga = AppStorage.reloadManga(manga);
                chapterAdapter.notifyDataSetChanged();

                // Only non-empty parsed values overwrite the record, so a failed parse keeps the
                // cached text.
                if (genres != null && !genres.isEmpty()) manga.genres = genres;
                if (author != null && !author.isEmpty()) manga.author = author;
                if (description != null && !description.isEmpty()) manga.description = description;

                manga.isNew = false;
                // lastUpdate and status are copied whenever parsing reached the end, even when
                // they are empty.
                if (info != null) {
                    manga.lastUpdate = lastUpdate;
                    manga.status = status;
                }
                // isNew is cleared and the record is saved before the views are drawn again.
                MangaStorage.saveManga(manga);

                if (getString(R.string.status_completed).equalsIgnoreCase(manga.status)) {
                    statusImage.setImageResource(R.drawable.book_close);
                } else {
                    statusImage.setImageResource(R.drawable.book_open);
                }
                if (manga.lastUpdate != null && !manga.lastUpdate.isEmpty()) {
                    updateText.setVisibility(View.VISIBLE);
                    updateText.setText(manga.lastUpdate.replaceAll(" \\d+:\\d+:\\d+", ""));
                } else {
                    updateText.setVisibility(View.INVISIBLE);
                }
                chaptersText.setText(manga.chapters.size() + " " + getString(R.string.chapter_name).toLowerCase());
                genresText.setText(manga.genres);
                authorText.setText(manga.author);
                descText.setText(manga.description);
                descText.setMovementMethod(new ScrollingMovementMethod());
                if (manga.description.length() < 100) {
                    fullDescButton.setVisibility(View.INVISIBLE);
                } else {
                    fullDescButton.setVisibility(View.VISIBLE);
                }
                if (manga.author.isEmpty()) {
                    searchAuthorButton.setVisibility(View.GONE);
                } else {
                    searchAuthorButton.setVisibility(View.VISIBLE);
                }
                // Single line plus selected state, since TextView marquee scrolling runs only on
                // selected views.
                genresText.setSingleLine();
                genresText.setSelected(true);
                authorText.setSingleLine();
                authorText.setSelected(true);

                // Same last-read lookup as in onCreate and onResume, run here against the freshly
                // applied chapter list.
                String pref = getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE).getString(manga.title, "");
                if (!pref.isEmpty()) {
                    int selectedIndex = 0;
                    for (MangaInfo.ChapterInfo c : manga.chapters) {
                        if (c.title.equalsIgnoreCase(pref)) {
                            break;
                        }
                        selectedIndex++;
                    }

                    int scrollHeight = 200;
                    if (chapterList.getHeight() == 0) {
                        scrollHeight = 200;
                    } else {
                        scrollHeight = chapterList.getHeight() / 2;
                    }

                    if (selectedIndex < manga.chapters.size() && !userScrolled) {
                        chapterList.smoothScrollToPositionFromTop(selectedIndex, scrollHeight);
                    }
                    chapterAdapter.setSelectedPosition(selectedIndex);
                }

                // Removing the loading header marks the fetch as finished; the header exists only
                // if it was added while online.
                if (chapterList.getHeaderViewsCount() > 0) {
                    if (loadingView != null) {
                        chapterList.removeHeaderView(loadingView);
                    }
                }
            }
        }
    }

}
