/*
 * Shows one chapter of a manga in a WebView, using HTML built here from the chapter's page list,
 * either as a vertical strip of images or as one horizontal row of cells. onCreate binds the views
 * and loads a blank page. loadChapter then runs, after the storage permission where one is needed:
 * it marks the chapter read, fetches the page list with PageLoader when the list holds at most one
 * entry, and hands the list to loadPages, which picks a builder by read mode. Page scripts call
 * back through JsBridge for chapter changes, taps and scrolls, while a shared Handler runs the
 * auto-scroll and toolbar-hide tasks. Both the static manga and the copy kept by MangaStorage are
 * updated, and each load–modify–save of the stored copy runs under the class lock.
 */
package com.quavilia.turkish.activity;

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
import com.quavilia.turkish.common.AppSettings;
import com.quavilia.turkish.common.ButtonTouchListener;
import com.quavilia.turkish.common.Manga;
import com.quavilia.turkish.common.MangaStorage;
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
    private LinearLayout toolbarLayout;
    private ImageButton lockButton;
    private ImageButton readModeButton;
    private ImageButton refreshButton;
    private ImageButton autoScrollButton;
    private ImageButton gotoTopButton;
    private ImageButton backButton;
    private ImageButton closeAdButton;
    private TextView chapterNameView;
    private TextView pageNumView;
    private ProgressBar progressBar;
    private MoPubView adView;
    private RangeSliderView speedSlider;

    /**
     * Milliseconds the toolbar stays up after the last interaction before hideToolbarTask hides
     * it; also the delay used right after a chapter loads.
     */
    private int scrollDelay = 5000;
    /**
     * Created on the main thread when the activity is constructed, so every task posted here runs
     * on the UI thread; onDestroy clears all of them at once.
     */
    private Handler handler = new Handler();
    /**
     * Tracks the last show or hide call rather than the views' real translation; hideToolbarTask
     * and the tap toggle read it to pick the direction to animate.
     */
    private boolean toolbarVisible = true;
    /**
     * Position in manga.chapters of the chapter on screen; nextChapter lowers it and
     * previousChapter raises it, each kept within 0 to size - 1.
     */
    private int chapterIndex = 0;
    /**
     * False until the WebView finishes its first load; once set, it stays true for the life of the
     * activity.
     */
    private boolean pageLoaded = false;
    /**
     * Scroll offsets stored as fractions of content height, set by refreshData or restoreState and
     * consumed, then reset to zero, in onPageFinished.
     */
    private float scrollRatioX = 0f;
    private float scrollRatioY = 0f;

    /**
     * Static, so it outlives this instance while the process lives; onCreate reloads it from the
     * saved bundle only when it is null.
     */
    public static Manga manga;
    /**
     * Points at the very list held by the current chapter inside manga, not a copy, so clearing or
     * filling it changes that chapter too; PageLoader compares identities against it to detect a
     * chapter switch.
     */
    private List<Manga.PageInfo> pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored source name is lowercased before AppExecutors.setSource gets it; a missing
        // key yields an empty name.
        SharedPreferences rootInfo = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        String sourceName = rootInfo.getString("MANGA-SOURCE", "");
        AppExecutors.setSource(this, sourceName.toLowerCase());

        // Set again in onResume, so AppSettings points back at this instance after the user
        // returns from another screen.
        AppSettings.currentActivity = this;

        setContentView(R.layout.activity_chapter);

        // Must run before anything below touches webView or the buttons; it also loads the blank
        // page that the first onPageFinished call skips.
        bindViews();

        // While the process lives, manga still holds the instance opened from the previous screen;
        // only a null reference is rebuilt from the bundle.
        if (manga == null) {
            restoreState(savedInstanceState);
        }

        // With ads enabled, the banner gets the tablet or phone ad unit id and starts loading;
        // otherwise the banner and its close button are removed from layout.
        if(!AppSettings.adsRemoved) {
            adView = (MoPubView) findViewById(R.id.adView);
            if(AppSettings.isTablet(this)) {
                adView.setAdUnitId(AppSettings.tabletAdUnitId);
            } else {
                adView.setAdUnitId(AppSettings.phoneAdUnitId);
            }
            adView.loadAd();
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
            findViewById(R.id.btnClose).setVisibility(View.GONE);
        }

        // A saved bundle takes priority over the launch intent, so recreation returns to the
        // chapter the reader moved to rather than the one first opened; both sources default to 0.
        chapterIndex = savedInstanceState != null ? savedInstanceState.getInt("iPosChapter", 0) : getIntent().getIntExtra("iPosChapter", 0);

        webView.setBackgroundColor(0x00000000);
        // Read mode 0 is the vertical strip and any other value is the horizontal row;
        // gotoTopButton's rotation doubles as the direction flag that gotoTop reads, with 180 in
        // mode 0 and 90 otherwise meaning jump to the end.
        if(AppSettings.getReadMode(this) == 0) {
            readModeButton.setImageResource(R.drawable.top_bottom);
            gotoTopButton.setRotation(180f);
        } else {
            readModeButton.setImageResource(R.drawable.left_right);
            gotoTopButton.setRotation(90f);
        }

        // On API 23 and later the chapter load waits for the runtime storage permission, using
        // request code 1, which onRequestPermissionsResult matches; on older versions loading
        // starts at once.
        if (Build.VERSION.SDK_INT >= 23 &&
                android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    1);
        } else {
            loadChapter();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, as happens when the request is interrupted, counts
                // as a denial, so only the toast appears and no chapter is loaded.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadChapter();
                } else {
                    Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The whole Manga is saved as a Serializable together with the static paths and the ad
        // flag, because restoreState rebuilds those AppSettings statics along with manga.
        savedInstanceState.putSerializable("MangaInfo", manga);
        savedInstanceState.putString("COVER_PATH", AppSettings.coverPath);
        savedInstanceState.putString("STORE_PATH", AppSettings.downloadPath);
        // Both offsets are divided by content height; for example scrollY 1500 with content height
        // 6000 stores 0.25, which onPageFinished turns back into pixels.
        savedInstanceState.putFloat("ScrollPosX", (float) webView.getScrollX() / webView.getContentHeight());
        savedInstanceState.putFloat("ScrollPosY", (float) webView.getScrollY() / webView.getContentHeight());
        savedInstanceState.putBoolean("DisableAds", AppSettings.adsRemoved);
        savedInstanceState.putInt("iPosChapter", chapterIndex);
    }

    /**
     * Does nothing for a null bundle; otherwise it overwrites the static manga and several
     * AppSettings statics, which is why onCreate calls it only when manga is null.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            manga = (Manga) savedInstanceState.getSerializable("MangaInfo");
            AppSettings.coverPath = savedInstanceState.getString("COVER_PATH");
            AppSettings.downloadPath = savedInstanceState.getString("STORE_PATH");
            scrollRatioX = savedInstanceState.getFloat("ScrollPosX", 0f);
            scrollRatioY = savedInstanceState.getFloat("ScrollPosY", 0f);
            AppSettings.adsRemoved = savedInstanceState.getBoolean("DisableAds", false);
            chapterIndex = savedInstanceState.getInt("iPosChapter", 0);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // pauseTimers is process-wide for WebViews, as the platform defines it, and onResume
        // resumes them; ad auto-refresh is paused and resumed in step.
        webView.pauseTimers();
        if(adView != null) adView.setAutorefreshEnabled(false);
    }

    @Override
    protected void onResume() {
        AppSettings.currentActivity = this;

        super.onResume();
        webView.resumeTimers();
        if(adView != null) adView.setAutorefreshEnabled(true);

        // Reapplies the stored orientation each time the screen returns, since lockScreen may have
        // changed it.
        setRequestedOrientation(AppSettings.getOrientation(this));
    }

    /**
     * Runs on the UI thread with chapterIndex already set to a valid entry of manga.chapters; it
     * serves both the first load and the chapter switches coming from JsBridge.
     */
    private void loadChapter() {
        progressBar.setVisibility(View.VISIBLE);

        Manga.ChapterInfo chapter = manga.chapters.get(chapterIndex);
        String chapterName = chapter.name;
        chapterNameView.setText(chapterName);

        // pages now refers to the chapter's own list object, so later changes through pages show
        // up in manga directly.
        pages = manga.chapters.get(chapterIndex).pages;

        AppSettings.setupActivity(this);
        chapter.read = true;
        // Read state goes to the stored copy as well as the in-memory one; the same class lock is
        // taken by the auto-delete thread and PageLoader, so their load–modify–save steps do not
        // interleave.
        synchronized (ChapterActivity.class) {
            Manga m = MangaStorage.load(manga.title);
            m.chapters.get(chapterIndex).read = true;
            MangaStorage.save(m);
        }

        // Runs on a plain background thread because deleting folders and sizing a directory touch
        // the disk; every failure is only logged.
        if(AppSettings.isAutoDelete(this)) {
            // Delete cached pages of the other read chapters and update the stored folder size
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        for(Manga.ChapterInfo chapter: manga.chapters) {
                            if(chapter.read) {
                                // Folders are matched by chapter name, ignoring case, so the
                                // chapter being opened keeps its files even though it is now
                                // marked read.
                                if(!chapter.name.equalsIgnoreCase(manga.chapters.get(chapterIndex).name)) {
                                    // The whole path, including downloadPath, goes through the
                                    // same character filter that fetchPages applies to cache
                                    // paths, so the names match; for example title "A B" and
                                    // chapter "Ch 1" end in /AB/Ch1.
                                    String mngFolder = (AppSettings.downloadPath + "/" + manga.title+"/"+chapter.name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                                    File cacheFile = new File(mngFolder);

                                    try {
                                        FileUtils.deleteDirectory(cacheFile);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // The size is measured after the deletions, so storageSize reflects what
                        // remains; a missing folder counts as 0 bytes before
                        // byteCountToDisplaySize formats it, and an exception leaves folderSize
                        // empty.
                        String folder = AppSettings.downloadPath + "/" + manga.title;
                        String folderSize = "";

                        try {
                            folder = folder.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                            File folderPath = new File(folder);
                            long size = 0;
                            if (folderPath.exists()) size = FileUtils.sizeOfDirectory(folderPath);
                            folderSize = FileUtils.byteCountToDisplaySize(size);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        synchronized (ChapterActivity.class) {
                            Manga manga = MangaStorage.load(ChapterActivity.manga.title); // the stored copy: the detail screen's rows show ChapterActivity.manga
                            // Only the stored copy has its counters and page lists reset, so the
                            // in-memory chapters keep their pages for the rest of this session.
                            for(Manga.ChapterInfo chapter: manga.chapters) {
                                if(chapter.read && !chapter.name.equalsIgnoreCase(manga.chapters.get(chapterIndex).name)) {
                                    chapter.downloadedCount = 0;
                                    chapter.totalPages = 0;
                                    chapter.pages.clear();
                                }
                            }
                            manga.storageSize = folderSize;
                            MangaStorage.save(manga);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        // Remembers the name of the last opened chapter under the manga title; each chapter switch
        // overwrites it.
        SharedPreferences sharedPreferences = getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(manga.title, manga.chapters.get(chapterIndex).name);
        editor.apply();

        // The label is set from the current list size and set again in onPagesLoaded once
        // PageLoader fills the list.
        pageNumView.setText(pages.size() + "/" + pages.size());

        progressBar.setVisibility(View.VISIBLE);

        // A chapter with zero or one stored page is treated as not yet listed and is fetched from
        // its url; PageLoader.onPreExecute clears the list first, so a single leftover entry is
        // dropped.
        if(pages.size() <= 1) {
            PageLoader pagesLoader = new PageLoader();
            String[] pageParams = new String[1];
            pageParams[0] = manga.chapters.get(chapterIndex).url;
            pagesLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageParams);
        } else {
            loadPages();
        }

        // Each chapter load brings the toolbar in and schedules hideToolbarTask scrollDelay ms
        // later, 5 s with the default value.
        showToolbar();
        handler.postDelayed(hideToolbarTask, scrollDelay);
    }

    /**
     * Besides finding views, it wires listeners, sets icons from AppSettings, configures the
     * WebView and its script bridge, and loads the blank page, so setContentView must have run
     * first.
     */
    private void bindViews() {
        webView = (WebView) findViewById(R.id.webView);
        toolbarLayout = (LinearLayout) findViewById(R.id.layoutToolbar);
        lockButton = (ImageButton) findViewById(R.id.btnLock);
        readModeButton = (ImageButton) findViewById(R.id.btnReadMode);
        refreshButton = (ImageButton) findViewById(R.id.btnRefresh);
        autoScrollButton = (ImageButton) findViewById(R.id.btnAutoScroll);
        gotoTopButton = (ImageButton) findViewById(R.id.btnGotoTop);
        chapterNameView = (TextView) findViewById(R.id.txtChapterName);
        pageNumView = (TextView) findViewById(R.id.txtPageNum);
        backButton = (ImageButton) findViewById(R.id.btnBack);
        closeAdButton = (ImageButton) findViewById(R.id.btnClose);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        speedSlider = (RangeSliderView) findViewById(R.id.sliderSpeed);

        // The slider index is zero-based while scrollSpeed is the pixel step: a stored speed of 2
        // puts the slider at index 2 and gives autoScrollTask a step of 3 px.
        scrollSpeed = AppSettings.getScrollSpeed(this) + 1;
        speedSlider.setInitialIndex(scrollSpeed - 1);
        speedSlider.setOnSlideListener(new RangeSliderView.OnSlideListener() {
            @Override
            public void onSlide(int index) {
                scrollSpeed = index + 1;
                AppSettings.setScrollSpeed(getBaseContext(), index);
                // Moving the slider counts as activity, so the hide timer restarts from zero.
                handler.removeCallbacks(hideToolbarTask);
                handler.postDelayed(hideToolbarTask, scrollDelay);
            }
        });

        backButton.setOnTouchListener(new ButtonTouchListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Either sensor-locked orientation shows the lock icon; any other value, plain
        // SCREEN_ORIENTATION_SENSOR included, shows the unlock icon.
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

        if(AppSettings.isAutoScroll(this)) {
            autoScrollButton.setImageResource(R.drawable.autoscroll_on);
            speedSlider.setVisibility(View.VISIBLE);
        } else {
            autoScrollButton.setImageResource(R.drawable.autoscroll_off);
            speedSlider.setVisibility(View.INVISIBLE);
        }

        // Auto-scroll applies only to the vertical strip, so in paged mode its button and slider
        // are hidden whatever the auto-scroll setting says.
        if(AppSettings.getReadMode(this) != 0) {
            autoScrollButton.setVisibility(View.INVISIBLE);
            speedSlider.setVisibility(View.INVISIBLE);
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom stays on through the built-in controls; this setting only decides whether the
        // on-screen zoom buttons appear.
        webSettings.setDisplayZoomControls(AppSettings.isZoomEnabled(this));
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        // A fixed desktop browser user agent is sent with every request this WebView makes.
        webSettings.setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36");

        webSettings.setSupportZoom(true);

        final JsBridge jsBridge = new JsBridge(this);
        // Exposed to page scripts as window.AndroidFunction; every generated page calls the bridge
        // under that name, so the name here and in the HTML must change together.
        webView.addJavascriptInterface(jsBridge, "AndroidFunction");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The first finished page is the blank placeholder page
                if(!pageLoaded) {
                    pageLoaded = true;
                } else {
                    // The restore runs 100 ms after this callback rather than inside it, and only
                    // when a saved ratio is positive.
                    if(scrollRatioX > 0 || scrollRatioY > 0) {
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // For example, a ratio of 0.25 with content height 8000 scrolls to
                                // y 2000; the ratios are zeroed before scrolling, so a later
                                // finished load does not apply them again.
                                int scrollX = (int)(scrollRatioX * webView.getContentHeight());
                                int scrollY = (int)(scrollRatioY * webView.getContentHeight());
                                scrollRatioX = 0f;
                                scrollRatioY = 0f;
                                webView.scrollTo(scrollX, scrollY);
                            }
                        }, 100);
                    }
                    // Only vertical mode with auto-scroll on restarts the task; removing any
                    // pending copy first keeps a single autoScrollTask chain, since two chains
                    // would each add scrollSpeed every 10 ms.
                    if(AppSettings.getReadMode(getApplicationContext()) == 0) {
                        if(AppSettings.isAutoScroll(getApplicationContext())) {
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

        // This placeholder load produces the first onPageFinished call, which the client above
        // ignores.
        loadBlankPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops autoScrollTask, hideToolbarTask and anything else queued on this handler, so none
        // of them touches the views after destruction.
        handler.removeCallbacksAndMessages(null);
        if(adView != null) adView.destroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Toggles between unlocked (SCREEN_ORIENTATION_SENSOR) and locked to the orientation the
     * screen has now, stores the choice in AppSettings, then applies it.
     */
    public void lockScreen(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);

        switch (AppSettings.getOrientation(this)) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                lockButton.setImageResource(R.drawable.unlock);
                AppSettings.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                lockButton.setImageResource(R.drawable.unlock);
                AppSettings.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            default:
                // When unlocked and held in portrait, it locks to SENSOR_PORTRAIT, which still
                // lets the device turn between the two portrait directions.
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                    AppSettings.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    AppSettings.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                lockButton.setImageResource(R.drawable.lock);
        }

        setRequestedOrientation(AppSettings.getOrientation(this));

        handler.removeCallbacks(hideToolbarTask);
        handler.postDelayed(hideToolbarTask, scrollDelay);
    }

    /**
     * Flips the stored read mode, updates the icons and the gotoTop direction, then rebuilds the
     * HTML for the new layout through loadPages.
     */
    public void changeMode(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);

        if(AppSettings.getReadMode(this) == 0) {
            AppSettings.setReadMode(this, 1);
            readModeButton.setImageResource(R.drawable.left_right);
            // Leaving vertical mode stops the auto-scroll chain, since the horizontal row has no
            // auto-scroll.
            handler.removeCallbacks(autoScrollTask);
            autoScrollButton.setVisibility(View.INVISIBLE);
            speedSlider.setVisibility(View.INVISIBLE);
            // The arrow's direction comes from the current offset compared with half the content
            // height: past the midpoint it points back (-90), otherwise toward the end (90).
            if(webView.getScrollX() > 0 && webView.getScrollX() > webView.getContentHeight() / 2) {
                gotoTopButton.setRotation(-90f);
            } else {
                gotoTopButton.setRotation(90f);
            }
        } else {
            AppSettings.setReadMode(this, 0);
            readModeButton.setImageResource(R.drawable.top_bottom);
            // Entering vertical mode only shows the button; if auto-scroll is on, onPageFinished
            // restarts the scroll chain once the rebuilt page loads.
            autoScrollButton.setVisibility(View.VISIBLE);
            if(webView.getScrollY() > 0 && webView.getScrollY() > webView.getContentHeight() / 2) {
                gotoTopButton.setRotation(0f);
            } else {
                gotoTopButton.setRotation(180f);
            }
        }

        loadPages();
    }

    /**
     * Saves the current position as ratios before rebuilding, so onPageFinished can put the reader
     * back; for example scrollY 3000 of 12000 stores 0.25.
     */
    public void refreshData(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);

        scrollRatioX = (float)webView.getScrollX() / webView.getContentHeight();
        scrollRatioY = (float)webView.getScrollY() / webView.getContentHeight();

        loadPages();
    }

    /**
     * Toggles the stored auto-scroll flag; switching it on starts the 10 ms scroll chain after 100
     * ms and restarts the toolbar hide timer.
     */
    public void autoAction(View view){
        YoYo.with(Techniques.Wave).duration(500).playOn(view);

        if(AppSettings.isAutoScroll(this)) {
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
            handler.postDelayed(autoScrollTask, 100);
            handler.removeCallbacks(hideToolbarTask);
            handler.postDelayed(hideToolbarTask, scrollDelay);
        }
    }

    /**
     * The arrow's rotation is the direction flag: in vertical mode, 180 or more jumps to the
     * bottom by script, otherwise scrollY glides back to 0; paged mode does the same sideways with
     * 90 as the threshold.
     */
    public void gotoTop(View view){
        YoYo.with(Techniques.Wave).duration(500).playOn(view);

        int type = AppSettings.getReadMode(this);
        webView.computeScroll();
        if(type == 0) {
            if(gotoTopButton.getRotation() >= 180f) {
                // evaluateJavascript exists from API 19; older versions run the same script
                // through a javascript: URL.
                if(Build.VERSION.SDK_INT >= 19) {
                    webView.evaluateJavascript("window.scrollTo(0, document.body.scrollHeight);", null);
                } else {
                    webView.loadUrl("javascript:window.scrollTo(0, document.body.scrollHeight);");
                }
            } else {
                // ObjectAnimator drives the WebView's scrollY property, giving a 400 ms glide back
                // to the top instead of a jump.
                ObjectAnimator animator = ObjectAnimator.ofInt(webView, "scrollY", new int[]{webView.getScrollY(), 0});
                animator.setDuration(400);
                animator.start();
            }
        } else {
            if(gotoTopButton.getRotation() >= 90f) {
                if(Build.VERSION.SDK_INT >= 19) {
                    webView.evaluateJavascript("window.scrollTo(document.body.scrollWidth, 0);", null);
                } else {
                    webView.loadUrl("javascript:window.scrollTo(document.body.scrollWidth, 0);");
                }
            } else {
                ObjectAnimator animator = ObjectAnimator.ofInt(webView, "scrollX", new int[]{webView.getScrollX(), 0});
                animator.setDuration(400);
                animator.start();
            }
        }
    }

    /**
     * Hands the HTML for the current pages to the WebView; the progress bar is hidden as soon as
     * the markup is loaded, while images keep loading inside the page behind their loading
     * background.
     */
    private void loadPages(){
        if(AppSettings.getReadMode(this) == 0) {
            buildScrollHtml();
        } else {
            buildPagedHtml();
        }

        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Lays the pages out as full-width images one below another, with chapter buttons above and
     * below; page scripts send taps, scrolls and button presses to JsBridge.
     */
    private void buildScrollHtml() {
        String html = "<html><head>\n";
        html += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        html += "<style>\n";
        html += " body {\n";
        html += "    background-color:transparent;\n";
        html += "    margin: 0;\n";
        html += "    padding: 0;\n";
        html += " }\n";
        html += " img {\n";
        // Each image shows the loading animation as its background until it draws, and the minimum
        // size keeps that background visible while the image is still empty.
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
        // Clearing onerror before the placeholder is swapped in prevents an endless error loop if
        // the placeholder also fails to load.
        html += "    function reloadImg(pThis) {\n";
        html += "        pThis.onerror = null;\n";
        html += "        pThis.src = 'file:///android_asset/placeholder.png';\n";
        html += "    }\n";
        html += "    function showBottom() {\n";
        html += "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
        html += "    }\n";
        // Holding a finger still for 500 ms starts a scroll of 1 px every 10 ms; lifting, moving
        // or cancelling the touch stops it.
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
        // Every tap on the body goes to JsBridge.showToolbar, which waits to see whether a second
        // tap follows; the body's onload fires only after all images have loaded.
        html += "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";

        // Chapters at higher indexes are reached with the top button and lower ones with the
        // bottom button, so each button is left out at its own end of the list.
        if(chapterIndex < manga.chapters.size() - 1) {
            html += "<button type=\"button\" onClick=\"previousChap()\">&#8679;</button>\n";
        }

        int index = 0;
        for(Manga.PageInfo page : pages) {
            index++;
            String url = page.url;
            // Apostrophes are percent-encoded first, then the whole URL is entity-escaped for the
            // double-quoted src attribute.
            url = url.replaceAll("'", "%27");
            // When AppSettings finds the page already saved under downloadPath, the local file
            // replaces the remote URL.
            String cachePath = AppSettings.getCachedFile(page.path, AppSettings.downloadPath);
            if(cachePath != null) url = "file:///" + cachePath;
            html += "<img id=\"img-" + index + "\" src=\"" + escapeAttribute(url) + "\" onerror=\"reloadImg(this)\">";
        }

        if(chapterIndex > 0) {
            // Stays hidden until onload calls showBottom, so it cannot be tapped before the pages
            // above it have loaded.
            html += "<button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8681;</button>\n";
        }

        // A blank block closes the page: 90px tall on tablets and 50px otherwise.
        if(AppSettings.isTablet(this)) {
            html += "<div style='display:block;height:90px'></div></body></html>";
        } else {
            html += "<div style='display:block;height:50px'></div></body></html>";
        }

        // Replacing the content triggers onPageFinished, and with it the scroll restore and the
        // auto-scroll restart.
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    /**
     * Lays the pages out as one table row scrolled sideways, with chapter buttons in narrow cells
     * at both ends; the very first build also shows the guide panel.
     */
    private void buildPagedHtml() {
        int index = 0;
        SharedPreferences sharedPreferences = getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE);
        // The GUIDE flag is saved right after the panel is shown, so the guide appears only on the
        // first paged build ever.
        boolean isGuided = sharedPreferences.getBoolean("GUIDE", false);
        if(!isGuided) {
            showGuide();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("GUIDE", true);
            editor.apply();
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
        // API 19 and later size the cells with 100vh; older WebViews get a pixel height computed
        // below.
        if(Build.VERSION.SDK_INT >= 19) {
            html += "    height: 100vh;\n";
        } else {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The WebView's height is converted to CSS pixels by dividing by density; before
            // layout it is 0, so screen height minus the status bar is used instead, for example
            // (1920 − 72) / 3 = 616.
            int maxHeight = (int)(webView.getHeight() / metrics.density);
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusBarHeight = 24;
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
            if(maxHeight == 0) maxHeight = (int)((metrics.heightPixels - statusBarHeight) / metrics.density);
            html += "    height: "+maxHeight+"px;\n";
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
        // Tap zones: the right third scrolls to the first cell starting more than 10px right of
        // the view, the left third steps back, and the middle third, or no such cell, opens the
        // toolbar. With cells at 0, 800 and 1600 and scrollLeft 800, right goes to 1600 and left
        // goes to 0, because 790 < 800; at scrollLeft 1000, left goes to 800.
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

        if(chapterIndex < manga.chapters.size() - 1) {
            // The previous-chapter cell gets id img-0 and a width of 8vw; showTool counts it as a
            // cell to stop on.
            html += "<td id='img-0' style='width:8vw'><button type=\"button\" onClick=\"previousChap()\">&#8678;</button></td>\n";
        }

        for(Manga.PageInfo page : pages) {
            index++;
            String url = page.url;
            url = url.replaceAll("'", "%27");
            String cachePath = AppSettings.getCachedFile(page.path, AppSettings.downloadPath);
            if(cachePath != null) url = "file:///" + cachePath;
            // Each page gets its own cell, numbered from 1 just as in the vertical layout.
            html += "<td id='img-" + index + "'>\n";
            html += "<img src=\"" + escapeAttribute(url) + "\" onerror=\"reloadImg(this)\">";
            html += "</td>\n";
        }

        if(chapterIndex > 0) {
            // The next-chapter cell takes the index after the last page.
            index++;
            html += "<td id='img-" + index + "' style='width:8vw'><button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8680;</button></td>\n";
        }

        html += "</tr></table>\n";
        html += "</body></html>";

        // Loading this markup triggers onPageFinished; only the scroll restore applies here, since
        // auto-scroll is limited to mode 0.
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    /**
     * & is replaced first, so the entities produced by the later replacements are not escaped
     * twice; for example a&b"c becomes a&amp;b&quot;c. Single quotes pass through unchanged.
     */
    private static String escapeAttribute(String value) {
        return value.replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    /**
     * An empty, transparent page whose only behaviour is sending taps to JsBridge; it is loaded at
     * startup and before each chapter switch, so the old pages disappear while the new list loads.
     */
    private void loadBlankPage(){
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Stops ad refresh while the banner is hidden; the close button is hidden even when ads were
     * removed and adView is null.
     */
    public void hideAdView(View view) {
        if(adView != null) {
            adView.setAutorefreshEnabled(false);
            adView.setVisibility(View.GONE);
        }
        closeAdButton.setVisibility(View.GONE);
    }

    /**
     * Runs on every chapter switch; with ads removed, adView stays null and nothing changes.
     */
    public void showAdView(View view) {
        if(adView != null) {
            adView.setAutorefreshEnabled(true);
            adView.setVisibility(View.VISIBLE);
            closeAdButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the guide panel visible; hideGuide removes it from layout again.
     */
    public void showGuide() {
        LinearLayout guidePan = (LinearLayout)findViewById(R.id.guide);
        guidePan.setVisibility(View.VISIBLE);
    }

    public void hideGuide(View view) {
        LinearLayout guidePan = (LinearLayout)findViewById(R.id.guide);
        guidePan.setVisibility(View.GONE);
    }

    /**
     * Slides the toolbar and the side controls back to their layout positions over 500 ms; the
     * targets are absolute, so calling it while they are already shown changes nothing visible.
     */
    private void showToolbar() {
        ObjectAnimator.ofFloat(toolbarLayout, "translationY", 0f).setDuration(500).start();
        ObjectAnimator.ofFloat(lockButton, "translationX", 0f).setDuration(500).start();
        ObjectAnimator.ofFloat(readModeButton, "translationX", 0f).setDuration(500).start();
        ObjectAnimator.ofFloat(refreshButton, "translationX", 0f).setDuration(500).start();
        ObjectAnimator.ofFloat(autoScrollButton, "translationX", 0f).setDuration(500).start();
        ObjectAnimator.ofFloat(gotoTopButton, "translationX", 0f).setDuration(500).start();
        ObjectAnimator.ofFloat(speedSlider, "translationX", 0f).setDuration(500).start();
        toolbarVisible = true;
    }

    /**
     * Moves the top bar up by its own height and each side control right by its own width, reading
     * those sizes when called.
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
     * Pixels per autoScrollTask tick, set from the slider as index + 1.
     */
    private int scrollSpeed = 1;
    /**
     * Reposts itself every 10 ms, so a step of 3 moves about 300 px per second; only
     * removeCallbacks ends the chain.
     */
    private Runnable autoScrollTask = new Runnable()
    {
        @Override
        public void run() {
            webView.scrollBy(0, scrollSpeed);
            handler.postDelayed(this, 10);
        }
    };

    /**
     * Hides only while the toolbar is believed to be showing, so a run that comes after a manual
     * hide does nothing.
     */
    private Runnable hideToolbarTask = new Runnable() {
        @Override
        public void run() {
            if(toolbarVisible) hideToolbar();
        }
    };

    public class JsBridge {
        private Context context;

        /**
         * True between a first tap and either its 200 ms timeout or a second tap; read and written
         * only while holding the JsBridge monitor.
         */
        private Boolean toolbarPending = false;
        /**
         * Created in the constructor, which runs on the UI thread during bindViews, so
         * toggleToolbarTask runs on the main looper.
         */
        private Handler handler;

        // Runs when a tap was not followed by a second one: toggles the toolbar
        Runnable toggleToolbarTask = new Runnable() {
            @Override
            public void run() {
                // The pending flag is checked and cleared in one step, so after a second tap has
                // cancelled it, this run toggles nothing.
                synchronized (JsBridge.this) {
                    if (!toolbarPending) return;
                    toolbarPending = false;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A toolbar that comes back gets a fresh hide timer; hiding it by tap also
                        // drops any pending automatic hide.
                        if(!toolbarVisible) {
                            ChapterActivity.this.showToolbar();
                            ChapterActivity.this.handler.removeCallbacks(hideToolbarTask);
                            ChapterActivity.this.handler.postDelayed(hideToolbarTask, scrollDelay);
                        } else {
                            hideToolbar();
                            ChapterActivity.this.handler.removeCallbacks(hideToolbarTask);
                        }
                    }
                });
            }
        };

        JsBridge(Context context) {
            this.context = context;
            this.handler = new Handler();
        }

        /**
         * Moves to the chapter at chapterIndex - 1 and does nothing at index 0; the blank page
         * clears the screen before loadChapter rebuilds the pages, and the ad banner comes back.
         */
        @JavascriptInterface
        public void nextChapter() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(chapterIndex > 0) {
                        chapterIndex --;
                        loadBlankPage();
                        Toast.makeText(context, manga.chapters.get(chapterIndex).name, Toast.LENGTH_SHORT).show();
                        loadChapter();
                        // The scroll is reset to the origin so the new chapter opens at its start.
                        webView.scrollTo(0, 0);
                        showAdView(null);
                    }
                }
            });
        }

        /**
         * Mirror of nextChapter that moves to chapterIndex + 1, bounded by the last index.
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

        // A second tap within 200 ms is treated as a double tap and toggles the zoom
        @JavascriptInterface
        public synchronized void showToolbar() {
            // Shares the JsBridge monitor with the block in toggleToolbarTask, so a tap and the
            // timeout never both act on the same pending flag.
            if(toolbarPending) {
                handler.removeCallbacks(toggleToolbarTask);
                toolbarPending = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // zoomOut reports whether it could zoom: if the page was zoomed in, up to
                        // five more steps follow toward the minimum, otherwise two zoomIn steps
                        // magnify it.
                        if(webView.zoomOut()) {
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
                // First tap: wait 200 ms for a second one before toggling the toolbar.
                toolbarPending = true;
                handler.postDelayed(toggleToolbarTask, 200);
            }
        }

        @JavascriptInterface
        public void scrollWebTo(int x, int y){
            webView.scrollTo(x,y);
        }

        /**
         * Fires on every page scroll and recomputes the gotoTop arrow: vertically it points up (0)
         * past half the content height and down (180) otherwise, horizontally -90 and 90; for
         * example scrollY 3100 of 6000 gives 0.
         */
        @JavascriptInterface
        public void onScroll() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int type = AppSettings.getReadMode(getApplicationContext());
                    if(type == 0) {
                        if(webView.getScrollY() > 0 && webView.getScrollY() > webView.getContentHeight() / 2) {
                            gotoTopButton.setRotation(0f);
                        } else {
                            gotoTopButton.setRotation(180f);
                        }
                    } else {
                        if(webView.getScrollX() > 0 && webView.getScrollX() > webView.getContentHeight() / 2) {
                            gotoTopButton.setRotation(-90f);
                        } else {
                            gotoTopButton.setRotation(90f);
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches the chapter's page list from its web page off the UI thread; unless the chapter
     * changed in the meantime, it fills pages, saves the list to storage and rebuilds the HTML.
     */
    private class PageLoader extends AsyncTask<String, Integer, List<Manga.PageInfo>> {
        private int pageTotal = 0;
        private boolean loadFailed = false;
        private List<Manga.PageInfo> loadedPages;
        /**
         * Captures the list that was current when the task was created; loadChapter points pages
         * at another chapter's list on a switch, so an identity check shows whether the result
         * still belongs on screen.
         */
        private final List<Manga.PageInfo> taskPages = pages;

        @Override
        protected List<Manga.PageInfo> doInBackground(String... urls) {
            return fetchPages(urls);
        }

        @Override
        protected void onPostExecute(List<Manga.PageInfo> result) {
            onPagesLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the fetch and empties the chapter's own list, since
            // pages points at it.
            pages.clear();
        }

        protected List<Manga.PageInfo> fetchPages(String... urls) {
            loadedPages = new ArrayList<>();
            try {
                // Sends two fixed cookies, one named by manga.cookieName, and waits up to 60 s;
                // when no chapter-content element exists, the next line throws and the failure is
                // recorded in loadFailed.
                Document doc = Jsoup.connect(urls[0]).cookie(manga.cookieName, "webtoon").cookie("read_type", "1").timeout(60000).get();
                Element content = doc.body().getElementsByClass("chapter-content").first();
                Elements images = content.getElementsByTag("img");
                pageTotal = images.size();
                int index = 0;
                for (Element image : images) {
                    index ++;
                    String url = image.attr("src");
                    // A source not starting with http is treated as relative and prefixed with a
                    // fixed site root.
                    if(!url.startsWith("http")){
                        url = "http://www.puzzmos.com/" + url;
                    }
                    // Cache paths take the form title/chapter/index.jpg with disallowed characters
                    // removed; for example title "My Manga" and chapter "Ch 5" give
                    // MyManga/Ch5/3.jpg for the third image.
                    String cachePath = (manga.title +"/" +
                            manga.chapters.get(chapterIndex).name +"/" + index + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");

                    Manga.PageInfo pageInfo = new Manga.PageInfo();
                    pageInfo.path = cachePath;
                    pageInfo.url = url;
                    pageInfo.index = index;
                    loadedPages.add(pageInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Pages parsed before the failure stay in loadedPages, but onPagesLoaded discards
                // them once loadFailed is set.
                loadFailed = true;
            }
            return loadedPages;
        }

        /**
         * Runs on the UI thread through onPostExecute, so it may update views and rebuild the page
         * directly.
         */
        protected void onPagesLoaded(List<Manga.PageInfo> urls) {
            // another chapter was opened meanwhile
            if(taskPages != pages) {
                return;
            }
            // On failure the cleared list stays empty, so the chapter shows no pages until it is
            // loaded again.
            if(loadFailed) {
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(ChapterActivity.this, "Failed to load chapter pages", Toast.LENGTH_SHORT).show();
                return;
            }
            // pages is the in-memory chapter's own list, so this fills manga as well; the stored
            // copy's chapter then receives that same list before it is saved.
            pages.addAll(urls);
            synchronized (ChapterActivity.class) {
                Manga storedManga = MangaStorage.load(manga.title);
                storedManga.chapters.get(chapterIndex).pages = pages;
                MangaStorage.save(storedManga);
            }

            pageNumView.setText(pages.size() + "/" + pages.size());

            // Rebuilds the HTML in the current read mode now that the list is filled.
            loadPages();
        }
    }
}
