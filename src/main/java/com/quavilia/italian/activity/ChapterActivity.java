/*
 * Shows one chapter of a manga as a generated HTML page of images in a WebView, laid out either
 * top to bottom or as one horizontal row. onCreate binds the views and loads a blank page, then,
 * once storage permission is held, loadChapter marks the chapter read and optionally deletes the
 * folders of other read chapters on a background thread. It then renders the stored page list, or
 * first fetches one with PageLoaderTask by scanning the chapter's HTML. The generated page calls
 * back into JsBridge, registered as AndroidFunction: taps toggle the toolbar or zoom, edge buttons
 * switch chapters, and scrolling flips the go-to-top arrow. The static manga, chapterIndex and
 * pages are the state all these paths share, and the activity's Handler drives toolbar auto-hide
 * and auto-scroll.
 */
package com.quavilia.italian.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.channguyen.rsv.RangeSliderView;
import com.quavilia.AppExecutors;
import com.quavilia.italian.common.AppConfig;
import com.quavilia.italian.common.DocumentLoader;
import com.quavilia.italian.common.MangaItem;
import com.quavilia.italian.common.MangaStore;
import com.quavilia.italian.common.TouchFeedbackListener;
import com.quavilia.manga_reader.R;
import com.mopub.mobileads.MoPubView;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is responsible for showing the chapter's pages on a WebView
 * It supports loading pages from database/cache store or downloading from
 * the source then display to user, provide two modes: vertical and horizontal
 */
public class ChapterActivity extends Activity {
    /**
     * Static, so it outlives a single activity instance; onCreate restores it from the saved
     * bundle only when it is null.
     */
    public static MangaItem manga;

    private WebView webView;
    private TextView pageNumText;
    private TextView chapterNameText;
    private LinearLayout toolbarLayout;

    private ImageButton backButton;
    private ImageButton lockButton;
    private ImageButton refreshButton;
    private ImageButton readModeButton;
    private ImageButton autoScrollButton;
    private ImageButton gotoTopButton;
    private ImageButton closeButton;

    private RangeSliderView speedSlider;
    /**
     * Milliseconds the toolbar stays up before hideToolbarRunnable slides it away; every action
     * that restarts the timer removes the pending runnable first, so only one is queued.
     */
    private int scrollDelay = 5000;
    private Handler handler = new Handler();
    private boolean toolbarVisible = true;

    private MoPubView adView;
    /**
     * Index into manga.chapters; nextChapter moves it down and previousChapter moves it up, so
     * index 0 has no next-chapter button.
     */
    private int chapterIndex = 0;
    /**
     * Stays false until the first onPageFinished, which belongs to the blank page loaded in
     * initViews; only later finishes restore scroll and restart auto-scroll.
     */
    private boolean pageLoaded = false;
    /**
     * Scroll positions stored as fractions of the content height; 0 in both means nothing to
     * restore, and onPageFinished resets them to 0 after use.
     */
    private float savedScrollX = 0;
    private float savedScrollY = 0;
    private ProgressBar loadingBar;

    /**
     * Posted with scrollDelay after each toolbar interaction; the visibility check keeps a late
     * run from animating an already hidden toolbar.
     */
    private Runnable hideToolbarRunnable = new Runnable() {
        @Override
        public void run() {
            if (toolbarVisible) {
                hideToolbar();
            }
        }
    };

    /**
     * Points at the same list object as the current chapter's pages in manga, so clearing or
     * filling it changes that chapter's list too.
     */
    private List<MangaItem.PageInfo> pages;
    /**
     * The loader most recently started; applyPages compares itself with this field to drop results
     * from superseded tasks.
     */
    private PageLoaderTask pageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Selects the page source from the stored preference, lowercased; a missing preference
        // gives an empty string.
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", 0)
                .getString("MANGA-SOURCE", "")
                .toLowerCase());

        AppConfig.currentActivity = this;
        setContentView(R.layout.activity_chapter);
        // Must run before loadChapter because it binds every view, configures the WebView and
        // loads the blank page whose first onPageFinished sets pageLoaded.
        initViews();
        if (manga == null) {
            restoreState(savedInstanceState);
        }

        // When ads are removed, both the banner and its close button are hidden, and adView stays
        // null, which onPause, onResume, onDestroy and the ad toggles all check for.
        if (!AppConfig.adsRemoved) {
            // Initialize MoPub ad
            adView = (MoPubView)findViewById(R.id.adView);
            if (AppConfig.isTablet(this)) {
                adView.setAdUnitId(AppConfig.tabletAdUnitId);
            } else {
                adView.setAdUnitId(AppConfig.phoneAdUnitId);
            }
            adView.loadAd();
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
            findViewById(R.id.btnClose).setVisibility(View.GONE);
        }

        // A saved bundle wins over the launch intent, so a recreated activity keeps the chapter
        // the user had moved to rather than the one it was started with.
        chapterIndex = savedInstanceState != null
                ? savedInstanceState.getInt("iPosChapter", 0)
                : getIntent().getIntExtra("iPosChapter", 0);

        // Transparent webview background
        webView.setBackgroundColor(Color.TRANSPARENT);

        // Read mode 0 is vertical: the go-to-top arrow starts at 180 degrees (jump to bottom); in
        // horizontal mode it starts at 90 (jump to the right end).
        if (AppConfig.getReadMode(this) == 0) {
            readModeButton.setImageResource(R.drawable.top_bottom);
            gotoTopButton.setRotation(180);
        } else {
            readModeButton.setImageResource(R.drawable.left_right);
            gotoTopButton.setRotation(90);
        }


        // On Android M and later, loading waits for the READ_EXTERNAL_STORAGE grant and resumes in
        // onRequestPermissionsResult under request code 1; older versions load at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED ) {
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
        } else {
            loadChapter();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // Only a grant of the first requested permission starts loading; a denial leaves
                // the blank page and shows a toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    loadChapter();
                } else {
                    Toast.makeText(this, "Permission denied to read your External storage" , Toast.LENGTH_SHORT ).show();
                }
                return;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("MangaInfo", manga);
        outState.putString("COVER_PATH", AppConfig.coverPath);
        outState.putString("STORE_PATH", AppConfig.storePath);
        // Both axes are divided by the content height, for example scrollY 3000 over 12000 gives
        // 0.25; onPageFinished multiplies back by the new content height.
        outState.putFloat("ScrollPosX", (float)webView.getScrollX() / webView.getContentHeight());
        outState.putFloat("ScrollPosY", (float)webView.getScrollY() / webView.getContentHeight());
        outState.putBoolean("DisableAds", AppConfig.adsRemoved);
        outState.putInt("iPosChapter", chapterIndex);
    }

    /**
     * Copies the manga, store paths, scroll fractions, ad flag and chapter index out of the
     * bundle; a null bundle leaves everything unchanged.
     */
    public void restoreState(Bundle savedInstanceState){
        if (savedInstanceState != null) {
            manga = (MangaItem) savedInstanceState.getSerializable("MangaInfo");
            AppConfig.coverPath = savedInstanceState.getString("COVER_PATH");
            AppConfig.storePath = savedInstanceState.getString("STORE_PATH");
            savedScrollX = savedInstanceState.getFloat("ScrollPosX", 0);
            savedScrollY = savedInstanceState.getFloat("ScrollPosY", 0);
            AppConfig.adsRemoved = savedInstanceState.getBoolean("DisableAds", false);
            chapterIndex = savedInstanceState.getInt("iPosChapter", 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers acts on all WebViews in the process, so onResume must call resumeTimers or
        // the page's JavaScript timers stay frozen.
        webView.pauseTimers();
        if (adView != null) {
            adView.setAutorefreshEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        AppConfig.currentActivity = this;
        super.onResume();

        // Resumes WebView timers and ad refresh, then reapplies the stored orientation so a lock
        // chosen earlier takes effect again.
        webView.resumeTimers();
        if (adView != null) {
            adView.setAutorefreshEnabled(true);
        }

        //set orientation
        this.setRequestedOrientation(AppConfig.getOrientation(this));
    }

    // Load chapter to view from preload images
    private void loadChapter(){
        // Set chapter name
        loadingBar.setVisibility(View.VISIBLE);
        // Marks the chapter read in the stored copy, records it as last read, then renders at once
        // if the page list is known or starts a PageLoaderTask otherwise; the toolbar is shown and
        // scheduled to hide in both cases.
        chapterNameText.setText(manga.chapters.get(chapterIndex).name);
        pages = manga.chapters.get(chapterIndex).pages;
        // Mark read chapter
        AppConfig.initialize(this);
        // The read flag is written to the copy fetched from MangaStore and saved, not to the
        // static manga.
        MangaItem myManga = MangaStore.getManga(manga.title);
        myManga.chapters.get(chapterIndex).read = true;
        MangaStore.saveManga(myManga);

        // The cleanup runs off the main thread because it deletes folders and walks the manga
        // folder to measure it; its results are written back on the UI thread.
        if (AppConfig.isAutoCleanEnabled(this)) {
            // Cleanup old folder
            final String currentName = manga.chapters.get(chapterIndex).name;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Remove old downloaded chapters
                    try {
                        for (MangaItem.ChapterInfo chap:
                                manga.chapters) {
                            // Every read chapter except the one now open is a candidate; names are
                            // compared ignoring case.
                            if (chap.read && !chap.name.equalsIgnoreCase(currentName)) {
                                // The regex strips runs of characters that are not ASCII word
                                // characters, Cyrillic letters, slash, dot or hyphen, for example
                                // "Ch 1: Start" becomes "Ch1Start", matching how page paths are
                                // built in parsePages.
                                String myPath = (AppConfig.storePath + "/" + manga.title + "/" + chap.name)
                                        .replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");
                                File myFolder = new File(myPath);
                                try {
                                    String storeRoot = new File(AppConfig.storePath.replaceAll("[^\\wа-яА-Я0-9_/.-]+", "")).getCanonicalPath() + File.separator;
                                    // A folder is deleted only when its canonical path lies under
                                    // the canonical store root with a trailing separator, so a
                                    // name that resolves outside the store is skipped.
                                    if (myFolder.getCanonicalPath().startsWith(storeRoot)) {
                                        FileUtils.deleteDirectory(myFolder);
                                    }
                                }catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        // Compute the size of the manga folder
                        String sizeText = "";
                        try {
                            String myPath = (AppConfig.storePath + "/" + manga.title)
                                    .replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");

                            File myFile = new File(myPath);
                            // A missing manga folder counts as 0 bytes; the size becomes a
                            // readable string such as "12 MB" for display.
                            long bytes = myFile.exists() ? FileUtils.sizeOfDirectory(myFile) : 0;
                            sizeText = FileUtils.byteCountToDisplaySize(bytes);
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                        final String folderSize = sizeText;
                        // The reload, counter reset and save run on the UI thread, where
                        // loadChapter and applyPages also touch the static manga.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The chapters whose folders were just deleted get their
                                    // download counters zeroed and page lists cleared, so they no
                                    // longer claim local files.
                                    manga = AppConfig.reloadManga(manga);

                                    // Reset all downloaded state
                                    for (MangaItem.ChapterInfo ch : manga.chapters) {
                                        if (ch.read && !ch.name.equalsIgnoreCase(currentName)) {
                                            ch.downloadedPages = 0;
                                            ch.totalPages = 0;
                                            ch.pages.clear();
                                        }
                                    }
                                    manga.folderSize = folderSize;
                                    MangaStore.saveManga(manga);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }

        // Save last read chapter info
        SharedPreferences.Editor editor = getSharedPreferences("MangaItalianoInfo", 0).edit();
        // Remembers the last opened chapter under the manga title as key.
        editor.putString(manga.title, manga.chapters.get(chapterIndex).name);
        editor.apply();

        // Shows the page count as "n/n"; before a fetch it is "0/0".
        pageNumText.setText(pages.size() + "/" + pages.size());
        loadingBar.setVisibility(View.VISIBLE);

        // Fetch the page list when none is stored
        if (pages.size() == 0) {
            // Load the page list from the source
            pageLoader = new PageLoaderTask();
            // The pool executor lets this fetch run alongside other AsyncTasks instead of waiting
            // behind them on the serial executor.
            pageLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manga.chapters.get(chapterIndex).url);
        } else {
            renderChapter();
        }

        //show toolbar
        showToolbar5();
        // The toolbar appears on every chapter load and hides again after scrollDelay.
        handler.postDelayed(hideToolbarRunnable, scrollDelay);
    }

    private void initViews() {

        // Get view from activity
        webView = (WebView)findViewById(R.id.webView);
        toolbarLayout = (LinearLayout)findViewById(R.id.layoutToolbar);
        lockButton = (ImageButton)findViewById(R.id.btnLock);
        readModeButton = (ImageButton)findViewById(R.id.btnReadMode);
        refreshButton = (ImageButton)findViewById(R.id.btnRefresh);
        autoScrollButton = (ImageButton)findViewById(R.id.btnAutoScroll);
        gotoTopButton = (ImageButton)findViewById(R.id.btnGotoTop);
        chapterNameText = (TextView)findViewById(R.id.txtChapterName);
        pageNumText = (TextView)findViewById(R.id.txtPageNum);
        backButton = (ImageButton)findViewById(R.id.btnBack);
        closeButton = (ImageButton)findViewById(R.id.btnClose);
        loadingBar = (ProgressBar)findViewById(R.id.progressBar);
        speedSlider = (RangeSliderView)findViewById(R.id.sliderSpeed);
        // The stored speed index starts at 0 while the step starts at 1, so index 0 gives 1 pixel
        // per 10 ms tick and index 4 gives 5.
        scrollStep = AppConfig.getScrollSpeed(this) + 1;

        // Initialize speed slider
        speedSlider.setInitialIndex(scrollStep - 1);
        // Sliding changes the step immediately, persists the index and restarts the toolbar hide
        // timer so the toolbar stays up while the user adjusts.
        speedSlider.setOnSlideListener(new RangeSliderView.OnSlideListener() {
            @Override
            public void onSlide(int index) {
                scrollStep = index + 1;
                AppConfig.setScrollSpeed(getBaseContext(), index);
                handler.removeCallbacks(hideToolbarRunnable);
                handler.postDelayed(hideToolbarRunnable, scrollDelay);
            }
        });

        // Add event touch to buttons
        backButton.setOnTouchListener(new TouchFeedbackListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Initialize action button display
        switch (AppConfig.getOrientation(this))  {
            // Either fixed orientation counts as locked; every other value, including the free
            // sensor mode, shows the unlocked icon.
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                lockButton.setImageResource(R.drawable.lock);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                lockButton.setImageResource(R.drawable.lock);
                break;
            default:
                lockButton.setImageResource(R.drawable.unlock);
                break;
        }

        if (AppConfig.isAutoScroll(this)) {
            autoScrollButton.setImageResource(R.drawable.autoscroll_on);
            speedSlider.setVisibility(View.VISIBLE);
        } else {
            autoScrollButton.setImageResource(R.drawable.autoscroll_off);
            speedSlider.setVisibility(View.INVISIBLE);
        }

        // Auto-scroll only moves vertically, so in horizontal mode its button and speed slider are
        // hidden.
        if (AppConfig.getReadMode(this) != 0) {
            autoScrollButton.setVisibility(View.INVISIBLE);
            speedSlider.setVisibility(View.INVISIBLE);
        }

        // Setup the web settings
        WebSettings webSettings = webView.getSettings();
        // JavaScript is required for the generated pages to call AndroidFunction; DOM storage and
        // zoom support apply to those same pages.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(AppConfig.isZoomControlsShown(this));
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        // A fixed user agent string is sent with every request the WebView makes, including remote
        // page images.
        webSettings.setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36");
        webSettings.setSupportZoom(true);

        //create bridge for webview
        JsBridge myJSBridge = new JsBridge(this);
        // The name must match window.AndroidFunction used in every generated page's script.
        webView.addJavascriptInterface(myJSBridge, "AndroidFunction");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, String url) {
                // The first finish belongs to the blank page from initViews and only sets the
                // flag; later finishes restore the saved position and restart auto-scroll.
                if (!pageLoaded) {
                    pageLoaded = true;
                } else {
                    if (savedScrollX > 0 || savedScrollY > 0) {
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Waits 100 ms so the new content height is known; for example
                                // 0.25 with content height 16000 scrolls to 4000, and both
                                // fractions are cleared so the restore runs once.
                                int sx = (int)(savedScrollX * webView.getContentHeight());
                                int sy = (int)(savedScrollY * webView.getContentHeight());
                                savedScrollX = 0;
                                savedScrollY = 0;
                                webView.scrollTo(sx, sy);
                            }
                        }, 100);
                    }
                    // Auto-scroll restarts on each finished page only in vertical mode with the
                    // setting on; removing first keeps a single runnable chain.
                    if (AppConfig.getReadMode(getApplicationContext()) == 0
                            && AppConfig.isAutoScroll(getApplicationContext())) {
                        try {
                            handler.removeCallbacks(autoScrollRunnable);
                        }catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        handler.postDelayed(autoScrollRunnable, 100);
                    }
                }
            }
        });

        // Initialize plain html page
        loadPlainPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending toolbar and auto-scroll callback so none runs against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Toggles the orientation lock: a locked orientation returns to sensor mode, an unlocked one
     * locks to whatever orientation the screen has now, and the result is applied at once.
     */
    public void lockScreen(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        switch (AppConfig.getOrientation(this))  {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                lockButton.setImageResource(R.drawable.unlock);
                AppConfig.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                lockButton.setImageResource(R.drawable.unlock);
                AppConfig.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            default:
                if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    AppConfig.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    AppConfig.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                lockButton.setImageResource(R.drawable.lock);
                break;
        }
        this.setRequestedOrientation(AppConfig.getOrientation(this));

        handler.removeCallbacks(hideToolbarRunnable);
        handler.postDelayed(hideToolbarRunnable, scrollDelay);
    }

    /**
     * Toggles between vertical (0) and horizontal (1) reading, sets button state for the new mode,
     * then rebuilds the page through renderChapter.
     */
    public void changeMode(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        // Save current value
        if (AppConfig.getReadMode(this) == 0) {
            AppConfig.setReadMode(this, 1);
            readModeButton.setImageResource(R.drawable.left_right);
            handler.removeCallbacks(autoScrollRunnable);
            autoScrollButton.setVisibility(View.INVISIBLE);
            speedSlider.setVisibility(View.INVISIBLE);
            // The arrow points back to the start once the position is past half the content
            // height, matching the rule in onScroll.
            if (this.webView.getScrollX() > 0
                    && this.webView.getScrollX() > this.webView.getContentHeight()/2) {
                gotoTopButton.setRotation(-90);
            } else {
                gotoTopButton.setRotation(90);
            }
        }
        else {
            AppConfig.setReadMode(this, 0);
            readModeButton.setImageResource(R.drawable.top_bottom);
            autoScrollButton.setVisibility(View.VISIBLE);
            if (this.webView.getScrollY() > 0
                    && this.webView.getScrollY() > this.webView.getContentHeight()/2) {
                gotoTopButton.setRotation(0);
            } else {
                gotoTopButton.setRotation(180);
            }
        }

        // Re-render current chapter
        renderChapter();
    }

    public void refreshData(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);

        // Save current value
        savedScrollX = (float)this.webView.getScrollX() / this.webView.getContentHeight();
        savedScrollY = (float)this.webView.getScrollY() / this.webView.getContentHeight();

        // Re-render current chapter
        renderChapter();
    }

    /**
     * Turning auto-scroll off stops the runnable chain; turning it on starts it after 100 ms and
     * restarts the toolbar hide timer.
     */
    public void autoAction(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        if (AppConfig.isAutoScroll(this)) {
            AppConfig.setAutoScroll(this, false);
            autoScrollButton.setImageResource(R.drawable.autoscroll_off);
            speedSlider.setVisibility(View.INVISIBLE);
            try {
                handler.removeCallbacks(autoScrollRunnable);
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            AppConfig.setAutoScroll(this, true);
            autoScrollButton.setImageResource(R.drawable.autoscroll_on);
            speedSlider.setVisibility(View.VISIBLE);
            handler.postDelayed(autoScrollRunnable, 100);
            handler.removeCallbacks(hideToolbarRunnable);
            handler.postDelayed(hideToolbarRunnable, scrollDelay);
        }
    }

    /**
     * The arrow's rotation decides the direction: pointing forward jumps to the end through page
     * script, otherwise the view animates back to the start over 400 ms.
     */
    public void gotoTop(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        int mode = AppConfig.getReadMode(this);
        webView.computeScroll();
        if (mode == 0) {
            // In vertical mode 180 means jump to the bottom and 0 means return to the top.
            if (gotoTopButton.getRotation() >= 180) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("window.scrollTo(0, document.body.scrollHeight);", null);
                } else {
                    webView.loadUrl("javascript:window.scrollTo(0, document.body.scrollHeight);");
                }
            } else {
                ObjectAnimator animation = ObjectAnimator.ofInt(webView, "scrollY", webView.getScrollY(), 0);
                animation.setDuration(400);
                animation.start();
            }
        } else {
            // In horizontal mode 90 means jump to the right end and -90 means return to the left.
            if (gotoTopButton.getRotation() >= 90) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("window.scrollTo(document.body.scrollWidth, 0);", null);
                } else {
                    webView.loadUrl("javascript:window.scrollTo(document.body.scrollWidth, 0);");
                }
            }  else {
                ObjectAnimator animation = ObjectAnimator.ofInt(webView, "scrollX", webView.getScrollX(), 0);
                animation.setDuration(400);
                animation.start();
            }
        }
    }

    /**
     * Moves down scrollStep pixels and reposts itself every 10 ms until removed, for example step
     * 3 gives 300 pixels per second.
     */
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            webView.scrollBy(0, scrollStep);
            handler.postDelayed(this, 10);
        }
    };

    /**
     * Reset from the saved speed in initViews before any scrolling starts.
     */
    private int scrollStep = 1;
    // JavaScript bridge
    public class JsBridge
    {
        private Context context;
        /**
         * Created on the main thread inside initViews, so runnables posted here run on the main
         * looper even when the bridge methods are called from the WebView's own thread.
         */
        private Handler handler = new Handler();
        /**
         * True between a first tap and either a second tap or the 200 ms timeout; it is guarded by
         * the bridge's lock because taps and the timeout run on different threads.
         */
        private Boolean toolbarShown = false;

        JsBridge(Context c)
        {
            context = c;
        }

        @JavascriptInterface
        public void nextChapter()
        {
            // Bridge calls arrive off the main thread, so chapter switching is posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Moves to the lower index; at index 0 the call does nothing.
                    if (chapterIndex > 0) {

                        // Load new chapter
                        chapterIndex --;
                        // Blanks the WebView before loading so the old chapter's images do not
                        // stay visible while the new page list is fetched.
                        loadPlainPage();
                        Toast.makeText(context, manga.chapters.get(chapterIndex).name, Toast.LENGTH_SHORT).show();
                        loadChapter();

                        // Scroll to top
                        webView.scrollTo(0,0);
                        showAdView(null);
                    }
                }
            });
        }

        @JavascriptInterface
        public void previousChapter()
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Moves to the higher index, bounded by the last chapter.
                    if (chapterIndex < manga.chapters.size() - 1) {

                        // Load new chapter
                        chapterIndex ++;
                        loadPlainPage();
                        Toast.makeText(context, manga.chapters.get(chapterIndex).name, Toast.LENGTH_SHORT).show();
                        loadChapter();

                        // Scroll to top
                        webView.scrollTo(0,0);
                        showAdView(null);
                    }
                }
            });
        }

        /**
         * Runs 200 ms after a single tap; if no second tap cleared the flag, the tap toggles the
         * toolbar and, when shown, schedules it to hide again.
         */
        Runnable resetToolbarRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (JsBridge.this) {
                    if (!toolbarShown) {
                        return;
                    }
                    toolbarShown = false;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!toolbarVisible) {
                            showToolbar5();
                            ChapterActivity.this.handler.removeCallbacks(hideToolbarRunnable);
                            ChapterActivity.this.handler.postDelayed(hideToolbarRunnable, scrollDelay);
                        } else {
                            hideToolbar();
                            ChapterActivity.this.handler.removeCallbacks(hideToolbarRunnable);
                        }
                    }
                });
            }
        };

        @JavascriptInterface
        public synchronized void showToolbar()
        {
            // A second tap within 200 ms cancels the pending toggle and switches zoom instead, so
            // a double tap zooms and a single tap toggles the toolbar.
            if (toolbarShown) {
                handler.removeCallbacks(resetToolbarRunnable);
                toolbarShown = false;

                // Toggle zoom when double tap on the web
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // zoomOut returns true while it can still zoom out, so a zoomed view steps
                        // out up to six times; an unzoomed view zooms in two steps.
                        if (webView.zoomOut()) {
                            webView.zoomOut();
                            webView.zoomOut();
                            webView.zoomOut();
                            webView.zoomOut();
                            webView.zoomOut();
                        } else {
                            webView.zoomIn();
                            webView.zoomIn();
                        }
                    }
                });
            } else {
                toolbarShown = true;
                handler.postDelayed(resetToolbarRunnable, 200);
            }
        }

        @JavascriptInterface
        public void scrollWebTo(int x, int y)
        {
            webView.scrollTo(x, y);
        }

        @JavascriptInterface
        public void onScroll()
        {
            // Rotate gotoTop button to fit display when scroll
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Mirrors the rule in changeMode: past half the content height the arrow
                    // points back to the start, otherwise to the end.
                    if (AppConfig.getReadMode(getApplicationContext()) == 0) {
                        if (webView.getScrollY() > 0
                                && webView.getScrollY() > webView.getContentHeight()/2) {
                            gotoTopButton.setRotation(0);
                        } else {
                            gotoTopButton.setRotation(180);
                        }
                    } else {
                        if (webView.getScrollX() > 0
                                && webView.getScrollX() > webView.getContentHeight()/2) {
                            gotoTopButton.setRotation(-90);
                        } else {
                            gotoTopButton.setRotation(90);
                        }
                    }
                }
            });
        }
    }

    // Render current chapter to web
    // depends on vertical or horizontal read-mode
    private void renderChapter() {
        // Picks the layout from the stored read mode and hides the loading bar once the HTML is
        // handed to the WebView.
        if (AppConfig.getReadMode(this) == 0) {
            buildVerticalHtml();
        } else {
            buildHorizontalHtml();
        }
        loadingBar.setVisibility(View.INVISIBLE);
    }

    // Render the pages top to bottom
    private void buildVerticalHtml() {
        // Build html to show images
        String html = "<html><head>\n";
        // Lets the user pinch-zoom up to 5x starting from the device width.
        html += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        html += "<style>\n";
        html +=" body {\n";
        html += "    background-color:transparent;\n";
        html += "    margin: 0;\n";
        html += "    padding: 0;\n";
        html += " }\n";
        html += " img {\n";
        // Each image shows the bundled loading animation as its background until the picture
        // paints over it, with a minimum size so empty images remain visible.
        html += "    background: url(file:///android_asset/loading_gif.gif) no-repeat;\n";
        html += "    min-width: 150px;\n";
        html += "    min-height: 40px;\n";
        html += "    display: block;\n";
        html += "    width: 100%;\n";
        html += "    margin-bottom: 5px;\n";
        html += "    border: none;\n";
        html += " }\n";
        html += " button {\n";
        html += "    background-color: #808080;\n";
        html += "    display: block;\n";
        html += "    width: 100%;\n";
        html += "    height: 8vh;\n";
        html += "    border: none;\n";
        html += "    border-radius: 4px;\n";
        html += "    font-size:26sp;\n";
        html += "    color: #FFFFFF;\n";
        html += " }\n";
        html += "</style>\n";
        html += "<script type=\"text/javascript\">\n";

        html += " var timer = null;\n";
        html += " var interval = null;\n";
        html += "    function previousChap() {\n";
        html += "        window.AndroidFunction.previousChapter();\n";
        html += "    }\n";

        html += "    function nextChap() {\n";
        html += "        window.AndroidFunction.nextChapter();\n";
        html += "    }\n";

        html += "    function showTool() {\n";
        html += "        window.AndroidFunction.showToolbar();\n";
        html += "    }\n";

        // Clearing onerror before swapping the source keeps a failing placeholder from looping.
        html += "    function reloadImg(pThis) {\n";
        html += "        pThis.onerror = null;\n";
        html += "        pThis.src = 'file:///android_asset/placeholder.png';\n";
        html += "    }\n";

        // The next-chapter button stays hidden until the whole page, images included, has loaded.
        html += "    function showBottom() {\n";
        html += "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
        html += "    }\n";

        // Holding a finger still for 500 ms starts an in-page scroll of 1 pixel every 10 ms; the
        // timers from an earlier touch are cleared first.
        html += "    function touchstart() {\n";
        html += "        if (timer != null) { clearTimeout(timer); timer = null; }\n";
        html += "        if (interval != null) { clearInterval(interval); interval = null; }\n";
        html += "        timer = setTimeout(function(){ interval = setInterval(function(){ window.scrollBy(0, 1); }, 10); }, 500);\n";
        html += "    }\n";

        // Lifting, moving or cancelling the touch stops a pending start and any running scroll.
        html += "    function touchend() {\n";
        html += "        if (timer != null) {\n";
        html += "            clearTimeout(timer); timer = null;\n";
        html += "            if (interval != null) { clearInterval(interval); interval = null; }\n";
        html += "        }\n";
        html += "    }\n";

        html += "    function scroll() {\n";
        html += "        window.AndroidFunction.onScroll();\n";
        html += "    }\n";

        // Every scroll reports to the bridge so the go-to-top arrow can rotate.
        html += " document.addEventListener('scroll',scroll, false);\n";
        html += " document.addEventListener('touchstart',touchstart, false);\n";
        html += " document.addEventListener('touchend',touchend, false);\n";
        html += " document.addEventListener('touchmove',touchend, false);\n";
        html += " document.addEventListener('touchcancel',touchend, false);\n";

        html += "</script>\n";
        html += "</head>\n";
        html += "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";
        // A previous-chapter button sits at the top only when a higher chapter index exists.
        if (chapterIndex < manga.chapters.size() - 1) {
            html += "<button type=\"button\" onClick=\"previousChap()\">&#8679;</button>\n";
        }

        int counter = 0;
        for (MangaItem.PageInfo item : pages)
        {
            counter++;
            // Escape quotes so a page url cannot break out of the attribute
            String pageUrl = item.url.replace("\"", "&quot;");
            // A page with a local file is shown from disk; otherwise the escaped remote URL is
            // used.
            String pagePath = AppConfig.getLocalPath(item.path, AppConfig.storePath);
            html += "<img id=\"img-" + counter + "\" src=\""
                    + (pagePath != null ? "file:///" + pagePath : pageUrl)
                    + "\" onerror=\"reloadImg(this)\">";
        }

        // A next-chapter button closes the page only when a lower index exists.
        if (chapterIndex > 0) {
            html += "<button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8681;</button>\n";
        }
        // A blank block after the last element, taller on tablets.
        if (AppConfig.isTablet(this))
        {
            html += "<div style='display:block;height:90px'></div>";
        }
        else
        {
            html += "<div style='display:block;height:50px'></div>";
        }
        html += "</body></html>";

        // Load html to web
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    private void buildHorizontalHtml() {
        // The horizontal guide appears only once; the flag is stored as soon as it is shown.
        SharedPreferences settings = getSharedPreferences("MangaItalianoInfo", 0);
        Boolean readGuideDone = settings.getBoolean("GUIDE", false);
        if (!readGuideDone) {
            showGuide();
            settings.edit().putBoolean("GUIDE", true).apply();
        }

        String html = "<html><head>\n";
        html += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        html += "<style>\n";
        html +=" body {\n";
        html += "    background-color:transparent;\n";
        html += "    margin: 0;\n";
        html += "    padding: 0;\n";
        html += " }\n";
        html += " table {\n";
        html += "    border: none;\n";
        html += "    margin: 0;\n";
        html += "    padding: 0;\n";
        html += " }\n";
        html += " td {\n";
        html += "    valign: middle;\n";
        html += "    white-space: nowrap;\n";
        // KitKat and later size cells to the viewport height with vh units; older versions get a
        // computed pixel height.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            html += "    height: 100vh;\n";
        }
        else {
            // Uses the WebView height in dp, or, before layout when that is 0, the screen height
            // minus the status bar (24 px if the resource is missing); for example (1920 - 72) /
            // 3.0 gives 616.
            DisplayMetrics metrics = this.getResources().getDisplayMetrics();
            int height = (int) (webView.getHeight() / metrics.density);
            int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int result = 24;
            if (resId > 0) {
                result = getResources().getDimensionPixelSize(resId);
            }
            if (height == 0) {
                height = (int) ((metrics.heightPixels - result) / metrics.density);
            }
            html += "    height: " + height + "px;\n";
        }
        html += " }\n";
        html += " img {\n";
        html += "    background: url(file:///android_asset/loading_gif.gif) no-repeat;\n";
        html += "    min-width: 150px;\n";
        html += "    min-height: 40px;\n";
        html += "    margin-right: 5px;\n";
        html += "    border: none;\n";
        html += "    max-width: 100vw;\n";
        html += "    max-height: 100vh;\n";
        html += " }\n";
        html += " button {\n";
        html += "    background-color: #808080;\n";
        html += "    height: 100%;\n";
        html += "    width: 100%;\n";
        html += "    border: none;\n";
        html += "    border-radius: 4px;\n";
        html += "    font-size:26sp;\n";
        html += "    color: #FFFFFF;\n";
        html += " }\n";
        html += "</style>\n";
        html += "<script type=\"text/javascript\">\n";

        html += "    function previousChap() {\n";
        html += "        window.AndroidFunction.previousChapter();\n";
        html += "    }\n";

        html += "    function nextChap() {\n";
        html += "        window.AndroidFunction.nextChapter();\n";
        html += "    }\n";

        html += "    function showTool() {\n";
        // Scans cells for the first one starting more than 10 pixels right of the view; a tap in
        // the right third jumps to it, the left third jumps back one or two cells, and a middle
        // tap or no such cell falls through to the toolbar.
        html += "        var width = window.innerWidth || document.documentElement.clientWidth || document.body.clientWidth;\n";
        html += "        var imgs = document.getElementsByTagName('td');\n";
        html += "        for (var i = 0; i < imgs.length; i++) {\n";
        html += "            if (document.body.scrollLeft+10 < imgs[i].offsetLeft) {\n";
        html += "                if (event.clientX > width*2/3) {\n";
        html += "                    window.scrollTo(imgs[i].offsetLeft,0);\n";
        html += "                    return;\n";
        html += "                } else if (event.clientX < width/3) {\n";
        html += "                    if (i > 0 && document.body.scrollLeft-10 >= imgs[i-1].offsetLeft) {\n";
        html += "                        window.scrollTo(imgs[i-1].offsetLeft,0);\n";
        html += "                    } else {\n";
        html += "                        window.scrollTo(imgs[Math.max(i-2, 0)].offsetLeft,0);\n";
        html += "                    }\n";
        html += "                    return;\n";
        html += "                }\n";
        html += "            }\n";
        html += "        }\n";
        html += "        window.AndroidFunction.showToolbar();\n";
        html += "    }\n";

        html += "    function reloadImg(pThis) {\n";
        html += "        pThis.onerror = null;\n";
        html += "        pThis.src = 'file:///android_asset/placeholder.png';\n";
        html += "    }\n";

        html += "    function showBottom() {\n";
        html += "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
        html += "    }\n";

        html += "    function scroll() {\n";
        html += "        window.AndroidFunction.onScroll();\n";
        html += "    }\n";

        html += " document.addEventListener('scroll',scroll, false);\n";

        html += "</script>\n";
        html += "</head>\n";
        html += "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";
        // All pages sit in one table row with no wrapping, producing a single horizontal strip.
        html += "<table><tr>\n";
        if (chapterIndex < manga.chapters.size() - 1) {
            html += "<td id='img-0' style='width:8vw'><button type=\"button\" onClick=\"previousChap()\">&#8678;</button></td>\n";
        }

        int counter = 0;
        for (MangaItem.PageInfo item : pages)
        {
            counter++;
            // Escape quotes so a page url cannot break out of the attribute
            String pageUrl = item.url.replace("\"", "&quot;");
            String pagePath = AppConfig.getLocalPath(item.path, AppConfig.storePath);
            String imgSrc =  (pagePath != null ? "file:///" + pagePath : pageUrl);
            // Cell ids number pages from 1; the previous-chapter cell, when present, is img-0.
            html += "<td id='img-" + (counter) + "'>\n";
            html += "<img src=\"" + imgSrc + "\" onerror=\"reloadImg(this)\">";
            html += "</td>\n";
        }

        if (chapterIndex > 0) {
            counter++;
            // The next-chapter cell takes the number after the last page.
            html += "<td id='img-" + (counter) + "' style='width:8vw'><button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8680;</button></td>\n";
        }
        html += "</tr></table>\n";
        html += "</body></html>";

        // Load html to web
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    /**
     * Loads a near-empty page that only forwards taps to showToolbar, used at start-up and between
     * chapters.
     */
    private void loadPlainPage() {
        // Build an empty html page
        String html = "<html><head>\n";
        html += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        html += "<style>\n";
        html +=" body {\n";
        html += "    background-color:transparent;\n";
        html += "    margin: 0;\n";
        html += "    padding: 0;\n";
        html += "    width: 100%;\n";
        html += "    height: 100%;\n";
        html += " }\n";
        html += "</style>\n";
        html += "<script type=\"text/javascript\">\n";

        html += "    function showTool() {\n";
        html += "        window.AndroidFunction.showToolbar();\n";
        html += "    }\n";

        html += "</script>\n";
        html += "</head>\n";
        html += "<body onClick=\"showTool()\">\n";
        html += "</body></html>";

        // Load html to web
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    // Fetch the page list of the chapter
    private class PageLoaderTask extends AsyncTask<String, Void, List<MangaItem.PageInfo>> {
        /**
         * Built fresh by each parsePages call and set to null when parsing fails.
         */
        private List<MangaItem.PageInfo> resp;
        /**
         * Captured when the task is created, so applyPages can tell whether the user has since
         * switched chapters.
         */
        private int taskChapter = chapterIndex;
        @Override
        protected List<MangaItem.PageInfo> doInBackground(String... parameters) {
            // Runs on a pool thread; only the parse happens here, and all view and store changes
            // wait for onPostExecute.
            return parsePages(parameters);
        }

        @Override
        protected void onPostExecute(List<MangaItem.PageInfo> response) {
            applyPages(response);
        }

        @Override
        protected void onPreExecute() {
            // Empties the shared page list on the UI thread before the fetch starts.
            pages.clear();
        }

        /**
         * Downloads the chapter page and extracts each image address that follows a "fs" key,
         * building one PageInfo per match numbered from 1 with a sanitized local path.
         */
        protected List<MangaItem.PageInfo> parsePages(String... parameters) {
            resp = new ArrayList<>();

            try {
                String url = parameters[0];
                DocumentLoader loader = new DocumentLoader(url);
                String html = loader.load().body().html();

                // Parse the page urls
                int index1 = 1;
                int index2;
                int counter = 0;
                // Each pass searches from just past the previous match, so the loop ends once no
                // further marker exists.
                while (html.indexOf("\"fs\": \"//", index1) > 0) {
                    index1 = html.indexOf("\"fs\": \"//", index1) + 9;
                    index2 = html.indexOf("\", \"", index1);

                    counter ++;
                    // The local path is title/chapter/counter.jpg, cleaned with the same regex
                    // used when deleting folders so both refer to the same location.
                    String chapterPath = (manga.title + "/" + manga.chapters.get(chapterIndex).name + "/" + counter + ".jpg")
                            .replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");

                    String pageUrl = html.substring(index1, index2);
                    if (!pageUrl.startsWith("http:")) {
                        if (!pageUrl.startsWith("//")) {
                            pageUrl = "http://" + pageUrl;
                        } else {
                            pageUrl = "http:" + pageUrl;
                        }
                    }

                    MangaItem.PageInfo newPage = new MangaItem.PageInfo();
                    newPage.path = chapterPath;
                    newPage.url = pageUrl;
                    newPage.index = counter;
                    resp.add(newPage);
                }

            } catch(Exception ex) {
                ex.printStackTrace();
                // Any exception, including a missing closing quote that makes substring fail,
                // discards every page found so far.
                resp = null;
            }

            return resp;
        }

        protected void applyPages(List<MangaItem.PageInfo> r) {
            // Results are dropped when the chapter changed or a newer loader replaced this one, so
            // a slow fetch cannot overwrite another chapter's pages.
            if (taskChapter != chapterIndex || pageLoader != this) {
                return;
            }
            // Both a failed parse (null) and a page with no matches end with a toast and no
            // rendering.
            if (r == null || r.isEmpty()) {
                loadingBar.setVisibility(View.INVISIBLE);
                Toast.makeText(ChapterActivity.this, "Unable to load the chapter pages", Toast.LENGTH_SHORT).show();
                return;
            }
            pages.addAll(r);

            // Stores the fetched list in the saved copy so the next visit renders without
            // fetching.
            MangaItem myManga = MangaStore.getManga(manga.title);
            myManga.chapters.get(chapterIndex).pages = pages;
            MangaStore.saveManga(myManga);

            pageNumText.setText(pages.size() + "/" + pages.size());
            renderChapter();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Stops refresh while hidden; the close button is hidden even when no ad view exists.
     */
    public void hideAdView(View v) {
        if (adView != null) {
            adView.setAutorefreshEnabled(false);
            adView.setVisibility(View.GONE);
        }
        closeButton.setVisibility(View.GONE);
    }

    /**
     * Shows the ad again after chapter switches; the close button reappears only when an ad view
     * exists.
     */
    public void showAdView(View v) {
        if (adView != null) {
            adView.setAutorefreshEnabled(true);
            adView.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reveals the guide overlay; hideGuide removes it from layout.
     */
    public void showGuide() {
        LinearLayout guideView = (LinearLayout)this.findViewById(R.id.guide);
        guideView.setVisibility(View.VISIBLE);
    }

    public void hideGuide(View v) {
        LinearLayout guideView = (LinearLayout)this.findViewById(R.id.guide);
        guideView.setVisibility(View.GONE);
    }

    /**
     * Animates the toolbar and each side button back to their layout positions over 500 ms and
     * marks the toolbar visible.
     */
    private void showToolbar5() {
        ObjectAnimator animation1 = ObjectAnimator.ofFloat(toolbarLayout, "translationY", 0f);
        animation1.setDuration(500L);
        animation1.start();
        animation1 = ObjectAnimator.ofFloat(lockButton, "translationX", 0f);
        animation1.setDuration(500L);
        animation1.start();
        animation1 = ObjectAnimator.ofFloat(readModeButton, "translationX", 0f);
        animation1.setDuration(500L);
        animation1.start();
        animation1 = ObjectAnimator.ofFloat(refreshButton, "translationX", 0f);
        animation1.setDuration(500L);
        animation1.start();
        animation1 = ObjectAnimator.ofFloat(autoScrollButton, "translationX", 0f);
        animation1.setDuration(500L);
        animation1.start();
        animation1 = ObjectAnimator.ofFloat(gotoTopButton, "translationX", 0f);
        animation1.setDuration(500L);
        animation1.start();
        animation1 = ObjectAnimator.ofFloat(speedSlider, "translationX", 0f);
        animation1.setDuration(500L);
        animation1.start();
        toolbarVisible = true;
    }

    /**
     * Slides the toolbar up by its own height and each side button right by its own width, moving
     * them off their layout positions while keeping them in the layout.
     */
    private void hideToolbar() {
        ObjectAnimator animation1 = ObjectAnimator.ofFloat(toolbarLayout, "translationY", - toolbarLayout.getHeight());
        animation1.setDuration(500L);
        animation1.start();
        animation1 = ObjectAnimator.ofFloat(lockButton, "translationX", + lockButton.getWidth());
        animation1.setDuration(500L);
        animation1.start();
        animation1 = ObjectAnimator.ofFloat(readModeButton, "translationX", + readModeButton.getWidth());
        animation1.setDuration(500L);
        animation1.start();
        animation1 = ObjectAnimator.ofFloat(refreshButton, "translationX", + refreshButton.getWidth());
        animation1.setDuration(500L);
        animation1.start();
        animation1 = ObjectAnimator.ofFloat(autoScrollButton, "translationX", + autoScrollButton.getWidth());
        animation1.setDuration(500L);
        animation1.start();
        animation1 = ObjectAnimator.ofFloat(gotoTopButton, "translationX", + gotoTopButton.getWidth());
        animation1.setDuration(500L);
        animation1.start();
        animation1 = ObjectAnimator.ofFloat(speedSlider, "translationX", + speedSlider.getWidth());
        animation1.setDuration(500L);
        animation1.start();
        toolbarVisible = false;
    }
}
