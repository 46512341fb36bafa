package com.quavilia.viet;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.viet.activity.ChapterActivity;
import com.quavilia.viet.activity.DetailActivity;
import com.quavilia.viet.common.AppConfig;
import com.quavilia.viet.common.Manga;
import com.quavilia.viet.common.MangaStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReaderTest extends ViTestBase {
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

    /** The stand-in's page image URLs of a chapter (http://blogtruyen.com/c<id>/...), in reading order. */
    static List<String> sitePages(Manga.Chapter chapter, int count) {
        List<String> urls = new ArrayList<>();
        for (int n = 1; n <= count; n++)
            urls.add(chapter.url.replaceAll("/c(\\d+)/.*", "/images/$1/") + n + ".jpg");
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
        assertEquals(position, shadowOf(detail).peekNextStartedActivity().getIntExtra("iPosChapter", -1));
        return started(detail, ChapterActivity.class);
    }

    @Test
    public void readsAChapterFromTheSiteAndMovesBetweenChapters() {
        DetailActivity detail = openDetail("Vua Bếp");
        List<Manga.Chapter> chapters = DetailActivity.manga.chapters;
        assertEquals("Chương 2", chapters.get(1).name);

        ChapterActivity reader = openChapter(detail, 1);
        waitForPages(reader, sitePages(chapters.get(1), 5));
        assertTrue(MangaStore.getManga("Vua Bếp").chapters.get(1).isRead);
        assertEquals("Vua Bếp", AppConfig.getInstance(app).getStringList("RECENT").get(0));

        ChapterActivity.JsBridge js = (ChapterActivity.JsBridge) shadowOf((WebView) reader.findViewById(R.id.webView))
                .getJavascriptInterface("AndroidFunction");
        js.nextChapter();
        waitForPages(reader, sitePages(chapters.get(0), 4));
        js.previousChapter();
        js.previousChapter();
        waitForPages(reader, sitePages(chapters.get(2), 2));
        Manga stored = MangaStore.getManga("Vua Bếp");
        assertTrue(stored.chapters.get(0).isRead && stored.chapters.get(2).isRead);
        SharedPreferences settings = app.getSharedPreferences("MangaVietInfo", 0);
        assertEquals("Chương 1", settings.getString("Vua Bếp", ""));

        // the reader's controls: auto-scroll, orientation lock and read mode are kept in the settings
        reader.findViewById(R.id.btnAutoScroll).performClick();
        assertTrue(settings.getBoolean("AUTO_SCROLL", false));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.sliderSpeed).getVisibility());
        reader.findViewById(R.id.btnLock).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, settings.getInt("ORIENTATION", -1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, reader.getRequestedOrientation());
        reader.findViewById(R.id.btnReadMode).performClick();
        assertEquals(1, settings.getInt("READ_MODE", 0));
        assertTrue(shadowOf((WebView) reader.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("<table>"));
        assertEquals(sitePages(chapters.get(2), 2), shownPages(reader));
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.btnAutoScroll).getVisibility());
    }
}
