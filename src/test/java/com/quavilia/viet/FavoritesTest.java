package com.quavilia.viet;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.manga_reader.R;
import com.quavilia.viet.common.Manga;
import com.quavilia.viet.common.MangaStore;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FavoritesTest extends ViTestBase {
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
        favourite("Khúc Ca Dưới Trăng", "Vua Bếp", "Học Viện Hoa Anh Đào");
        openDrawerItem(1);
        assertEquals(Arrays.asList("Học Viện Hoa Anh Đào", "Vua Bếp", "Khúc Ca Dưới Trăng"), shownTitles(loadedList()));
        menu(R.id.sortAZ);
        assertEquals(Arrays.asList("Học Viện Hoa Anh Đào", "Khúc Ca Dưới Trăng", "Vua Bếp"), shownTitles(loadedList()));
        menu(R.id.sortTime);
        assertEquals(Arrays.asList("Vua Bếp", "Học Viện Hoa Anh Đào", "Khúc Ca Dưới Trăng"), shownTitles(loadedList()));

        menu(R.id.action_edit);
        final ListView list = loadedList();
        tapRow(list, 1);
        menu(R.id.action_ok);
        waitFor("the deleted row to go", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 2;
            }
        });
        assertEquals(Arrays.asList("Vua Bếp", "Khúc Ca Dưới Trăng"), shownTitles(list));
        // the store whose FAVORITES entry RootActivity counts for this source
        assertEquals("Vua Bếp\u201a\u2017\u201aKhúc Ca Dưới Trăng",
                app.getSharedPreferences("MangaViet_preferences", 0).getString("FAVORITES", null));
    }

    /** The drawer's Favorites row counts the favourites with new chapters, as the app finds it at start, until one is opened. */
    @Test
    public void theDrawerBadgeCountsFavoritesWithNewChaptersUntilOpened() {
        favourite("Khúc Ca Dưới Trăng", "Vua Bếp", "Học Viện Hoa Anh Đào");
        for (String title : new String[]{"Khúc Ca Dưới Trăng", "Vua Bếp"}) {
            Manga updated = MangaStore.getManga(title);
            updated.isNew = true; // as the update service marks a favourite that the site has new chapters for
            MangaStore.saveManga(updated);
        }
        restart();
        waitForBadge("2");
        openDetail("Vua Bếp");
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
                TextView badge = (TextView) drawerRow(1).findViewById(R.id.txt_count);
                return badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals(count);
            }
        });
    }
}
