package com.quavilia.spanish;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.spanish.activity.ChapterActivity;
import com.quavilia.spanish.activity.DetailActivity;
import com.quavilia.spanish.common.MangaInfo;
import com.quavilia.spanish.common.MangaStorage;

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

public class ReaderTest extends EsTestBase {
    /** The page images that the reader's WebView shows. */
    static List<String> shownPages(ChapterActivity reader) {
        ShadowWebView.LoadDataWithBaseURL last = shadowOf((WebView) reader.findViewById(R.id.webView)).getLastLoadDataWithBaseURL();
        Matcher img = Pattern.compile("<img [^>]*src=\"([^\"]+)\"").matcher(last == null ? "" : last.data); // nothing before the pages are in
        List<String> sources = new ArrayList<>();
        while (img.find())
            sources.add(img.group(1));
        return sources;
    }

    /** The stand-in's page images of chapter k of manga n. */
    static List<String> sitePages(int n, int k, int count) {
        List<String> urls = new ArrayList<>();
        for (int p = 1; p <= count; p++)
            urls.add(String.format("https://img1.tumangaonline.com/subidas/%d/%d.00/%d/%03d.png", n, k, 500 + n, p));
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
        ChapterActivity reader = openChapter(openDetail("Viajero Estelar"), 2);
        waitForPages(reader, sitePages(2, 2, 3));
        assertTrue(MangaStorage.load("Viajero Estelar").chapters.get(2).read);
        assertEquals("Viajero Estelar", stored("RECENT").get(0));

        ChapterActivity.WebBridge js = (ChapterActivity.WebBridge) shadowOf((WebView) reader.findViewById(R.id.webView))
                .getJavascriptInterface("AndroidFunction");
        js.nextChapter();
        waitForPages(reader, sitePages(2, 3, 2));
        js.previousChapter();
        js.previousChapter();
        waitForPages(reader, sitePages(2, 1, 4));
        MangaInfo manga = MangaStorage.load("Viajero Estelar");
        assertTrue(manga.chapters.get(1).read && manga.chapters.get(3).read && !manga.chapters.get(0).read);

        // the reader's controls: auto-scroll, orientation lock and read mode are kept in the settings
        SharedPreferences settings = app.getSharedPreferences("MangaSpanishInfo", 0);
        reader.findViewById(R.id.btnAutoScroll).performClick();
        assertTrue(settings.getBoolean("AUTO_SCROLL", false));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.sliderSpeed).getVisibility());
        reader.findViewById(R.id.btnLock).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, settings.getInt("ORIENTATION", -1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, reader.getRequestedOrientation());
        reader.findViewById(R.id.btnReadMode).performClick();
        assertEquals(1, settings.getInt("READ_MODE", 0));
        assertTrue(shadowOf((WebView) reader.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("<table>"));
        assertEquals(sitePages(2, 1, 4), shownPages(reader));
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.btnAutoScroll).getVisibility());
    }

    @Test
    public void keepsTheChapterMovedToWhenRecreated() {
        DetailActivity detail = openDetail("Viajero Estelar");
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        chapters.performItemClick(row(chapters, 2), 2, 2);
        ActivityController<ChapterActivity> reader = Robolectric.buildActivity(ChapterActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup();
        waitForPages(reader.get(), sitePages(2, 2, 3));
        ((ChapterActivity.WebBridge) shadowOf((WebView) reader.get().findViewById(R.id.webView))
                .getJavascriptInterface("AndroidFunction")).nextChapter();
        waitForPages(reader.get(), sitePages(2, 3, 2));

        reader.recreate(); // e.g. a rotation: the reader stays on the chapter moved to
        waitForPages(reader.get(), sitePages(2, 3, 2));
    }
}
