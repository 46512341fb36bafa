package com.quavilia.french;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.quavilia.french.activity.ChapterActivity;
import com.quavilia.french.activity.DetailActivity;
import com.quavilia.french.common.AppPrefs;
import com.quavilia.french.common.MangaInfo;
import com.quavilia.french.common.MangaRepository;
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

public class ReaderTest extends FrTestBase {
    /** The page images that the reader's WebView shows. */
    static List<String> shownPages(ChapterActivity reader) {
        WebView web = (WebView) reader.findViewById(R.id.webView);
        List<String> sources = new ArrayList<>();
        Matcher img = Pattern.compile("<img [^>]*src=\"([^\"]+)\"").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
        while (img.find())
            sources.add(img.group(1));
        return sources;
    }

    /** The stand-in's page image URLs of a chapter (chapitre-k), in reading order. */
    static List<String> sitePages(MangaInfo.ChapterInfo chapter, int count) {
        List<String> urls = new ArrayList<>();
        for (int n = 1; n <= count; n++)
            urls.add(chapter.url.replaceAll("/manga/([\\w-]+)/chapitre-(\\d+)$", "/uploads/manga/$1/$2/") + n + ".jpg");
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
        DetailActivity detail = openDetail("Voyageur des Étoiles");
        List<MangaInfo.ChapterInfo> chapters = DetailActivity.currentManga.chapters;
        assertEquals("Chapitre 2", chapters.get(2).name);

        ChapterActivity reader = openChapter(detail, 2);
        waitForPages(reader, sitePages(chapters.get(2), 3));
        assertTrue(MangaRepository.findManga("Voyageur des Étoiles").chapters.get(2).read);
        assertEquals("Voyageur des Étoiles", AppPrefs.getInstance(app).getStringList("RECENT").get(0));

        ChapterActivity.JsBridge js = (ChapterActivity.JsBridge) shadowOf((WebView) reader.findViewById(R.id.webView))
                .getJavascriptInterface("AndroidFunction");
        js.nextChapter();
        waitForPages(reader, sitePages(chapters.get(1), 2));
        js.previousChapter();
        js.previousChapter();
        waitForPages(reader, sitePages(chapters.get(3), 4));
        MangaInfo stored = MangaRepository.findManga("Voyageur des Étoiles");
        assertTrue(stored.chapters.get(1).read && stored.chapters.get(3).read && !stored.chapters.get(0).read);
        SharedPreferences settings = app.getSharedPreferences("MangaFrenchInfo", 0);
        assertEquals("Chapitre 1", settings.getString("Voyageur des Étoiles", ""));

        // the reader's controls: auto-scroll, orientation lock and read mode are kept in the settings
        reader.findViewById(R.id.btnAutoScroll).performClick();
        assertTrue(settings.getBoolean("AUTO_SCROLL", false));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.sliderSpeed).getVisibility());
        reader.findViewById(R.id.btnLock).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, reader.getRequestedOrientation());
        reader.findViewById(R.id.btnReadMode).performClick();
        assertEquals(1, settings.getInt("READ_MODE", 0));
        assertTrue(shadowOf((WebView) reader.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("<table>"));
        assertEquals(sitePages(chapters.get(3), 4), shownPages(reader));
        assertEquals(View.INVISIBLE, reader.findViewById(R.id.btnAutoScroll).getVisibility());
    }

    @Test
    public void aRecreatedReaderReopensTheChapterMovedTo() {
        DetailActivity detail = openDetail("Voyageur des Étoiles");
        List<MangaInfo.ChapterInfo> chapters = DetailActivity.currentManga.chapters;
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tapRow((ListView) detail.findViewById(R.id.lstDetail), 2);
        Intent intent = shadowOf(detail).getNextStartedActivity();
        ActivityController<ChapterActivity> reader = Robolectric.buildActivity(ChapterActivity.class, intent).setup();
        waitForPages(reader.get(), sitePages(chapters.get(2), 3));

        ((ChapterActivity.JsBridge) shadowOf((WebView) reader.get().findViewById(R.id.webView))
                .getJavascriptInterface("AndroidFunction")).nextChapter();
        waitForPages(reader.get(), sitePages(chapters.get(1), 2));

        reader.recreate(); // e.g. the device is turned
        idle();
        waitForPages(reader.get(), sitePages(chapters.get(1), 2));
    }
}
