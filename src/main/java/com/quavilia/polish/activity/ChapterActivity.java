/*
 * Shows one manga chapter as generated HTML in a WebView, with an overlay toolbar for orientation
 * lock, reading direction, reload, auto-scroll and a jump to the top or end. loadChapter drives
 * each chapter: it marks the chapter read, can prune other read chapters on disk, then either
 * renders the stored page list or starts ImageListLoader to scrape image URLs and save them
 * through MangaRepository first. renderPages picks a vertical or horizontal layout from the stored
 * read mode, and the pages call back through ChapterJsBridge for taps, scrolling and moving
 * between chapters. The static manga, chapterIndex, pages and the Handler-posted runnables are
 * shared across these paths, and the activity's own Handler runs the auto-scroll and auto-hide
 * tasks.
 */
package com.quavilia.polish.activity;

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
import com.quavilia.polish.common.AppConfig;
import com.quavilia.polish.common.ButtonTouchEffect;
import com.quavilia.polish.common.Manga;
import com.quavilia.polish.common.Manga.Chapter;
import com.quavilia.polish.common.Manga.Page;
import com.quavilia.polish.common.MangaRepository;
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
    /**
     * Chapter list source for the whole screen. It is static, so it can outlive this activity;
     * onCreate restores it from the saved bundle only when it is null.
     */
    public static Manga manga;
    private LinearLayout toolbarLayout;
    private ImageButton lockButton;
    private TextView chapterNameText;
    private TextView pageNumText;
    private ImageButton readModeButton;
    private ImageButton refreshButton;
    private ImageButton autoScrollButton;
    private ImageButton gotoTopButton;
    private ImageButton closeAdButton;
    private ProgressBar progressBar;
    private ImageButton backButton;
    /**
     * The same list object as the current chapter's pages (loadChapter assigns the reference), so
     * the loader's addAll also fills the chapter record.
     */
    private List<Page> pages;
    /**
     * Delay before the toolbar slides away after it is shown or a control is used.
     */
    private int autoHideDelayMs = 5000;
    private Handler handler = new Handler();
    /**
     * Set when a show or hide animation starts, not when it ends, so a second tap during the 500
     * ms slide already sees the new state.
     */
    private boolean toolbarShown = true;
    private RangeSliderView speedSlider;
    private WebView webView;
    private MoPubView adView;
    /**
     * Index into manga.chapters. Lower indexes are reached with nextChapter and higher ones with
     * previousChapter.
     */
    private int chapterIndex = 0;
    /**
     * Lets onPageFinished ignore the first load, which is the blank page from initViews.
     */
    private boolean firstPageLoaded = false;
    /**
     * Scroll offsets saved as fractions of content height, so they can be reapplied after the
     * content is rebuilt at a different size. 0 means nothing to restore.
     */
    private float savedScrollX = 0, savedScrollY = 0;
    /**
     * Pixels moved on each 10 ms auto-scroll tick, always slider index + 1.
     */
    private int scrollSpeed = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored source key is lowercased before it is passed to AppExecutors, so mixed-case
        // values select the same source.
        SharedPreferences prefs = this.getSharedPreferences("RootInfo", MODE_PRIVATE);

        AppExecutors.setSource(this, prefs.getString("MANGA-SOURCE", "").toLowerCase());
        AppConfig.currentActivity = this;
        setContentView(R.layout.activity_chapter);
        initViews();

        // manga is static and may already be set for this process. Only when it is null are it,
        // the shared paths, the ad flag and the scroll fractions read back from the bundle.
        if (manga == null) restoreState(savedInstanceState);

        // adView stays null when ads are removed, which is why onPause, onResume, onDestroy and
        // the ad toggles all check it for null.
        if (!AppConfig.adsRemoved) {
            // Init banner ad
            adView = (MoPubView) findViewById(R.id.adView);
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
        // Either source gives 0 when the key is missing. After a restore this reads the same
        // "iPosChapter" value that restoreState already stored.
        chapterIndex = (savedInstanceState != null) ? savedInstanceState.getInt("iPosChapter", 0) : getIntent().getIntExtra("iPosChapter", 0);
        webView.setBackgroundColor(0x00000000);
        // Mode 0 is top-to-bottom scrolling and any other value is left-to-right. The initial
        // arrow rotation (180 or 90) means the reader is near the start, so gotoTop will jump to
        // the end.
        if (AppConfig.getReadMode(this) == 0) {
            readModeButton.setImageResource(R.drawable.top_bottom);
            gotoTopButton.setRotation(180);
        } else {
            readModeButton.setImageResource(R.drawable.left_right);
            gotoTopButton.setRotation(90);
        }

        // From API 23 on, reading storage needs a runtime grant, so the chapter loads here only if
        // permission is already held. Otherwise it loads from onRequestPermissionsResult. Older
        // versions load at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            } else {
                loadChapter();
            }
        } else {
            loadChapter();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1:
                // Request code 1 matches the code passed in onCreate. If the grant is refused,
                // loadChapter never runs and the screen keeps its blank page and visible spinner.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadChapter();
                } else {
                    Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Scrapes the image URLs of the chapter page URL given as the first parameter on a pool
     * thread, then applies them on the UI thread. A failure is recorded in failed and reported as
     * a toast instead of throwing.
     */
    private class ImageListLoader extends AsyncTask<String, Void, List<Page>> {
        private List<Page> loadedPages;
        private int pageCount = 0;
        private boolean failed = false;
        /**
         * Captured when the task is created, so the result can be matched against the chapter that
         * was current when the fetch began.
         */
        private final int taskChapterIndex = chapterIndex;

        @Override
        protected List<Page> doInBackground(String... params) {
            // Runs off the UI thread. The Jsoup request blocks for up to the 60 s timeout.
            return fetchImageUrls(params);
        }

        @Override
        protected void onPostExecute(List<Page> result) {
            // onPostExecute runs on the UI thread, so applyPages may touch views and the
            // repository.
            applyPages(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the fetch, emptying the shared list so the pages are
            // not added twice.
            pages.clear();
        }

        //Load data form manga page
        protected List<Page> fetchImageUrls(String... chapterUrl) {
            // A new list on each call. On failure the pages collected so far are still returned,
            // but applyPages drops them because failed is set.
            loadedPages = new ArrayList<>();

            try {
                Document docMetaData;
                Element docDataManga, dataItem;
                Elements items;
                String url, tmp, path, imgSrc;
                url = chapterUrl[0];

                // The "read_type" cookie is sent on every request, and the 60000 ms timeout covers
                // the whole fetch.
                docMetaData = Jsoup.connect(url)
                        .cookie("read_type", "1")
                        .timeout(60000)
                        .get();
                docDataManga = docMetaData.body();

                // If the body itself carries the swiper-container class it is used directly.
                // Otherwise the same URL is requested again and that body is used.
                if (docDataManga.hasClass("swiper-container"))
                    dataItem = docDataManga;
                else
                    dataItem = Jsoup.connect(url)
                            .cookie("read_type", "1")
                            .timeout(60000)
                            .get()
                            .body();

                // Only the first swiper-container element is searched. If none exists, first()
                // returns null and the resulting exception is caught below, marking the task
                // failed.
                items = dataItem.getElementsByClass("swiper-container")
                        .first()
                        .getElementsByTag("img");

                // pageCount is kept but not read anywhere in this class.
                pageCount = items.size();
                int i = 0;
                for (Element item : items) {
                    i++;
                    tmp = item.attr("src");
                    // Relative src values get the fixed site prefix. Values already starting with
                    // "http" (which includes "https") are kept as they are.
                    if (!tmp.startsWith("http"))
                        tmp = "https://manga-skan.pl/" + tmp;
                    imgSrc = tmp;
                    // The local file name is the 1-based page number. Example: title "One Piece!",
                    // chapter "Ch 1", page 3 gives "One Piece!/Ch 1/3.jpg", and the filter below
                    // reduces it to "OnePiece/Ch1/3.jpg".
                    path = manga.title + "/" + manga.chapters.get(taskChapterIndex).title + "/" + i + ".jpg";
                    // Keeps only ASCII word characters, Cyrillic letters, digits, underscore,
                    // slash, dot and hyphen. The same filter is used for folder paths in
                    // loadChapter, so page paths and chapter folders match.
                    path = path.replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");
                    Page page = new Page();
                    page.path = path;
                    page.url = imgSrc;
                    page.index = i;
                    loadedPages.add(page);
                }
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }
            return loadedPages;
        }

        protected void applyPages(List<Page> result) {
            // If the user moved to another chapter while this fetch ran, the stale result is
            // discarded without touching the spinner or the list.
            if (taskChapterIndex != chapterIndex) {
                return;
            }
            if (failed) {
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(ChapterActivity.this, "Failed to load chapter pages", Toast.LENGTH_SHORT).show();
                return;
            }
            // pages is the current chapter's own list, so this fills the in-memory chapter as
            // well.
            pages.addAll(result);

            // A fresh repository copy is updated and saved, so the next loadChapter finds a
            // non-empty page list and renders it without going to the network.
            Manga curManga = MangaRepository.getManga(manga.title);
            curManga.chapters.get(chapterIndex).pages = pages;
            MangaRepository.saveManga(curManga);

            // The counter shows the total on both sides, for example "24/24". Nothing in this
            // class changes the first number.
            pageNumText.setText(pages.size() + "/" + pages.size());
            renderPages();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Static and shared state is saved along with the activity's own, because restoreState
        // rebuilds all of it when manga is null.
        savedInstanceState.putSerializable("MangaInfo", manga);
        savedInstanceState.putString("COVER_PATH", AppConfig.coverPath);
        savedInstanceState.putString("STORE_PATH", AppConfig.downloadPath);
        // Both offsets are divided by content height. Example: scrollY 1500 with content height
        // 3000 saves 0.5.
        savedInstanceState.putFloat("ScrollPosX", (float) webView.getScrollX() / webView.getContentHeight());
        savedInstanceState.putFloat("ScrollPosY", (float) webView.getScrollY() / webView.getContentHeight());
        savedInstanceState.putBoolean("DisableAds", AppConfig.adsRemoved);
        savedInstanceState.putInt("iPosChapter", chapterIndex);
    }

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

        // Deactivate system calls to pause webview
        webView.pauseTimers();
        // Stops the self-reposting auto-scroll loop. Without this it would keep running in the
        // background.
        handler.removeCallbacks(autoScrollTask);

        if (adView != null) {
            adView.setAutorefreshEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        AppConfig.currentActivity = this;
        super.onResume();

        // Reactivate system calls
        webView.resumeTimers();
        // Auto-scroll restarts only in vertical mode. The task is removed first so that two copies
        // never run at once.
        if (AppConfig.getReadMode(this) == 0 && AppConfig.isAutoScrollEnabled(this)) {
            handler.removeCallbacks(autoScrollTask);
            handler.postDelayed(autoScrollTask, 100);
        }
        if (adView != null) {
            adView.setAutorefreshEnabled(true);
        }
        // Reapplies the stored lock, which lockScreen may have changed.
        setRequestedOrientation(AppConfig.getOrientation(this));
    }

    private void loadChapter() {
        progressBar.setVisibility(View.VISIBLE);
        chapterNameText.setText(manga.chapters.get(chapterIndex).title);
        // Takes the chapter's own list by reference. An empty list decides below whether the page
        // list has to be fetched.
        pages = manga.chapters.get(chapterIndex).pages;

        AppConfig.prepare(this);

        Manga curManga = MangaRepository.getManga(manga.title);
        // The chapter is marked read in the repository before its pages load, so the auto-delete
        // pass below skips it only by the title check.
        curManga.chapters.get(chapterIndex).read = true;
        MangaRepository.saveManga(curManga);

        // Clears files and stored page lists of every other read chapter on a plain background
        // thread. It compares titles ignoring case, so chapters whose titles differ only in case
        // count as the current one.
        if (AppConfig.isAutoDeleteEnabled(this)) {
            final String currentTitle = manga.chapters.get(chapterIndex).title;
            // Delete the folders of other read chapters and recompute the stored size
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Works on a fresh repository copy, not on the static manga.
                        Manga stored = MangaRepository.getManga(manga.title);
                        String path = "";
                        for (Chapter chapter : stored.chapters) {
                            // Unread chapters and the current chapter are left on disk.
                            if (chapter.read && !chapter.title.equalsIgnoreCase(currentTitle)) {
                                path = AppConfig.downloadPath + "/" + manga.title + "/" + chapter.title;
                                path = path.replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");
                                File folder = new File(path);
                                try {
                                    // A failed delete is logged, and the loop goes on to the other
                                    // chapters.
                                    FileUtils.deleteDirectory(folder);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // The folder size is recomputed for the whole manga after the deletions. A
                        // missing folder counts as 0 bytes.
                        path = AppConfig.downloadPath + "/" + manga.title;
                        String size = "";
                        try {
                            path = path.replaceAll("[^\\wа-яА-Я0-9_/.-]+", "");
                            File folder = new File(path);
                            // Formatted for display by Commons IO. For example, 5,242,880 bytes
                            // gives "5 MB". On error, size stays "" and that is what gets stored.
                            size = FileUtils.byteCountToDisplaySize(folder.exists() ? FileUtils.sizeOfDirectory(folder) : 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The record is read again before the reset, so the saved copy starts from
                        // the latest stored state and not the one read before the deletions.
                        stored = MangaRepository.getManga(manga.title);
                        for (Chapter chapter : stored.chapters) {
                            if (chapter.read && !chapter.title.equalsIgnoreCase(currentTitle)) {
                                chapter.downloadedCount = 0;
                                chapter.downloadState = 0;
                                chapter.pages.clear();
                            }
                        }
                        // Stores the recomputed size shown for this manga.
                        stored.storageSize = size;

                        MangaRepository.saveManga(stored);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        // Remembers the last opened chapter title, keyed by the manga title.
        SharedPreferences settings = this.getSharedPreferences("MangaPolishInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(manga.title, manga.chapters.get(chapterIndex).title);
        editor.apply();

        pageNumText.setText(pages.size() + "/" + pages.size());
        progressBar.setVisibility(View.VISIBLE);
        // With no stored pages, the list is scraped from the chapter URL first. The pool executor
        // lets this task run even while other AsyncTasks are busy.
        if (pages.size() == 0) {
            new ImageListLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manga.chapters.get(chapterIndex).url);
        } else {
            renderPages();
        }

        // Each chapter load shows the toolbar and schedules it to hide after autoHideDelayMs.
        revealToolbar();
        handler.postDelayed(hideToolbarTask, autoHideDelayMs);
    }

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
        // The stored value is a 0-based slider index. For example, index 2 gives scrollSpeed 3,
        // which is 3 px per 10 ms tick, about 300 px/s.
        scrollSpeed = AppConfig.getScrollSpeed(this) + 1;

        speedSlider.setInitialIndex(scrollSpeed - 1);
        speedSlider.setOnSlideListener(new RangeSliderView.OnSlideListener() {

            @Override
            public void onSlide(int index) {
                // Takes effect on the next tick of the running auto-scroll task, and is saved as
                // the raw index.
                scrollSpeed = index + 1;
                // Moving the slider also restarts the toolbar's hide countdown.
                AppConfig.setScrollSpeed(getBaseContext(), index);
                handler.removeCallbacks(hideToolbarTask);
                handler.postDelayed(hideToolbarTask, autoHideDelayMs);
            }
        });

        backButton.setOnTouchListener(new ButtonTouchEffect());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Either sensor-locked orientation shows the lock icon. Any other stored value counts as
        // unlocked.
        switch (AppConfig.getOrientation(this)) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                lockButton.setImageResource(R.drawable.lock);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                lockButton.setImageResource(R.drawable.lock);
                break;
            default:
                lockButton.setImageResource(R.drawable.unlock);
        }

        if (AppConfig.isAutoScrollEnabled(this)) {
            autoScrollButton.setImageResource(R.drawable.autoscroll_on);
            speedSlider.setVisibility(View.VISIBLE);
        } else {
            autoScrollButton.setImageResource(R.drawable.autoscroll_off);
            speedSlider.setVisibility(View.INVISIBLE);
        }

        // Auto-scroll only works in vertical mode, so its button and slider are hidden in
        // horizontal mode.
        if (AppConfig.getReadMode(this) != 0) {
            autoScrollButton.setVisibility(View.INVISIBLE);
            speedSlider.setVisibility(View.INVISIBLE);
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        // Pinch zoom is always on; only the on-screen zoom buttons follow the setting.
        settings.setDisplayZoomControls(AppConfig.isZoomEnabled(this));
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36");
        settings.setSupportZoom(true);

        ChapterJsBridge appBridge = new ChapterJsBridge(this);
        // Generated pages reach ChapterJsBridge as window.AndroidFunction. JavaScript must be
        // enabled, as it is above, for those calls to work.
        webView.addJavascriptInterface(appBridge, "AndroidFunction");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Runs after every page load, and is what reapplies saved scroll positions and restarts
        // auto-scroll once new content is in place.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                // The first finished load is the blank page that initViews loads below.
                if (!firstPageLoaded) {
                    firstPageLoaded = true;
                } else {
                    // Applied 100 ms after load so the content height is known. Example: a
                    // fraction of 0.5 with a new content height of 4000 scrolls to y 2000. Both
                    // fractions are reset so the position is applied only once.
                    if (savedScrollX > 0 || savedScrollY > 0) {
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int x = (int) (savedScrollX * webView.getContentHeight());
                                int y = (int) (savedScrollY * webView.getContentHeight());
                                savedScrollX = 0;
                                savedScrollY = 0;
                                webView.scrollTo(x, y);
                            }
                        }, 100);
                    }

                    // Auto-scroll restarts after each load in vertical mode when it is enabled, so
                    // it keeps going across chapter changes.
                    if (AppConfig.getReadMode(getApplicationContext()) == 0
                            && AppConfig.isAutoScrollEnabled(getApplicationContext())) {
                        try {
                            handler.removeCallbacks(autoScrollTask);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        handler.postDelayed(autoScrollTask, 100);
                    }
                }
            }
        });

        // Shows an empty tappable page until the chapter content is ready. Its onPageFinished is
        // the one that sets firstPageLoaded.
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

    //Lock Screen Action
    public void lockScreen(View v) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(v);
        // If the screen is locked either way, it is unlocked to free sensor rotation. Otherwise it
        // is locked to whichever orientation the screen has now.
        switch (AppConfig.getOrientation(this)) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                lockButton.setImageResource(R.drawable.unlock);
                AppConfig.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                lockButton.setImageResource(R.drawable.unlock);
                AppConfig.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            default:
                int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    AppConfig.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    AppConfig.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                lockButton.setImageResource(R.drawable.lock);
        }
        // Applies the new setting at once, and restarts the toolbar hide countdown.
        setRequestedOrientation(AppConfig.getOrientation(this));
        handler.removeCallbacks(hideToolbarTask);
        handler.postDelayed(hideToolbarTask, autoHideDelayMs);
    }

    //Mode action
    public void changeMode(View v) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(v);
        // Toggles the read mode between 0 and 1 and rebuilds the content in the new layout. The
        // current scroll position is not kept.
        if (AppConfig.getReadMode(this) == 0) {
            AppConfig.setReadMode(this, 1);
            readModeButton.setImageResource(R.drawable.left_right);
            handler.removeCallbacks(autoScrollTask);
            autoScrollButton.setVisibility(View.INVISIBLE);
            speedSlider.setVisibility(View.INVISIBLE);
            // In horizontal mode the arrow points back to the start (-90) once scrollX passes half
            // the content height. Otherwise it points to the end (90). onScroll uses the same
            // test.
            if (webView.getScrollX() > 0 && webView.getScrollX() > webView.getContentHeight() / 2) {
                gotoTopButton.setRotation(-90);
            } else {
                gotoTopButton.setRotation(90);
            }
        } else {
            // Switching to vertical shows the auto-scroll button again. The speed slider stays
            // hidden until auto-scroll is toggled.
            AppConfig.setReadMode(this, 0);
            readModeButton.setImageResource(R.drawable.top_bottom);
            autoScrollButton.setVisibility(View.VISIBLE);
            if (webView.getScrollY() > 0 && webView.getScrollY() > webView.getContentHeight() / 2) {
                gotoTopButton.setRotation(0);
            } else {
                gotoTopButton.setRotation(180);
            }
        }
        // Rebuilds the content in the new layout.
        renderPages();
    }

    //Reload Webview
    public void refreshData(View v) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(v);
        // Saved as fractions so onPageFinished can restore the position after the reload.
        savedScrollX = (float) webView.getScrollX() / webView.getContentHeight();
        savedScrollY = (float) webView.getScrollY() / webView.getContentHeight();
        renderPages();
    }

    //Auto Scroll Action
    public void autoAction(View v) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(v);
        // Turning auto-scroll off only removes the task. Turning it on starts it after 100 ms,
        // even if the read mode is horizontal, where the task still scrolls vertically.
        if (AppConfig.isAutoScrollEnabled(this)) {
            AppConfig.setAutoScrollEnabled(this, false);
            autoScrollButton.setImageResource(R.drawable.autoscroll_off);
            speedSlider.setVisibility(View.INVISIBLE);
            try {
                handler.removeCallbacks(autoScrollTask);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            AppConfig.setAutoScrollEnabled(this, true);
            autoScrollButton.setImageResource(R.drawable.autoscroll_on);
            speedSlider.setVisibility(View.VISIBLE);
            handler.postDelayed(autoScrollTask, 100);
            handler.removeCallbacks(hideToolbarTask);
            handler.postDelayed(hideToolbarTask, autoHideDelayMs);
        }
    }

    /**
     * Moves the page down scrollSpeed pixels and reposts itself every 10 ms, so it keeps running
     * until removeCallbacks is called.
     */
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            webView.scrollBy(0, scrollSpeed);
            handler.postDelayed(this, 10);
        }
    };

    //Go to top Action
    public void gotoTop(View v) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(v);
        // The arrow rotation set by onScroll and changeMode picks the action: jump to the far end
        // when it points forward, or animate back to the start.
        int mode = AppConfig.getReadMode(this);
        int posY, posX;

        webView.computeScroll();
        if (mode == 0) {
            // A rotation of 180 means the page is in its upper half, so JavaScript jumps to the
            // bottom. KitKat and newer use evaluateJavascript; older versions use a javascript:
            // URL.
            if (gotoTopButton.getRotation() >= 180) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("window.scrollTo(0, document.body.scrollHeight);", null);
                } else {
                    webView.loadUrl("javascript:window.scrollTo(0, document.body.scrollHeight);");
                }
            } else {
                // Animates scrollY from the current offset to 0 over 400 ms.
                posY = this.webView.getScrollY();
                ObjectAnimator animation = ObjectAnimator.ofInt(webView, "scrollY", posY, 0);
                animation.setDuration(400);
                animation.start();
            }
        } else {
            // A rotation of 90 jumps to the right edge. -90 animates scrollX back to 0.
            if (gotoTopButton.getRotation() >= 90) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("window.scrollTo(document.body.scrollWidth, 0);", null);
                } else {
                    webView.loadUrl("javascript:window.scrollTo(document.body.scrollWidth, 0);");
                }
            } else {
                posX = this.webView.getScrollX();
                ObjectAnimator animation = ObjectAnimator.ofInt(webView, "scrollX", posX, 0);
                animation.setDuration(400);
                animation.start();
            }
        }
    }

    private void renderPages() {
        // Both layouts replace the whole WebView document. The spinner is hidden as soon as the
        // HTML is handed over, not when the images finish loading.
        if (AppConfig.getReadMode(this) == 0) {
            loadVerticalPages();
        } else {
            loadHorizontalPages();
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds one column of full-width images with chapter buttons above and below. In this layout
     * a long press scrolls slowly and a tap is forwarded to the bridge.
     */
    private void loadVerticalPages() {
        String html;
        html = "<html><head>\n";
        html += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";

        html += "<style>\n";
        html += " body {\n";
        html += "    background-color:transparent;\n";
        html += "    margin: 0;\n";
        html += "    padding: 0;\n";
        html += " }\n";
        html += " img {\n";
        // Each image shows a bundled loading animation behind it until it loads. Failed images get
        // the bundled placeholder through reloadImg.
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
        html += "    function reloadImg(pThis) {\n";
        // onerror is cleared first, so a missing placeholder cannot call this handler again in a
        // loop.
        html += "        pThis.onerror = null;\n";
        html += "        pThis.src = 'file:///android_asset/placeholder.png';\n";
        html += "    }\n";
        html += "    function showBottom() {\n";
        html += "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
        html += "    }\n";
        // Holding a finger still for 500 ms starts a 1 px per 10 ms scroll. Lifting, moving or
        // cancelling the touch clears the pending timer and the running interval.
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
        // Any tap on the body goes to showToolbar. The bottom button stays hidden until the
        // document has finished loading.
        html += "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";
        // The previous-chapter button is shown unless the current chapter is the last index. The
        // next-chapter button needs an index above 0.
        if (chapterIndex < manga.chapters.size() - 1)
            html += "<button type=\"button\" onClick=\"previousChap()\">&#8679;</button>\n";

        int i = 0;
        String path = "", tmp;
        for (Page page : pages) {
            i++;
            tmp = page.url;
            // A local file path is used when getLocalPath returns one. Otherwise the remote URL is
            // used. Either way the value is escaped before it goes into the double-quoted src.
            path = AppConfig.getLocalPath(page.path, AppConfig.downloadPath);
            html += "<img id=\"img-" + i + "\" src=\"" + escapeAttribute((path != null) ? "file:///" + path : tmp) + "\" onerror=\"reloadImg(this)\">";
        }
        if (chapterIndex > 0)
            html += "<button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8681;</button>\n";

        // Adds a trailing empty block under the last image, 90 px on tablets and 50 px otherwise.
        if (AppConfig.isTablet(this))
            html += "<div style='display:block;height:90px'></div></body></html>";
        else
            html += "<div style='display:block;height:50px'></div></body></html>";

        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    /**
     * Builds a one-row table with one cell per page. Taps at the sides page through the cells, and
     * the guide overlay is shown the first time this layout is used.
     */
    private void loadHorizontalPages() {
        String html, path = "", tmp;
        int i = 0;

        final SharedPreferences settings = this.getSharedPreferences("MangaPolishInfo", MODE_PRIVATE);
        // The guide is shown only once. The flag is saved as soon as the guide appears, not when
        // it is closed.
        if (!settings.getBoolean("GUIDE", false)) {
            showGuide();
            settings.edit().putBoolean("GUIDE", true).apply();
        }

        html = "<html><head>\n";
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
        // Cells fill the viewport height with vh units from KitKat on. Older versions get a fixed
        // dp height instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            html += "    height: 100vh;\n";
        } else {
            // Uses the WebView height in dp. If the view is not laid out yet (height 0), it uses
            // the screen height minus the status bar. Example: 1920 px, a 72 px bar and density 3
            // give (1920-72)/3 = 616.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int screenHeight = (int) (webView.getHeight() / metrics.density);
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            // Uses 24 as the status bar height when the system dimension cannot be found.
            int statusBarHeight = (resourceId > 0) ? getResources().getDimensionPixelSize(resourceId) : 24;
            if (screenHeight == 0) {
                screenHeight = (int) ((metrics.heightPixels - statusBarHeight) / metrics.density);
            }
            html += "    height: " + screenHeight + "px;\n";
        }
        html += " }\n";
        html += " img {\n";
        html += "    background: url(file:///android_asset/loading_gif.gif) no-repeat;\n";
        html += "    min-width: 150px;\n";
        html += "    min-height: 40px;\n";
        html += "    margin-right: 5px;\n";
        html += "    border: none;\n";
        // Each image is capped at one viewport in both directions, so a page fits the screen.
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
        // Finds the first cell starting more than 10 px right of the current scroll, which is the
        // next cell. A tap in the right third scrolls to it. A tap in the left third scrolls one
        // cell back, or two cells back if the current cell's start is already in view. Example:
        // width 900 and a tap at x 700 (over 600) goes forward.
        html += "        var width = window.innerWidth || document.documentElement.clientWidth || document.body.clientWidth;\n";
        html += "        var imgs = document.getElementsByTagName('td');\n";
        html += "        for (var i = 0; i < imgs.length; i++) {\n";
        html += "            if (document.body.scrollLeft+10 < imgs[i].offsetLeft) {\n";
        html += "                if (event.clientX > width*2/3) {\n";
        html += "                    window.scrollTo(imgs[i].offsetLeft,0);\n";
        html += "                    return;\n";
        html += "                } else if (event.clientX < width/3) {\n";
        // If the cell before the next one starts at least 10 px left of the view, it is partly
        // scrolled past, so the view returns to its start. Otherwise the view goes two cells back.
        html += "                    if (i > 0 && document.body.scrollLeft-10 >= imgs[i-1].offsetLeft) {\n";
        html += "                        window.scrollTo(imgs[i-1].offsetLeft,0);\n";
        html += "                        return;\n";
        html += "                    } else if (i > 1) {\n";
        html += "                        window.scrollTo(imgs[i-2].offsetLeft,0);\n";
        html += "                        return;\n";
        html += "                    }\n";
        // A left-third tap with no earlier cell leaves the loop without scrolling and falls
        // through to the toolbar toggle.
        html += "                    break;\n";
        html += "                }\n";
        html += "            }\n";
        html += "        }\n";
        // Taps in the middle third, or where no next cell exists, toggle the toolbar through the
        // bridge.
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
        html += "<table><tr>\n";
        // i is still 0 here, so the previous-chapter cell gets id img-0. Page cells are img-1 to
        // img-n, and the next-chapter cell is img-(n+1).
        if (chapterIndex < manga.chapters.size() - 1)
            html += "<td id='img-" + i + "' style='width:8vw'><button type=\"button\" onClick=\"previousChap()\">&#8678;</button></td>\n";
        // The counter is reset so that page cell ids start at 1 whether or not the
        // previous-chapter cell was added.
        i = 0;
        for (Page page : pages) {
            i++;
            tmp = page.url;
            path = AppConfig.getLocalPath(page.path, AppConfig.downloadPath);
            html += "<td id='img-" + i + "'>\n";
            html += "<img src=\"" + escapeAttribute((path != null) ? "file:///" + path : tmp) + "\" onerror=\"reloadImg(this)\">";
            html += "</td>\n";
        }
        // Bumps i so the next-chapter cell follows the last page cell in the id sequence.
        if (chapterIndex > 0) {
            i++;
            html += "<td id='img-" + i + "' style='width:8vw'><button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8680;</button></td>\n";
        }
        html += "</tr></table>\n";
        html += "</body></html>";

        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    /**
     * Escapes the five HTML-special characters for use in a quoted attribute. Example: a"b&c
     * becomes a&quot;b&amp;c.
     */
    private static String escapeAttribute(String value) {
        // String.valueOf turns a null argument into the text "null", so the loop never sees a
        // null.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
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
     * A transparent page whose only job is to pass taps to showToolbar. It is shown at start-up
     * and before each chapter switch.
     */
    private void loadBlankPage() {
        String html;
        html = "<html><head>\n";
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
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Hides the banner and stops its refreshes. The close button is hidden even when there is no
     * ad view.
     */
    public void hideAdView(View v) {
        if (adView != null) {
            adView.setAutorefreshEnabled(false);
            adView.setVisibility(View.GONE);
        }
        closeAdButton.setVisibility(View.GONE);
    }

    /**
     * Called on every chapter change, and does nothing when ads are removed, because adView is
     * then null.
     */
    public void showAdView(View v) {
        if (adView != null) {
            adView.setAutorefreshEnabled(true);
            adView.setVisibility(View.VISIBLE);
            closeAdButton.setVisibility(View.VISIBLE);
        }
    }

    public void showGuide() {
        ((LinearLayout) findViewById(R.id.guide)).setVisibility(View.VISIBLE);
    }

    public void hideGuide(View view) {
        ((LinearLayout) findViewById(R.id.guide)).setVisibility(View.GONE);
    }

    /**
     * Posted with autoHideDelayMs, and cancelled with removeCallbacks whenever the countdown is
     * restarted. It hides only if the toolbar is still shown.
     */
    private Runnable hideToolbarTask = new Runnable() {
        @Override
        public void run() {
            if (toolbarShown) {
                hideToolbar();
            }
        }
    };

    /**
     * Animates the toolbar and each side control back to zero translation over 500 ms, undoing
     * hideToolbar.
     */
    private void revealToolbar() {
        // Slide toolbar
        ObjectAnimator animation = ObjectAnimator.ofFloat(toolbarLayout, "translationY", 0f);
        animation.setDuration(500);
        animation.start();

        // Slide locked button
        animation = ObjectAnimator.ofFloat(lockButton, "translationX", 0f);
        animation.setDuration(500);
        animation.start();

        // Slide read mode button
        animation = ObjectAnimator.ofFloat(readModeButton, "translationX", 0f);
        animation.setDuration(500);
        animation.start();

        // Slide refresh button
        animation = ObjectAnimator.ofFloat(refreshButton, "translationX", 0f);
        animation.setDuration(500);
        animation.start();

        // Slide auto scroll button
        animation = ObjectAnimator.ofFloat(autoScrollButton, "translationX", 0f);
        animation.setDuration(500);
        animation.start();

        // Slide go to top button
        animation = ObjectAnimator.ofFloat(gotoTopButton, "translationX", 0f);
        animation.setDuration(500);
        animation.start();

        // Slide speed slider
        animation = ObjectAnimator.ofFloat(speedSlider, "translationX", 0f);
        animation.setDuration(500);
        animation.start();

        toolbarShown = true;
    }

    /**
     * Slides the toolbar up by its own height and each side control right by its own width, so
     * each one ends up just off its edge. Widths and heights are read at call time.
     */
    private void hideToolbar() {
        // Slide toolbar
        ObjectAnimator animation = ObjectAnimator.ofFloat(toolbarLayout, "translationY", -toolbarLayout.getHeight());
        animation.setDuration(500);
        animation.start();

        // Slide locked button
        animation = ObjectAnimator.ofFloat(lockButton, "translationX", lockButton.getWidth());
        animation.setDuration(500);
        animation.start();

        // Slide read mode button
        animation = ObjectAnimator.ofFloat(readModeButton, "translationX", readModeButton.getWidth());
        animation.setDuration(500);
        animation.start();

        // Slide refresh button
        animation = ObjectAnimator.ofFloat(refreshButton, "translationX", refreshButton.getWidth());
        animation.setDuration(500);
        animation.start();

        // Slide auto scroll button
        animation = ObjectAnimator.ofFloat(autoScrollButton, "translationX", autoScrollButton.getWidth());
        animation.setDuration(500);
        animation.start();

        // Slide go to top button
        animation = ObjectAnimator.ofFloat(gotoTopButton, "translationX", gotoTopButton.getWidth());
        animation.setDuration(500);
        animation.start();

        // Slide speed slider
        animation = ObjectAnimator.ofFloat(speedSlider, "translationX", speedSlider.getWidth());
        animation.setDuration(500);
        animation.start();

        toolbarShown = false;
    }

    /**
     * Receives calls from the generated pages. Its methods run on a WebView background thread, so
     * view work is sent to the UI thread with runOnUiThread.
     */
    public class ChapterJsBridge {
        private Context context;
        /**
         * Tells whether a first tap is waiting for its 200 ms window to run out. It is guarded by
         * this object's monitor in showToolbar and toggleRunnable.
         */
        private Boolean toolbarToggling = false;

        // A single tap toggles the toolbar; a second tap within 200 ms zooms instead
        Runnable toggleRunnable = new Runnable() {
            @Override
            public void run() {
                // If a second tap already cancelled the toggle, the flag is false and nothing
                // happens.
                synchronized (ChapterJsBridge.this) {
                    if (!toolbarToggling) {
                        return;
                    }
                    toolbarToggling = false;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Showing the toolbar restarts the hide countdown. Hiding it by hand
                        // cancels any pending auto-hide.
                        if (!toolbarShown) {
                            revealToolbar();
                            ChapterActivity.this.handler.removeCallbacks(hideToolbarTask);
                            ChapterActivity.this.handler.postDelayed(hideToolbarTask, autoHideDelayMs);
                        } else {
                            hideToolbar();
                            ChapterActivity.this.handler.removeCallbacks(hideToolbarTask);
                        }
                    }
                });
            }
        };

        /**
         * Created on the thread that builds the bridge, which is initViews on the UI thread, so
         * toggleRunnable runs on the main looper.
         */
        private Handler handler = new Handler();

        ChapterJsBridge(Context c) {
            context = c;
        }

        /**
         * Moves to the chapter at the next lower index. The blank page is loaded first, so the old
         * images go away while the new list is fetched or rendered.
         */
        @JavascriptInterface
        public void nextChapter() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Index 0 is the lower bound, and the page only offers this button when the
                    // index is above 0.
                    if (chapterIndex > 0) {
                        chapterIndex--;
                        loadBlankPage();
                        Toast.makeText(context, manga.chapters.get(chapterIndex).title, Toast.LENGTH_SHORT).show();
                        loadChapter();
                        webView.scrollTo(0, 0);
                        showAdView(null);
                    }
                }
            });
        }

        /**
         * Moves to the chapter at the next higher index. The bound check against the list size
         * mirrors the button condition in the generated HTML.
         */
        @JavascriptInterface
        public void previousChapter() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (chapterIndex < manga.chapters.size() - 1) {
                        chapterIndex++;
                        loadBlankPage();
                        Toast.makeText(context, manga.chapters.get(chapterIndex).title, Toast.LENGTH_SHORT).show();
                        loadChapter();
                        webView.scrollTo(0, 0);
                        showAdView(null);
                    }
                }
            });
        }

        /**
         * Two calls within 200 ms count as a double tap and change the zoom. A single call toggles
         * the toolbar once the window passes without a second call.
         */
        @JavascriptInterface
        public synchronized void showToolbar() {
            // On a second tap, the pending toggle is cancelled and the zoom changes instead.
            if (toolbarToggling) {
                handler.removeCallbacks(toggleRunnable);
                toolbarToggling = false;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // zoomOut returns true if it could zoom out, and then up to five more
                        // steps follow. At minimum zoom it returns false, and two zoomIn steps are
                        // taken instead.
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
                // First tap: the toggle waits 200 ms for a possible second tap.
                toolbarToggling = true;
                handler.postDelayed(toggleRunnable, 200);
            }
        }

        @JavascriptInterface
        public void scrollWebTo(int x, int y) {
            webView.scrollTo(x, y);
        }

        /**
         * Fired on each scroll event of the page. It keeps the arrow pointing at whichever end
         * gotoTop should go to next.
         */
        @JavascriptInterface
        public void onScroll() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Uses the same half-of-content-height test as changeMode. In vertical mode
                    // the arrow is 0 past halfway and 180 otherwise. In horizontal mode it is -90
                    // past halfway and 90 otherwise.
                    if (AppConfig.getReadMode(getApplicationContext()) == 0) {
                        if (webView.getScrollY() > 0 && webView.getScrollY() > webView.getContentHeight() / 2) {
                            gotoTopButton.setRotation(0);
                        } else {
                            gotoTopButton.setRotation(180);
                        }
                    } else {
                        if (webView.getScrollX() > 0 && webView.getScrollX() > webView.getContentHeight() / 2) {
                            gotoTopButton.setRotation(-90);
                        } else {
                            gotoTopButton.setRotation(90);
                        }
                    }
                }
            });
        }
    }
}
