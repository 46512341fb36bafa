package com.quavilia.brasil;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.brasil.common.Manga;
import com.quavilia.brasil.common.MangaRepository;
import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FavoritesTest extends BrTestBase {
    /** Favourites the titles, one after the other, from their detail screens' star. */
    void favourite(String... titles) {
        for (String title : titles) {
            openDetail(title).findViewById(R.id.action_favorites).performClick();
            idle();
        }
    }

    void menu(int item) {
        shadowOf(main).clickMenuItem(item);
        idle();
    }

    @Test
    public void favoritesAreListedSortedAndDeleted() {
        favourite("Detetive Fantasma", "O Garoto Mecha", "Serenata ao Luar");
        openDrawerItem(1);
        assertEquals(Arrays.asList("Serenata ao Luar", "O Garoto Mecha", "Detetive Fantasma"), shownTitles(loadedList()));
        menu(R.id.sortAZ);
        assertEquals(Arrays.asList("Detetive Fantasma", "O Garoto Mecha", "Serenata ao Luar"), shownTitles(loadedList()));
        menu(R.id.sortTime); // the site's last update, newest first
        assertEquals(Arrays.asList("Serenata ao Luar", "Detetive Fantasma", "O Garoto Mecha"), shownTitles(loadedList()));

        menu(R.id.action_edit);
        final ListView list = loadedList();
        tapRow(list, 0);
        menu(R.id.action_ok);
        waitFor("the deleted row to go", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 2;
            }
        });
        assertEquals(Arrays.asList("Detetive Fantasma", "O Garoto Mecha"), shownTitles(list));
        // the store that RootActivity counts this source's favourites in
        assertEquals("O Garoto Mecha\u201a\u2017\u201aDetetive Fantasma",
                app.getSharedPreferences("MangaBrasil_preferences", 0).getString("FAVORITES", null));
    }

    /** The drawer's Favorites row shows how many favourites have new chapters, as the app finds it at start. */
    String badge() {
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        TextView count = (TextView) drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.txt_count);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    void restartAndWaitForBadge(final String count) {
        controller.pause().stop().destroy();
        startMain();
        waitFor("the badge " + count, new Callable<Boolean>() {
            public Boolean call() {
                return badge().equals(count);
            }
        });
    }

    @Test
    public void theDrawerBadgeCountsFavoritesWithNewChaptersUntilOpened() {
        favourite("Detetive Fantasma", "O Garoto Mecha", "Serenata ao Luar");
        for (String title : new String[]{"Detetive Fantasma", "O Garoto Mecha"}) {
            Manga updated = MangaRepository.getManga(title);
            updated.isNew = true; // as the update service marks a favourite that the site has new chapters for
            MangaRepository.saveManga(updated);
        }
        restartAndWaitForBadge("2");
        openDetail("Detetive Fantasma");
        restartAndWaitForBadge("1");
    }
}
