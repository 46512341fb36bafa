/*
 * Shows one chapter of the static manga as generated HTML in a WebView, either as a vertical stack
 * of images or as a single horizontal table row. onCreate binds the views, restores state and,
 * once storage read permission is granted, calls loadChapter. loadChapter records the chapter as
 * read, can prune other cached chapters on a background thread, and then either renders the known
 * page list or starts PageLoadTask, which scrapes the chapter page with jsoup and feeds the result
 * back through applyPages. Script in the generated pages calls JsBridge for taps, scrolling and
 * chapter changes. Every part shares chapterIndex, pages and one Handler that runs the toolbar
 * auto-hide and auto-scroll tasks.
 */
package com.quavilia.french.activity;

import android.Manifest;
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
import com.quavilia.french.common.AppPrefs;
import com.quavilia.french.common.ButtonTouchListener;
import com.quavilia.french.common.MangaInfo;
import com.quavilia.french.common.MangaRepository;
import com.quavilia.manga_reader.R;
import com.mopub.mobileads.MoPubView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ChapterActivity extends Activity {
    /**
     * Static, so it outlives this instance. onCreate restores it from the bundle only when it is
     * null; an existing value is kept even when a bundle is present.
     */
    static public MangaInfo manga;

    private ImageButton backButton;
    private WebView webView;
    private LinearLayout toolbar;
    private ImageButton lockButton, readModeButton, refreshButton, autoScrollButton, gotoTopButton, closeButton;
    private TextView chapterName, pageNum;
    /**
     * Holds the same list object as the current chapter's pages in manga. PageLoadTask clears and
     * refills it in place, so the chapter inside manga changes along with it.
     */
    private List<MangaInfo.PageInfo> pages;

    private ProgressBar progressBar;

    /**
     * Milliseconds before the toolbar hides itself. Every action that restarts the timer removes
     * hideToolbarTask and posts it again with this delay.
     */
    private int delay = 5000;
    private Handler handler = new Handler();
    private boolean toolbarVisible = true;
    private int chapterIndex = 0;
    private MoPubView adView;
    /**
     * The first onPageFinished comes from the blank page loaded in bindViews, and it only sets
     * this flag. Later loads restore the scroll position and restart auto-scroll.
     */
    private boolean pageLoaded = false;
    /**
     * Fractions of the content height, not pixels, so a position survives a re-render with a
     * different layout. For example, scrollY 3000 over a content height of 12000 is saved as 0.25;
     * after a reload with a height of 10000 the view scrolls to 2500.
     */
    private float scrollPosX = 0, scrollPosY = 0;
    private Runnable hideToolbarTask = new Runnable() {
        @Override
        public void run() {
            // The flag check turns a queued run into a no-op when the toolbar was already hidden
            // by a tap, so it is not animated twice.
            if (toolbarVisible)
                hideToolbar();
        }
    };
    private RangeSliderView speedSlider;
    /**
     * Pixels per 10 ms tick, starting at 1. Slider index 0 maps to speed 1.
     */
    private int scrollSpeed = 1;
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            webView.scrollBy(0, scrollSpeed);
            // Reposts itself, so it keeps running until removeCallbacks. At speed 3 that is
            // nominally 300 px per second. Callers remove it before posting again, because two
            // chains would scroll at double speed.
            handler.postDelayed(this, 10);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPref =
                getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // The source name comes from the "RootInfo" preferences and is lowercased before
        // AppExecutors is configured.
        AppExecutors.setSource(this, sharedPref.getString("MANGA-SOURCE", "").toLowerCase());

        AppPrefs.currentActivity = this;
        setContentView(R.layout.activity_chapter);
        bindViews();

        // The static is null only when its value was lost, for example after the process was
        // recreated, so the bundle fills it back in.
        if (manga == null)
            restoreState(savedInstanceState);

        if (!AppPrefs.adsRemoved) {
            adView = (MoPubView) findViewById(R.id.adView);
            if (AppPrefs.isTablet(this))
                adView.setAdUnitId(AppPrefs.adUnitIdTablet);
            else
                adView.setAdUnitId(AppPrefs.adUnitIdPhone);
            adView.loadAd();
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
            findViewById(R.id.btnClose).setVisibility(View.GONE);
        }

        // On recreation the index saved in the bundle takes priority over the intent extra.
        if (savedInstanceState != null)
            chapterIndex = savedInstanceState.getInt("iPosChapter", 0);
        else
            chapterIndex = getIntent().getIntExtra("iPosChapter", 0);
        // A transparent WebView, together with the transparent body of every generated page, lets
        // the layout behind it show through.
        webView.setBackgroundColor(0x00000000);

        // Read mode 0 is vertical and any other value is horizontal. The rotation of gotoTopButton
        // encodes the jump direction that gotoTop reads: 180 means down, 90 means right.
        if (AppPrefs.readMode(this) == 0) {
            //Vertical read
            readModeButton.setImageResource(R.drawable.top_bottom);
            gotoTopButton.setRotation(180);
        } else {
            //Horizontal read
            readModeButton.setImageResource(R.drawable.left_right);
            gotoTopButton.setRotation(90);
        }

        // From API 23 on, reading cached pages needs a runtime grant. loadChapter then waits for
        // onRequestPermissionsResult, and if the grant is refused only the blank page remains.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 is the only code that onRequestPermissionsResult handles.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            } else {
                loadChapter();
            }
        } else {
            loadChapter();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    loadChapter();
                } else {
                    // permission denied
                    Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the user mangaInfo
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("MangaInfo", manga);
        savedInstanceState.putString("COVER_PATH", AppPrefs.coverPath);
        savedInstanceState.putString("STORE_PATH", AppPrefs.downloadPath);
        // Both axes are divided by the content height, matching the way onPageFinished multiplies
        // them back.
        savedInstanceState.putFloat("ScrollPosX", (float) webView.getScrollX() / webView.getContentHeight());
        savedInstanceState.putFloat("ScrollPosY", (float) webView.getScrollY() / webView.getContentHeight());
        savedInstanceState.putBoolean("DisableAds", AppPrefs.adsRemoved);
        savedInstanceState.putInt("iPosChapter", chapterIndex);
    }

    /**
     * Does nothing when the bundle is null. Otherwise it puts back the static manga and the
     * AppPrefs paths and ad flag that the page paths and ad setup rely on.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            manga = (MangaInfo) savedInstanceState.getSerializable("MangaInfo");
            AppPrefs.coverPath = savedInstanceState.getString("COVER_PATH");
            AppPrefs.downloadPath = savedInstanceState.getString("STORE_PATH");
            scrollPosX = savedInstanceState.getFloat("ScrollPosX", 0);
            scrollPosY = savedInstanceState.getFloat("ScrollPosY", 0);
            AppPrefs.adsRemoved = savedInstanceState.getBoolean("DisableAds", false);
            chapterIndex = savedInstanceState.getInt("iPosChapter", 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // WebView timers are paused process-wide, including JavaScript timers such as the
        // hold-to-scroll interval; onResume resumes them.
        webView.pauseTimers();
        if (adView != null)
            adView.setAutorefreshEnabled(false);
    }

    @Override
    protected void onResume() {
        AppPrefs.currentActivity = this;
        super.onResume();
        webView.resumeTimers();
        if (adView != null) {
            adView.setAutorefreshEnabled(true);
        }
        // The orientation lock is read from preferences and reapplied on every resume, so a lock
        // changed elsewhere takes effect here.
        setRequestedOrientation(AppPrefs.getOrientationLock(this));
    }

    /**
     * Expects manga and chapterIndex to point at an existing chapter, and expects the repository
     * to hold a manga with this title, because its lookup result is used without a null check.
     */
    private void loadChapter() {
        progressBar.setVisibility(View.VISIBLE);

        chapterName.setText(manga.chapters.get(chapterIndex).name);
        pages = manga.chapters.get(chapterIndex).pages;

        AppPrefs.prepareChapter(this);

        //Set cache info to store class
        MangaInfo storedManga = MangaRepository.findManga(manga.title);
        // The read flag is set on the repository's copy and saved at once.
        storedManga.chapters.get(chapterIndex).read = true;
        MangaRepository.saveManga(storedManga);

        // On a worker thread, deletes the cache folder of every read chapter whose name differs
        // (ignoring case) from the current one. It then measures the title's folder, merges in the
        // saved manga, resets the download state of the read chapters, and saves. Failures are
        // only printed.
        if(AppPrefs.isAutoDelete(this)) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        //Delete the other cached chapters
                        for (MangaInfo.ChapterInfo chapInfo : manga.chapters) {
                            if (chapInfo.read && !chapInfo.name.equalsIgnoreCase(manga.chapters.get(chapterIndex).name)) {
                                String path = AppPrefs.downloadPath + "/" + manga.title + "/" + chapInfo.name;
                                // Strips every run of characters outside the allowed set.
                                // PageLoadTask builds page paths with the same pattern, so the
                                // folder deleted here matches the one pages were stored under.
                                path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                File pageDir = new File(path);
                                try {
                                    org.apache.commons.io.FileUtils.deleteDirectory(pageDir);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        //Get directory size
                        String path = AppPrefs.downloadPath + "/" + manga.title;
                        // Receives the human-readable size text and keeps its initial value if
                        // measuring throws.
                        String hash = "";
                        try {
                            path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                            File dir = new File(path);
                            // A missing folder counts as 0 bytes. byteCountToDisplaySize turns a
                            // byte count into text in whole units, such as "12 MB".
                            hash = org.apache.commons.io.FileUtils.byteCountToDisplaySize(dir.exists() ? org.apache.commons.io.FileUtils.sizeOfDirectory(dir) : 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        manga = AppPrefs.mergeSavedManga(manga);
                        // Applies to every chapter flagged read in the merged copy, which can
                        // include the current one.
                        for(MangaInfo.ChapterInfo chapterInfo : manga.chapters){
                            if(chapterInfo.read) {
                                chapterInfo.downloadedPages = 0;
                                chapterInfo.status = 0;
                                chapterInfo.pages.clear();
                            }
                        }
                        manga.storageSize = hash;
                        MangaRepository.saveManga(manga);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }

        //Save last read chapter
        SharedPreferences sharedPref =
                getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The last chapter read is keyed by manga title. apply() writes asynchronously, without
        // blocking the UI thread.
        editor.putString(manga.title, manga.chapters.get(chapterIndex).name);
        editor.apply();

        pageNum.setText(pages.size() + "/" + pages.size());
        progressBar.setVisibility(View.VISIBLE);
        // An empty list means the pages have not been fetched yet. The task runs on the
        // thread-pool executor, so it does not queue behind other AsyncTasks on the default serial
        // executor.
        if (pages.size() == 0) {
            new PageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manga.chapters.get(chapterIndex).url);
        } else {
            reloadPage();
        }
        showToolbar();
        // The toolbar is shown on every chapter load and hidden again after delay.
        handler.postDelayed(hideToolbarTask, delay);
    }

    /**
     * Must run after setContentView. It ends by loading the blank page, which uses up the first
     * onPageFinished (see pageLoaded).
     */
    private void bindViews() {
        webView = (WebView) findViewById(R.id.webView);
        toolbar = (LinearLayout) findViewById(R.id.layoutToolbar);
        lockButton = (ImageButton) findViewById(R.id.btnLock);
        readModeButton = (ImageButton) findViewById(R.id.btnReadMode);
        refreshButton = (ImageButton) findViewById(R.id.btnRefresh);
        autoScrollButton = (ImageButton) findViewById(R.id.btnAutoScroll);
        gotoTopButton = (ImageButton) findViewById(R.id.btnGotoTop);
        chapterName = (TextView) findViewById(R.id.txtChapterName);
        pageNum = (TextView) findViewById(R.id.txtPageNum);
        backButton = (ImageButton) findViewById(R.id.btnBack);
        closeButton = (ImageButton) findViewById(R.id.btnClose);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        speedSlider = (RangeSliderView) findViewById(R.id.sliderSpeed);

        // The stored value is the slider index, starting at 0, so it is shifted by one to give a
        // speed of 1 or more.
        scrollSpeed = AppPrefs.getScrollSpeed(this) + 1;
        speedSlider.setInitialIndex(scrollSpeed - 1);
        // Each slide updates the live speed, saves the raw index and restarts the hide timer, so
        // the toolbar stays up while the user is adjusting.
        speedSlider.setOnSlideListener(new RangeSliderView.OnSlideListener() {
            @Override
            public void onSlide(int i) {
                scrollSpeed = i + 1;
                AppPrefs.saveScrollSpeed(getBaseContext(), i);

                //reset auto hide timer
                handler.removeCallbacks(hideToolbarTask);
                handler.postDelayed(hideToolbarTask, delay);
            }
        });

        backButton.setOnTouchListener(new ButtonTouchListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Both sensor-landscape and sensor-portrait count as locked; every other value shows the
        // unlocked icon.
        switch (AppPrefs.getOrientationLock(this)) {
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

        if (AppPrefs.isAutoScroll(this)) {
            autoScrollButton.setImageResource(R.drawable.autoscroll_on);
            speedSlider.setVisibility(View.VISIBLE);
        } else {
            autoScrollButton.setImageResource(R.drawable.autoscroll_off);
            speedSlider.setVisibility(View.INVISIBLE);
        }

        // Horizontal mode hides the auto-scroll controls whatever the saved auto-scroll setting.
        if (AppPrefs.readMode(this) != 0) {
            //Disable auto scroll on horizontal mode
            autoScrollButton.setVisibility(View.INVISIBLE);
            speedSlider.setVisibility(View.INVISIBLE);
        }

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the generated handlers that call AndroidFunction.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(AppPrefs.isZoomControlsEnabled(this));
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        // Every request the WebView makes sends this fixed desktop browser identity.
        webSettings.setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36");
        webSettings.setSupportZoom(true);

        final JsBridge bridge = new JsBridge(this);
        // The name must match window.AndroidFunction in all three generated pages.
        webView.addJavascriptInterface(bridge, "AndroidFunction");

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Skips the blank page from bindViews. Chapter renders then run the restore and
                // auto-scroll steps below.
                if (!pageLoaded) {
                    pageLoaded = true;
                } else {
                    if (scrollPosX > 0 || scrollPosY > 0) {
                        // Delayed by 100 ms so getContentHeight reflects the new layout before the
                        // fractions are converted back to pixels.
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                final int x = (int) (scrollPosX * webView.getContentHeight());
                                final int y = (int) (scrollPosY * webView.getContentHeight());
                                // Cleared after use, so only the next render restores this
                                // position.
                                scrollPosX = 0.f;
                                scrollPosY = 0.f;
                                webView.scrollTo(x, y);
                            }
                        }, 100);
                    }
                    // Auto-scroll resumes after a render only in vertical mode with the setting
                    // on. Removing first keeps a single chain running.
                    if (AppPrefs.readMode(getApplicationContext()) == 0 && AppPrefs.isAutoScroll(getApplicationContext())) {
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

        // Until a chapter renders, a tap on the empty page can still bring up the toolbar.
        loadBlankPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the self-reposting auto-scroll chain, which would otherwise keep touching the
        // destroyed WebView.
        handler.removeCallbacks(autoScrollTask);
        if (adView != null)
            adView.destroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Toggles the lock. Either locked state returns to free SENSOR rotation, while the unlocked
     * state locks to the sensor variant of the current orientation. The new value is then applied
     * and the hide timer restarted.
     */
    public void lockScreen(View v) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(v);
        switch (AppPrefs.getOrientationLock(this)) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                lockButton.setImageResource(R.drawable.unlock);
                AppPrefs.setOrientationLock(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                lockButton.setImageResource(R.drawable.unlock);
                AppPrefs.setOrientationLock(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            default:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    AppPrefs.setOrientationLock(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    AppPrefs.setOrientationLock(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                lockButton.setImageResource(R.drawable.lock);
                break;
        }
        setRequestedOrientation(AppPrefs.getOrientationLock(this));
        handler.removeCallbacks(hideToolbarTask);
        handler.postDelayed(hideToolbarTask, delay);
    }

    /**
     * Flips the read mode between 0 and 1, stores it, updates the icons and the jump-button
     * direction, and re-renders. Switching back to vertical does not post auto-scroll itself;
     * onPageFinished restarts it when the setting is on.
     */
    public void changeMode(View v) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(v);
        if (AppPrefs.readMode(this) == 0) {
            //switch from vertical mode
            AppPrefs.setReadMode(this, 1);
            readModeButton.setImageResource(R.drawable.left_right);
            handler.removeCallbacks(autoScrollTask);
            autoScrollButton.setVisibility(View.INVISIBLE);
            speedSlider.setVisibility(View.INVISIBLE);
            // The direction depends on how far the view is scrolled against half the content
            // height. For example, scrollX 6000 with a content height of 10000 is past 5000, so
            // the button points back to the start (-90).
            if (webView.getScrollX() > 0 && webView.getScrollX() > webView.getContentHeight() / 2)
                gotoTopButton.setRotation(-90);
            else
                gotoTopButton.setRotation(90);
        } else {
            //switch from horizontal  mode
            AppPrefs.setReadMode(this, 0);
            readModeButton.setImageResource(R.drawable.top_bottom);
            autoScrollButton.setVisibility(View.VISIBLE);
            if (webView.getScrollY() > 0 && webView.getScrollY() > webView.getContentHeight() / 2)
                gotoTopButton.setRotation(0);
            else
                gotoTopButton.setRotation(180);
        }
        reloadPage();
    }

    /**
     * Saves the current position as fractions before re-rendering, so onPageFinished can scroll
     * back to it.
     */
    public void refreshData(View v) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(v);
        scrollPosX = (float) webView.getScrollX() / webView.getContentHeight();
        scrollPosY = (float) webView.getScrollY() / webView.getContentHeight();
        reloadPage();
    }

    /**
     * Toggles auto-scroll. Turning it on starts the chain directly after 100 ms instead of waiting
     * for a page load, and restarts the hide timer.
     */
    public void autoAction(View v) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(v);
        if (AppPrefs.isAutoScroll(this)) {
            AppPrefs.setAutoScroll(this, false);
            autoScrollButton.setImageResource(R.drawable.autoscroll_off);
            speedSlider.setVisibility(View.INVISIBLE);
            try {
                handler.removeCallbacks(autoScrollTask);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AppPrefs.setAutoScroll(this, true);
            autoScrollButton.setImageResource(R.drawable.autoscroll_on);
            speedSlider.setVisibility(View.VISIBLE);
            handler.postDelayed(autoScrollTask, 100);
            handler.removeCallbacks(hideToolbarTask);
            handler.postDelayed(hideToolbarTask, delay);
        }
    }

    /**
     * The button's rotation sets the direction. At or past the threshold the page jumps to its far
     * end through script (evaluateJavascript from API 19, a javascript: URL before that).
     * Otherwise it animates back to 0 over 400 ms.
     */
    public void gotoTop(View v) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(v);
        int readMode = AppPrefs.readMode(this);

        webView.computeScroll();
        if (readMode == 0) {
            if (gotoTopButton.getRotation() >= 180) {
                //go-down
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("window.scrollTo(0, document.body.scrollHeight);", null);
                } else {
                    webView.loadUrl("javascript:window.scrollTo(0, document.body.scrollHeight);");
                }
            } else {
                //go-up
                final ObjectAnimator anim = ObjectAnimator.ofInt(webView, "scrollY", webView.getScrollY(), 0);
                anim.setDuration(400);
                anim.start();
            }
        } else {
            if (gotoTopButton.getRotation() >= 90) {
                //go-right
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("window.scrollTo(document.body.scrollWidth, 0);", null);
                } else {
                    webView.loadUrl("javascript:window.scrollTo(document.body.scrollWidth, 0);");
                }
            } else {
                //go-left
                final ObjectAnimator anim = ObjectAnimator.ofInt(webView, "scrollX", webView.getScrollX(), 0);
                anim.setDuration(400);
                anim.start();
            }
        }
    }

    /**
     * The spinner is hidden right after the load starts, not when rendering finishes.
     */
    private void reloadPage() {
        if (AppPrefs.readMode(this) == 0)
            loadVerticalPages();
        else
            loadHorizontalPages();

        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the vertical reader: one full-width img per page, a previous-chapter button at the
     * top and a next-chapter button at the bottom. The script forwards taps and scroll events to
     * the bridge. Holding a finger still for 500 ms starts a 1 px per 10 ms scroll, which any
     * move, lift or cancel stops.
     */
    private void loadVerticalPages() {
        String pageHtml = "<html><head>\n";
        pageHtml += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        pageHtml += "<style>\n";
        pageHtml += " body {\n";
        pageHtml += "    background-color:transparent;\n";
        pageHtml += "    margin: 0;\n";
        pageHtml += "    padding: 0;\n";
        pageHtml += " }\n";
        pageHtml += " img {\n";
        pageHtml += "    background: url(file:///android_asset/loading_gif.gif) no-repeat;\n";
        pageHtml += "    min-width: 150px;\n";
        pageHtml += "    min-height: 40px;\n";
        pageHtml += "    display: block;\n";
        pageHtml += "    width: 100%;\n";
        pageHtml += "    margin-bottom: 5px;\n";
        pageHtml += "    border: none;\n";
        pageHtml += " }\n";
        pageHtml += " button {\n";
        pageHtml += "    background-color: #808080;\n";
        pageHtml += "    display: block;\n";
        pageHtml += "    width: 100%;\n";
        pageHtml += "    height: 8vh;\n";
        pageHtml += "    border: none;\n";
        pageHtml += "    border-radius: 4px;\n";
        pageHtml += "    font-size:26sp;\n";
        pageHtml += "    color: #FFFFFF;\n";
        pageHtml += " }\n";
        pageHtml += "</style>\n";
        pageHtml += "<script type=\"text/javascript\">\n";
        pageHtml += " var timer = null;\n";
        pageHtml += " var interval = null;\n";
        pageHtml += "    function previousChap() {\n";
        pageHtml += "        window.AndroidFunction.previousChapter();\n";
        pageHtml += "    }\n";
        pageHtml += "    function nextChap() {\n";
        pageHtml += "        window.AndroidFunction.nextChapter();\n";
        pageHtml += "    }\n";
        pageHtml += "    function showTool() {\n";
        pageHtml += "        window.AndroidFunction.showToolbar();\n";
        pageHtml += "    }\n";
        pageHtml += "    function reloadImg(pThis) {\n";
        // Clearing onerror before swapping in the placeholder stops an error loop if the
        // placeholder itself fails.
        pageHtml += "        pThis.onerror = null;\n";
        pageHtml += "        pThis.src = 'file:///android_asset/placeholder.png';\n";
        pageHtml += "    }\n";
        pageHtml += "    function showBottom() {\n";
        pageHtml += "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
        pageHtml += "    }\n";
        pageHtml += "    function touchstart() {\n";
        pageHtml += "        if (timer != null) { clearTimeout(timer); timer = null; }\n";
        pageHtml += "        if (interval != null) { clearInterval(interval); interval = null; }\n";
        pageHtml += "        timer = setTimeout(function(){ interval = setInterval(function(){ window.scrollBy(0, 1); }, 10); }, 500);\n";
        pageHtml += "    }\n";
        pageHtml += "    function touchend() {\n";
        pageHtml += "        if (timer != null) {\n";
        pageHtml += "            clearTimeout(timer); timer = null;\n";
        pageHtml += "            if (interval != null) { clearInterval(interval); interval = null; }\n";
        pageHtml += "        }\n";
        pageHtml += "    }\n";
        pageHtml += "    function scroll() {\n";
        pageHtml += "        window.AndroidFunction.onScroll();\n";
        pageHtml += "    }\n";
        pageHtml += " document.addEventListener('scroll',scroll, false);\n";
        pageHtml += " document.addEventListener('touchstart',touchstart, false);\n";
        pageHtml += " document.addEventListener('touchend',touchend, false);\n";
        pageHtml += " document.addEventListener('touchmove',touchend, false);\n";
        pageHtml += " document.addEventListener('touchcancel',touchend, false);\n";
        pageHtml += "</script>\n";
        pageHtml += "</head>\n";
        pageHtml += "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";
        // Higher indices are treated as previous chapters. With 10 chapters, index 9 gets no
        // previous button.
        if (chapterIndex < manga.chapters.size() - 1)
            pageHtml += "<button type=\"button\" onClick=\"previousChap()\">&#8679;</button>\n";
        int i = 0;
        for (MangaInfo.PageInfo page : pages) {
            i++;
            final String url = page.imageUrl;
            final String localPath = AppPrefs.getCachedPagePath(page.localPath, AppPrefs.downloadPath);
            // Image ids are numbered from 1 in page order.
            pageHtml += "<img id=\"img-" + i + "\" src=\"" + escapeAttribute(localPath != null ? "file:///" + localPath : url) + "\" onerror=\"reloadImg(this)\">";
        }
        // A next button exists only above index 0. It stays hidden until the body's onload runs
        // showBottom, which happens after the images have loaded.
        if (chapterIndex > 0)
            pageHtml += "<button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8681;</button>\n";

        // Bottom spacer: 90px on tablets, 50px on phones.
        if(AppPrefs.isTablet(this))
            pageHtml += "<div style='display:block;height:90px'></div></body></html>";
        else
            pageHtml += "<div style='display:block;height:50px'></div></body></html>";

        webView.loadDataWithBaseURL("", pageHtml, "text/html", "UTF-8", "");
    }

    /**
     * Builds the horizontal reader: a single table row with one cell per page, each the height of
     * the viewport. Cell img-0 holds the previous button, cells img-1 to img-n hold the pages, and
     * img-(n+1) holds the next button. The first time this runs, the gesture guide is shown and
     * the GUIDE flag is set.
     */
    private void loadHorizontalPages() {
        int i = 0;
        final SharedPreferences sharedPref = getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE);

        if (!sharedPref.getBoolean("GUIDE", false)) {
            showGuide();
            sharedPref.edit().putBoolean("GUIDE", true).apply();
        }

        String pageHtml = "<html><head>\n";
        pageHtml += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        pageHtml += "<style>\n";
        pageHtml += " body {\n";
        pageHtml += "    background-color:transparent;\n";
        pageHtml += "    margin: 0;\n";
        pageHtml += "    padding: 0;\n";
        pageHtml += " }\n";
        pageHtml += " table {\n";
        pageHtml += "    border: none;\n";
        pageHtml += "    margin: 0;\n";
        pageHtml += "    padding: 0;\n";
        pageHtml += " }\n";
        pageHtml += " td {\n";
        pageHtml += "    valign: middle;\n";
        pageHtml += "    white-space: nowrap;\n";
        // Before API 19 a pixel height is used instead of vh. It is the WebView height in dp, or,
        // when the view has not been laid out (height 0), the screen height minus the status bar.
        // For example, 1920 px minus a 72 px status bar at density 3 gives 616.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            pageHtml += "    height: 100vh;\n";
        else {
            final DisplayMetrics metrics = getResources().getDisplayMetrics();
            int height = (int) (webView.getHeight() / metrics.density);
            int ResourseId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            // The 24 fallback is a raw pixel count, used when the platform dimension is not found.
            int statusBarHeight = (ResourseId > 0 ? getResources().getDimensionPixelSize(ResourseId) : 24);
            if (height == 0)
                height = (int) ((metrics.heightPixels - statusBarHeight) / metrics.density);
            pageHtml += "    height: " + height + "px;\n";
        }
        pageHtml += " }\n";
        pageHtml += " img {\n";
        pageHtml += "    background: url(file:///android_asset/loading_gif.gif) no-repeat;\n";
        pageHtml += "    min-width: 150px;\n";
        pageHtml += "    min-height: 40px;\n";
        pageHtml += "    margin-right: 5px;\n";
        pageHtml += "    border: none;\n";
        pageHtml += "    max-width: 100vw;\n";
        pageHtml += "    max-height: 100vh;\n";
        pageHtml += " }\n";
        pageHtml += " button {\n";
        pageHtml += "    background-color: #808080;\n";
        pageHtml += "    height: 100%;\n";
        pageHtml += "    width: 100%;\n";
        pageHtml += "    border: none;\n";
        pageHtml += "    border-radius: 4px;\n";
        pageHtml += "    font-size:26sp;\n";
        pageHtml += "    color: #FFFFFF;\n";
        pageHtml += " }\n";
        pageHtml += "</style>\n";
        pageHtml += "<script type=\"text/javascript\">\n";
        pageHtml += "    function previousChap() {\n";
        pageHtml += "        window.AndroidFunction.previousChapter();\n";
        pageHtml += "    }\n";
        pageHtml += "    function nextChap() {\n";
        pageHtml += "        window.AndroidFunction.nextChapter();\n";
        pageHtml += "    }\n";
        pageHtml += "    function showTool() {\n";
        // A tap in the right third jumps to the first cell that starts more than 10px right of the
        // current scroll. A tap in the left third goes back: to that cell's neighbour when the
        // view is past its start, otherwise two cells back. Example: cells at 0, 1080 and 2160
        // with scrollLeft 1080. The target is index 2; a right tap goes to 2160, and a left tap
        // finds 1070 < 1080 and so goes to 0. Middle taps, and left taps with nothing behind, open
        // the toolbar.
        pageHtml += "        var width = window.innerWidth || document.documentElement.clientWidth || document.body.clientWidth;\n";
        pageHtml += "        var imgs = document.getElementsByTagName('td');\n";
        pageHtml += "        for (var i = 0; i < imgs.length; i++) {\n";
        pageHtml += "            if (document.body.scrollLeft+10 < imgs[i].offsetLeft) {\n";
        pageHtml += "                if (event.clientX > width*2/3) {\n";
        pageHtml += "                    window.scrollTo(imgs[i].offsetLeft,0);\n";
        pageHtml += "                    return;\n";
        pageHtml += "                } else if (event.clientX < width/3) {\n";
        pageHtml += "                    if (i > 0 && document.body.scrollLeft-10 >= imgs[i-1].offsetLeft) {\n";
        pageHtml += "                        window.scrollTo(imgs[i-1].offsetLeft,0);\n";
        pageHtml += "                    } else if (i > 1) {\n";
        pageHtml += "                        window.scrollTo(imgs[i-2].offsetLeft,0);\n";
        pageHtml += "                    } else {\n";
        pageHtml += "                        break;\n";
        pageHtml += "                    }\n";
        pageHtml += "                    return;\n";
        pageHtml += "                }\n";
        pageHtml += "            }\n";
        pageHtml += "        }\n";
        pageHtml += "        window.AndroidFunction.showToolbar();\n";
        pageHtml += "    }\n";
        pageHtml += "    function reloadImg(pThis) {\n";
        pageHtml += "        pThis.onerror = null;\n";
        pageHtml += "        pThis.src = 'file:///android_asset/placeholder.png';\n";
        pageHtml += "    }\n";
        pageHtml += "    function showBottom() {\n";
        pageHtml += "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
        pageHtml += "    }\n";
        pageHtml += "    function scroll() {\n";
        pageHtml += "        window.AndroidFunction.onScroll();\n";
        pageHtml += "    }\n";
        pageHtml += " document.addEventListener('scroll',scroll, false);\n";
        pageHtml += "</script>\n";
        pageHtml += "</head>\n";
        pageHtml += "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";
        pageHtml += "<table><tr>\n";
        if (chapterIndex < manga.chapters.size() - 1)
            pageHtml += "<td id='img-0' style='width:8vw'><button type=\"button\" onClick=\"previousChap()\">&#8678;</button></td>\n";
        for (MangaInfo.PageInfo page : pages) {
            i++;
            final String url = page.imageUrl;
            final String localPath = AppPrefs.getCachedPagePath(page.localPath, AppPrefs.downloadPath);
            pageHtml += "<td id='img-" + i + "'>\n";
            pageHtml += "<img src=\"" + escapeAttribute(localPath != null ? "file:///" + localPath : url) + "\" onerror=\"reloadImg(this)\">";
            pageHtml += "</td>\n";
        }
        if (chapterIndex > 0) {
            // The next button takes the id after the last page.
            i++;
            pageHtml += "<td id='img-" + i + "' style='width:8vw'><button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8680;</button></td>\n";
        }
        pageHtml += "</tr></table>\n";
        pageHtml += "</body></html>";
        webView.loadDataWithBaseURL("", pageHtml, "text/html", "UTF-8", "");
    }

    /**
     * A null value is returned as is. & is replaced first so the entities added afterwards are not
     * escaped again. For example, a"b&c becomes a&quot;b&amp;c.
     */
    private static String escapeAttribute(String value) {
        if (value == null)
            return null;
        return value.replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * Empty transparent page whose only job is to pass taps to the bridge. It is loaded at startup
     * and before each chapter switch, so the old chapter's images disappear right away.
     */
    private void loadBlankPage() {
        String pageHtml = "<html><head>\n";
        pageHtml += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        pageHtml += "<style>\n";
        pageHtml += " body {\n";
        pageHtml += "    background-color:transparent;\n";
        pageHtml += "    margin: 0;\n";
        pageHtml += "    padding: 0;\n";
        pageHtml += "    width: 100%;\n";
        pageHtml += "    height: 100%;\n";
        pageHtml += " }\n";
        pageHtml += "</style>\n";
        pageHtml += "<script type=\"text/javascript\">\n";
        pageHtml += "    function showTool() {\n";
        pageHtml += "        window.AndroidFunction.showToolbar();\n";
        pageHtml += "    }\n";
        pageHtml += "</script>\n";
        pageHtml += "</head>\n";
        pageHtml += "<body onClick=\"showTool()\">\n";
        pageHtml += "</body></html>";
        webView.loadDataWithBaseURL("", pageHtml, "text/html", "UTF-8", "");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Stops ad refresh and hides both the ad and its close button. The bridge reverses this
     * through showAdView on every chapter change.
     */
    public void hideAdView(View view) {
        if (adView != null) {
            adView.setAutorefreshEnabled(false);
            adView.setVisibility(View.GONE);
        }
        closeButton.setVisibility(View.GONE);
    }

    /**
     * Only acts when an ad view was set up, that is, when ads are not removed.
     */
    public void showAdView(View view) {
        if (adView != null) {
            adView.setAutorefreshEnabled(true);
            adView.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shown by loadHorizontalPages on first use only; hideGuide closes it.
     */
    public void showGuide() {
        final LinearLayout guideLayout = (LinearLayout) findViewById(R.id.guide);
        guideLayout.setVisibility(View.VISIBLE);
    }

    public void hideGuide(View view) {
        final LinearLayout guideLayout = (LinearLayout) findViewById(R.id.guide);
        guideLayout.setVisibility(View.GONE);
    }

    /**
     * Slides everything back to its laid-out position over 500 ms. The flag is set at once, not
     * when the animation ends.
     */
    private void showToolbar() {
        ObjectAnimator.ofFloat(toolbar, "translationY", 0).setDuration(500).start();

        ObjectAnimator.ofFloat(lockButton, "translationX", 0).setDuration(500).start();
        ObjectAnimator.ofFloat(readModeButton, "translationX", 0).setDuration(500).start();
        ObjectAnimator.ofFloat(refreshButton, "translationX", 0).setDuration(500).start();
        ObjectAnimator.ofFloat(autoScrollButton, "translationX", 0).setDuration(500).start();
        ObjectAnimator.ofFloat(gotoTopButton, "translationX", 0).setDuration(500).start();
        ObjectAnimator.ofFloat(speedSlider, "translationX", 0).setDuration(500).start();

        toolbarVisible = true;
    }

    /**
     * Slides the toolbar up by its own height and each side control right by its own width, using
     * sizes measured at call time.
     */
    private void hideToolbar() {
        ObjectAnimator.ofFloat(toolbar, "translationY", -toolbar.getHeight()).setDuration(500).start();

        ObjectAnimator.ofFloat(lockButton, "translationX", lockButton.getWidth()).setDuration(500).start();
        ObjectAnimator.ofFloat(readModeButton, "translationX", readModeButton.getWidth()).setDuration(500).start();
        ObjectAnimator.ofFloat(refreshButton, "translationX", refreshButton.getWidth()).setDuration(500).start();
        ObjectAnimator.ofFloat(autoScrollButton, "translationX", autoScrollButton.getWidth()).setDuration(500).start();
        ObjectAnimator.ofFloat(gotoTopButton, "translationX", gotoTopButton.getWidth()).setDuration(500).start();
        ObjectAnimator.ofFloat(speedSlider, "translationX", speedSlider.getWidth()).setDuration(500).start();

        toolbarVisible = false;
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, not the UI thread, so view
     * work is passed to runOnUiThread. tapHandler is created with the bridge in bindViews, so it
     * posts to the UI thread's looper.
     */
    public class JsBridge {
        private Context context;
        private Handler tapHandler = new Handler();
        /**
         * Read and written only while holding the bridge's monitor.
         */
        private Boolean tapPending = false;

        JsBridge(Context c) {
            context = c;
        }

        // A single tap toggles the toolbar; a second tap within 200 ms zooms instead
        Runnable toolbarToggle = new Runnable() {
            @Override
            public void run() {
                // Checked under the lock, so a toggle cancelled by a second tap after it started
                // running does nothing.
                synchronized (JsBridge.this) {
                    if (!tapPending)
                        return;
                    tapPending = false;
                }
                ChapterActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Showing the toolbar also schedules its hide; hiding it cancels any
                        // pending hide.
                        if (!toolbarVisible) {
                            ChapterActivity.this.showToolbar();
                            handler.removeCallbacks(hideToolbarTask);
                            handler.postDelayed(hideToolbarTask, delay);
                        } else {
                            hideToolbar();
                            handler.removeCallbacks(hideToolbarTask);
                        }
                    }
                });
            }
        };

        @JavascriptInterface
        public void nextChapter() {
            ChapterActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (chapterIndex > 0) {
                        chapterIndex--;
                        loadBlankPage();
                        Toast.makeText(context, manga.chapters.get(chapterIndex).name, Toast.LENGTH_SHORT).show();
                        loadChapter();
                        webView.scrollTo(0, 0);
                        showAdView(null);
                    }
                }
            });
        }

        @JavascriptInterface
        public void previousChapter() {
            ChapterActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // Moves to the higher index, guarded at the last chapter.
                    if (chapterIndex < manga.chapters.size() - 1) {
                        chapterIndex++;
                        loadBlankPage();
                        Toast.makeText(context, manga.chapters.get(chapterIndex).name, Toast.LENGTH_SHORT).show();
                        loadChapter();
                        webView.scrollTo(0, 0);
                        showAdView(null);
                    }
                }
            });
        }

        @JavascriptInterface
        public synchronized void showToolbar() {
            if (tapPending) {
                tapHandler.removeCallbacks(toolbarToggle);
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
                tapPending = true;
                tapHandler.postDelayed(toolbarToggle, 200);
            }
        }

        @JavascriptInterface
        public void scrollWebTo(int x, int y) {
            webView.scrollTo(x, y);
        }

        /**
         * Called by the pages' scroll listener. It points the jump button back toward the start
         * once the view is past half the content height; for example, a height of 8000 and scrollY
         * 4500 gives rotation 0. Horizontal mode applies the same test to scrollX.
         */
        @JavascriptInterface
        public void onScroll() {
            ChapterActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (AppPrefs.readMode(getApplicationContext()) == 0) {
                        if (webView.getScrollY() > 0 && webView.getScrollY() > webView.getContentHeight() / 2)
                            gotoTopButton.setRotation(0); //scrolled-down move to up
                        else
                            gotoTopButton.setRotation(180);
                    } else {
                        if (webView.getScrollX() > 0 && webView.getScrollX() > webView.getContentHeight() / 2)
                            gotoTopButton.setRotation(-90); //scrolled-down move to up
                        else
                            gotoTopButton.setRotation(90);
                    }
                }
            });
        }
    }

    /**
     * Fetches and parses a chapter page off the UI thread. The chapter index is captured when the
     * task is created, so results that arrive after the user has switched chapters are dropped.
     */
    private class PageLoadTask extends AsyncTask<String, Void, List<MangaInfo.PageInfo>> {
        private final int taskChapterIndex = chapterIndex;
        private int pageCount = 0;
        private List<MangaInfo.PageInfo> pageList;

        @Override
        protected List<MangaInfo.PageInfo> doInBackground(String... strings) {
            return parsePages(strings);
        }

        @Override
        protected void onPostExecute(List<MangaInfo.PageInfo> result) {
            applyPages(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the fetch and empties the shared pages list, which is
            // the current chapter's own list.
            pages.clear();
        }

        /**
         * Returns null for any failure, including network errors and missing elements. Every page
         * gets a sanitized cache path of the form title/chapter/N.jpg, with N counting from 1.
         */
        protected List<MangaInfo.PageInfo> parsePages(String... strings) {
            pageList = new ArrayList<>();
            try {
                String chapterUrl = strings[0];
                Element body = Jsoup.connect(chapterUrl).timeout(60 * 1000).get().body();
                // URLs on one particular site, matched by prefix over http or https, use that
                // site's layout. Every other URL goes through the option-list parsing below.
                if (!chapterUrl.startsWith("https://www.mangakawaii.com") && !chapterUrl.startsWith("http://www.mangakawaii.com")) {
                    Elements listItems = body.getElementById("pages").getElementsByTag("option");
                    Element imgItem = body.getElementById("image");
                    String host = imgItem.attr("src").replace(imgItem.attr("data-img"), "");
                    int i = 1;
                    for (Element pageItem : listItems) {
                        String data_src = pageItem.attr("data-img");
                        // Options marked with that text are skipped, and i advances only for kept
                        // pages, so page numbers stay contiguous.
                        if (!data_src.contains("__Add__")) {
                            String img_src = host + data_src;
                            String pagePath = manga.title + "/" + manga.chapters.get(chapterIndex).name + "/" + i + ".jpg";
                            pagePath = pagePath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                            MangaInfo.PageInfo pageInfo = new MangaInfo.PageInfo();
                            pageInfo.localPath = pagePath;
                            pageInfo.imageUrl = img_src;
                            pageInfo.index = i;
                            pageList.add(pageInfo);
                            i++;
                        }
                    }
                    pageCount = pageList.size();
                } else {
                    Elements listItems = body.getElementById("all").getElementsByTag("img");
                    pageCount = listItems.size();
                    int i = 0;
                    for (Element pageItem : listItems) {
                        String thumbnail = null;

                        i++;
                        String data_src = pageItem.attr("data-src").trim();
                        // Absolute data-src values are used as they are; relative ones are
                        // prefixed with the site root.
                        if (data_src.startsWith("http"))
                            thumbnail = data_src;
                        else
                            thumbnail = "https://www.mangakawaii.com" + data_src;

                        String pagePath = manga.title + "/" + manga.chapters.get(chapterIndex).name + "/" + i + ".jpg";
                        pagePath = pagePath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                        MangaInfo.PageInfo pageInfo = new MangaInfo.PageInfo();
                        pageInfo.localPath = pagePath;
                        pageInfo.imageUrl = thumbnail;
                        pageInfo.index = i;
                        pageList.add(pageInfo);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                pageList = null;
            }

            return pageList;
        }

        /**
         * Runs on the UI thread. A null or empty result hides the spinner and shows a toast.
         * Otherwise the pages are appended, the repository's chapter is pointed at the same list
         * and saved, and the chapter is rendered.
         */
        protected void applyPages(List<MangaInfo.PageInfo> pageList) {
            if (taskChapterIndex != chapterIndex)
                return; // the user has moved to another chapter
            if (pageList == null || pageList.isEmpty()) {
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(ChapterActivity.this, "Unable to load chapter pages", Toast.LENGTH_SHORT).show();
                return;
            }
            pages.addAll(pageList);
            MangaInfo storedManga = MangaRepository.findManga(manga.title);
            storedManga.chapters.get(chapterIndex).pages = pages;
            MangaRepository.saveManga(storedManga);
            pageNum.setText(pages.size() + "/" + pages.size());
            reloadPage();
        }
    }
}
