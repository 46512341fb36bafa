/*
 * Shows one chapter of a stored manga inside a WebView, building an HTML page of the chapter's
 * images in either a vertical strip (read mode 0) or a horizontal row (any other mode).
 * loadChapter marks the chapter read, checks the stored page list and either renders it through
 * reloadContent or starts PageLoaderTask to scrape the page URLs first. Scripts in the generated
 * pages call back into WebBridge for chapter changes, taps and scrolling. A shared Handler runs
 * the auto-hide timer for the toolbar and the auto-scroll loop, and controlsVisible, chapterIndex,
 * pages and the pending scroll fractions are shared across these paths. The static mangaInfo
 * carries the current manga between activity instances.
 */
package com.quavilia.spanish.activity;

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
import com.quavilia.manga_reader.R;
import com.quavilia.spanish.common.ApiRequest;
import com.quavilia.spanish.common.AppSettings;
import com.quavilia.spanish.common.MangaInfo;
import com.quavilia.spanish.common.MangaStorage;
import com.quavilia.spanish.common.PressEffectListener;
import com.mopub.mobileads.MoPubView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ChapterActivity extends Activity
{
    /**
     * Static, so it outlives a single activity instance; onCreate only falls back to the saved
     * bundle when it is still null. chapterIndex indexes its chapters list.
     */
    public static MangaInfo mangaInfo;
    private LinearLayout toolbarLayout;
    private ImageButton lockButton;
    private ImageButton readModeButton;
    private ImageButton refreshButton;
    private ImageButton autoScrollButton;
    private ImageButton gotoTopButton;
    private TextView chapterNameView;
    private TextView pageNumView;
    private WebView webView;
    private ImageButton backButton;
    private ImageButton closeButton;
    private ProgressBar progressBar;
    private RangeSliderView speedSlider;
    private MoPubView adView;

    /**
     * Delay in milliseconds before hideControlsTask hides the toolbar; each user action removes
     * and reposts the task, restarting the countdown.
     */
    private int hideDelay = 5000;
    /**
     * Created on the main thread, so both hideControlsTask and autoScrollTask run on the UI
     * thread.
     */
    private Handler handler = new Handler();
    private boolean controlsVisible = true;

    /**
     * The page list rendered into the WebView. loadChapter points it at the stored chapter's own
     * list, so clearing or filling it changes that in-memory chapter object. PageLoaderTask
     * compares against it to spot a stale result.
     */
    private List<MangaInfo.PageInfo> pages;
    private int chapterIndex = 0;
    /**
     * False until the WebView finishes its first load, which is the blank page from loadPlainHtml;
     * that first finish skips the scroll restore and auto-scroll start.
     */
    private boolean pageLoaded = false;
    /**
     * Pending scroll position as a fraction of the WebView content height, applied once after the
     * next page finish and then reset. A value of zero on both axes means nothing is pending.
     */
    private float scrollPosX = 0f;
    private float scrollPosY = 0f;

    /**
     * Posted with hideDelay; the controlsVisible check makes it harmless if the controls were
     * already hidden by a tap.
     */
    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            if (controlsVisible) {
                hideControls();
            }
        }
    };


    /**
     * Order matters here: views are bound and the blank page loaded before state is restored, and
     * loadChapter runs only once the storage permission is known to be granted.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passes the saved source name, lower-cased, to AppExecutors; an unset preference gives an
        // empty string.
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        AppSettings.currentActivity = this;
        setContentView(com.quavilia.manga_reader.R.layout.activity_chapter);
        bindViews();

        // Restores from the bundle only when the static manga is gone, for example after the
        // process was recreated.
        if (mangaInfo == null) {
            restoreState(savedInstanceState);
        }

        // Chooses the ad unit by screen size; with ads removed, the banner and its close button
        // are hidden and adView stays null, which the pause, resume and destroy code checks for.
        if (!AppSettings.adsRemoved) {
            adView = (MoPubView)findViewById(R.id.adView);
            if (AppSettings.isLargeScreen(this)) {
                adView.setAdUnitId(AppSettings.largeAdUnitId);
            } else {
                adView.setAdUnitId(AppSettings.smallAdUnitId);
            }
            adView.loadAd();
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
            findViewById(R.id.btnClose).setVisibility(View.GONE);
        }

        // A saved bundle value wins over the launch intent extra, and both default to chapter 0.
        chapterIndex = (savedInstanceState != null) ? savedInstanceState.getInt("iPosChapter", getIntent().getIntExtra("iPosChapter", 0)) : getIntent().getIntExtra("iPosChapter", 0);

        // The page bodies are transparent, so the layout behind the WebView shows through.
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The button rotation encodes the direction gotoTop will take: 180 in vertical mode and 90
        // in horizontal mode both mean jump to the far end.
        if (AppSettings.getReadMode(this) == 0) {
            readModeButton.setImageResource(R.drawable.top_bottom);
            gotoTopButton.setRotation(180);
        } else {
            readModeButton.setImageResource(R.drawable.left_right);
            gotoTopButton.setRotation(90);
        }

        // On API 23 and above, loading waits for the storage permission; the request uses code 1,
        // which onRequestPermissionsResult matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);

            } else {
                loadChapter();
            }
        } else {
            loadChapter();
        }
    }

    /**
     * Handles only request code 1. It loads the chapter when the first result is a grant, and
     * otherwise shows a toast and leaves the screen with the blank page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadChapter();

                } else {
                    Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Scroll offsets are saved as fractions of the content height, so they can be reapplied after
     * the page is rebuilt at a different size. These are float divisions, so a zero content height
     * yields NaN or infinity rather than an exception.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("MangaInfo", mangaInfo);
        outState.putString("COVER_PATH", AppSettings.coverDir);
        outState.putString("STORE_PATH", AppSettings.downloadDir);
        outState.putFloat("ScrollPosX", ((float)webView.getScrollX()) / webView.getContentHeight());
        outState.putFloat("ScrollPosY", ((float)webView.getScrollY()) / webView.getContentHeight());
        outState.putBoolean("DisableAds", AppSettings.adsRemoved);
        outState.putInt("iPosChapter", chapterIndex);
    }

    /**
     * Copies the global storage paths and the ads flag back into AppSettings along with the manga
     * and scroll fractions. A null bundle leaves everything unchanged.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mangaInfo = (MangaInfo)savedInstanceState.getSerializable("MangaInfo");
            AppSettings.coverDir = savedInstanceState.getString("COVER_PATH");
            AppSettings.downloadDir = savedInstanceState.getString("STORE_PATH");
            scrollPosX = savedInstanceState.getFloat("ScrollPosX", 0f);
            scrollPosY = savedInstanceState.getFloat("ScrollPosY", 0f);
            AppSettings.adsRemoved = savedInstanceState.getBoolean("DisableAds", false);
            chapterIndex = savedInstanceState.getInt("iPosChapter", 0);

        }
    }

    /**
     * pauseTimers affects every WebView in the process, and resumeTimers in onResume undoes it. Ad
     * refresh is stopped only when a banner exists.
     */
    @Override
    protected void onPause() {
        super.onPause();
        webView.pauseTimers();
        if (adView != null) {
            adView.setAutorefreshEnabled(false);
        }
    }

    /**
     * Marks this activity as current again and reapplies the saved orientation lock, which
     * lockScreen may have changed in another instance.
     */
    @Override
    protected void onResume() {
        AppSettings.currentActivity = this;
        super.onResume();
        webView.resumeTimers();
        if (adView != null) {
            adView.setAutorefreshEnabled(true);
        }
        setRequestedOrientation(AppSettings.getOrientationLock(this));
    }


    /**
     * Must run after bindViews and after mangaInfo is set. It reads the chapter from storage
     * rather than from the static copy, marks it read and saves it before anything is rendered.
     * The stored page list is then checked and either rendered or handed to PageLoaderTask.
     * WebBridge also calls this when it changes chapter.
     */
    private void loadChapter() {
        progressBar.setVisibility(View.VISIBLE);
        chapterNameView.setText(mangaInfo.chapters.get(chapterIndex).title);

        AppSettings.refreshSettings(this);

        // pages references this freshly loaded copy's list, not the list inside the static
        // mangaInfo.
        final MangaInfo loadedManga = MangaStorage.load(mangaInfo.title);
        pages = loadedManga.chapters.get(chapterIndex).pages;
        loadedManga.chapters.get(chapterIndex).read = true;
        MangaStorage.save(loadedManga);

        // Auto-delete runs on a plain background thread alongside rendering. It removes the
        // folders of every read chapter except the one on screen, records the manga folder size
        // and resets those chapters' download state in storage. Exceptions are printed and
        // swallowed.
        if (AppSettings.isAutoDelete(this)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Chapters are matched to the one on screen by title, ignoring case, so
                        // any read chapter sharing that title is also kept.
                        for (MangaInfo.ChapterEntry chapterEntry : mangaInfo.chapters) {
                            if (!chapterEntry.read) {
                                continue;
                            }

                            if (chapterEntry.title.equalsIgnoreCase(mangaInfo.chapters.get(chapterIndex).title)) {
                                continue;
                            }

                            // The folder path is sanitised with the same character-class filter
                            // used when page paths are built, so the deleted folder matches where
                            // pages were saved.
                            String path = (AppSettings.downloadDir + "/" + mangaInfo.title + "/" + chapterEntry.title).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                            File folder = new File(path);
                            try {
                                FileUtils.deleteDirectory(folder);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Stays empty if measuring fails. A missing folder counts as 0 bytes,
                        // which byteCountToDisplaySize renders as a human-readable size string.
                        String cacheSignature = "";
                        try {
                            String path = (AppSettings.downloadDir + "/" + mangaInfo.title).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                            File folder = new File(path);
                            long size = 0;
                            if (folder.exists()) {
                                size = FileUtils.sizeOfDirectory(folder);
                            }
                            cacheSignature = FileUtils.byteCountToDisplaySize(size);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Reloads the manga info before resetting the counters, and the result
                        // replaces the static mangaInfo from this background thread.
                        mangaInfo = AppSettings.refreshMangaInfo(mangaInfo);

                        for (MangaInfo.ChapterEntry chapterEntry : mangaInfo.chapters) {
                            if (!chapterEntry.read) {
                                continue;
                            }
                            // the chapter on screen keeps its files, and so its download record
                            if (chapterEntry.title.equalsIgnoreCase(mangaInfo.chapters.get(chapterIndex).title)) {
                                continue;
                            }
                            // Zeroing the counts and clearing the page list makes a later open of
                            // that chapter fetch its pages again.
                            chapterEntry.downloadedPages = 0;
                            chapterEntry.totalPages = 0;
                            chapterEntry.pages.clear();
                        }

                        mangaInfo.cacheSignature = cacheSignature;
                        MangaStorage.save(mangaInfo);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        // Remembers the last opened chapter title, keyed by manga id, in the MangaSpanishInfo
        // preferences.
        SharedPreferences settings = getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(mangaInfo.id, mangaInfo.chapters.get(chapterIndex).title);
        editor.apply();

        // Shows count/count from the stored list before it is checked; PageLoaderTask later
        // overwrites this text with progress.
        pageNumView.setText(pages.size() + "/" + pages.size());
        progressBar.setVisibility(View.VISIBLE);

        // Stored pages with an invalid URL or repeated URLs are dropped so they get fetched again
        if (pages.size() > 0) {
            // lastUrl starts empty, so the first page is only checked for validity. For example,
            // URLs [a, a, b] clear the list when the second one is read.
            String lastUrl = "";
            for (MangaInfo.PageInfo page : pages) {
                String url = page.url;
                if (!AppSettings.isValidImageUrl(url)) {
                    pages.clear();
                    break;
                }
                if (lastUrl.equalsIgnoreCase(url)) {
                    pages.clear();
                    break;
                }
                lastUrl = url;
            }
        }

        // An empty list, whether never stored or just cleared above, is fetched from the chapter
        // URL on the shared AsyncTask pool; otherwise the stored pages are rendered straight away.
        if (pages.size() == 0) {
            PageLoaderTask loaderTask = new PageLoaderTask();
            loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mangaInfo.chapters.get(chapterIndex).url);

        } else {
            reloadContent();
        }

        // Controls are shown on every chapter load and then hidden after hideDelay.
        showControls();
        handler.postDelayed(hideControlsTask, hideDelay);
    }

    /**
     * Wires the views, restores the saved scroll speed, orientation-lock icon and read-mode
     * visibility, and configures the WebView. It ends by loading the blank page, whose first
     * finish only sets pageLoaded.
     */
    private void bindViews() {
        webView = (WebView) findViewById(R.id.webView);
        toolbarLayout = (LinearLayout) findViewById(R.id.layoutToolbar);
        lockButton = (ImageButton)findViewById(R.id.btnLock);
        readModeButton = (ImageButton)findViewById(R.id.btnReadMode);
        refreshButton = (ImageButton)findViewById(R.id.btnRefresh);
        autoScrollButton = (ImageButton)findViewById(R.id.btnAutoScroll);
        gotoTopButton = (ImageButton)findViewById(R.id.btnGotoTop);
        chapterNameView = (TextView)findViewById(R.id.txtChapterName);
        pageNumView = (TextView)findViewById(R.id.txtPageNum);
        backButton = (ImageButton)findViewById(R.id.btnBack);
        closeButton = (ImageButton)findViewById(R.id.btnClose);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        speedSlider = (RangeSliderView)findViewById(R.id.sliderSpeed);

        // The saved value is the 0-based slider index, and scrollSpeed is pixels per auto-scroll
        // step. Index 2 gives 3 px every 10 ms.
        scrollSpeed = AppSettings.getSavedScrollSpeed(this)+1;
        speedSlider.setInitialIndex(scrollSpeed-1);
        speedSlider.setOnSlideListener(new RangeSliderView.OnSlideListener() {
            @Override
            public void onSlide(int index) {
                scrollSpeed = index+1;
                AppSettings.saveScrollSpeed(getBaseContext(), index);
                // Sliding counts as user activity, so the auto-hide countdown restarts.
                handler.removeCallbacks(hideControlsTask);
                handler.postDelayed(hideControlsTask, hideDelay);
            }
        });

        backButton.setOnTouchListener(new PressEffectListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChapterActivity.this.onBackPressed();
            }
        });

        // Both sensor-locked orientations show the lock icon; any other value, including full
        // sensor, shows unlock.
        switch (AppSettings.getOrientationLock(this)) {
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

        if (AppSettings.isAutoScrollEnabled(this)) {
            autoScrollButton.setImageResource(R.drawable.autoscroll_on);
            speedSlider.setVisibility(View.VISIBLE);
        } else {
            autoScrollButton.setImageResource(R.drawable.autoscroll_off);
            speedSlider.setVisibility(View.INVISIBLE);
        }
        // Auto-scroll applies only to vertical mode, so its button and slider are hidden in any
        // other mode, overriding the state set just above.
        if (AppSettings.getReadMode(this) != 0) {
            autoScrollButton.setVisibility(View.INVISIBLE);
            speedSlider.setVisibility(View.INVISIBLE);
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(AppSettings.isZoomEnabled(this));
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36");
        settings.setSupportZoom(true);
        // The bridge name AndroidFunction is what the generated page scripts call through
        // window.AndroidFunction.
        WebBridge webBridge = new WebBridge(this);
        webView.addJavascriptInterface(webBridge, "AndroidFunction");
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Each load after the blank one reapplies any pending scroll fraction and, in vertical
        // mode with auto-scroll on, restarts the scroll loop.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (pageLoaded == false) {
                    pageLoaded = true;

                } else {
                    // The 100 ms delay gives the new page time to lay out before getContentHeight
                    // is used. The fractions are reset so the restore happens once; for example,
                    // 0.5 of a 4000 px content height scrolls to y = 2000.
                    if (scrollPosX > 0 || scrollPosY > 0) {
                        view.postDelayed(new Runnable() {
                            public void run() {
                                int posX = (int)(scrollPosX * webView.getContentHeight());
                                int posY = (int)(scrollPosY * webView.getContentHeight());
                                scrollPosX = 0;
                                scrollPosY = 0;
                                webView.scrollTo(posX, posY);
                            }
                        }, 100);
                    }

                    // Removing before posting keeps a single auto-scroll loop running even when
                    // pages finish repeatedly.
                    if (AppSettings.getReadMode(getApplicationContext()) == 0) {
                        if (AppSettings.isAutoScrollEnabled(getApplicationContext())) {
                            try {
                                handler.removeCallbacks(autoScrollTask);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            handler.postDelayed(autoScrollTask, 100);
                        }
                    }
                }
            }
        });

        // The blank page makes the first onPageFinished a no-op for scrolling, as pageLoaded is
        // still false.
        loadPlainHtml();
    }

    /**
     * Stops the self-reposting auto-scroll loop and releases the ad banner when one was created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(autoScrollTask);
        if (adView != null)
            adView.destroy();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Toggles the lock: either sensor lock switches back to full sensor, and anything else locks
     * to the current orientation. The new value is saved, applied at once, and the hide countdown
     * restarts.
     */
    public void lockScreen(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        switch (AppSettings.getOrientationLock(this)) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                lockButton.setImageResource(R.drawable.unlock);
                AppSettings.setOrientationLock(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                lockButton.setImageResource(R.drawable.unlock);
                AppSettings.setOrientationLock(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            default:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    AppSettings.setOrientationLock(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    AppSettings.setOrientationLock(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                lockButton.setImageResource(R.drawable.lock);
                break;
        }
        setRequestedOrientation(AppSettings.getOrientationLock(this));
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, hideDelay);
    }

    /**
     * Switches between read mode 0 and 1, stops auto-scroll when leaving vertical mode, sets the
     * gotoTop arrow from the current offset, and rebuilds the page in the new layout. Scroll
     * position is not carried over.
     */
    public void changeMode(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        if (AppSettings.getReadMode(this) == 0) {
            AppSettings.setReadMode(this, 1);
            readModeButton.setImageResource(R.drawable.left_right);
            handler.removeCallbacks(autoScrollTask);
            autoScrollButton.setVisibility(View.INVISIBLE);
            speedSlider.setVisibility(View.INVISIBLE);
            // In the first half of the content the arrow points toward the far end; past the
            // midpoint it points back to the start. Both axes are compared against the content
            // height.
            if (webView.getScrollX() <= 0 || webView.getScrollX() <= webView.getContentHeight() / 2) {
                gotoTopButton.setRotation(90);
            } else {
                gotoTopButton.setRotation(-90);
            }

        } else {
            AppSettings.setReadMode(this, 0);
            readModeButton.setImageResource(R.drawable.top_bottom);
            autoScrollButton.setVisibility(View.VISIBLE);
            if (webView.getScrollY() <= 0 || webView.getScrollY() <= webView.getContentHeight() / 2) {
                gotoTopButton.setRotation(180);
            } else {
                gotoTopButton.setRotation(0);
            }
        }
        reloadContent();
    }

    /**
     * Captures the current offset as fractions before rebuilding, so onPageFinished scrolls back
     * to roughly the same spot.
     */
    public void refreshData(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        scrollPosX = ((float)webView.getScrollX()) / webView.getContentHeight();
        scrollPosY = ((float)webView.getScrollY()) / webView.getContentHeight();
        reloadContent();
    }

    /**
     * Pixels moved per auto-scroll step, always the slider index plus one.
     */
    private int scrollSpeed = 1;
    /**
     * Reposts itself every 10 ms, so it runs until removeCallbacks is called, as changeMode,
     * autoAction, the page-finish handler and onDestroy do.
     */
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            webView.scrollBy(0, scrollSpeed);
            handler.postDelayed(this, 10);
        }
    };

    /**
     * Toggles auto-scroll. Turning it on starts the loop after 100 ms and restarts the hide
     * countdown; turning it off hides the slider and stops the loop.
     */
    public void autoAction(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        if (AppSettings.isAutoScrollEnabled(this)) {
            AppSettings.setAutoScrollEnabled(this, false);
            autoScrollButton.setImageResource(R.drawable.autoscroll_off);
            speedSlider.setVisibility(View.INVISIBLE);
            try {
                handler.removeCallbacks(autoScrollTask);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            AppSettings.setAutoScrollEnabled(this, true);
            autoScrollButton.setImageResource(R.drawable.autoscroll_on);
            speedSlider.setVisibility(View.VISIBLE);
            handler.postDelayed(autoScrollTask, 100);
            handler.removeCallbacks(hideControlsTask);
            handler.postDelayed(hideControlsTask, hideDelay);
        }
    }

    /**
     * Direction comes from the arrow rotation set by changeMode and onScroll. At 180 or more
     * (vertical) or 90 or more (horizontal) it jumps to the end through page JavaScript; otherwise
     * it animates back to 0 over 400 ms.
     */
    public void gotoTop(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        int mode = AppSettings.getReadMode(this);

        webView.computeScroll();
        if (mode == 0) {
            if (gotoTopButton.getRotation() >= 180) {
                // evaluateJavascript exists from KitKat on; older versions run the same script
                // through a javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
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
            if (gotoTopButton.getRotation() >= 90) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("window.scrollTo(document.body.scrollWidth, 0);", null);
                } else {
                    webView.loadUrl("javascript:window.scrollTo(document.body.scrollWidth, 0);");
                }
            } else {
                ObjectAnimator animation = ObjectAnimator.ofInt(webView, "scrollX", webView.getScrollX(), 0);
                animation.setDuration(400);
                animation.start();
            }
        }
    }

    /**
     * Rebuilds the whole page from pages for the current read mode, then hides the progress bar.
     * Content is loaded asynchronously, so the bar hides before the images appear.
     */
    private void reloadContent() {
        if (AppSettings.getReadMode(this) == 0) {
            loadVerticalHtml();
        } else {
            loadHorizontalHtml();
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the vertical strip: an optional previous-chapter button, one full-width image per
     * page, an optional next-chapter button and a bottom spacer. The embedded script forwards taps
     * and scrolls to WebBridge, and holding a finger still for 500 ms scrolls 1 px every 10 ms
     * until the touch moves or ends.
     */
    private void loadVerticalHtml() {
        String html = "";
        html += "<html><head>\n";
        html += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        html += "<style>\n";
        html += " body {\n";
        html += "    background-color:transparent;\n";
        html += "    margin: 0;\n";
        html += "    padding: 0;\n";
        html += " }\n";
        html += " img {\n";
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
        // onerror is cleared before swapping to the bundled placeholder, so a failing placeholder
        // cannot trigger the handler again.
        html += "    function reloadImg(pThis) {\n";
        html += "        pThis.onerror = null;\n";
        html += "        pThis.src = 'file:///android_asset/placeholder.png';\n";
        html += "    }\n";
        html += "    function showBottom() {\n";
        html += "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
        html += "    }\n";
        html += "    function touchstart() {\n";
        html += "        if (timer != null) { clearTimeout(timer); timer = null; }\n";
        html += "        if (interval != null) { clearInterval(interval); interval = null; }\n";
        html += "        timer = setTimeout(function(){ interval = setInterval(function(){ window.scrollBy(0, 1); }, 10); }, 500);\n";
        html += "    }\n";
        html += "    function touchend() {\n";
        html += "        if (timer != null) {\n";
        html += "            clearTimeout(timer); timer = null;\n";
        html += "            if (interval != null) { clearInterval(interval); interval = null; }\n";
        html += "        }\n";
        html += "    }\n";
        html += "    function scroll() {\n";
        html += "        window.AndroidFunction.onScroll();\n";
        html += "    }\n";
        html += " document.addEventListener('scroll',scroll, false);\n";
        html += " document.addEventListener('touchstart',touchstart, false);\n";
        html += " document.addEventListener('touchend',touchend, false);\n";
        html += " document.addEventListener('touchmove',touchend, false);\n";
        html += " document.addEventListener('touchcancel',touchend, false);\n";
        html += "</script>\n";
        html += "</head>\n";
        // window onload fires after the images finish, so the next-chapter button becomes visible
        // only once the chapter has loaded.
        html += "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";

        // The previous-chapter button exists only when a higher index exists, and the next-chapter
        // button only when chapterIndex is above 0; these match the guards in WebBridge.
        if (chapterIndex < mangaInfo.chapters.size() - 1) {
            html += "<button type=\"button\" onClick=\"previousChap()\">&#8679;</button>\n";
        }

        int iPos = 0;
        for (MangaInfo.PageInfo page : pages) {
            ++iPos;
            String imgSrc = page.url;
            String imgPath = AppSettings.findCachedImagePath(page.path, AppSettings.downloadDir);
            html += "<img id=\"img-" + iPos + "\" src=\"" + escapeAttribute((imgPath != null) ? ("file:///" + imgPath) : imgSrc) + "\" onerror=\"reloadImg(this)\">";
        }

        if (chapterIndex > 0) {
            html += "<button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8681;</button>\n";
        }

        // The trailing spacer is 90px high on large screens and 50px otherwise.
        if (AppSettings.isLargeScreen(this)) {
            html += "<div style='display:block;height:90px'></div></body></html>";
        } else {
            html += "<div style='display:block;height:50px'></div></body></html>";
        }

        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    /**
     * Builds the horizontal layout as a single table row, one cell per page, with optional chapter
     * buttons 8vw wide at each end. The first time this layout is shown, the guide overlay appears
     * and the GUIDE flag is saved so it is not shown again.
     */
    private void loadHorizontalHtml() {
        SharedPreferences settings = getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
        boolean guideShown = settings.getBoolean("GUIDE", false);
        if (!guideShown) {
            showGuide();
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("GUIDE", true);
            editor.apply();
        }

        String html = "";
        html += "<html><head>\n";
        html += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        html += "<style>\n";
        html += " body {\n";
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

        // From KitKat on, each cell is 100vh high. Older versions write a fixed height: the
        // WebView height divided by density, e.g. 1920 px at density 3 gives 640.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            html += "    height: 100vh;\n";
        } else {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int dp = (int) (webView.getHeight() / metrics.density);
            int statusBarHeight = 24;
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
            // A zero result means the WebView was not measured yet, so the screen height minus the
            // status bar height is used instead.
            if (dp == 0) {
                dp = (int) ((metrics.heightPixels - statusBarHeight) / metrics.density);
            }
            html += "    height: " + dp + "px;\n";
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
        // Tap paging finds the first cell starting more than 10 px right of the current scroll. A
        // tap in the right third scrolls to that cell. A tap in the left third scrolls to the
        // previous cell if the view is already inside it, otherwise to the one before. Taps in the
        // middle third, or with no cell ahead, show the toolbar.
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
        // The page-cell sequence here matches the vertical builder: cached file first, remote URL
        // otherwise, escaped for the attribute.
        html += "<table><tr>\n";

        if (chapterIndex < mangaInfo.chapters.size() - 1) {
            html += "<td style='width:8vw'><button type=\"button\" onClick=\"previousChap()\">&#8678;</button></td>\n";
        }

        int iPos = 0;
        for (MangaInfo.PageInfo page : pages) {
            ++iPos;
            String imgSrc = page.url;
            String imgPath = AppSettings.findCachedImagePath(page.path, AppSettings.downloadDir);
            if (imgPath != null) {
                imgSrc = "file:///" + imgPath;
            }

            html += "<td>\n";
            html += "<img id='img-" + iPos + "' src=\"" + escapeAttribute(imgSrc) + "\" onerror=\"reloadImg(this)\">";
            html += "</td>\n";
        }

        if (chapterIndex > 0) {
            html += "<td style='width:8vw'><button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8680;</button></td>\n";
        }

        html += "</tr></table>\n";
        html += "</body></html>";

        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    /**
     * Escapes the five HTML-special characters for use inside an attribute value. For example,
     * a&b"c becomes a&amp;b&quot;c. String.valueOf turns a null argument into the text "null".
     */
    private static String escapeAttribute(String value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c); break;
            }
        }
        return out.toString();
    }

    /**
     * A blank, tappable page used at startup and when changing chapters, so the old images
     * disappear while the next chapter loads; a tap still reaches showToolbar.
     */
    private void loadPlainHtml() {
        String html = "";
        html += "<html><head>\n";
        html += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        html += "<style>\n";
        html += " body {\n";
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

        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Stops refresh and hides the banner, and always hides the close button.
     */
    public void hideAdView(View v) {
        if (adView != null) {
            adView.setAutorefreshEnabled(false);
            adView.setVisibility(View.GONE);
        }
        closeButton.setVisibility(View.GONE);
    }
    /**
     * WebBridge calls this on each chapter change, so a dismissed banner returns. The close button
     * is only shown again when a banner exists.
     */
    public void showAdView(View v) {
        if (adView != null) {
            adView.setAutorefreshEnabled(true);
            adView.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    public void showGuide() {
        ((LinearLayout)findViewById(R.id.guide)).setVisibility(View.VISIBLE);
    }
    public void hideGuide(View v) {
        ((LinearLayout)findViewById(R.id.guide)).setVisibility(View.GONE);
    }

    /**
     * Slides the toolbar and side buttons back to their laid-out positions over 500 ms and records
     * that controls are visible.
     */
    private void showControls() {
        ObjectAnimator animation = ObjectAnimator.ofFloat(toolbarLayout, "translationY", 0);
        animation.setDuration(500);
        animation.start();

        animation = ObjectAnimator.ofFloat(lockButton, "translationX", 0);
        animation.setDuration(500);
        animation.start();

        animation = ObjectAnimator.ofFloat(readModeButton, "translationX", 0);
        animation.setDuration(500);
        animation.start();

        animation = ObjectAnimator.ofFloat(refreshButton, "translationX", 0);
        animation.setDuration(500);
        animation.start();

        animation = ObjectAnimator.ofFloat(autoScrollButton, "translationX", 0);
        animation.setDuration(500);
        animation.start();

        animation = ObjectAnimator.ofFloat(gotoTopButton, "translationX", 0);
        animation.setDuration(500);
        animation.start();

        animation = ObjectAnimator.ofFloat(speedSlider, "translationX", 0);
        animation.setDuration(500);
        animation.start();

        controlsVisible = true;
    }

    /**
     * Moves the toolbar up by its own height and each side control right by its own width, so they
     * slide off screen. Sizes are read at call time, so a view that has not been laid out yet
     * moves by 0.
     */
    private void hideControls() {
        ObjectAnimator animation = ObjectAnimator.ofFloat(toolbarLayout, "translationY", -toolbarLayout.getHeight());
        animation.setDuration(500);
        animation.start();

        animation = ObjectAnimator.ofFloat(lockButton, "translationX", lockButton.getWidth());
        animation.setDuration(500);
        animation.start();

        animation = ObjectAnimator.ofFloat(readModeButton, "translationX", readModeButton.getWidth());
        animation.setDuration(500);
        animation.start();

        animation = ObjectAnimator.ofFloat(refreshButton, "translationX", refreshButton.getWidth());
        animation.setDuration(500);
        animation.start();

        animation = ObjectAnimator.ofFloat(autoScrollButton, "translationX", autoScrollButton.getWidth());
        animation.setDuration(500);
        animation.start();

        animation = ObjectAnimator.ofFloat(gotoTopButton, "translationX", gotoTopButton.getWidth());
        animation.setDuration(500);
        animation.start();

        animation = ObjectAnimator.ofFloat(speedSlider, "translationX", speedSlider.getWidth());
        animation.setDuration(500);
        animation.start();

        controlsVisible = false;
    }

    /**
     * Object exposed to page JavaScript as AndroidFunction. Its annotated methods are invoked on a
     * WebView thread, not the UI thread, so most of them post their work with runOnUiThread.
     */
    public class WebBridge {
        private Context context;
        /**
         * Built in bindViews on the main thread, so tapResetTask runs on the main looper.
         */
        private Handler tapHandler = new Handler();

        WebBridge(Context context) {
            this.context = context;
        }

        /**
         * Moves to the chapter at index chapterIndex - 1 when one exists. The order is: blank
         * page, toast with the new title, loadChapter, scroll to the origin, banner back on.
         */
        @JavascriptInterface
        public void nextChapter() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (chapterIndex > 0) {
                        --chapterIndex;
                        loadPlainHtml();
                        Toast.makeText(context, mangaInfo.chapters.get(chapterIndex).title, Toast.LENGTH_SHORT).show();
                        loadChapter();
                        webView.scrollTo(0, 0);
                        showAdView(null);
                    }
                }
            });
        }

        /**
         * Moves to the chapter at index chapterIndex + 1 while one exists, using the same steps as
         * nextChapter.
         */
        @JavascriptInterface
        public void previousChapter() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (chapterIndex < mangaInfo.chapters.size() - 1) {
                        ++chapterIndex;
                        loadPlainHtml();
                        Toast.makeText(context, mangaInfo.chapters.get(chapterIndex).title, Toast.LENGTH_SHORT).show();
                        loadChapter();
                        webView.scrollTo(0, 0);
                        showAdView(null);
                    }
                }
            });
        }

        /**
         * Set by the first tap and cleared by a second tap within 200 ms or by tapResetTask; it
         * marks a tap still waiting for a possible second one.
         */
        private Boolean zoomedOut = false;

        /**
         * Fires 200 ms after a lone tap. The synchronized check makes a second tap that already
         * cleared the flag win, and otherwise the toolbar is toggled, with the hide countdown
         * restarted only when showing it.
         */
        Runnable tapResetTask = new Runnable() {
            @Override
            public void run() {
                synchronized (WebBridge.this) {
                    if (!zoomedOut) return;
                    zoomedOut = false;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!controlsVisible) {
                            showControls();
                            handler.removeCallbacks(hideControlsTask);
                            handler.postDelayed(hideControlsTask, hideDelay);
                        } else {
                            hideControls();
                            handler.removeCallbacks(hideControlsTask);
                        }
                    }
                });

            }
        };

        // A second tap within 200 ms toggles the zoom; a single tap toggles the toolbar
        @JavascriptInterface
        public synchronized void showToolbar() {
            if (zoomedOut) {
                tapHandler.removeCallbacks(tapResetTask);
                zoomedOut = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // zoomOut returns true when the zoom changed; in that case five more steps
                        // zoom further out, and when it cannot zoom out, two steps zoom in.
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
                // The first tap only arms the flag; the toolbar toggle happens in tapResetTask
                // unless a second tap arrives first.
                zoomedOut = true;
                tapHandler.postDelayed(tapResetTask, 200);
            }
        }

        /**
         * Scrolls the WebView directly from the calling thread, without runOnUiThread.
         */
        @JavascriptInterface
        public void scrollWebTo(int x, int y) {
            webView.scrollTo(x, y);
        }

        /**
         * Called by the page on every scroll event. It keeps the gotoTop arrow pointing toward the
         * far end in the first half and back to the start past the midpoint, using the same
         * thresholds as changeMode.
         */
        @JavascriptInterface
        public void onScroll() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int mode = AppSettings.getReadMode(getApplicationContext());
                    if (mode == 0) {
                        if (webView.getScrollY() <= 0 || webView.getScrollY() <= webView.getContentHeight() / 2) {
                            gotoTopButton.setRotation(180);
                        } else {
                            gotoTopButton.setRotation(0);
                        }

                    } else {
                        if (webView.getScrollX() <= 0 || webView.getScrollX() <= webView.getContentHeight() / 2) {
                            gotoTopButton.setRotation(90);
                        } else {
                            gotoTopButton.setRotation(-90);
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches the page list for one chapter URL in the background, then merges it into pages on
     * the UI thread, sorts it by index and renders it. The list is persisted only when its count
     * matches the expected total.
     */
    private class PageLoaderTask extends AsyncTask<String, String, List<MangaInfo.PageInfo>> {
        private List<MangaInfo.PageInfo> loadedPages;
        private boolean failed;
        /**
         * Captures the pages list current when the task was created in loadChapter; if loadChapter
         * has since replaced pages, onPagesLoaded discards the result.
         */
        private final List<MangaInfo.PageInfo> taskPages = pages;
        /**
         * Expected page count; it stays 0 if no total could be read.
         */
        int totalPages = 0;

        @Override
        protected List<MangaInfo.PageInfo> doInBackground(String... params) {
            return fetchPages(params);
        }

        @Override
        protected void onPostExecute(List<MangaInfo.PageInfo> loadedPages) {
            onPagesLoaded(loadedPages);
        }

        /**
         * Clears the shared list on the UI thread before the fetch, so an invalid stored list is
         * replaced rather than appended to.
         */
        @Override
        protected void onPreExecute() {
            pages.clear();
        }

        /**
         * Works in one of two formats chosen by URL prefix: a JSON response listing image file
         * names, or HTML listing pages scraped in parallel. Any exception outside the per-page
         * workers marks the task failed, and whatever was collected so far is still returned.
         */
        protected List<MangaInfo.PageInfo> fetchPages(String... params) {
            loadedPages = new ArrayList<>();

            try {
                String mainUrl = params[0];
                String content;
                ApiRequest request = new ApiRequest(mainUrl);
                content = request.fetch(true);

                // Only URLs starting with this host use the JSON branch; every other source is
                // parsed as HTML.
                boolean useJsonApi = mainUrl.startsWith("https://tumangaonline.com");
                if (useJsonApi) {
                    JSONObject json = new JSONObject(content);
                    String imgList = json.getString("imagenes");
                    String scanId = json.getString("idScan");

                    JSONObject chapter = json.getJSONObject("capitulo");
                    String mangaId = chapter.getString("idTomo");
                    String chapterNumber = chapter.getString("numCapitulo");

                    // The image list arrives as a JSON-array string. Stripping the outer brackets
                    // and splitting on the quote-comma-quote separator turns ["a.jpg","b.jpg"]
                    // into a.jpg and b.jpg.
                    imgList = imgList.replace("[\"", "").replace("\"]", "");
                    String[] imgFileNames = imgList.split("\",\"");

                    totalPages = imgFileNames.length;
                    int pageNumber = 1;
                    for (String fileName : imgFileNames) {
                        MangaInfo.ChapterEntry chapterItem = mangaInfo.chapters.get(chapterIndex);
                        // Pages are numbered from 1 and saved as title/chapter/N.jpg, filtered
                        // through the same character class used for deletion.
                        String path = mangaInfo.title + "/" + chapterItem.title + "/" + pageNumber + ".jpg";
                        String url = String.format(Locale.getDefault(), "https://img1.tumangaonline.com/subidas/%s/%s/%s/%s", mangaId, chapterNumber, scanId, fileName);
                        path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");

                        MangaInfo.PageInfo item = new MangaInfo.PageInfo();
                        item.path = path;
                        item.url = url;
                        item.index = pageNumber;
                        loadedPages.add(item);
                        ++pageNumber;
                    }

                } else {
                    // With an unbounded queue, ThreadPoolExecutor never grows past its core size,
                    // so at most 5 listing pages are fetched at once.
                    int maxConnection = 5;
                    ThreadPoolExecutor threadPool = new ThreadPoolExecutor(maxConnection, Integer.MAX_VALUE, 2, TimeUnit.MINUTES, new LinkedBlockingQueue());

                    Element pageBody = Jsoup.parse(content).body();
                    Element pageList = pageBody.getElementById("page");
                    // The number of option elements under id page gives how many listing pages to
                    // visit.
                    int totalPage = pageList.getElementsByTag("option").size();
                    Elements totalPageTxts = pageBody.getElementsByClass("pic_download");
                    // The total is the text after the last " of " or " / ", e.g. "Page 3 of 45"
                    // gives "45". If it does not parse, totalPages stays 0 and the workers show
                    // the raw text instead.
                    final String pageCountText = totalPageTxts.first().ownText().replaceAll(".* of ", "").replaceAll(".* / ", "");

                    try {
                        totalPages = Integer.valueOf(pageCountText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pageNumView.setText(loadedPages.size() + "/" + totalPages);
                        }
                    });

                    // Page 1 reuses the already-parsed body, and each later page is fetched by its
                    // worker.
                    for (int i = 1; i <= totalPage; i++) {
                        // Replaces the trailing number and .html of the chapter URL with the page
                        // number, so .../c001/1.html becomes .../c001/3.html for i = 3.
                        final String tmpUrl = mainUrl.replaceAll("\\d+\\.html", "") + i + ".html";
                        final Element body = pageBody;

                        final int pageNum = i;
                        threadPool.execute(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    // Tries each listing page up to 3 times, using a different
                                    // request method on each attempt. The batch is kept only if it
                                    // parses cleanly and its first image is reachable. Errors
                                    // inside a worker are swallowed, so that listing page simply
                                    // contributes no pages.
                                    Elements list = body.getElementsByClass("pic_box");
                                    for (int iTry = 0; iTry < 3; iTry++) {
                                        List<MangaInfo.PageInfo> tmpPages = new ArrayList<MangaInfo.PageInfo>();

                                        if (pageNum > 1) {
                                            String html;
                                            if (iTry == 0) {
                                                html = new ApiRequest(tmpUrl).fetch(true);
                                            } else if (iTry == 1) {
                                                html = new ApiRequest(tmpUrl).fetchFallback(false);
                                            } else {
                                                html = new ApiRequest(tmpUrl).fetchDefault();
                                            }
                                            Element mainPart = Jsoup.parse(html).body();
                                            list = mainPart.getElementsByClass("pic_box");
                                        }

                                        String prevUrl = "";
                                        // Indices assume ten images per listing page, so page 3
                                        // starts at 21; onPagesLoaded sorts by this index.
                                        int firstIndex = (pageNum - 1) * 10 + 1;
                                        for (Element item : list) {
                                            MangaInfo.ChapterEntry chapterItem = mangaInfo.chapters.get(chapterIndex);
                                            String path = mangaInfo.title + "/" + chapterItem.title + "/" + firstIndex + ".jpg";
                                            String url = item.getElementsByTag("img").first().attr("src");

                                            path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");

                                            MangaInfo.PageInfo pItem = new MangaInfo.PageInfo();
                                            pItem.path = path;
                                            pItem.url = url;
                                            pItem.index = firstIndex;

                                            // One invalid URL, or a URL repeating the previous
                                            // one, rejects the whole batch for this attempt.
                                            if (!AppSettings.isValidImageUrl(url)) {
                                                tmpPages.clear();
                                                break;
                                            }
                                            if (prevUrl.equalsIgnoreCase(url)) {
                                                tmpPages.clear();
                                                break;
                                            }
                                            tmpPages.add(pItem);
                                            prevUrl = url;
                                            firstIndex++;
                                        }

                                        // Workers append to the shared result concurrently, so
                                        // additions lock on loadedPages.
                                        if (tmpPages.size() > 0 && AppSettings.isImageAvailable(tmpPages.get(0).url)) {
                                            synchronized (loadedPages) {
                                                loadedPages.addAll(tmpPages);
                                            }
                                            break;

                                        } else {
                                            // The first page is fetched again for the next attempt: fallback request first, then the default one
                                            if (pageNum == 1) {
                                                String html;
                                                if (iTry == 0) {
                                                    html = new ApiRequest(tmpUrl).fetchFallback(false);
                                                } else {
                                                    html = new ApiRequest(tmpUrl).fetchDefault();
                                                }
                                                Element mainPart = Jsoup.parse(html).body();
                                                list = mainPart.getElementsByClass("pic_box");
                                            }
                                        }
                                    }

                                    // Reports progress after each worker, whether or not its batch
                                    // was accepted, as count/total text.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            pageNumView.setText(loadedPages.size() + "/" + pageCountText);
                                        }
                                    });

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    // Waits up to 3 minutes. Workers still running afterwards keep adding to
                    // loadedPages, which is why onPagesLoaded merges under the same lock.
                    threadPool.shutdown();
                    threadPool.awaitTermination(3, TimeUnit.MINUTES);
                }

            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }

            return loadedPages;
        }

        /**
         * Runs on the UI thread. The result is added to the cleared pages list, sorted by index
         * and rendered. A failure shows a toast; a full set, e.g. 45 of 45, is saved into the
         * stored chapter, while a partial set is shown but not saved.
         */
        protected void onPagesLoaded(List<MangaInfo.PageInfo> loadedPages) {
            if (taskPages != pages) {
                return;
            }
            // workers still running after the wait add under this lock
            synchronized (loadedPages) {
                pages.addAll(loadedPages);
            }

            // Sorts ascending by page index by subtraction, which works for the small positive
            // indices assigned during the fetch.
            Comparator comparator = new Comparator<MangaInfo.PageInfo>() {
                @Override
                public int compare(MangaInfo.PageInfo item1, MangaInfo.PageInfo item2) {
                    return item1.index - item2.index;
                }
            };
            Collections.sort(pages, comparator);

            if (failed) {
                Toast.makeText(ChapterActivity.this, "Failed to load the chapter!", Toast.LENGTH_SHORT).show();
            } else if (pages.size() == totalPages) {
                MangaInfo loadedManga = MangaStorage.load(mangaInfo.title);
                loadedManga.chapters.get(chapterIndex).pages = pages;
                MangaStorage.save(loadedManga);
            }

            // Shows the final count against the expected total, then renders whatever pages were
            // collected, even after a failure.
            pageNumView.setText(pages.size() + "/" + totalPages);

            reloadContent();
        }
    }
}
