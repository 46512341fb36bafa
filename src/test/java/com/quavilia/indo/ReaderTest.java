package com.quavilia.indo;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.quavilia.indo.activity.ChapterActivity;
import com.quavilia.indo.activity.DetailActivity;
import com.quavilia.indo.common.AppSettings;
import com.quavilia.indo.common.MangaEntry;
import com.quavilia.indo.common.MangaStorage;
import com.quavilia.manga_reader.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReaderTest extends IdTestBase {
    /** The page images that the reader's WebView shows. */
    static List<String> shownPages(ChapterActivity reader) {
        List<String> sources = new ArrayList<>();
        Matcher img = Pattern.compile("<img src=\"([^\"]+)\"").matcher(html(reader));
        while (img.find())
            sources.add(img.group(1));
        return sources;
    }

    /** The page that the reader's WebView was given last ("" before the chapter's pages are in). */
    static String html(ChapterActivity reader) {
        ShadowWebView.LoadDataWithBaseURL last = shadowOf((WebView) reader.findViewById(R.id.webView)).getLastLoadDataWithBaseURL();
        return last == null ? "" : last.data;
    }

    /** The stand-in's page images of chapter k of the manga. */
    static List<String> sitePages(String slug, int chapter, int count) {
        List<String> urls = new ArrayList<>();
        for (int n = 1; n <= count; n++)
            urls.add("http://www.komikid.com/uploads/manga/" + slug + "/chapters/" + chapter + "/" + n + ".png");
        return urls;
    }

    static void waitForPages(ChapterActivity reader, List<String> expected) {
        waitFor("the pages " + expected, () -> shownPages(reader).equals(expected));
    }

    /** Taps the chapter in the detail screen's list and opens the reader that it starts. */
    static ChapterActivity openChapter(DetailActivity detail, int position) {
        tapRow((ListView) detail.findViewById(R.id.lstDetail), position);
        assertEquals(position, shadowOf(detail).peekNextStartedActivity().getIntExtra("iPosChapter", -1));
        return started(detail, ChapterActivity.class);
    }

    @Test
    public void readsAChapterFromTheSiteAndMovesBetweenChapters() {
        ChapterActivity reader = openChapter(openDetail("Pengembara Bintang"), 2);
        waitForPages(reader, sitePages("pengembara-bintang", 2, 3));
        assertTrue(MangaStorage.loadManga("Pengembara Bintang").chapters.get(2).read);
        assertEquals("Pengembara Bintang", AppSettings.getInstance(app).getStringList("RECENT").get(0));

        ChapterActivity.JsInterface js = (ChapterActivity.JsInterface) shadowOf((WebView) reader.findViewById(R.id.webView))
                .getJavascriptInterface("AndroidFunction");
        js.nextChapter();
        waitForPages(reader, sitePages("pengembara-bintang", 3, 2));
        js.previousChapter();
        js.previousChapter();
        waitForPages(reader, sitePages("pengembara-bintang", 1, 4));
        assertFalse("the oldest chapter has no previous one", html(reader).contains("previousChapter()"));
        MangaEntry stored = MangaStorage.loadManga("Pengembara Bintang");
        assertTrue(stored.chapters.get(1).read && stored.chapters.get(3).read && !stored.chapters.get(0).read);
        SharedPreferences settings = app.getSharedPreferences("MangaIndoInfo", 0);
        assertEquals("Chapter 1", settings.getString("Pengembara Bintang", ""));

        // the reader's controls: auto-scroll, orientation lock and read mode are kept in the settings
        reader.findViewById(R.id.btnAutoScroll).performClick();
        assertTrue(settings.getBoolean("AUTO_SCROLL", false));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.sliderSpeed).getVisibility());
        reader.findViewById(R.id.btnLock).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, reader.getRequestedOrientation());
        reader.findViewById(R.id.btnReadMode).performClick();
        assertEquals(1, settings.getInt("READ_MODE", 0));
        assertTrue(html(reader).contains("<table>"));
        assertEquals(sitePages("pengembara-bintang", 1, 4), shownPages(reader));
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.btnAutoScroll).getVisibility());
    }
}
