package com.quavilia.chinese;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.chinese.common.MangaInfo;
import com.quavilia.chinese.common.MangaStore;
import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FavoritesTest extends ZhTestBase {
    /** Favourites the titles, one after the other, from their detail screens' menu. */
    void favourite(String... titles) {
        for (String title : titles) {
            shadowOf(openDetail(title)).clickMenuItem(R.id.action_favorites);
            idle();
        }
    }

    /** The raw FAVORITES entry of the store that RootActivity counts for this source. */
    String storedFavorites() {
        return app.getSharedPreferences("MangaChinese_preferences", 0).getString("FAVORITES", null);
    }

    void sortBy(int item) {
        shadowOf(main).clickMenuItem(item);
        idle();
    }

    @Test
    public void favoritesAreListedSortedAndDeleted() {
        favourite("海贼之歌", "美食王者", "星海旅人");
        openDrawerItem(1);
        assertEquals(Arrays.asList("星海旅人", "美食王者", "海贼之歌"), shownTitles(loadedList()));
        sortBy(R.id.sortAZ);
        assertEquals(Arrays.asList("星海旅人", "海贼之歌", "美食王者"), shownTitles(loadedList()));
        sortBy(R.id.sortTime);
        assertEquals(Arrays.asList("美食王者", "海贼之歌", "星海旅人"), shownTitles(loadedList()));

        sortBy(R.id.action_edit);
        final ListView list = loadedList();
        tapRow(list, 1);
        sortBy(R.id.action_ok);
        waitFor("the deleted row to go", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 2;
            }
        });
        assertEquals(Arrays.asList("美食王者", "星海旅人"), shownTitles(list));
        assertEquals("星海旅人\u201a\u2017\u201a美食王者", storedFavorites());
    }

    /** The drawer's Favorites row shows how many favourites have new chapters, as the app finds it at start. */
    String badge() {
        Fragment drawer = main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        ListView list = (ListView) drawer.getView();
        TextView count = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.txt_count);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    void restart() {
        controller.pause().stop().destroy();
        startMain();
    }

    void waitForBadge(final String count) {
        waitFor("the badge " + count, new Callable<Boolean>() {
            public Boolean call() {
                return badge().equals(count);
            }
        });
    }

    @Test
    public void theDrawerBadgeCountsFavoritesWithNewChaptersUntilOpened() {
        favourite("海贼之歌", "美食王者", "星海旅人");
        for (String title : new String[]{"海贼之歌", "美食王者"}) {
            MangaInfo updated = MangaStore.findManga(title);
            updated.hasUpdate = true; // as the update service marks a favourite that the site has new chapters for
            MangaStore.saveManga(updated);
        }
        restart();
        waitForBadge("2");

        openDetail("海贼之歌");
        restart();
        waitForBadge("1");
    }
}
