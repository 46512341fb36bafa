package com.quavilia.german;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.quavilia.german.common.AppStorage;
import com.quavilia.german.common.MangaInfo;
import com.quavilia.german.common.MangaStorage;
import com.quavilia.german.common.MangaUpdateService;
import com.quavilia.manga_reader.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdatesTest extends DeTestBase {
    /** The favourite is stored knowing the first of its four chapters; MainActivity's update service finds the others. */
    @Test
    public void updateServiceMarksTheFavouriteWithNewChapters() {
        MangaInfo manga = new MangaInfo();
        manga.title = "Sternenfahrer";
        manga.url = "http://de.ninemanga.com/manga/sternenfahrer.html";
        MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
        chapter.url = "http://de.ninemanga.com/chapter/sternenfahrer/1-10-1.html";
        chapter.read = true;
        manga.chapters.add(chapter);
        AppStorage.getInstance(app).putStringList("FAVORITES", Collections.singletonList(manga.title));
        MangaStorage.saveManga(manga);

        startMain();
        Intent update = shadowOf(app).getNextStartedService();
        while (update.getComponent() == null || !MangaUpdateService.class.getName().equals(update.getComponent().getClassName()))
            update = shadowOf(app).getNextStartedService();
        assertEquals(Collections.singletonList("Sternenfahrer"), update.getStringArrayListExtra("FAVORITES"));
        final MangaUpdateService service = Robolectric.buildService(MangaUpdateService.class, update).create().startCommand(0, 1).get();
        waitFor("the update service", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });

        MangaInfo stored = MangaStorage.loadManga("Sternenfahrer");
        assertTrue(stored.isNew);
        assertEquals(4, stored.chapters.size());
        assertTrue("the chapter read before stays read", stored.chapters.get(3).read);
        openDrawerItem(1);
        ListView favourites = loadedList();
        assertEquals(View.VISIBLE, row(favourites, 0).findViewById(R.id.imgNew).getVisibility());
    }
}
