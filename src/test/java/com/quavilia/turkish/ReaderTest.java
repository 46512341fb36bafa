package com.quavilia.turkish;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.turkish.activity.ChapterActivity;
import com.quavilia.turkish.activity.DetailActivity;
import com.quavilia.turkish.common.Manga;
import com.quavilia.turkish.common.MangaStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReaderTest extends TrTestBase {
    /** The page images that the reader's WebView shows. */
    static List<String> shownPages(ChapterActivity reader) {
        Matcher img = Pattern.compile("<img [^>]*src=\"([^\"]+)\"").matcher(
                shadowOf((WebView) reader.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);
        List<String> sources = new ArrayList<>();
        while (img.find())
            sources.add(img.group(1));
        return sources;
    }

    /** The stand-in's page images of chapter n of the title. */
    static List<String> sitePages(String slug, int n, int count) {
        List<String> urls = new ArrayList<>();
        for (int p = 1; p <= count; p++)
            urls.add("http://www.puzzmos.com/pages/" + slug + "/" + n + "/" + p + ".png");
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
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        chapters.performItemClick(row(chapters, position), position, position);
        assertEquals(position, shadowOf(detail).peekNextStartedActivity().getIntExtra("iPosChapter", -1));
        return started(detail, ChapterActivity.class);
    }

    @Test
    public void readsAChapterFromTheSiteAndMovesBetweenChapters() {
        ChapterActivity reader = openChapter(openDetail("Yıldız Gezgini"), 2);
        waitForPages(reader, sitePages("yildiz-gezgini", 2, 3));
        assertTrue(MangaStorage.load("Yıldız Gezgini").chapters.get(2).read);
        assertEquals("Yıldız Gezgini", stored("RECENT").get(0));

        ChapterActivity.JsBridge js = (ChapterActivity.JsBridge) shadowOf((WebView) reader.findViewById(R.id.webView))
                .getJavascriptInterface("AndroidFunction");
        js.nextChapter();
        waitForPages(reader, sitePages("yildiz-gezgini", 3, 2));
        js.previousChapter();
        js.previousChapter();
        waitForPages(reader, sitePages("yildiz-gezgini", 1, 4));
        Manga manga = MangaStorage.load("Yıldız Gezgini");
        assertTrue(manga.chapters.get(1).read && manga.chapters.get(3).read && !manga.chapters.get(0).read);
        SharedPreferences settings = app.getSharedPreferences("MangaTurkishInfo", 0);
        assertEquals("Bölüm 1", settings.getString("Yıldız Gezgini", ""));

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
        assertEquals(sitePages("yildiz-gezgini", 1, 4), shownPages(reader));
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.btnAutoScroll).getVisibility());
    }

    @Test
    public void keepsTheChapterMovedToWhenTheReaderIsRecreated() {
        DetailActivity detail = openDetail("Yıldız Gezgini");
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        chapters.performItemClick(row(chapters, 2), 2, 2);
        ActivityController<ChapterActivity> reader = Robolectric.buildActivity(ChapterActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup();
        waitForPages(reader.get(), sitePages("yildiz-gezgini", 2, 3));
        ((ChapterActivity.JsBridge) shadowOf((WebView) reader.get().findViewById(R.id.webView))
                .getJavascriptInterface("AndroidFunction")).nextChapter();
        waitForPages(reader.get(), sitePages("yildiz-gezgini", 3, 2));

        reader.recreate();
        waitForPages(reader.get(), sitePages("yildiz-gezgini", 3, 2));
    }
}
