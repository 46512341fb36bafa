package com.quavilia.french;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.french.common.MangaInfo;
import com.quavilia.french.common.MangaRepository;
import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FavoritesTest extends FrTestBase {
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
        favourite("Détective Fantôme", "Le Roi de la Cuisine", "Le Royaume du Dragon");
        openDrawerItem(1);
        assertEquals(Arrays.asList("Le Royaume du Dragon", "Le Roi de la Cuisine", "Détective Fantôme"), shownTitles(loadedList()));
        menu(R.id.sortAZ);
        assertEquals(Arrays.asList("Détective Fantôme", "Le Roi de la Cuisine", "Le Royaume du Dragon"), shownTitles(loadedList()));
        menu(R.id.sortTime);
        assertEquals(Arrays.asList("Le Roi de la Cuisine", "Détective Fantôme", "Le Royaume du Dragon"), shownTitles(loadedList()));

        menu(R.id.action_edit);
        final ListView list = loadedList();
        tapRow(list, 0);
        menu(R.id.action_ok);
        waitFor("the deleted row to go", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 2;
            }
        });
        assertEquals(Arrays.asList("Détective Fantôme", "Le Royaume du Dragon"), shownTitles(list));
        // the store that RootActivity counts this source's favourites in
        assertEquals("Le Royaume du Dragon\u201a\u2017\u201aDétective Fantôme",
                app.getSharedPreferences("MangaFrench_preferences", 0).getString("FAVORITES", null));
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
        favourite("Détective Fantôme", "Le Roi de la Cuisine", "Le Royaume du Dragon");
        for (String title : new String[]{"Détective Fantôme", "Le Roi de la Cuisine"}) {
            MangaInfo updated = MangaRepository.findManga(title);
            updated.isNew = true; // as the update service marks a favourite that the site has new chapters for
            MangaRepository.saveManga(updated);
        }
        restartAndWaitForBadge("2");
        openDetail("Détective Fantôme");
        restartAndWaitForBadge("1");
    }
}
