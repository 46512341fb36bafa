/*
 * Shows one chapter of a manga in a WebView as generated HTML. The page is a vertical strip or a
 * horizontal row, chosen by the saved read mode. onCreate binds the views, restores state, sets up
 * the ad and the chapter index, and calls loadChapter once storage permission is granted.
 * loadChapter marks the chapter read, records it as last read and may delete other read chapters
 * on a worker thread. If the chapter has no pages yet, PageLoadTask scrapes the image list first;
 * otherwise loadPageContent renders at once. Scripts in the page call back through JsBridge for
 * chapter changes, taps and scroll updates. The handler's toolbar-hide and auto-scroll runnables
 * share state with the bridge and the buttons.
 */
package com.quavilia.viet.activity;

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
import com.quavilia.viet.common.AppConfig;
import com.quavilia.viet.common.ButtonTouchListener;
import com.quavilia.viet.common.Manga;
import com.quavilia.viet.common.Manga.Chapter;
import com.quavilia.viet.common.Manga.Page;
import com.quavilia.viet.common.MangaStore;
import com.mopub.mobileads.MoPubView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ChapterActivity extends Activity {
    private WebView webView;
    private ImageButton btnBack, btnLock, btnReadMode, btnRefresh, btnAutoScroll, btnGotoTop, btnCloseAd;
    /**
     * Static, so it outlives this activity; the caller sets it before launching, and onCreate
     * reads it back from the bundle only when it is null.
     */
    public static Manga manga;
    /**
     * Points at the current chapter's own page list inside manga, not a copy. PageLoadTask clears
     * and refills this same list, and showPages stores it into the saved manga.
     */
    private List<Page> pages;
    private TextView txtChapterName, txtPageNum;
    private ProgressBar progressBar;
    private MoPubView adView;
    /**
     * Created while the activity is constructed on the main thread, so every runnable posted here
     * runs on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Milliseconds the toolbar stays visible after a show or an interaction before
     * hideToolbarRunnable slides it away.
     */
    private int autoHideDelay = 5000;
    private LinearLayout toolbarLayout;
    private boolean toolbarVisible = true;
    /**
     * Index into manga.chapters. The bridge's previousChapter moves to a higher index and
     * nextChapter to a lower one. Index 0 therefore has no "next" button, and the last index has
     * no "previous" button.
     */
    private int chapterIndex = 0;
    private RangeSliderView speedSlider;
    /**
     * False until the first onPageFinished, which always comes from the blank page loaded in
     * bindViews. Only later finishes restore the scroll position and restart auto-scroll.
     */
    private boolean pageLoaded = false;
    /**
     * Scroll offsets stored as fractions of the content height, so they survive a re-render at a
     * different size. Zero means there is nothing to restore, and both are reset to zero once
     * applied.
     */
    private float savedScrollX = 0, savedScrollY = 0;

    /**
     * Posted with autoHideDelay after each interaction. Callers remove it first, so only the last
     * interaction's timer fires. The check skips a second slide if the toolbar was already hidden.
     */
    private Runnable hideToolbarRunnable = new Runnable() {
        @Override
        public void run() {
            if (toolbarVisible) {
                hideToolbar();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored source name is lower-cased and handed to AppExecutors before the layout is
        // inflated or any chapter data is used.
        SharedPreferences rootInfo = getSharedPreferences("RootInfo", 0);
        String strRoot = rootInfo.getString("MANGA-SOURCE", "");
        AppExecutors.setSource(this, strRoot.toLowerCase());
        AppConfig.currentActivity = this;
        setContentView(R.layout.activity_chapter);
        bindViews();

        // A null static manga means the process was recreated, so the chapter data must come from
        // the saved bundle. When manga is still set, the bundle's manga is ignored, and so are its
        // saved scroll fractions.
        if (manga == null) {
            restoreState(savedInstanceState);
        }

        // With ads removed, both the ad view and its close button are hidden, and adView stays
        // null. The null checks in onPause, onResume, onDestroy and the show/hide methods depend
        // on that.
        if (!AppConfig.adsRemoved) {
            adView = (MoPubView) findViewById(R.id.adView);
            if (AppConfig.isTablet(this)) {
                adView.setAdUnitId(AppConfig.adUnitIdTablet);
            } else {
                adView.setAdUnitId(AppConfig.adUnitIdPhone);
            }
            adView.loadAd();
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
            findViewById(R.id.btnClose).setVisibility(View.GONE);
        }

        // The bundle takes priority over the launch intent. Without a bundle, the intent extra
        // picks the chapter, with 0 as the default.
        chapterIndex = savedInstanceState != null ? savedInstanceState.getInt("iPosChapter", 0) : getIntent().getIntExtra("iPosChapter", 0);

        webView.setBackgroundColor(Color.TRANSPARENT);

        // Mode 0 is vertical. btnGotoTop's rotation doubles as state for gotoTop. In vertical mode
        // 180 means "jump to the end" and 0 means "back to top". In horizontal mode 90 means "jump
        // to the end" and -90 means "back to start".
        if (AppConfig.getReadMode(this) == 0) {
            btnReadMode.setImageResource(R.drawable.top_bottom);
            btnGotoTop.setRotation(180);
        } else {
            btnReadMode.setImageResource(R.drawable.left_right);
            btnGotoTop.setRotation(90);
        }
        // On Android M and later, a missing read-storage permission returns early. loadChapter
        // then runs only from onRequestPermissionsResult, and only if the user grants it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                return;
            }
        }
        loadChapter();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the request in onCreate. A denial only shows a toast, so the
        // chapter stays unloaded and the screen keeps the blank page.
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadChapter();
            } else {
                Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable("MangaInfo", manga);
        savedInstanceState.putString("COVER_PATH", AppConfig.coverPath);
        savedInstanceState.putString("STORE_PATH", AppConfig.downloadPath);
        // Both offsets are divided by the content height, giving fractions that onPageFinished
        // later multiplies back. For example, scrollY 1500 over content height 6000 saves 0.25.
        savedInstanceState.putFloat("ScrollPosX", (float) webView.getScrollX() / (float) webView.getContentHeight());
        savedInstanceState.putFloat("ScrollPosY", (float) webView.getScrollY() / (float) webView.getContentHeight());
        savedInstanceState.putBoolean("DisableAds", AppConfig.adsRemoved);
        savedInstanceState.putInt("iPosChapter", chapterIndex);
    }

    /**
     * Fills the static manga, the AppConfig paths and ad flag, and the scroll fractions from a
     * bundle written by onSaveInstanceState. A null bundle leaves everything unchanged.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            manga = (Manga) savedInstanceState.getSerializable("MangaInfo");
            AppConfig.coverPath = savedInstanceState.getString("COVER_PATH");
            AppConfig.downloadPath = savedInstanceState.getString("STORE_PATH");
            savedScrollX = savedInstanceState.getFloat("ScrollPosX", 0);
            savedScrollY = savedInstanceState.getFloat("ScrollPosY", 0);
            AppConfig.adsRemoved = savedInstanceState.getBoolean("DisableAds", false);
            chapterIndex = savedInstanceState.getInt("iPosChapter", 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers pauses timers for every WebView in the process, not just this one. The
        // auto-scroll runnable is removed as well, so scrolling stops while paused.
        webView.pauseTimers();
        handler.removeCallbacks(autoScrollRunnable);
        if (adView != null) {
            adView.setAutorefreshEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        AppConfig.currentActivity = this;
        super.onResume();
        webView.resumeTimers();
        // Auto-scroll restarts only when a chapter page has already rendered, the mode is vertical
        // and the setting is on. The removal first avoids two chains of the 10 ms runnable running
        // at once.
        if (pageLoaded && AppConfig.getReadMode(this) == 0 && AppConfig.isAutoScroll(this)) {
            handler.removeCallbacks(autoScrollRunnable);
            handler.postDelayed(autoScrollRunnable, 100);
        }
        if (adView != null) {
            adView.setAutorefreshEnabled(true);
        }
        // Re-applies the saved orientation on every resume, so a lock set here or elsewhere takes
        // effect again.
        setRequestedOrientation(AppConfig.getOrientation(this));
    }

    /**
     * Requires a non-null manga and a chapterIndex inside manga.chapters. Both the first load and
     * the bridge's chapter changes come through here.
     */
    private void loadChapter() {
        progressBar.setVisibility(View.VISIBLE);
        txtChapterName.setText(manga.chapters.get(chapterIndex).name);
        pages = manga.chapters.get(chapterIndex).pages;

        // AppConfig.init runs before MangaStore is used. The read mark is set on a freshly loaded
        // stored copy, looked up by title, and not on the static manga.
        AppConfig.init(this);
        Manga storedManga = MangaStore.getManga(manga.title);
        storedManga.chapters.get(chapterIndex).isRead = true;
        MangaStore.saveManga(storedManga);
        // With auto-delete on, a background thread removes the folders of other read chapters. It
        // then records the manga's new folder size and resets those chapters' page data in the
        // store.
        if (AppConfig.isAutoDelete(this)) {
            final String currentChapterName = manga.chapters.get(chapterIndex).name;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Manga reloaded = MangaStore.getManga(manga.title);
                        for (Chapter chapter_i : reloaded.chapters) {
                            // The chapter being opened is kept. Names are compared without regard
                            // to case.
                            if (chapter_i.isRead && !chapter_i.name.equalsIgnoreCase(currentChapterName)) {
                                // The regex removes every character except ASCII word characters,
                                // basic Cyrillic letters, digits, underscore, slash, dot and
                                // hyphen. Page file names in parsePages are cleaned the same way,
                                // so the paths match. For example, "Chap 12: Start" becomes
                                // "Chap12Start".
                                String folder_i = (AppConfig.downloadPath + "/" + manga.title + "/" + chapter_i.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                File oFile_i = new File(folder_i);
                                // Each folder's failure is caught on its own, so one undeletable
                                // folder does not stop the rest of the loop.
                                try {
                                    FileUtils.deleteDirectory(oFile_i);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        // folderSize stays empty if measuring throws. A missing folder counts as 0
                        // bytes.
                        String folderSize = "";
                        String folder = AppConfig.downloadPath + "/" + manga.title;
                        try {
                            folder = folder.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                            File oFile = new File(folder);
                            folderSize = FileUtils.byteCountToDisplaySize(oFile.exists() ? FileUtils.sizeOfDirectory(oFile) : 0);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Reads the stored manga again right before resetting and saving, so the
                        // write starts from the latest stored copy rather than the one read before
                        // the deletions.
                        reloaded = MangaStore.getManga(manga.title);
                        for (Chapter chapter : reloaded.chapters) {
                            if (chapter.isRead && !chapter.name.equalsIgnoreCase(currentChapterName)) {
                                // Zeroing the counts and clearing the pages makes a later open of
                                // that chapter fetch its page list again.
                                chapter.downloadedPages = 0;
                                chapter.totalPages = 0;
                                chapter.pages.clear();
                            }
                        }
                        reloaded.size = folderSize;
                        MangaStore.saveManga(reloaded);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        // Remembers the last opened chapter's name, keyed by manga title, in the "MangaVietInfo"
        // preferences.
        SharedPreferences chapterInfo = getSharedPreferences("MangaVietInfo", 0);
        SharedPreferences.Editor editor = chapterInfo.edit();
        editor.putString(manga.title, manga.chapters.get(chapterIndex).name);
        editor.apply();

        // Shows count/count for a known page list. PageLoadTask overwrites this with 0/n and then
        // n/n.
        txtPageNum.setText(pages.size() + "/" + pages.size());

        progressBar.setVisibility(View.VISIBLE);
        // An empty list triggers a network fetch; otherwise the cached pages render immediately.
        // The thread-pool executor lets the task run alongside other AsyncTasks instead of
        // queueing behind them.
        if (pages.size() == 0) {
            new PageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manga.chapters.get(chapterIndex).url);
        } else {
            loadPageContent();
        }

        // Each chapter load shows the toolbar and schedules one more hide. Earlier pending hides
        // are not removed here.
        showToolbar8();
        handler.postDelayed(hideToolbarRunnable, autoHideDelay);
    }

    private class PageLoadTask extends AsyncTask<String, Void, List<Page>> {
        /**
         * Captures the chapter index when the task is created. File names use the chapter the task
         * was started for. showPages drops the results if the user has since moved to another
         * chapter.
         */
        private final int taskChapterIndex = chapterIndex;
        @Override
        protected List<Page> doInBackground(String... url) {
            return parsePages(url);
        }

        @Override
        protected void onPostExecute(List<Page> results) {
            showPages(results);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the fetch. Because pages is the chapter's own list,
            // this also empties the chapter's pages inside manga.
            pages.clear();
        }

        protected List<Page> parsePages(String... url) {
            List<Page> results = new ArrayList<>();
            Page page;
            Elements pageElements;

            try {
                // The chapter URL's host prefix is rewritten to the site's mobile host before
                // fetching. Jsoup waits up to 60 seconds.
                String chapUrl = url[0].replace("http://blogtruyen.com/", "http://m.blogtruyen.com/");
                Document doc = Jsoup.connect(chapUrl).timeout(60 * 1000).get();
                // Takes the img tags inside the first element with class "content". If there is
                // none, first() gives null, the exception is caught below, and the result is an
                // empty list.
                pageElements = doc.body().getElementsByClass("content").first().getElementsByTag("img");

                final int imageCount = pageElements.size();
                // doInBackground runs on a worker thread, so the 0/n counter is posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txtPageNum.setText("0/" + imageCount);
                    }
                });
                String fileName, fileUrl;
                int pageIndex = 1;
                for (Element pageElement : pageElements) {
                    // Each page is saved as title/chapter/N.jpg, numbered from 1 and cleaned with
                    // the same regex as the delete paths.
                    fileName = (manga.title + "/" + manga.chapters.get(taskChapterIndex).name + "/" + pageIndex + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    fileUrl = pageElement.attr("src");
                    if (fileUrl.lastIndexOf("http") > 0) {
                        fileUrl = fileUrl.substring(fileUrl.lastIndexOf("http"));
                        if (fileUrl.contains("blogspot.com")) {
                            int spPos = fileUrl.indexOf("/", 8);
                            fileUrl = "http://1.bp.blogspot.com" + fileUrl.substring(spPos);
                        }
                    }
                    // Drops a "/h120/" path segment. The pattern has no regex metacharacters, so
                    // it matches literally.
                    fileUrl = fileUrl.replaceAll("/h120/", "/");
                    // For the matched host, the query string is cut off and "?imgmax=0" appended.
                    // For example, ".../a.jpg?x=1" becomes ".../a.jpg?imgmax=0". The pos > 0 check
                    // leaves URLs without a query as they are.
                    if (!fileUrl.contains("imgur.com") && fileUrl.contains("blogspot.com")) {
                        int pos = fileUrl.indexOf("?");
                        if (pos > 0) {
                            fileUrl = fileUrl.substring(0, pos);
                        }
                        fileUrl += "?imgmax=0";
                    }
                    fileUrl = fileUrl.replaceAll("https://", "http://");
                    page = new Page();
                    page.fileName = fileName;
                    page.url = fileUrl;
                    results.add(page);
                    pageIndex++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return results;
        }

        /**
         * Runs on the UI thread after the fetch. Stale results for a chapter the user left are
         * thrown away before anything is stored or rendered.
         */
        protected void showPages(List<Page> results) {
            if (taskChapterIndex != chapterIndex) {
                return;
            }
            pages.addAll(results);

            // Saves the fetched list into the stored manga. A chapter whose stored pages are later
            // reloaded into manga can then skip the scrape.
            Manga storedManga = MangaStore.getManga(manga.title);
            storedManga.chapters.get(chapterIndex).pages = pages;
            MangaStore.saveManga(storedManga);

            txtPageNum.setText(pages.size() + "/" + pages.size());

            loadPageContent();
        }
    }

    /**
     * Looks up every view and restores the control state from AppConfig. It also configures the
     * WebView and bridge, and ends with the blank page that onPageFinished treats as the first
     * load.
     */
    private void bindViews() {
        webView = (WebView) findViewById(R.id.webView);
        toolbarLayout = (LinearLayout) findViewById(R.id.layoutToolbar);
        btnLock = (ImageButton) findViewById(R.id.btnLock);
        btnReadMode = (ImageButton) findViewById(R.id.btnReadMode);
        btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
        btnAutoScroll = (ImageButton) findViewById(R.id.btnAutoScroll);
        btnGotoTop = (ImageButton) findViewById(R.id.btnGotoTop);
        txtChapterName = (TextView) findViewById(R.id.txtChapterName);
        txtPageNum = (TextView) findViewById(R.id.txtPageNum);
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnCloseAd = (ImageButton) findViewById(R.id.btnClose);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        speedSlider = (RangeSliderView) findViewById(R.id.sliderSpeed);

        // The setting holds the 0-based slider index, and the speed is one more. Speed is pixels
        // per 10 ms tick, so index 2 gives 3 px per tick, about 300 px per second.
        scrollSpeed = AppConfig.getScrollSpeed(this) + 1;
        speedSlider.setInitialIndex(scrollSpeed - 1);

        speedSlider.setOnSlideListener(new RangeSliderView.OnSlideListener() {
            @Override
            public void onSlide(int index) {
                scrollSpeed = index + 1;
                // Saves the raw index and restarts the hide timer, so using the slider keeps the
                // toolbar up.
                AppConfig.setScrollSpeed(getBaseContext(), index);
                handler.removeCallbacks(hideToolbarRunnable);
                handler.postDelayed(hideToolbarRunnable, autoHideDelay);
            }
        });

        btnBack.setOnTouchListener(new ButtonTouchListener());
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Either sensor-locked orientation shows the lock icon; any other saved value shows
        // unlock. lockScreen uses the same split.
        switch (AppConfig.getOrientation(this)) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                btnLock.setImageResource(R.drawable.lock);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                btnLock.setImageResource(R.drawable.lock);
                break;
            default:
                btnLock.setImageResource(R.drawable.unlock);
        }
        if (AppConfig.isAutoScroll(this)) {
            btnAutoScroll.setImageResource(R.drawable.autoscroll_on);
            speedSlider.setVisibility(View.VISIBLE);
        } else {
            btnAutoScroll.setImageResource(R.drawable.autoscroll_off);
            speedSlider.setVisibility(View.INVISIBLE);
        }
        // Auto-scroll only works vertically, so its button and slider are hidden in horizontal
        // mode whatever the setting.
        if (AppConfig.getReadMode(this) != 0) {
            btnAutoScroll.setVisibility(View.INVISIBLE);
            speedSlider.setVisibility(View.INVISIBLE);
        }

        final WebSettings webSettings = webView.getSettings();
        // JavaScript is needed by the generated pages' scripts and the bridge. Built-in zoom is
        // always on, while the on-screen zoom buttons follow the zoom setting.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(AppConfig.isZoomEnabled(this));
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true); 
        // Sends a desktop browser user agent with every page and image request the WebView makes.
        webSettings.setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36");
        webSettings.setSupportZoom(true);
        JsBridge jsBridge = new JsBridge(this);
        // The name "AndroidFunction" must match window.AndroidFunction in all three generated
        // pages.
        webView.addJavascriptInterface(jsBridge, "AndroidFunction");

        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, String url) {
                if (!pageLoaded) {
                    // Ignore first loading
                    pageLoaded = true;
                } else {
                    // Restores the fractions saved by refreshData or restoreState, converting back
                    // with the content height read when the post runs 100 ms later. For example,
                    // 0.25 × 6000 scrolls to 1500. Clearing them first limits the restore to one
                    // load.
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
                    // Every later page finish in vertical mode with auto-scroll on restarts the 10
                    // ms chain, removing any running one first.
                    if (AppConfig.getReadMode(getApplicationContext()) == 0) {
                        if (AppConfig.isAutoScroll(getApplicationContext())) {
                            try {
                                handler.removeCallbacks(autoScrollRunnable);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            handler.postDelayed(autoScrollRunnable, 100);
                        }
                    }
                }
            }
        });

        loadBlankPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Toggles between following the sensor and locking to the current orientation. For example,
     * unlocked while the device is portrait saves SENSOR_PORTRAIT and shows the lock icon, and a
     * second tap saves SENSOR. The new value is applied at once and the toolbar's hide timer
     * restarts.
     */
    public void lockScreen(View v) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(v);
        int orientation = AppConfig.getOrientation(this);
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                btnLock.setImageResource(R.drawable.unlock);
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                AppConfig.setOrientation(this, orientation);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                btnLock.setImageResource(R.drawable.unlock);
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                AppConfig.setOrientation(this, orientation);
                break;
            default:
                int rotation = this.getResources().getConfiguration().orientation;
                if (rotation == Configuration.ORIENTATION_PORTRAIT) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                    AppConfig.setOrientation(this, orientation);
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                    AppConfig.setOrientation(this, orientation);
                }
                btnLock.setImageResource(R.drawable.lock);
        }
        setRequestedOrientation(AppConfig.getOrientation(this));
        handler.removeCallbacks(hideToolbarRunnable);
        handler.postDelayed(hideToolbarRunnable, autoHideDelay);
    }

    /**
     * Switches between mode 0 (vertical) and 1 (horizontal) and then re-renders the chapter.
     * Leaving vertical mode stops auto-scroll. Returning only shows its button; onPageFinished
     * restarts scrolling if the setting is on.
     */
    public void changeMode(View v) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(v);
        if (AppConfig.getReadMode(this) == 0) {
            AppConfig.setReadMode(this, 1);
            btnReadMode.setImageResource(R.drawable.left_right);
            handler.removeCallbacks(autoScrollRunnable);
            btnAutoScroll.setVisibility(View.INVISIBLE);
            speedSlider.setVisibility(View.INVISIBLE);
            // Picks the arrow from the current position using the same half-of-content-height rule
            // as JsBridge.onScroll. Right after the switch, though, it reads the scroll of the old
            // layout.
            if (webView.getScrollX() > 0 && webView.getScrollX() > webView.getContentHeight() / 2) {
                btnGotoTop.setRotation(-90);
            } else {
                btnGotoTop.setRotation(90);
            }
        } else {
            AppConfig.setReadMode(this, 0);
            btnReadMode.setImageResource(R.drawable.top_bottom);
            btnAutoScroll.setVisibility(View.VISIBLE);
            if (webView.getScrollY() > 0 && webView.getScrollY() > webView.getContentHeight() / 2) {
                btnGotoTop.setRotation(0);
            } else {
                btnGotoTop.setRotation(180);
            }
        }
        loadPageContent();
    }

    /**
     * Saves the current scroll as fractions and rebuilds the page. onPageFinished scrolls back to
     * the same relative spot, so local files that have appeared since the last render are picked
     * up.
     */
    public void refreshData(View v) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(v);
        savedScrollX = (float) webView.getScrollX() / (float) webView.getContentHeight();
        savedScrollY = (float) webView.getScrollY() / (float) webView.getContentHeight();
        loadPageContent();
    }

    /**
     * Pixels moved per auto-scroll tick. bindViews and the slider always set it to at least 1.
     */
    private int scrollSpeed = 1;
    /**
     * Toggles the auto-scroll setting. Turning it off hides the slider and stops the chain.
     * Turning it on starts scrolling after 100 ms and restarts the toolbar hide timer.
     */
    public void autoAction(View v) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(v);
        if (AppConfig.isAutoScroll(this)) {
            AppConfig.setAutoScroll(this, false);
            btnAutoScroll.setImageResource(R.drawable.autoscroll_off);
            speedSlider.setVisibility(View.INVISIBLE);
            try {
                handler.removeCallbacks(autoScrollRunnable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AppConfig.setAutoScroll(this, true);
            btnAutoScroll.setImageResource(R.drawable.autoscroll_on);
            speedSlider.setVisibility(View.VISIBLE);
            handler.postDelayed(autoScrollRunnable, 100);
            handler.removeCallbacks(hideToolbarRunnable);
            handler.postDelayed(hideToolbarRunnable, autoHideDelay);
        }
    }

    /**
     * Scrolls by scrollSpeed and reposts itself every 10 ms. It never stops at the end of the page
     * on its own, only when removed from the handler.
     */
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            webView.scrollBy(0, scrollSpeed);
            handler.postDelayed(this, 10);
        }
    };

    /**
     * The direction comes from btnGotoTop's rotation, which onScroll and changeMode keep current.
     * An arrow pointing at the end jumps there instantly through page script, while the other
     * arrow animates the scroll back to 0 over 400 ms.
     */
    public void gotoTop(View v) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(v);
        int readMode = AppConfig.getReadMode(this);
        webView.computeScroll();
        if (readMode == 0) {
            // Vertical
            if (btnGotoTop.getRotation() >= 180) {
                // evaluateJavascript exists from KitKat on. Older versions run the same statement
                // through a javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("window.scrollTo(0, document.body.scrollHeight);", null);
                } else {
                    webView.loadUrl("javascript:window.scrollTo(0, document.body.scrollHeight);");
                }
            } else {
                ObjectAnimator anim = ObjectAnimator.ofInt(webView, "scrollY", webView.getScrollY(), 0);
                anim.setDuration(400);
                anim.start();
            }
        } else {
            // Horizontal
            if (btnGotoTop.getRotation() >= 90) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("window.scrollTo(document.body.scrollWidth, 0);", null);
                } else {
                    webView.loadUrl("javascript:window.scrollTo(document.body.scrollWidth, 0);");
                }
            } else {
                ObjectAnimator anim = ObjectAnimator.ofInt(webView, "scrollX", webView.getScrollX(), 0);
                anim.setDuration(400);
                anim.start();
            }
        }
    }

    /**
     * The WebView calls these methods on its own background thread, not the UI thread. That is why
     * most of them post their view work with runOnUiThread.
     */
    public class JsBridge {
        private Context context;

        JsBridge(Context c) {
            context = c;
        }

        /**
         * True between a first tap and the end of its 200 ms window. Every read and write happens
         * while synchronized on this bridge, because the bridge thread and the main thread both
         * touch it.
         */
        private Boolean tapPending = false;

        /**
         * Moves to the next lower chapter index and does nothing at index 0. The blank page goes
         * in first so the old chapter is not shown while the new one loads. After loading, the
         * view returns to the top and the ad is shown again.
         */
        @JavascriptInterface
        public void nextChapter() {
            runOnUiThread(new Runnable() {
                @Override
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

        /**
         * Moves to the next higher chapter index, up to the last one, with the same
         * blank-load-reset steps as nextChapter.
         */
        @JavascriptInterface
        public void previousChapter() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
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

        /**
         * Created with the bridge in bindViews on the main thread, so hideRunnable is delivered on
         * the main thread.
         */
        private Handler tapHandler = new Handler();
        /**
         * Runs 200 ms after a single tap if no second tap cancelled it, and toggles the toolbar.
         * Showing restarts the hide timer; hiding cancels it. Clearing tapPending under the lock
         * keeps a late double tap from also counting as a single tap.
         */
        Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (JsBridge.this) {
                    if (!tapPending) {
                        return;
                    }
                    tapPending = false;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!toolbarVisible) {
                            showToolbar8();
                            handler.removeCallbacks(hideToolbarRunnable);
                            handler.postDelayed(hideToolbarRunnable, autoHideDelay);
                        } else {
                            hideToolbar();
                            handler.removeCallbacks(hideToolbarRunnable);
                        }
                    }
                });
            }
        };

        /**
         * Tells single taps from double taps. The first call marks a pending tap and schedules
         * hideRunnable for 200 ms. A second call inside that window cancels the toggle and zooms
         * instead: if zooming out works, the page was zoomed in and is zoomed out five more steps;
         * otherwise it zooms in two steps.
         */
        @JavascriptInterface
        public synchronized void showToolbar() {
            if (tapPending) {
                tapHandler.removeCallbacks(hideRunnable);
                tapPending = false;
                runOnUiThread(new Runnable() {
                    @Override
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
                tapHandler.postDelayed(hideRunnable, 200); // 200 ms delay
            }
        }

        @JavascriptInterface
        public void scrollWebTo(int x, int y) {
            webView.scrollTo(x, y);
        }

        /**
         * Called on every page scroll event. In vertical mode, past half the content height the
         * arrow becomes 0 (back to top); otherwise it is 180. For example, with content height
         * 6000, scrollY 3500 gives 0. Horizontal mode applies the same half-height rule to
         * scrollX, using -90 and 90.
         */
        @JavascriptInterface
        public void onScroll() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.getReadMode(getApplicationContext()) == 0) {
                        if (webView.getScrollY() > 0 && webView.getScrollY() > webView.getContentHeight() / 2) {
                            btnGotoTop.setRotation(0);
                        } else {
                            btnGotoTop.setRotation(180);
                        }
                    } else {
                        if (webView.getScrollX() > 0 && webView.getScrollX() > webView.getContentHeight() / 2) {
                            btnGotoTop.setRotation(-90);
                        } else {
                            btnGotoTop.setRotation(90);
                        }
                    }
                }
            });

        }
    }

    /**
     * Renders the current pages in the saved mode. The progress bar is hidden as soon as loading
     * starts, not when the page finishes.
     */
    private void loadPageContent() {
        if (AppConfig.getReadMode(this) == 0) {
            loadVerticalPages();
        } else {
            loadHorizontalPages();
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds a single column: a "previous" button when a higher chapter index exists, then one
     * full-width img per page, then a "next" button and a bottom spacer. The next button stays
     * hidden until the body's onload, which waits for every image.
     */
    private void loadVerticalPages() {
        String sHtml = "<html><head>\n";
        sHtml += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";

        // Create style
        sHtml += "<style>\n";
        sHtml += " body {\n";
        sHtml += "    background-color:transparent;\n";
        sHtml += "    margin: 0;\n";
        sHtml += "    padding: 0;\n";
        sHtml += " }\n";
        sHtml += " img {\n";
        sHtml += "    background: url(file:///android_asset/loading_gif.gif) no-repeat;\n";
        sHtml += "    min-width: 150px;\n";
        sHtml += "    min-height: 40px;\n";
        sHtml += "    display: block;\n";
        sHtml += "    width: 100%;\n";
        sHtml += "    margin-bottom: 5px;\n";
        sHtml += "    border: none;\n";
        sHtml += " }\n";
        sHtml += " button {\n";
        sHtml += "    background-color: #808080;\n";
        sHtml += "    display: block;\n";
        sHtml += "    width: 100%;\n";
        sHtml += "    height: 8vh;\n";
        sHtml += "    border: none;\n";
        sHtml += "    border-radius: 4px;\n";
        sHtml += "    font-size:26sp;\n";
        sHtml += "    color: #FFFFFF;\n";
        sHtml += " }\n";
        sHtml += "</style>\n";

        // Create script
        sHtml += "<script type=\"text/javascript\">\n";
        // timer and interval drive the press-and-hold scroll. Holding still for 500 ms starts
        // scrolling 1 px every 10 ms, and any touch end, move or cancel stops it.
        sHtml += " var timer = null;\n";
        sHtml += " var interval = null;\n";
        sHtml += "    function previousChap() {\n";
        sHtml += "        window.AndroidFunction.previousChapter();\n";
        sHtml += "    }\n";
        sHtml += "    function nextChap() {\n";
        sHtml += "        window.AndroidFunction.nextChapter();\n";
        sHtml += "    }\n";
        sHtml += "    function showTool() {\n";
        sHtml += "        window.AndroidFunction.showToolbar();\n";
        sHtml += "    }\n";
        // Retries a failed image once through a fixed image proxy URL. Clearing onerror first
        // keeps a failing proxy load from retrying forever.
        sHtml += "    function reloadImg(pThis) {\n";
        sHtml += "        pThis.onerror = null;\n";
        sHtml += "        pThis.src = 'http://images-focus-opensocial.googleusercontent.com/gadgets/proxy?container=focus&url=' + pThis.src;\n";
        sHtml += "    }\n";
        sHtml += "    function showBottom() {\n";
        sHtml += "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
        sHtml += "    }\n";
        sHtml += "    function touchstart() {\n";
        sHtml += "        if (timer != null) { clearTimeout(timer); timer = null; }\n";
        sHtml += "        if (interval != null) { clearInterval(interval); interval = null; }\n";
        sHtml += "        timer = setTimeout(function(){ interval = setInterval(function(){ window.scrollBy(0, 1); }, 10); }, 500);\n";
        sHtml += "    }\n";
        sHtml += "    function touchend() {\n";
        sHtml += "        if (timer != null) {\n";
        sHtml += "            clearTimeout(timer); timer = null;\n";
        sHtml += "            if (interval != null) { clearInterval(interval); interval = null; }\n";
        sHtml += "        }\n";
        sHtml += "    }\n";
        sHtml += "    function scroll() {\n";
        sHtml += "        window.AndroidFunction.onScroll();\n";
        sHtml += "    }\n";
        sHtml += " document.addEventListener('scroll',scroll, false);\n";
        sHtml += " document.addEventListener('touchstart',touchstart, false);\n";
        sHtml += " document.addEventListener('touchend',touchend, false);\n";
        sHtml += " document.addEventListener('touchmove',touchend, false);\n";
        sHtml += " document.addEventListener('touchcancel',touchend, false);\n";
        sHtml += "</script>\n";
        sHtml += "</head>\n";

        // Create a body
        sHtml += "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";
        // The "previous" button appears only when chapterIndex is below the last index, matching
        // the bridge's bounds check.
        if (chapterIndex < manga.chapters.size() - 1) {
            sHtml += "<button type=\"button\" onClick=\"previousChap()\">&#8679;</button>\n";
        }
        int index = 0;
        for (Page page : pages) {
            index++;
            String fileUrl = page.url;
            String filePath = AppConfig.findLocalFile(page.fileName, AppConfig.downloadPath);
            if (filePath != null) {
                fileUrl = "file:///" + filePath;
            }
            // The URL sits inside a double-quoted attribute, so it goes through escapeAttribute.
            // Image ids are numbered from 1.
            sHtml += "<img id=\"img-" + index + "\" src=\"" + escapeAttribute(fileUrl) + "\" onerror=\"reloadImg(this)\">";
        }

        if (chapterIndex > 0) {
            sHtml += "<button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8681;</button>\n";
        }
        // The bottom spacer is 90 px on tablets and 50 px on phones, leaving room below the last
        // element.
        if (AppConfig.isTablet(this)) {
            sHtml += "<div style='display:block;height:90px'></div></body></html>";
        } else {
            sHtml += "<div style='display:block;height:50px'></div></body></html>";
        }

        webView.loadDataWithBaseURL("", sHtml, "text/html", "UTF-8", "");
    }

    /**
     * Builds one table row with a cell per page, plus narrow button cells at either end. The first
     * time this mode is used, it shows the guide overlay and records the GUIDE flag so the guide
     * is not shown again.
     */
    private void loadHorizontalPages() {
        SharedPreferences prefs = getSharedPreferences("MangaVietInfo", 0);
        if (!prefs.getBoolean("GUIDE", false)) {
            showGuide();
            prefs.edit().putBoolean("GUIDE", true).apply();
        }
        String sHtml = "<html><head>\n";
        sHtml += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";

        // Create style
        sHtml += "<style>\n";
        sHtml += " body {\n";
        sHtml += "    background-color:transparent;\n";
        sHtml += "    margin: 0;\n";
        sHtml += "    padding: 0;\n";
        sHtml += " }\n";
        sHtml += " table {\n";
        sHtml += "    border: none;\n";
        sHtml += "    margin: 0;\n";
        sHtml += "    padding: 0;\n";
        sHtml += " }\n";
        sHtml += " td {\n";
        sHtml += "    valign: middle;\n";
        sHtml += "    white-space: nowrap;\n";
        // From KitKat on, cells are 100vh tall. Before that, the height comes from the WebView's
        // height in dp, or else from the screen height minus the status bar. For example, 1920 px
        // minus a 72 px status bar at density 3 gives 616px. The status bar falls back to 24 when
        // its resource is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            sHtml += "    height: 100vh;\n";
        } else {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int webHeight = (int) (webView.getHeight() / dm.density);
            int statusBarHeight = 24;
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
            if (webHeight == 0) {
                webHeight = (int) ((dm.heightPixels - statusBarHeight) / dm.density);
            }
            sHtml += "    height: " + webHeight + "px;\n";
        }
        sHtml += " }\n";
        sHtml += " img {\n";
        sHtml += "    background: url(file:///android_asset/loading_gif.gif) no-repeat;\n";
        sHtml += "    min-width: 150px;\n";
        sHtml += "    min-height: 40px;\n";
        sHtml += "    margin-right: 5px;\n";
        sHtml += "    border: none;\n";
        sHtml += "    max-width: 100vw;\n";
        sHtml += "    max-height: 100vh;\n";
        sHtml += " }\n";
        sHtml += " button {\n";
        sHtml += "    background-color: #808080;\n";
        sHtml += "    height: 100%;\n";
        sHtml += "    width: 100%;\n";
        sHtml += "    border: none;\n";
        sHtml += "    border-radius: 4px;\n";
        sHtml += "    font-size:26sp;\n";
        sHtml += "    color: #FFFFFF;\n";
        sHtml += " }\n";
        sHtml += "</style>\n";

        // Create script
        sHtml += "<script type=\"text/javascript\">\n";
        sHtml += "    function previousChap() {\n";
        sHtml += "        window.AndroidFunction.previousChapter();\n";
        sHtml += "    }\n";
        sHtml += "    function nextChap() {\n";
        sHtml += "        window.AndroidFunction.nextChapter();\n";
        sHtml += "    }\n";
        sHtml += "    function showTool() {\n";
        // Tap navigation by screen thirds. The loop finds the first cell starting more than 10 px
        // past the current scroll, i.e. the next page. A right-third tap scrolls to it. A
        // left-third tap scrolls to the previous cell if the view is already past its start, or
        // else to the one before that. A middle tap, or no target, toggles the toolbar.
        sHtml += "        var width = window.innerWidth || document.documentElement.clientWidth || document.body.clientWidth;\n";
        sHtml += "        var imgs = document.getElementsByTagName('td');\n";
        sHtml += "        for (var i = 0; i < imgs.length; i++) {\n";
        sHtml += "            if (document.body.scrollLeft+10 < imgs[i].offsetLeft) {\n";
        sHtml += "                if (event.clientX > width*2/3) {\n";
        sHtml += "                    window.scrollTo(imgs[i].offsetLeft,0);\n";
        sHtml += "                    return;\n";
        sHtml += "                } else if (event.clientX < width/3) {\n";
        sHtml += "                    if (i > 0 && document.body.scrollLeft-10 >= imgs[i-1].offsetLeft) {\n";
        sHtml += "                        window.scrollTo(imgs[i-1].offsetLeft,0);\n";
        sHtml += "                        return;\n";
        sHtml += "                    } else if (i > 1) {\n";
        sHtml += "                        window.scrollTo(imgs[i-2].offsetLeft,0);\n";
        sHtml += "                        return;\n";
        sHtml += "                    }\n";
        sHtml += "                    break;\n";
        sHtml += "                }\n";
        sHtml += "            }\n";
        sHtml += "        }\n";
        sHtml += "        window.AndroidFunction.showToolbar();\n";
        sHtml += "    }\n";
        sHtml += "    function reloadImg(pThis) {\n";
        sHtml += "        pThis.onerror = null;\n";
        sHtml += "        pThis.src = 'http://images-focus-opensocial.googleusercontent.com/gadgets/proxy?container=focus&url=' + pThis.src;\n";
        sHtml += "    }\n";
        sHtml += "    function showBottom() {\n";
        sHtml += "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
        sHtml += "    }\n";
        sHtml += "    function scroll() {\n";
        sHtml += "        window.AndroidFunction.onScroll();\n";
        sHtml += "    }\n";
        sHtml += " document.addEventListener('scroll',scroll, false);\n";
        sHtml += "</script>\n";
        sHtml += "</head>\n";

        // Create a body
        sHtml += "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";
        sHtml += "<table><tr>\n";
        // Cell ids run from img-0 for the previous button, through img-1 to img-n for the pages,
        // to img-(n+1) for the next button.
        int index = 0;
        if (chapterIndex < manga.chapters.size() - 1) {
            sHtml += "<td id='img-" + index + "' style='width:8vw'><button type=\"button\" onClick=\"previousChap()\">&#8678;</button></td>\n";
        }
        for (Page page : pages) {
            index++;
            String fileUrl = page.url;
            String filePath = AppConfig.findLocalFile(page.fileName, AppConfig.downloadPath);
            if (filePath != null) {
                fileUrl = "file:///" + filePath;
            }
            sHtml += "<td id='img-" + index + "'>\n";
            sHtml += "<img src=\"" + escapeAttribute(fileUrl) + "\" onerror=\"reloadImg(this)\">";
            sHtml += "</td>\n";
        }

        if (chapterIndex > 0) {
            index++;
            sHtml += "<td id='img-" + index + "' style='width:8vw'><button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8680;</button></td>\n";
        }
        sHtml += "</tr></table>\n";
        sHtml += "</body></html>";

        webView.loadDataWithBaseURL("", sHtml, "text/html", "UTF-8", "");
    }

    /**
     * Replaces the five characters that are special in HTML attributes with entities, so a URL
     * cannot end the attribute early. For example, "a.jpg?x=1&y=2" becomes "a.jpg?x=1&amp;y=2".
     * String.valueOf turns a null into the text "null".
     */
    private static String escapeAttribute(String value) {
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
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * An empty transparent page whose only script sends taps to showToolbar. bindViews loads it
     * first, and the bridge loads it between chapters.
     */
    private void loadBlankPage() {
        String sHtml = "<html><head>\n";
        sHtml += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";

        // Create style
        sHtml += "<style>\n";
        sHtml += " body {\n";
        sHtml += "    background-color:transparent;\n";
        sHtml += "    margin: 0;\n";
        sHtml += "    padding: 0;\n";
        sHtml += "    width: 100%;\n";
        sHtml += "    height: 100%;\n";
        sHtml += " }\n";
        sHtml += "</style>\n";

        // Create script
        sHtml += "<script type=\"text/javascript\">\n";
        sHtml += "    function showTool() {\n";
        sHtml += "        window.AndroidFunction.showToolbar();\n";
        sHtml += "    }\n";
        sHtml += "</script>\n";
        sHtml += "</head>\n";
        // Create a body
        sHtml += "<body onClick=\"showTool()\">\n";
        sHtml += "</body></html>";

        webView.loadDataWithBaseURL("", sHtml, "text/html", "UTF-8", "");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Stops ad refreshing and hides the ad when one exists. The close button is hidden in every
     * case.
     */
    public void hideAdView(View View) {
        if (adView != null) {
            adView.setAutorefreshEnabled(false);
            adView.setVisibility(View.GONE);
        }
        btnCloseAd.setVisibility(View.GONE);
    }

    /**
     * Does nothing when ads were removed, so the close button hidden in onCreate stays hidden.
     */
    public void showAdView(View View) {
        if (adView != null) {
            adView.setAutorefreshEnabled(true);
            adView.setVisibility(View.VISIBLE);
            btnCloseAd.setVisibility(View.VISIBLE);
        }
    }

    public void showGuide() {
        LinearLayout guide = (LinearLayout) findViewById(R.id.guide);
        guide.setVisibility(View.VISIBLE);
    }

    public void hideGuide(View View) {
        LinearLayout guide = (LinearLayout) findViewById(R.id.guide);
        guide.setVisibility(View.GONE);
    }

    /**
     * Slides the toolbar and every side control back to offset 0 over 500 ms. toolbarVisible is
     * set right away, before the animations finish.
     */
    private void showToolbar8() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(toolbarLayout, "translationY", 0);
        anim.setDuration(500);
        anim.start();
        anim = ObjectAnimator.ofFloat(btnLock, "translationX", 0);
        anim.setDuration(500);
        anim.start();
        anim = ObjectAnimator.ofFloat(btnReadMode, "translationX", 0);
        anim.setDuration(500);
        anim.start();
        anim = ObjectAnimator.ofFloat(btnRefresh, "translationX", 0);
        anim.setDuration(500);
        anim.start();
        anim = ObjectAnimator.ofFloat(btnAutoScroll, "translationX", 0);
        anim.setDuration(500);
        anim.start();
        anim = ObjectAnimator.ofFloat(btnGotoTop, "translationX", 0);
        anim.setDuration(500);
        anim.start();
        anim = ObjectAnimator.ofFloat(speedSlider, "translationX", 0);
        anim.setDuration(500);
        anim.start();
        toolbarVisible = true;
    }

    /**
     * Moves the top toolbar up by its own height and slides each side control right by its own
     * width, all over 500 ms. The sizes are read now, so a view not yet laid out moves by 0.
     */
    private void hideToolbar() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(toolbarLayout, "translationY", -toolbarLayout.getHeight());
        anim.setDuration(500);
        anim.start();
        anim = ObjectAnimator.ofFloat(btnLock, "translationX", btnLock.getWidth());
        anim.setDuration(500);
        anim.start();
        anim = ObjectAnimator.ofFloat(btnReadMode, "translationX", btnReadMode.getWidth());
        anim.setDuration(500);
        anim.start();
        anim = ObjectAnimator.ofFloat(btnRefresh, "translationX", btnRefresh.getWidth());
        anim.setDuration(500);
        anim.start();
        anim = ObjectAnimator.ofFloat(btnAutoScroll, "translationX", btnAutoScroll.getWidth());
        anim.setDuration(500);
        anim.start();
        anim = ObjectAnimator.ofFloat(btnGotoTop, "translationX", btnGotoTop.getWidth());
        anim.setDuration(500);
        anim.start();
        anim = ObjectAnimator.ofFloat(speedSlider, "translationX", speedSlider.getWidth());
        anim.setDuration(500);
        anim.start();
        toolbarVisible = false;
    }
}
