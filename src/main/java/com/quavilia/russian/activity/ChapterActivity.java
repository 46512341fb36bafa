/*
 * Shows one manga chapter as generated HTML inside a WebView, with a sliding toolbar, optional
 * auto-scroll and a banner ad. onCreate sets up the views. Once external-storage read permission
 * is available it calls loadChapter, which reads the chapter's stored page list, checks it, and
 * either renders it through loadPages or first fetches and parses the chapter page with
 * ChapterLoader. The generated pages call back into Java through the WebBridge registered as
 * "AndroidFunction" for taps, scrolling and chapter changes. The static mangaInfo, chapterIndex
 * and the pages list are shared state. Every MangaStorage load and save here runs under the
 * ChapterActivity class lock, whether from the UI thread, the loader or the cleanup thread.
 */
package com.quavilia.russian.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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
import com.quavilia.manga_reader.R;
import com.quavilia.russian.common.AppConfig;
import com.quavilia.russian.common.MangaInfo;
import com.quavilia.russian.common.MangaStorage;
import com.quavilia.russian.common.PageFetcher;
import com.quavilia.russian.common.PressEffectListener;
import com.mopub.mobileads.MoPubView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The public handlers that take a View, such as lockScreen, changeMode, refreshData, autoAction,
 * gotoTop, hideAdView and hideGuide, have the signature a layout onClick attribute requires;
 * showAdView is also called with null from the bridge.
 */
public class ChapterActivity extends Activity {

    private WebView webView;
    private LinearLayout toolbarLayout;
    private ImageButton lockButton;
    private ImageButton readModeButton;
    private ImageButton refreshButton;
    private ImageButton autoScrollButton;
    private ImageButton gotoTopButton;
    private ImageButton closeAdButton;
    private TextView chapterNameText;
    private TextView pageNumText;
    private ImageButton backButton;
    private ProgressBar loadingBar;
    private RangeSliderView speedSlider;
    /**
     * Delay in milliseconds before hideToolbarTask runs; each place that re-arms it removes the
     * pending post first, so one hide is queued at a time from those paths.
     */
    private int toolbarHideDelay = 5000;
    /**
     * Main-thread Handler that runs hideToolbarTask and autoScrollTask; removeCallbacks on it is
     * the only way either is cancelled.
     */
    private Handler handler = new Handler();
    /**
     * Records whether showToolbar6 or hideToolbar ran last; the tap handler in WebBridge reads it
     * to decide which one to call.
     */
    private boolean toolbarVisible = true;
    /**
     * Position in mangaInfo.chapters; a higher index is the previous chapter and a lower index the
     * next one, as nextChapter and previousChapter show.
     */
    private int chapterIndex = 0;
    /**
     * The current chapter's page list, taken from a freshly loaded stored copy in loadChapter;
     * ChapterLoader compares its captured reference with this field to notice that another chapter
     * was opened.
     */
    private List<MangaInfo.PageInfo> pages;
    /**
     * False until the first onPageFinished, which belongs to the blank page loaded at the end of
     * initViews; scroll restore and auto-scroll start only on later loads.
     */
    private boolean pageLoaded = false;
    /**
     * Saved scroll offsets as fractions of the content height (both axes divide by the height),
     * e.g. scrollY 1500 with height 3000 is stored as 0.5; onPageFinished multiplies back by the
     * new height and then zeroes them.
     */
    private float savedScrollX = 0;
    private float savedScrollY = 0;

    /**
     * The manga being read; onCreate reloads it from the saved bundle only when it is null, so a
     * value already present in memory is kept.
     */
    public static MangaInfo mangaInfo;

    /**
     * Stays null when ads are disabled, which is why every ad call below checks it first.
     */
    private MoPubView adView;

    // Hide toolbar after 5s
    private Runnable hideToolbarTask = new Runnable() {
        @Override
        public void run() {
            // The check keeps a late run from hiding an already hidden toolbar a second time.
            if(toolbarVisible) {
                hideToolbar();
            }
        }
    };
    /**
     * Pixels moved per auto-scroll tick, equal to the stored speed index plus one, so slider index
     * 0 still moves 1 px.
     */
    private int autoScrollStep = 1;
    /**
     * Re-posts itself every 10 ms, so a step of 3 moves roughly 300 px per second; it keeps
     * running until handler.removeCallbacks drops the pending post.
     */
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            webView.scrollBy(0, autoScrollStep);
            handler.postDelayed(this, 10);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The source name comes from the "RootInfo" preferences and is lower-cased before
        // AppExecutors.setSource; a missing entry yields an empty string.
        SharedPreferences sharedPref = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        String source = sharedPref.getString("MANGA-SOURCE", "");
        source = source.toLowerCase();
        AppExecutors.setSource(this, source);

        // init the main context
        AppConfig.mainActivity = this;

        // prepare view
        setContentView(R.layout.activity_chapter);

        // init views
        initViews();

        // restore state
        if (mangaInfo == null) {
            // A null static manga means nothing is held in memory, so it and the related AppConfig
            // values are taken from the bundle instead.
            restoreState(savedInstanceState);
        }

        // show the ads if it isn't disabled
        if (!AppConfig.adsDisabled) {
            // The ad unit id is picked by device class, tablet or phone, before the first load.
            adView = (MoPubView) findViewById(R.id.adView);
            if (AppConfig.isTablet(this)) {
                adView.setAdUnitId(AppConfig.tabletAdUnitId);
            } else {
                adView.setAdUnitId(AppConfig.phoneAdUnitId);
            }
            adView.loadAd();
        }
        else {
            // With ads off, the banner and its close button are removed from the layout entirely,
            // and adView stays null.
            findViewById(R.id.adView).setVisibility(View.GONE);
            findViewById(R.id.btnClose).setVisibility(View.GONE);
        }

        // get the chapter index
        chapterIndex = savedInstanceState != null ? savedInstanceState.getInt("iPosChapter", getIntent().getIntExtra("iPosChapter", 0)) : getIntent().getIntExtra("iPosChapter", 0);

        // transparent web view background
        webView.setBackgroundColor(0x00000000);

        // set the read mode
        if(AppConfig.getReadMode(this) == 0) {
            // Mode 0 is vertical: the go-to button starts at 180 degrees, which gotoTop reads as
            // "go to bottom"; the other mode starts at 90, read as "go to the right end".
            readModeButton.setImageResource(R.drawable.top_bottom);
            gotoTopButton.setRotation(180);
        } else {
            readModeButton.setImageResource(R.drawable.left_right);
            gotoTopButton.setRotation(90);
        }

        // check for the permission to read the external storage
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later without read permission, the chapter is not loaded here;
            // onRequestPermissionsResult loads it after a grant under request code 1.
            if (ContextCompat.checkSelfPermission(this,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                // Returning here skips loadChapter, so only the blank page is shown until the user
                // answers.
                return;
            }
        }

        // load the manga chapter
        loadChapter();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1: {
                // A denied request, or an empty result when the dialog is dismissed, leaves only
                // the blank page and shows a toast.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // load the manga chapter
                    loadChapter();
                } else {
                    Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save common state data
        outState.putSerializable("MangaInfo", mangaInfo);
        outState.putString("COVER_PATH", AppConfig.coverPath);
        outState.putString("STORE_PATH", AppConfig.downloadPath);
        // Offsets are saved as fractions of the content height so they still fit if the content
        // size differs after recreation; both axes divide by the height.
        outState.putFloat("ScrollPosX", (float)webView.getScrollX()/(float)webView.getContentHeight());
        outState.putFloat("ScrollPosY", (float)webView.getScrollY()/(float)webView.getContentHeight());
        outState.putBoolean("DisableAds", AppConfig.adsDisabled);
        outState.putInt("iPosChapter", chapterIndex);
    }

    /**
     * Copies each saved value back into the static manga, the AppConfig paths and ad flag, and the
     * scroll fractions; a null bundle changes nothing.
     */
    public void restoreState(Bundle savedInstanceState) {

        if (savedInstanceState != null) {

            // get the common state data
            mangaInfo = (MangaInfo)savedInstanceState.getSerializable("MangaInfo");
            AppConfig.coverPath = savedInstanceState.getString("COVER_PATH");
            AppConfig.downloadPath = savedInstanceState.getString("STORE_PATH");
            savedScrollX = savedInstanceState.getFloat("ScrollPosX", 0);
            savedScrollY = savedInstanceState.getFloat("ScrollPosY", 0);
            AppConfig.adsDisabled = savedInstanceState.getBoolean("DisableAds", false);
            // onCreate assigns chapterIndex again right after this, from the same key with the
            // intent extra as fallback.
            chapterIndex = savedInstanceState.getInt("iPosChapter", 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // this stops: resource loading, parsing HTML,
        // doing JavaScript, etc. as early as possible
        webView.pauseTimers();

        // stop auto-scrolling while not visible
        handler.removeCallbacks(autoScrollTask);

        // pause the ad view
        if(adView != null) {
            // Ad refresh stops while the screen is paused and is turned back on in onResume.
            adView.setAutorefreshEnabled(false);
        }
    }

    @Override
    protected void onResume() {

        // init the main context
        AppConfig.mainActivity = this;

        // AppConfig.mainActivity is reassigned on every resume, not only in onCreate, so it points
        // at this screen again after returning to it.
        super.onResume();

        // this resumes the timers
        webView.resumeTimers();

        // resume auto-scrolling
        if (pageLoaded && AppConfig.getReadMode(this) == 0 && AppConfig.isAutoScroll(this)) {
            // Removing first keeps a single auto-scroll loop; requiring pageLoaded avoids
            // scrolling the blank startup page.
            handler.removeCallbacks(autoScrollTask);
            handler.postDelayed(autoScrollTask, 100);
        }

        // resume the ad view
        if(adView != null) {
            adView.setAutorefreshEnabled(true);
        }

        // set the requested orientation
        setRequestedOrientation(AppConfig.getOrientation(this));
    }

    /**
     * Runs on the UI thread for the current chapterIndex. It marks the chapter read in storage
     * and, if enabled, starts the cleanup thread. It then remembers the chapter name per manga and
     * either renders the stored pages or starts ChapterLoader. The pages field is taken from the
     * stored copy loaded here, so that list is the one ChapterLoader later fills and saves.
     */
    private void loadChapter() {

        // show the loading animation
        loadingBar.setVisibility(View.VISIBLE);

        // show the chapter name
        chapterNameText.setText(mangaInfo.chapters.get(chapterIndex).name);

        AppConfig.init(this);

        // get current manga info
        synchronized (ChapterActivity.class) {
            // Load, flag and save happen under the class lock so the cleanup thread and
            // ChapterLoader.showPages cannot interleave their own load-modify-save of the same
            // manga.
            MangaInfo maInfo = MangaStorage.load(mangaInfo.title);

            // load image data from storage
            pages = maInfo.chapters.get(chapterIndex).pages;
            maInfo.chapters.get(chapterIndex).read = true;
            MangaStorage.save(maInfo);
        }

        // delete other read chapters
        if(AppConfig.isDeleteReadChapters(this)) {
            // Chapters are matched to the open one by name, ignoring case, not by index; the name
            // is captured as final for the thread.
            final String currentName = mangaInfo.chapters.get(chapterIndex).name;
            // Deleting folders and measuring sizes run on a plain thread, off the UI thread; each
            // failure is caught and only printed, so one bad chapter does not stop the rest.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // delete all other read chapters
                        for (MangaInfo.ChapterInfo chap : mangaInfo.chapters) {
                            if (chap.read && !chap.name.equalsIgnoreCase(currentName)) {

                                // get the folder path
                                String path = AppConfig.downloadPath + "/" + mangaInfo.title + "/" + chap.name;
                                // This character filter is also applied to page paths in
                                // parsePages. It strips each run of characters outside word
                                // characters, the two listed Unicode ranges, digits, '_', '/', '.'
                                // and '-', so "Vol 1: Ch 2" becomes "Vol1Ch2".
                                path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                final File outputFile = new File(path);
                                {
                                    //Delete old folder if exist.
                                    try {
                                        // deleteDirectory removes the folder with its contents; an
                                        // exception here is printed and the loop moves on to the
                                        // next chapter.
                                        org.apache.commons.io.FileUtils.deleteDirectory(outputFile);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        String folderSize = "";
                        try {
                            String path = AppConfig.downloadPath + "/" + mangaInfo.title;
                            path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                            final File outputDir = new File(path);
                            // A missing manga folder counts as 0 bytes; byteCountToDisplaySize
                            // turns the total into readable text such as "12 MB", which is stored
                            // in the checksum field below.
                            folderSize = org.apache.commons.io.FileUtils.byteCountToDisplaySize(outputDir.exists() ? org.apache.commons.io.FileUtils.sizeOfDirectory(outputDir) : 0L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        synchronized (ChapterActivity.class) {
                            // The resets below are applied to the object AppConfig.updateMangaInfo
                            // returns, and that object becomes the static mangaInfo before it is
                            // saved.
                            mangaInfo = AppConfig.updateMangaInfo(mangaInfo);

                            // reset chapter's data
                            for (MangaInfo.ChapterInfo chap : mangaInfo.chapters) {
                                if (chap.read && !chap.name.equalsIgnoreCase(currentName)) {
                                    // Cleared chapters lose their download counters and page
                                    // lists, so reopening one finds no pages and makes loadChapter
                                    // fetch them again.
                                    chap.downloadedPages = 0;
                                    chap.downloadStatus = 0;
                                    chap.pages.clear();
                                }
                            }
                            mangaInfo.checksum = folderSize;
                            MangaStorage.save(mangaInfo);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        // save the new chapter index
        SharedPreferences pref = getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The last opened chapter name is stored under the manga title in the "MangaRussianInfo"
        // preferences.
        editor.putString(mangaInfo.title, mangaInfo.chapters.get(chapterIndex).name);
        editor.apply();

        // update page count
        pageNumText.setText(pages.size() + "/" + pages.size());

        // show the progress bar
        loadingBar.setVisibility(View.VISIBLE);

        // clear the page list if its urls are invalid or repeated
        if(pages.size() > 0) {
            // One invalid URL, or two neighbouring pages with the same URL ignoring case, discards
            // the whole stored list so it is fetched again; [a, a, b] is cleared but [a, b, a] is
            // kept, since only adjacent entries are compared.
            String last = "";
            for(MangaInfo.PageInfo pager : pages) {
                String image = pager.url;
                if(!AppConfig.isValidUrl(image)) {
                    pages.clear();
                    break;
                }
                else if(last.equalsIgnoreCase(image)) {
                    pages.clear();
                    break;
                }
                last = image;
            }
        }

        // check page list
        if(pages.size() == 0) {
            // load the pages
            ChapterLoader loader = new ChapterLoader();
            // The chapter URL is the only parameter; the shared thread-pool executor lets the
            // fetch run without waiting behind other AsyncTasks.
            loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mangaInfo.chapters.get(chapterIndex).url);
        }
        else {
            // load the page
            loadPages();
        }

        // show the toolbar
        showToolbar6();

        // hide toolbar after 5s
        handler.postDelayed(hideToolbarTask, toolbarHideDelay);
    }

    /**
     * Looks up the views, seeds the speed slider and button icons from AppConfig, configures the
     * WebView and its bridge, and ends by loading the blank page, whose onPageFinished only sets
     * pageLoaded.
     */
    private void initViews() {

        webView = (WebView) findViewById(R.id.webView);
        toolbarLayout = (LinearLayout) findViewById(R.id.layoutToolbar);
        lockButton = (ImageButton) findViewById(R.id.btnLock);
        readModeButton = (ImageButton) findViewById(R.id.btnReadMode);
        refreshButton = (ImageButton) findViewById(R.id.btnRefresh);
        autoScrollButton = (ImageButton) findViewById(R.id.btnAutoScroll);
        gotoTopButton = (ImageButton) findViewById(R.id.btnGotoTop);
        chapterNameText = (TextView) findViewById(R.id.txtChapterName);
        pageNumText = (TextView) findViewById(R.id.txtPageNum);
        backButton = (ImageButton) findViewById(R.id.btnBack);
        closeAdButton = (ImageButton) findViewById(R.id.btnClose);
        loadingBar = (ProgressBar) findViewById(R.id.progressBar);
        speedSlider = (RangeSliderView) findViewById(R.id.sliderSpeed);

        // The stored speed is a 0-based slider index; adding one means the slowest setting still
        // moves 1 px per tick.
        autoScrollStep = AppConfig.getScrollSpeed(this) + 1;
        speedSlider.setInitialIndex(autoScrollStep - 1);
        speedSlider.setOnSlideListener(new RangeSliderView.OnSlideListener() {
            @Override
            public void onSlide(int index) {
                // The new speed takes effect on the next tick because autoScrollTask reads the
                // field each time; sliding also keeps the toolbar up for another full delay.
                autoScrollStep = index + 1;
                AppConfig.setScrollSpeed(getBaseContext(), index);

                // reset the timer
                handler.removeCallbacks(hideToolbarTask);
                handler.postDelayed(hideToolbarTask, toolbarHideDelay);
            }
        });

        // back button
        backButton.setOnTouchListener(new PressEffectListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // set the orientation for lock button
        switch (AppConfig.getOrientation(this)) {
            // Either sensor-locked orientation shows the lock icon; any other stored orientation
            // counts as unlocked.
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

        // set the auto-scroll button
        if(AppConfig.isAutoScroll(this)) {
            autoScrollButton.setImageResource(R.drawable.autoscroll_on);
            speedSlider.setVisibility(View.VISIBLE);
        }
        else {
            autoScrollButton.setImageResource(R.drawable.autoscroll_off);
            speedSlider.setVisibility(View.INVISIBLE);
        }

        // if reading mode from left to right, disable auto-scrolling
        if(AppConfig.getReadMode(this) != 0) {
            // Auto-scroll only applies to vertical mode, so its button and slider are hidden in
            // the other mode.
            autoScrollButton.setVisibility(View.INVISIBLE);
            speedSlider.setVisibility(View.INVISIBLE);
        }

        //Now init the webview
        WebSettings webSettings = webView.getSettings();
        // JavaScript is needed by the generated pages for taps, scroll reports, touch scrolling
        // and the chapter buttons, all of which call the bridge.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(AppConfig.isShowZoomControls(this));
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        // A desktop browser user agent is sent with every request the WebView makes, including the
        // remote page images.
        webSettings.setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36");
        webSettings.setSupportZoom(true);

        final WebBridge webBridge = new WebBridge(this);
        // The name must match window.AndroidFunction in the generated scripts, or their calls
        // fail.
        webView.addJavascriptInterface(webBridge, "AndroidFunction");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // set the web view client
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // skip the first page load
                if(!pageLoaded) {
                    // The first finished load is always the blank page from loadBlankPage at the
                    // end of initViews.
                    pageLoaded = true;
                }
                else {
                    // jump to the saved position
                    if(savedScrollX > 0 || savedScrollY > 0) {
                        // Restoring runs 100 ms after the load finishes and uses the content
                        // height at that moment: a fraction of 0.5 with height 4000 scrolls to
                        // 2000. The fractions are then zeroed so later loads are not moved again.
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int posX = (int)(savedScrollX * (float)webView.getContentHeight());
                                int posY = (int)(savedScrollY * (float)webView.getContentHeight());
                                savedScrollX = 0;
                                savedScrollY = 0;
                                webView.scrollTo(posX, posY);
                            }
                        }, 100);
                    }

                    // Each finished chapter render in vertical mode with auto-scroll on restarts
                    // one auto-scroll loop after 100 ms.
                    if (AppConfig.getReadMode(getApplicationContext()) == 0 && AppConfig.isAutoScroll(getApplicationContext())) {   ///< Vertical mode
                        // auto scroll
                        try {
                            handler.removeCallbacks(autoScrollTask);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        handler.postDelayed(autoScrollTask, 100);
                    }
                }
            }
        });

        //Load blank script
        loadBlankPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // release the ad view
        if(adView != null) {
            // The ad view is released together with the activity.
            adView.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Toggles the orientation lock. A locked screen goes back to sensor rotation, and an unlocked
     * one is locked to its current orientation, e.g. a phone held upright becomes SENSOR_PORTRAIT.
     * The stored value is then applied and the toolbar timer restarted.
     */
    public void lockScreen(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        switch (AppConfig.getOrientation(this)) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                lockButton.setImageResource(R.drawable.unlock);
                AppConfig.setOrientation(ChapterActivity.this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                lockButton.setImageResource(R.drawable.unlock);
                AppConfig.setOrientation(ChapterActivity.this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            default:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    AppConfig.setOrientation(ChapterActivity.this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    AppConfig.setOrientation(ChapterActivity.this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }

                lockButton.setImageResource(R.drawable.lock);
                break;
        }

        setRequestedOrientation(AppConfig.getOrientation(this));

        // reset the timer
        handler.removeCallbacks(hideToolbarTask);
        handler.postDelayed(hideToolbarTask, toolbarHideDelay);
    }

    /**
     * Flips the stored read mode between 0 and 1, updates the controls and re-renders the same
     * pages in the other layout; auto-scroll is stopped when leaving vertical mode.
     */
    public void changeMode(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        if (AppConfig.getReadMode(this) == 0) {   ///< Vertical mode, change to horizontal mode
            AppConfig.setReadMode(this, 1);
            readModeButton.setImageResource(R.drawable.left_right);
            handler.removeCallbacks(autoScrollTask);
            autoScrollButton.setVisibility(View.INVISIBLE);
            speedSlider.setVisibility(View.INVISIBLE);
            // The arrow angle follows the same rule as WebBridge.onScroll: past half the content
            // height it points back to the start (-90 or 0), otherwise toward the end (90 or 180).
            if(webView.getScrollX() > 0 && webView.getScrollX() > webView.getContentHeight()/2) {
                gotoTopButton.setRotation(-90);
            }
            else {
                gotoTopButton.setRotation(90);
            }
        } else {    ///< Horizontal mode, change to vertical mode
            AppConfig.setReadMode(this, 0);
            readModeButton.setImageResource(R.drawable.top_bottom);
            autoScrollButton.setVisibility(View.VISIBLE);
            if(webView.getScrollY() > 0 && webView.getScrollY() > webView.getContentHeight()/2) {
                gotoTopButton.setRotation(0);
            }
            else {
                gotoTopButton.setRotation(180);
            }
        }

        loadPages();
    }

    /**
     * Re-renders the current page list without fetching; the position is saved as fractions that
     * onPageFinished restores once the new document has loaded.
     */
    public void refreshData(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        // save the position
        savedScrollX = (float)webView.getScrollX() / (float)webView.getContentHeight();
        savedScrollY = (float)webView.getScrollY() / (float)webView.getContentHeight();
        loadPages();
    }

    /**
     * Toggles the auto-scroll preference; turning it on starts the loop after 100 ms and re-arms
     * the toolbar timer, turning it off removes the pending tick.
     */
    public void autoAction(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        if (AppConfig.isAutoScroll(this)) {
            AppConfig.setAutoScroll(this, false);

            autoScrollButton.setImageResource(R.drawable.autoscroll_off);
            speedSlider.setVisibility(View.INVISIBLE);

            try {
                handler.removeCallbacks(autoScrollTask);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AppConfig.setAutoScroll(this, true);
            autoScrollButton.setImageResource(R.drawable.autoscroll_on);
            speedSlider.setVisibility(View.VISIBLE);

            handler.postDelayed(autoScrollTask, 100);

            // reset the timer
            handler.removeCallbacks(hideToolbarTask);
            handler.postDelayed(hideToolbarTask, toolbarHideDelay);
        }
    }

    /**
     * Jumps to one end of the chapter based on the arrow angle set by onScroll and changeMode. In
     * vertical mode 180 or more scrolls to the bottom and less animates back to the top in 400 ms.
     * Horizontal mode uses 90 as the threshold for the right end.
     */
    public void gotoTop(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        if(AppConfig.getReadMode(this) == 0) {    ///< Vertical mode
            webView.computeScroll();
            if(gotoTopButton.getRotation() >= 180) {
                // go down the bottom
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // evaluateJavascript exists from API 19; older versions run the same script
                    // through a javascript: URL.
                    String script = "window.scrollTo(0, document.body.scrollHeight);";
                    webView.evaluateJavascript(script, null);
                } else {
                    webView.loadUrl("javascript:window.scrollTo(0, document.body.scrollHeight);");
                }
            }
            else {
                // go to the top
                ObjectAnimator objectAnimator = ObjectAnimator.ofInt(webView, "scrollY",
                        webView.getScrollY(), 0);
                objectAnimator.setDuration(400);
                objectAnimator.start();
            }
        }
        else {                          ///< Horizontal mode
            webView.computeScroll();

            if(gotoTopButton.getRotation() >= 90) {
                // go to the lastest page
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String script = "window.scrollTo(document.body.scrollWidth, 0);";
                    webView.evaluateJavascript(script, null);
                } else {
                    webView.loadUrl("javascript:window.scrollTo(document.body.scrollWidth, 0);");
                }
            }
            else {
                // go to the top page
                ObjectAnimator objectAnimator = ObjectAnimator.ofInt(webView, "scrollX",
                        webView.getScrollX(), 0);
                objectAnimator.setDuration(400);
                objectAnimator.start();
            }
        }
    }

    /**
     * Picks the layout builder by read mode and hides the spinner; both builders replace the whole
     * document, so a change to pages or mode only shows after a call here.
     */
    private void loadPages() {

        // load the pages following the reading mode
        if (AppConfig.getReadMode(this) == 0) {   ///< Vertical mode
            loadVerticalPages();
        } else {
            loadHorizontalPages();
        }

        // hide the loader
        loadingBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds one HTML document with each page as a full-width block image, optional chapter
     * buttons before and after, and bottom padding, then loads it with an empty base URL. Each
     * image uses the local file when AppConfig.getLocalFile returns a path, otherwise the remote
     * URL.
     */
    private void loadVerticalPages() {

        String webData = "";

        // add the header
        webData += "<html><head>\n";
        webData += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        webData += "<style>\n";
        webData += " body {\n";
        webData += "    background-color:transparent;\n";
        webData += "    margin: 0;\n";
        webData += "    padding: 0;\n";
        webData += " }\n";
        webData += " img {\n";
        // The loading animation is each image's background until the picture covers it; the
        // minimum size gives an unloaded image room to show it.
        webData += "    background: url(file:///android_asset/loading_gif.gif) no-repeat;\n";
        webData += "    min-width: 150px;\n";
        webData += "    min-height: 40px;\n";
        webData += "    display: block;\n";
        webData += "    width: 100%;\n";
        webData += "    margin-bottom: 5px;\n";
        webData += "    border: none;\n";
        webData += " }\n";
        webData += " button {\n";
        webData += "    background-color: #808080;\n";
        webData += "    display: block;\n";
        webData += "    width: 100%;\n";
        webData += "    height: 8vh;\n";
        webData += "    border: none;\n";
        webData += "    border-radius: 4px;\n";
        webData += "    font-size:26sp;\n";
        webData += "    color: #FFFFFF;\n";
        webData += " }\n";
        webData += "</style>\n";
        webData += "<script type=\"text/javascript\">\n";
        webData += " var timer = null;\n";
        webData += " var interval = null;\n";
        webData += "    function previousChap() {\n";
        webData += "        window.AndroidFunction.previousChapter();\n";
        webData += "    }\n";
        webData += "    function nextChap() {\n";
        webData += "        window.AndroidFunction.nextChapter();\n";
        webData += "    }\n";
        webData += "    function showTool() {\n";
        webData += "        window.AndroidFunction.showToolbar();\n";
        webData += "    }\n";
        webData += "    function reloadImg(pThis) {\n";
        // onerror is cleared before switching to the placeholder, so a placeholder that also fails
        // cannot call the handler again.
        webData += "        pThis.onerror = null;\n";
        webData += "        pThis.src = 'file:///android_asset/placeholder.png';\n";
        webData += "    }\n";
        webData += "    function showBottom() {\n";
        // Called from body onload, which fires after the images have loaded or failed, so the
        // next-chapter button only appears at the end of the loaded content.
        webData += "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
        webData += "    }\n";

        // smooth scrolling
        webData += "    function touchstart() {\n";
        // Holding a finger still for 500 ms starts a 1 px per 10 ms scroll, and any move, lift or
        // cancel stops it; both handles are cleared first so a new touch never leaves an old
        // interval running.
        webData += "        if (timer != null) { clearTimeout(timer); timer = null; }\n";
        webData += "        if (interval != null) { clearInterval(interval); interval = null; }\n";
        webData += "        timer = setTimeout(function(){ interval = setInterval(function(){ window.scrollBy(0, 1); }, 10); }, 500);\n";
        webData += "    }\n";
        webData += "    function touchend() {\n";
        webData += "        if (timer != null) {\n";
        webData += "            clearTimeout(timer); timer = null;\n";
        webData += "            if (interval != null) { clearInterval(interval); interval = null; }\n";
        webData += "        }\n";
        webData += "    }\n";
        webData += "    function scroll() {\n";
        // Each DOM scroll event is reported to Java so the go-to arrow keeps matching the
        // position.
        webData += "        window.AndroidFunction.onScroll();\n";
        webData += "    }\n";
        webData += " document.addEventListener('scroll',scroll, false);\n";
        webData += " document.addEventListener('touchstart',touchstart, false);\n";
        webData += " document.addEventListener('touchend',touchend, false);\n";
        webData += " document.addEventListener('touchmove',touchend, false);\n";
        webData += " document.addEventListener('touchcancel',touchend, false);\n";

        webData += "</script>\n";
        webData += "</head>\n";

        // add the body
        webData += "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";

        // add the prev-chapter button
        if (chapterIndex < mangaInfo.chapters.size() - 1) {
            // The previous-chapter button is added unless the current chapter is the last index in
            // the list.
            webData += "<button type=\"button\" onClick=\"previousChap()\">&#8679;</button>\n";
        }

        // add images
        int image_index = 0;
        for (MangaInfo.PageInfo pageInfo : pages) {

            // get the image url and file
            image_index++;
            String imgUrl = pageInfo.url;
            String imgFile = AppConfig.getLocalFile(pageInfo.path, AppConfig.downloadPath);

            webData += "<img id=\"img-" + image_index + "\" src=\"" + escapeHtmlAttribute(imgFile == null ? imgUrl : "file:///" + imgFile) + "\" onerror=\"reloadImg(this)\">";
        }

        // add the next-chapter button
        if (chapterIndex > 0) {
            // The next-chapter button exists only above index 0 and stays hidden until showBottom
            // runs on load.
            webData += "<button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8681;</button>\n";
        }

        // add the bottom padding
        if(AppConfig.isTablet(this)) {
            webData += "<div style='display:block;height:90px'></div>";
        }
        else {
            webData += "<div style='display:block;height:50px'></div>";
        }

        // endup the html data
        webData += "</body></html>";

        // load the html string to the web view
        webView.loadDataWithBaseURL("", webData, "text/html", "UTF-8", "");
    }

    /**
     * Renders the pages as cells of a single table row so the chapter scrolls sideways. The first
     * time this mode renders, the guide overlay is shown and the "GUIDE" flag saved, so the guide
     * appears only once.
     */
    private void loadHorizontalPages() {

        // show the guide if it isn't shown
        SharedPreferences pref = getSharedPreferences("MangaRussianInfo", Context.MODE_PRIVATE);
        boolean isGuideShown = pref.getBoolean("GUIDE", false);
        if(!isGuideShown) {
            showGuide();
            pref.edit().putBoolean("GUIDE", true).apply();
        }

        // load the html
        String webData = "";

        // add the header
        webData += "<html><head>\n";
        webData += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        webData += "<style>\n";
        webData += " body {\n";
        webData += "    background-color:transparent;\n";
        webData += "    margin: 0;\n";
        webData += "    padding: 0;\n";
        webData += " }\n";
        webData += " table {\n";
        webData += "    border: none;\n";
        webData += "    margin: 0;\n";
        webData += "    padding: 0;\n";
        webData += " }\n";
        webData += " td {\n";
        webData += "    valign: middle;\n";
        webData += "    white-space: nowrap;\n";
        // Cells fill the viewport height with vh units on API 19 and later; older versions get a
        // fixed pixel height computed below.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webData += "    height: 100vh;\n";
        }
        else {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The WebView height in dp is used once laid out. A height of 0 falls back to screen
            // height minus the status bar, 24 px if the system dimension is missing: 1920 px, a 72
            // px bar and density 3.0 give (1920 - 72) / 3.0 = 616.
            int divHeight = (int)(webView.getHeight()/metrics.density);
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen","android");
            int statusBarHeight = resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 24;

            // fall back to the screen height without the status bar
            webData += "    height: " + (divHeight == 0 ? (int)((metrics.heightPixels - statusBarHeight)/metrics.density) : divHeight) + "px;\n";
        }
        webData += " }\n";
        webData += " img {\n";
        webData += "    background: url(file:///android_asset/loading_gif.gif) no-repeat;\n";
        webData += "    min-width: 150px;\n";
        webData += "    min-height: 40px;\n";
        webData += "    margin-right: 5px;\n";
        webData += "    border: none;\n";
        webData += "    max-width: 100vw;\n";
        webData += "    max-height: 100vh;\n";
        webData += " }\n";
        webData += " button {\n";
        webData += "    background-color: #808080;\n";
        webData += "    height: 100%;\n";
        webData += "    width: 100%;\n";
        webData += "    border: none;\n";
        webData += "    border-radius: 4px;\n";
        webData += "    font-size:26sp;\n";
        webData += "    color: #FFFFFF;\n";
        webData += " }\n";
        webData += "</style>\n";
        webData += "<script type=\"text/javascript\">\n";
        webData += "    function previousChap() {\n";
        webData += "        window.AndroidFunction.previousChapter();\n";
        webData += "    }\n";
        webData += "    function nextChap() {\n";
        webData += "        window.AndroidFunction.nextChapter();\n";
        webData += "    }\n";
        webData += "    function showTool() {\n";
        // Tap navigation finds the first cell starting more than 10 px right of the scroll
        // position. A right-third tap scrolls to that cell. A left-third tap scrolls to the
        // previous cell if the view is at or past it, otherwise two cells back, not below the
        // first. A middle tap, or no such cell, falls through to the toolbar toggle.
        webData += "        var width = window.innerWidth || document.documentElement.clientWidth || document.body.clientWidth;\n";
        webData += "        var imgs = document.getElementsByTagName('td');\n";
        webData += "        for (var i = 0; i < imgs.length; i++) {\n";
        webData += "            if (document.body.scrollLeft+10 < imgs[i].offsetLeft) {\n";
        webData += "                if (event.clientX > width*2/3) {\n";
        webData += "                    window.scrollTo(imgs[i].offsetLeft,0);\n";
        webData += "                    return;\n";
        webData += "                } else if (event.clientX < width/3) {\n";
        webData += "                    if (i > 0 && document.body.scrollLeft-10 >= imgs[i-1].offsetLeft) {\n";
        webData += "                        window.scrollTo(imgs[i-1].offsetLeft,0);\n";
        webData += "                    } else {\n";
        webData += "                        window.scrollTo(imgs[Math.max(i-2, 0)].offsetLeft,0);\n";
        webData += "                    }\n";
        webData += "                    return;\n";
        webData += "                }\n";
        webData += "            }\n";
        webData += "        }\n";
        webData += "        window.AndroidFunction.showToolbar();\n";
        webData += "    }\n";
        webData += "    function reloadImg(pThis) {\n";
        webData += "        pThis.onerror = null;\n";
        webData += "        pThis.src = 'file:///android_asset/placeholder.png';\n";
        webData += "    }\n";
        webData += "    function showBottom() {\n";
        webData += "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
        webData += "    }\n";
        webData += "    function scroll() {\n";
        webData += "        window.AndroidFunction.onScroll();\n";
        webData += "    }\n";
        webData += " document.addEventListener('scroll',scroll, false);\n";
        webData += "</script>\n";
        webData += "</head>\n";

        // add the body
        webData += "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";
        webData += "<table><tr>\n";

        // add the prev-chapter button
        if (chapterIndex < mangaInfo.chapters.size() - 1) {
            // The chapter buttons are 8vw-wide cells at both ends of the row, with the page cells
            // between them.
            webData += "<td style='width:8vw'><button type=\"button\" onClick=\"previousChap()\">&#8678;</button></td>\n";
        }

        // add images
        int image_index = 0;
        for (MangaInfo.PageInfo pageInfo : pages) {

            // get the image url and file
            image_index++;
            String imgUrl = pageInfo.url;
            String imgFile = AppConfig.getLocalFile(pageInfo.path, AppConfig.downloadPath);

            webData += "<td>\n";
            webData += "<img id='img-" + image_index + "' src=\"" + escapeHtmlAttribute(imgFile == null ? imgUrl : "file:///" + imgFile) + "\" onerror=\"reloadImg(this)\">";
            webData += "</td>\n";
        }

        // add the next-chapter button
        if (chapterIndex > 0) {
            webData += "<td style='width:8vw'><button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8680;</button></td>\n";
        }

        // endup the parent table
        webData += "</tr></table>\n";

        // endup the html data
        webData += "</body></html>";

        // load the html string to the web view
        webView.loadDataWithBaseURL("", webData, "text/html", "UTF-8", "");
    }

    /**
     * Replaces the five HTML-special characters with entities so a value cannot close the
     * attribute it is placed in: a&b"c becomes a&amp;b&quot;c. String.valueOf turns a null value
     * into the text "null".
     */
    private static String escapeHtmlAttribute(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    /**
     * Loads an empty transparent page whose only script forwards taps to showToolbar; it is used
     * at startup and before each chapter switch, so the previous chapter's images disappear while
     * the next one loads.
     */
    private void loadBlankPage() {
        String webData = "";

        // add the header
        webData += "<html><head>\n";
        webData += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        webData += "<style>\n";
        webData += " body {\n";
        webData += "    background-color:transparent;\n";
        webData += "    margin: 0;\n";
        webData += "    padding: 0;\n";
        webData += "    width: 100%;\n";
        webData += "    height: 100%;\n";
        webData += " }\n";
        webData += "</style>\n";
        webData += "<script type=\"text/javascript\">\n";
        webData += "    function showTool() {\n";
        webData += "        window.AndroidFunction.showToolbar();\n";
        webData += "    }\n";
        webData += "</script>\n";

        webData += "</head>\n";

        // add the body
        webData += "<body onClick=\"showTool()\">\n";

        // endup the html data
        webData += "</body></html>";

        // load the html string to the web view
        webView.loadDataWithBaseURL("", webData, "text/html", "UTF-8", "");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // load all page images in the web view
    private class ChapterLoader extends AsyncTask<String, String, List<MangaInfo.PageInfo>> {

        /**
         * Number of entries found in the page script; it is the denominator of the page counter
         * even when some entries are skipped.
         */
        int pageCount = 0;
        private List<MangaInfo.PageInfo> loadedPages;
        /**
         * Captures the activity's list when the task is created; if loadChapter later replaces
         * pages, onPostExecute sees a different reference and drops this result.
         */
        private final List<MangaInfo.PageInfo> taskPages = pages;

        @Override
        protected List<MangaInfo.PageInfo> doInBackground(String... params) {
            // Fetching and parsing run off the UI thread; any failure is caught in parsePages,
            // which then returns an empty or partial list instead of throwing.
            return parsePages(params);
        }

        @Override
        protected void onPostExecute(List<MangaInfo.PageInfo> params) {
            // another chapter was opened meanwhile
            if (taskPages != pages) {
                // A stale result is neither shown, saved nor counted.
                return;
            }
            // notify the page info loaded
            if (params.isEmpty()) {
                // An empty result still goes through showPages, which saves and renders the empty
                // list after the toast.
                Toast.makeText(ChapterActivity.this, "Unable to load chapter pages", Toast.LENGTH_SHORT).show();
            }
            showPages(params);
        }

        /**
         * Clears the shared list on the UI thread before the fetch starts; loadChapter starts the
         * loader only when the list is already empty.
         */
        @Override
        protected void onPreExecute() {
            // clear the list
            pages.clear();
        }

        /**
         * Fetches the chapter URL with "?mature=1" appended and cuts out the array literal between
         * "rm_h.init( [[" and "]], 0, false);". Each "],["-separated entry then yields at most one
         * page, numbered from 1.
         */
        protected List<MangaInfo.PageInfo> parsePages(String... params) {

            int page_index = 1;

            // create a new list
            loadedPages = new ArrayList<MangaInfo.PageInfo>();

            // parse page images
            try {
                String chapterUrl = params[0];
                chapterUrl += "?mature=1";
                PageFetcher pageFetcher = new PageFetcher(chapterUrl);
                String docStr = pageFetcher.fetch(true).body().html();
                // 13 is the length of the start marker, so startIndex points just past it. If the
                // marker is missing, indexOf gives -1 and the search starts at 12; any exception
                // from substring is caught below and the empty list returned.
                int startIndex = 13 + docStr.indexOf("rm_h.init( [[");
                int endIndex = docStr.indexOf("]], 0, false);", startIndex);
                docStr = docStr.substring(startIndex, endIndex);
                // The outer [[ and ]] are already cut off, so splitting on "],[" leaves one
                // comma-separated entry per page.
                String[] info = docStr.split("\\],\\[");
                pageCount = info.length;

                // Shows progress as pages accepted so far over the total, read at the moment the
                // runnable runs on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pageNumText.setText(loadedPages.size() + "/" + pageCount);
                    }
                });
                for (String pStr : info) {
                    // Quotes are removed first, so an entry 'X','Y','Z',... splits into X, Y, Z
                    // and the URL becomes second + first + third, "YXZ"; entries with fewer than
                    // three fields are skipped.
                    pStr = pStr.replaceAll("['\"]", "");
                    String[] children = pStr.split(",");
                    if (children.length > 2) {
                        // The local path is title/chapter/N.jpg, filtered with the same character
                        // class as the cleanup thread, where N is the next page number.
                        String path = mangaInfo.title + "/" + mangaInfo.chapters.get(chapterIndex).name + "/" + page_index + ".jpg";
                        path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        String url = children[1] + children[0] + children[2];

                        // add to page list
                        MangaInfo.PageInfo pageInfo = new MangaInfo.PageInfo();
                        pageInfo.path = path;
                        pageInfo.url = url;
                        pageInfo.index = page_index;
                        // page_index grows only for accepted URLs, so stored indexes stay 1, 2,
                        // 3... without gaps.
                        if (AppConfig.isValidUrl(url)) {
                            loadedPages.add(pageInfo);
                            page_index++;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return loadedPages;
        }

        /**
         * Runs on the UI thread. It merges the result into pages, sorts by index ascending, stores
         * the list on the chapter under the class lock and re-renders.
         */
        protected void showPages(List<MangaInfo.PageInfo> chapterPages) {

            // add up the remote pages to saved pages
            pages.addAll(chapterPages);
            // Subtracting indexes is enough for ordering because they are small positive page
            // numbers, so no overflow occurs.
            Comparator compare = new Comparator<MangaInfo.PageInfo>() {
                @Override
                public int compare(MangaInfo.PageInfo lhs, MangaInfo.PageInfo rhs) {
                    return lhs.index - rhs.index;
                }
            };
            // sort the list
            Collections.sort(pages, compare);

            // save the pages to storage
            synchronized (ChapterActivity.class) {
                MangaInfo csMangaInfo = MangaStorage.load(mangaInfo.title);
                // A freshly loaded copy is saved, so other stored data is kept and only this
                // chapter's page list is replaced.
                csMangaInfo.chapters.get(chapterIndex).pages = pages;
                MangaStorage.save(csMangaInfo);
            }

            // update page count
            pageNumText.setText(pages.size() + "/" + pageCount);

            // load the pages
            loadPages();
        }
    }

    /**
     * Receives calls from the generated pages' JavaScript. Those calls arrive on a WebView
     * background thread, so view work is posted with runOnUiThread. The bridge's own Handler is
     * created in initViews on the UI thread, so zoomResetTask also starts there.
     */
    public class WebBridge {

        private Context context;
        /**
         * Set by a first tap and cleared either by a second tap within 200 ms or by zoomResetTask;
         * both read and write it while holding the bridge's lock.
         */
        private Boolean zoomPending = false; // This will be true if we are delaying the next double tap
        private Handler handler = new Handler();

        WebBridge(Context context) {
            this.context = context;
        }

        /**
         * Moves to the lower chapter index. It clears the view with the blank page, names the
         * chapter in a toast, loads it, scrolls to the top and brings back the ad banner. At index
         * 0 it does nothing.
         */
        @JavascriptInterface
        public void nextChapter() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (chapterIndex > 0) {
                        chapterIndex--;
                        loadBlankPage();
                        Toast.makeText(context, mangaInfo.chapters.get(chapterIndex).name, Toast.LENGTH_SHORT).show();
                        loadChapter();
                        webView.scrollTo(0, 0);
                        showAdView(null);
                    }
                }
            });
        }

        /**
         * Same sequence as nextChapter but toward higher indexes, stopping at the last chapter in
         * the list.
         */
        @JavascriptInterface
        public void previousChapter() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (chapterIndex < mangaInfo.chapters.size() - 1) {
                        chapterIndex++;
                        loadBlankPage();
                        Toast.makeText(context, mangaInfo.chapters.get(chapterIndex).name, Toast.LENGTH_SHORT).show();
                        loadChapter();
                        webView.scrollTo(0, 0);
                        showAdView(null);
                    }
                }
            });
        }

        /**
         * Despite the name, this decides between single and double tap for every body tap. A first
         * tap arms zoomResetTask for 200 ms, which toggles the toolbar. A second tap in that
         * window cancels it and toggles zoom instead.
         */
        @JavascriptInterface
        public synchronized void showToolbar() {
            if (zoomPending)
            {
                // Cancel task
                handler.removeCallbacks(zoomResetTask);
                // Unset pending flag
                zoomPending = false;
                // toggle the zoom on double tap
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        // A successful zoomOut means the page could still shrink, so five more
                        // steps follow; if it could not zoom out, two zoomIn steps enlarge it.
                        if(webView.zoomOut()){
                            webView.zoomOut();
                            webView.zoomOut();
                            webView.zoomOut();
                            webView.zoomOut();
                            webView.zoomOut();
                        }else{
                            webView.zoomIn();
                            webView.zoomIn();
                        }
                    }
                });
            } else {
                // Mark a pending function
                zoomPending = true;
                // toggle the toolbar unless a second tap follows
                handler.postDelayed(zoomResetTask, 200);
            }
        }

        /**
         * Scrolls directly to the given pixel position; unlike the other bridge methods it does
         * not post the work through runOnUiThread.
         */
        @JavascriptInterface
        public void scrollWebTo(int x, int y) {
            webView.scrollTo(x, y);
        }

        /**
         * Sets the go-to arrow from the current position: past half the content height it points
         * back to the start (0 vertical, -90 horizontal), otherwise toward the end (180 or 90),
         * which gotoTop then reads. Horizontal mode also compares scrollX against half the content
         * height.
         */
        @JavascriptInterface
        public void onScroll() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.getReadMode(getApplicationContext()) == 0) {
                        if (webView.getScrollY() > 0 && webView.getScrollY() > webView.getContentHeight()/2) {
                            gotoTopButton.setRotation(0);
                        } else {
                            gotoTopButton.setRotation(180);
                        }
                    } else {
                        if (webView.getScrollX() > 0 && webView.getScrollX() > webView.getContentHeight()/2) {
                            gotoTopButton.setRotation(-90);
                        } else {
                            gotoTopButton.setRotation(90);
                        }
                    }
                }
            });
        }

        // Reset the pending flag and toggle the toolbar
        Runnable zoomResetTask = new Runnable() {
            @Override
            public void run() {
                // Checking and clearing the flag under the bridge lock means that if a second tap
                // already claimed it, this run does nothing.
                synchronized (WebBridge.this) {
                    if (!zoomPending) return;
                    zoomPending = false;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Showing re-arms the 5 s auto-hide; hiding removes any queued hide so it
                        // cannot run against the hidden toolbar.
                        if(!toolbarVisible) {
                            showToolbar6();
                            // hide toolbar after 5s
                            ChapterActivity.this.handler.removeCallbacks(hideToolbarTask);
                            ChapterActivity.this.handler.postDelayed(hideToolbarTask, toolbarHideDelay);
                        }
                        else {
                            hideToolbar();
                            ChapterActivity.this.handler.removeCallbacks(hideToolbarTask);
                        }
                    }
                });
            }
        };
    }

    /**
     * Hides the banner and its close button and stops ad refresh; showAdView reverses this on the
     * next chapter change.
     */
    public void hideAdView(View view) {
        if(adView != null) {
            adView.setAutorefreshEnabled(false);
            adView.setVisibility(View.GONE);
        }
        closeAdButton.setVisibility(View.GONE);
    }

    /**
     * Only acts when ads exist, so with ads disabled the close button stays hidden too.
     */
    public void showAdView(View view) {
        if(adView != null) {
            adView.setAutorefreshEnabled(true);
            adView.setVisibility(View.VISIBLE);
            closeAdButton.setVisibility(View.VISIBLE);
        }
    }

    public void showGuide() {
        // Shown once by loadHorizontalPages; hideGuide removes it again.
        LinearLayout guideLayout = (LinearLayout) findViewById(R.id.guide);
        guideLayout.setVisibility(View.VISIBLE);
    }

    public void hideGuide(View view) {
        LinearLayout guideLayout = (LinearLayout) findViewById(R.id.guide);
        guideLayout.setVisibility(View.GONE);
    }

    // show the toolbar
    private void showToolbar6() {
        // Slides the toolbar and side controls back to their layout positions over 500 ms; the
        // flag changes at once, not when the animation ends.
        ObjectAnimator.ofFloat(toolbarLayout, "translationY", 0).setDuration(500).start();
        ObjectAnimator.ofFloat(lockButton, "translationX", 0).setDuration(500).start();
        ObjectAnimator.ofFloat(readModeButton, "translationX", 0).setDuration(500).start();
        ObjectAnimator.ofFloat(refreshButton, "translationX", 0).setDuration(500).start();
        ObjectAnimator.ofFloat(autoScrollButton, "translationX", 0).setDuration(500).start();
        ObjectAnimator.ofFloat(gotoTopButton, "translationX", 0).setDuration(500).start();
        ObjectAnimator.ofFloat(speedSlider, "translationX", 0).setDuration(500).start();

        toolbarVisible = true;
    }

    /**
     * Moves the toolbar up by its own height and each side control right by its own width so each
     * leaves the screen; sizes are read now, so a view not yet laid out moves by 0.
     */
    private void hideToolbar() {
        ObjectAnimator.ofFloat(toolbarLayout, "translationY", -toolbarLayout.getHeight()).setDuration(500).start();
        ObjectAnimator.ofFloat(lockButton, "translationX", lockButton.getWidth()).setDuration(500).start();
        ObjectAnimator.ofFloat(readModeButton, "translationX", readModeButton.getWidth()).setDuration(500).start();
        ObjectAnimator.ofFloat(refreshButton, "translationX", refreshButton.getWidth()).setDuration(500).start();
        ObjectAnimator.ofFloat(autoScrollButton, "translationX", autoScrollButton.getWidth()).setDuration(500).start();
        ObjectAnimator.ofFloat(gotoTopButton, "translationX", gotoTopButton.getWidth()).setDuration(500).start();
        ObjectAnimator.ofFloat(speedSlider, "translationX", speedSlider.getWidth()).setDuration(500).start();
        toolbarVisible = false;
    }
}
