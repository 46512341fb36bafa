/*
 * Shows one manga chapter inside a WebView and drives reading from a floating toolbar that hides
 * itself. onCreate wires the views and, if the static manga was lost, restores it from the saved
 * Bundle; once storage permission is held it calls loadChapter. loadChapter marks the chapter
 * read, may purge other read chapters on a worker thread, and then either starts a PageLoader or
 * calls reloadContent. reloadContent writes a whole HTML page, vertical or horizontal by the
 * stored read mode, whose script calls back into JsInterface for chapter changes, taps and
 * scrolls. The shared Handler runs the auto-hide and auto-scroll runnables, and pageIndex, pages
 * and the saved scroll fractions are state that all these paths share.
 */
package com.quavilia.chinese.activity;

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
import android.text.TextUtils;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.CookieManager;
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
import com.quavilia.chinese.common.AppPrefs;
import com.quavilia.chinese.common.ButtonTouchListener;
import com.quavilia.chinese.common.MangaInfo;
import com.quavilia.chinese.common.MangaInfo.Chapter;
import com.quavilia.chinese.common.MangaStore;
import com.quavilia.chinese.common.PageLoader;
import com.quavilia.manga_reader.R;
import com.mopub.mobileads.MoPubView;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.List;

public class ChapterActivity extends Activity {
    private WebView webView;
    private MoPubView adView;
    private ImageButton btnLock, btnReadMode, btnRefresh, btnAutoScroll, btnGotoTop, btnBack, btnClose;
    private TextView txtChapterName, txtPageNum;
    private ProgressBar progressBar;
    private LinearLayout layoutToolbar;
    private RangeSliderView speedSlider;

    /**
     * Milliseconds the toolbar stays up after it is shown or a control is touched, before
     * hideToolbarRunnable slides it away. Each reset removes the pending runnable first, so only
     * one hide is ever queued.
     */
    private int autoHideDelay = 5000;
    /**
     * Created on the UI thread during field initialisation, so every runnable posted here runs on
     * the main looper and may touch views directly.
     */
    private Handler handler = new Handler();
    /**
     * True while the toolbar sits in its shown position. It is set at the end of
     * showToolbarAnimated and hideToolbarAnimated and read by the tap toggle in JsInterface.
     */
    private boolean toolbarShown = true;

    /**
     * Static, so it outlives this activity instance. When it is null at onCreate, it is refilled
     * from the saved Bundle.
     */
    public static MangaInfo manga;
    /**
     * The current chapter's page list, taken by reference from the chapter in loadChapter.
     * Clearing it also clears the chapter's own list, and PageLoader receives this same list
     * object.
     */
    public List<MangaInfo.MangaPage> pages;
    /**
     * Index into manga.chapters of the chapter on screen. Moving to a higher index is "previous"
     * and to a lower index is "next". So index 0 has no next button, and the last index has no
     * previous button.
     */
    private int pageIndex = 0;

    /**
     * False until the first onPageFinished, which belongs to the blank page loaded by initViews.
     * Only later finishes restore the scroll position and restart auto-scroll.
     */
    private boolean pageLoaded = false;
    /**
     * Scroll offsets are kept as fractions of the content height, not as pixels, so they survive a
     * rebuild where the height changes. Both are zeroed once applied.
     */
    private float savedScrollX = 0;
    private float savedScrollY = 0;

    /**
     * Posted with autoHideDelay. It checks toolbarShown so that a toolbar already hidden by a tap
     * is not animated again.
     */
    private Runnable hideToolbarRunnable = new Runnable() {
        @Override
        public void run() {
            if (toolbarShown) {
                hideToolbarAnimated();
            }
        }
    };
    /**
     * Pixels moved per auto-scroll tick. It is always the stored slider index plus one, so it is
     * at least 1.
     */
    private int scrollSpeed = 1;
    /**
     * Re-posts itself every 10 ms until removed, moving scrollSpeed pixels per tick; at speed 3
     * that is about 300 pixels a second. Removing the callback is the only way to stop it.
     */
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            webView.scrollBy(0, scrollSpeed);
            handler.postDelayed(this, 10);
        }
    };

    /**
     * Order matters here. initViews must run before loadChapter because it binds the views,
     * configures the WebView and loads the blank page that the first onPageFinished consumes.
     * restoreState runs only when the static manga was lost.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences metaData = getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // The stored source name is lowercased and handed to AppExecutors before any page loading
        // starts. A missing key yields an empty string.
        AppExecutors.setSource(this, metaData.getString("MANGA-SOURCE", "").toLowerCase());

        AppPrefs.currentActivity = this;
        setContentView(R.layout.activity_chapter);
        initViews();
        if (manga == null) {
            restoreState(savedInstanceState);
        }
        // Sets a fixed cookie for one site before any chapter loads, so WebView requests to that
        // site carry it.
        CookieManager.getInstance().setCookie("http://www.dm5.com", "isAdult=1");

        // Without the purchase flag, the ad view picks a tablet or phone unit id and starts
        // loading. With the flag, the ad view and its close button are removed from the layout and
        // adView stays null, which the null checks elsewhere rely on.
        if(!AppPrefs.removeAdsPurchased) {
            adView = (MoPubView) findViewById(R.id.adView);
            if (AppPrefs.isTablet(this))
                adView.setAdUnitId(AppPrefs.tabletAdUnitId);
            else
                adView.setAdUnitId(AppPrefs.phoneAdUnitId);
            adView.loadAd();
        } else {
            findViewById(R.id.adView).setVisibility(View.GONE);
            findViewById(R.id.btnClose).setVisibility(View.GONE);
        }

        // A saved Bundle wins over the launching Intent, so a recreated activity reopens the
        // chapter it was showing. Both sources default to 0.
        pageIndex = savedInstanceState != null ? savedInstanceState.getInt("iPosChapter", 0) : getIntent().getIntExtra("iPosChapter", 0);

        webView.setBackgroundColor(0);
        // Read mode 0 is vertical scrolling and any other value is horizontal. The go-to button's
        // rotation is what gotoTop later reads to choose a direction: 180 heads toward the bottom,
        // 90 toward the right end.
        if (AppPrefs.getReadMode(this) == 0){
            btnReadMode.setImageResource(R.drawable.top_bottom);
            btnGotoTop.setRotation(180);
        } else {
            btnReadMode.setImageResource(R.drawable.left_right);
            btnGotoTop.setRotation(90);
        }
        // In order to handle runtime permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is matched in onRequestPermissionsResult, which then calls
            // loadChapter. Until the user answers, the WebView shows only the blank page.
            ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else {
            loadChapter();
        }

    }
    /**
     * Only request code 1 is handled. A denial leaves the chapter unloaded and just shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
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
            }
        }
    }

    /**
     * Saves exactly what restoreState reads back. Both scroll axes are stored as fractions of the
     * content height; for example, scrollY 1500 on a 6000-pixel page is saved as 0.25.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("MangaInfo", manga);
        outState.putString("COVER_PATH", AppPrefs.coverPath);
        outState.putString("STORE_PATH", AppPrefs.downloadPath);
        outState.putFloat("ScrollPosX", (float) webView.getScrollX() / webView.getContentHeight());
        outState.putFloat("ScrollPosY", (float) webView.getScrollY() / webView.getContentHeight());
        outState.putBoolean("DisableAds", AppPrefs.removeAdsPurchased);
        outState.putInt("iPosChapter", pageIndex);
    }

    /**
     * Refills the static manga, the AppPrefs paths, the ad flag, the scroll fractions and
     * pageIndex from a Bundle. It does nothing when the Bundle is null.
     */
    public void restoreState(Bundle savedState) {
        if (savedState != null) {
            manga = (MangaInfo) savedState.getSerializable("MangaInfo");
            AppPrefs.coverPath = savedState.getString("COVER_PATH");
            AppPrefs.downloadPath = savedState.getString("STORE_PATH");
            savedScrollX = savedState.getFloat("ScrollPosX", 0);
            savedScrollY = savedState.getFloat("ScrollPosY", 0);
            AppPrefs.removeAdsPurchased= savedState.getBoolean("DisableAds", false);
            pageIndex = savedState.getInt("iPosChapter", 0);
        }
    }

    /**
     * Pauses WebView timers and ad refresh while the activity is hidden. WebView.pauseTimers acts
     * process-wide, which is why onResume must resume them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        webView.pauseTimers();
        if(adView != null)
            adView.setAutorefreshEnabled(false);
    }

    /**
     * Re-applies the stored orientation each time, since lockScreen may have changed it while the
     * activity was running.
     */
    @Override
    protected void onResume() {
        AppPrefs.currentActivity = this;
        super.onResume();
        webView.resumeTimers();
        if(adView != null)
            adView.setAutorefreshEnabled(true);

        setRequestedOrientation(AppPrefs.getScreenOrientation(this));
    }

    /**
     * Sets up the chapter at pageIndex: updates the title and page list, persists the read flag,
     * may purge other read chapters, and remembers this chapter as the last one read. It then
     * either rebuilds the HTML from local files or hands the emptied list to a PageLoader. It
     * requires manga to be non-null and pageIndex to be within manga.chapters.
     */
    private void loadChapter() {
        progressBar.setVisibility(View.VISIBLE);
        txtChapterName.setText(manga.chapters.get(pageIndex).title);
        pages = manga.chapters.get(pageIndex).pages;

        AppPrefs.refreshState(this);
        // The read flag is set on the object MangaStore returns for this title, not on the static
        // manga, and that object is then saved.
        MangaInfo mInfo = MangaStore.findManga(manga.title);
        mInfo.chapters.get(pageIndex).read = true;
        MangaStore.saveManga(mInfo);

        // The purge runs on a separate thread because it deletes directories and measures sizes.
        // Each failure is caught and only printed.
        if (AppPrefs.autoDeleteRead(this)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // delete the downloaded pages of the other read chapters

                        for (Chapter chapterInfo: manga.chapters){
                            if (!chapterInfo.read)
                                continue;

                            // The chapter on screen is skipped by a case-insensitive title match,
                            // so any chapter whose title differs only in case is also kept.
                            if (!chapterInfo.title.equalsIgnoreCase(manga.chapters.get(pageIndex).title)) {
                                String fName = AppPrefs.downloadPath + "/" + manga.title + "/" + chapterInfo.title;
                                // Removes every character outside the allowed set from the whole
                                // path. The allowed set is word characters, digits, underscore,
                                // slash, dot, hyphen and the listed Unicode ranges. For example,
                                // ".../Title/Ch 1: Start!" becomes ".../Title/Ch1Start".
                                fName = fName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f\u4e00-\u9fff0-9_/.-]+", "");
                                File dirPath = new File(fName);
                                try{
                                    // Each deletion has its own catch, so one failed chapter does
                                    // not stop the rest.
                                    FileUtils.deleteDirectory(dirPath);
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }


                        String fName = AppPrefs.downloadPath + "/" + manga.title;
                        String sizeText = "";
                        try {
                            fName = fName.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f\u4e00-\u9fff0-9_/.-]+", "");
                            File dirPath = new File(fName);
                            // A missing folder counts as 0 bytes. byteCountToDisplaySize rounds
                            // down to a whole unit, so 5,500,000 bytes shows as "5 MB". If sizing
                            // throws, sizeText stays empty, and the empty value is what gets
                            // stored.
                            long size = dirPath.exists() ? FileUtils.sizeOfDirectory(dirPath) : 0L;

                            sizeText = FileUtils.byteCountToDisplaySize(size);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The static manga is replaced by what refreshManga returns before its
                        // counters are reset, so the resets and storageSize apply to that returned
                        // object.
                        manga = AppPrefs.refreshManga(manga);
                        for (MangaInfo.Chapter chapterInfo : manga.chapters) {
                            // the chapter on screen keeps its files, and so its download record
                            if (chapterInfo.read && !chapterInfo.title.equalsIgnoreCase(manga.chapters.get(pageIndex).title)) {
                                chapterInfo.downloadedPages = 0;
                                chapterInfo.downloadTotal = 0;
                                chapterInfo.pages.clear();
                            }
                        }

                        manga.storageSize = sizeText;
                        MangaStore.saveManga(manga);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }
            }).start();
        }


        SharedPreferences pref;
        SharedPreferences.Editor editor;
        // Stores the title of the chapter now open under the manga's title in this preferences
        // file, replacing any earlier value.
        pref = getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
        editor = pref.edit();
        editor.putString(manga.title, manga.chapters.get(pageIndex).title);
        editor.apply();

        // Load pages
        progressBar.setVisibility(View.VISIBLE);

        // A cached page list is used only if every page still has a local file. One missing file
        // clears the list and starts a new PageLoader, and an empty list always starts one.
        if (pages.size() != 0) {
            boolean needToReload = false;
            for (MangaInfo.MangaPage page : pages) {
                if (AppPrefs.getLocalFile(page.fileName, AppPrefs.downloadPath) == null) {
                    needToReload = true;
                    break;
                }
            }
            if (needToReload) {
                // Clearing here also empties the chapter's own page list, since pages is the same
                // object.
                pages.clear();
                new PageLoader(this, manga, pageIndex, txtPageNum, pages, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else{
                reloadContent();
            }
        } else
            new PageLoader(this, manga, pageIndex, txtPageNum, pages, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        txtPageNum.setText("" + pages.size() + "/" + pages.size());

        // Hide the action bar after several seconds
        showToolbarAnimated();
        // The toolbar appears on every chapter load and hides again after autoHideDelay.
        handler.postDelayed(hideToolbarRunnable, autoHideDelay);
    }

    /**
     * Binds the views and sets their initial state from AppPrefs. It then configures the WebView
     * with its JavaScript bridge and page-finished hook, and finally loads a blank page.
     */
    private void initViews() {

        webView = (WebView) findViewById(R.id.webView);
        layoutToolbar = (LinearLayout) findViewById(R.id.layoutToolbar);
        btnLock = (ImageButton) findViewById(R.id.btnLock);
        btnReadMode = (ImageButton) findViewById(R.id.btnReadMode);
        btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
        btnAutoScroll = (ImageButton) findViewById(R.id.btnAutoScroll);
        btnGotoTop = (ImageButton) findViewById(R.id.btnGotoTop);
        txtChapterName = (TextView) findViewById(R.id.txtChapterName);
        txtPageNum = (TextView) findViewById(R.id.txtPageNum);
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnClose = (ImageButton) findViewById(R.id.btnClose);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        speedSlider = (RangeSliderView) findViewById(R.id.sliderSpeed);
        // AppPrefs stores the zero-based slider index, and speed is that index plus one; index 0
        // gives 1 pixel per tick.
        scrollSpeed = AppPrefs.getScrollSpeed(this) + 1;
        speedSlider.setInitialIndex(scrollSpeed - 1);
        speedSlider.setOnSlideListener(new RangeSliderView.OnSlideListener() {
            @Override
            public void onSlide(int index) {
                // Each slide updates both the live speed and the stored index. It also restarts
                // the hide timer so the toolbar stays up while the user drags.
                scrollSpeed = index + 1;
                AppPrefs.setScrollSpeed(getBaseContext(), index);
                handler.removeCallbacks(hideToolbarRunnable);
                handler.postDelayed(hideToolbarRunnable, autoHideDelay);
            }
        });
        btnBack.setOnTouchListener(new ButtonTouchListener());
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Both sensor-locked orientations show the lock icon, and any other stored value counts as
        // unlocked. This matches the cycle in lockScreen.
        switch (AppPrefs.getScreenOrientation(this)) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                btnLock.setImageResource(R.drawable.lock);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                btnLock.setImageResource(R.drawable.lock);
                break;
            default:
                btnLock.setImageResource(R.drawable.unlock);
                break;
        }

        if (AppPrefs.isAutoScroll(this)){
            btnAutoScroll.setImageResource(R.drawable.autoscroll_on);
            speedSlider.setVisibility(View.VISIBLE);
        }
        else{
            btnAutoScroll.setImageResource(R.drawable.autoscroll_off);
            speedSlider.setVisibility(View.INVISIBLE);
        }

        // Horizontal mode has no auto-scroll, so its button and slider stay hidden whatever the
        // auto-scroll setting.
        if (AppPrefs.getReadMode(this) != 0) {
            btnAutoScroll.setVisibility(View.INVISIBLE);
            speedSlider.setVisibility(View.INVISIBLE);
        }


        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are enabled for the generated pages, whose handlers call
        // AndroidFunction. Zoom is built in, with on-screen zoom buttons only when the preference
        // asks for them.
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(AppPrefs.showZoomControls(this));
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        // A fixed desktop user agent string is sent with every request this WebView makes.
        settings.setUserAgentString("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36");
        settings.setSupportZoom(true);

        JsInterface jsInterface = new JsInterface(this);
        // The name "AndroidFunction" must match window.AndroidFunction in every generated page's
        // script.
        webView.addJavascriptInterface(jsInterface, "AndroidFunction");

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!pageLoaded) {
                    pageLoaded = true;
                } else {
                    // Restoration is delayed 100 ms so getContentHeight can reflect the new
                    // content. Positions are the saved fractions times the new height; for
                    // example, 0.25 × 8000 gives 2000 pixels.
                    if (savedScrollX > 0 || savedScrollY > 0) {
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int positionX = (int) (savedScrollX * webView.getContentHeight());
                                int positionY = (int) (savedScrollY * webView.getContentHeight());
                                savedScrollX = 0;
                                savedScrollY = 0;
                                webView.scrollTo(positionX, positionY);
                            }
                        }, 100);
                    }

                    // Auto-scroll restarts after each content load only in vertical mode with the
                    // preference on. The existing callback is removed first, so two loops never
                    // run at once and double the speed.
                    if (AppPrefs.getReadMode(getApplicationContext()) == 0) {
                        if (AppPrefs.isAutoScroll(getApplicationContext())){
                            try
                            {
                                handler.removeCallbacks(autoScrollRunnable);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            handler.postDelayed(autoScrollRunnable, 100);
                        }
                    }
                }
            }
        });
        // The blank page forwards taps to showToolbar before any chapter content exists, and its
        // load finish is the one that sets pageLoaded.
        loadEmptyPage();
    }

    /**
     * Stops the auto-scroll loop, which would otherwise keep re-posting itself, and releases the
     * ad view when one exists.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(autoScrollRunnable);
        if(adView != null)
            adView.destroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cycles the orientation lock. A sensor-locked landscape or portrait becomes free sensor
     * rotation; any other state locks to the sensor variant of the current orientation. The new
     * value is applied at once, and the hide timer restarts.
     */
    public void lockScreen(View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);
        switch (AppPrefs.getScreenOrientation(this)) {
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                btnLock.setImageResource(R.drawable.unlock);
                AppPrefs.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                btnLock.setImageResource(R.drawable.unlock);
                AppPrefs.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            default:
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    AppPrefs.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    AppPrefs.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }

                btnLock.setImageResource(R.drawable.lock);
                break;
        }
        setRequestedOrientation(AppPrefs.getScreenOrientation(this));
        handler.removeCallbacks(hideToolbarRunnable);
        handler.postDelayed(hideToolbarRunnable, autoHideDelay);
    }

    /**
     * Toggles read mode between 0 (vertical) and 1 (horizontal). It adjusts the auto-scroll
     * controls and the go-to button's direction, then rebuilds the page in the new layout.
     */
    public void changeMode(View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);
        if (AppPrefs.getReadMode(this) == 0){
            AppPrefs.setReadMode(this, 1);
            btnReadMode.setImageResource(R.drawable.left_right);
            handler.removeCallbacks(autoScrollRunnable);
            btnAutoScroll.setVisibility(View.INVISIBLE);
            speedSlider.setVisibility(View.INVISIBLE);

            // In horizontal mode, -90 means back to the start and 90 means to the end. The
            // threshold is half the content height, the same test onScroll applies.
            if (webView.getScrollX() > 0 && webView.getScrollX() > (webView.getContentHeight()/2)){
                btnGotoTop.setRotation(-90);
            } else {
                btnGotoTop.setRotation(90);
            }
        }
        else{
            AppPrefs.setReadMode(this, 0);
            btnReadMode.setImageResource(R.drawable.top_bottom);
            btnAutoScroll.setVisibility(View.VISIBLE);
            // In vertical mode, 0 means to the top and 180 means to the bottom; past half the
            // content height the button points back up. Auto-scroll is not started here;
            // onPageFinished does that if the preference is on.
            if (webView.getScrollY() > 0 && webView.getScrollY() > (webView.getContentHeight()/2)){
                btnGotoTop.setRotation(0);
            } else {
                btnGotoTop.setRotation(180);
            }
        }

        reloadContent();
    }

    /**
     * Captures the current scroll as fractions before rebuilding, so onPageFinished can return the
     * reader to the same relative spot.
     */
    public void refreshData(View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);
        savedScrollX = (float) webView.getScrollX() / webView.getContentHeight();
        savedScrollY = (float) webView.getScrollY() / webView.getContentHeight();
        reloadContent();
    }

    /**
     * Toggles the auto-scroll preference. Turning it on starts the loop after 100 ms and restarts
     * the hide timer. Turning it off removes the loop and hides the speed slider.
     */
    public void autoAction(View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);
        if(AppPrefs.isAutoScroll(this)){
            AppPrefs.setAutoScroll(this, false);
            btnAutoScroll.setImageResource(R.drawable.autoscroll_off);
            speedSlider.setVisibility(View.INVISIBLE);
            try
            {
                handler.removeCallbacks(autoScrollRunnable);
            }catch (Exception e){
                e.printStackTrace();
            }

        }else {
            AppPrefs.setAutoScroll(this, true);
            btnAutoScroll.setImageResource(R.drawable.autoscroll_on);
            speedSlider.setVisibility(View.VISIBLE);
            handler.postDelayed(autoScrollRunnable, 100);
            handler.removeCallbacks(hideToolbarRunnable);
            handler.postDelayed(hideToolbarRunnable, autoHideDelay);
        }
    }

    /**
     * Jumps in the direction the button's rotation encodes. Toward the end, it scrolls through
     * page JavaScript: evaluateJavascript from KitKat, a javascript: URL before that. Back toward
     * the start, it runs a 400 ms animation of the WebView's scroll property down to 0.
     */
    public void gotoTop(View view) {
        YoYo.with(Techniques.Wave)
                .duration(500)
                .playOn(view);
        final int mode = AppPrefs.getReadMode(this);
        webView.computeScroll();
        if (mode == 0){
            // Rotation 180, set while in the top half, targets the bottom of the page; rotation 0
            // scrolls back to y = 0.
            if (btnGotoTop.getRotation() >= 180) {
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
                    webView.evaluateJavascript("window.scrollTo(0, document.body.scrollHeight);", null);
                else
                    webView.loadUrl("javascript:window.scrollTo(0, document.body.scrollHeight);");
            } else {
                ObjectAnimator anim = ObjectAnimator.ofInt(webView, "scrollY", webView.getScrollY(), 0);
                anim.setDuration(400);
                anim.start();
            }
        }
        else{
            // In horizontal mode, rotation 90 targets the right end of the row; -90 scrolls back
            // to x = 0.
            if (btnGotoTop.getRotation() >= 90) {
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
                    webView.evaluateJavascript("window.scrollTo(document.body.scrollWidth, 0);", null);
                else
                    webView.loadUrl("javascript:window.scrollTo(document.body.scrollWidth, 0);");
            } else {
                ObjectAnimator anim = ObjectAnimator.ofInt(webView, "scrollX", webView.getScrollX(), 0);
                anim.setDuration(400);
                anim.start();
            }
        }

    }

    /**
     * Rebuilds the WebView content from the current pages, using the layout for the stored read
     * mode, and hides the progress bar. It fetches nothing itself, so pages must already be
     * filled.
     */
    public void reloadContent() {
        if (AppPrefs.getReadMode(this) == 0)
            buildReaderHtml();
        else
            buildPagedHtml();

        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the vertical reader: one full-width image per page. A previous-chapter button sits
     * above the images when a higher index exists. A next-chapter button sits below when pageIndex
     * > 0; it stays hidden until body onload, which fires after the images finish loading.
     */
    private void buildReaderHtml() {
        String content;
        content = "<html><head>\n";
        content += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n";
        content += "<style>\n";
        content += " body {\n";
        content += "    background-color:transparent;\n";
        content += "    margin: 0;\n";
        content += "    padding: 0;\n";
        content += " }\n";
        content += " img {\n";
        // Each image shows the loading animation from the app assets as its background until its
        // own pixels cover it. The minimum size keeps an unloaded image visible.
        content += "    background: url(file:///android_asset/loading_gif.gif) no-repeat;\n";
        content += "    min-width: 150px;\n";
        content += "    min-height: 40px;\n";
        content += "    display: block;\n";
        content += "    width: 100%;\n";
        content += "    margin-bottom: 5px;\n";
        content += "    border: none;\n";
        content += " }\n";
        content += " button {\n";
        content += "    background-color: #808080;\n";
        content += "    display: block;\n";
        content += "    width: 100%;\n";
        content += "    height: 8vh;\n";
        content += "    border: none;\n";
        content += "    border-radius: 4px;\n";
        content += "    font-size:26sp;\n";
        content += "    color: #FFFFFF;\n";
        content += " }\n";
        content += "</style>\n";
        content += "<script type=\"text/javascript\">\n";

        content += " var timer = null;\n";
        content += " var interval = null;\n";

        content += "    function previousChap() {\n";
        content += "        window.AndroidFunction.previousChapter();\n";
        content += "    }\n";
        content += "    function nextChap() {\n";
        content += "        window.AndroidFunction.nextChapter();\n";
        content += "    }\n";
        content += "    function showTool() {\n";
        content += "        window.AndroidFunction.showToolbar();\n";
        content += "    }\n";
        // On a load error the image switches once to the bundled placeholder. Clearing onerror
        // first prevents a loop if the placeholder also fails.
        content += "    function reloadImg(pThis) {\n";
        content += "        pThis.onerror = null;\n";
        content += "        pThis.src = 'file:///android_asset/placeholder.png';\n";
        content += "    }\n";
        content += "    function showBottom() {\n";
        content += "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
        content += "    }\n";
        // Holding a finger still for 500 ms starts a page scroll of 1 pixel every 10 ms; any move,
        // lift or cancel stops it. A new touch first clears any leftover timer and interval.
        content += "    function touchstart() {\n";
        content += "        if (timer != null) { clearTimeout(timer); timer = null; }\n";
        content += "        if (interval != null) { clearInterval(interval); interval = null; }\n";
        content += "        timer = setTimeout(function(){ interval = setInterval(function(){ window.scrollBy(0, 1); }, 10); }, 500);\n";
        content += "    }\n";
        content += "    function touchend() {\n";
        content += "        if (timer != null) {\n";
        content += "            clearTimeout(timer); timer = null;\n";
        content += "            if (interval != null) { clearInterval(interval); interval = null; }\n";
        content += "        }\n";
        content += "    }\n";
        content += "    function scroll() {\n";
        content += "        window.AndroidFunction.onScroll();\n";
        content += "    }\n";

        // Every scroll is reported to onScroll, so the go-to button's direction follows the
        // reader's position.
        content += " document.addEventListener('scroll',scroll, false);\n";
        content += " document.addEventListener('touchstart',touchstart, false);\n";
        content += " document.addEventListener('touchend',touchend, false);\n";
        content += " document.addEventListener('touchmove',touchend, false);\n";
        content += " document.addEventListener('touchcancel',touchend, false);\n";

        content += "</script>\n";
        content += "</head>\n";
        // Any tap on the page goes to showToolbar, which tells single taps from double taps.
        content += "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";
        if(pageIndex < manga.chapters.size() - 1)
            content += "<button type=\"button\" onClick=\"previousChap()\">&#8679;</button>\n";

        int i = 0;
        for (MangaInfo.MangaPage page : pages) {
            i += 1;
            String src = page.url;
            // A page with a local file loads from disk; otherwise its remote URL is used. The src
            // is HTML-escaped because it sits inside a quoted attribute.
            String fName = AppPrefs.getLocalFile(page.fileName, AppPrefs.downloadPath);
            if (fName != null)
                src = "file:///" + fName;
            content += "<img id=\"img-" + i + "\" src=\"" + TextUtils.htmlEncode(src) + "\" onerror=\"reloadImg(this)\">";
        }

        if(pageIndex > 0)
            content += "<button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8681;</button>\n";

        // A trailing spacer lets the last image scroll clear of the bottom edge: 90 px on tablets,
        // 50 px on phones.
        if (AppPrefs.isTablet(this))
            content += "<div style='display:block;height:90px'></div></body></html>";
        else
            content += "<div style='display:block;height:50px'></div></body></html>";
        // The chapter URL is the base URL, so relative image URLs resolve against it.
        webView.loadDataWithBaseURL(manga.chapters.get(pageIndex).url, content, "text/html", "UTF-8", "");
    }

    /**
     * Builds the horizontal reader: one table row with a cell per page, flanked by narrow previous
     * and next chapter buttons under the same index rules as the vertical layout. The guide
     * overlay is shown only the first time, tracked by the GUIDE flag.
     */
    private void buildPagedHtml() {
        SharedPreferences pref = getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
        boolean hasLaunched = pref.getBoolean("GUIDE", false);
        if (!hasLaunched) {
            showGuide();
            pref.edit().putBoolean("GUIDE", true).apply();
        }

        String content;
        content = "<html><head>\n";
        content += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n<style>\n";
        content += " body {\n";
        content += "    background-color:transparent;\n";
        content += "    margin: 0;\n";
        content += "    padding: 0;\n";
        content += " }\n";
        content += " table {\n";
        content += "    border: none;\n";
        content += "    margin: 0;\n";
        content += "    padding: 0;\n";
        content += " }\n";
        content += " td {\n";
        content += "    valign: middle;\n";
        content += "    white-space: nowrap;\n";
        // From API 19, cells use 100vh. On older versions the height is computed in CSS pixels
        // from the WebView's height, or, when that is still 0, from the screen height minus the
        // status bar. For example, a 1920 px screen with a 72 px status bar at density 3 gives
        // (1920 − 72) / 3 = 616.
        if (Build.VERSION.SDK_INT >= 19) {
            content += "    height: 100vh;\n";
        } else {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int height = (int) (webView.getHeight() / metrics.density) ;
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            // The value 24 is used only when the dimen resource is not found, since getIdentifier
            // then returns 0.
            int statusBarHeight = 24;

            if (resourceId > 0)
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);

            statusBarHeight = (int) ((metrics.heightPixels - statusBarHeight) / metrics.density);
            if (height == 0)
                height = statusBarHeight;
            content += "    height: " + height + "px;\n";
        }
        content += " }\n";
        content += " img {\n";
        content += "    background: url(file:///android_asset/loading_gif.gif) no-repeat;\n";
        content += "    min-width: 150px;\n";
        content += "    min-height: 40px;\n";
        content += "    margin-right: 5px;\n";
        content += "    border: none;\n";
        content += "    max-width: 100vw;\n";
        content += "    max-height: 100vh;\n";
        content += " }\n";
        content += " button {\n";
        content += "    background-color: #808080;\n";
        content += "    height: 100%;\n";
        content += "    width: 100%;\n";
        content += "    border: none;\n";
        content += "    border-radius: 4px;\n";
        content += "    font-size:26sp;\n";
        content += "    color: #FFFFFF;\n";
        content += " }\n";
        content += "</style>\n";
        content += "<script type=\"text/javascript\">\n";
        content += "    function previousChap() {\n";
        content += "        window.AndroidFunction.previousChapter();\n";
        content += "    }\n";
        content += "    function nextChap() {\n";
        content += "        window.AndroidFunction.nextChapter();\n";
        content += "    }\n";
        content += "    function showTool() {\n";
        // Tap zones work as follows. The right third jumps to the first cell starting more than 10
        // px right of the current scroll. The left third goes back one cell. The middle third, or
        // a tap with no cell ahead, falls through to the toolbar toggle.
        content += "        var width = window.innerWidth || document.documentElement.clientWidth || document.body.clientWidth;\n";
        content += "        var imgs = document.getElementsByTagName('td');\n";
        content += "        for (var i = 0; i < imgs.length; i++) {\n";
        content += "            if (document.body.scrollLeft+10 < imgs[i].offsetLeft) {\n";
        content += "                if (event.clientX > width*2/3) {\n";
        content += "                    window.scrollTo(imgs[i].offsetLeft,0);\n";
        content += "                    return;\n";
        content += "                } else if (event.clientX < width/3) {\n";
        // If the view sits at least 10 px into cell i−1, going back snaps to that cell's start.
        // Otherwise the view is already aligned, so the target is cell i−2, clamped to 0.
        content += "                    if (i > 0 && document.body.scrollLeft-10 >= imgs[i-1].offsetLeft) {\n";
        content += "                        window.scrollTo(imgs[i-1].offsetLeft,0);\n";
        content += "                    } else {\n";
        content += "                        window.scrollTo(imgs[Math.max(i-2, 0)].offsetLeft,0);\n";
        content += "                    }\n";
        content += "                    return;\n";
        content += "                }\n";
        content += "            }\n";
        content += "        }\n";
        content += "        window.AndroidFunction.showToolbar();\n";
        content += "    }\n";
        content += "    function reloadImg(pThis) {\n";
        content += "        pThis.onerror = null;\n";
        content += "        pThis.src = 'file:///android_asset/placeholder.png';\n";
        content += "    }\n";
        content += "    function showBottom() {\n";
        content += "        document.getElementById(\"bottomChap\").style.visibility = \"visible\";\n";
        content += "    }\n";
        content += "    function scroll() {\n";
        content += "        window.AndroidFunction.onScroll();\n";
        content += "    }\n";
        content += " document.addEventListener('scroll',scroll, false);\n";
        content += "</script>\n";
        content += "</head>\n";
        content += "<body onClick=\"showTool()\" onload=\"showBottom()\">\n";
        content += "<table><tr>\n";
        int i = 0;
        if(pageIndex < manga.chapters.size() - 1) {
            // Cell ids run from img-0 for the previous button, through img-1..n for the pages, to
            // img-(n+1) for the next button.
            content += "<td id='img-0' style='width:8vw'><button type=\"button\" onClick=\"previousChap()\">&#8678;</button></td>\n";
        }

        for (MangaInfo.MangaPage page : pages) {
            i += 1;
            String src = page.url;
            String fName = AppPrefs.getLocalFile(page.fileName, AppPrefs.downloadPath);
            if (fName != null)
                src = "file:///" + fName;
            content += "<td id='img-" + i + "'>\n";
            content += "<img src=\"" + TextUtils.htmlEncode(src) + "\" onerror=\"reloadImg(this)\">";
            content += "</td>\n";
        }

        if(pageIndex > 0) {
            i += 1;
            content += "<td id='img-" + i + "' style='width:8vw'>" +
                    "<button id='bottomChap' style='visibility:hidden' type=\"button\" onClick=\"nextChap()\">&#8680;</button></td>\n";
        }

        content += "</tr></table>\n";
        content += "</body></html>";
        webView.loadDataWithBaseURL(manga.chapters.get(pageIndex).url, content, "text/html", "UTF-8", "");
    }

    /**
     * Loads a blank, transparent page whose only job is to forward taps to showToolbar. It is used
     * at start-up and before each chapter switch, so the old chapter is replaced while the new one
     * loads.
     */
    private void loadEmptyPage() {
        String content;
        content = "<html><head>\n";
        content += "<meta content=\"width=device-width, height=device-height, minimum-scale=1.0, maximum-scale=5.0, user-scalable=yes\" name=\"viewport\" />\n<style>\n";
        content += " body {\n";
        content += "    background-color:transparent;\n";
        content += "    margin: 0;\n";
        content += "    padding: 0;\n";
        content += "    width: 100%;\n";
        content += "    height: 100%;\n";
        content += " }\n";

        content += "</style>\n";
        content += "<script type=\"text/javascript\">\n";
        content += "    function showTool() {\n";
        content += "        window.AndroidFunction.showToolbar();\n";
        content += "    }\n";
        content += "</script>\n";
        content += "</head>\n";
        content += "<body onClick=\"showTool()\">\n";


        content += "</body></html>";
        webView.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    /**
     * Stops refresh and hides the banner together with its close button. showAdView reverses this
     * only when an ad view exists, so after purchase the close button stays hidden.
     */
    public void hideAdView(View view) {
        if(adView != null) {
            adView.setAutorefreshEnabled(false);
            adView.setVisibility(View.GONE);
        }
        btnClose.setVisibility(View.GONE);
    }

    public void showAdView(View view) {
        if(adView != null) {
            adView.setAutorefreshEnabled(true);
            adView.setVisibility(View.VISIBLE);
            btnClose.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reveals the guide overlay from the layout; hideGuide, wired to a view, removes it again.
     */
    public void showGuide(){
        LinearLayout layout = (LinearLayout) findViewById(R.id.guide);
        layout.setVisibility(View.VISIBLE);

    }

    public void hideGuide(View view){
        LinearLayout layout = (LinearLayout) findViewById(R.id.guide);
        layout.setVisibility(View.GONE);

    }


    /**
     * Slides the toolbar and each side control back to their layout positions over 500 ms and
     * marks the toolbar shown. It does not cancel a pending hide.
     */
    private void showToolbarAnimated() {
        ObjectAnimator animLayoutToolbar = ObjectAnimator.ofFloat(layoutToolbar,
                "translationY", 0);
        animLayoutToolbar.setDuration(500);
        animLayoutToolbar.start();
        ObjectAnimator animBtnLock = ObjectAnimator.ofFloat(btnLock,
                "translationX", 0);
        animBtnLock.setDuration(500);
        animBtnLock.start();
        ObjectAnimator animBtnReadMode = ObjectAnimator.ofFloat(btnReadMode,
                "translationX", 0);
        animBtnReadMode.setDuration(500);
        animBtnReadMode.start();
        ObjectAnimator animBtnRefresh = ObjectAnimator.ofFloat(btnRefresh,
                "translationX", 0);
        animBtnRefresh.setDuration(500);
        animBtnRefresh.start();
        ObjectAnimator animBtnAutoScroll = ObjectAnimator.ofFloat(btnAutoScroll,
                "translationX", 0);
        animBtnAutoScroll.setDuration(500);
        animBtnAutoScroll.start();
        ObjectAnimator animBtnGotoTop = ObjectAnimator.ofFloat(btnGotoTop,
                "translationX", 0);
        animBtnGotoTop.setDuration(500);
        animBtnGotoTop.start();
        ObjectAnimator animSliderSpeed = ObjectAnimator.ofFloat(speedSlider,
                "translationX", 0);
        animSliderSpeed.setDuration(500);
        animSliderSpeed.start();
        toolbarShown = true;
    }

    /**
     * Slides the toolbar up by its own height and each side control right by its own width, moving
     * each just past its edge. Sizes are read at call time, so they must already be laid out.
     */
    private void hideToolbarAnimated() {
        ObjectAnimator animLayoutToolbar = ObjectAnimator.ofFloat(layoutToolbar,
                "translationY", -layoutToolbar.getHeight());
        animLayoutToolbar.setDuration(500);
        animLayoutToolbar.start();
        ObjectAnimator animBtnLock = ObjectAnimator.ofFloat(btnLock,
                "translationX", btnLock.getWidth());
        animBtnLock.setDuration(500);
        animBtnLock.start();
        ObjectAnimator animBtnReadMode = ObjectAnimator.ofFloat(btnReadMode,
                "translationX", btnReadMode.getWidth());
        animBtnReadMode.setDuration(500);
        animBtnReadMode.start();
        ObjectAnimator animBtnRefresh = ObjectAnimator.ofFloat(btnRefresh,
                "translationX", btnRefresh.getWidth());
        animBtnRefresh.setDuration(500);
        animBtnRefresh.start();
        ObjectAnimator animBtnAutoScroll = ObjectAnimator.ofFloat(btnAutoScroll,
                "translationX", btnAutoScroll.getWidth());
        animBtnAutoScroll.setDuration(500);
        animBtnAutoScroll.start();
        ObjectAnimator animBtnGotoTop = ObjectAnimator.ofFloat(btnGotoTop,
                "translationX", btnGotoTop.getWidth());
        animBtnGotoTop.setDuration(500);
        animBtnGotoTop.start();
        ObjectAnimator animSliderSpeed = ObjectAnimator.ofFloat(speedSlider,
                "translationX", speedSlider.getWidth());
        animSliderSpeed.setDuration(500);
        animSliderSpeed.start();
        toolbarShown = false;
    }
    /**
     * Bridge object exposed to page JavaScript. Its annotated methods run on a WebView background
     * thread, so UI work is passed to runOnUiThread.
     */
    public class JsInterface {
        private Context context;
        /**
         * True between a first tap and either the 200 ms timeout or a second tap. It is guarded by
         * this object's monitor, which showToolbar also holds as a synchronized method.
         */
        private Boolean toolbarPending = false;
        /**
         * Runs when no second tap arrived within 200 ms. It claims the pending tap, then toggles
         * the toolbar, restarting the hide timer when showing and cancelling it when hiding.
         */
        Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (JsInterface.this) {
                    if (!toolbarPending) return;
                    toolbarPending = false;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!toolbarShown) {
                            showToolbarAnimated();
                            ChapterActivity.this.handler.removeCallbacks(hideToolbarRunnable);
                            ChapterActivity.this.handler.postDelayed(hideToolbarRunnable, autoHideDelay);
                        }else {
                            hideToolbarAnimated();
                            ChapterActivity.this.handler.removeCallbacks(hideToolbarRunnable);
                        }
                    }
                });
            }
        };
        /**
         * A separate Handler, created with this object on the UI thread, used only for the
         * double-tap timeout.
         */
        private Handler handler = new Handler();

        JsInterface(Context context) {
            this.context = context;
        }

        /**
         * Moves to the next chapter, which is the lower index, if one exists. It blanks the
         * WebView, toasts the new title, loads the chapter, scrolls to the origin and brings the
         * ad back.
         */
        @JavascriptInterface
        public void nextChapter() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(pageIndex > 0) {
                        pageIndex -= 1;
                        loadEmptyPage();
                        Toast.makeText(context, manga.chapters.get(pageIndex).title, Toast.LENGTH_SHORT).show();
                        loadChapter();
                        webView.scrollTo(0, 0);
                        showAdView(null);
                    }
                }
            });
        }

        /**
         * Mirror of nextChapter toward higher indexes, bounded by the last chapter in the list.
         */
        @JavascriptInterface
        public void previousChapter() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pageIndex < manga.chapters.size() - 1) {
                        pageIndex += 1;
                        loadEmptyPage();
                        Toast.makeText(context, manga.chapters.get(pageIndex).title, Toast.LENGTH_SHORT).show();
                        loadChapter();
                        webView.scrollTo(0, 0);
                        showAdView(null);
                    }
                }
            });
        }

        @JavascriptInterface
        public synchronized void showToolbar() {
            if(toolbarPending) {
                handler.removeCallbacks(hideRunnable);
                toolbarPending = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(webView.zoomOut()){
                            webView.zoomOut();
                            webView.zoomOut();
                            webView.zoomOut();
                            webView.zoomOut();
                            webView.zoomOut();
                        }
                        else{
                            webView.zoomIn();
                            webView.zoomIn();
                        }

                    }
                });
            }
            else{
                toolbarPending = true;
                handler.postDelayed(hideRunnable, 200);
            }
        }

        @JavascriptInterface
        public void scrollWebTo(int x, int y) {
            webView.scrollTo(x, y);
        }

        /**
         * Keeps the go-to button's rotation in step with the position. Past half the content
         * height it points back toward the start, otherwise toward the end, using the per-mode
         * angles that gotoTop reads.
         */
        @JavascriptInterface
        public void onScroll() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (AppPrefs.getReadMode(getApplicationContext()) == 0){
                        if (webView.getScrollY() > 0 && webView.getScrollY() > (webView.getContentHeight()/2)){
                            btnGotoTop.setRotation(0);
                        } else {
                            btnGotoTop.setRotation(180);
                        }
                    } else {
                        if (webView.getScrollX() > 0 && webView.getScrollX() > (webView.getContentHeight()/2)){
                            btnGotoTop.setRotation(-90);
                        } else {
                            btnGotoTop.setRotation(90);
                        }
                    }
                }
            });
        }
    }
}
