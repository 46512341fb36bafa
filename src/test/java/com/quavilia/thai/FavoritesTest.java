package com.quavilia.thai;

import android.widget.ListView;

import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FavoritesTest extends ThTestBase {
    @Test
    public void favoritesAreListedSortedAndDeleted() {
        for (String title : new String[]{"โรงเรียนซากุระ", "ดาบเงา", "นักสืบผี"})
            shadowOf(openDetail(title)).clickMenuItem(R.id.action_favorites);
        openDrawerItem(1);
        assertEquals(Arrays.asList("โรงเรียนซากุระ", "ดาบเงา", "นักสืบผี"), shownTitles(loadedList()));
        menu(R.id.sortAZ);
        assertEquals(Arrays.asList("ดาบเงา", "นักสืบผี", "โรงเรียนซากุระ"), shownTitles(loadedList()));
        menu(R.id.sortTime);
        assertEquals(Arrays.asList("โรงเรียนซากุระ", "นักสืบผี", "ดาบเงา"), shownTitles(loadedList()));

        menu(R.id.action_edit);
        final ListView list = loadedList();
        tapRow(list, 1);
        menu(R.id.action_ok);
        waitFor("the deleted row to go", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 2;
            }
        });
        assertEquals(Arrays.asList("โรงเรียนซากุระ", "ดาบเงา"), shownTitles(list));
        // the store that RootActivity counts for this source
        assertEquals("โรงเรียนซากุระ\u201a\u2017\u201aดาบเงา",
                app.getSharedPreferences("MangaThai_preferences", 0).getString("FAVORITES", null));

        row(list, 0).findViewById(R.id.btnFavorites).performClick(); // the row's star unfavourites it
        assertEquals(Arrays.asList("ดาบเงา"), shownTitles(list));
        assertEquals("ดาบเงา", app.getSharedPreferences("MangaThai_preferences", 0).getString("FAVORITES", null));
    }
}
