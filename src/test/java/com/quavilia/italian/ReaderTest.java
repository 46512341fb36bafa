package com.quavilia.italian;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.italian.activity.ChapterActivity;
import com.quavilia.italian.activity.DetailActivity;
import com.quavilia.italian.common.MangaItem;
import com.quavilia.italian.common.MangaStore;
import com.quavilia.manga_reader.R;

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

public class ReaderTest extends ItTestBase {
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

    /** The stand-in's page images of chapter n of a title. */
    static List<String> sitePages(String slug, int chapter, int count) {
        List<String> urls = new ArrayList<>();
        for (int n = 1; n <= count; n++)
            urls.add("http://cdn.mangaeden.com/mangasimg/" + slug + "/" + chapter + "/" + n + ".png");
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
        DetailActivity detail = openDetail("Viaggiatore Stellare");
        ChapterActivity reader = openChapter(detail, 2); // Capitolo 2
        waitForPages(reader, sitePages("viaggiatore-stellare", 2, 3));
        assertTrue(MangaStore.getManga("Viaggiatore Stellare").chapters.get(2).read);
        assertEquals("Viaggiatore Stellare", stored("RECENT").get(0));

        ChapterActivity.JsBridge js = (ChapterActivity.JsBridge) shadowOf((WebView) reader.findViewById(R.id.webView))
                .getJavascriptInterface("AndroidFunction");
        js.nextChapter();
        waitForPages(reader, sitePages("viaggiatore-stellare", 3, 2));
        js.previousChapter();
        js.previousChapter();
        waitForPages(reader, sitePages("viaggiatore-stellare", 1, 4));
        MangaItem stored = MangaStore.getManga("Viaggiatore Stellare");
        assertTrue(stored.chapters.get(1).read && stored.chapters.get(3).read && !stored.chapters.get(0).read);
        SharedPreferences settings = app.getSharedPreferences("MangaItalianoInfo", 0);
        assertEquals("Capitolo 1", settings.getString("Viaggiatore Stellare", ""));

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
        assertEquals(sitePages("viaggiatore-stellare", 1, 4), shownPages(reader));
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.btnAutoScroll).getVisibility());
    }

    /** Recreated (as after a rotation), the reader stays on the chapter that the user moved to. */
    @Test
    public void aRecreatedReaderStaysOnTheChapterMovedTo() {
        DetailActivity detail = openDetail("Viaggiatore Stellare");
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tapRow((ListView) detail.findViewById(R.id.lstDetail), 2);
        ActivityController<ChapterActivity> controller = Robolectric.buildActivity(ChapterActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
        waitForPages(controller.get(), sitePages("viaggiatore-stellare", 2, 3));
        ((ChapterActivity.JsBridge) shadowOf((WebView) controller.get().findViewById(R.id.webView))
                .getJavascriptInterface("AndroidFunction")).nextChapter();
        waitForPages(controller.get(), sitePages("viaggiatore-stellare", 3, 2));
        controller.recreate();
        idle();
        assertEquals("Capitolo 3", ((TextView) controller.get().findViewById(R.id.txtChapterName)).getText().toString());
    }
}
