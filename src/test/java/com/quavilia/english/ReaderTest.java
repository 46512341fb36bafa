package com.quavilia.english;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.quavilia.english.activity.ChapterActivity;
import com.quavilia.english.activity.DetailActivity;
import com.quavilia.english.common.MangaInfo;
import com.quavilia.english.common.MangaStore;
import com.quavilia.english.common.MangaUtils;
import com.quavilia.manga_reader.R;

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

public class ReaderTest extends EnTestBase {
    /** The page images that the reader's WebView shows. */
    static List<String> shownPages(ChapterActivity reader) {
        WebView web = (WebView) reader.findViewById(R.id.webView);
        List<String> sources = new ArrayList<>();
        Matcher img = Pattern.compile("<img [^>]*src=\"([^\"]+)\"").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
        while (img.find())
            sources.add(img.group(1));
        return sources;
    }

    /** The stand-in's page image URLs of the manga's chapter (1-based, oldest first). */
    static List<String> sitePages(String slug, int chapter, int count) {
        List<String> urls = new ArrayList<>();
        for (int n = 1; n <= count; n++)
            urls.add(String.format("http://m.mangafox.me/store/manga/%s/c%03d/%d.jpg", slug, chapter, n));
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
        ChapterActivity reader = openChapter(openDetail("Starlight Voyager"), 2);
        waitForPages(reader, sitePages("starlight-voyager", 2, 3));
        assertTrue(MangaStore.loadManga("Starlight Voyager").chapters.get(2).read);
        assertEquals("Starlight Voyager", MangaUtils.getSettings(app).getStringList("RECENT").get(0));

        ChapterActivity.WebJsBridge js = (ChapterActivity.WebJsBridge) shadowOf((WebView) reader.findViewById(R.id.webView))
                .getJavascriptInterface("AndroidFunction");
        js.nextChapter();
        waitForPages(reader, sitePages("starlight-voyager", 3, 2));
        js.previousChapter();
        js.previousChapter();
        waitForPages(reader, sitePages("starlight-voyager", 1, 4));
        MangaInfo stored = MangaStore.loadManga("Starlight Voyager");
        assertTrue(stored.chapters.get(1).read && stored.chapters.get(3).read && !stored.chapters.get(0).read);
        SharedPreferences settings = app.getSharedPreferences("MangaOnlineInfo", 0);
        assertEquals("Chapter 1", settings.getString("Starlight Voyager", ""));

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
        assertEquals(sitePages("starlight-voyager", 1, 4), shownPages(reader));
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.btnAutoScroll).getVisibility());
    }

    /** Recreated (a rotation, say) after the user moved on to the next chapter, the reader stays at that chapter. */
    @Test
    public void recreatedReaderKeepsTheChapterItMovedTo() {
        DetailActivity detail = openDetail("Starlight Voyager");
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tapRow((ListView) detail.findViewById(R.id.lstDetail), 2);
        ActivityController<ChapterActivity> reader = Robolectric.buildActivity(ChapterActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup();
        idle();
        waitForPages(reader.get(), sitePages("starlight-voyager", 2, 3));
        ((ChapterActivity.WebJsBridge) shadowOf((WebView) reader.get().findViewById(R.id.webView))
                .getJavascriptInterface("AndroidFunction")).nextChapter();
        waitForPages(reader.get(), sitePages("starlight-voyager", 3, 2));
        reader.recreate();
        idle();
        waitForPages(reader.get(), sitePages("starlight-voyager", 3, 2));
    }
}
