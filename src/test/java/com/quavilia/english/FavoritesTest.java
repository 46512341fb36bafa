package com.quavilia.english;

import android.app.IntentService;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.english.common.MangaInfo;
import com.quavilia.english.common.MangaStore;
import com.quavilia.english.common.MangaUpdateService;
import com.quavilia.english.common.MangaUtils;
import com.quavilia.manga_reader.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FavoritesTest extends EnTestBase {
    void click(int item) {
        shadowOf(main).clickMenuItem(item);
        idle();
    }

    @Test
    public void favoritesAreListedSortedAndDeleted() {
        for (String title : new String[]{"Ghost Detective", "Kitchen King", "Dragon Realm"})
            openDetail(title).findViewById(R.id.action_favorites).performClick();
        openDrawerItem(1);
        assertEquals(Arrays.asList("Dragon Realm", "Kitchen King", "Ghost Detective"), shownTitles(loadedList()));
        click(R.id.sortAZ);
        assertEquals(Arrays.asList("Dragon Realm", "Ghost Detective", "Kitchen King"), shownTitles(loadedList()));
        click(R.id.sortTime);
        assertEquals(Arrays.asList("Kitchen King", "Ghost Detective", "Dragon Realm"), shownTitles(loadedList()));

        click(R.id.action_edit);
        final ListView list = loadedList();
        tapRow(list, 1);
        click(R.id.action_ok);
        waitFor("the deleted row to go", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 2;
            }
        });
        assertEquals(Arrays.asList("Kitchen King", "Dragon Realm"), shownTitles(list));
        // the store that RootActivity counts this source's favourites from
        assertEquals("Dragon Realm\u201a\u2017\u201aKitchen King",
                app.getSharedPreferences("MangaOnline_preferences", 0).getString("FAVORITES", null));
    }

    /** On a device whose language is not English the site's English month names still sort by date. */
    @Test
    public void favoritesSortByDateOnANonEnglishDevice() {
        for (String title : new String[]{"Ghost Detective", "Kitchen King", "Dragon Realm"})
            openDetail(title).findViewById(R.id.action_favorites).performClick();
        openDrawerItem(1);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            click(R.id.sortTime);
            assertEquals(Arrays.asList("Kitchen King", "Ghost Detective", "Dragon Realm"), shownTitles(loadedList()));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** The drawer's Favorites row: how many favourites have new chapters. */
    String badge() {
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        TextView count = (TextView) drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.txt_count);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    void waitForBadge(final String count) {
        waitFor("the badge " + count, new Callable<Boolean>() {
            public Boolean call() {
                return badge().equals(count);
            }
        });
    }

    /** MangaUpdateService, started with the favourites, stores the site's new chapters and marks the title until it is opened. */
    @Test
    public void updateServiceMarksTheFavouriteWithNewChaptersUntilOpened() {
        MangaUtils.getSettings(app).putStringList("FAVORITES", Collections.singletonList("Dragon Realm"));
        MangaInfo manga = new MangaInfo();
        manga.title = "Dragon Realm";
        manga.url = "http://mangafox.me/manga/dragon-realm/";
        manga.status = "Ongoing";
        MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
        chapter.url = "http://mangafox.me/manga/dragon-realm/c001/1.html";
        chapter.read = true;
        manga.chapters.add(chapter);
        MangaStore.saveManga(manga);

        startMain();
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(Collections.singletonList("Dragon Realm"), update.getStringArrayListExtra("FAVORITES"));
        final IntentService service = Robolectric.buildIntentService(MangaUpdateService.class, update).create().startCommand(0, 1).get();
        waitFor("the update", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
        MangaInfo stored = MangaStore.loadManga("Dragon Realm");
        assertEquals(3, stored.chapters.size());
        assertTrue("new, and the chapter read before stays read", stored.isNew && stored.chapters.get(2).read);
        openDrawerItem(1);
        waitForRows(mangaList(), 1);
        assertEquals(View.VISIBLE, row(mangaList(), 0).findViewById(R.id.imgNew).getVisibility());

        controller.pause().stop().destroy();
        startMain();
        waitForBadge("1");
        openDetail("Dragon Realm");
        controller.pause().stop().destroy();
        startMain();
        waitForBadge("");
    }
}
