package com.quavilia.brasil;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.quavilia.brasil.activity.ChapterActivity;
import com.quavilia.brasil.activity.DetailActivity;
import com.quavilia.brasil.common.Manga;
import com.quavilia.brasil.common.MangaRepository;
import com.quavilia.brasil.common.MangaUtils;
import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReaderTest extends BrTestBase {
    /** The page images that the reader's WebView shows. */
    static List<String> shownPages(ChapterActivity reader) {
        WebView web = (WebView) reader.findViewById(R.id.webView);
        List<String> sources = new ArrayList<>();
        Matcher img = Pattern.compile("<img [^>]*src=\"([^\"]+)\"").matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
        while (img.find())
            sources.add(img.group(1));
        return sources;
    }

    /** The stand-in's page image URLs of a chapter (/manga/<slug>/<k>), in reading order. */
    static List<String> sitePages(Manga.Chapter chapter, int count) {
        List<String> urls = new ArrayList<>();
        for (int n = 1; n <= count; n++)
            urls.add(chapter.url.replaceAll("/manga/([\\w-]+)/(\\d+)$", "/mangas_files/$1/$2/") + n + ".jpg");
        return urls;
    }

    static void waitForPages(final ChapterActivity reader, final List<String> expected) {
        waitFor("the pages " + expected, new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf((WebView) reader.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null
                        && shownPages(reader).equals(expected);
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
        DetailActivity detail = openDetail("Viajante das Estrelas");
        List<Manga.Chapter> chapters = DetailActivity.currentManga.chapters;
        assertEquals("Capítulo 2", chapters.get(2).name);

        ChapterActivity reader = openChapter(detail, 2);
        waitForPages(reader, sitePages(chapters.get(2), 3));
        assertTrue(MangaRepository.getManga("Viajante das Estrelas").chapters.get(2).read);
        assertEquals("Viajante das Estrelas", MangaUtils.getInstance(app).getStringList("RECENT").get(0));

        ChapterActivity.JsBridge js = (ChapterActivity.JsBridge) shadowOf((WebView) reader.findViewById(R.id.webView))
                .getJavascriptInterface("AndroidFunction");
        js.nextChapter();
        waitForPages(reader, sitePages(chapters.get(1), 2));
        js.previousChapter();
        js.previousChapter();
        waitForPages(reader, sitePages(chapters.get(3), 4));
        Manga stored = MangaRepository.getManga("Viajante das Estrelas");
        assertTrue(stored.chapters.get(1).read && stored.chapters.get(3).read && !stored.chapters.get(0).read);
        SharedPreferences settings = app.getSharedPreferences("MangaBrasilInfo", 0);
        assertEquals("Capítulo 1", settings.getString("Viajante das Estrelas", ""));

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
}
