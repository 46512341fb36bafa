package com.quavilia.english;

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

public class BrowseTest extends EnTestBase {
    /** Home: the site's most popular titles with cover, latest chapter and rating; the list's end loads the next page; A-Z reorders. */
    @Test
    public void homeListPagesAndSorts() {
        startMain();
        ListView list = mangaList();
        waitForRows(list, 5);
        View first = row(list, 1);
        assertEquals("Yokai Inn", text(first, R.id.txtManga));
        assertEquals("Chapter 2", text(first, R.id.txtChapters));
        assertEquals("61", text(first, R.id.txtViews));
        waitForCover((ImageView) first.findViewById(R.id.imgManga));

        list.setSelection(list.getCount() - 1);
        waitForRows(list, 6);

        shadowOf(main).clickMenuItem(R.id.sortAZ);
        idle();
        ListView sorted = mangaList();
        waitForRows(sorted, 5);
        assertEquals(Arrays.asList("Cherry Blossom Academy", "Cloud City", "Dragon Realm", "Flame Chronicle", "Ghost Detective"),
                shownTitles(sorted).subList(0, 5));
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

    /** A genre row and a letter row of the drawer list only the directory's titles of that genre or letter. */
    @Test
    public void drawerFiltersTheList() {
        startMain();
        openDrawerItem(18); // Sci-Fi
        ListView list = mangaList();
        scrollToLastPage(list);
        assertEquals(new HashSet<>(Arrays.asList("Cloud City", "Mecha Boy", "Starlight Voyager")), new HashSet<>(shownTitles(list)));

        openDrawerItem(24); // C
        list = mangaList();
        scrollToLastPage(list);
        assertEquals(new HashSet<>(Arrays.asList("Cherry Blossom Academy", "Cloud City")), new HashSet<>(shownTitles(list)));
    }
}
