package com.quavilia.german;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.german.common.MangaInfo;
import com.quavilia.german.common.MangaStorage;
import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FavoritesTest extends DeTestBase {
    /** Favourites the titles, one after the other, from their detail screens' menu. */
    void favourite(String... titles) {
        for (String title : titles) {
            shadowOf(openDetail(title)).clickMenuItem(R.id.action_favorites);
            idle();
        }
    }

    void menu(int item) {
        shadowOf(main).clickMenuItem(item);
        idle();
    }

    @Test
    public void favoritesAreListedSortedAndDeleted() {
        favourite("Schattenklinge", "König der Küche", "Sternenfahrer");
        openDrawerItem(1);
        assertEquals(Arrays.asList("Sternenfahrer", "König der Küche", "Schattenklinge"), shownTitles(loadedList()));
        menu(R.id.sortAZ);
        assertEquals(Arrays.asList("König der Küche", "Schattenklinge", "Sternenfahrer"), shownTitles(loadedList()));
        menu(R.id.sortTime);
        assertEquals(Arrays.asList("König der Küche", "Sternenfahrer", "Schattenklinge"), shownTitles(loadedList()));

        menu(R.id.action_edit);
        final ListView list = loadedList();
        tapRow(list, 1);
        menu(R.id.action_ok);
        waitFor("the deleted row to go", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 2;
            }
        });
        assertEquals(Arrays.asList("König der Küche", "Schattenklinge"), shownTitles(list));
        // the raw entry of the store that RootActivity counts for this source
        assertEquals("König der Küche\u201a\u2017\u201aSchattenklinge",
                app.getSharedPreferences("MangaDeutsch_preferences", 0).getString("FAVORITES", null));
    }

    /** The drawer's Favorites row counts the favourites with new chapters, until one is opened. */
    @Test
    public void theDrawerBadgeCountsFavoritesWithNewChaptersUntilOpened() {
        favourite("Schattenklinge", "König der Küche", "Sternenfahrer");
        for (String title : new String[]{"Schattenklinge", "Sternenfahrer"}) {
            MangaInfo updated = MangaStorage.loadManga(title);
            updated.isNew = true; // as the update service marks a favourite that the site has new chapters for
            MangaStorage.saveManga(updated);
        }
        restart();
        waitForBadge("2");

        openDetail("Sternenfahrer");
        restart();
        waitForBadge("1");
    }

    void restart() {
        controller.pause().stop().destroy();
        startMain();
    }

    void waitForBadge(final String count) {
        waitFor("the badge " + count, new Callable<Boolean>() {
            public Boolean call() {
                ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
                TextView badge = (TextView) drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.txt_count);
                return badge.getVisibility() == View.VISIBLE && count.equals(badge.getText().toString());
            }
        });
    }
}
