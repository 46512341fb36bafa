package com.quavilia.indo;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.indo.common.AppSettings;
import com.quavilia.indo.common.MangaEntry;
import com.quavilia.indo.common.MangaStorage;
import com.quavilia.indo.common.MangaUpdateService;
import com.quavilia.manga_reader.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdatesTest extends IdTestBase {
    /** A favourite stored with its first chapter only: the service finds the site's three and marks it; the drawer counts it. */
    @Test
    public void updateServiceMarksTheFavouriteWithNewChapters() {
        AppSettings.init(app);
        MangaEntry manga = new MangaEntry();
        manga.title = "Kerajaan Naga";
        manga.url = "http://www.komikid.com/manga/kerajaan-naga";
        MangaEntry.ChapterEntry chapter = new MangaEntry.ChapterEntry();
        chapter.url = "http://www.komikid.com/manga/kerajaan-naga/1";
        chapter.read = true;
        manga.chapters.add(chapter);
        MangaStorage.saveManga(manga);
        AppSettings.getInstance(app).putStringList("FAVORITES", Collections.singletonList(manga.title));

        startMain();
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(MangaUpdateService.class.getName(), update.getComponent().getClassName());
        MangaUpdateService service = Robolectric.buildService(MangaUpdateService.class, update).create().startCommand(0, 1).get();
        waitFor("the update service", () -> shadowOf(service).isStoppedBySelf());
        MangaEntry stored = MangaStorage.loadManga("Kerajaan Naga");
        assertEquals(3, stored.chapters.size());
        assertTrue(stored.hasNew && stored.chapters.get(2).read && !stored.chapters.get(0).read);

        openDrawerItem(1);
        ListView favourites = loadedList();
        assertEquals(View.VISIBLE, row(favourites, 0).findViewById(R.id.imgNew).getVisibility());
        controller.pause().resume(); // back in the app, the drawer counts the favourites with new chapters
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        waitFor("the drawer badge", () -> {
            TextView badge = (TextView) row(drawer, 1).findViewById(R.id.txt_count);
            return badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString());
        });
    }
}
