package com.quavilia.russian;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.manga_reader.R;
import com.quavilia.russian.common.MangaInfo;
import com.quavilia.russian.common.MangaStorage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FavoritesTest extends RuTestBase {
    /** Favourites the titles, one after the other, from their detail screens' menu. */
    void favourite(String... titles) {
        for (String title : titles)
            shadowOf(openDetail(title)).clickMenuItem(R.id.action_favorites);
    }

    void menu(int item) {
        shadowOf(main).clickMenuItem(item);
        idle();
    }

    @Test
    public void favoritesAreListedSortedAndDeleted() {
        favourite("Лавка времени", "Академия сакуры", "Клинок тени");
        openSection(1);
        assertEquals(Arrays.asList("Клинок тени", "Академия сакуры", "Лавка времени"), titles(loaded(mangaList())));
        menu(R.id.sortAZ);
        assertEquals(Arrays.asList("Академия сакуры", "Клинок тени", "Лавка времени"), titles(loaded(mangaList())));
        menu(R.id.sortTime);
        assertEquals(Arrays.asList("Академия сакуры", "Лавка времени", "Клинок тени"), titles(loaded(mangaList())));

        menu(R.id.action_edit);
        final ListView list = loaded(mangaList());
        tapRow(list, 1);
        menu(R.id.action_ok);
        waitFor("the deleted row to go", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 2;
            }
        });
        assertEquals(Arrays.asList("Академия сакуры", "Клинок тени"), titles(list));
        // the store that RootActivity counts for this source
        assertEquals("Клинок тени\u201a\u2017\u201aАкадемия сакуры",
                app.getSharedPreferences("MangaRussian_preferences", 0).getString("FAVORITES", null));
    }

    /** The drawer's Favorites row counts the favourites with new chapters, until their detail screen is opened. */
    @Test
    public void theDrawerBadgeCountsFavoritesWithNewChaptersUntilOpened() {
        favourite("Лавка времени", "Академия сакуры", "Клинок тени");
        for (String title : new String[]{"Лавка времени", "Академия сакуры"}) {
            MangaInfo updated = MangaStorage.load(title);
            updated.hasUpdate = true; // as the update service marks a favourite that the site has new chapters for
            MangaStorage.save(updated);
        }
        waitForBadge("2");
        main = null;
        openDetail("Лавка времени");
        waitForBadge("1");
    }

    void waitForBadge(final String count) {
        final ListView drawer = (ListView) Robolectric.buildActivity(com.quavilia.russian.activity.MainActivity.class).setup().get()
                .findViewById(R.id.navigation_drawer);
        waitFor("the badge " + count, new Callable<Boolean>() {
            public Boolean call() {
                TextView badge = (TextView) drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.txt_count);
                return badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals(count);
            }
        });
    }
}
