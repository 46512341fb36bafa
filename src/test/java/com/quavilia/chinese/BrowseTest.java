package com.quavilia.chinese;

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

public class BrowseTest extends ZhTestBase {
    /** Home: the newest titles with cover, genres and summary; the list's end loads page 2; Popular reorders. */
    @Test
    public void homeListPagesAndSorts() {
        startMain();
        ListView list = mangaList();
        waitForRows(list, 20);
        View first = row(list, 0);
        assertEquals("美食王者", text(first, R.id.txtManga));
        assertEquals("搞笑 校园", text(first, R.id.txtGenres));
        assertEquals("美食王者：一个搞笑故事。", text(first, R.id.txtDesc));
        waitForCover((ImageView) first.findViewById(R.id.imgManga));

        list.setSelection(list.getCount() - 1);
        waitForRows(list, 21);

        shadowOf(main).clickMenuItem(R.id.sortPopular);
        idle();
        ListView popular = mangaList();
        waitForRows(popular, 20);
        assertEquals("天空之城", text(row(popular, 0), R.id.txtManga));
    }

    /** Paging ends with the site's last page: each visible title once (the adult one hidden), nothing added after. */
    @Test
    public void pagingStopsAtTheLastPage() {
        startMain();
        ListView list = mangaList();
        scrollToLastPage(list);
        list.setSelection(list.getCount() - 1);
        idle();
        List<String> titles = shownTitles(list);
        assertEquals(23, titles.size());
        assertEquals(23, new HashSet<>(titles).size());
    }

    /** A genre row of the drawer lists only that genre's titles. */
    @Test
    public void drawerGenreFiltersTheList() {
        startMain();
        final ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        waitFor("the genre rows", new Callable<Boolean>() {
            public Boolean call() {
                return drawer.getAdapter().getCount() > 6;
            }
        });
        openDrawerItem(6);
        ListView list = mangaList();
        scrollToLastPage(list);
        assertEquals(7, rows(list));
        for (int i = 0; i < rows(list); i++)
            assertTrue(text(row(list, i), R.id.txtGenres).contains("热血"));
    }
}
