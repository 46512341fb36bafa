/*
 * Displays one chapter of a manga as generated HTML inside a WebView, either stacking the page
 * images vertically or laying them out in one horizontal row, and lets the reader change chapter,
 * auto-scroll, lock orientation and hide the toolbar. loadChapter reads the stored page list for
 * the chapter at chapterIndex in the static manga. A list that is empty or fails the URL checks is
 * rebuilt by PageLoadTask, which scrapes page URLs on background threads and passes them to
 * savePages; savePages stores them and calls renderChapter. WebJsBridge lets the page's scripts
 * call back into the activity for chapter changes, taps and scroll updates. initViews must run
 * first, because it sets up the WebView and the bridge and loads a blank page whose first
 * load-finished event is skipped.
 */
package com.quavilia.english.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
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
import com.quavilia.english.common.ButtonTouchFeedbackListener;
import com.quavilia.english.common.MangaInfo;
import com.quavilia.english.common.MangaStore;
import com.quavilia.english.common.MangaUtils;
import com.quavilia.english.common.PageFetcher;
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

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Besides the lifecycle overrides, the public methods that take a single View (lockScreen,
 * changeMode, refreshData, autoAction, gotoTop, hideAdView, hideGuide) have the signature Android
 * requires for click handlers named in a layout, and each plays a short wave animation on the
 * tapped view before acting.
 */
public class ChapterActivity extends Activity {

    /**
     * Static, so it outlives a recreated activity while the process lives; onCreate restores it
     * from the saved bundle only when it is null. A higher chapters index counts as an earlier
     * chapter: previousChapter increments chapterIndex and nextChapter decrements it.
     */
    public static MangaInfo manga;

    private WebView webView;
    private ImageButton btnBack;
    private TextView pageNum;
    private TextView chapterName;

    private MoPubView adView;
    private ImageButton closeAdButton;

    private LinearLayout toolbar;
    private ImageButton lockButton;
    private ImageButton readModeButton;
    private ImageButton refreshButton;
    private ImageButton autoScrollButton;
    private ImageButton gotoTopButton;
    private RangeSliderView speedSlider;
    private ProgressBar progressBar;
    /**
     * Milliseconds before hideToolbarTask runs; every toolbar interaction removes the pending task
     * and posts it again, so the toolbar stays up while it is in use.
     */
    private int hideDelay = 5000;
    /**
     * Created while the activity is constructed on the main thread, so both hideToolbarTask and
     * the self-reposting autoScrollTask run on the UI thread and may touch views directly.
     */
    private Handler handler = new Handler();
    /**
     * Written only by showToolbarAnimated and hideToolbar, and set at the start of the animation
     * rather than when it ends; read by hideToolbarTask and by the bridge's tap handling to decide
     * between showing and hiding.
     */
    private boolean toolbarVisible = true;
    /**
     * Index into manga.chapters for the chapter on screen; it comes from the intent extra or the
     * saved bundle and is moved by the bridge's chapter buttons. loadChapter and both HTML
     * builders assume it is in range.
     */
    private int chapterIndex = 0;
    /**
     * Stays false only until the first load finishes, which is the blank page loaded at the end of
     * initViews; only later finishes restore the scroll position and restart auto-scroll.
     */
    private boolean pageLoaded = false;
    /**
     * Pending scroll restore, stored as a fraction of the content height; zero means nothing
     * pending. refreshData and restoreState set these, and the onPageFinished handler consumes
     * them once and resets them to zero.
     */
    private float scrollRatioX = 0;
    private float scrollRatioY = 0;
    /**
     * Page list for the current chapter. loadChapter points it at the list inside the stored manga
     * copy, the checks there may clear it, and PageLoadTask clears it and refills it in savePages
     * before it is saved back.
     */
    private List<MangaInfo.PageInfo> pages;

    /**
     * The flag check makes a hide that was posted earlier harmless if the toolbar was already
     * hidden by a tap.
     */
    private Runnable hideToolbarTask = new Runnable() {
        public void run() {
            if (toolbarVisible) {
                hideToolbar();
            }
        }
    };
    private int autoScrollSpeed = 1;
    /**
     * Reposts itself every 10 ms, so it moves about 100 steps a second; at speed 3 that is roughly
     * 300 pixels a second. The chain ends only when removeCallbacks is called, and two separate
     * posts would form two chains and double the speed.
     */
    private Runnable autoScrollTask = new Runnable() {
        public void run() {
            webView.scrollBy(0, autoScrollSpeed);
            handler.postDelayed(this, 10);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The source string is lowercased before AppExecutors receives it; a missing preference
        // falls back to the default given here.
        SharedPreferences preferences = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        String source = preferences.getString("MANGA-SOURCE", "").toLowerCase();
        AppExecutors.setSource(this, source);
        // Set here and again in onResume, so the shared reference points back at this screen after
        // the user returns from another one.
        MangaUtils.currentActivity = this;
        setContentView(R.layout.activity_chapter);

        // Must precede every other step, because all view fields are null until initViews looks
        // them up, and it also starts the blank page load that the pageLoaded flag expects.
        initViews();

        // Restores from the bundle only when the static manga was lost, which happens when the
        // process was recreated. Otherwise the in-memory copy is kept, but chapterIndex is still
        // read from the bundle below.
        if (manga == null) {
            restoreState(savedInstanceState);
        }

        // With ads enabled, tablets and phones use different ad unit keys. With ads removed, both
        // the banner and its close button are hidden and adView stays null, which the later null
        // checks rely on.
        if (!MangaUtils.adsRemoved) {
            adView = (MoPubView) findViewById(R.id.adView);

            if (MangaUtils.isTablet(this)) {
                adView.setAdUnitId(MangaUtils.remoteKeyTwo);
            } else {
                adView.setAdUnitId(MangaUtils.remoteKeyOne);
            }

            adView.loadAd();
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
            findViewById(R.id.btnClose).setVisibility(View.GONE);
        }

        // The intent extra and the saved bundle use the same key; both default to chapter 0 when
        // it is absent.
        if (savedInstanceState == null) {
            chapterIndex = getIntent().getIntExtra("iPosChapter", 0);
        } else {
            chapterIndex = savedInstanceState.getInt("iPosChapter", 0);
        }

        webView.setBackgroundColor(Color.TRANSPARENT);

        // Read mode 0 is vertical and anything else is horizontal. The gotoTop arrow's rotation
        // records the jump direction: 180 or 90 means jump to the end, and 0 or -90 means jump
        // back to the start. gotoTop compares against these values.
        if (MangaUtils.getReadMode(this) == 0) {
            readModeButton.setImageResource(R.drawable.top_bottom);
            gotoTopButton.setRotation(180);
        } else {
            readModeButton.setImageResource(R.drawable.left_right);
            gotoTopButton.setRotation(90);
        }

        // From Android 6 on, the chapter is not loaded until storage permission is granted;
        // loadChapter then runs from onRequestPermissionsResult using the request code 1 passed
        // here. Earlier versions grant the permission at install, so loading starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else {
            loadChapter();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("MangaInfo", manga);
        outState.putString("COVER_PATH", MangaUtils.cachePath);
        outState.putString("STORE_PATH", MangaUtils.storagePath);
        outState.putFloat("ScrollPosX", (float) webView.getScrollX() / webView.getContentHeight());
        outState.putFloat("ScrollPosY", (float) webView.getScrollY() / webView.getContentHeight());
        outState.putBoolean("DisableAds", MangaUtils.adsRemoved);
        outState.putInt("iPosChapter", chapterIndex);
    }

    /**
     * Copies the saved manga, storage paths, ad flag, chapter index and scroll fractions back into
     * the statics and fields; a null bundle leaves them all untouched. It is public, and onCreate
     * calls it only when the static manga is null.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            manga = (MangaInfo) savedInstanceState.getSerializable("MangaInfo");
            MangaUtils.cachePath = savedInstanceState.getString("COVER_PATH");
            MangaUtils.storagePath = savedInstanceState.getString("STORE_PATH");
            scrollRatioX = savedInstanceState.getFloat("ScrollPosX", 0);
            scrollRatioY = savedInstanceState.getFloat("ScrollPosY", 0);
            MangaUtils.adsRemoved = savedInstanceState.getBoolean("DisableAds", false);
            chapterIndex = savedInstanceState.getInt("iPosChapter", 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.pauseTimers();
        if (adView != null) {
            adView.setAutorefreshEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        MangaUtils.currentActivity = this;

        super.onResume();

        // This also resumes any JavaScript timers.
        webView.resumeTimers();
        if (adView != null) {
            adView.setAutorefreshEnabled(true);
        }
        // Applies the stored orientation preference again on every resume, so a lock set by
        // lockScreen still holds after the activity returns to the foreground.
        setRequestedOrientation(MangaUtils.getScreenOrientation(this));
    }

    /**
     * Shows the chapter at chapterIndex. It requires manga to be non-null, the index to be in
     * range and a stored copy of the manga under the same title. It marks the chapter read, may
     * delete other read chapters in the background, records the chapter as last opened, checks the
     * stored page list, and then either renders it or starts PageLoadTask.
     */
    private void loadChapter() {
        progressBar.setVisibility(View.VISIBLE);
        chapterName.setText(manga.chapters.get(chapterIndex).title);

        Context context = this;
        MangaUtils.getSettings(context);
        // Page lists and read flags come from the stored copy, not from the static manga, which
        // only supplies the title, the chapter titles and the URLs.
        MangaInfo localManga = MangaStore.loadManga(manga.title);

        // This is the stored chapter's own list object, so clearing pages below also empties that
        // copy's list.
        pages = localManga.chapters.get(chapterIndex).pages;

        // The chapter is marked read and saved before its pages are known, so a failed load still
        // leaves it marked read.
        localManga.chapters.get(chapterIndex).read = true;
        MangaStore.saveManga(localManga);

        // When auto-delete is on, a background thread removes the folders of every other read
        // chapter, measures what is left of the manga's folder, and then, on the UI thread, resets
        // those chapters' progress and page lists. The current chapter is excluded by a
        // case-insensitive title match.
        if (MangaUtils.isAutoDelete(this)) {
            final String currentTitle = manga.chapters.get(chapterIndex).title;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (MangaInfo.ChapterInfo chapter : localManga.chapters) {
                            if (chapter.read && !chapter.title.equalsIgnoreCase(currentTitle)) {
                                String s = MangaUtils.storagePath + "/" + manga.title + "/" + chapter.title;
                                // The same character filter builds the page file names in
                                // PageLoadTask, so the deleted folder name matches the one the
                                // pages were stored under. It keeps word characters, the two
                                // escaped letter ranges, digits, underscore, slash, dot and
                                // hyphen; for example "Vol. 1: Start?" becomes "Vol.1Start".
                                s = s.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
                                File file = new File(s);
                                try {
                                    // Each chapter's deletion catches its own failure, so one
                                    // folder that cannot be removed does not stop the rest.
                                    FileUtils.deleteDirectory(file);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        String s = MangaUtils.storagePath + "/" + manga.title;
                        String sb = "";
                        try {
                            s = s.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
                            File file = new File(s);
                            // A missing folder counts as size 0. The commons-io display size then
                            // turns the byte count into text with a unit; any failure leaves the
                            // text empty.
                            long size = 0;
                            if (file.exists()) {
                                size = FileUtils.sizeOfDirectory(file);
                            }
                            sb = FileUtils.byteCountToDisplaySize(size);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        final String sizeText = sb;
                        // saved on the UI thread, as the page loader saves the same manga
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // A fresh copy is loaded here instead of reusing localManga, so
                                // changes saved since the thread started, such as savePages
                                // storing a new page list, are not overwritten with older data.
                                MangaInfo stored = MangaStore.loadManga(localManga.title);

                                for (MangaInfo.ChapterInfo chapter : stored.chapters) {
                                    if (chapter.read && !chapter.title.equalsIgnoreCase(currentTitle)) {
                                        chapter.progress = 0;
                                        chapter.lastPage = 0;
                                        chapter.pages.clear();
                                    }
                                }

                                stored.storageSize = sizeText;
                                MangaStore.saveManga(stored);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        // Records the chapter title last opened, keyed by the manga title. The same preference
        // file holds the GUIDE flag used by loadHorizontalHtml.
        SharedPreferences preferences = getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(manga.title, manga.chapters.get(chapterIndex).title);
        editor.apply();

        // The counter first shows the stored list size as both numerator and denominator;
        // PageLoadTask overwrites it while fetching.
        pageNum.setText(pages.size() + "/" + pages.size());
        progressBar.setVisibility(View.VISIBLE);

        // The stored list is thrown away as a whole if any URL fails the exclude filter or if two
        // consecutive URLs are equal ignoring case. For example, URLs a, b, b clear the list at
        // the third entry, which forces a fresh fetch below.
        if (pages.size() > 0) {
            String lastUrl = "";
            for (MangaInfo.PageInfo page : pages) {
                String url = page.url;
                if (!MangaUtils.passesExcludeFilter(url)) {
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

        if (pages.size() == 0) {
            // The chapter URL is passed as a one-element String array on the shared AsyncTask
            // thread pool; PageLoadTask reads only its first element.
            new PageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{manga.chapters.get(chapterIndex).url});
        } else {
            renderChapter();
        }

        // Each chapter load shows the toolbar and schedules a hide, so the reader briefly sees the
        // controls after every chapter change.
        showToolbarAnimated();
        handler.postDelayed(hideToolbarTask, hideDelay);
    }

    /**
     * Looks up the views, applies the saved preferences to the buttons and slider, configures the
     * WebView and its JavaScript bridge, and finally loads the blank page that the onPageFinished
     * handler treats as the first load.
     */
    private void initViews() {
        webView = (WebView) findViewById(R.id.webView);
        toolbar = (LinearLayout) findViewById(R.id.layoutToolbar);
        lockButton = (ImageButton) findViewById(R.id.btnLock);
        readModeButton = (ImageButton) findViewById(R.id.btnReadMode);
        refreshButton = (ImageButton) findViewById(R.id.btnRefresh);
        autoScrollButton = (ImageButton) findViewById(R.id.btnAutoScroll);
        gotoTopButton = (ImageButton) findViewById(R.id.btnGotoTop);
        chapterName = (TextView) findViewById(R.id.txtChapterName);
        pageNum = (TextView) findViewById(R.id.txtPageNum);
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        closeAdButton = (ImageButton) findViewById(R.id.btnClose);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        speedSlider = (RangeSliderView) findViewById(R.id.sliderSpeed);

        // The preference stores the zero-based slider index, while the scroll step is that index
        // plus one pixel per 10 ms tick; a stored index of 2 gives a speed of 3 and selects the
        // third slider position.
        autoScrollSpeed = MangaUtils.getAutoSpeed(this) + 1;
        speedSlider.setInitialIndex(autoScrollSpeed - 1);
        speedSlider.setOnSlideListener(new RangeSliderView.OnSlideListener() {
            @Override
            public void onSlide(int index) {
                autoScrollSpeed = index + 1;
                MangaUtils.setAutoSpeed(getBaseContext(), index);
                // Moving the slider restarts the hide timer, so the toolbar does not slide away
                // during adjustment.
                handler.removeCallbacks(hideToolbarTask);
                handler.postDelayed(hideToolbarTask, hideDelay);
            }
        });
        btnBack.setOnTouchListener(new ButtonTouchFeedbackListener());
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Either sensor-locked orientation shows the lock icon; any other stored value, including
        // plain sensor, shows the unlock icon. lockScreen toggles between the same values.
        switch (MangaUtils.getScreenOrientation(this)) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                lockButton.setImageResource(R.drawable.lock);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                lockButton.setImageResource(R.drawable.lock);
                break;
            default:
                lockButton.setImageResource(R.drawable.unlock);
        }

        if (MangaUtils.isAutoScroll(this)) {
            autoScrollButton.setImageResource(R.drawable.autoscroll_on);
            speedSlider.setVisibility(View.VISIBLE);
        } else {
            autoScrollButton.setImageResource(R.drawable.autoscroll_off);
            speedSlider.setVisibility(View.INVISIBLE);
        }

        // In horizontal mode the auto-scroll controls are hidden, which overrides the visibility
        // set above; auto-scroll only ever starts when read mode is 0.
        if (MangaUtils.getReadMode(this) != 0) {
            autoScrollButton.setVisibility(View.INVISIBLE);
            speedSlider.setVisibility(View.INVISIBLE);
        }

        // JavaScript must be on for the generated pages' scripts and for the bridge. Wide viewport
        // and zoom support allow pinch zoom, and the on-screen zoom buttons follow a preference.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(MangaUtils.isZoomControls(this));
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36");
        webSettings.setSupportZoom(true);

        WebJsBridge webJsBridge = new WebJsBridge(this);
        // The generated HTML reaches the bridge under this exact name, as window.AndroidFunction;
        // renaming it here breaks every button and tap in the page.
        webView.addJavascriptInterface(webJsBridge, "AndroidFunction");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // The first finish is the blank page from initViews and is only recorded. Each
                // later finish, including the blank pages loaded during chapter switches, can
                // restore the scroll position and restart auto-scroll.
                if (!pageLoaded) {
                    pageLoaded = true;
                } else {
                    if (scrollRatioX > 0 || scrollRatioY > 0) {
                        // The restore waits 100 ms and computes the target from the content height
                        // at that moment; the fractions are reset so they apply only once. For
                        // example, with a Y fraction of 0.25 and a content height of 8000, the
                        // view scrolls to y 2000.
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int spos = (int) (scrollRatioX * webView.getContentHeight());
                                int vpos = (int) (scrollRatioY * webView.getContentHeight());
                                scrollRatioX = 0;
                                scrollRatioY = 0;
                                webView.scrollTo(spos, vpos);
                            }
                        }, 100);
                    }
                    if (MangaUtils.getReadMode(getApplicationContext()) == 0 && MangaUtils.isAutoScroll(getApplicationContext())) {
                        try {
                            // Any running chain is removed before the new post so a reload never
                            // leaves two auto-scroll chains, which would double the speed.
                            handler.removeCallbacks(autoScrollTask);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        handler.postDelayed(autoScrollTask, 100);
                    }
                }
            }
        });

        loadBlankPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
     * Toggles the orientation lock. From either sensor-locked state it returns to free sensor
     * rotation; otherwise it locks to the sensor variant of the current orientation, for example
     * portrait locks to sensor portrait. The result is applied at once and the hide timer
     * restarts.
     */
    public void lockScreen(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        switch (MangaUtils.getScreenOrientation(this)) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                lockButton.setImageResource(R.drawable.unlock);
                MangaUtils.setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                lockButton.setImageResource(R.drawable.unlock);
                MangaUtils.setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            default:
                int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    MangaUtils.setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    MangaUtils.setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                lockButton.setImageResource(R.drawable.lock);
        }
        setRequestedOrientation(MangaUtils.getScreenOrientation(this));
        handler.removeCallbacks(hideToolbarTask);
        handler.postDelayed(hideToolbarTask, hideDelay);
    }

    /**
     * Flips read mode between 0 and 1, updates the icons and the visibility of the auto-scroll
     * controls, sets the arrow from the current scroll position, and re-renders in the new layout.
     * Auto-scroll is not posted here when returning to vertical; the onPageFinished handler
     * restarts it if the preference is on.
     */
    public void changeMode(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        if (MangaUtils.getReadMode(this) == 0) {
            MangaUtils.setReadMode(this, 1);
            readModeButton.setImageResource(R.drawable.left_right);
            handler.removeCallbacks(autoScrollTask);
            autoScrollButton.setVisibility(View.INVISIBLE);
            speedSlider.setVisibility(View.INVISIBLE);
            // The arrow points back to the start once the offset passes half the content height.
            // For example, a scrollX of 5000 with a content height of 8000 exceeds 4000, so the
            // rotation becomes -90.
            if (webView.getScrollX() > 0 && webView.getScrollX() > webView.getContentHeight() / 2) {
                gotoTopButton.setRotation(-90);
            } else {
                gotoTopButton.setRotation(90);
            }
        } else {
            MangaUtils.setReadMode(this, 0);
            readModeButton.setImageResource(R.drawable.top_bottom);
            autoScrollButton.setVisibility(View.VISIBLE);
            if (webView.getScrollY() > 0 && webView.getScrollY() > webView.getContentHeight() / 2) {
                gotoTopButton.setRotation(0);
            } else {
                gotoTopButton.setRotation(180);
            }
        }
        renderChapter();
    }

    /**
     * Saves the scroll position as fractions of the content height and re-renders; onPageFinished
     * then scrolls back. For example, a scrollY of 3000 over a height of 12000 stores 0.25, which
     * is restored as 3000 if the height is unchanged.
     */
    public void refreshData(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        scrollRatioX = (float) webView.getScrollX() / webView.getContentHeight();
        scrollRatioY = (float) webView.getScrollY() / webView.getContentHeight();
        renderChapter();
    }

    /**
     * Toggles the auto-scroll preference. Turning it on starts the chain after 100 ms and restarts
     * the hide timer; turning it off removes the chain.
     */
    public void autoAction(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        if (MangaUtils.isAutoScroll(this)) {
            MangaUtils.setAutoScroll(this, false);
            autoScrollButton.setImageResource(R.drawable.autoscroll_off);
            speedSlider.setVisibility(View.INVISIBLE);
            try {
                handler.removeCallbacks(autoScrollTask);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            MangaUtils.setAutoScroll(this, true);
            autoScrollButton.setImageResource(R.drawable.autoscroll_on);
            speedSlider.setVisibility(View.VISIBLE);
            handler.postDelayed(autoScrollTask, 100);
            handler.removeCallbacks(hideToolbarTask);
            handler.postDelayed(hideToolbarTask, hideDelay);
        }
    }

    /**
     * Uses the arrow's rotation to choose a direction. In vertical mode, 180 or more jumps to the
     * bottom through page script, and anything less animates scrollY back to 0 over 400 ms;
     * horizontal mode does the same on the X axis with 90 as the threshold. evaluateJavascript is
     * used from Android 4.4 on, and a javascript: URL is used before that.
     */
    public void gotoTop(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        int readMode = MangaUtils.getReadMode(this);
        webView.computeScroll();
        if (readMode == 0) {
            if (gotoTopButton.getRotation() >= 180) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("window.scrollTo(0, document.body.scrollHeight);", null);
                } else {
                    webView.loadUrl("javascript:window.scrollTo(0, document.body.scrollHeight);");
                }
            } else {
                ObjectAnimator animator = ObjectAnimator.ofInt(webView, "scrollY", webView.getScrollY(), 0);
                animator.setDuration(400);
                animator.start();
            }
        } else {
            if (gotoTopButton.getRotation() >= 90) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("window.scrollTo(document.body.scrollWidth, 0);", null);
                } else {
                    webView.loadUrl("javascript:window.scrollTo(document.body.scrollWidth, 0);");
                }
            } else {
                ObjectAnimator animator = ObjectAnimator.ofInt(webView, "scrollX", webView.getScrollX(), 0);
                animator.setDuration(400);
                animator.start();
            }
        }
    }

    /**
     * Picks the layout from the read mode. The progress bar is hidden as soon as the HTML is
     * handed to the WebView, not when the images finish loading.
     */
    private void renderChapter() {
        if (MangaUtils.getReadMode(this) == 0) {
            loadVerticalHtml();
        } else {
            loadHorizontalHtml();
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the vertical reader page: full-width images stacked with small gaps, a loading GIF
     * behind each one, a previous-chapter button above them and a next-chapter button below them.
     * Every tap, scroll and button in the page calls back through the bridge.
     */
    private void loadVerticalHtml() {
        String html = "<html><head>\n";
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
        // Clearing onerror before swapping in the placeholder stops an endless error loop if the
        // placeholder itself fails to load.
        html += "    function reloadImg(pThis) {\n";
        html += "        pThis.onerror = null;\n";
        html += "        pThis.src = 'file:///android_asset/placeholder.png';\n";
        html += "    }\n";
        html += "    function showBottom() {\n";
        html += "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
        html += "    }\n";
        // Holding a finger still for 500 ms starts a scroll of 1 pixel every 10 ms; touchend,
        // touchmove and touchcancel all stop it, so an ordinary drag never triggers it.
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
        // Each tap goes to showTool, which calls the bridge's showToolbar; the bridge tells single
        // taps from double taps. The next-chapter button is revealed only after onload, once the
        // images above it have loaded.
        html += "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";

        int c = 0;
        // The previous-chapter button appears only when a higher index exists, because higher
        // indexes are earlier chapters.
        if (chapterIndex < manga.chapters.size() - 1) {
            html += "<button type=\"button\" onClick=\"previousChap()\">&#8679;</button>\n";
        }

        for (MangaInfo.PageInfo page : pages) {
            c++;
            String url = page.url;
            String src;
            String fname = page.fileName;
            // A locally stored file wins over the remote URL. The source is escaped before it goes
            // into the double-quoted attribute, so a quote in a URL cannot end the attribute
            // early.
            String aPath = MangaUtils.findStoredFile(fname, MangaUtils.storagePath);

            if (aPath != null) {
                src = "file:///" + aPath;
            } else {
                src = url;
            }

            html += "<img id=\"img-" + c + "\" src=\"" + escapeHtmlAttribute(src) + "\" onerror=\"reloadImg(this)\">";
        }

        // The next-chapter button is only added for index 0 and above 1, that is when index is
        // greater than 0; it starts hidden and showBottom reveals it.
        if (chapterIndex > 0) {
            html += "<button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8681;</button>\n";
        }

        // A blank block ends the page so the last image can be scrolled clear of the bottom edge;
        // it is taller on tablets.
        if (MangaUtils.isTablet(this)) {
            html += "<div style='display:block;height:90px'></div>";
        } else {
            html += "<div style='display:block;height:50px'></div>";
        }

        html += "</body></html>";

        // The page is loaded with an empty base URL and history URL; images use absolute file,
        // asset or remote URLs, so nothing depends on the base.
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    /**
     * Builds the horizontal reader page: one table row with each image in its own cell and narrow
     * chapter buttons at both ends. Taps on the left or right third of the screen step between
     * cells. The first horizontal render ever also shows the guide overlay and stores the GUIDE
     * flag, so the guide appears only once.
     */
    private void loadHorizontalHtml() {
        int c = 0;
        SharedPreferences shared = getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE);
        if (!shared.getBoolean("GUIDE", false)) {
            showGuide();
            shared.edit().putBoolean("GUIDE", true).apply();
        }

        String html = "<html><head>\n";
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
        // From Android 4.4 on, cells are one viewport tall. Older versions get a fixed CSS pixel
        // height: the WebView height divided by density, or, before layout, the screen height
        // minus the status bar. For example, with a height of 1920 pixels, a status bar of 72 and
        // a density of 3, the height is (1920 - 72) / 3 = 616.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            html += "    height: 100vh;\n";
        } else {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int webHeight = (int) (webView.getHeight() / dm.density);
            int statusBarHeight = 24;
            int statusBarHeightResId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (statusBarHeightResId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightResId);
            }
            if (webHeight == 0) {
                webHeight = (int) ((dm.heightPixels - statusBarHeight) / dm.density);
            }
            html += "    height: " + webHeight + "px;\n";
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
        // Finds the first cell starting more than 10 pixels right of the scroll position. A tap in
        // the right third scrolls to that cell; a tap in the left third scrolls to the current
        // cell's start, or to the one before it when already aligned. For cells at 0, 1000 and
        // 2000 with scrollLeft 1000, a right tap goes to 2000 and a left tap to 0. Middle taps, or
        // no cell further right, show the toolbar.
        html += "    function showTool() {\n";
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
        html += "<table><tr>\n";

        // As in the vertical page, the previous-chapter cell comes first and exists only when a
        // higher index exists, and the hidden next-chapter cell comes last and exists only above
        // index 0.
        if (chapterIndex < manga.chapters.size() - 1) {
            String pat = "<td style='width:8vw'><button type=\"button\" onClick=\"previousChap()\">&#8678;</button></td>\n";
            html += pat;
        }

        for (MangaInfo.PageInfo page : pages) {
            c++;

            String url = page.url;
            String src;
            String fname = page.fileName;
            String aPath = MangaUtils.findStoredFile(fname, MangaUtils.storagePath);

            if (aPath != null) {
                src = "file:///" + aPath;
            } else {
                src = url;
            }

            html += "<td>\n";
            html += "<img id='img-" + c + "' src=\"" + escapeHtmlAttribute(src) + "\" onerror=\"reloadImg(this)\">";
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
     * An empty transparent page whose only script sends taps to the toolbar. It is loaded at
     * startup and before each chapter switch, so old images disappear while the new chapter loads.
     */
    private void loadBlankPage() {
        String html = "<html><head>\n";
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

    /**
     * Escapes the five characters that can break or end an HTML attribute; for example, a&b"c
     * becomes a&amp;b&quot;c. String.valueOf turns a null input into the text "null" rather than
     * throwing.
     */
    private static String escapeHtmlAttribute(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Stops refresh and hides the banner. The close button is hidden even when there is no ad
     * view.
     */
    public void hideAdView(View view) {
        if (adView != null) {
            adView.setAutorefreshEnabled(false);
            adView.setVisibility(View.GONE);
        }
        closeAdButton.setVisibility(View.GONE);
    }

    /**
     * Called with null on every chapter switch, so a banner the reader closed comes back on the
     * next chapter; with ads removed, adView is null and nothing changes.
     */
    public void showAdView(View view) {
        if (adView != null) {
            adView.setAutorefreshEnabled(true);
            adView.setVisibility(View.VISIBLE);
            closeAdButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shown from loadHorizontalHtml the first time horizontal mode renders; hideGuide dismisses
     * it.
     */
    public void showGuide() {
        LinearLayout guideLayout = (LinearLayout) findViewById(R.id.guide);
        guideLayout.setVisibility(View.VISIBLE);
    }

    public void hideGuide(View view) {
        LinearLayout guideLayout = (LinearLayout) findViewById(R.id.guide);
        guideLayout.setVisibility(View.GONE);
    }

    /**
     * Animates the top bar and each side control back to zero offset over 500 ms, the reverse of
     * hideToolbar; the flag is set at once, before the animation ends.
     */
    private void showToolbarAnimated() {
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(toolbar, "translationY", 0);
        animator1.setDuration(500);
        animator1.start();

        ObjectAnimator animator2 = ObjectAnimator.ofFloat(lockButton, "translationX", 0);
        animator2.setDuration(500);
        animator2.start();

        ObjectAnimator animator3 = ObjectAnimator.ofFloat(readModeButton, "translationX", 0);
        animator3.setDuration(500);
        animator3.start();

        ObjectAnimator animator4 = ObjectAnimator.ofFloat(refreshButton, "translationX", 0);
        animator4.setDuration(500);
        animator4.start();

        ObjectAnimator animator5 = ObjectAnimator.ofFloat(autoScrollButton, "translationX", 0);
        animator5.setDuration(500);
        animator5.start();

        ObjectAnimator animator6 = ObjectAnimator.ofFloat(gotoTopButton, "translationX", 0);
        animator6.setDuration(500);
        animator6.start();

        ObjectAnimator animator7 = ObjectAnimator.ofFloat(speedSlider, "translationX", 0);
        animator7.setDuration(500);
        animator7.start();

        toolbarVisible = true;
    }

    /**
     * Slides the top bar up by its own height and each side control right by its own width over
     * 500 ms.
     */
    private void hideToolbar() {
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(toolbar, "translationY", -toolbar.getHeight());
        animator1.setDuration(500);
        animator1.start();

        ObjectAnimator animator2 = ObjectAnimator.ofFloat(lockButton, "translationX", lockButton.getWidth());
        animator2.setDuration(500);
        animator2.start();

        ObjectAnimator animator3 = ObjectAnimator.ofFloat(readModeButton, "translationX", readModeButton.getWidth());
        animator3.setDuration(500);
        animator3.start();

        ObjectAnimator animator4 = ObjectAnimator.ofFloat(refreshButton, "translationX", refreshButton.getWidth());
        animator4.setDuration(500);
        animator4.start();

        ObjectAnimator animator5 = ObjectAnimator.ofFloat(autoScrollButton, "translationX", autoScrollButton.getWidth());
        animator5.setDuration(500);
        animator5.start();

        ObjectAnimator animator6 = ObjectAnimator.ofFloat(gotoTopButton, "translationX", gotoTopButton.getWidth());
        animator6.setDuration(500);
        animator6.start();

        ObjectAnimator animator7 = ObjectAnimator.ofFloat(speedSlider, "translationX", speedSlider.getWidth());
        animator7.setDuration(500);
        animator7.start();

        toolbarVisible = false;
    }

    /**
     * Methods called from page script run on a WebView background thread, not the UI thread, so UI
     * work is posted through runOnUiThread or the tap handler.
     */
    public class WebJsBridge {
        /**
         * True while a first tap waits for a possible second tap, not whether the toolbar is
         * visible; both the toggle task and showToolbar read and clear it under the bridge's
         * monitor.
         */
        private Boolean toolbarShown = false;
        // Runs when no second tap follows within the double-tap window: toggles the toolbar.
        Runnable toggleToolbarTask = new Runnable() {
            public void run() {
                // Uses the same monitor as the synchronized showToolbar, so a second tap that
                // arrives at the same moment cannot both cancel the zoom and toggle the toolbar.
                // If the second tap already cleared the flag, nothing happens.
                synchronized (WebJsBridge.this) {
                    if (!toolbarShown) {
                        return;
                    }
                    toolbarShown = false;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!toolbarVisible) {
                            showToolbarAnimated();
                            handler.removeCallbacks(hideToolbarTask);
                            handler.postDelayed(hideToolbarTask, hideDelay);
                        } else {
                            hideToolbar();
                            handler.removeCallbacks(hideToolbarTask);
                        }
                    }
                });
            }
        };
        /**
         * Created along with the bridge in initViews on the UI thread, so the delayed toggle runs
         * on the main looper.
         */
        private Handler tapHandler = new Handler();
        private Context context;

        WebJsBridge(Context context) {
            this.context = context;
        }

        /**
         * Moves one step toward index 0, since lower indexes are later chapters, and does nothing
         * at 0. It blanks the page, shows the new title, reloads, scrolls to the top and brings
         * the banner back.
         */
        @JavascriptInterface
        public void nextChapter() {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (chapterIndex > 0) {
                        chapterIndex -= 1;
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
         * Moves one step toward the highest index, since higher indexes are earlier chapters, and
         * stops at the last entry; otherwise it follows the same steps as nextChapter.
         */
        @JavascriptInterface
        public void previousChapter() {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (chapterIndex < manga.chapters.size() - 1) {
                        chapterIndex += 1;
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
         * Tells single from double taps: the first call sets the flag and schedules the toggle for
         * 200 ms later, and a second call within that window cancels it and zooms instead. zoomOut
         * returns true when it could zoom, so a zoomed page gets five more steps out and an
         * unzoomed page gets two steps in.
         */
        @JavascriptInterface
        public synchronized void showToolbar() {
            if (toolbarShown) {
                tapHandler.removeCallbacks(toggleToolbarTask);
                toolbarShown = false;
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
                toolbarShown = true;
                tapHandler.postDelayed(toggleToolbarTask, 200);
            }
        }

        @JavascriptInterface
        public void scrollWebTo(int x, int y) {
            webView.scrollTo(x, y);
        }

        @JavascriptInterface
        public void onScroll() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (MangaUtils.getReadMode(getApplicationContext()) == 0) {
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

    /**
     * Raw AsyncTask: onPreExecute empties pages on the UI thread, doInBackground scrapes page URLs
     * into loadedPages, and onPostExecute passes the result to savePages on the UI thread.
     */
    private class PageLoadTask extends AsyncTask {
        private List<MangaInfo.PageInfo> loadedPages;
        /**
         * With an unbounded queue a ThreadPoolExecutor never grows past its core size, so at most
         * 5 sub-page fetches run at once. This pool is used only by the first scraping branch.
         */
        ThreadPoolExecutor executor = new ThreadPoolExecutor(5, Integer.MAX_VALUE, 2, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
        /**
         * Denominator of the page counter; written on the task thread and read inside UI
         * runnables.
         */
        int pageCount = 0;

        @Override
        protected Object doInBackground(Object[] params) {
            // loadChapter passes a String array as the whole varargs array, so the raw Object
            // array here is that String array and the cast holds.
            return loadPages((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            savePages((List<MangaInfo.PageInfo>) result);
        }

        @Override
        protected void onPreExecute() {
            pages.clear();
            // A synchronized list is needed because several pool threads add pages at the same
            // time.
            loadedPages = Collections.synchronizedList(new ArrayList<MangaInfo.PageInfo>());
        }

        /**
         * Returns the page list for the chapter URL. URLs starting with one specific host take the
         * second branch, and all others take the first. Each branch has a fallback that fetches
         * pages one by one. Any exception is printed, and whatever was collected up to that point
         * is returned.
         */
        protected List<MangaInfo.PageInfo> loadPages(String... urls) {
            try {
                String pageURL = urls[0];
                if (!pageURL.startsWith("http://mangafox.me")) {
                    // Rewrites the chapter URL into an all-pages form: the suffix "-10-1.html"
                    // becomes "-all.html" and the host pattern is swapped. The URL is then
                    // decoded, characters outside hyphen, space, colon, slash, dot and word
                    // characters are dropped, and spaces are removed.
                    String allPagesURL = Uri.decode(pageURL.replace("-10-1.html", "-all.html")
                            .replaceFirst(".*ninemanga\\.com/chapter/", "http://m.taadd.com/chapter/"))
                            .replaceAll("[^- :/\\.\\w\\d]+", "").replaceAll(" ", "");
                    PageFetcher pageFetcher = new PageFetcher(allPagesURL);
                    Document doc = pageFetcher.fetchDocument(false);
                    Elements pics = doc.body().getElementsByAttributeValue("id", "image");
                    pageCount = pics.size();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pageNum.setText(loadedPages.size() + "/" + pageCount);
                        }
                    });
                    String lastUrl = "";
                    int b = 1;
                    for (Element pic : pics) {
                        // Files are named manga/chapter/N.jpg with the same character filter used
                        // for deletion; N counts only the accepted images, so filtered ones leave
                        // no gaps.
                        String fname = manga.title + "/" + manga.chapters.get(chapterIndex).title + "/" + b + ".jpg";
                        fname = fname.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
                        String url = pic.attr("src");
                        MangaInfo.PageInfo pageInfo = new MangaInfo.PageInfo();
                        pageInfo.fileName = fname;
                        pageInfo.url = url;
                        pageInfo.index = b;
                        if (!MangaUtils.passesExcludeFilter(url)) {
                            continue;
                        }
                        loadedPages.add(pageInfo);
                        b++;
                        if (!MangaUtils.passesExcludeFilter(url)) {
                            loadedPages.clear();
                            break;
                        }
                        // Two identical consecutive URLs discard the whole list, which sends
                        // control to the per-page fallback below.
                        if (lastUrl.equalsIgnoreCase(url)) {
                            loadedPages.clear();
                            break;
                        }
                        lastUrl = url;
                    }
                    // The list is also dropped when the last URL is not a valid image URL, so a
                    // page of non-image links falls back as well.
                    if (!lastUrl.isEmpty() && !MangaUtils.isValidImageUrl(lastUrl)) {
                        loadedPages.clear();
                    }
                    if (loadedPages.size() == 0) {
                        final String chapterURL = urls[0];
                        pageFetcher = new PageFetcher(chapterURL);
                        doc = pageFetcher.fetchDocument(true);
                        final Element firstPageBody = doc.body();
                        // Fallback: the option count of the page selector is the number of
                        // sub-pages to fetch. The total shown comes from the download text after "
                        // of " or " / ", so "Page 1 of 45" gives 45. Text that is not a number is
                        // printed and leaves pageCount unchanged.
                        int optionCount = firstPageBody.getElementById("page").getElementsByTag("option").size();
                        final String totalPages = firstPageBody.getElementsByClass("pic_download").first().ownText()
                                .replaceAll(".* of ", "").replaceAll(".* / ", "");
                        try {
                            pageCount = Integer.valueOf(totalPages);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pageNum.setText(loadedPages.size() + "/" + pageCount);
                            }
                        });
                        for (int b2 = 1; b2 <= optionCount; b2++) {
                            // Replaces every digits-plus-".html" run in the chapter URL with the
                            // sub-page number; for example, ".../7.html" with sub-page 3 becomes
                            // ".../3.html".
                            final String loopPN = chapterURL.replaceAll("\\d+\\.html", "") + b2 + ".html";
                            final int finalLoopPage = b2;
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Sub-page 1 reuses the body already fetched; the other
                                        // sub-pages are fetched inside the loop.
                                        Elements picBoxes = firstPageBody.getElementsByClass("pic_box");
                                        // Up to three fetch methods are tried until the page yields a valid image list.
                                        int attempt = 0;
                                        while (attempt < 3) {
                                            ArrayList<MangaInfo.PageInfo> list = new ArrayList<MangaInfo.PageInfo>();
                                            if (finalLoopPage > 1) {
                                                // For sub-pages after the first, the attempt number
                                                // picks the fetch method: 0 is a parsed document, 1
                                                // is raw HTML parsed with Jsoup, and 2 is a plain
                                                // document.
                                                picBoxes = (attempt == 0
                                                        ? new PageFetcher(loopPN).fetchDocument(true)
                                                        : attempt == 1
                                                        ? Jsoup.parse(new PageFetcher(loopPN).fetchHtml(false))
                                                        : new PageFetcher(loopPN).fetchDocumentPlain()).body()
                                                        .getElementsByClass("pic_box");
                                            }
                                            // Each sub-page holds up to ten images, so numbering
                                            // starts at (page - 1) * 10 + 1; sub-page 3 starts at
                                            // 21.
                                            int index = (finalLoopPage - 1) * 10 + 1;
                                            String previousUrl = "";
                                            for (Element picBox : picBoxes) {
                                                String fname = manga.title + "/" + manga.chapters.get(chapterIndex).title + "/" + index + ".jpg";
                                                fname = fname.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
                                                String url = picBox.getElementsByTag("img").first().attr("src");
                                                MangaInfo.PageInfo pageInfo = new MangaInfo.PageInfo();
                                                pageInfo.fileName = fname;
                                                pageInfo.url = url;
                                                pageInfo.index = index;
                                                if (!MangaUtils.passesExcludeFilter(url)) {
                                                    list.clear();
                                                    break;
                                                }
                                                if (previousUrl.equalsIgnoreCase(url)) {
                                                    list.clear();
                                                    break;
                                                }
                                                list.add(pageInfo);
                                                previousUrl = url;
                                                index++;
                                            }
                                            // A list is accepted only when its last URL is a valid
                                            // image URL, and setting attempt to 3 ends the loop.
                                            // Otherwise the next attempt runs, and sub-page 1 is
                                            // fetched again with the method for the new attempt
                                            // number. After three failures the sub-page adds
                                            // nothing.
                                            if (!previousUrl.isEmpty() && MangaUtils.isValidImageUrl(previousUrl)) {
                                                loadedPages.addAll(list);
                                                attempt = 3;
                                            } else {
                                                attempt++;
                                                picBoxes = finalLoopPage == 1
                                                        ? (attempt == 0
                                                        ? new PageFetcher(loopPN).fetchDocument(true)
                                                        : attempt == 1
                                                        ? Jsoup.parse(new PageFetcher(loopPN).fetchHtml(false))
                                                        : new PageFetcher(loopPN).fetchDocumentPlain()).body()
                                                        .getElementsByClass("pic_box")
                                                        : picBoxes;
                                            }
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The counter here uses the total from the download
                                                // text, not pageCount.
                                                pageNum.setText(loadedPages.size() + "/" + totalPages);
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        // shutdown stops new tasks from being accepted, and the wait blocks the
                        // task thread for up to three minutes until the queued fetches finish.
                        executor.shutdown();
                        executor.awaitTermination(3, TimeUnit.MINUTES);
                    }
                } else {
                    // Second branch: rewrites the host and the "/manga/" path segment to a roll
                    // view that shows every image in one page. Image URLs are read from the
                    // data-original attribute, and escaped ampersands are turned back into plain
                    // ones.
                    pageURL = pageURL.replace("http://mangafox.me/", "http://m.mangafox.me/").replace("/manga/", "/roll_manga/");
                    PageFetcher pageFetcher = new PageFetcher(pageURL);
                    Document doc = pageFetcher.fetchDocument(true);
                    Element body = doc.body();
                    Element alsoInfo = body.getElementById("viewer");
                    if (alsoInfo != null) {
                        Elements pics = alsoInfo.getElementsByTag("img");
                        pageCount = pics.size();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pageNum.setText(loadedPages.size() + "/" + pageCount);
                            }
                        });
                        int b = 1;
                        for (Element pic : pics) {
                            String fname = manga.title + "/" + manga.chapters.get(chapterIndex).title + "/" + b + ".jpg";
                            fname = fname.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
                            String url = pic.attr("data-original");
                            url = url.replace("&amp;", "&");
                            MangaInfo.PageInfo pageInfo = new MangaInfo.PageInfo();
                            pageInfo.fileName = fname;
                            pageInfo.url = url;
                            pageInfo.index = b;
                            // Filtered images are skipped without advancing the number, as in the
                            // first branch.
                            if (MangaUtils.passesExcludeFilter(url)) {
                                loadedPages.add(pageInfo);
                                b++;
                            }
                        }
                    }
                    // When the roll view is missing or empty, the page count becomes the largest
                    // numeric option in the first element with class "m"; options "1", "2" and
                    // "Next" give 2.
                    if (alsoInfo == null || pageCount == 0) {
                        pageURL = urls[0];
                        pageFetcher = new PageFetcher(pageURL);
                        doc = pageFetcher.fetchDocument(true);
                        final Element firstPageBody = doc.body();
                        Element pageSelect = firstPageBody.getElementsByClass("m").first();
                        if (pageSelect != null) {
                            Elements options = pageSelect.getElementsByTag("option");
                            for (Element option : options) {
                                String pageNo = option.text();
                                if (StringUtil.isNumeric(pageNo)) {
                                    int i = Integer.parseInt(pageNo);
                                    if (pageCount < i) {
                                        pageCount = i;
                                    }
                                }
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pageNum.setText(loadedPages.size() + "/" + pageCount);
                            }
                        });
                        // Each page of this layout shows two images, so every second page is fetched.
                        ThreadPoolExecutor executor = new ThreadPoolExecutor(2, Integer.MAX_VALUE, 2, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
                        // Tasks start at pages 1, 3, 5 and so on. Each stores the image with id
                        // "image" as page b and the last img on the page as page b + 1, when b + 1
                        // is within pageCount. With pageCount 5, the task at page 5 stores only
                        // page 5.
                        for (int b = 1; b <= pageCount; b += 2) {
                            final String loopPN = pageURL.replaceAll("\\d+\\.html", "") + b + ".html";
                            final int finalLoopPage = b;
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Page 1 reuses the body already fetched; later pages are
                                        // fetched inside the task.
                                        Element thisbody = firstPageBody;
                                        if (finalLoopPage > 1) {
                                            PageFetcher pageFetcher = new PageFetcher(loopPN);
                                            Document doc = pageFetcher.fetchDocument(false);
                                            thisbody = doc.body();
                                        }
                                        String fname;
                                        String url;
                                        Element second = thisbody.getElementById("image");
                                        fname = manga.title + "/" + manga.chapters.get(chapterIndex).title + "/" + finalLoopPage + ".jpg";
                                        fname = fname.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
                                        url = second.attr("src");
                                        MangaInfo.PageInfo pageInfo = new MangaInfo.PageInfo();
                                        pageInfo.fileName = fname;
                                        pageInfo.url = url;
                                        pageInfo.index = finalLoopPage;
                                        loadedPages.add(pageInfo);
                                        if ((finalLoopPage + 1) <= pageCount) {
                                            second = thisbody.getElementsByTag("img").last();
                                            fname = manga.title + "/" + manga.chapters.get(chapterIndex).title + "/" + (finalLoopPage + 1) + ".jpg";
                                            fname = fname.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
                                            url = second.attr("src");
                                            pageInfo = new MangaInfo.PageInfo();
                                            pageInfo.fileName = fname;
                                            pageInfo.url = url;
                                            pageInfo.index = finalLoopPage + 1;
                                            loadedPages.add(pageInfo);
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                pageNum.setText(loadedPages.size() + "/" + pageCount);
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        executor.shutdown();
                        // Waits up to two minutes for the per-page tasks on this branch's own pool
                        // before returning.
                        executor.awaitTermination(2, TimeUnit.MINUTES);
                    }
                    // body is the roll-view page. When nothing was found and that page carries an
                    // "alsotitle" element, the reader is told the title is unavailable in their
                    // region.
                    if (loadedPages.size() == 0 && body.getElementsByClass("alsotitle").first() != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "This manga has been licensed, it is not available in your country.\nPlease use VPN app to view it.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return loadedPages;
        }

        /**
         * Runs on the UI thread. The pages arrive in whatever order the pool threads finished, so
         * they are sorted by index; for example, indexes 21, 1, 11 become 1, 11, 21. The sorted
         * list is written into a freshly loaded copy of the stored manga, then the counter is
         * updated and the chapter rendered.
         */
        protected void savePages(List<MangaInfo.PageInfo> result) {
            pages.addAll(result);
            Comparator<MangaInfo.PageInfo> comparator = new Comparator<MangaInfo.PageInfo>() {
                @Override
                public int compare(MangaInfo.PageInfo lhs, MangaInfo.PageInfo rhs) {
                    // Subtracting is safe here because page indexes are small positive counts and
                    // cannot overflow.
                    return lhs.index - rhs.index;
                }
            };
            Collections.sort(pages, comparator);
            MangaInfo localManga = MangaStore.loadManga(manga.title);
            localManga.chapters.get(chapterIndex).pages = pages;
            MangaStore.saveManga(localManga);

            pageNum.setText(pages.size() + "/" + pageCount);
            renderChapter();
        }
    }
}
