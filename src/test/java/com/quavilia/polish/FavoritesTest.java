package com.quavilia.polish;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.manga_reader.R;
import com.quavilia.polish.common.Manga;
import com.quavilia.polish.common.MangaRepository;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FavoritesTest extends PlTestBase {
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
        favourite("Akademia Wiśni", "Ostrze Cienia", "Król Kuchni");
        openDrawerItem(1);
        assertEquals(Arrays.asList("Król Kuchni", "Ostrze Cienia", "Akademia Wiśni"), shownTitles(loadedList()));
        menu(R.id.sortAZ);
        assertEquals(Arrays.asList("Akademia Wiśni", "Król Kuchni", "Ostrze Cienia"), shownTitles(loadedList()));
        menu(R.id.sortTime);
        assertEquals(Arrays.asList("Król Kuchni", "Akademia Wiśni", "Ostrze Cienia"), shownTitles(loadedList()));

        menu(R.id.action_edit);
        final ListView list = loadedList();
        tapRow(list, 1);
        menu(R.id.action_ok);
        waitFor("the deleted row to go", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 2;
            }
        });
        assertEquals(Arrays.asList("Król Kuchni", "Ostrze Cienia"), shownTitles(list));
        // the store that RootActivity counts for this source
        assertEquals("Król Kuchni\u201a\u2017\u201aOstrze Cienia",
                app.getSharedPreferences("MangaPolish_preferences", 0).getString("FAVORITES", null));
    }

    /** The drawer's Favorites row shows how many favourites have new chapters, until they are opened. */
    @Test
    public void theDrawerBadgeCountsFavoritesWithNewChaptersUntilOpened() {
        favourite("Ostrze Cienia", "Król Kuchni", "Akademia Wiśni");
        for (String title : new String[]{"Ostrze Cienia", "Król Kuchni"}) {
            Manga updated = MangaRepository.getManga(title);
            updated.isNew = true; // as the update service marks a favourite that the site has new chapters for
            MangaRepository.saveManga(updated);
        }
        restart();
        waitForBadge("2");
        openDetail("Król Kuchni");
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
                TextView badge = (TextView) drawer().getAdapter().getView(1, null, drawer()).findViewById(R.id.txt_count);
                return badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals(count);
            }
        });
    }
}
