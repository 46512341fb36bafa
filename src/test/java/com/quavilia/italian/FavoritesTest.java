package com.quavilia.italian;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.italian.common.MangaItem;
import com.quavilia.italian.common.MangaStore;
import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FavoritesTest extends ItTestBase {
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
        favourite("Accademia dei Ciliegi", "Il Ragazzo Mecha", "Viaggiatore Stellare");
        openDrawerItem(1);
        assertEquals(Arrays.asList("Viaggiatore Stellare", "Il Ragazzo Mecha", "Accademia dei Ciliegi"), shownTitles(loadedList()));
        menu(R.id.sortAZ);
        assertEquals(Arrays.asList("Accademia dei Ciliegi", "Il Ragazzo Mecha", "Viaggiatore Stellare"), shownTitles(loadedList()));
        menu(R.id.sortTime);
        assertEquals(Arrays.asList("Accademia dei Ciliegi", "Viaggiatore Stellare", "Il Ragazzo Mecha"), shownTitles(loadedList()));

        menu(R.id.action_edit);
        final ListView list = loadedList();
        tapRow(list, 1);
        menu(R.id.action_ok);
        waitFor("the deleted row to go", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 2;
            }
        });
        assertEquals(Arrays.asList("Accademia dei Ciliegi", "Il Ragazzo Mecha"), shownTitles(list));
        // the store that RootActivity counts for this source
        assertEquals("Il Ragazzo Mecha\u201a\u2017\u201aAccademia dei Ciliegi",
                app.getSharedPreferences("MangaItaliano_preferences", 0).getString("FAVORITES", null));
    }

    /** The drawer's Favorites row counts the favourites with new chapters, until their detail screen was opened. */
    @Test
    public void theDrawerBadgeCountsFavoritesWithNewChaptersUntilOpened() {
        favourite("Il Ragazzo Mecha", "Viaggiatore Stellare", "Serenata di Luna");
        for (String title : new String[]{"Il Ragazzo Mecha", "Viaggiatore Stellare"}) {
            MangaItem updated = MangaStore.getManga(title);
            updated.isNew = true; // as the update service marks a favourite that the site has new chapters for
            MangaStore.saveManga(updated);
        }
        restart();
        waitForBadge("2");
        openDetail("Viaggiatore Stellare");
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
                Fragment drawer = main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
                ListView list = (ListView) drawer.getView();
                TextView badge = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.txt_count);
                return badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals(count);
            }
        });
    }
}
