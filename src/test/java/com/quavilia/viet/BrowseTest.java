package com.quavilia.viet;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowseTest extends ViTestBase {
    /** Home: the latest updated titles with cover, chapters, views and summary; the list's end loads page 2; Popular reorders. */
    @Test
    public void homeListPagesAndSorts() {
        startMain();
        ListView list = mangaList();
        waitForRows(list, 5);
        View first = row(list, 0);
        assertEquals("Vua Bếp", text(first, R.id.txtManga));
        assertEquals("Chapter: 3", text(first, R.id.txtChapters));
        assertEquals("167,299 views", text(first, R.id.txtViews));
        assertEquals("Vua Bếp: một câu chuyện hài hước.", text(first, R.id.txtDesc));
        waitForCover((ImageView) first.findViewById(R.id.imgManga));

        list.setSelection(list.getCount() - 1);
        waitForRows(list, 6);

        shadowOf(main).clickMenuItem(R.id.sortPopular);
        idle();
        ListView popular = mangaList();
        waitForRows(popular, 5);
        assertEquals("Thành Phố Mây", text(row(popular, 0), R.id.txtManga));
    }

    /** Paging ends after the site's last page: each title once, nothing added after. */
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
        openDrawerItem(5 + 6); // Hài hước
        assertEquals("Hài hước", main.getSupportActionBar().getTitle().toString());
        ListView list = mangaList();
        scrollToLastPage(list);
        assertEquals(new HashSet<>(java.util.Arrays.asList("Vua Bếp", "Học Viện Hoa Anh Đào", "Thám Tử Ma", "Quán Trọ Yêu Quái")),
                new HashSet<>(shownTitles(list)));
        assertTrue(rows(list) == 4);
    }
}
