package com.quavilia.arabic;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.arabic.common.MangaItem;
import com.quavilia.arabic.common.MangaStorage;
import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FavoritesTest extends ArTestBase {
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
        favourite("نصل الظل", "متجر الزمن", "مملكة التنين");
        openDrawerItem(1);
        assertEquals(Arrays.asList("مملكة التنين", "متجر الزمن", "نصل الظل"), shownTitles(loadedList()));
        menu(R.id.sortAZ);
        assertEquals(Arrays.asList("متجر الزمن", "مملكة التنين", "نصل الظل"), shownTitles(loadedList()));
        menu(R.id.sortTime);
        assertEquals(Arrays.asList("متجر الزمن", "نصل الظل", "مملكة التنين"), shownTitles(loadedList()));

        menu(R.id.action_edit);
        final ListView list = loadedList();
        tapRow(list, 1);
        menu(R.id.action_ok);
        waitFor("the deleted row to go", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 2;
            }
        });
        assertEquals(Arrays.asList("متجر الزمن", "مملكة التنين"), shownTitles(list));
        assertEquals("مملكة التنين\u201a\u2017\u201aمتجر الزمن",
                app.getSharedPreferences("MangaArab_preferences", 0).getString("FAVORITES", null));
    }

    /** The drawer's Favorites row counts the favourites with new chapters, until one is opened. */
    @Test
    public void theDrawerBadgeCountsFavoritesWithNewChaptersUntilOpened() {
        favourite("نصل الظل", "مملكة التنين", "متجر الزمن");
        for (String title : new String[]{"نصل الظل", "متجر الزمن"}) {
            MangaItem updated = MangaStorage.load(title);
            updated.isNew = true; // as the update service marks a favourite that the site has new chapters for
            MangaStorage.updateManga(updated);
        }
        restart();
        waitForBadge("2");
        openDetail("نصل الظل");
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
