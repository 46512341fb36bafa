package com.quavilia.indo;

import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.indo.activity.DetailActivity;
import com.quavilia.indo.common.AppSettings;
import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourites and Recent (drawer rows 1 and 3). */
public class ListsTest extends IdTestBase {
    void click(int item) {
        shadowOf(main).clickMenuItem(item);
        idle();
    }

    @Test
    public void favoritesAreListedSortedAndDeleted() {
        for (String title : new String[]{"Raja Dapur", "Kerajaan Naga", "Pengembara Bintang"}) {
            shadowOf(openDetail(title)).clickMenuItem(R.id.action_favorites);
            idle();
        }
        openDrawerItem(1);
        assertEquals(Arrays.asList("Pengembara Bintang", "Kerajaan Naga", "Raja Dapur"), shownTitles(loadedList()));
        click(R.id.sortAZ);
        assertEquals(Arrays.asList("Kerajaan Naga", "Pengembara Bintang", "Raja Dapur"), shownTitles(loadedList()));
        click(R.id.sortTime); // the newest chapter's date, newest first
        assertEquals(Arrays.asList("Raja Dapur", "Pengembara Bintang", "Kerajaan Naga"), shownTitles(loadedList()));

        click(R.id.action_edit);
        ListView list = loadedList();
        tapRow(list, 1);
        click(R.id.action_ok);
        waitFor("the deleted row to go", () -> rows(list) == 2);
        assertEquals(Arrays.asList("Raja Dapur", "Kerajaan Naga"), shownTitles(list));
        // the store that RootActivity counts this source's favourites from
        assertEquals("Kerajaan Naga\u201a\u2017\u201aRaja Dapur",
                app.getSharedPreferences("MangaIndo_preferences", 0).getString("FAVORITES", null));
    }

    @Test
    public void recentListsWhatWasReadOpensItAndClears() {
        for (String title : new String[]{"Raja Dapur", "Toko Waktu"})
            tapRow((ListView) openDetail(title).findViewById(R.id.lstDetail), 0);

        openDrawerItem(3);
        ListView list = loadedList();
        assertEquals(Arrays.asList("Toko Waktu", "Raja Dapur"), shownTitles(list));

        tapRow(list, 1);
        DetailActivity detail = startedDetail(main);
        assertEquals("Raja Dapur", ((TextView) detail.findViewById(R.id.txtManga)).getText().toString());

        click(R.id.action_clear);
        assertEquals(0, rows(list));
        assertTrue(AppSettings.getInstance(app).getStringList("RECENT").isEmpty());
    }
}
