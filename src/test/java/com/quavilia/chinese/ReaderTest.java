package com.quavilia.chinese;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.quavilia.chinese.activity.ChapterActivity;
import com.quavilia.chinese.activity.DetailActivity;
import com.quavilia.chinese.common.AppPrefs;
import com.quavilia.chinese.common.MangaInfo;
import com.quavilia.chinese.common.MangaStore;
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

public class ReaderTest extends ZhTestBase {
    /** The page images that the reader's WebView shows. */
    static List<String> shownPages(ChapterActivity reader) {
        WebView web = (WebView) reader.findViewById(R.id.webView);
        List<String> sources = new ArrayList<>();
        Matcher img = Pattern.compile("<img [^>]*src=\"([^\"]+)\"").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
        while (img.find())
            sources.add(img.group(1));
        return sources;
    }

    /** The stand-in's page image URLs of a chapter, in reading order. */
    static List<String> sitePages(MangaInfo.Chapter chapter, int count) {
        List<String> urls = new ArrayList<>();
        for (int n = 1; n <= count; n++)
            urls.add(chapter.url.replaceAll("/m(\\d+)/$", "/pages/$1/") + n + ".png");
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
        DetailActivity detail = openDetail("星海旅人");
        List<MangaInfo.Chapter> chapters = DetailActivity.currentManga.chapters;
        assertEquals("第2话", chapters.get(3).title);

        ChapterActivity reader = openChapter(detail, 3);
        waitForPages(reader, sitePages(chapters.get(3), 3));
        assertTrue(MangaStore.findManga("星海旅人").chapters.get(3).read);
        assertEquals("星海旅人", AppPrefs.getAppPreferences(app).getStringList("RECENT").get(0));

        ChapterActivity.JsInterface js = (ChapterActivity.JsInterface) shadowOf((WebView) reader.findViewById(R.id.webView))
                .getJavascriptInterface("AndroidFunction");
        js.nextChapter();
        waitForPages(reader, sitePages(chapters.get(2), 2));
        js.previousChapter();
        js.previousChapter();
        waitForPages(reader, sitePages(chapters.get(4), 4));
        MangaInfo stored = MangaStore.findManga("星海旅人");
        assertTrue(stored.chapters.get(2).read && stored.chapters.get(4).read && !stored.chapters.get(0).read);
        assertEquals("第1话", app.getSharedPreferences("MangaChineseInfo", 0).getString("星海旅人", ""));

        // the reader's controls: auto-scroll, orientation lock and read mode are kept in the settings
        SharedPreferences settings = app.getSharedPreferences("MangaChineseInfo", 0);
        reader.findViewById(R.id.btnAutoScroll).performClick();
        assertTrue(settings.getBoolean("AUTO_SCROLL", false));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.sliderSpeed).getVisibility());
        reader.findViewById(R.id.btnLock).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, settings.getInt("ORIENTATION", -1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, reader.getRequestedOrientation());
        reader.findViewById(R.id.btnReadMode).performClick();
        assertEquals(1, settings.getInt("READ_MODE", 0));
        assertTrue(shadowOf((WebView) reader.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("<table>"));
        assertEquals(sitePages(chapters.get(4), 4), shownPages(reader));
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.btnAutoScroll).getVisibility());
    }

    @Test
    public void keepsTheChapterMovedToWhenRecreated() {
        DetailActivity detail = openDetail("星海旅人");
        List<MangaInfo.Chapter> chapters = DetailActivity.currentManga.chapters;
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tapRow((ListView) detail.findViewById(R.id.lstDetail), 3);
        ActivityController<ChapterActivity> reader = Robolectric.buildActivity(ChapterActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup();
        waitForPages(reader.get(), sitePages(chapters.get(3), 3));
        ((ChapterActivity.JsInterface) shadowOf((WebView) reader.get().findViewById(R.id.webView))
                .getJavascriptInterface("AndroidFunction")).nextChapter();
        waitForPages(reader.get(), sitePages(chapters.get(2), 2));

        reader.recreate(); // e.g. a rotation: the reader stays on the chapter moved to
        waitForPages(reader.get(), sitePages(chapters.get(2), 2));
    }
}
