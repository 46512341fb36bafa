package com.quavilia.polish;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class BrowseTest extends PlTestBase {
    /** Home: the latest-updated titles with cover, date, latest chapter and views; the list's end loads page 2; the sort menu reorders. */
    @Test
    public void homeListPagesAndSorts() {
        startMain();
        ListView list = mangaList();
        waitForRows(list, 10);
        View first = row(list, 0);
        assertEquals("Król Kuchni", text(first, R.id.txtManga));
        assertEquals("22/12/24, 01:31", text(first, R.id.txtUpdate));
        assertEquals("Rozdział 3", text(first, R.id.txtChapters));
        assertEquals("167,299 views", text(first, R.id.txtViews));
        waitForCover((ImageView) first.findViewById(R.id.imgManga));

        list.setSelection(list.getCount() - 1);
        waitForRows(list, 12);

        shadowOf(main).clickMenuItem(R.id.sortPopular);
        idle();
        waitForRows(mangaList(), 10);
        assertEquals(Arrays.asList("Miasto Chmur", "Gospoda Yokai"), shownTitles(mangaList()).subList(0, 2));
        shadowOf(main).clickMenuItem(R.id.sortAZ);
        idle();
        waitForRows(mangaList(), 10);
        assertEquals(Arrays.asList("Akademia Wiśni", "Chłopiec Mecha"), shownTitles(mangaList()).subList(0, 2));
    }

    /** Paging ends with the site's last page: each title once, nothing added after. */
    @Test
    public void pagingStopsAtTheLastPage() {
        startMain();
        ListView list = mangaList();
        scrollToLastPage(list);
        list.setSelection(list.getCount() - 1);
        idle();
        List<String> titles = shownTitles(list);
        assertEquals(12, titles.size());
        assertEquals(12, new HashSet<>(titles).size());
    }

    /** A genre row of the drawer lists only that genre's titles. */
    @Test
    public void drawerGenreFiltersTheList() {
        startMain();
        openDrawerItem(6);
        ListView list = mangaList();
        scrollToLastPage(list);
        assertEquals(new HashSet<>(Arrays.asList("Królestwo Smoka", "Ostrze Cienia", "Chłopiec Mecha", "Kronika Płomieni")),
                new HashSet<>(shownTitles(list)));
        assertEquals("Akcja", main.getSupportActionBar().getTitle().toString());
    }
}
