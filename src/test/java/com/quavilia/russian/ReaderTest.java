package com.quavilia.russian;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.russian.activity.ChapterActivity;
import com.quavilia.russian.activity.DetailActivity;
import com.quavilia.russian.common.AppConfig;
import com.quavilia.russian.common.MangaInfo;
import com.quavilia.russian.common.MangaStorage;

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

public class ReaderTest extends RuTestBase {
    /** The page images that the reader's WebView shows. */
    static List<String> shownPages(ChapterActivity reader) {
        WebView web = (WebView) reader.findViewById(R.id.webView);
        List<String> sources = new ArrayList<>();
        Matcher img = Pattern.compile("<img [^>]*src=\"([^\"]+)\"").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
        while (img.find())
            sources.add(img.group(1));
        return sources;
    }

    /** The stand-in's page images of chapter k of the manga. */
    static List<String> sitePages(String slug, int k, int count) {
        List<String> urls = new ArrayList<>();
        for (int n = 1; n <= count; n++)
            urls.add("http://readmanga.me/pages/" + slug + "/" + k + "/" + n + ".png");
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
        String title = "Звёздный странник";
        ChapterActivity reader = openChapter(openDetail(title), 2);
        waitForPages(reader, sitePages("zvyozdnyi-strannik", 2, 3));
        assertTrue(MangaStorage.load(title).chapters.get(2).read);
        assertEquals(title, stored("RECENT").get(0));

        ChapterActivity.WebBridge js = (ChapterActivity.WebBridge) shadowOf((WebView) reader.findViewById(R.id.webView))
                .getJavascriptInterface("AndroidFunction");
        js.nextChapter();
        waitForPages(reader, sitePages("zvyozdnyi-strannik", 3, 2));
        js.previousChapter();
        js.previousChapter();
        waitForPages(reader, sitePages("zvyozdnyi-strannik", 1, 4));
        MangaInfo manga = MangaStorage.load(title);
        assertTrue(manga.chapters.get(1).read && manga.chapters.get(3).read && !manga.chapters.get(0).read);
        SharedPreferences settings = app.getSharedPreferences("MangaRussianInfo", 0);
        assertEquals("Глава 1", settings.getString(title, ""));

        // the reader's controls: auto-scroll, orientation lock and read mode are kept in the settings
        reader.findViewById(R.id.btnAutoScroll).performClick();
        assertTrue(settings.getBoolean("AUTO_SCROLL", false));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.sliderSpeed).getVisibility());
        reader.findViewById(R.id.btnLock).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, reader.getRequestedOrientation());
        reader.findViewById(R.id.btnReadMode).performClick();
        assertEquals(1, settings.getInt("READ_MODE", 0));
        assertTrue(shadowOf((WebView) reader.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("<table>"));
        assertEquals(sitePages("zvyozdnyi-strannik", 1, 4), shownPages(reader));
    }

    @Test
    public void keepsTheChapterMovedToWhenTheReaderIsRecreated() {
        DetailActivity detail = openDetail("Звёздный странник");
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tapRow((ListView) detail.findViewById(R.id.lstDetail), 2);
        ActivityController<ChapterActivity> reader = Robolectric.buildActivity(ChapterActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup();
        waitForPages(reader.get(), sitePages("zvyozdnyi-strannik", 2, 3));
        ((ChapterActivity.WebBridge) shadowOf((WebView) reader.get().findViewById(R.id.webView))
                .getJavascriptInterface("AndroidFunction")).nextChapter();
        waitForPages(reader.get(), sitePages("zvyozdnyi-strannik", 3, 2));

        reader.recreate();
        waitForPages(reader.get(), sitePages("zvyozdnyi-strannik", 3, 2));
    }

    @Test
    public void autoDeleteKeepsThePagesOfTheChapterBeingRead() {
        final String title = "Звёздный странник";
        DetailActivity detail = openDetail(title);
        waitForPages(openChapter(detail, 2), sitePages("zvyozdnyi-strannik", 2, 3));
        AppConfig.setAutoDelete(app, true);

        waitForPages(openChapter(detail, 2), sitePages("zvyozdnyi-strannik", 2, 3));
        waitFor("the clean-up of read chapters", new Callable<Boolean>() {
            public Boolean call() {
                return !MangaStorage.load(title).checksum.isEmpty();
            }
        });
        assertEquals(3, MangaStorage.load(title).chapters.get(2).pages.size());
    }
}
