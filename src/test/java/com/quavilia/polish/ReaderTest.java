package com.quavilia.polish;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.polish.activity.ChapterActivity;
import com.quavilia.polish.activity.DetailActivity;
import com.quavilia.polish.common.AppConfig;
import com.quavilia.polish.common.Manga;
import com.quavilia.polish.common.MangaRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReaderTest extends PlTestBase {
    /** The page images that the reader's WebView shows. */
    static List<String> shownPages(ChapterActivity reader) {
        WebView web = (WebView) reader.findViewById(R.id.webView);
        List<String> sources = new ArrayList<>();
        ShadowWebView.LoadDataWithBaseURL last = shadowOf(web).getLastLoadDataWithBaseURL(); // none before the pages are in
        Matcher img = Pattern.compile("<img [^>]*src=\"([^\"]+)\"").matcher(last == null ? "" : last.data);
        while (img.find())
            sources.add(img.group(1));
        return sources;
    }

    /** The stand-in's page images of a chapter (read-<slug>-<n>.html), in reading order. */
    static List<String> sitePages(Manga.Chapter chapter, int count) {
        List<String> urls = new ArrayList<>();
        for (int p = 1; p <= count; p++)
            urls.add(chapter.url.replaceAll("read-(.*)-(\\d+)\\.html$", "pages/$1/$2/") + p + ".png");
        return urls;
    }

    static void waitForPages(final ChapterActivity reader, final List<String> expected) {
        waitFor("the pages " + expected, new Callable<Boolean>() {
            public Boolean call() {
                return shownPages(reader).equals(expected);
            }
        });
    }

    /** Taps the chapter in the detail screen's list and opens the reader that it starts. */
    static ChapterActivity openChapter(DetailActivity detail, int position) {
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tapRow((ListView) detail.findViewById(R.id.lstDetail), position);
        return started(detail, ChapterActivity.class);
    }

    @Test
    public void readsAChapterFromTheSiteAndMovesBetweenChapters() {
        DetailActivity detail = openDetail("Gwiezdny Wędrowiec");
        List<Manga.Chapter> chapters = DetailActivity.manga.chapters;
        ChapterActivity reader = openChapter(detail, 2);
        waitForPages(reader, sitePages(chapters.get(2), 3));
        assertTrue(MangaRepository.getManga("Gwiezdny Wędrowiec").chapters.get(2).read);
        assertEquals("Gwiezdny Wędrowiec", AppConfig.getInstance(app).getList("RECENT").get(0));

        ChapterActivity.ChapterJsBridge js = (ChapterActivity.ChapterJsBridge) shadowOf((WebView) reader.findViewById(R.id.webView))
                .getJavascriptInterface("AndroidFunction");
        js.nextChapter();
        waitForPages(reader, sitePages(chapters.get(1), 2));
        js.previousChapter();
        js.previousChapter();
        waitForPages(reader, sitePages(chapters.get(3), 4));
        Manga stored = MangaRepository.getManga("Gwiezdny Wędrowiec");
        assertTrue(stored.chapters.get(1).read && stored.chapters.get(3).read && !stored.chapters.get(0).read);
        SharedPreferences settings = app.getSharedPreferences("MangaPolishInfo", 0);
        assertEquals("Rozdział 1", settings.getString("Gwiezdny Wędrowiec", ""));

        // the reader's controls: auto-scroll, orientation lock and read mode are kept in the settings
        reader.findViewById(R.id.btnAutoScroll).performClick();
        assertTrue(AppConfig.isAutoScrollEnabled(app));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.sliderSpeed).getVisibility());
        reader.findViewById(R.id.btnLock).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, reader.getRequestedOrientation());
        reader.findViewById(R.id.btnReadMode).performClick();
        assertEquals(1, AppConfig.getReadMode(app));
        assertTrue(shadowOf((WebView) reader.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("<table>"));
        assertEquals(sitePages(chapters.get(3), 4), shownPages(reader));
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.btnAutoScroll).getVisibility());
    }

    @Test
    public void aRecreatedReaderStaysOnTheChapterMovedTo() {
        DetailActivity detail = openDetail("Gwiezdny Wędrowiec");
        List<Manga.Chapter> chapters = DetailActivity.manga.chapters;
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tapRow((ListView) detail.findViewById(R.id.lstDetail), 2);
        ActivityController<ChapterActivity> reader = Robolectric.buildActivity(ChapterActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup();
        waitForPages(reader.get(), sitePages(chapters.get(2), 3));
        ((ChapterActivity.ChapterJsBridge) shadowOf((WebView) reader.get().findViewById(R.id.webView))
                .getJavascriptInterface("AndroidFunction")).nextChapter();
        waitForPages(reader.get(), sitePages(chapters.get(1), 2));

        reader.recreate();
        waitForPages(reader.get(), sitePages(chapters.get(1), 2));
        assertEquals(chapters.get(1).title, text(reader.get().getWindow().getDecorView(), R.id.txtChapterName));
    }
}
