/*
 * Shows one chapter of a manga in a WebView by building an HTML page of its images, either stacked
 * vertically or laid out in one horizontal table row. The reader can move between chapters, jump
 * to either end, auto-scroll, lock rotation and toggle an overlay toolbar. onCreate binds the
 * views and then calls loadPage once storage permission is available. loadPage marks the chapter
 * read, saves that, may delete other read chapters on a worker thread, and then either renders the
 * stored page list or fetches one with PageListLoader. Page script calls back into the activity
 * through JsInterface, registered as AndroidFunction, and one main-thread Handler drives both the
 * toolbar auto-hide and the auto-scroll loop.
 */
package com.quavilia.arabic.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.text.TextUtils;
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
import com.quavilia.arabic.common.AppPrefs;
import com.quavilia.arabic.common.MangaItem;
import com.quavilia.arabic.common.MangaStorage;
import com.quavilia.arabic.common.ViewTouchListener;
import com.quavilia.manga_reader.R;
import com.mopub.mobileads.MoPubView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Holds the reader's UI state; the auto-delete worker and PageListLoader.doInBackground read
 * mangaInfo and chapter data off the main thread while the rest runs on it.
 */
public class ChapterActivity extends Activity {

    /**
     * Milliseconds the toolbar stays up before hideToolbarTask runs; most toolbar interactions
     * remove and re-post the task with this delay, so the countdown starts again.
     */
    private int hideDelayMs = 5000;
    /**
     * Created on the main thread when the activity is constructed, so the auto-hide and
     * auto-scroll Runnables posted here run on the UI thread and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Set by showToolbarAnimated and hideToolbar when their animations start, and read by the
     * single-tap handling to decide whether a tap shows or hides the toolbar.
     */
    private boolean toolbarVisible = true;
    private WebView webView;
    private LinearLayout toolbarLayout;
    private ImageButton lockButton;
    private ImageButton readModeButton;
    private ImageButton refreshButton;
    private ImageButton autoScrollButton;
    private ImageButton gotoTopButton;
    private TextView chapterName;
    private TextView pageNum;
    private ImageButton backButton;
    private ImageButton closeButton;
    private ProgressBar progressBar;
    private MoPubView adView;
    /**
     * Position of the open chapter in mangaInfo.chapters. nextChapter decrements it and
     * previousChapter increments it, so the renderers offer a previous-chapter button only below
     * the last index and a next-chapter button only above 0.
     */
    private int chapterIndex = 0;
    /**
     * Holds the same list object as the current chapter's pages, not a copy, so PageListLoader's
     * clear and addAll change the chapter entry inside mangaInfo directly.
     */
    private List<MangaItem.PageInfo> pageList;
    /**
     * Lets onPageFinished ignore the first completed load; bindViews queues a blank page before
     * any chapter HTML is loaded.
     */
    private boolean pageLoaded = false;
    /**
     * Scroll offsets kept as fractions of the content height, not pixels. onPageFinished
     * multiplies them by the new content height and then resets them to 0. For example, scrollY
     * 3000 with content height 12000 is saved as 0.25, and it scrolls back to 3000 if the reloaded
     * page is 12000 tall again.
     */
    private float savedScrollX = 0;
    private float savedScrollY = 0;
    /**
     * Static, so it outlives a recreated activity in the same process; onCreate reads it from the
     * saved bundle only when it is null. Every render, save and fetch step reads chapters from it.
     */
    public static MangaItem mangaInfo;

    /**
     * Auto-hide timer body; it does nothing when a tap has already hidden the toolbar, so an older
     * posting does not run the hide animation twice.
     */
    private Runnable hideToolbarTask = new Runnable() {
        @Override
        public void run() {
            if (toolbarVisible == true) {
                hideToolbar();
            }
        }
    };

    private RangeSliderView speedSlider;
    /**
     * Pixels moved per auto-scroll step: the slider index plus one, so index 0 gives 1 px.
     */
    private int scrollSpeed = 1;
    /**
     * Re-posts itself every 10 ms until removed, scrolling down by scrollSpeed pixels each time;
     * with scrollSpeed 3 that is roughly 300 px per second. onResume and onPageFinished remove it
     * before posting it again so that two loops do not run at once.
     */
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            webView.scrollBy(0, scrollSpeed);
            handler.postDelayed(this, 10);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content source name is read from the RootInfo preferences and lower-cased before
        // being passed to AppExecutors.
        SharedPreferences saveInfo = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        AppExecutors.setSource(this, saveInfo.getString("MANGA-SOURCE", "").toLowerCase());
        // Set before the layout is inflated and set again in onResume, so it always points at this
        // screen while it is in front.
        AppPrefs.currentActivity = this;
        setContentView(R.layout.activity_chapter);
        bindViews();
        // State is read back from the bundle only when the static mangaInfo has been lost, such as
        // after the process was recreated; otherwise the in-memory copy is kept.
        if (mangaInfo == null) {
            restoreState(savedInstanceState);
        }
        // Ads are set up only while not removed, and tablets get their own ad unit id; with ads
        // removed, both the ad view and its close button are hidden.
        if (!AppPrefs.adsRemoved) {
            adView = (MoPubView) findViewById(R.id.adView);
            if (AppPrefs.isTablet(this)) {
                adView.setAdUnitId(AppPrefs.tabletAdUnitId);
            } else {
                adView.setAdUnitId(AppPrefs.adUnitId);
            }
            adView.loadAd();
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
            findViewById(R.id.btnClose).setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        // The intent extra gives the starting chapter, and a saved bundle overrides it, so a
        // rotated or restored activity reopens the chapter it was showing.
        chapterIndex = intent.getIntExtra("iPosChapter", 0);
        if (savedInstanceState != null) {
            chapterIndex = savedInstanceState.getInt("iPosChapter", chapterIndex);
        }

        // Fully transparent, so the layout behind shows through the transparent page body.
        webView.setBackgroundColor(0x00000000); // 0xARGB

        // check read mode
        if (AppPrefs.getReadMode(this) == 0) {
            // Read mode 0 is top-to-bottom and any other value is left-to-right. The jump button's
            // rotation encodes its direction: 180 means go to the end and 0 the start in vertical
            // mode, 90 and -90 do the same in horizontal mode. gotoTop reads the rotation back to
            // decide where to scroll.
            readModeButton.setImageResource(R.drawable.top_bottom);
            gotoTopButton.setRotation(180);
        } else {
            readModeButton.setImageResource(R.drawable.left_right);
            gotoTopButton.setRotation(90);
        }

        // On API 23 and up, storage access needs a runtime grant, so loading waits for
        // onRequestPermissionsResult with request code 1; older releases load at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]
                                {Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);
            } else {
                loadPage();
            }
        } else {
            loadPage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 matches the request made in onCreate. Only a grant of the first requested
        // permission starts loading; a denial shows a toast and leaves the WebView on the blank
        // page.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPage();
                } else {
                    Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    // Save reader state
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves what is needed to rebuild the reader without the static state: manga, storage
        // paths, ad flag, chapter index and scroll position. Scroll is saved as offset divided by
        // content height, matching how onPageFinished restores it.
        savedInstanceState.putSerializable("MangaInfo", mangaInfo);
        savedInstanceState.putString("COVER_PATH", AppPrefs.coverPath);
        savedInstanceState.putString("STORE_PATH", AppPrefs.storePath);
        savedInstanceState.putFloat("ScrollPosX", ((float) webView.getScrollX() / webView.getContentHeight()));
        savedInstanceState.putFloat("ScrollPosY", ((float) webView.getScrollY() / webView.getContentHeight()));
        savedInstanceState.putBoolean("DisableAds", AppPrefs.adsRemoved);
        savedInstanceState.putInt("iPosChapter", chapterIndex);
    }


    /**
     * Mirror of onSaveInstanceState. It writes back into the static mangaInfo and AppPrefs fields,
     * so it must run before loadPage reads them; a null bundle leaves everything unchanged.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mangaInfo = (MangaItem) savedInstanceState.getSerializable("MangaInfo");
            AppPrefs.coverPath = savedInstanceState.getString("COVER_PATH");
            AppPrefs.storePath = savedInstanceState.getString("STORE_PATH");
            savedScrollX = savedInstanceState.getFloat("ScrollPosX", 0);
            savedScrollY = savedInstanceState.getFloat("ScrollPosY", 0);
            AppPrefs.adsRemoved = savedInstanceState.getBoolean("DisableAds", false);
            chapterIndex = savedInstanceState.getInt("iPosChapter", 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Auto-scroll stops whenever the activity leaves the foreground. WebView.pauseTimers is
        // process-wide, pausing layout, parsing and JavaScript timers for every WebView, and
        // onResume calls resumeTimers to undo it.
        handler.removeCallbacks(autoScrollTask);
        webView.pauseTimers();
        if (adView != null) {
            adView.setAutorefreshEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        AppPrefs.currentActivity = this;
        super.onResume();
        webView.resumeTimers();
        // Auto-scroll resumes after 100 ms only in vertical mode with the preference on; removing
        // it first keeps a second loop from starting. The stored orientation is applied again on
        // every resume.
        if (AppPrefs.getReadMode(this) == 0 && AppPrefs.isAutoScroll(this)) {
            handler.removeCallbacks(autoScrollTask);
            handler.postDelayed(autoScrollTask, 100);
        }
        if (adView != null) {
            adView.setAutorefreshEnabled(true);
        }
        setRequestedOrientation(AppPrefs.getOrientation(this));
    }

    private void loadPage() {
        progressBar.setVisibility(View.VISIBLE);
        // Chapter names shorter than 4 characters get a fixed suffix for display only; the stored
        // name is untouched.
        String currentChapterName = mangaInfo.chapters.get(chapterIndex).name;
        if (currentChapterName.length() < 4) {
            currentChapterName = currentChapterName + " : فصل";
        }
        chapterName.setText(currentChapterName);
        // chapterIndex must be a valid index into mangaInfo.chapters here.
        pageList = mangaInfo.chapters.get(chapterIndex).pages;

        AppPrefs.prepareStorage(this);
        // The read flag is set on the in-memory chapter and on a freshly loaded stored copy, which
        // is then saved, so both agree without writing back the whole in-memory object.
        mangaInfo.chapters.get(chapterIndex).read = true;
        MangaItem currentManga = MangaStorage.load(mangaInfo.name);
        currentManga.chapters.get(chapterIndex).read = true;
        // Save chapter list
        MangaStorage.updateManga(currentManga);

        // With auto-delete on, a plain thread removes the download folders of every other chapter
        // marked read, then measures what is left of the manga folder. The bookkeeping is posted
        // back to the UI thread. There, mangaInfo is replaced by a reloaded copy whose other read
        // chapters get their download counters reset and page lists emptied, and the copy is saved
        // with the new size text.
        if (AppPrefs.isAutoDeleteEnabled(this)) {
            Runnable fetchJob = new Runnable() {
                @Override
                public void run() {
                    try {
                        for (MangaItem.ChapterInfo _chapterInfo : mangaInfo.chapters) {
                            // Chapters are matched by name, ignoring case, so a different chapter
                            // with the same name as the current one is also kept.
                            if (_chapterInfo.read == true && !_chapterInfo.name.equalsIgnoreCase(mangaInfo.chapters.get(chapterIndex).name)) {
                                String clearPath = AppPrefs.storePath + "/" + mangaInfo.name + "/" + _chapterInfo.name;
                                // Drops every run of characters other than word characters,
                                // digits, _, /, . and -, the basic Cyrillic letter ranges and the
                                // Arabic block. This is the same filter PageListLoader applies to
                                // page keys. A failed deletion is only logged, so the loop
                                // continues with the next chapter.
                                clearPath = clearPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f\u0600-\u06ff0-9_/.-]+", "");
                                File dir = new File(clearPath);
                                try {
                                    org.apache.commons.io.FileUtils.deleteDirectory(dir);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Size is 0 when the folder is missing; Commons IO's
                        // byteCountToDisplaySize turns bytes into text such as "0 bytes" or "12
                        // MB". timeUpdated holds this size text and stays empty if measuring
                        // throws.
                        String folderPath = AppPrefs.storePath + "/" + mangaInfo.name;
                        String timeUpdated = "";
                        try {
                            folderPath = folderPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f\u0600-\u06ff0-9_/.-]+", "");
                            File f = new File(folderPath);
                            long s = 0;
                            if (f.exists()) {
                                s = org.apache.commons.io.FileUtils.sizeOfDirectory(f);
                            }
                            timeUpdated = org.apache.commons.io.FileUtils.byteCountToDisplaySize(s);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        final String sizeText = timeUpdated;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // Captured before mangaInfo is replaced by the reloaded copy,
                                    // so the current chapter is recognised by name in the new
                                    // list.
                                    String currentName = mangaInfo.chapters.get(chapterIndex).name;
                                    mangaInfo = AppPrefs.reloadManga(mangaInfo);
                                    for (MangaItem.ChapterInfo _chap : mangaInfo.chapters) {
                                        if (_chap.read == true && !_chap.name.equalsIgnoreCase(currentName)) {
                                            _chap.downloadedCount = 0;
                                            _chap.downloadState = 0;
                                            _chap.pages.clear();
                                        }
                                    }
                                    mangaInfo.sizeText = sizeText;
                                    // Save chapter list
                                    MangaStorage.updateManga(mangaInfo);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            new Thread(fetchJob).start();
        }

        // The MangaArabInfo preferences map each manga name to the name of the chapter opened
        // last; apply writes in the background.
        SharedPreferences saveInfo = getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor saveEditor = saveInfo.edit();
        saveEditor.putString(mangaInfo.name, mangaInfo.chapters.get(chapterIndex).name);
        saveEditor.apply();

        // Shows count/count until the list is known. An empty list shows 0/0 and starts a fetch,
        // which updates it to 0/total while parsing and then to total/total.
        pageNum.setText(pageList.size() + "/" + pageList.size());
        progressBar.setVisibility(View.VISIBLE);
        if (pageList.size() == 0) {
            // Fetch the actual chapter pages
            final AsyncTask<String, Void, List<MangaItem.PageInfo>> task = new PageListLoader();
            // The thread-pool executor runs the fetch alongside other AsyncTasks instead of
            // queueing it behind them on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mangaInfo.chapters.get(chapterIndex).url);
        } else {
            renderPages();
        }

        // Every chapter load brings the toolbar back and schedules its auto-hide.
        showToolbarAnimated();
        handler.postDelayed(hideToolbarTask, hideDelayMs);
    }

    private void bindViews() {
        webView = (WebView) findViewById(R.id.webView);
        toolbarLayout = (LinearLayout) findViewById(R.id.layoutToolbar);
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
        // The stored slider index is 0-based while scrollSpeed is 1-based, hence the +1 here and
        // the -1 for the slider. Moving the slider saves the index and restarts the auto-hide
        // countdown.
        scrollSpeed = AppPrefs.getScrollSpeedIndex(this) + 1;
        speedSlider.setInitialIndex(scrollSpeed - 1);
        speedSlider.setOnSlideListener(new RangeSliderView.OnSlideListener() {
            @Override
            public void onSlide(int index) {
                scrollSpeed = index + 1;
                AppPrefs.setScrollSpeedIndex(getBaseContext(), index);
                handler.removeCallbacks(hideToolbarTask);
                handler.postDelayed(hideToolbarTask, hideDelayMs);
            }
        });
        backButton.setOnTouchListener(new ViewTouchListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // check orientations
        switch (AppPrefs.getOrientation(this)) {
            // Only the two sensor-locked orientations count as locked; any other stored value
            // shows the unlocked icon.
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                lockButton.setImageResource(R.drawable.lock);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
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
        // Auto-scroll controls belong to vertical mode only, so left-to-right mode hides them
        // whatever the auto-scroll preference says.
        if (AppPrefs.getReadMode(this) != 0) {
            autoScrollButton.setVisibility(View.INVISIBLE);
            speedSlider.setVisibility(View.INVISIBLE);
        }


        // JavaScript must be on because the generated pages call back through AndroidFunction.
        // Zoom is built in, with the on-screen zoom buttons controlled by a preference, and the
        // WebView sends a fixed user-agent string.
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(AppPrefs.isZoomControlsShown(this));
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36");
        webSettings.setSupportZoom(true);

        // Registered under the name the generated page scripts call as window.AndroidFunction.
        JsInterface jsInterface = new JsInterface(this);
        webView.addJavascriptInterface(jsInterface, "AndroidFunction");

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {

            // Scroll restore waits 100 ms after loading so layout can settle before
            // getContentHeight is read, and it clears the saved fractions so a later load does not
            // jump again. Auto-scroll also restarts here after each render when vertical mode and
            // the preference are on.
            public void onPageFinished(WebView view, String url) {

                if (!pageLoaded) {
                    pageLoaded = true;
                } else {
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
                    if ((AppPrefs.getReadMode(getApplicationContext()) == 0) && AppPrefs.isAutoScroll(getApplicationContext())) {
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
        // The blank page routes taps to showToolbar before any chapter is loaded.
        loadBlankPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(adView != null) {
            adView.destroy();
        }
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Lock the current screen rotation
     */
    public void lockScreen(View view) {
        // A locked orientation unlocks to SENSOR; otherwise the screen locks to the orientation
        // the device is in now. The stored value is applied at once and the auto-hide countdown
        // restarts.
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        switch (AppPrefs.getOrientation(this)) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                lockButton.setImageResource(R.drawable.unlock);
                AppPrefs.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                lockButton.setImageResource(R.drawable.unlock);
                AppPrefs.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            default:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    AppPrefs.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    AppPrefs.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
                lockButton.setImageResource(R.drawable.lock);
                break;
        }
        setRequestedOrientation(AppPrefs.getOrientation(this));
        handler.removeCallbacks(hideToolbarTask);
        handler.postDelayed(hideToolbarTask, hideDelayMs);
    }

    /**
     * Change read mode between top-bottom and left-right
     */
    public void changeMode(View view) {
        // Switching to left-to-right stops auto-scroll and hides its controls; switching back
        // shows only the auto-scroll button. The jump arrow is set by comparing the current offset
        // with half the content height. The page is then rebuilt in the new layout, and
        // onPageFinished restarts auto-scroll if it applies.
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        if (AppPrefs.getReadMode(this) == 0) {
            AppPrefs.setReadMode(this, 1);
            readModeButton.setImageResource(R.drawable.left_right);
            handler.removeCallbacks(autoScrollTask);
            autoScrollButton.setVisibility(View.INVISIBLE);
            speedSlider.setVisibility(View.INVISIBLE);
            // detect scroll position for faster jumping
            if (webView.getScrollX() > 0 && webView.getScrollX() > webView.getContentHeight() / 2) {
                gotoTopButton.setRotation(-90);
            } else {
                gotoTopButton.setRotation(90);
            }
        } else {
            AppPrefs.setReadMode(this, 0);
            readModeButton.setImageResource(R.drawable.top_bottom);
            autoScrollButton.setVisibility(View.VISIBLE);
            // detect scroll position for faster jumping
            if (webView.getScrollY() > 0 && webView.getScrollY() > webView.getContentHeight() / 2) {
                gotoTopButton.setRotation(0);
            } else {
                gotoTopButton.setRotation(180);
            }
        }
        // Re-render the page with new mode
        renderPages();
    }

    /**
     * Refresh current chapter contents
     */
    public void refreshData(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        // Records the position as fractions of content height before re-rendering, so
        // onPageFinished can return to the same relative place.
        savedScrollX = ((float) webView.getScrollX() / webView.getContentHeight());
        savedScrollY = ((float) webView.getScrollY() / webView.getContentHeight());
        renderPages();
    }

    /**
     * Toggle auto scroll in top-bottom mode
     */
    public void autoAction(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        // Turning auto-scroll off removes the loop; turning it on posts the loop after 100 ms and
        // restarts the auto-hide. The button is only visible in vertical mode.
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
            handler.postDelayed(hideToolbarTask, hideDelayMs);
        }
    }

    /**
     * Navigate to top or bottom of the current chapter
     */
    public void gotoTop(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        // computeScroll first brings the scroll position up to date with any running fling. In
        // vertical mode, a rotation of 180 or more jumps to the bottom through page script;
        // otherwise scrollY animates to 0 over 400 ms. Horizontal mode uses 90 or more for the far
        // right and animates scrollX to 0 otherwise. evaluateJavascript needs API 19, so older
        // releases use a javascript: URL.
        final int viewMode = AppPrefs.getReadMode(this);
        webView.computeScroll();
        if (viewMode == 0) {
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
     * Chooses the layout from the stored read mode. The progress bar is hidden as soon as the HTML
     * is handed to the WebView, not when the images finish.
     */
    private void renderPages() {
        final int viewMode = AppPrefs.getReadMode(this);
        if (viewMode == 0) {
            renderVerticalPages();
        } else {
            renderHorizontalPages();
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the whole vertical page as one string. Images are full-width blocks showing a loading
     * animation as their background until they paint. A broken image swaps once to a bundled
     * placeholder, and clearing onerror stops a failing placeholder from looping.
     */
    private void renderVerticalPages() {
        String rawHtml = "<html><head>\n";
        rawHtml += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        // Write some styles here
        rawHtml += "<style>\n";
        rawHtml += " body {\n";
        rawHtml += "    background-color:transparent;\n";
        rawHtml += "    margin: 0;\n";
        rawHtml += "    padding: 0;\n";
        rawHtml += " }\n";
        rawHtml += " img {\n";
        rawHtml += "    background: url(file:///android_asset/loading_gif.gif) no-repeat;\n";
        rawHtml += "    min-width: 150px;\n";
        rawHtml += "    min-height: 40px;\n";
        rawHtml += "    display: block;\n";
        rawHtml += "    width: 100%;\n";
        rawHtml += "    margin-bottom: 5px;\n";
        rawHtml += "    border: none;\n";
        rawHtml += " }\n";
        rawHtml += " button {\n";
        rawHtml += "    background-color: #808080;\n";
        rawHtml += "    display: block;\n";
        rawHtml += "    width: 100%;\n";
        rawHtml += "    height: 8vh;\n";
        rawHtml += "    border: none;\n";
        rawHtml += "    border-radius: 4px;\n";
        rawHtml += "    font-size:26sp;\n";
        rawHtml += "    color: #FFFFFF;\n";
        rawHtml += " }\n";
        rawHtml += "</style>\n";

        // Write some JavaScript here
        rawHtml += "<script type=\"text/javascript\">\n";
        rawHtml += " var timer = null;\n";
        rawHtml += " var interval = null;\n";
        rawHtml += "    function previousChap() {\n";
        rawHtml += "        window.AndroidFunction.previousChapter();\n";
        rawHtml += "    }\n";
        rawHtml += "    function nextChap() {\n";
        rawHtml += "        window.AndroidFunction.nextChapter();\n";
        rawHtml += "    }\n";
        // Every tap on the body lands here and goes to showToolbar, which tells single taps from
        // double taps.
        rawHtml += "    function showTool() {\n";
        rawHtml += "        window.AndroidFunction.showToolbar();\n";
        rawHtml += "    }\n";
        rawHtml += "    function reloadImg(pThis) {\n";
        rawHtml += "        pThis.onerror = null;\n";
        rawHtml += "        pThis.src = 'file:///android_asset/placeholder.png';\n";
        rawHtml += "    }\n";
        // Runs from body onload, which fires once all images have loaded, and reveals the
        // next-chapter button.
        rawHtml += "    function showBottom() {\n";
        rawHtml += "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
        rawHtml += "    }\n";
        // Holding a finger down for 500 ms starts a scroll of 1 px every 10 ms; touchmove,
        // touchend and touchcancel all stop it.
        rawHtml += "    function touchstart() {\n";
        rawHtml += "        if (timer != null) { clearTimeout(timer); timer = null; }\n";
        rawHtml += "        if (interval != null) { clearInterval(interval); interval = null; }\n";
        rawHtml += "        timer = setTimeout(function(){ interval = setInterval(function(){ window.scrollBy(0, 1); }, 10); }, 500);\n";
        rawHtml += "    }\n";
        rawHtml += "    function touchend() {\n";
        rawHtml += "        if (timer != null) {\n";
        rawHtml += "            clearTimeout(timer); timer = null;\n";
        rawHtml += "            if (interval != null) { clearInterval(interval); interval = null; }\n";
        rawHtml += "        }\n";
        rawHtml += "    }\n";
        // Each scroll event asks the activity to update the jump arrow direction.
        rawHtml += "    function scroll() {\n";
        rawHtml += "        window.AndroidFunction.onScroll();\n";
        rawHtml += "    }\n";
        rawHtml += " document.addEventListener('scroll',scroll, false);\n";
        rawHtml += " document.addEventListener('touchstart',touchstart, false);\n";
        rawHtml += " document.addEventListener('touchend',touchend, false);\n";
        rawHtml += " document.addEventListener('touchmove',touchend, false);\n";
        rawHtml += " document.addEventListener('touchcancel',touchend, false);\n";
        rawHtml += "</script>\n";
        rawHtml += "</head>\n";
        // Use some options here
        rawHtml += "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";
        // Previous chapter button
        if (chapterIndex < mangaInfo.chapters.size() - 1) {
            // Placed at the top only when a higher index exists, since previousChapter moves to
            // chapterIndex + 1.
            rawHtml += "<button type=\"button\" onClick=\"previousChap()\">&#8679;</button>\n";
        }
        // Add some images
        int imgIndex = 0;
        // Image ids run img-1 to img-n in page order.
        for (MangaItem.PageInfo pageInfo : pageList) {
            imgIndex++;
            String imgPath = pageInfo.url;
            // A downloaded copy is used when AppPrefs.getLocalPage returns a path; otherwise the
            // remote URL is loaded. htmlEncode escapes quotes and ampersands so the path stays
            // inside the src attribute.
            String localPage = AppPrefs.getLocalPage(pageInfo.localPath, AppPrefs.storePath);
            if (localPage != null) {
                imgPath = "file:///" + localPage;
            }
            rawHtml += "<img id=\"img-" + imgIndex + "\" src=\"" + TextUtils.htmlEncode(imgPath) + "\" onerror=\"reloadImg(this)\">";
        }
        // Added at the end only above index 0, since nextChapter moves to chapterIndex - 1. It
        // starts hidden until showBottom runs.
        if (chapterIndex > 0) {
            rawHtml += "<button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8681;</button>\n";
        }
        // Close the tags
        if (AppPrefs.isTablet(this)) {
            // Trailing blank spacer: 90 px on tablets, 50 px otherwise.
            rawHtml += "<div style='display:block;height:90px'></div></body></html>";
        } else {
            rawHtml += "<div style='display:block;height:50px'></div></body></html>";
        }

        // Load the page into the webview
        webView.loadDataWithBaseURL("", rawHtml, "text/html", "UTF-8", "");
    }

    private void renderHorizontalPages() {
        int imgIndex = 0;
        // The guide overlay is shown only the first time horizontal mode renders, tracked by the
        // GUIDE flag in the same preferences that hold the last-read chapters.
        SharedPreferences saveInfo = getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE);
        if (!saveInfo.getBoolean("GUIDE", false)) {
            showGuide();
            SharedPreferences.Editor saveEditor = saveInfo.edit();
            saveEditor.putBoolean("GUIDE", true);
            saveEditor.apply();
        }
        String rawHtml = "<html><head>\n";
        rawHtml += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        // Write some styles here
        rawHtml += "<style>\n";
        rawHtml += " body {\n";
        rawHtml += "    background-color:transparent;\n";
        rawHtml += "    margin: 0;\n";
        rawHtml += "    padding: 0;\n";
        rawHtml += " }\n";
        rawHtml += " table {\n";
        rawHtml += "    border: none;\n";
        rawHtml += "    margin: 0;\n";
        rawHtml += "    padding: 0;\n";
        rawHtml += " }\n";
        rawHtml += " td {\n";
        rawHtml += "    valign: middle;\n";
        rawHtml += "    white-space: nowrap;\n";
        // Each cell is as tall as the viewport. Below KitKat a pixel height is computed instead:
        // the WebView height in dp, or, before the view has a height, the screen height minus the
        // status bar divided by density. For example, heightPixels 1920, statusHeight 72 and
        // density 3 give (1920 - 72) / 3 = 616, written as 616px. The status height falls back to
        // 24 when the resource is absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            rawHtml += "    height: 100vh;\n";
        } else {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int statusHeight, totalHeight;
            int hh = (int) (webView.getHeight() / dm.density);
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusHeight = getResources().getDimensionPixelSize(resourceId);
            } else {
                statusHeight = 24;
            }
            if (hh == 0) {
                totalHeight = (int) ((dm.heightPixels - statusHeight) / dm.density);
            } else {
                totalHeight = hh;
            }
            rawHtml += "    height: " + totalHeight + "px;\n";
        }
        rawHtml += " }\n";
        rawHtml += " img {\n";
        rawHtml += "    background: url(file:///android_asset/loading_gif.gif) no-repeat;\n";
        rawHtml += "    min-width: 150px;\n";
        rawHtml += "    min-height: 40px;\n";
        rawHtml += "    margin-right: 5px;\n";
        rawHtml += "    border: none;\n";
        rawHtml += "    max-width: 100vw;\n";
        rawHtml += "    max-height: 100vh;\n";
        rawHtml += " }\n";
        rawHtml += " button {\n";
        rawHtml += "    background-color: #808080;\n";
        rawHtml += "    height: 100%;\n";
        rawHtml += "    width: 100%;\n";
        rawHtml += "    border: none;\n";
        rawHtml += "    border-radius: 4px;\n";
        rawHtml += "    font-size:26sp;\n";
        rawHtml += "    color: #FFFFFF;\n";
        rawHtml += " }\n";
        rawHtml += "</style>\n";

        // Write some JavaScript here
        rawHtml += "<script type=\"text/javascript\">\n";
        rawHtml += "    function previousChap() {\n";
        rawHtml += "        window.AndroidFunction.previousChapter();\n";
        rawHtml += "    }\n";
        rawHtml += "    function nextChap() {\n";
        rawHtml += "        window.AndroidFunction.nextChapter();\n";
        rawHtml += "    }\n";
        // In horizontal mode, taps turn pages before they toggle the toolbar. The loop finds the
        // first cell starting more than 10 px right of scrollLeft. With cells at 0, 400 and 800
        // and scrollLeft 400, that is the cell at 800: a right-third tap goes there, and a
        // left-third tap goes to 0, since 390 < 400. With scrollLeft 500, a left-third tap goes to
        // 400. Middle-third taps, left taps with nothing earlier, and taps with no cell to the
        // right reach showToolbar.
        rawHtml += "    function showTool() {\n";
        rawHtml += "        var width = window.innerWidth || document.documentElement.clientWidth || document.body.clientWidth;\n";
        rawHtml += "        var imgs = document.getElementsByTagName('td');\n";
        rawHtml += "        for (var i = 0; i < imgs.length; i++) {\n";
        rawHtml += "            if (document.body.scrollLeft+10 < imgs[i].offsetLeft) {\n";
        rawHtml += "                if (event.clientX > width*2/3) {\n";
        rawHtml += "                    window.scrollTo(imgs[i].offsetLeft,0);\n";
        rawHtml += "                    return;\n";
        rawHtml += "                } else if (event.clientX < width/3) {\n";
        rawHtml += "                    if (i > 0 && document.body.scrollLeft-10 >= imgs[i-1].offsetLeft) {\n";
        rawHtml += "                        window.scrollTo(imgs[i-1].offsetLeft,0);\n";
        rawHtml += "                    } else if (i > 1) {\n";
        rawHtml += "                        window.scrollTo(imgs[i-2].offsetLeft,0);\n";
        rawHtml += "                    } else {\n";
        rawHtml += "                        break;\n";
        rawHtml += "                    }\n";
        rawHtml += "                    return;\n";
        rawHtml += "                }\n";
        rawHtml += "            }\n";
        rawHtml += "        }\n";
        rawHtml += "        window.AndroidFunction.showToolbar();\n";
        rawHtml += "    }\n";
        rawHtml += "    function reloadImg(pThis) {\n";
        rawHtml += "        pThis.onerror = null;\n";
        rawHtml += "        pThis.src = 'file:///android_asset/placeholder.png';\n";
        rawHtml += "    }\n";
        rawHtml += "    function showBottom() {\n";
        rawHtml += "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
        rawHtml += "    }\n";
        rawHtml += "    function scroll() {\n";
        rawHtml += "        window.AndroidFunction.onScroll();\n";
        rawHtml += "    }\n";
        rawHtml += " document.addEventListener('scroll',scroll, false);\n";
        rawHtml += "</script>\n";
        rawHtml += "</head>\n";
        // Use some options here
        rawHtml += "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";
        // All pages sit in one table row so the document scrolls sideways. Ids run img-0 for the
        // previous button, img-1 to img-n for pages, then img-(n+1) for the next button, although
        // showTool finds cells by tag rather than by id.
        rawHtml += "<table><tr>\n";
        // Previous chapter button
        if (chapterIndex < mangaInfo.chapters.size() - 1) {
            // Same rule as the vertical layout: shown only when a higher chapter index exists.
            rawHtml += "<td id='img-0' style='width:8vw'><button type=\"button\" onClick=\"previousChap()\">&#8678;</button></td>\n";
        }
        // Add some images
        for (MangaItem.PageInfo pageInfo : pageList) {
            imgIndex++;
            String imgPath = pageInfo.url;
            String localPage = AppPrefs.getLocalPage(pageInfo.localPath, AppPrefs.storePath);
            if (localPage != null) {
                imgPath = "file:///" + localPage;
            }
            rawHtml += "<td id='img-" + imgIndex + "'>\n" +
                    "<img src=\"" + TextUtils.htmlEncode(imgPath) + "\" onerror=\"reloadImg(this)\">" +
                    "</td>\n";
        }
        // Same rule as the vertical layout: shown only above index 0, hidden until onload.
        if (chapterIndex > 0) {
            imgIndex++;
            rawHtml += "<td id='img-" + imgIndex + "' style='width:8vw'><button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8680;</button></td>\n";
        }
        // Close the tags
        rawHtml += "</tr></table>\n";

        rawHtml += "</body></html>";

        // Load the page into the webview
        webView.loadDataWithBaseURL("", rawHtml, "text/html", "UTF-8", "");
    }

    /**
     * A minimal page whose only behaviour is routing taps to showToolbar. Chapter switches load it
     * first so the old chapter disappears while the next one is prepared.
     */
    private void loadBlankPage() {
        String rawHtml = "<html><head>\n";
        rawHtml += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        // Write some styles here
        rawHtml += "<style>\n";
        rawHtml += " body {\n";
        rawHtml += "    background-color:transparent;\n";
        rawHtml += "    margin: 0;\n";
        rawHtml += "    padding: 0;\n";
        rawHtml += "    width: 100%;\n";
        rawHtml += "    height: 100%;\n";
        rawHtml += " }\n";
        rawHtml += "</style>\n";

        // Write some JavaScript here
        rawHtml += "<script type=\"text/javascript\">\n";
        rawHtml += "    function showTool() {\n";
        rawHtml += "        window.AndroidFunction.showToolbar();\n";
        rawHtml += "    }\n";
        rawHtml += "</script>\n";
        rawHtml += "</head>\n";
        // Use some options here
        rawHtml += "<body onClick=\"showTool()\">\n";
        // Close the tags
        rawHtml += "</body></html>";

        // Load the page into the webview
        webView.loadDataWithBaseURL("", rawHtml, "text/html", "UTF-8", "");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Stops refresh and hides the ad; the close button is hidden even when there is no ad view.
     */
    public void hideAdView(View view) {
        if (adView != null) {
            adView.setAutorefreshEnabled(false);
            adView.setVisibility(View.GONE);
        }
        closeButton.setVisibility(View.GONE);
    }

    /**
     * Reverses hideAdView only when an ad view exists; chapter changes call it, so a closed ad
     * comes back.
     */
    public void showAdView(View view) {
        if (adView != null) {
            adView.setAutorefreshEnabled(true);
            adView.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    public void showGuide() {
        LinearLayout l = (LinearLayout) findViewById(R.id.guide);
        l.setVisibility(View.VISIBLE);
    }

    public void hideGuide(View view) {
        LinearLayout l = (LinearLayout) findViewById(R.id.guide);
        l.setVisibility(View.GONE);
    }

    /**
     * Slides the toolbar back to its laid-out position and each side control in from the right
     * over 500 ms; toolbarVisible flips when the animation starts, not when it ends.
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
     * Moves the toolbar up by its own height and each side control right by its own width. Sizes
     * are read at call time, so a control that is not laid out yet has width 0 and stays in place.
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
     * Manage webView tap event
     */
    public class JsInterface {
        private Context context;
        /**
         * Set by a first tap and cleared either by a second tap within 200 ms (double tap) or by
         * tapResetTask (single tap). It is only touched while holding the JsInterface monitor,
         * because bridge calls arrive on a background thread while tapResetTask runs on the main
         * thread.
         */
        private Boolean tapPending = false;
        /**
         * Runs 200 ms after a lone tap. Unless a second tap cancelled it, it toggles the toolbar,
         * restarting the auto-hide when showing and cancelling it when hiding.
         */
        Runnable tapResetTask = new Runnable() {
            @Override
            public void run() {
                synchronized (JsInterface.this) {
                    if (!tapPending) {
                        return;
                    }
                    tapPending = false;
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (toolbarVisible == false) {
                            showToolbarAnimated();
                            handler.removeCallbacks(hideToolbarTask);
                            handler.postDelayed(hideToolbarTask, hideDelayMs);
                        } else {
                            hideToolbar();
                            handler.removeCallbacks(hideToolbarTask);
                        }
                    }
                });
            }
        };
        /**
         * Built during bindViews on the main thread, so tapResetTask runs on the main looper even
         * though showToolbar posts it from a bridge thread.
         */
        private Handler tapHandler = new Handler();

        JsInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void nextChapter() {
            // Moves to the lower index, clears the view with the blank page, shows the chapter
            // name, reloads and re-shows the ad; at index 0 nothing happens. It goes through
            // runOnUiThread because loadPage touches views.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (chapterIndex > 0) {
                        chapterIndex--;
                        loadBlankPage();
                        Toast.makeText(context, mangaInfo.chapters.get(chapterIndex).name, Toast.LENGTH_SHORT).show();
                        loadPage();
                        webView.scrollTo(0, 0);
                        showAdView(null);
                    }
                }
            });
        }

        @JavascriptInterface
        public void previousChapter() {
            // Mirror of nextChapter towards the higher index; at the last index nothing happens.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (chapterIndex < mangaInfo.chapters.size() - 1) {
                        chapterIndex++;
                        loadBlankPage();
                        Toast.makeText(context, mangaInfo.chapters.get(chapterIndex).name, Toast.LENGTH_SHORT).show();
                        loadPage();
                        webView.scrollTo(0, 0);
                        showAdView(null);
                    }
                }
            });
        }

        @JavascriptInterface
        public synchronized void showToolbar() {
            // A second tap within 200 ms cancels the pending single-tap action and toggles zoom.
            // If zoomOut succeeds, the view was zoomed in, so five more steps push it further out;
            // if it fails, the view is at minimum zoom and two zoomIn steps enlarge it.
            if (tapPending) {
                tapHandler.removeCallbacks(tapResetTask);
                tapPending = false;
                // Do double tap action
                runOnUiThread(new Runnable() {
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
                tapHandler.postDelayed(tapResetTask, 200);
            }
        }

        @JavascriptInterface
        public void scrollWebTo(int x, int y) {
            webView.scrollTo(x, y);
        }

        /**
         * This is not on the UI thread, so we use runOnUiThread to access views:
         */
        @JavascriptInterface
        public void onScroll() {
            runOnUiThread(new Runnable() {
                public void run() {
                    // Past half the content height the arrow points back to the start, otherwise
                    // to the end; horizontal mode also compares scrollX against half the content
                    // height.
                    if (AppPrefs.getReadMode(getApplicationContext()) == 0) {
                        // Once scrolled, reset the direction and show in UI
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
     * Fetch page list asynchronously
     */
    private class PageListLoader extends AsyncTask<String, Void, List<MangaItem.PageInfo>> {
        /**
         * Written on the background thread and read by the counter update posted to the UI thread.
         */
        private int pageCount = 0;
        /**
         * Captured when the task is created in loadPage, so results for a chapter the reader has
         * since left can be discarded.
         */
        private final int index = chapterIndex;

        @Override
        protected List<MangaItem.PageInfo> doInBackground(final String... chapterLinks) {
            List<MangaItem.PageInfo> myPages = new ArrayList<MangaItem.PageInfo>();
            Element body;
            org.jsoup.nodes.Document doc;
            String sourceCode;
            String key = "";
            try {
                doc = Jsoup.connect(chapterLinks[0]).timeout(30000).get();
                body = doc.body();
                try {
                    // The page count is the text of the last link in the showchapterpagination
                    // element, with one leading 0 removed. Non-numeric text, including a lone "0"
                    // that becomes empty, gives 0 pages. A missing element throws into the outer
                    // catch, which returns null.
                    sourceCode = body.getElementsByClass("showchapterpagination").first().getElementsByTag("a").last().text();
                    if (sourceCode.startsWith("0")) {
                        sourceCode = sourceCode.substring(1);
                    }
                    pageCount = Integer.parseInt(sourceCode);
                } catch (NumberFormatException nx) {
                    pageCount = 0;
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        pageNum.setText("0/" + pageCount);
                    }
                });
                // Extract image source
                Elements imgs = body.getElementsByAttributeValue("id", "showchaptercontainer").first().getElementsByTag("img");

                // Only the first image in showchaptercontainer is read, and its URL serves as the
                // pattern for every page: the prefix up to the last slash, the extension from the
                // last dot, and a numbered name in between.
                sourceCode = imgs.first().attr("src");
                String ext = sourceCode.substring(sourceCode.lastIndexOf("."));
                String link = sourceCode.substring(0, sourceCode.lastIndexOf("/") + 1);
                // len is the file name length minus 5, which is one less than the digit count for
                // a four-character extension such as .jpg. Example: 007.jpg is 7 characters, so
                // len is 2, and page 7 becomes 007 while page 42 becomes 042. With 07.jpg, len is
                // 1 and page 7 becomes 07. Any other len leaves numbers unpadded.
                int len = imgs.first().attr("src").length() - link.length() - 5;
                for (int i = 1; i <= pageCount; i++) {
                    String s = String.valueOf(i);
                    if (i < 10) {
                        if (len == 2) {
                            s = "00" + s;
                        }
                        if (len == 1) {
                            s = "0" + s;
                        }
                    } else if (i < 100) {
                        if (len == 2) {
                            s = "0" + s;
                        }
                    }
                    // The local key always ends in i.jpg, whatever the remote extension. It uses
                    // the same character filter as the delete paths and the captured index, not
                    // the live chapterIndex.
                    key = mangaInfo.name + "/" + mangaInfo.chapters.get(index).name + "/" + i + ".jpg";
                    key = key.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f\u0600-\u06ff0-9_/.-]+", "");
                    sourceCode = link + s + ext;
                    MangaItem.PageInfo myPage = new MangaItem.PageInfo();
                    myPage.localPath = key;
                    myPage.url = sourceCode;
                    myPages.add(myPage);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            return myPages;
        }

        @Override
        protected void onPostExecute(final List<MangaItem.PageInfo> pageList) {
            // Results for a chapter that is no longer open are dropped. The parameter shadows the
            // pageList field; applyPages works on the field.
            if (index != chapterIndex) {
                return;
            }
            if (pageList == null) {
                progressBar.setVisibility(View.INVISIBLE);
                Toast.makeText(ChapterActivity.this, "Failed to load chapter pages", Toast.LENGTH_SHORT).show();
                return;
            }
            applyPages(pageList);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the fetch. Emptying the field also empties the
            // chapter's pages inside mangaInfo, since both are the same list.
            pageList.clear();
        }

        protected void applyPages(List<MangaItem.PageInfo> myPages) {
            // Fills the shared list, stores it on a freshly loaded copy of the manga at
            // chapterIndex (equal to index, as onPostExecute checked) and saves, so the next visit
            // renders without fetching.
            pageList.addAll(myPages);
            // Save page list back to storage
            MangaItem currentManga = MangaStorage.load(mangaInfo.name);
            currentManga.chapters.get(chapterIndex).pages = pageList;
            MangaStorage.updateManga(currentManga);
            pageNum.setText(pageList.size() + "/" + pageList.size());
            renderPages();
        }

    }
}
