package com.quavilia.indo;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class BrowseTest extends IdTestBase {
    /** Home: the most viewed titles with cover, status and views; the list's end loads page 2, then nothing more. */
    @Test
    public void homeListPagesUntilTheLastPage() {
        startMain();
        ListView list = mangaList();
        waitForRows(list, 8);
        View first = row(list, 0);
        assertEquals("Kota Awan", text(first, R.id.txtManga));
        assertEquals("Tamat", text(first, R.id.txtUpdate));
        assertEquals("262,327 views", text(first, R.id.txtViews));
        waitForCover((ImageView) first.findViewById(R.id.imgManga));

        list.setSelection(list.getCount() - 1);
        waitForRows(list, 12);
        scrollToLastPage(list);
        List<String> titles = shownTitles(list);
        assertEquals(12, new HashSet<>(titles).size());
        assertEquals("Kerajaan Naga", titles.get(11));
    }

    /** A genre row of the drawer lists that genre's titles only, most viewed first, under the genre's name. */
    @Test
    public void drawerGenreFiltersTheList() {
        startMain();
        openDrawerItem(6);
        ListView list = mangaList();
        scrollToLastPage(list);
        assertEquals(Arrays.asList("Kronik Api", "Bocah Mecha", "Pedang Bayangan", "Kerajaan Naga"), shownTitles(list));
        assertEquals("Aksi", main.getSupportActionBar().getTitle());
    }
}
