package com.quavilia.arabic;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowseTest extends ArTestBase {
    /** Home: the latest titles with cover, status and genres; the list's end loads page 2; Popular reorders. */
    @Test
    public void homeListPagesAndSorts() {
        startMain();
        ListView list = mangaList();
        waitForRows(list, 8);
        assertEquals(8, rows(list));
        View first = row(list, 0);
        assertEquals("ملك المطبخ", text(first, R.id.txtManga));
        assertEquals("مستمرة", text(first, R.id.txtStatus));
        assertEquals("كوميدي، مدرسي", text(first, R.id.txtGenres));
        waitForCover((ImageView) first.findViewById(R.id.imgManga));

        list.setSelection(list.getCount() - 1);
        waitForRows(list, 12);

        shadowOf(main).clickMenuItem(R.id.sortPopular);
        idle();
        ListView popular = mangaList();
        waitForRows(popular, 8);
        assertEquals("مدينة الغيوم", text(row(popular, 0), R.id.txtManga));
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
        final ListView drawer = drawer();
        waitFor("the genre rows", new Callable<Boolean>() {
            public Boolean call() {
                return drawer.getAdapter().getCount() > 6;
            }
        });
        openDrawerItem(6);
        ListView list = mangaList();
        scrollToLastPage(list);
        assertEquals(4, rows(list));
        for (int i = 0; i < rows(list); i++)
            assertTrue(text(row(list, i), R.id.txtGenres).contains("مغامرة"));
    }
}
