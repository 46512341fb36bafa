package com.quavilia.brasil.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.channguyen.rsv.RangeSliderView;
import com.mopub.mobileads.MoPubView;
import com.quavilia.AppExecutors;
import com.quavilia.brasil.common.Manga;
import com.quavilia.brasil.common.MangaRepository;
import com.quavilia.brasil.common.MangaUtils;
import com.quavilia.manga_reader.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader: the pages of one chapter (from the download folder where they are saved, else from the
 * site) in a WebView, one under the other or side by side; a button at either end opens the previous or
 * next chapter. The toolbar holds the orientation lock, the read mode, reload, auto-scroll (with its
 * speed) and the jump to the top or end; it hides after a while and a tap brings it back.
 */
public class ChapterActivity extends Activity {
    public static Manga manga;

    private WebView webView;
    private View toolbar;
    private ImageButton lockButton, readModeButton, autoScrollButton, gotoTopButton;
    private TextView chapterName, pageNum;
    private RangeSliderView speedSlider;
    private MoPubView adView;
    private List<String> pages = new ArrayList<>();
    private int chapterIndex = 0;
    private int scrollSpeed = 1;
    private final int delay = 5000;
    private boolean toolbarVisible = true;
    private final Handler handler = new Handler();

    private final Runnable hideToolbarTask = new Runnable() {
        @Override
        public void run() {
            if (toolbarVisible)
                setToolbarShown(false);
        }
    };
    private final Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            webView.scrollBy(0, scrollSpeed);
            handler.postDelayed(this, 10);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        MangaUtils.currentActivity = this;
        setContentView(R.layout.activity_chapter);
        if (savedInstanceState != null) {
            manga = (Manga) savedInstanceState.getSerializable("Manga");
            MangaUtils.adsRemoved = savedInstanceState.getBoolean("DisableAds", false);
        }
        MangaUtils.prepareFolders(this);
        chapterIndex = savedInstanceState != null ? savedInstanceState.getInt("iPosChapter", 0) : getIntent().getIntExtra("iPosChapter", 0);
        bindViews();

        adView = (MoPubView) findViewById(R.id.adView);
        if (!MangaUtils.adsRemoved) {
            adView.setAdUnitId(MangaUtils.isTablet(this) ? MangaUtils.tabletBannerAdUnitId : MangaUtils.bannerAdUnitId);
            adView.loadAd();
        } else {
            adView.setVisibility(View.GONE);
            findViewById(R.id.btnClose).setVisibility(View.GONE);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        else
            loadChapter();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            loadChapter();
        else
            Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putSerializable("Manga", manga);
        state.putBoolean("DisableAds", MangaUtils.adsRemoved);
        state.putInt("iPosChapter", chapterIndex);
    }

    @Override
    protected void onResume() {
        MangaUtils.currentActivity = this;
        super.onResume();
        webView.resumeTimers();
        adView.setAutorefreshEnabled(!MangaUtils.adsRemoved);
        setRequestedOrientation(MangaUtils.getScreenOrientation(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.pauseTimers();
        adView.setAutorefreshEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        adView.destroy();
    }

    private void bindViews() {
        webView = (WebView) findViewById(R.id.webView);
        toolbar = findViewById(R.id.layoutToolbar);
        lockButton = (ImageButton) findViewById(R.id.btnLock);
        readModeButton = (ImageButton) findViewById(R.id.btnReadMode);
        autoScrollButton = (ImageButton) findViewById(R.id.btnAutoScroll);
        gotoTopButton = (ImageButton) findViewById(R.id.btnGotoTop);
        chapterName = (TextView) findViewById(R.id.txtChapterName);
        pageNum = (TextView) findViewById(R.id.txtPageNum);
        speedSlider = (RangeSliderView) findViewById(R.id.sliderSpeed);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        scrollSpeed = MangaUtils.getScrollSpeed(this) + 1;
        speedSlider.setInitialIndex(scrollSpeed - 1);
        speedSlider.setOnSlideListener(new RangeSliderView.OnSlideListener() {
            @Override
            public void onSlide(int index) {
                scrollSpeed = index + 1;
                MangaUtils.setScrollSpeed(ChapterActivity.this, index);
                restartToolbarTimer();
            }
        });
        lockButton.setImageResource(MangaUtils.getScreenOrientation(this) == ActivityInfo.SCREEN_ORIENTATION_SENSOR ? R.drawable.unlock : R.drawable.lock);
        showReadMode();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(MangaUtils.isZoomControlsEnabled(this));
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        webView.setBackgroundColor(0x00000000);
        webView.addJavascriptInterface(new JsBridge(), "AndroidFunction");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                handler.removeCallbacks(autoScrollTask);
                if (MangaUtils.getReadMode(ChapterActivity.this) == 0 && MangaUtils.isAutoScroll(ChapterActivity.this))
                    handler.postDelayed(autoScrollTask, 100);
            }
        });
    }

    // the read mode's button and the auto-scroll controls, which only the vertical mode has
    private void showReadMode() {
        boolean vertical = MangaUtils.getReadMode(this) == 0;
        readModeButton.setImageResource(vertical ? R.drawable.top_bottom : R.drawable.left_right);
        gotoTopButton.setRotation(vertical ? 180 : 90);
        autoScrollButton.setImageResource(MangaUtils.isAutoScroll(this) ? R.drawable.autoscroll_on : R.drawable.autoscroll_off);
        autoScrollButton.setVisibility(vertical ? View.VISIBLE : View.INVISIBLE);
        speedSlider.setVisibility(vertical && MangaUtils.isAutoScroll(this) ? View.VISIBLE : View.INVISIBLE);
    }

    // Shows the chapter (marked read, remembered as the title's last one) from its stored page list, or
    // reads the list from the site first
    private void loadChapter() {
        Manga.Chapter chapter = manga.chapters.get(chapterIndex);
        chapterName.setText(chapter.name);
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        synchronized (MangaRepository.class) {
            Manga stored = MangaUtils.mergeSavedManga(manga);
            stored.chapters.get(chapterIndex).read = true;
            MangaRepository.saveManga(stored);
        }
        getSharedPreferences("MangaBrasilInfo", MODE_PRIVATE).edit().putString(manga.title, chapter.name).apply();
        if (MangaUtils.isAutoDeleteEnabled(this))
            deleteReadChapters(chapterIndex);

        pages = new ArrayList<>(chapter.pageFiles);
        if (pages.isEmpty())
            new PageLoadTask(chapterIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chapter.url);
        else
            reloadPage();
        setToolbarShown(true);
        restartToolbarTimer();
    }

    // Auto-delete: the downloaded pages of the other chapters read go
    private void deleteReadChapters(final int current) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (MangaRepository.class) {
                    Manga stored = MangaUtils.mergeSavedManga(manga);
                    for (int i = 0; i < stored.chapters.size(); i++) {
                        Manga.Chapter chapter = stored.chapters.get(i);
                        if (i == current || !chapter.read || chapter.downloadedPages == 0)
                            continue;
                        try {
                            FileUtils.deleteDirectory(MangaUtils.pageFile(stored.title, chapter.name, 1).getParentFile());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        chapter.selected = false;
                        chapter.downloadedPages = 0;
                    }
                    MangaRepository.saveManga(stored);
                }
            }
        }).start();
    }

    private void reloadPage() {
        pageNum.setText(pages.size() + "/" + pages.size());
        List<String> sources = new ArrayList<>();
        for (int i = 0; i < pages.size(); i++) {
            File local = MangaUtils.pageFile(manga.title, manga.chapters.get(chapterIndex).name, i + 1);
            sources.add(TextUtils.htmlEncode(local.isFile() ? "file:///" + local.getAbsolutePath() : pages.get(i)));
        }
        boolean vertical = MangaUtils.getReadMode(this) == 0;
        if (!vertical) {
            SharedPreferences info = getSharedPreferences("MangaBrasilInfo", MODE_PRIVATE);
            if (!info.getBoolean("GUIDE", false)) {
                findViewById(R.id.guide).setVisibility(View.VISIBLE);
                info.edit().putBoolean("GUIDE", true).apply();
            }
        }
        String previous = chapterIndex < manga.chapters.size() - 1
                ? "<button onclick=\"AndroidFunction.previousChapter()\">" + (vertical ? "&#8679;" : "&#8678;") + "</button>" : "";
        String next = chapterIndex > 0 ? "<button onclick=\"AndroidFunction.nextChapter()\">" + (vertical ? "&#8681;" : "&#8680;") + "</button>" : "";
        StringBuilder html = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width, minimum-scale=1.0, "
                + "maximum-scale=5.0, user-scalable=yes\"><style>body{margin:0;padding:0;background:transparent}"
                + "img{border:none;min-width:150px;min-height:40px}button{width:100%;height:100%;min-height:8vh;border:none;"
                + "border-radius:4px;background:#808080;color:#FFFFFF;font-size:26px}"
                + (vertical ? "img{display:block;width:100%;margin-bottom:5px}" : "td{height:100vh;white-space:nowrap}img{max-width:100vw;max-height:100vh;margin-right:5px}")
                + "</style><script>function page(){AndroidFunction.onScroll();}document.addEventListener('scroll',page,false);</script>"
                + "</head><body onclick=\"AndroidFunction.showToolbar()\">");
        if (vertical) {
            html.append(previous);
            for (String src : sources)
                html.append("<img src=\"").append(src).append("\" onerror=\"this.onerror=null;this.src='file:///android_asset/placeholder.png'\">");
            html.append(next).append("<div style=\"height:").append(MangaUtils.isTablet(this) ? 90 : 50).append("px\"></div>");
        } else {
            html.append("<table><tr>").append(previous.isEmpty() ? "" : "<td style=\"width:8vw\">" + previous + "</td>");
            for (String src : sources)
                html.append("<td><img src=\"").append(src).append("\" onerror=\"this.onerror=null;this.src='file:///android_asset/placeholder.png'\"></td>");
            html.append(next.isEmpty() ? "" : "<td style=\"width:8vw\">" + next + "</td>").append("</tr></table>");
        }
        webView.loadDataWithBaseURL("", html.append("</body></html>").toString(), "text/html", "UTF-8", "");
        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
    }

    private void openChapter(int index) {
        if (index < 0 || index >= manga.chapters.size())
            return;
        chapterIndex = index;
        Toast.makeText(this, manga.chapters.get(index).name, Toast.LENGTH_SHORT).show();
        loadChapter();
        webView.scrollTo(0, 0);
        showAdView(null);
    }

    public void lockScreen(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        if (MangaUtils.getScreenOrientation(this) != ActivityInfo.SCREEN_ORIENTATION_SENSOR)
            MangaUtils.setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            MangaUtils.setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else
            MangaUtils.setScreenOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        int orientation = MangaUtils.getScreenOrientation(this);
        lockButton.setImageResource(orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR ? R.drawable.unlock : R.drawable.lock);
        setRequestedOrientation(orientation);
        restartToolbarTimer();
    }

    public void changeMode(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        MangaUtils.setReadMode(this, MangaUtils.getReadMode(this) == 0 ? 1 : 0);
        handler.removeCallbacks(autoScrollTask);
        showReadMode();
        reloadPage();
    }

    public void refreshData(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        reloadPage();
    }

    public void autoAction(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        MangaUtils.setAutoScroll(this, !MangaUtils.isAutoScroll(this));
        showReadMode();
        handler.removeCallbacks(autoScrollTask);
        if (MangaUtils.isAutoScroll(this)) {
            handler.postDelayed(autoScrollTask, 100);
            restartToolbarTimer();
        }
    }

    // to the end of the chapter, or back to its start once past the middle
    public void gotoTop(View v) {
        YoYo.with(Techniques.Wave).duration(500).playOn(v);
        boolean vertical = MangaUtils.getReadMode(this) == 0;
        if (gotoTopButton.getRotation() >= 90)
            webView.evaluateJavascript(vertical ? "window.scrollTo(0, document.body.scrollHeight);" : "window.scrollTo(document.body.scrollWidth, 0);", null);
        else
            ObjectAnimator.ofInt(webView, vertical ? "scrollY" : "scrollX", vertical ? webView.getScrollY() : webView.getScrollX(), 0).setDuration(400).start();
    }

    public void hideAdView(View view) {
        adView.setAutorefreshEnabled(false);
        adView.setVisibility(View.GONE);
        findViewById(R.id.btnClose).setVisibility(View.GONE);
    }

    public void showAdView(View view) {
        if (!MangaUtils.adsRemoved) {
            adView.setAutorefreshEnabled(true);
            adView.setVisibility(View.VISIBLE);
            findViewById(R.id.btnClose).setVisibility(View.VISIBLE);
        }
    }

    public void hideGuide(View view) {
        findViewById(R.id.guide).setVisibility(View.GONE);
    }

    private void restartToolbarTimer() {
        handler.removeCallbacks(hideToolbarTask);
        handler.postDelayed(hideToolbarTask, delay);
    }

    private void setToolbarShown(boolean shown) {
        ObjectAnimator.ofFloat(toolbar, "translationY", shown ? 0 : -toolbar.getHeight()).setDuration(500).start();
        for (View button : new View[]{lockButton, readModeButton, findViewById(R.id.btnRefresh), autoScrollButton, gotoTopButton, speedSlider})
            ObjectAnimator.ofFloat(button, "translationX", shown ? 0 : gotoTopButton.getWidth()).setDuration(500).start();
        toolbarVisible = shown;
    }

    public class JsBridge {
        private final Handler tapHandler = new Handler();
        private boolean tapPending = false;

        // A single tap toggles the toolbar; a second tap within 200 ms zooms instead
        private final Runnable toolbarToggle = new Runnable() {
            @Override
            public void run() {
                tapPending = false;
                setToolbarShown(!toolbarVisible);
                if (toolbarVisible)
                    restartToolbarTimer();
                else
                    handler.removeCallbacks(hideToolbarTask);
            }
        };

        @JavascriptInterface
        public void nextChapter() {
            runOnUiThread(new Runnable() {
                public void run() {
                    openChapter(chapterIndex - 1);
                }
            });
        }

        @JavascriptInterface
        public void previousChapter() {
            runOnUiThread(new Runnable() {
                public void run() {
                    openChapter(chapterIndex + 1);
                }
            });
        }

        @JavascriptInterface
        public void showToolbar() {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!tapPending) {
                        tapPending = true;
                        tapHandler.postDelayed(toolbarToggle, 200);
                        return;
                    }
                    tapHandler.removeCallbacks(toolbarToggle);
                    tapPending = false;
                    if (!webView.zoomOut())
                        webView.zoomIn();
                }
            });
        }

        // the jump button points back to the start once past the middle of the chapter
        @JavascriptInterface
        public void onScroll() {
            runOnUiThread(new Runnable() {
                public void run() {
                    boolean vertical = MangaUtils.getReadMode(ChapterActivity.this) == 0;
                    int scrolled = vertical ? webView.getScrollY() : webView.getScrollX();
                    boolean past = scrolled > 0 && scrolled > webView.getContentHeight() / 2;
                    gotoTopButton.setRotation(vertical ? (past ? 0 : 180) : (past ? -90 : 90));
                }
            });
        }
    }

    // Reads the chapter's page list from the site and stores it with the chapter
    private class PageLoadTask extends AsyncTask<String, Void, List<String>> {
        private final int index;

        PageLoadTask(int index) {
            this.index = index;
        }

        @Override
        protected List<String> doInBackground(String... urls) {
            try {
                return MangaUtils.fetchPages(urls[0]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<String> result) {
            if (index != chapterIndex || isFinishing())
                return;
            if (result == null) {
                Toast.makeText(ChapterActivity.this, "Failed to load chapter pages", Toast.LENGTH_SHORT).show();
                result = new ArrayList<>();
            }
            pages = result;
            if (!result.isEmpty()) {
                synchronized (MangaRepository.class) {
                    Manga stored = MangaUtils.mergeSavedManga(manga);
                    stored.chapters.get(index).pageFiles = new ArrayList<>(result);
                    MangaRepository.saveManga(stored);
                }
            }
            reloadPage();
        }
    }
}
