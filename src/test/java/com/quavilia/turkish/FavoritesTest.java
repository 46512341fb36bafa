package com.quavilia.turkish;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.manga_reader.R;
import com.quavilia.turkish.common.Manga;
import com.quavilia.turkish.common.MangaStorage;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FavoritesTest extends TrTestBase {
    /** Favourites the titles, one after the other, from their detail screens' menu. */
    void favourite(String... titles) {
        for (String title : titles)
            shadowOf(openDetail(title)).clickMenuItem(R.id.action_favorites);
    }

    @Test
    public void favoritesAreListedSortedAndDeleted() {
        favourite("Gölge Kılıç", "Mutfağın Kralı", "Yıldız Gezgini");
        openDrawerItem(1);
        assertEquals(Arrays.asList("Yıldız Gezgini", "Mutfağın Kralı", "Gölge Kılıç"), shownTitles(loadedList()));
        menu(R.id.sortAZ);
        assertEquals(Arrays.asList("Gölge Kılıç", "Mutfağın Kralı", "Yıldız Gezgini"), shownTitles(loadedList()));
        menu(R.id.sortTime);
        assertEquals(Arrays.asList("Mutfağın Kralı", "Yıldız Gezgini", "Gölge Kılıç"), shownTitles(loadedList()));

        menu(R.id.action_edit);
        final ListView list = loadedList();
        tapRow(list, 1);
        menu(R.id.action_ok);
        waitFor("the deleted row to go", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 2;
            }
        });
        assertEquals(Arrays.asList("Mutfağın Kralı", "Gölge Kılıç"), shownTitles(list));
        // the store that RootActivity counts this source's favourites from
        assertEquals("Mutfağın Kralı\u201a\u2017\u201aGölge Kılıç",
                app.getSharedPreferences("MangaTurkish_preferences", 0).getString("FAVORITES", null));
    }

    /** The drawer's Favorites row counts the favourites with new chapters, until their detail screen is opened. */
    @Test
    public void theDrawerBadgeCountsFavoritesWithNewChaptersUntilOpened() {
        favourite("Gölge Kılıç", "Mutfağın Kralı", "Yıldız Gezgini");
        for (String title : new String[]{"Gölge Kılıç", "Mutfağın Kralı"}) {
            Manga manga = MangaStorage.load(title);
            manga.hasNew = true; // as the update service marks a favourite that the site has new chapters for
            MangaStorage.save(manga);
        }
        restartAndWaitForBadge("2");
        openDetail("Gölge Kılıç");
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
