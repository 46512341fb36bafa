package com.quavilia.arabic;

import android.app.IntentService;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.quavilia.arabic.common.AppPrefs;
import com.quavilia.arabic.common.MangaItem;
import com.quavilia.arabic.common.MangaStorage;
import com.quavilia.arabic.common.MangaUpdateService;
import com.quavilia.manga_reader.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdatesTest extends ArTestBase {
    private static final String TITLE = "مسافر النجوم"; // four chapters on the stand-in site

    /** The favourite stored with its first chapter only, read. */
    private void storeFavouriteWithOneChapter() {
        AppPrefs.prepareStorage(app);
        MangaItem manga = new MangaItem();
        manga.name = TITLE;
        manga.link = "http://www.manga.ae/musafir-al-nujum/";
        MangaItem.ChapterInfo chapter = new MangaItem.ChapterInfo();
        chapter.url = "http://www.manga.ae/musafir-al-nujum/1/";
        chapter.read = true;
        manga.chapters.add(chapter);
        MangaStorage.updateManga(manga);
        AppPrefs.getInstance(app).putList("FAVORITES", new ArrayList<>(Collections.singletonList(TITLE)));
    }

    /** Runs the update service that MainActivity starts, with its intent, until it stops itself. */
    private void runUpdateService() {
        Intent update = shadowOf(app).getNextStartedService();
        while (!MangaUpdateService.class.getName().equals(update.getComponent().getClassName()))
            update = shadowOf(app).getNextStartedService();
        assertEquals(Collections.singletonList(TITLE), update.getStringArrayListExtra("FAVORITES"));
        final IntentService service = Robolectric.buildService(MangaUpdateService.class, update).create().startCommand(0, 1).get();
        waitFor("the update service", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
    }

    @Test
    public void updateServiceMarksTheFavouriteWithNewChapters() {
        storeFavouriteWithOneChapter();
        startMain();
        runUpdateService();
        MangaItem stored = MangaStorage.load(TITLE);
        assertEquals(4, stored.chapters.size());
        assertTrue(stored.isNew);
        assertTrue("the chapter read before stays read", stored.chapters.get(3).read);

        openDrawerItem(1);
        ListView favourites = loadedList();
        assertEquals(View.VISIBLE, row(favourites, 0).findViewById(R.id.imgNew).getVisibility());
    }

    /** A favourite that the site has no more chapters for stays as it is. */
    @Test
    public void nothingNewLeavesTheFavouriteUnmarked() {
        storeFavouriteWithOneChapter();
        openDetail(TITLE); // the detail screen stores the site's four chapters
        controller.pause().stop().destroy();
        startMain();
        runUpdateService();
        assertFalse(MangaStorage.load(TITLE).isNew);
    }
}
