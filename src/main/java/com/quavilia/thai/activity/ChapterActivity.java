/*
 * Shows one manga chapter inside a WebView. It builds the page HTML itself from the chapter's page
 * list, as a vertical scrolling column (mode 0) or a horizontal paging row (mode 1). When a
 * chapter has no stored pages, PageLoaderTask scrapes the image URLs with Jsoup on worker threads,
 * sorts them by index and saves a complete list through MangaStorage before rendering. Scripts in
 * the generated HTML call back into ReaderJsBridge for chapter changes, taps and scroll events,
 * and those calls hop to the UI thread. The static mangaInfo, chapterIndex and the pages list are
 * shared by all these paths, and initViews must run before loadChapter.
 */
package com.quavilia.thai.activity;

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
import com.quavilia.thai.common.AppSettings;
import com.quavilia.thai.common.MangaItem;
import com.quavilia.thai.common.MangaStorage;
import com.quavilia.thai.common.TouchFeedbackListener;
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
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ChapterActivity extends Activity {
    /**
     * Static, so it outlives this instance. onCreate reloads it from the saved bundle only when it
     * is null, and the auto-delete thread replaces it with a reloaded copy.
     */
    public static MangaItem mangaInfo;

    private WebView webView;
    private LinearLayout toolbarLayout;
    private ImageButton lockButton;
    private ImageButton readModeButton;
    private ImageButton refreshButton;
    private ImageButton autoScrollButton;
    private ImageButton gotoTopButton;
    private ImageButton closeButton;
    private TextView chapterNameText;
    private TextView pageNumText;
    private ImageButton backButton;
    private RangeSliderView speedSlider;
    private ProgressBar loadingBar;
    private MoPubView adView;
    /**
     * Same list object as the current chapter's pages inside mangaInfo, assigned in loadChapter.
     * Clearing or filling it here also changes that in-memory chapter.
     */
    private List<MangaItem.MangaPage> pages;
    /**
     * Used only as the toolbar auto-hide delay: 5000 ms after the last toolbar interaction.
     */
    private int autoScrollDelay = 5000;
    /**
     * Created during field initialisation on the UI thread, so every task posted here runs on the
     * main looper.
     */
    private Handler handler = new Handler();
    /**
     * Set by showToolbars and hideToolbars as soon as their animations start, not when they
     * finish.
     */
    private boolean toolbarVisible = true;
    /**
     * Index into mangaInfo.chapters. nextChapter lowers it and previousChapter raises it, so index
     * 0 is the last chapter in reading order.
     */
    private int chapterIndex = 0;
    /**
     * Not tied to ads: it is false until the first onPageFinished, which comes from the blank page
     * loaded in initViews, and true for every later load.
     */
    private boolean adsDisabled = false;
    /**
     * Scroll offsets waiting to be restored, stored as fractions of the content height; 0 on both
     * axes means nothing to restore.
     */
    private float savedScrollX = 0;
    private float savedScrollY = 0;

    /**
     * Posted with autoScrollDelay after toolbar interactions. Most callers remove the pending copy
     * first, which restarts the 5 s countdown instead of stacking hides.
     */
    private Runnable hideToolbarTask = new Runnable() {
        @Override
        public void run() {
            if (toolbarVisible)
                hideToolbars();
        }
    };

    /**
     * Pixels moved per auto-scroll tick, equal to the slider index plus one: index 0 gives 1 px
     * and index 4 gives 5 px.
     */
    private int scrollStep = 1;
    /**
     * Re-posts itself every 10 ms, so a step of 3 px moves about 300 px per second. It only stops
     * when removeCallbacks drops the pending post. Posting it twice would run two chains and
     * double the speed, which is why onPageFinished removes it before posting.
     */
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            webView.scrollBy(0,scrollStep);
            handler.postDelayed(autoScrollTask, 10);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The source name is read from the RootInfo preferences and lowercased before
        // AppExecutors.setSource gets it.
        SharedPreferences sharedPreferences = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        String source = sharedPreferences.getString("MANGA-SOURCE", "").toLowerCase();
        AppExecutors.setSource(this, source);
        AppSettings.currentActivity = this;

        setContentView(R.layout.activity_chapter);

        // Must come before any chapter load. It binds the views, sets up the WebView and bridge,
        // and loads the blank page whose finish event flips adsDisabled.
        initViews();

        // mangaInfo is static, so it is still set when the activity is recreated in the same
        // process. The bundle, and with it the saved scroll fractions, is read only when the value
        // is gone.
        if (mangaInfo == null) {
            restoreState(savedInstanceState);
        }

        // Init Ads
        if (!AppSettings.adsDisabled) {
            adView = (MoPubView) findViewById(R.id.adView);
            if(AppSettings.isTablet(ChapterActivity.this))
                adView.setAdUnitId(AppSettings.tabletAdUnitId);
            else
                adView.setAdUnitId(AppSettings.phoneAdUnitId);
            adView.loadAd();
        } else {
            // With ads off, both the ad view and its close button are removed from the layout, not
            // just hidden.
            findViewById(R.id.adView).setVisibility(View.GONE);
            findViewById(R.id.btnClose).setVisibility(View.GONE);
        }

        // init values
        chapterIndex = savedInstanceState != null ? savedInstanceState.getInt("iPosChapter", 0) : getIntent().getIntExtra("iPosChapter", 0);

        // init theme
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The go-to button's rotation encodes which end gotoTop jumps to: 180 means the bottom in
        // scrolling mode and 90 means the right end in paging mode.
        if (AppSettings.getReadMode(ChapterActivity.this) == 0) { // scrolling mode
            readModeButton.setImageResource(R.drawable.top_bottom);
            gotoTopButton.setRotation(180);
        } else { // paging mode
            readModeButton.setImageResource(R.drawable.left_right);
            gotoTopButton.setRotation(90);
        }

        // load data
        if (Build.VERSION.SDK_INT >= 23) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                }, 1);
            } else {
                loadChapter();
            }

        } else {
            loadChapter();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // An empty results array means the request was interrupted. It is treated like a
                // denial, so no chapter is loaded.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadChapter();
                } else {
                    Toast.makeText(ChapterActivity.this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("MangaInfo", mangaInfo);
        outState.putString("COVER_PATH", AppSettings.coverPath);
        outState.putString("STORE_PATH", AppSettings.storePath);
        // Both axes are saved as fractions of getContentHeight. For example, scrollY 1000 with
        // content height 4000 saves 0.25, and onPageFinished multiplies it back by the new content
        // height.
        outState.putFloat("ScrollPosX", (float)webView.getScrollX() / webView.getContentHeight());
        outState.putFloat("ScrollPosY", (float)webView.getScrollY() / webView.getContentHeight());
        outState.putBoolean("DisableAds", AppSettings.adsDisabled);
        outState.putInt("iPosChapter", chapterIndex);
    }

    /**
     * Copies the bundle back into the static mangaInfo, the AppSettings paths and ad flag, the
     * pending scroll fractions and chapterIndex. A null bundle leaves everything untouched.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mangaInfo = (MangaItem) savedInstanceState.getSerializable("MangaInfo");
            AppSettings.coverPath = savedInstanceState.getString("COVER_PATH");
            AppSettings.storePath = savedInstanceState.getString("STORE_PATH");
            savedScrollX = savedInstanceState.getFloat("ScrollPosX", 0);
            savedScrollY = savedInstanceState.getFloat("ScrollPosY", 0);
            AppSettings.adsDisabled = savedInstanceState.getBoolean("DisableAds", false);
            chapterIndex = savedInstanceState.getInt("iPosChapter", 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pauseTimers acts on every WebView in the process, not only this one, and onResume undoes
        // it. Ad auto-refresh is paused alongside.
        webView.pauseTimers();
        if (adView != null) {
            adView.setAutorefreshEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        AppSettings.currentActivity = this;
        super.onResume();
        webView.resumeTimers();
        if (adView != null) {
            adView.setAutorefreshEnabled(true);
        }

        // Reapplies the stored orientation lock on every resume.
        int orientation = AppSettings.getOrientation(this);
        setRequestedOrientation(orientation);
    }

    /**
     * Shows the chapter at chapterIndex. It aliases pages to that chapter's list, marks the
     * chapter read in storage, optionally prunes other read chapters in the background and records
     * it as last read. It then renders the stored pages, or starts PageLoaderTask when the list is
     * empty. Callers set chapterIndex first, and mangaInfo must hold that index.
     */
    private void loadChapter() {
        loadingBar.setVisibility(View.VISIBLE);
        chapterNameText.setText(mangaInfo.chapters.get(chapterIndex).name);
        pages = mangaInfo.chapters.get(chapterIndex).pages;
        AppSettings.refresh(this);

        // mark the chapter as read and update info
        final MangaItem oldManga = MangaStorage.getManga(ChapterActivity.mangaInfo.name);
        // The read flag goes on the copy fetched from MangaStorage and is saved at once; mangaInfo
        // itself is not changed here.
        oldManga.chapters.get(chapterIndex).read = true;
        MangaStorage.saveManga(oldManga);
        // Run background process to remove old chapter data
        if (AppSettings.isAutoDeleteEnabled(this)) {
            final String currentChapterName = mangaInfo.chapters.get(chapterIndex).name;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (MangaItem.Chapter chap : ChapterActivity.mangaInfo.chapters) {
                            if (chap.read && !chap.name.equalsIgnoreCase(currentChapterName)) {
                                String path = AppSettings.storePath + "/" + ChapterActivity.mangaInfo.name + "/" + chap.name;
                                // Removes each run of characters outside word characters, the
                                // listed Unicode letter ranges, digits, underscore, slash, dot and
                                // hyphen; page paths are built with the same rule. For example, a
                                // chapter named "Ch 1: Start" becomes Ch1Start. The rule applies
                                // to storePath too.
                                path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f\u0e00-\u0e7f0-9_/.-]+", "");
                                File f = new File(path);
                                try {
                                    org.apache.commons.io.FileUtils.deleteDirectory(f);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // update info
                        String path = AppSettings.storePath + "/" + ChapterActivity.mangaInfo.name;
                        String folderSizeString = "";
                        try {
                            path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f\u0e00-\u0e7f0-9_/.-]+", "");
                            File folder = new File(path);
                            // A missing folder counts as 0 bytes. byteCountToDisplaySize rounds
                            // down to whole units, so 1,572,864 bytes shows as 1 MB.
                            long folderSize = folder.exists() ? org.apache.commons.io.FileUtils.sizeOfDirectory(folder) : 0L;
                            folderSizeString = org.apache.commons.io.FileUtils.byteCountToDisplaySize(folderSize);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        final String storageSize = folderSizeString;
                        // the shared manga is read and saved on the UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Reloads the shared manga and resets download count, status
                                    // and pages on the read chapters whose folders were just
                                    // deleted, so they are fetched again if reopened. The current
                                    // chapter keeps its data.
                                    ChapterActivity.mangaInfo = AppSettings.reloadManga(ChapterActivity.mangaInfo);
                                    for (MangaItem.Chapter chap : ChapterActivity.mangaInfo.chapters) {
                                        if (chap.read && !chap.name.equalsIgnoreCase(currentChapterName)) {
                                            chap.downloadedCount = 0;
                                            chap.status = 0;
                                            chap.pages.clear();
                                        }
                                    }

                                    ChapterActivity.mangaInfo.storageSize = storageSize;
                                    MangaStorage.saveManga(ChapterActivity.mangaInfo);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
        // Save last read chapter
        SharedPreferences preferences = getSharedPreferences("MangaThaiInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(mangaInfo.name, mangaInfo.chapters.get(chapterIndex).name);
        editor.apply();

        // Stored pages show as count/count, for example 24/24. An empty list shows 0/0 until
        // PageLoaderTask reports progress.
        pageNumText.setText(""+pages.size() + "/" + pages.size());
        loadingBar.setVisibility(View.VISIBLE);
        // An empty page list means nothing is stored for the chapter, so its URL is handed to a
        // new task. THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks instead of queuing
        // behind them.
        if (pages.size() == 0) {
            PageLoaderTask pageLoaderTask = new PageLoaderTask();
            pageLoaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mangaInfo.chapters.get(chapterIndex).url);

        } else {
            renderChapter();
        }

        // The toolbars reappear on every chapter load and hide again after autoScrollDelay; this
        // post does not remove an earlier pending hide.
        showToolbars();
        handler.postDelayed(hideToolbarTask, autoScrollDelay);
    }

    /**
     * Scrapes a chapter's page image URLs. The first document gives the page count (the option
     * elements under the first cbo_wpm_pag element) and pages 1 and 2. Each further sub page is
     * fetched on its own pool thread and gives pages i and i+1. Results arrive out of order and
     * are sorted by index in showPages.
     */
    private class PageLoaderTask extends AsyncTask<String, Object, List<MangaItem.MangaPage>> {
        /**
         * Captured when the task is created, so showPages can drop results for a chapter the user
         * has already left.
         */
        private final int taskChapterIndex = chapterIndex;
        /**
         * Task-local list, separate from the activity's pages field. It is the result handed to
         * onPostExecute.
         */
        private List<MangaItem.MangaPage> pages;
        /**
         * Core size 3 with an unbounded queue, so at most three sub pages download at once. The
         * maximum pool size never applies because the queue never fills.
         */
        ThreadPoolExecutor executor = new ThreadPoolExecutor(3, Integer.MAX_VALUE, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
        /**
         * Set from the first document and again by each worker from its own document; the UI
         * thread reads whatever was written last.
         */
        private int totalPages = 0;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread and empties the chapter's shared list before fetching. Results
            // are added back only in showPages.
            ChapterActivity.this.pages.clear();
        }

        @Override
        protected List<MangaItem.MangaPage> doInBackground(String... params) {
            // Filled from several worker threads
            pages = Collections.synchronizedList(new ArrayList<MangaItem.MangaPage>());
            try {
                String urlString = params[0];
                // Blocking fetch with a 60-second timeout. Any exception from here on, including a
                // missing element, makes the task return null, and showPages then reports failure.
                Document doc = Jsoup.connect(urlString).timeout(60000).get();
                Element body = doc.body();

                // Get total pages and scan
                Element pagingInfoContentPage = body.getElementsByClass("cbo_wpm_pag").first();
                Elements options = pagingInfoContentPage.getElementsByTag("option");
                totalPages = options.size();

                // Page 1 is the first img under the first prw element and page 2 is the last img
                // inside sct_content, both from the same document.
                Element image = body.getElementsByClass("prw").first().getElementsByTag("img").first();
                // Relative path name/chapter/N.jpg, resolved against storePath by
                // AppSettings.getLocalPath when rendering.
                String path = ChapterActivity.mangaInfo.name + "/" + ChapterActivity.mangaInfo.chapters.get(chapterIndex).name + "/" + "1" + ".jpg";
                path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f\u0e00-\u0e7f0-9_/.-]+", "");
                String url = image.attr("src");
                MangaItem.MangaPage mangaPage = new MangaItem.MangaPage();
                mangaPage.path = path;
                mangaPage.url = url;
                mangaPage.index = 1;
                pages.add(mangaPage);

                Element image2 = body.getElementById("sct_content").getElementsByTag("img").last();
                String path2 = ChapterActivity.mangaInfo.name + "/" + ChapterActivity.mangaInfo.chapters.get(chapterIndex).name + "/" + "2" + ".jpg";
                path2 = path2.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f\u0e00-\u0e7f0-9_/.-]+", "");
                String url2 = image2.attr("src");
                MangaItem.MangaPage mangaPage2 = new MangaItem.MangaPage();
                mangaPage2.path = path2;
                mangaPage2.url = url2;
                mangaPage2.index = 2;
                pages.add(mangaPage2);

                // Each sub page holds two images
                for (int i=3; i<=totalPages; i+=2) {
                    // The sub page URL is the chapter URL plus the odd page number and a trailing
                    // slash, with a separating slash added only when missing: base/ch and base/ch/
                    // both give base/ch/3/ for i = 3. With totalPages 7 the loop fetches 3, 5 and
                    // 7.
                    final String pageUrl = urlString + (urlString.endsWith("/")?"":"/") + i + "/";
                    final int pageNo = i;
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Document doc = Jsoup.connect(pageUrl).timeout(60000).get();
                                Element body = doc.body();
                                // Get total pages and scan
                                Element pagingInfoContentPage = body.getElementsByClass("cbo_wpm_pag").first();
                                Elements options = pagingInfoContentPage.getElementsByTag("option");
                                totalPages = options.size();

                                Element image = body.getElementsByClass("prw").first().getElementsByTag("img").first();
                                String path = ChapterActivity.mangaInfo.name + "/" + ChapterActivity.mangaInfo.chapters.get(chapterIndex).name + "/" + pageNo + ".jpg";
                                path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f\u0e00-\u0e7f0-9_/.-]+", "");
                                String url = image.attr("src");
                                MangaItem.MangaPage mangaPage = new MangaItem.MangaPage();
                                mangaPage.path = path;
                                mangaPage.url = url;
                                mangaPage.index = pageNo;
                                pages.add(mangaPage);

                                // The second image is taken only when another page follows. With
                                // totalPages 7, the sub page for 7 adds page 7 alone, for 7
                                // entries in all; with totalPages 8 the same sub page also adds
                                // page 8.
                                if (pageNo < totalPages) {
                                    Element image2 = body.getElementById("sct_content").getElementsByTag("img").last();
                                    String path2 = ChapterActivity.mangaInfo.name + "/" + ChapterActivity.mangaInfo.chapters.get(chapterIndex).name + "/" + (pageNo+1) + ".jpg";
                                    path2 = path2.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f\u0e00-\u0e7f0-9_/.-]+", "");
                                    String url2 = image2.attr("src");
                                    MangaItem.MangaPage mangaPage2 = new MangaItem.MangaPage();
                                    mangaPage2.path = path2;
                                    mangaPage2.url = url2;
                                    mangaPage2.index = pageNo + 1;
                                    pages.add(mangaPage2);
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Progress shows pages collected so far against the last
                                        // total seen, for example 4/7.
                                        pageNumText.setText(""+pages.size() + "/" + totalPages);
                                    }
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
                // shutdown lets queued sub pages finish, and the loop blocks this background
                // thread until every worker is done. The returned list therefore holds every fetch
                // that succeeded.
                executor.shutdown();
                while (!executor.awaitTermination(1, TimeUnit.MINUTES)) {
                    // keep waiting for the remaining sub pages
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            return pages;
        }

        @Override
        protected void onPostExecute(List<MangaItem.MangaPage> mangaPages) {
            showPages(mangaPages);
        }

        /**
         * Runs on the UI thread through onPostExecute. It sorts the pages by index and writes the
         * list into the stored manga only when the count matches totalPages. A partial fetch is
         * shown for this session but never saved.
         */
        protected void showPages(List<MangaItem.MangaPage> mangaPages) {
            if (taskChapterIndex != chapterIndex) {
                return; // the user has moved to another chapter
            }
            // Null means the first document or its elements could not be read, so nothing was
            // collected.
            if (mangaPages == null) {
                loadingBar.setVisibility(View.INVISIBLE);
                Toast.makeText(ChapterActivity.this, "Unable to load chapter pages", Toast.LENGTH_SHORT).show();
                return;
            }
            // Adds into the chapter's list that onPreExecute emptied, then sorts it. The
            // comparator subtracts small page numbers, so it cannot overflow.
            ChapterActivity.this.pages.addAll(mangaPages);
            Comparator<MangaItem.MangaPage> cmp = new Comparator<MangaItem.MangaPage>() {
                @Override
                public int compare(MangaItem.MangaPage o1, MangaItem.MangaPage o2) {
                    return o1.index - o2.index;
                }
            };
            Collections.sort(ChapterActivity.this.pages, cmp);
            if (totalPages == ChapterActivity.this.pages.size()) {
                MangaItem manga = MangaStorage.getManga(ChapterActivity.mangaInfo.name);
                manga.chapters.get(chapterIndex).pages = ChapterActivity.this.pages;
                MangaStorage.saveManga(manga);
            }
            // Shows the final count twice, for example 6/6, even when totalPages was 7.
            pageNumText.setText(""+ChapterActivity.this.pages.size() + "/" + ChapterActivity.this.pages.size());
            renderChapter();
        }
    };

    /**
     * Binds the views and wires the speed slider, back button, lock and auto-scroll icons. It
     * configures the WebView with JavaScript and the AndroidFunction bridge, installs the
     * page-finished handler and loads the blank page. It runs once from onCreate, before
     * loadChapter.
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
        closeButton = (ImageButton) findViewById(R.id.btnClose);
        loadingBar = (ProgressBar) findViewById(R.id.progressBar);
        speedSlider = (RangeSliderView) findViewById(R.id.sliderSpeed);

        // The stored speed is the slider index and the step is one more. For example, a stored 2
        // gives 3 px per 10 ms tick.
        scrollStep = AppSettings.getScrollSpeed(this) + 1;
        speedSlider.setInitialIndex(scrollStep - 1);
        speedSlider.setOnSlideListener(new RangeSliderView.OnSlideListener() {
            @Override
            public void onSlide(int index) {
                // The running auto scroll changes speed at once, because autoScrollTask reads
                // scrollStep on every tick. The toolbar hide countdown restarts too.
                scrollStep = index + 1;
                AppSettings.setScrollSpeed(getBaseContext(), index);
                // Cancel remove toolbars task
                handler.removeCallbacks(hideToolbarTask);
                // Rerun new timer
                handler.postDelayed(hideToolbarTask, autoScrollDelay);
            }
        });
        backButton.setOnTouchListener(new TouchFeedbackListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChapterActivity.this.onBackPressed();
            }
        });

        // init lock button
        switch (AppSettings.getOrientation(this)) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                lockButton.setImageResource(R.drawable.lock);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                lockButton.setImageResource(R.drawable.lock);
                break;
            default:
                lockButton.setImageResource(R.drawable.unlock);
        }

        // init auto scroll button
        if (AppSettings.isAutoScroll(this)) {
            autoScrollButton.setImageResource(R.drawable.autoscroll_on);
            speedSlider.setVisibility(View.VISIBLE);
        } else {
            autoScrollButton.setImageResource(R.drawable.autoscroll_off);
            speedSlider.setVisibility(View.INVISIBLE);
        }

        // In paging mode the auto-scroll controls stay hidden even when auto scroll is on, since
        // autoScrollTask only moves vertically.
        if (AppSettings.getReadMode(this) != 0) {
            autoScrollButton.setVisibility(View.INVISIBLE);
            speedSlider.setVisibility(View.INVISIBLE);
        }

        // init web settings
        WebSettings webSettings = this.webView.getSettings();
        // JavaScript is needed for the generated pages' scripts and for the bridge calls they
        // make.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);

        // Built-in pinch zoom stays on either way; the setting only decides whether the on-screen
        // zoom buttons appear.
        if(AppSettings.isZoomControlsShown(this)) {
            webSettings.setDisplayZoomControls(true);
        } else {
            webSettings.setDisplayZoomControls(false);
        }

        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        // A desktop browser user agent is sent with the WebView's requests, including images
        // loaded by the generated pages.
        webSettings.setUserAgentString("Mozilla/5.0 "
                + "(Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36"
                + " (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36");
        webSettings.setSupportZoom(true);
        ReaderJsBridge readerJsBridge = new ReaderJsBridge(this);
        // Scripts reach ReaderJsBridge as window.AndroidFunction. Its annotated methods are called
        // on a WebView background thread, which is why they post their work to the UI thread.
        webView.addJavascriptInterface(readerJsBridge, "AndroidFunction");
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The first finished load is the blank page
                if (!ChapterActivity.this.adsDisabled) {
                    ChapterActivity.this.adsDisabled = true;
                } else {
                    // Restore position state
                    if (savedScrollX > 0 || savedScrollY > 0) {
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int finalX = (int) (savedScrollX * webView.getContentHeight());
                                int finalY = (int) (savedScrollY * webView.getContentHeight());
                                savedScrollX = 0;
                                savedScrollY = 0;
                                webView.scrollTo(finalX, finalY);
                            }
                        }, 100);
                    }

                    // Auto scroll
                    if (AppSettings.getReadMode(getApplicationContext()) == 0) {
                        if (AppSettings.isAutoScroll(getApplicationContext())) {
                            try {
                                handler.removeCallbacks(autoScrollTask);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            handler.postDelayed(autoScrollTask, 100);
                        }
                    }
                }
            }
        });

        // The blank page's finish event is the one that flips adsDisabled, so it has to load
        // before any chapter page.
        loadBlankPage();
    }

    @Override
    protected void onDestroy() {
        // Destroy ads bar
        super.onDestroy();
        // The self-posting scroll task would otherwise keep running on the main looper after the
        // activity is gone.
        handler.removeCallbacks(autoScrollTask);
        if (adView != null) {
            adView.destroy();
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Toggles the orientation lock. From a locked state it returns to free sensor rotation; from
     * an unlocked state it locks to the orientation now on screen. It uses the sensor variants,
     * which still allow a 180-degree flip. The new value is stored, applied and followed by a
     * fresh toolbar hide countdown.
     */
    public void lockScreen(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        int orientation = AppSettings.getOrientation(this);
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                lockButton.setImageResource(R.drawable.unlock);
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                AppSettings.setOrientation(this, orientation);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                lockButton.setImageResource(R.drawable.unlock);
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                AppSettings.setOrientation(this, orientation);
                break;
            default:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                    AppSettings.setOrientation(this, orientation);
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                    AppSettings.setOrientation(this, orientation);
                }
                lockButton.setImageResource(R.drawable.lock);
        }
        setRequestedOrientation(AppSettings.getOrientation(this));

        // Cancel remove toolbars task
        handler.removeCallbacks(hideToolbarTask);
        // Rerun new timer
        handler.postDelayed(hideToolbarTask, autoScrollDelay);
    }

    /**
     * Flips between mode 0 and mode 1, stores the choice, updates the mode icon and auto-scroll
     * controls, aims the go-to button and rebuilds the HTML in the new layout. Leaving scrolling
     * mode stops auto scroll. Entering it shows the auto-scroll button but leaves the slider and
     * scrolling state as they are.
     */
    public void changeMode(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        int currentMode = AppSettings.getReadMode(this);
        if (currentMode == 0) { // scrolling mode
            currentMode = 1;
            AppSettings.setReadMode(this, currentMode);

            readModeButton.setImageResource(R.drawable.left_right);
            handler.removeCallbacks(autoScrollTask);
            autoScrollButton.setVisibility(View.INVISIBLE);
            speedSlider.setVisibility(View.INVISIBLE);

            // Past half the content height the button points back to the start (-90), otherwise
            // toward the end (90). For example, scrollX 2500 with content height 4000 is beyond
            // 2000, so it gets -90.
            if (webView.getScrollX() > 0 && webView.getScrollX() > (webView.getContentHeight() / 2)) {
                gotoTopButton.setRotation(-90);
            } else {
                gotoTopButton.setRotation(90);
            }
        } else {
            currentMode = 0;
            AppSettings.setReadMode(this, currentMode);

            readModeButton.setImageResource(R.drawable.top_bottom);
            autoScrollButton.setVisibility(View.VISIBLE);
            if (webView.getScrollY() > 0 && webView.getScrollY() > (webView.getContentHeight() / 2)) {
                gotoTopButton.setRotation(0);
            } else {
                gotoTopButton.setRotation(180);
            }
        }
        renderChapter();
    }

    /**
     * Saves the current offsets as fractions of the content height and re-renders, and
     * onPageFinished scrolls back. For example, scrollY 600 of 3000 saves 0.2.
     */
    public void refreshData(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        savedScrollX = (float) webView.getScrollX() / webView.getContentHeight();
        savedScrollY = (float) webView.getScrollY() / webView.getContentHeight();
        renderChapter();
    }

    /**
     * Toggles auto scroll and stores the choice. Turning it off removes the pending scroll task.
     * Turning it on posts the chain after 100 ms and restarts the toolbar hide countdown.
     */
    public void autoAction(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        if (AppSettings.isAutoScroll(this)) {
            AppSettings.setAutoScroll(this, false);
            autoScrollButton.setImageResource(R.drawable.autoscroll_off);
            speedSlider.setVisibility(View.INVISIBLE);

            try {
                handler.removeCallbacks(autoScrollTask);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AppSettings.setAutoScroll(this, true);
            autoScrollButton.setImageResource(R.drawable.autoscroll_on);
            speedSlider.setVisibility(View.VISIBLE);

            // Run auto task
            handler.postDelayed(autoScrollTask, 100);
            // Cancel remove toolbars task
            handler.removeCallbacks(hideToolbarTask);
            // Rerun new timer
            handler.postDelayed(hideToolbarTask, autoScrollDelay);
        }
    }

    /**
     * Uses the button's rotation to pick a direction. In scrolling mode, 180 or more jumps to the
     * bottom through JavaScript, and anything lower animates scrollY back to 0 over 400 ms. In
     * paging mode, 90 or more jumps to the far right, and lower values such as -90 animate scrollX
     * to 0.
     */
    public void gotoTop(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        int currentMode = AppSettings.getReadMode(this);
        webView.computeScroll();
        if (currentMode == 0) { // scrolling mode
            if (gotoTopButton.getRotation() >= 180) {
                // evaluateJavascript exists from API 19; older versions run the same script
                // through a javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("window.scrollTo(0, document.body.scrollHeight);", null);
                }
                else {
                    webView.loadUrl("javascript:window.scrollTo(0, document.body.scrollHeight);");
                }
            } else {
                ObjectAnimator mover = ObjectAnimator.ofInt(webView,"scrollY",new int[]{webView.getScrollY(),0});
                mover.setDuration(400);
                mover.start();
            }
        } else { // paging mode
            if (gotoTopButton.getRotation() >= 90) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("window.scrollTo(document.body.scrollWidth, 0);", null);
                }
                else {
                    webView.loadUrl("javascript:window.scrollTo(document.body.scrollWidth, 0);");
                }
            } else {
                ObjectAnimator mover = ObjectAnimator.ofInt(webView,"scrollX",new int[]{webView.getScrollX(),0});
                mover.setDuration(400);
                mover.start();
            }
        }
    }

    /**
     * Rebuilds the page HTML for the current mode. The loading bar is hidden as soon as the load
     * starts, not when the images arrive.
     */
    private void renderChapter() {
        int currentMode = AppSettings.getReadMode(this);
        if (currentMode == 0) {
            loadVerticalPage();
        } else {
            loadHorizontalPage();
        }

        loadingBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds a single column of full-width images, one per entry in pages in list order, with
     * chapter buttons at either end. A local copy replaces the remote URL whenever getLocalPath
     * returns a path.
     */
    private void loadVerticalPage() {
        String data = "<html><head>\n";
        data += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        data += "<style>\n";
        data += " body {\n";
        data += "    background-color:transparent;\n";
        data += "    margin: 0;\n";
        data += "    padding: 0;\n";
        data += " }\n";
        data += " img {\n";
        data += "    background: url(file:///android_asset/loading_gif.gif) no-repeat;\n";
        data += "    min-width: 150px;\n";
        data += "    min-height: 40px;\n";
        data += "    display: block;\n";
        data += "    width: 100%;\n";
        data += "    margin-bottom: 5px;\n";
        data += "    border: none;\n";
        data += " }\n";
        data += " button {\n";
        data += "    background-color: #808080;\n";
        data += "    display: block;\n";
        data += "    width: 100%;\n";
        data += "    height: 8vh;\n";
        data += "    border: none;\n";
        data += "    border-radius: 4px;\n";
        data += "    font-size:26sp;\n";
        data += "    color: #FFFFFF;\n";
        data += " }\n";
        data += "</style>\n";
        data += "<script type=\"text/javascript\">\n";
        data += " var timer = null;\n";
        data += " var interval = null;\n";
        data += "    function previousChap() {\n";
        data += "        window.AndroidFunction.previousChapter();\n";
        data += "    }\n";
        data += "    function nextChap() {\n";
        data += "        window.AndroidFunction.nextChapter();\n";
        data += "    }\n";
        data += "    function showTool() {\n";
        data += "        window.AndroidFunction.showToolbar();\n";
        data += "    }\n";
        data += "    function reloadImg(pThis) {\n";
        // A failed image is swapped for the bundled placeholder once. Clearing onerror first stops
        // a loop if the placeholder fails as well.
        data += "        pThis.onerror = null;\n";
        data += "        pThis.src = 'file:///android_asset/placeholder.png';\n";
        data += "    }\n";
        data += "    function showBottom() {\n";
        data += "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
        data += "    }\n";
        // Holding a finger still for 500 ms starts a scroll of 1 px every 10 ms. touchend,
        // touchmove and touchcancel clear both timers, so dragging or lifting the finger stops it.
        data += "    function touchstart() {\n";
        data += "        if (timer != null) { clearTimeout(timer); timer = null; }\n";
        data += "        if (interval != null) { clearInterval(interval); interval = null; }\n";
        data += "        timer = setTimeout(function(){ interval = setInterval(function(){ window.scrollBy(0, 1); }, 10); }, 500);\n";
        data += "    }\n";
        data += "    function touchend() {\n";
        data += "        if (timer != null) {\n";
        data += "            clearTimeout(timer); timer = null;\n";
        data += "            if (interval != null) { clearInterval(interval); interval = null; }\n";
        data += "        }\n";
        data += "    }\n";
        data += "    function scroll() {\n";
        data += "        window.AndroidFunction.onScroll();\n";
        data += "    }\n";
        data += " document.addEventListener('scroll',scroll, false);\n";
        data += " document.addEventListener('touchstart',touchstart, false);\n";
        data += " document.addEventListener('touchend',touchend, false);\n";
        data += " document.addEventListener('touchmove',touchend, false);\n";
        data += " document.addEventListener('touchcancel',touchend, false);\n";
        data += "</script>\n";
        data += "</head>\n";

        // Any tap on the page goes to showToolbar for the single or double tap logic. The bottom
        // button becomes visible only after onload, once every image has loaded or failed.
        data += "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";
        // The previous-chapter button sits at the top and exists only when a higher index exists.
        // With 5 chapters it appears for indices 0 to 3.
        if (chapterIndex < (mangaInfo.chapters.size() - 1)) {
            data += "<button type=\"button\" onClick=\"previousChap()\">&#8679;</button>\n";
        }

        int imgIndex = 0;
        for (MangaItem.MangaPage page: pages) {
            imgIndex++;
            String url = page.url;
            // A non-null result replaces the remote URL with a file URL built from that path.
            String path = AppSettings.getLocalPath(page.path, AppSettings.storePath);
            if (path != null) {
                url = "file:///" + path;
            }
            // URLs pass through escapeAttribute because they sit inside a double-quoted attribute.
            data += "<img id=\"img-"+imgIndex+"\" src=\""+ escapeAttribute(url) +"\" onerror=\"reloadImg(this)\">";
        }
        // The next-chapter button sits at the bottom and exists only when index is above 0.
        if (chapterIndex > 0) {
            data += "<button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8681;</button>\n";
        }
        // A trailing spacer of 90 px on tablets and 50 px on phones ends the column.
        if (AppSettings.isTablet(ChapterActivity.this))
            data += "<div style='display:block;height:90px'></div></body></html>";
        else
            data += "<div style='display:block;height:50px'></div></body></html>";
        // The base URL is empty, so images rely on their absolute remote or file URLs.
        webView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
    }

    /**
     * Builds one table row whose cells hold the images side by side, so reading moves
     * horizontally. A previous-chapter cell leads and a next-chapter cell trails. The first call
     * ever also shows the guide overlay and records GUIDE in the preferences.
     */
    private void loadHorizontalPage() {
        // show guide
        SharedPreferences preferences = getSharedPreferences("MangaThaiInfo", Context.MODE_PRIVATE);
        boolean showedGuide = preferences.getBoolean("GUIDE", false);
        if (!showedGuide) {
            showGuide();
            preferences.edit().putBoolean("GUIDE", true).apply();
        }
        
        String data = "<html><head>\n";
        data += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        data += "<style>\n";
        data += " body {\n";
        data += "    background-color:transparent;\n";
        data += "    margin: 0;\n";
        data += "    padding: 0;\n";
        data += " }\n";
        data += " table {\n";
        data += "    border: none;\n";
        data += "    margin: 0;\n";
        data += "    padding: 0;\n";
        data += " }\n";
        data += " td {\n";
        data += "    valign: middle;\n";
        data += "    white-space: nowrap;\n";
        // vh units are used from KitKat on; older WebViews get a fixed px height computed from the
        // view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            data += "    height: 100vh;\n";
        } else {
            // The height is the WebView's pixel height over density: 1920 px at density 3.0 gives
            // 640. Before layout the height is 0, so the screen height minus the status bar is
            // used instead, for example (1920 - 72) / 3.0 = 616. When the status bar dimen is not
            // found, 24 px is assumed.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int height = webView.getHeight();
            int dpHeight = (int) (height / metrics.density);
            int statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusBarHeight = statusBarId > 0 ? getResources().getDimensionPixelSize(statusBarId) : 24;
            if (dpHeight == 0) {
                // Web view not laid out yet: use the screen height without the status bar
                dpHeight = (int) ((metrics.heightPixels - statusBarHeight) / metrics.density);
            }
            data += "    height: " + dpHeight + "px;\n";
        }
        data += " }\n";
        data += " img {\n";
        data += "    background: url(file:///android_asset/loading_gif.gif) no-repeat;\n";
        data += "    min-width: 150px;\n";
        data += "    min-height: 40px;\n";
        data += "    margin-right: 5px;\n";
        data += "    border: none;\n";
        data += "    max-width: 100vw;\n";
        data += "    max-height: 100vh;\n";
        data += " }\n";
        data += " button {\n";
        data += "    background-color: #808080;\n";
        data += "    height: 100%;\n";
        data += "    width: 100%;\n";
        data += "    border: none;\n";
        data += "    border-radius: 4px;\n";
        data += "    font-size:26sp;\n";
        data += "    color: #FFFFFF;\n";
        data += " }\n";
        data += "</style>\n";
        data += "<script type=\"text/javascript\">\n";
        data += "    function previousChap() {\n";
        data += "        window.AndroidFunction.previousChapter();\n";
        data += "    }\n";
        data += "    function nextChap() {\n";
        data += "        window.AndroidFunction.nextChapter();\n";
        data += "    }\n";
        // Splits taps into thirds. It finds the first cell starting more than 10 px right of the
        // current scroll, and a right-third tap scrolls to that cell. A left-third tap goes back
        // to the start of the current cell, or two cells back when already within 10 px of a cell
        // start. Middle taps, taps with no cell ahead and a left tap in the first cell fall
        // through to showToolbar.
        data += "    function showTool() {\n";
        data += "        var width = window.innerWidth || document.documentElement.clientWidth || document.body.clientWidth;\n";
        data += "        var imgs = document.getElementsByTagName('td');\n";
        data += "        for (var i = 0; i < imgs.length; i++) {\n";
        data += "            if (document.body.scrollLeft+10 < imgs[i].offsetLeft) {\n";
        data += "                if (event.clientX > width*2/3) {\n";
        data += "                    window.scrollTo(imgs[i].offsetLeft,0);\n";
        data += "                    return;\n";
        data += "                } else if (event.clientX < width/3) {\n";
        data += "                    if (i > 0 && document.body.scrollLeft-10 >= imgs[i-1].offsetLeft) {\n";
        data += "                        window.scrollTo(imgs[i-1].offsetLeft,0);\n";
        data += "                    } else if (i > 1) {\n";
        data += "                        window.scrollTo(imgs[i-2].offsetLeft,0);\n";
        data += "                    } else {\n";
        data += "                        break;\n";
        data += "                    }\n";
        data += "                    return;\n";
        data += "                }\n";
        data += "            }\n";
        data += "        }\n";
        data += "        window.AndroidFunction.showToolbar();\n";
        data += "    }\n";
        data += "    function reloadImg(pThis) {\n";
        data += "        pThis.onerror = null;\n";
        data += "        pThis.src = 'file:///android_asset/placeholder.png';\n";
        data += "    }\n";
        data += "    function showBottom() {\n";
        data += "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
        data += "    }\n";
        data += "    function scroll() {\n";        
        data += "        window.AndroidFunction.onScroll();\n";        
        data += "    }\n";        
        data += " document.addEventListener('scroll',scroll, false);\n";
        data += "</script>\n";
        data += "</head>\n";

        data += "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";
        data += "<table><tr>\n";
        if (chapterIndex < (mangaInfo.chapters.size() - 1)) {
            // The previous cell gets id img-0 and 8vw width; image cells are numbered from 1.
            data += "<td id='img-0' style='width:8vw'><button type=\"button\" onClick=\"previousChap()\">&#8678;</button></td>\n";
        }
        int imgIndex = 0;
        for (MangaItem.MangaPage page: pages) {
            imgIndex++;
            String url = page.url;
            String path = AppSettings.getLocalPath(page.path, AppSettings.storePath);
            if (path != null) {
                url = "file:///" + path;
            }
            data += "<td id='img-"+imgIndex+"'>\n";
            data += "<img src=\""+ escapeAttribute(url) +"\" onerror=\"reloadImg(this)\">";
            data += "</td>\n";
        }
        if (chapterIndex > 0) {
            // The next cell takes the number after the last image.
            imgIndex++;
            data += "<td id='img-"+imgIndex+"' style='width:8vw'><button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8680;</button></td>\n";
        }
        data += "</tr></table>\n";
        data += "</body></html>";

        webView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
    }

    /**
     * & is replaced first, so the entities added by later steps are not escaped again. For
     * example, a"b&c becomes a&quot;b&amp;c. A null value becomes the text null through
     * String.valueOf.
     */
    private static String escapeAttribute(String value) {
        return String.valueOf(value)
                .replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * Loads an empty transparent page whose taps still reach showToolbar. It clears the old
     * chapter while the next one loads, and on first use it is the load that sets adsDisabled.
     */
    private void loadBlankPage() {
        String data = "<html><head>\n";
        data += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        data += "<style>\n";
        data += " body {\n";
        data += "    background-color:transparent;\n";
        data += "    margin: 0;\n";
        data += "    padding: 0;\n";
        data += "    width: 100%;\n";
        data += "    height: 100%;\n";
        data += " }\n";
        data += "</style>\n";

        data += "<script type=\"text/javascript\">\n";
        data += "    function showTool() {\n";
        data += "        window.AndroidFunction.showToolbar();\n";
        data += "    }\n";
        data += "</script>\n";
        data += "</head>\n";
        data += "<body onClick=\"showTool()\">\n";
        data += "</body></html>";
        webView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
    }

    /**
     * Receives calls from the generated pages' scripts. Tap handling uses toolbarPending, guarded
     * by the bridge's lock, to tell a single tap, which toggles the toolbars after 200 ms, from a
     * double tap, which zooms.
     */
    public class ReaderJsBridge {
        private Context context;
        /**
         * Created while the bridge is built in initViews on the UI thread, so toolbarTapTask runs
         * on the main looper.
         */
        private Handler tapHandler = new Handler();
        private Boolean toolbarPending = false;

        /**
         * Fires 200 ms after a lone tap. It checks and clears the flag under the same lock as
         * showToolbar, so a second tap that already cancelled it wins. It then shows the toolbars
         * with a fresh hide countdown, or hides them and drops the countdown.
         */
        Runnable toolbarTapTask = new Runnable() {
            @Override
            public void run() {
                synchronized (ReaderJsBridge.this) {
                    if (!toolbarPending)
                        return;
                    toolbarPending = false;
                }
                ChapterActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!toolbarVisible) {
                            showToolbars();
                            // Cancel remove toolbars task
                            handler.removeCallbacks(hideToolbarTask);
                            // Rerun new timer
                            handler.postDelayed(hideToolbarTask, autoScrollDelay);
                        } else {
                            hideToolbars();

                            // Cancel remove toolbars task
                            handler.removeCallbacks(hideToolbarTask);
                        }
                    }
                });
            }
        };

        ReaderJsBridge(Context context) {
            this.context = context;
        }

        /**
         * Moves to a lower index and does nothing at index 0. The blank page clears the view first
         * and the target chapter's name is toasted. loadChapter then renders or fetches the
         * chapter, the view returns to the top and the ad is shown again.
         */
        @JavascriptInterface
        public void nextChapter() {
            ChapterActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (chapterIndex > 0) {
                        // Fast Next chapter
                        chapterIndex--;
                        loadBlankPage();
                        Toast.makeText(context, mangaInfo.chapters.get(chapterIndex).name, Toast.LENGTH_SHORT).show();
                        loadChapter();
                        // Scroll to top
                        webView.scrollTo(0, 0);
                        showAdView(null);
                    }
                }
            });
        }

        /**
         * Moves to a higher index and does nothing at the last index. It uses the same blank,
         * toast, load, scroll and ad steps as nextChapter.
         */
        @JavascriptInterface
        public void previousChapter() {
            ChapterActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (chapterIndex < (mangaInfo.chapters.size() - 1)) {
                        // Fast Previous chapter
                        chapterIndex++;
                        loadBlankPage();
                        Toast.makeText(context, mangaInfo.chapters.get(chapterIndex).name, Toast.LENGTH_SHORT).show();
                        loadChapter();
                        // Scroll to top
                        webView.scrollTo(0, 0);
                        showAdView(null);
                    }
                }
            });
        }

        @JavascriptInterface
        public synchronized void showToolbar() {
            // A second tap within 200 ms toggles the zoom instead of the toolbars
            if (toolbarPending) {
                // The pending single-tap task is cancelled, so the toolbars do not toggle for a
                // double tap.
                tapHandler.removeCallbacks(toolbarTapTask);
                toolbarPending = false;

                ChapterActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // zoomOut returns false when already at minimum zoom. A successful first
                        // step is followed by five more; otherwise the view zooms in twice. A
                        // double tap on a zoomed page therefore zooms out, and on an unzoomed page
                        // zooms in.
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
                // First tap: mark it pending and wait 200 ms for a possible second one.
                toolbarPending = true;
                tapHandler.postDelayed(toolbarTapTask, 200);
            }
        }

        @JavascriptInterface
        public void scrollWebTo(int x, int y) {
            // Scrolls to absolute pixel offsets given by a script.
            webView.scrollTo(x, y);
        }

        /**
         * Fired by every document scroll event. The go-to button points at the far end within the
         * first half of the content height and back at the start beyond it. For example, scrollY
         * 2100 with content height 4000 sets rotation 0.
         */
        @JavascriptInterface
        public void onScroll() {
            ChapterActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AppSettings.getReadMode(getApplicationContext()) == 0) {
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Close button handler. It stops ad refresh and removes the ad from the layout, and the close
     * button goes away even when no ad view exists.
     */
    public void hideAdView(View view) {
        if (adView != null) {
            adView.setAutorefreshEnabled(false);
            adView.setVisibility(View.GONE);
        }
        closeButton.setVisibility(View.GONE);
    }

    /**
     * Acts only when an ad view was loaded, so with ads disabled both stay gone.
     */
    public void showAdView(View view) {
        if (adView != null) {
            adView.setAutorefreshEnabled(true);
            adView.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    public void showGuide() {
        LinearLayout guideLayout = (LinearLayout) findViewById(R.id.guide);
        guideLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Handler for the guide overlay. GUIDE was stored when the guide was shown, so
     * loadHorizontalPage does not show it again.
     */
    public void hideGuide(View view) {
        LinearLayout guideLayout = (LinearLayout) findViewById(R.id.guide);
        guideLayout.setVisibility(View.GONE);
    }

    /**
     * Animates the top toolbar and the side buttons back to zero translation over 500 ms.
     */
    private void showToolbars() {
        ObjectAnimator toolbarMover = ObjectAnimator.ofFloat(toolbarLayout, "translationY", 0);
        toolbarMover.setDuration(500);
        toolbarMover.start();

        ObjectAnimator lockMover = ObjectAnimator.ofFloat(lockButton, "translationX", 0);
        lockMover.setDuration(500);
        lockMover.start();

        ObjectAnimator readModeMover = ObjectAnimator.ofFloat(readModeButton, "translationX", 0);
        readModeMover.setDuration(500);
        readModeMover.start();

        ObjectAnimator refreshMover = ObjectAnimator.ofFloat(refreshButton, "translationX", 0);
        refreshMover.setDuration(500);
        refreshMover.start();

        ObjectAnimator autoScrollMover = ObjectAnimator.ofFloat(autoScrollButton, "translationX", 0);
        autoScrollMover.setDuration(500);
        autoScrollMover.start();

        ObjectAnimator topMover = ObjectAnimator.ofFloat(gotoTopButton, "translationX", 0);
        topMover.setDuration(500);
        topMover.start();

        ObjectAnimator sliderMover = ObjectAnimator.ofFloat(speedSlider, "translationX", 0);
        sliderMover.setDuration(500);
        sliderMover.start();

        toolbarVisible = true;
    }

    /**
     * Slides the toolbar up by its own height and each side button right by its own width, over
     * 500 ms. Sizes are read now, so a view not yet laid out moves by 0.
     */
    private void hideToolbars() {
        ObjectAnimator toolbarMover = ObjectAnimator.ofFloat(toolbarLayout, "translationY", -toolbarLayout.getHeight());
        toolbarMover.setDuration(500);
        toolbarMover.start();

        ObjectAnimator lockMover = ObjectAnimator.ofFloat(lockButton, "translationX", lockButton.getWidth());
        lockMover.setDuration(500);
        lockMover.start();

        ObjectAnimator readModeMover = ObjectAnimator.ofFloat(readModeButton, "translationX", readModeButton.getWidth());
        readModeMover.setDuration(500);
        readModeMover.start();

        ObjectAnimator refreshMover = ObjectAnimator.ofFloat(refreshButton, "translationX", refreshButton.getWidth());
        refreshMover.setDuration(500);
        refreshMover.start();

        ObjectAnimator autoScrollMover = ObjectAnimator.ofFloat(autoScrollButton, "translationX", autoScrollButton.getWidth());
        autoScrollMover.setDuration(500);
        autoScrollMover.start();

        ObjectAnimator topMover = ObjectAnimator.ofFloat(gotoTopButton, "translationX", gotoTopButton.getWidth());
        topMover.setDuration(500);
        topMover.start();

        ObjectAnimator sliderMover = ObjectAnimator.ofFloat(speedSlider, "translationX", speedSlider.getWidth());
        sliderMover.setDuration(500);
        sliderMover.start();


        toolbarVisible = false;
    }

}
