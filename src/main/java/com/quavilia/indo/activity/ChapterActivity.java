package com.quavilia.indo.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.channguyen.rsv.RangeSliderView;
import com.mopub.mobileads.MoPubView;
import com.quavilia.AppExecutors;
import com.quavilia.indo.common.AppSettings;
import com.quavilia.indo.common.MangaEntry;
import com.quavilia.indo.common.MangaStorage;
import com.quavilia.manga_reader.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.List;

/**
 * The reader: the pages of chapter "iPosChapter" of ChapterActivity.manga in a WebView, from the download
 * folder where they were saved and from the site otherwise; top-to-bottom or left-to-right, with auto-scroll,
 * orientation lock, and buttons to the previous (older) and next (newer) chapter.
 */
public class ChapterActivity extends Activity {

    public static MangaEntry manga;

    private final Handler handler = new Handler();
    private WebView webView;
    private View toolbar;
    private ImageButton lockButton, readModeButton, autoScrollButton;
    private TextView chapterName, pageNum;
    private RangeSliderView speedSlider;
    private MoPubView adView;
    private int chapterIndex = 0;
    private int scrollSpeed = 1;
    private List<MangaEntry.PageEntry> pages;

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
        AppSettings.init(this);
        setContentView(R.layout.activity_chapter);
        chapterIndex = getIntent().getIntExtra("iPosChapter", 0);
        if (savedInstanceState != null && savedInstanceState.containsKey("MangaEntry")) {
            manga = (MangaEntry) savedInstanceState.getSerializable("MangaEntry");
            chapterIndex = savedInstanceState.getInt("iPosChapter", chapterIndex);
        }

        webView = (WebView) findViewById(R.id.webView);
        toolbar = findViewById(R.id.layoutToolbar);
        lockButton = (ImageButton) findViewById(R.id.btnLock);
        readModeButton = (ImageButton) findViewById(R.id.btnReadMode);
        autoScrollButton = (ImageButton) findViewById(R.id.btnAutoScroll);
        chapterName = (TextView) findViewById(R.id.txtChapterName);
        pageNum = (TextView) findViewById(R.id.txtPageNum);
        speedSlider = (RangeSliderView) findViewById(R.id.sliderSpeed);
        adView = (MoPubView) findViewById(R.id.adView);
        if (!AppSettings.adsRemoved) {
            adView.setAdUnitId(AppSettings.bannerAdUnitId);
            adView.loadAd();
        } else {
            hideAdView(null);
        }
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        scrollSpeed = AppSettings.getScrollSpeed(this) + 1;
        speedSlider.setInitialIndex(scrollSpeed - 1);
        speedSlider.setOnSlideListener(new RangeSliderView.OnSlideListener() {
            @Override
            public void onSlide(int index) {
                scrollSpeed = index + 1;
                AppSettings.setScrollSpeed(ChapterActivity.this, index);
            }
        });
        showControls();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(AppSettings.isOn(this, "ZOOM"));
        settings.setUseWideViewPort(true);
        webView.setBackgroundColor(0);
        webView.addJavascriptInterface(new JsInterface(), "AndroidFunction");
        loadChapter();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putSerializable("MangaEntry", manga);
        state.putInt("iPosChapter", chapterIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setRequestedOrientation(AppSettings.getOrientation(this));
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(autoScrollTask);
        adView.destroy();
        super.onDestroy();
    }

    // Shows the chapter: marks it read, keeps it as the manga's last read one and loads its pages
    private void loadChapter() {
        final MangaEntry.ChapterEntry chapter = manga.chapters.get(chapterIndex);
        chapterName.setText(chapter.title);
        synchronized (MangaStorage.class) {
            MangaEntry stored = AppSettings.reload(manga);
            stored.chapters.get(chapterIndex).read = true;
            MangaStorage.saveManga(stored);
        }
        getSharedPreferences("MangaIndoInfo", MODE_PRIVATE).edit().putString(manga.title, chapter.title).apply();
        if (AppSettings.isOn(this, "AUTO_DELETE"))
            deleteReadChapters(chapter);

        pages = chapter.pages;
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        if (!pages.isEmpty()) {
            renderPages();
            return;
        }
        new AsyncTask<Void, Void, List<MangaEntry.PageEntry>>() {
            @Override
            protected List<MangaEntry.PageEntry> doInBackground(Void... params) {
                try {
                    return AppSettings.fetchPages(manga.title, chapter);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<MangaEntry.PageEntry> result) {
                if (result == null || chapter != manga.chapters.get(chapterIndex))
                    return;
                chapter.pages = pages = result;
                synchronized (MangaStorage.class) {
                    MangaEntry stored = MangaStorage.loadManga(manga.title);
                    if (stored != null && chapterIndex < stored.chapters.size() && stored.chapters.get(chapterIndex).pages.isEmpty()) {
                        stored.chapters.get(chapterIndex).pages = result;
                        MangaStorage.saveManga(stored);
                    }
                }
                renderPages();
            }
        }.executeOnExecutor(AppExecutors.executor);
    }

    // the downloads of the other read chapters go, as the auto-delete setting asks
    private void deleteReadChapters(final MangaEntry.ChapterEntry current) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (MangaStorage.class) {
                    MangaEntry stored = MangaStorage.loadManga(manga.title);
                    for (MangaEntry.ChapterEntry chapter : stored.chapters) {
                        if (chapter.read && !chapter.url.equals(current.url) && chapter.downloaded > 0) {
                            FileUtils.deleteQuietly(new File(AppSettings.sanitize(AppSettings.downloadDir + "/" + manga.title + "/" + chapter.title)));
                            chapter.status = 0;
                            chapter.downloaded = 0;
                        }
                    }
                    stored.storageSize = AppSettings.folderSize(AppSettings.downloadDir + "/" + manga.title);
                    MangaStorage.saveManga(stored);
                }
            }
        }).start();
    }

    private void renderPages() {
        boolean vertical = AppSettings.getReadMode(this) == 0;
        StringBuilder html = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" />"
                + "<style>body{margin:0;padding:0;background-color:transparent}img{border:none;min-width:150px;min-height:40px;"
                + (vertical ? "display:block;width:100%;margin-bottom:5px}" : "max-width:100vw;max-height:100vh;margin-right:5px}td{height:100vh}")
                + "button{width:100%;height:" + (vertical ? "8vh" : "100%") + ";border:none;background-color:#808080;color:#FFFFFF}</style>"
                + "</head><body onClick=\"window.AndroidFunction.showToolbar()\">" + (vertical ? "" : "<table><tr>"));
        String cell = vertical ? "%s" : "<td>%s</td>";
        if (chapterIndex < manga.chapters.size() - 1)
            html.append(String.format(cell, "<button onClick=\"window.AndroidFunction.previousChapter()\">&#8679;</button>"));
        for (MangaEntry.PageEntry page : pages) {
            File file = new File(AppSettings.downloadDir, page.path);
            String source = file.isFile() ? "file:///" + file.getAbsolutePath() : page.url;
            html.append(String.format(cell, "<img src=\"" + TextUtils.htmlEncode(source) + "\">"));
        }
        if (chapterIndex > 0)
            html.append(String.format(cell, "<button onClick=\"window.AndroidFunction.nextChapter()\">&#8681;</button>"));
        html.append(vertical ? "</body></html>" : "</tr></table></body></html>");
        webView.loadDataWithBaseURL("", html.toString(), "text/html", "UTF-8", "");
        pageNum.setText(pages.size() + "/" + pages.size());
        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
        handler.removeCallbacks(autoScrollTask);
        if (vertical && AppSettings.isOn(this, "AUTO_SCROLL"))
            handler.postDelayed(autoScrollTask, 100);
    }

    private void showControls() {
        int orientation = AppSettings.getOrientation(this);
        lockButton.setImageResource(orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR ? R.drawable.unlock : R.drawable.lock);
        boolean vertical = AppSettings.getReadMode(this) == 0;
        readModeButton.setImageResource(vertical ? R.drawable.top_bottom : R.drawable.left_right);
        boolean autoScroll = AppSettings.isOn(this, "AUTO_SCROLL");
        autoScrollButton.setImageResource(autoScroll ? R.drawable.autoscroll_on : R.drawable.autoscroll_off);
        autoScrollButton.setVisibility(vertical ? View.VISIBLE : View.INVISIBLE);
        speedSlider.setVisibility(vertical && autoScroll ? View.VISIBLE : View.INVISIBLE);
    }

    // Locks the screen in its present orientation, or unlocks it
    public void lockScreen(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        if (AppSettings.getOrientation(this) != ActivityInfo.SCREEN_ORIENTATION_SENSOR)
            AppSettings.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            AppSettings.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else
            AppSettings.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setRequestedOrientation(AppSettings.getOrientation(this));
        showControls();
    }

    // Switches between top-to-bottom and left-to-right reading
    public void changeMode(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        AppSettings.setReadMode(this, 1 - AppSettings.getReadMode(this));
        showControls();
        renderPages();
    }

    public void refreshData(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        renderPages();
    }

    // Turns auto-scroll (top-to-bottom reading) on or off
    public void autoAction(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        AppSettings.setOn(this, "AUTO_SCROLL", !AppSettings.isOn(this, "AUTO_SCROLL"));
        showControls();
        handler.removeCallbacks(autoScrollTask);
        if (AppSettings.isOn(this, "AUTO_SCROLL"))
            handler.postDelayed(autoScrollTask, 100);
    }

    public void gotoTop(View view) {
        YoYo.with(Techniques.Wave).duration(500).playOn(view);
        webView.scrollTo(0, 0);
    }

    public void hideAdView(View view) {
        adView.setAutorefreshEnabled(false);
        adView.setVisibility(View.GONE);
        findViewById(R.id.btnClose).setVisibility(View.GONE);
    }

    public void hideGuide(View view) {
        findViewById(R.id.guide).setVisibility(View.GONE);
    }

    private void openChapter(int index) {
        if (index < 0 || index >= manga.chapters.size())
            return;
        chapterIndex = index;
        Toast.makeText(this, manga.chapters.get(index).title, Toast.LENGTH_SHORT).show();
        loadChapter();
        webView.scrollTo(0, 0);
    }

    /** The page's buttons and taps; the page calls these off the UI thread. */
    public class JsInterface {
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
                    int visibility = toolbar.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
                    for (int id : new int[]{R.id.layoutToolbar, R.id.btnGotoTop, R.id.btnAutoScroll})
                        findViewById(id).setVisibility(visibility);
                    if (AppSettings.getReadMode(ChapterActivity.this) != 0)
                        autoScrollButton.setVisibility(View.INVISIBLE);
                }
            });
        }
    }
}
