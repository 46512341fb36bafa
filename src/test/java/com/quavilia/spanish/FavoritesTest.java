package com.quavilia.spanish;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.manga_reader.R;
import com.quavilia.spanish.common.MangaInfo;
import com.quavilia.spanish.common.MangaStorage;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FavoritesTest extends EsTestBase {
    /** Favourites the titles, one after the other, from their detail screens' menu. */
    void favourite(String... titles) {
        for (String title : titles)
            shadowOf(openDetail(title)).clickMenuItem(R.id.action_favorites);
    }

    @Test
    public void favoritesAreListedSortedAndDeleted() {
        favourite("La Espada Sombría", "Serenata Lunar", "Detective Fantasma");
        openDrawerItem(1);
        assertEquals(Arrays.asList("Detective Fantasma", "Serenata Lunar", "La Espada Sombría"), shownTitles(loadedList()));
        menu(R.id.sortAZ);
        assertEquals(Arrays.asList("Detective Fantasma", "La Espada Sombría", "Serenata Lunar"), shownTitles(loadedList()));
        menu(R.id.sortTime);
        assertEquals(Arrays.asList("Serenata Lunar", "Detective Fantasma", "La Espada Sombría"), shownTitles(loadedList()));

        menu(R.id.action_edit);
        final ListView list = loadedList();
        tapRow(list, 1);
        menu(R.id.action_ok);
        waitFor("the deleted row to go", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 2;
            }
        });
        assertEquals(Arrays.asList("Serenata Lunar", "La Espada Sombría"), shownTitles(list));
        // the store that RootActivity counts this source's favourites from
        assertEquals("Serenata Lunar\u201a\u2017\u201aLa Espada Sombría",
                app.getSharedPreferences("MangaSpanish_preferences", 0).getString("FAVORITES", null));
    }

    /** The drawer's Favorites row counts the favourites with new chapters, until their detail screen is opened. */
    @Test
    public void theDrawerBadgeCountsFavoritesWithNewChaptersUntilOpened() {
        favourite("Serenata Lunar", "La Espada Sombría", "Detective Fantasma");
        for (String title : new String[]{"Serenata Lunar", "La Espada Sombría"}) {
            MangaInfo manga = MangaStorage.load(title);
            manga.hasNew = true; // as the update service marks a favourite that the site has new chapters for
            MangaStorage.save(manga);
        }
        restartAndWaitForBadge("2");
        openDetail("Serenata Lunar");
        restartAndWaitForBadge("1");
    }

    void restartAndWaitForBadge(final String count) {
        controller.pause().stop().destroy();
        startMain();
        waitFor("the badge " + count, new Callable<Boolean>() {
            public Boolean call() {
                ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
                TextView badge = (TextView) drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.txt_count);
                return badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals(count);
            }
        });
    }
}
