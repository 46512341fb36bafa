package com.quavilia.thai;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BrowseTest extends ThTestBase {
    /** Home: the most read titles with cover, latest chapter and views; the list's end loads page 2; A-Z reorders. */
    @Test
    public void homeListPagesAndSorts() {
        startMain();
        ListView list = mangaList();
        waitForRows(list, 5);
        View first = row(list, 1);
        assertEquals("โรงเตี๊ยมปีศาจ", text(first, R.id.txtManga));
        assertEquals("ตอนที่ 2", text(first, R.id.txtUpdate));
        assertEquals("238,570 views", text(first, R.id.txtViews));
        waitForCover((ImageView) first.findViewById(R.id.imgManga));

        list.setSelection(list.getCount() - 1);
        waitForRows(list, 10);

        menu(R.id.sortAZ);
        ListView sorted = mangaList();
        waitForRows(sorted, 5);
        assertEquals("ดาบเงา", text(row(sorted, 0), R.id.txtManga));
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
        openDrawerItem(9); // ไซไฟ
        ListView list = mangaList();
        scrollToLastPage(list);
        assertEquals(new HashSet<>(Arrays.asList("นักเดินทางแห่งดวงดาว", "เด็กหุ่นยนต์", "เมืองแห่งเมฆ")), new HashSet<>(shownTitles(list)));
        assertTrue(main.getSupportActionBar().getTitle().toString().equals("ไซไฟ"));
    }
}
