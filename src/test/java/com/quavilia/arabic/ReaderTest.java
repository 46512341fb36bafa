package com.quavilia.arabic;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.quavilia.arabic.activity.ChapterActivity;
import com.quavilia.arabic.activity.DetailActivity;
import com.quavilia.arabic.common.AppPrefs;
import com.quavilia.arabic.common.MangaItem;
import com.quavilia.arabic.common.MangaStorage;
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

public class ReaderTest extends ArTestBase {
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

    /** The stand-in's page images of chapter n of the manga, in reading order. */
    static List<String> sitePages(String slug, int chapter, int count) {
        List<String> urls = new ArrayList<>();
        for (int page = 1; page <= count; page++)
            urls.add(String.format("http://www.manga.ae/pages/%s/%d/%03d.png", slug, chapter, page));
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
        ChapterActivity reader = openChapter(openDetail("مسافر النجوم"), 2); // chapters 4, 3, 2, 1: the second
        waitForPages(reader, sitePages("musafir-al-nujum", 2, 3));
        assertTrue(MangaStorage.load("مسافر النجوم").chapters.get(2).read);
        assertEquals("مسافر النجوم", AppPrefs.getInstance(app).getList("RECENT").get(0));

        ChapterActivity.JsInterface js = (ChapterActivity.JsInterface) shadowOf((WebView) reader.findViewById(R.id.webView))
                .getJavascriptInterface("AndroidFunction");
        js.nextChapter();
        waitForPages(reader, sitePages("musafir-al-nujum", 3, 2));
        js.previousChapter();
        js.previousChapter();
        waitForPages(reader, sitePages("musafir-al-nujum", 1, 4));
        List<MangaItem.ChapterInfo> stored = MangaStorage.load("مسافر النجوم").chapters;
        assertTrue(stored.get(1).read && stored.get(3).read && !stored.get(0).read);
        SharedPreferences settings = app.getSharedPreferences("MangaArabInfo", 0);
        assertEquals("الفصل 1", settings.getString("مسافر النجوم", ""));

        // the reader's controls: auto-scroll, orientation lock and read mode are kept in the settings
        reader.findViewById(R.id.btnAutoScroll).performClick();
        assertTrue(AppPrefs.isAutoScroll(app));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.sliderSpeed).getVisibility());
        reader.findViewById(R.id.btnLock).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, AppPrefs.getOrientation(app));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, reader.getRequestedOrientation());
        reader.findViewById(R.id.btnReadMode).performClick();
        assertEquals(1, AppPrefs.getReadMode(app));
        assertTrue(shadowOf((WebView) reader.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("<table>"));
        assertEquals(sitePages("musafir-al-nujum", 1, 4), shownPages(reader));
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.btnAutoScroll).getVisibility());
    }

    /** Recreated (a rotation) after moving to another chapter, the reader stays on that chapter. */
    @Test
    public void aRecreatedReaderStaysOnTheChapterMovedTo() {
        DetailActivity detail = openDetail("مسافر النجوم");
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tapRow((ListView) detail.findViewById(R.id.lstDetail), 2);
        ActivityController<ChapterActivity> reader = Robolectric.buildActivity(ChapterActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup();
        waitForPages(reader.get(), sitePages("musafir-al-nujum", 2, 3));
        ((ChapterActivity.JsInterface) shadowOf((WebView) reader.get().findViewById(R.id.webView))
                .getJavascriptInterface("AndroidFunction")).nextChapter();
        waitForPages(reader.get(), sitePages("musafir-al-nujum", 3, 2));
        reader.recreate();
        waitForPages(reader.get(), sitePages("musafir-al-nujum", 3, 2));
    }
}
