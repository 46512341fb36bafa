package com.quavilia.german;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.german.activity.ChapterActivity;
import com.quavilia.german.activity.DetailActivity;
import com.quavilia.german.common.AppStorage;
import com.quavilia.german.common.MangaInfo;
import com.quavilia.german.common.MangaStorage;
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

public class ReaderTest extends DeTestBase {
    /** The page images that the reader's WebView shows. */
    static List<String> shownPages(ChapterActivity reader) {
        WebView web = (WebView) reader.findViewById(R.id.webView);
        List<String> sources = new ArrayList<>();
        Matcher img = Pattern.compile("<img [^>]*src=\"([^\"]+)\"").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
        while (img.find())
            sources.add(img.group(1));
        return sources;
    }

    /** The stand-in's page image URLs of chapter k of Sternenfahrer, in reading order. */
    static List<String> sitePages(int k, int count) {
        List<String> urls = new ArrayList<>();
        for (int n = 1; n <= count; n++)
            urls.add("http://de.ninemanga.com/files/pages/sternenfahrer/" + k + "/" + n + ".png");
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
        ChapterActivity reader = openChapter(openDetail("Sternenfahrer"), 2);
        waitForPages(reader, sitePages(2, 3));
        assertTrue(MangaStorage.loadManga("Sternenfahrer").chapters.get(2).read);
        assertEquals("Sternenfahrer", AppStorage.getInstance(app).getStringList("RECENT").get(0));

        ChapterActivity.WebBridge js = (ChapterActivity.WebBridge) shadowOf((WebView) reader.findViewById(R.id.webView))
                .getJavascriptInterface("AndroidFunction");
        js.nextChapter();
        waitForPages(reader, sitePages(3, 2));
        js.previousChapter();
        js.previousChapter();
        waitForPages(reader, sitePages(1, 4));
        MangaInfo stored = MangaStorage.loadManga("Sternenfahrer");
        assertTrue(stored.chapters.get(1).read && stored.chapters.get(3).read && !stored.chapters.get(0).read);
        SharedPreferences settings = app.getSharedPreferences("MangaDeutschInfo", 0);
        assertEquals("Kapitel 1", settings.getString("Sternenfahrer", ""));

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
        assertEquals(sitePages(1, 4), shownPages(reader));
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.btnAutoScroll).getVisibility());
    }

    /** Recreated (as after a rotation), the reader stays on the chapter that the user moved to. */
    @Test
    public void aRecreatedReaderStaysOnTheChapterMovedTo() {
        DetailActivity detail = openDetail("Sternenfahrer");
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tapRow((ListView) detail.findViewById(R.id.lstDetail), 2);
        ActivityController<ChapterActivity> controller = Robolectric.buildActivity(ChapterActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
        waitForPages(controller.get(), sitePages(2, 3));
        ((ChapterActivity.WebBridge) shadowOf((WebView) controller.get().findViewById(R.id.webView))
                .getJavascriptInterface("AndroidFunction")).nextChapter();
        waitForPages(controller.get(), sitePages(3, 2));
        controller.recreate();
        idle();
        assertEquals("Kapitel 3", ((TextView) controller.get().findViewById(R.id.txtChapterName)).getText().toString());
    }
}
