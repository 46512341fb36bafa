package com.quavilia.thai;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.thai.activity.ChapterActivity;
import com.quavilia.thai.activity.DetailActivity;
import com.quavilia.thai.common.AppSettings;
import com.quavilia.thai.common.MangaItem;
import com.quavilia.thai.common.MangaStorage;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReaderTest extends ThTestBase {
    /** The page images that the reader's WebView shows. */
    static List<String> shownPages(ChapterActivity reader) {
        WebView web = (WebView) reader.findViewById(R.id.webView);
        List<String> sources = new ArrayList<>();
        Matcher img = Pattern.compile("<img [^>]*src=\"([^\"]+)\"").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
        while (img.find())
            sources.add(img.group(1));
        return sources;
    }

    /** The stand-in's page image URLs of chapter n (from 1) of a title, in reading order. */
    static List<String> sitePages(String slug, int n, int count) {
        List<String> urls = new ArrayList<>();
        for (int i = 1; i <= count; i++)
            urls.add("http://www.niceoppai.net/pages/" + slug + "/" + n + "/" + i + ".png");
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
        ChapterActivity reader = openChapter(openDetail("ดาบเงา"), 1);
        waitForPages(reader, sitePages("dap-ngao", 2, 5));
        assertTrue(MangaStorage.getManga("ดาบเงา").chapters.get(1).read);
        assertEquals("ดาบเงา", AppSettings.getInstance(app).getStringList("RECENT").get(0));

        ChapterActivity.ReaderJsBridge js = (ChapterActivity.ReaderJsBridge) shadowOf((WebView) reader.findViewById(R.id.webView))
                .getJavascriptInterface("AndroidFunction");
        js.nextChapter();
        waitForPages(reader, sitePages("dap-ngao", 3, 4));
        js.previousChapter();
        js.previousChapter();
        waitForPages(reader, sitePages("dap-ngao", 1, 2));
        MangaItem stored = MangaStorage.getManga("ดาบเงา");
        assertTrue(stored.chapters.get(0).read && stored.chapters.get(2).read);
        assertEquals(2, stored.chapters.get(2).pages.size()); // kept, so that it is not asked again
        SharedPreferences settings = app.getSharedPreferences("MangaThaiInfo", 0);
        assertEquals("ตอนที่ 1", settings.getString("ดาบเงา", ""));

        // the reader's controls: auto-scroll, orientation lock and read mode are kept in the settings
        reader.findViewById(R.id.btnAutoScroll).performClick();
        assertTrue(AppSettings.isAutoScroll(app));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.sliderSpeed).getVisibility());
        reader.findViewById(R.id.btnLock).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, settings.getInt("ORIENTATION", -1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, reader.getRequestedOrientation());
        reader.findViewById(R.id.btnReadMode).performClick();
        assertEquals(1, AppSettings.getReadMode(app));
        assertTrue(shadowOf((WebView) reader.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("<table>"));
        assertEquals(sitePages("dap-ngao", 1, 2), shownPages(reader));
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.btnAutoScroll).getVisibility());
    }

    @Test
    public void autoDeleteKeepsThePagesOfTheOpenChapter() {
        ChapterActivity reader = openChapter(openDetail("ดาบเงา"), 1);
        waitForPages(reader, sitePages("dap-ngao", 2, 5));
        ChapterActivity.ReaderJsBridge js = (ChapterActivity.ReaderJsBridge) shadowOf((WebView) reader.findViewById(R.id.webView))
                .getJavascriptInterface("AndroidFunction");
        js.nextChapter();
        waitForPages(reader, sitePages("dap-ngao", 3, 4));

        AppSettings.setAutoDeleteEnabled(app, true);
        js.previousChapter(); // back to chapter 2, whose pages are stored
        waitForPages(reader, sitePages("dap-ngao", 2, 5));
        waitFor("the clean-up of chapter 3", new Callable<Boolean>() {
            public Boolean call() {
                return MangaStorage.getManga("ดาบเงา").chapters.get(0).pages.isEmpty();
            }
        });
        assertEquals(5, MangaStorage.getManga("ดาบเงา").chapters.get(1).pages.size());
    }
}
