/*
 * Shows one chapter of a manga as generated HTML in a WebView, either as a vertical column of
 * images or as a horizontal strip of table cells, with a toolbar that hides itself and an optional
 * ad banner. loadChapter marks the chapter read and takes its page list from stored data. When
 * that list is empty or fails validation, it starts ChapterLoadTask, which scrapes the listing
 * page and its sub-pages on a thread pool and returns the sorted pages to refreshContent. The page
 * calls back through WebBridge, exposed to JavaScript as AndroidFunction, to change chapters,
 * handle taps and report scrolling. One Handler runs the delayed toolbar hide and the native
 * auto-scroll ticks, and shared state lives in the static AppStorage fields and
 * ChapterActivity.mangaInfo.
 */
package com.quavilia.german.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import com.quavilia.german.common.AppStorage;
import com.quavilia.german.common.ButtonTouchListener;
import com.quavilia.german.common.MangaInfo;
import com.quavilia.german.common.MangaStorage;
import com.quavilia.german.common.PageFetcher;
import com.quavilia.manga_reader.R;
import com.mopub.mobileads.MoPubView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ChapterActivity extends Activity {
    private WebView webView;
    private ImageButton lockButton;
    private ImageButton readModeButton;
    private ImageButton refreshButton;
    private ImageButton autoScrollButton;
    private ImageButton gotoTopButton;
    private TextView chapterNameText;
    private TextView pageNumText;
    private ImageButton backButton;
    private LinearLayout toolbarLayout;
    private ImageButton closeAdButton;
    private ProgressBar progressBar;
    /**
     * Pages of the current chapter in display order. The list object comes from the stored manga
     * copy, and ChapterLoadTask clears and refills this same object before it is rendered.
     */
    private List<MangaInfo.PageInfo> pageList;
    private MoPubView adView;
    /**
     * Milliseconds the toolbar stays up after the last interaction. Each reset removes the pending
     * hideToolbarRunnable before posting it again, so only one hide is queued.
     */
    private int hideDelay = 5000;
    /**
     * Created while the activity is constructed, so it posts to the main thread; both the toolbar
     * hide and the auto-scroll ticks run through it.
     */
    private Handler handler = new Handler();
    private boolean toolbarVisible = true;
    /**
     * Static, so its value outlives this instance. When it is null at creation, restoreState reads
     * it back from the saved bundle.
     */
    public static MangaInfo mangaInfo;
    /**
     * Position in mangaInfo.chapters. WebBridge.nextChapter moves to the lower index and
     * previousChapter to the higher one, and the HTML buttons follow the same rule.
     */
    private int chapterIndex = 0;
    /**
     * The loader started most recently. applyPages compares itself against this field and drops
     * results from any task that was replaced.
     */
    private ChapterLoadTask chapterLoadTask;
    /**
     * Stays false until the WebView finishes its first page, the empty toolbar-only page. Scroll
     * restore and auto-scroll start only on later finishes.
     */
    private boolean pageLoaded = false;
    /**
     * Scroll offsets kept as fractions of the content height, for both axes. They are applied once
     * after the next rendered page finishes, then reset to zero. Example: scrollY 3000 on a
     * content height of 6000 saves 0.5.
     */
    private float savedScrollX = 0;
    private float savedScrollY = 0;
    private RangeSliderView speedSlider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passes the saved source name to AppExecutors, lower-cased, before the views or the
        // chapter are set up. A missing preference falls back to the default string given here.
        AppExecutors.setSource(
                this,
                getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase()
        );

        // Registers this instance in shared static storage. onResume repeats the step, so
        // returning to this screen registers it again.
        AppStorage.currentActivity = this;

        setContentView(R.layout.activity_chapter);
        // Binds every view and loads the placeholder page. It must run before loadChapter,
        // restoreState's scroll values or the ad setup touch the views.
        initViews();

        // With the static mangaInfo gone, the manga, storage paths, scroll fractions and ad flag
        // are rebuilt from the bundle before loadChapter reads them.
        if (mangaInfo == null) {
            restoreState(savedInstanceState);
        }

        if (!AppStorage.adsRemoved) {
            adView = (MoPubView) findViewById(R.id.adView);
            // Tablets get the larger ad unit id, other devices the standard one.
            if (AppStorage.isTablet(this)) {
                adView.setAdUnitId(AppStorage.adUnitIdLarge);
            } else {
                adView.setAdUnitId(AppStorage.adUnitId);
            }
            adView.loadAd();
        } else {
            // With ads removed, both the banner and its close button are taken out of the layout.
            // adView stays null, which is why later ad calls check it.
            findViewById(R.id.adView).setVisibility(View.GONE);
            findViewById(R.id.btnClose).setVisibility(View.GONE);
        }

        // A saved bundle takes precedence over the launching intent. Both fall back to chapter 0.
        chapterIndex = savedInstanceState != null ? savedInstanceState.getInt("iPosChapter", 0) : getIntent().getIntExtra("iPosChapter", 0);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // gotoTop treats the button rotation as state. A rotation of 180 in vertical mode (0) and
        // 90 in horizontal mode mean "jump to the end", so these are the starting values.
        if (AppStorage.getReadMode(this) == 0) {
            readModeButton.setImageResource(R.drawable.top_bottom);
            gotoTopButton.setRotation(180);
        } else {
            readModeButton.setImageResource(R.drawable.left_right);
            gotoTopButton.setRotation(90);
        }

        // From Android M on, reading storage needs a runtime grant. The early return defers
        // loadChapter until onRequestPermissionsResult reports a grant for request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                return;
            }
        }

        loadChapter();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // Only a granted first result loads the chapter. On denial a toast is shown and no
                // chapter is loaded.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadChapter();
                } else {
                    Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Static values are saved alongside the instance state so restoreState can rebuild them
        // when the static fields come back null.
        savedInstanceState.putSerializable("MangaInfo", ChapterActivity.mangaInfo);
        savedInstanceState.putString("COVER_PATH", AppStorage.coverPath);
        savedInstanceState.putString("STORE_PATH", AppStorage.storePath);
        // Scroll is stored relative to the content height, so it maps onto a page re-laid out at a
        // different size.
        savedInstanceState.putFloat("ScrollPosX", (float) webView.getScrollX() / webView.getContentHeight());
        savedInstanceState.putFloat("ScrollPosY", (float) webView.getScrollY() / webView.getContentHeight());
        savedInstanceState.putBoolean("DisableAds", AppStorage.adsRemoved);
        savedInstanceState.putInt("iPosChapter", chapterIndex);
    }

    /**
     * Reads back everything onSaveInstanceState wrote. A null bundle leaves all fields untouched.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            ChapterActivity.mangaInfo = (MangaInfo)savedInstanceState.getSerializable("MangaInfo");
            AppStorage.coverPath = savedInstanceState.getString("COVER_PATH");
            AppStorage.storePath = savedInstanceState.getString("STORE_PATH");
            savedScrollX = savedInstanceState.getFloat("ScrollPosX", 0);
            savedScrollY = savedInstanceState.getFloat("ScrollPosY", 0);
            AppStorage.adsRemoved = savedInstanceState.getBoolean("DisableAds", false);
            chapterIndex = savedInstanceState.getInt("iPosChapter", 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers pauses JavaScript timers for every WebView in the process, which also stops
        // the in-page long-press scroll. onResume resumes them, and ad auto-refresh is toggled
        // alongside.
        webView.pauseTimers();
        if (adView != null) {
            adView.setAutorefreshEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        // Set before super.onResume so the shared reference is current as soon as resumption
        // begins.
        AppStorage.currentActivity = this;
        super.onResume();
        webView.resumeTimers();
        if (adView != null) {
            adView.setAutorefreshEnabled(true);
        }
        // Applies the stored orientation lock each time, so a lock changed elsewhere takes effect
        // on return.
        setRequestedOrientation(AppStorage.getOrientationLock(this));
    }

    /**
     * Shows the chapter at chapterIndex. It updates the title, persists the read flag, cleans up
     * cached chapters in the background when caching is on and remembers the last chapter. It then
     * renders stored pages or starts ChapterLoadTask, and finally shows the toolbar with a pending
     * hide.
     */
    private void loadChapter() {
        progressBar.setVisibility(View.VISIBLE);
        chapterNameText.setText(mangaInfo.chapters.get(chapterIndex).title);

        // Cached pages are cleared first, before the page list for this chapter is read.
        AppStorage.clearPageCache(this);

        // The page list comes from the stored copy, not from the in-memory mangaInfo. The read
        // flag is saved at once, so it persists even if loading later fails.
        MangaInfo mangaInfoStored = MangaStorage.loadManga(mangaInfo.title);
        pageList = mangaInfoStored.chapters.get(chapterIndex).pages;
        mangaInfoStored.chapters.get(chapterIndex).read = true;
        MangaStorage.saveManga(mangaInfoStored);

        // Deletes stored files of every other chapter already marked read, then records the
        // manga's folder size. File work runs on a plain thread, and in-memory changes are posted
        // to the UI thread.
        if (AppStorage.isCacheEnabled(this)) {
            final String currentTitle = mangaInfo.chapters.get(chapterIndex).title;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (MangaInfo.ChapterInfo chapter : mangaInfo.chapters) {
                            if (chapter.read && !chapter.title.equalsIgnoreCase(currentTitle)) {
                                // Removes every run of characters outside the allowed set: word
                                // characters, digits, underscore, slash, dot, hyphen and two extra
                                // letter ranges. fetchPageList builds local file names with the
                                // same pattern.
                                String contentPath = (AppStorage.storePath + "/" + mangaInfo.title + "/" + chapter.title).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+","");
                                File contentDir = new File(contentPath);
                                try {
                                    // A directory is deleted only when its canonical path starts
                                    // with the canonical store root plus a separator. A title that
                                    // resolves outside the store, or to a sibling folder whose
                                    // name merely begins with the root's name, is skipped.
                                    String storeRoot = new File(AppStorage.storePath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+","")).getCanonicalPath() + File.separator;
                                    if (contentDir.getCanonicalPath().startsWith(storeRoot)) {
                                        org.apache.commons.io.FileUtils.deleteDirectory(contentDir);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        String latestChapterChecksum = "";
                        try {
                            String latestChapterPath = (AppStorage.storePath + "/" + mangaInfo.title).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+","");
                            File latestChapterDir = new File(latestChapterPath);
                            // A missing folder counts as 0 bytes. byteCountToDisplaySize rounds
                            // down to whole units, so 1536 bytes is shown as "1 KB".
                            long checkSum = latestChapterDir.exists() ? org.apache.commons.io.FileUtils.sizeOfDirectory(latestChapterDir) : 0;
                            latestChapterChecksum = org.apache.commons.io.FileUtils.byteCountToDisplaySize(checkSum);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        final String storageSize = latestChapterChecksum;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // mangaInfo is reloaded and changed here on the UI thread.
                                    // Chapters whose files were just removed get their page counts
                                    // reset and their lists emptied, so they load from the network
                                    // next time.
                                    mangaInfo = AppStorage.reloadManga(mangaInfo);

                                    for (MangaInfo.ChapterInfo chapter : mangaInfo.chapters) {
                                        if (chapter.read && !chapter.title.equalsIgnoreCase(currentTitle)) {
                                            chapter.totalPages = 0;
                                            chapter.downloadedPages = 0;
                                            chapter.pages.clear();
                                        }
                                    }

                                    mangaInfo.storageSize = storageSize;
                                    MangaStorage.saveManga(mangaInfo);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        // Remembers the last opened chapter title, keyed by manga title.
        SharedPreferences sharedPreferences =
                getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE);
        Editor edit = sharedPreferences.edit();
        edit.putString(mangaInfo.title, mangaInfo.chapters.get(chapterIndex).title);
        edit.apply();

        // Shows "n/n" for a stored list and "0/0" for an empty one until the loader posts
        // progress.
        pageNumText.setText(pageList.size() + "/" + pageList.size());
        progressBar.setVisibility(View.VISIBLE);
        // A stored list is discarded if any image URL fails AppStorage.isUrlValid or repeats the
        // one before it, ignoring case. Example: URLs a, b, b clear the list at the third page,
        // which forces a fresh fetch.
        if (pageList.size() > 0) {
            String lastHref = "";
            for (MangaInfo.PageInfo pageInfo : pageList) {
                if (!AppStorage.isUrlValid(pageInfo.imageUrl)) {
                    pageList.clear();
                    break;
                }
                String href = pageInfo.imageUrl;
                if (lastHref.equalsIgnoreCase(href)) {
                    pageList.clear();
                    break;
                }
                lastHref = href;
            }
        }
        if (pageList.size() == 0) {
            chapterLoadTask = new ChapterLoadTask();
            // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks instead of
            // waiting in the serial queue.
            chapterLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{mangaInfo.chapters.get(chapterIndex).url});
        } else {
            refreshContent();
        }
        showToolbarAnimated();
        handler.postDelayed(hideToolbarRunnable, hideDelay);
    }

    /**
     * Binds views, restores the stored speed, lock, auto-scroll and read-mode states into the
     * controls, and configures the WebView. It ends by loading the placeholder page whose finish
     * sets pageLoaded.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("ResultOfMethodCallIgnored")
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
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        speedSlider = (RangeSliderView) findViewById(R.id.sliderSpeed);

        // The stored index is 0-based and the speed is 1-based. Index 0 gives 1 pixel per 10 ms
        // tick.
        scrollSpeed = AppStorage.getSpeedIndex(this) + 1;
        speedSlider.setInitialIndex(scrollSpeed - 1);
        speedSlider.setOnSlideListener(new RangeSliderView.OnSlideListener() {
            @Override
            public void onSlide(int index) {
                // Each slide saves the new index and restarts the hide timer, so the toolbar stays
                // up while the user adjusts it.
                scrollSpeed = index + 1;
                AppStorage.setSpeedIndex(getBaseContext(), index);
                handler.removeCallbacks(hideToolbarRunnable);
                handler.postDelayed(hideToolbarRunnable, hideDelay);
            }
        });

        backButton.setOnTouchListener(new ButtonTouchListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChapterActivity.this.onBackPressed();
            }
        });

        // Both sensor-landscape and sensor-portrait count as locked. Any other stored value shows
        // the unlocked icon.
        switch (AppStorage.getOrientationLock(this)) {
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

        if (AppStorage.isAutoScroll(this)) {
            autoScrollButton.setImageResource(R.drawable.autoscroll_on);
            speedSlider.setVisibility(View.VISIBLE);
        } else {
            autoScrollButton.setImageResource(R.drawable.autoscroll_off);
            speedSlider.setVisibility(View.INVISIBLE);
        }
        // Horizontal mode hides the auto-scroll controls, because autoScrollRunnable only scrolls
        // vertically.
        if (AppStorage.getReadMode(this) != 0) {
            autoScrollButton.setVisibility(View.INVISIBLE);
            speedSlider.setVisibility(View.INVISIBLE);
        }

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the generated pages' handlers and for calls into WebBridge.
        webSettings.setJavaScriptEnabled(true);
        // Built-in zoom enables pinch zoom and the zoomIn/zoomOut calls in WebBridge. Whether the
        // on-screen zoom buttons show is a user preference.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(AppStorage.isZoomControlsEnabled(this));
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36");
        webSettings.setSupportZoom(true);

        WebBridge webBridge = new WebBridge(this);
        // The name must match window.AndroidFunction, which every generated page calls.
        webView.addJavascriptInterface(webBridge, "AndroidFunction");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, String url) {
                // The first finished page is the empty placeholder page
                if (!pageLoaded) {
                    pageLoaded = true;
                } else {
                    // The restore waits 100 ms so the new content height is available. Example: a
                    // saved 0.5 on a content height of 8000 scrolls to 4000. The fractions are
                    // zeroed so the restore happens only once.
                    if (savedScrollX > 0 || savedScrollY > 0) {
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int scrollX = (int) (savedScrollX * webView.getContentHeight());
                                int scrollY = (int) (savedScrollY * webView.getContentHeight());
                                savedScrollX = 0;
                                savedScrollY = 0;
                                webView.scrollTo(scrollX, scrollY);
                            }
                        }, 100);
                    }

                    if (AppStorage.getReadMode(getApplicationContext()) == 0
                            && AppStorage.isAutoScroll(getApplicationContext())) {
                        try {
                            // Removing first keeps a single chain of ticks running, even when
                            // pages finish loading repeatedly.
                            handler.removeCallbacks(autoScrollRunnable);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        handler.postDelayed(autoScrollRunnable, 100);
                    }
                }
            }
        });

        loadToolbarOnlyHtml();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the self-reposting auto-scroll chain so it no longer touches the WebView, then
        // releases the ad view.
        handler.removeCallbacks(autoScrollRunnable);
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Toggles the orientation lock. A locked screen becomes free sensor rotation, and an unlocked
     * one is locked to its current orientation. The sensor variants still allow a 180-degree flip.
     * The result is applied immediately and the hide timer restarts.
     */
    public void lockScreen(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        switch (AppStorage.getOrientationLock(this)) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                lockButton.setImageResource(R.drawable.unlock);
                AppStorage.setOrientationLock(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                lockButton.setImageResource(R.drawable.unlock);
                AppStorage.setOrientationLock(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            default:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    AppStorage.setOrientationLock(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    AppStorage.setOrientationLock(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                lockButton.setImageResource(R.drawable.lock);
                break;
        }
        setRequestedOrientation(AppStorage.getOrientationLock(this));

        handler.removeCallbacks(hideToolbarRunnable);
        handler.postDelayed(hideToolbarRunnable, hideDelay);
    }

    /**
     * Switches between vertical (0) and horizontal (1) reading. Leaving vertical stops
     * auto-scroll. The go-to arrow is re-aimed from the current offset against half the content
     * height, and the page is rebuilt in the new layout.
     */
    public void changeMode(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        if (AppStorage.getReadMode(this) == 0) {
            AppStorage.setReadMode(this, 1);
            readModeButton.setImageResource(R.drawable.left_right);
            handler.removeCallbacks(autoScrollRunnable);
            autoScrollButton.setVisibility(View.INVISIBLE);
            speedSlider.setVisibility(View.INVISIBLE);
            if (webView.getScrollX() > 0 && webView.getScrollX() > (webView.getContentHeight() / 2)) {
                gotoTopButton.setRotation(-90);
            } else {
                gotoTopButton.setRotation(90);
            }
        } else {
            AppStorage.setReadMode(this, 0);
            readModeButton.setImageResource(R.drawable.top_bottom);
            autoScrollButton.setVisibility(View.VISIBLE);
            if (webView.getScrollY() > 0 && webView.getScrollY() > (webView.getContentHeight() / 2)) {
                gotoTopButton.setRotation(0);
            } else {
                gotoTopButton.setRotation(180);
            }
        }
        refreshContent();
    }

    public void refreshData(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        // Saves the position as fractions before rebuilding, so onPageFinished puts the reader
        // back at the same place on the new page.
        savedScrollX = (float) webView.getScrollX() / webView.getContentHeight();
        savedScrollY = (float) webView.getScrollY() / webView.getContentHeight();
        refreshContent();
    }

    public void autoAction(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        // Turning auto-scroll on starts the ticks after 100 ms and restarts the hide timer.
        // Turning it off removes the pending tick, which ends the chain.
        if (AppStorage.isAutoScroll(this)) {
            AppStorage.setAutoScroll(this, false);
            autoScrollButton.setImageResource(R.drawable.autoscroll_off);
            speedSlider.setVisibility(View.INVISIBLE);
            try {
                handler.removeCallbacks(autoScrollRunnable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AppStorage.setAutoScroll(this, true);
            autoScrollButton.setImageResource(R.drawable.autoscroll_on);
            speedSlider.setVisibility(View.VISIBLE);
            handler.postDelayed(autoScrollRunnable, 100);
            handler.removeCallbacks(hideToolbarRunnable);
            handler.postDelayed(hideToolbarRunnable, hideDelay);
        }
    }

    /**
     * The button's rotation decides the direction. At 180 (vertical) or 90 (horizontal) it jumps
     * to the end of the document. Otherwise it animates back to the start over 400 ms through the
     * WebView's scrollY or scrollX property.
     */
    public void gotoTop(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        int readMode = AppStorage.getReadMode(this);
        webView.computeScroll();
        if (readMode == 0) {
            if (gotoTopButton.getRotation() >= 180) {
                // The jump runs in page JavaScript, where document.body gives the full scroll
                // size. evaluateJavascript exists from KitKat on; older versions run the same
                // script through a javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("window.scrollTo(0, document.body.scrollHeight);", null);
                } else {
                    webView.loadUrl("javascript:window.scrollTo(0, document.body.scrollHeight);");
                }
            } else {
                ObjectAnimator animation = ObjectAnimator.ofInt(
                        webView, "scrollY", webView.getScrollY(), 0);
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
                ObjectAnimator animation = ObjectAnimator.ofInt(
                        webView, "scrollX", webView.getScrollX(), 0);
                animation.setDuration(400);
                animation.start();
            }
        }
    }

    /**
     * Rebuilds the page for the current read mode. The progress bar is hidden as soon as the HTML
     * is handed to the WebView, not when the images finish loading.
     */
    private void refreshContent() {
        if (AppStorage.getReadMode(this) == 0) {
            buildVerticalHtml();
        } else {
            buildHorizontalHtml();
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds a page with one full-width image per page, stacked top to bottom. Chapter buttons sit
     * above and below the images, and touch and scroll handlers feed back into WebBridge.
     */
    private void buildVerticalHtml() {
        int itemNum = 0;
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head>\n");
        sb.append("<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n");
        sb.append("<style>\n");
        sb.append(" body {\n");
        sb.append("    background-color:transparent;\n");
        sb.append("    margin: 0;\n");
        sb.append("    padding: 0;\n");
        sb.append(" }\n");
        sb.append(" img {\n");
        // The loading animation shows as each image's background until the image draws over it.
        // The minimum size keeps it visible while the image is still empty.
        sb.append("    background: url(file:///android_asset/loading_gif.gif) no-repeat;\n");
        sb.append("    min-width: 150px;\n");
        sb.append("    min-height: 40px;\n");
        sb.append("    display: block;\n");
        sb.append("    width: 100%;\n");
        sb.append("    margin-bottom: 5px;\n");
        sb.append("    border: none;\n");
        sb.append(" }\n");
        sb.append(" button {\n");
        sb.append("    background-color: #808080;\n");
        sb.append("    display: block;\n");
        sb.append("    width: 100%;\n");
        sb.append("    height: 8vh;\n");
        sb.append("    border: none;\n");
        sb.append("    border-radius: 4px;\n");
        sb.append("    font-size:26sp;\n");
        sb.append("    color: #FFFFFF;\n");
        sb.append(" }\n");
        sb.append("</style>\n");
        sb.append("<script type=\"text/javascript\">\n");
        // timer and interval implement a long press. After 500 ms of holding, the page scrolls 1
        // px every 10 ms until touchend, touchmove or touchcancel clears them.
        sb.append(" var timer = null;\n");
        sb.append(" var interval = null;\n");
        sb.append("    function previousChap() {\n");
        sb.append("        window.AndroidFunction.previousChapter();\n");
        sb.append("    }\n");
        sb.append("    function nextChap() {\n");
        sb.append("        window.AndroidFunction.nextChapter();\n");
        sb.append("    }\n");
        sb.append("    function showTool() {\n");
        sb.append("        window.AndroidFunction.showToolbar();\n");
        sb.append("    }\n");
        // A failed image is replaced by the bundled placeholder. onerror is cleared first, so a
        // failing placeholder cannot trigger the handler again.
        sb.append("    function reloadImg(pThis) {\n");
        sb.append("        pThis.onerror = null;\n");
        sb.append("        pThis.src = 'file:///android_asset/placeholder.png';\n");
        sb.append("    }\n");
        // The next-chapter button is revealed on onload, which fires after the page's images have
        // loaded, so it stays hidden while the chapter is still loading.
        sb.append("    function showBottom() {\n");
        sb.append("        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n");
        sb.append("    }\n");
        sb.append("    function touchstart() {\n");
        sb.append("        if (timer != null) { clearTimeout(timer); timer = null; }\n");
        sb.append("        if (interval != null) { clearInterval(interval); interval = null; }\n");
        sb.append("        timer = setTimeout(function(){ interval = setInterval(function(){ window.scrollBy(0, 1); }, 10); }, 500);\n");
        sb.append("    }\n");
        sb.append("    function touchend() {\n");
        sb.append("        if (timer != null) {\n");
        sb.append("            clearTimeout(timer); timer = null;\n");
        sb.append("            if (interval != null) { clearInterval(interval); interval = null; }\n");
        sb.append("        }\n");
        sb.append("    }\n");
        // Every scroll is reported to WebBridge.onScroll, which re-aims the go-to arrow.
        sb.append("    function scroll() {\n");
        sb.append("        window.AndroidFunction.onScroll();\n");
        sb.append("    }\n");
        sb.append(" document.addEventListener('scroll',scroll, false);\n");
        sb.append(" document.addEventListener('touchstart',touchstart, false);\n");
        sb.append(" document.addEventListener('touchend',touchend, false);\n");
        sb.append(" document.addEventListener('touchmove',touchend, false);\n");
        sb.append(" document.addEventListener('touchcancel',touchend, false);\n");
        sb.append("</script>\n");
        sb.append("</head>\n");
        sb.append("<body onClick=\"showTool()\" onload=\"showBottom()\">\n");
        // A higher index exists, so the previous-chapter button goes above the first image.
        if (chapterIndex < mangaInfo.chapters.size() - 1) {
            sb.append("<button type=\"button\" onClick=\"previousChap()\">&#8679;</button>\n");
        }
        for (MangaInfo.PageInfo pageInfo : pageList) {
            itemNum++;
            String imageUrl = pageInfo.imageUrl;
            // A locally stored copy is preferred when resolveLocalImage finds one. Otherwise the
            // remote URL is used.
            String localImagePath = AppStorage.resolveLocalImage(pageInfo.fileName, AppStorage.storePath);
            String source = localImagePath != null ? "file:///" + localImagePath : imageUrl;
            // The source is escaped because it goes inside a double-quoted attribute. Ids run
            // img-1, img-2 and so on in list order.
            sb.append("<img id=\"img-" + itemNum).append("\" src=\"").append(escapeAttribute(source)).append("\" onerror=\"reloadImg(this)\">");
        }
        if (chapterIndex > 0) {
            sb.append("<button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8681;</button>\n");
        }
        // Pads the end of the page: 90 px on tablets, 50 px otherwise.
        if (AppStorage.isTablet(this)) {
            sb.append("<div style='display:block;height:90px'></div>");
        } else {
            sb.append("<div style='display:block;height:50px'></div>");
        }
        sb.append("</body></html>");
        webView.loadDataWithBaseURL("", sb.toString(), "text/html", "UTF-8", "");
    }

    /**
     * Builds a one-row table with one cell per page, read left to right. The first time this
     * layout is used, the guide overlay is shown and a flag is stored so it appears only once.
     */
    private void buildHorizontalHtml() {
        int itemNum = 0;
        SharedPreferences sharedPreferences = getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE);
        if (!sharedPreferences.getBoolean("GUIDE", false)) {
            showGuide();
            Editor edit = sharedPreferences.edit();
            edit.putBoolean("GUIDE", true);
            edit.apply();
        }

        StringBuilder sb = new StringBuilder();
        sb.append("<html><head>\n");
        sb.append("<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n");
        sb.append("<style>\n");
        sb.append(" body {\n");
        sb.append("    background-color:transparent;\n");
        sb.append("    margin: 0;\n");
        sb.append("    padding: 0;\n");
        sb.append(" }\n");
        sb.append(" table {\n");
        sb.append("    border: none;\n");
        sb.append("    margin: 0;\n");
        sb.append("    padding: 0;\n");
        sb.append(" }\n");
        sb.append(" td {\n");
        sb.append("    valign: middle;\n");
        sb.append("    white-space: nowrap;\n");
        // Each cell is made the full view height. KitKat and later use the vh unit; older versions
        // get a pixel height computed in density-independent pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            sb.append("    height: 100vh;\n");
        } else {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Example: a view not yet laid out reports height 0. On a 1920 px screen with a 72 px
            // status bar at density 3, the fallback gives (1920 - 72) / 3 = 616.
            int height = (int) (webView.getHeight() / metrics.density);
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int result = 0;
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            } else {
                result = 24;
            }
            // Fall back to the screen height minus the status bar before the view is laid out
            if (height == 0) {
                height = (int) ((metrics.heightPixels - result) / metrics.density);
            }
            sb.append("    height: " + height + "px;\n");
        }
        sb.append(" }\n");
        sb.append(" img {\n");
        sb.append("    background: url(file:///android_asset/loading_gif.gif) no-repeat;\n");
        sb.append("    min-width: 150px;\n");
        sb.append("    min-height: 40px;\n");
        sb.append("    margin-right: 5px;\n");
        sb.append("    border: none;\n");
        // Each image is capped to the viewport, so a whole page fits in one screen.
        sb.append("    max-width: 100vw;\n");
        sb.append("    max-height: 100vh;\n");
        sb.append(" }\n");
        sb.append(" button {\n");
        sb.append("    background-color: #808080;\n");
        sb.append("    height: 100%;\n");
        sb.append("    width: 100%;\n");
        sb.append("    border: none;\n");
        sb.append("    border-radius: 4px;\n");
        sb.append("    font-size:26sp;\n");
        sb.append("    color: #FFFFFF;\n");
        sb.append(" }\n");
        sb.append("</style>\n");
        sb.append("<script type=\"text/javascript\">\n");
        sb.append("    function previousChap() {\n");
        sb.append("        window.AndroidFunction.previousChapter();\n");
        sb.append("    }\n");
        sb.append("    function nextChap() {\n");
        sb.append("        window.AndroidFunction.nextChapter();\n");
        sb.append("    }\n");
        sb.append("    function showTool() {\n");
        // Tap navigation: a tap in the right third scrolls to the first cell starting more than 10
        // px past the current offset. A tap in the left third goes back one or two cells,
        // depending on how far the current cell is already aligned. Middle taps, or taps with no
        // later cell, reach showToolbar.
        sb.append("        var width = window.innerWidth || document.documentElement.clientWidth || document.body.clientWidth;\n");
        sb.append("        var imgs = document.getElementsByTagName('td');\n");
        sb.append("        for (var i = 0; i < imgs.length; i++) {\n");
        sb.append("            if (document.body.scrollLeft+10 < imgs[i].offsetLeft) {\n");
        sb.append("                if (event.clientX > width*2/3) {\n");
        sb.append("                    window.scrollTo(imgs[i].offsetLeft,0);\n");
        sb.append("                    return;\n");
        sb.append("                } else if (event.clientX < width/3) {\n");
        sb.append("                    if (i > 0 && document.body.scrollLeft-10 >= imgs[i-1].offsetLeft) {\n");
        sb.append("                        window.scrollTo(imgs[i-1].offsetLeft,0);\n");
        sb.append("                    } else {\n");
        sb.append("                        window.scrollTo(imgs[Math.max(i-2, 0)].offsetLeft,0);\n");
        sb.append("                    }\n");
        sb.append("                    return;\n");
        sb.append("                }\n");
        sb.append("            }\n");
        sb.append("        }\n");
        sb.append("        window.AndroidFunction.showToolbar();\n");
        sb.append("    }\n");
        sb.append("    function reloadImg(pThis) {\n");
        sb.append("        pThis.onerror = null;\n");
        sb.append("        pThis.src = 'file:///android_asset/placeholder.png';\n");
        sb.append("    }\n");
        sb.append("    function showBottom() {\n");
        sb.append("        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n");
        sb.append("    }\n");
        sb.append("    function scroll() {\n");
        sb.append("        window.AndroidFunction.onScroll();\n");
        sb.append("    }\n");
        sb.append(" document.addEventListener('scroll',scroll, false);\n");
        sb.append("</script>\n");
        sb.append("</head>\n");
        sb.append("<body onClick=\"showTool()\" onload=\"showBottom()\">\n");
        // white-space: nowrap keeps every cell on one row, so the strip scrolls horizontally.
        sb.append("<table><tr>\n");
        if (chapterIndex < mangaInfo.chapters.size() - 1) {
            // The previous-chapter button takes a narrow left cell 8vw wide; the next-chapter
            // button mirrors it on the right.
            sb.append("<td style='width:8vw'><button type=\"button\" onClick=\"previousChap()\">&#8678;</button></td>\n");
        }
        for (MangaInfo.PageInfo pageInfo : pageList) {
            itemNum++;
            String imageUrl = pageInfo.imageUrl;
            String localImagePath = AppStorage.resolveLocalImage(pageInfo.fileName, AppStorage.storePath);
            String source = localImagePath != null ? "file:///" + localImagePath : imageUrl;
            sb.append("<td>\n");
            sb.append("<img id='img-" + itemNum).append("' src=\"").append(escapeAttribute(source)).append("\" onerror=\"reloadImg(this)\">");
            sb.append("</td>\n");
        }
        if (chapterIndex > 0) {
            sb.append("<td style='width:8vw'><button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8680;</button></td>\n");
        }
        sb.append("</tr></table>\n");
        sb.append("</body></html>");
        webView.loadDataWithBaseURL("", sb.toString(), "text/html", "UTF-8", "");
    }

    /**
     * Makes a string fit inside a quoted HTML attribute by replacing the five markup characters
     * with entities. Example: a"b<c becomes a&quot;b&lt;c. Null passes through as null.
     */
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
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
     * Loads an empty transparent page whose only behaviour is a click that reaches showToolbar. It
     * is used at startup and before each chapter switch, so old images disappear while the new
     * chapter loads.
     */
    private void loadToolbarOnlyHtml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head>\n");
        sb.append("<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n");
        sb.append("<style>\n");
        sb.append(" body {\n");
        sb.append("    background-color:transparent;\n");
        sb.append("    margin: 0;\n");
        sb.append("    padding: 0;\n");
        sb.append("    width: 100%;\n");
        sb.append("    height: 100%;\n");
        sb.append(" }\n");
        sb.append("</style>\n");
        sb.append("<script type=\"text/javascript\">\n");
        sb.append("    function showTool() {\n");
        sb.append("        window.AndroidFunction.showToolbar();\n");
        sb.append("    }\n");
        sb.append("</script>\n");
        sb.append("</head>\n");
        sb.append("<body onClick=\"showTool()\">\n");
        sb.append("</body></html>");
        webView.loadDataWithBaseURL("", sb.toString(), "text/html", "UTF-8", "");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Stops ad refresh and removes the banner from the layout. The close button is hidden even
     * when no ad view exists.
     */
    public void hideAdView(View v) {
        if (adView != null) {
            adView.setAutorefreshEnabled(false);
            adView.setVisibility(View.GONE);
        }
        closeAdButton.setVisibility(View.GONE);
    }

    /**
     * Brings the banner back with refresh on. WebBridge calls this on every chapter change, so a
     * closed ad returns.
     */
    public void showAdView(View v) {
        if (adView != null) {
            adView.setAutorefreshEnabled(true);
            adView.setVisibility(View.VISIBLE);
            closeAdButton.setVisibility(View.VISIBLE);
        }
    }

    public void showGuide() {
        LinearLayout guide = (LinearLayout)findViewById(R.id.guide);
        guide.setVisibility(View.VISIBLE);
    }

    public void hideGuide(View v) {
        LinearLayout guide = (LinearLayout)findViewById(R.id.guide);
        guide.setVisibility(View.GONE);
    }

    /**
     * The toolbarVisible check makes a late or repeated post harmless once the toolbar is already
     * hidden.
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
     * Pixels moved per auto-scroll tick. It is set from the speed slider, 1 to the slider's top
     * index plus one.
     */
    private int scrollSpeed = 1;
    /**
     * Ticks every 10 ms and reposts itself until removeCallbacks. Speed 3 therefore scrolls about
     * 300 px per second.
     */
    private Runnable autoScrollRunnable = new Runnable() {
        public void run() {
            webView.scrollBy(0, scrollSpeed);
            handler.postDelayed(this, 10);
        }
    };

    /**
     * JavaScript calls these methods on a thread other than the UI thread. Any work on views or
     * activity state is therefore posted with runOnUiThread, and the tap flag is guarded by the
     * bridge's own lock.
     */
    public class WebBridge {
        /**
         * Created together with the bridge in initViews, so it posts to the main thread. It only
         * times the 200 ms tap window.
         */
        private Handler handler = new Handler();
        private Context context;
        /**
         * Set by the first tap and cleared either by a second tap within the window or by
         * toggleToolbarTask.
         */
        private Boolean tapPending = false;

        WebBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void nextChapter() {
            // Moves to the next chapter, at the lower index, and does nothing at index 0. It
            // clears the view with the placeholder, shows the title, reloads, resets scroll and
            // shows the ad again.
            ChapterActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (chapterIndex > 0) {
                        chapterIndex--;
                        loadToolbarOnlyHtml();
                        Toast.makeText(context, mangaInfo.chapters.get(chapterIndex).title, Toast.LENGTH_SHORT).show();
                        ChapterActivity.this.loadChapter();
                        webView.scrollTo(0,0);
                        showAdView(null);
                    }
                }
            });
        }

        @JavascriptInterface
        public void previousChapter() {
            ChapterActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // Mirror of nextChapter, moving to the higher index. It does nothing at the
                    // last chapter.
                    if (chapterIndex < mangaInfo.chapters.size() - 1) {
                        chapterIndex++;
                        loadToolbarOnlyHtml();
                        Toast.makeText(context, mangaInfo.chapters.get(chapterIndex).title, Toast.LENGTH_SHORT).show();
                        ChapterActivity.this.loadChapter();
                        webView.scrollTo(0,0);
                        showAdView(null);
                    }
                }
            });
        }

        // A second tap within 200 ms toggles the zoom instead of the toolbar
        @JavascriptInterface
        public synchronized void showToolbar() {
            // On the second tap the pending toolbar toggle is cancelled. zoomOut returns true when
            // it could zoom out, in which case five more steps push toward the minimum. Otherwise
            // the view is at its minimum and zooms in two steps.
            if(tapPending) {
                handler.removeCallbacks(toggleToolbarTask);
                tapPending = false;
                ChapterActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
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
                // The first tap only arms the window. The toolbar toggles 200 ms later unless a
                // second tap cancels it.
                tapPending = true;
                handler.postDelayed(toggleToolbarTask, 200);
            }
        }

        /**
         * Runs after the 200 ms window. The flag is re-checked under the bridge lock, so a second
         * tap that arrived just before this ran stops the toggle.
         */
        Runnable toggleToolbarTask = new Runnable() {
            public void run() {
                synchronized (WebBridge.this) {
                    if (!tapPending) {
                        return;
                    }
                    tapPending = false;
                }
                ChapterActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Showing the toolbar schedules its automatic hide. Hiding removes any
                        // pending hide, since there is nothing left to hide.
                        if (!toolbarVisible) {
                            showToolbarAnimated();
                            ChapterActivity.this.handler.removeCallbacks(hideToolbarRunnable);
                            ChapterActivity.this.handler.postDelayed(hideToolbarRunnable, hideDelay);
                        } else {
                            hideToolbar();
                            ChapterActivity.this.handler.removeCallbacks(hideToolbarRunnable);
                        }
                    }
                });
            }
        };

        @JavascriptInterface
        public void scrollWebTo(int x,int y) {
            webView.scrollTo(x, y);
        }

        /**
         * Re-aims the go-to arrow. Past half the content height it points back to the start (0
         * vertical, -90 horizontal); otherwise it points to the end. Example: with content height
         * 6000, scrollY 3100 sets rotation 0.
         */
        @JavascriptInterface
        public void onScroll() {
            ChapterActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (AppStorage.getReadMode(getApplicationContext()) == 0) {
                        if (webView.getScrollY() > 0 && webView.getScrollY() > (webView.getContentHeight() / 2)) {
                            gotoTopButton.setRotation(0);
                        } else {
                            gotoTopButton.setRotation(180);
                        }
                    } else {
                        if (webView.getScrollX() > 0 && webView.getScrollX() > (webView.getContentHeight() / 2)) {
                            gotoTopButton.setRotation(-90);
                        } else {
                            gotoTopButton.setRotation(90);
                        }
                    }
                }
            });
        }
    }

    /**
     * Slides the top bar and each side control back to their laid-out positions over 500 ms.
     */
    private void showToolbarAnimated() {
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
     * Slides the bar up by its own height and each side control right by its own width. Views that
     * are not yet measured report 0 and do not move.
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

    /**
     * Raw AsyncTask whose single parameter is a String array holding the chapter's listing URL. It
     * produces a list of pages, or null when the listing cannot be read.
     */
    @SuppressWarnings("unchecked")
    private class ChapterLoadTask extends AsyncTask {
        /**
         * Parsed from the listing's page-count text. It stays 0 when that text is not a number.
         */
        int totalPageCount = 0;
        /**
         * Captures the chapter index when loadChapter creates the task, so applyPages can tell
         * whether the reader has moved on.
         */
        int taskChapter = chapterIndex;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread, emptying the shared list before background work starts, so a
            // stored list that failed validation is never shown.
            pageList.clear();
        }

        @Override
        protected Object doInBackground(Object[] description) {
            return fetchPageList((String[]) description);
        }

        @Override
        protected void onPostExecute(Object pageList) {
            applyPages((List<MangaInfo.PageInfo>) pageList);
        }

        /**
         * Filled by several worker threads at once, which is why fetchPageList wraps it in a
         * synchronized list.
         */
        private List<MangaInfo.PageInfo> loadedPages;

        /**
         * Fetches the listing page and reads how many sub-pages it has from the options of its
         * page selector. It then scrapes each sub-page on a pool and collects every image it
         * finds. Results arrive unordered, and applyPages sorts them.
         */
        protected List<MangaInfo.PageInfo> fetchPageList(String... params) {
            loadedPages = Collections.synchronizedList(new ArrayList<MangaInfo.PageInfo>());
            try {
                final String imageListUrl = params[0];
                String html = new PageFetcher(imageListUrl).fetch(true);
                // With an unbounded queue the pool never grows past its 5 core threads, so at most
                // five sub-pages are fetched at once.
                final ThreadPoolExecutor executor = new ThreadPoolExecutor(5, Integer.MAX_VALUE, 2, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
                final Element doc = Jsoup.parse(html).body();
                int pageLoopCount = doc.getElementById("page").getElementsByTag("option").size();
                // Keeps only the text after the last "of " or " / ". Example: "Page 1 of 42"
                // becomes "42".
                final String pageCountText = doc.getElementsByClass("pic_download").first().ownText().replaceAll(".* of ", "").replaceAll(".* / ", "");
                try {
                    totalPageCount = Integer.valueOf(pageCountText);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pageNumText.setText(loadedPages.size() + "/" + totalPageCount);
                    }
                });
                for (int i = 1; i <= pageLoopCount; i++) {
                    // Replaces the trailing number.html with the sub-page number. Example:
                    // chapter/1.html becomes chapter/3.html for i = 3.
                    final String pageUrl = imageListUrl.replaceAll("\\d+\\.html", "") + i + ".html";
                    final int pageNumber = i;
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The listing document already holds the first sub-page's images,
                                // so page 1 starts from it without another fetch.
                                Elements elementPicBoxList = doc.getElementsByClass("pic_box");
                                // Up to three attempts, each fetching the page in another way
                                int count = 0;
                                // Each later page tries the normal fetch, then the alternate
                                // fetch, then the fallback. Page 1's refetch happens after the
                                // counter is bumped, so its attempts use the listing, then the
                                // alternate, then the fallback.
                                while (count < 3) {
                                    List<MangaInfo.PageInfo> pageInfoList = new ArrayList<>();
                                    if (pageNumber > 1) {
                                        String ixhtml = null;
                                        if (count == 0) {
                                            ixhtml = new PageFetcher(pageUrl).fetch(true);
                                        } else if (count == 1) {
                                            ixhtml = new PageFetcher(pageUrl).fetchAlternate(false);
                                        } else {
                                            ixhtml = new PageFetcher(pageUrl).fetchFallback();
                                        }
                                        elementPicBoxList = Jsoup.parse(ixhtml).body().getElementsByClass("pic_box");
                                    }
                                    // Assumes ten images per sub-page. Sub-page 3 numbers its
                                    // images 21 to 30, which keeps the indexes in reading order
                                    // across sub-pages.
                                    int j = 1 + (pageNumber - 1) * 10;
                                    String lastHref = "";
                                    for (Element elementPicBox : elementPicBoxList) {
                                        // The local file name is manga/chapter/n.jpg, sanitized
                                        // with the same pattern used for chapter folders.
                                        String localImagePath = mangaInfo.title + "/" + mangaInfo.chapters.get(chapterIndex).title + "/" + j + ".jpg";
                                        localImagePath = localImagePath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+","");
                                        String href = elementPicBox.getElementsByTag("img").first().attr("src");
                                        MangaInfo.PageInfo pageInfo = new MangaInfo.PageInfo();
                                        pageInfo.fileName = localImagePath;
                                        pageInfo.imageUrl = href;
                                        pageInfo.index = j;
                                        // An invalid URL or a repeat of the previous one fails the
                                        // whole attempt, and the next fetch method is tried.
                                        if (!AppStorage.isUrlValid(href)) {
                                            pageInfoList.clear();
                                            break;
                                        }
                                        if (lastHref.equalsIgnoreCase(href)) {
                                            pageInfoList.clear();
                                            break;
                                        }
                                        pageInfoList.add(pageInfo);
                                        lastHref = href;
                                        j++;
                                    }

                                    // An attempt counts only if it found images and the first one
                                    // is reachable. After three failed attempts the sub-page adds
                                    // nothing.
                                    if (pageInfoList.size() > 0 && AppStorage.isPageReachable(pageInfoList.get(0).imageUrl)) {
                                        loadedPages.addAll(pageInfoList);
                                        break;
                                    } else {
                                        count++;
                                        if (pageNumber == 1) {
                                            String ixhtml = null;
                                            if (count == 0) {
                                                ixhtml = new PageFetcher(pageUrl).fetch(true);
                                            } else if (count == 1) {
                                                ixhtml = new PageFetcher(pageUrl).fetchAlternate(false);
                                            } else {
                                                ixhtml = new PageFetcher(pageUrl).fetchFallback();
                                            }
                                            elementPicBoxList = Jsoup.parse(ixhtml).body().getElementsByClass("pic_box");
                                        }
                                    }
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The progress counter is updated after every sub-page
                                        // finishes, against the total page count text.
                                        pageNumText.setText(loadedPages.size() + "/" + pageCountText);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    executor.execute(r);
                }
                // No more work is accepted, and the task waits up to three minutes. Whatever pages
                // were collected by then are returned.
                executor.shutdown();
                executor.awaitTermination(3, TimeUnit.MINUTES);
            } catch (Exception e) {
                // Any failure reading the listing itself returns null, which applyPages reports
                // with a toast.
                e.printStackTrace();
                return null;
            }
            return loadedPages;
        }

        /**
         * Runs on the UI thread. It ignores results for a chapter the reader has left, sorts the
         * pages, persists them only when the count matches the expected total, and renders the
         * chapter.
         */
        protected void applyPages(List<MangaInfo.PageInfo> _pageList) {
            if (taskChapter != chapterIndex || chapterLoadTask != this) {
                return;
            }
            if (_pageList == null) {
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(ChapterActivity.this, "Unable to load the chapter pages", Toast.LENGTH_SHORT).show();
                return;
            }
            pageList.addAll(_pageList);
            Comparator<MangaInfo.PageInfo> pageComparator =
                    new Comparator<MangaInfo.PageInfo>() {
                        @Override
                        public int compare(MangaInfo.PageInfo p1, MangaInfo.PageInfo p2) {
                            return compareByIndex(p1, p2);
                        }

                        public int compareByIndex(MangaInfo.PageInfo p1, MangaInfo.PageInfo p2) {
                            // Orders pages by their index. Page indexes are small positive
                            // numbers, so the subtraction cannot overflow.
                            return p1.index - p2.index;
                        }
                    };
            Collections.sort(pageList, pageComparator);
            // Partial results are shown but not saved, so an incomplete chapter is fetched again
            // on its next open.
            if (pageList.size() == totalPageCount) {
                MangaInfo mangaInfoStored = MangaStorage.loadManga(mangaInfo.title);
                mangaInfoStored.chapters.get(chapterIndex).pages = pageList;
                MangaStorage.saveManga(mangaInfoStored);
            }
            pageNumText.setText(pageList.size() + "/" + totalPageCount);
            refreshContent();
        }
    }
}
