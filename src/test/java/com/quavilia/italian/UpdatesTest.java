package com.quavilia.italian;

import android.app.IntentService;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.quavilia.italian.common.AppConfig;
import com.quavilia.italian.common.MangaItem;
import com.quavilia.italian.common.MangaStore;
import com.quavilia.italian.common.MangaUpdateService;
import com.quavilia.manga_reader.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdatesTest extends ItTestBase {
    private static final String TITLE = "Viaggiatore Stellare"; // four chapters on the stand-in site

    /** A favourite stored with the first chapter only, read; the start of the app refreshes it from the site. */
    @Test
    public void updateServiceMarksTheFavouriteWithNewChapters() {
        AppConfig.initialize(app);
        MangaItem manga = new MangaItem();
        manga.title = TITLE;
        manga.url = "http://www.mangaeden.com/it/it-manga/viaggiatore-stellare/";
        MangaItem.ChapterInfo chapter = new MangaItem.ChapterInfo();
        chapter.url = "http://www.mangaeden.com/it/it-manga/viaggiatore-stellare/1/1/";
        chapter.read = true;
        manga.chapters.add(chapter);
        MangaStore.saveManga(manga);
        AppConfig.getInstance(app).putList("FAVORITES", Collections.singletonList(TITLE));

        startMain();
        Intent update = shadowOf(app).getNextStartedService();
        while (update.getComponent() == null || !MangaUpdateService.class.getName().equals(update.getComponent().getClassName()))
            update = shadowOf(app).getNextStartedService();
        assertEquals(Collections.singletonList(TITLE), update.getStringArrayListExtra("FAVORITES"));
        final IntentService service = Robolectric.buildService(MangaUpdateService.class, update).create().startCommand(0, 1).get();
        waitFor("the update", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });

        MangaItem stored = MangaStore.getManga(TITLE);
        assertTrue(stored.isNew);
        assertEquals(4, stored.chapters.size());
        assertTrue("the chapter read before stays read", stored.chapters.get(3).read);
        openDrawerItem(1);
        final ListView favourites = mangaList();
        waitFor("the favourites list", new Callable<Boolean>() {
            public Boolean call() {
                return rows(favourites) == 1;
            }
        });
        assertEquals(View.VISIBLE, row(favourites, 0).findViewById(R.id.imgNew).getVisibility());
    }
}
