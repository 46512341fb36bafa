package com.quavilia.turkish;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

public class BrowseTest extends TrTestBase {
    /** Home: the latest updated titles with cover, author, views and summary; the list's end loads page 2; A-Z reorders. */
    @Test
    public void homeListPagesAndSorts() {
        startMain();
        ListView list = mangaList();
        waitFor("the first page", moreRows(list, 5));
        final View first = row(list, 0);
        assertEquals(Arrays.asList("Mutfağın Kralı", "Mehmet Kaya", "167,299 views", "Mutfağın Kralı: bir komedi hikayesi."),
                Arrays.asList(text(first, R.id.txtManga), text(first, R.id.txtAuthor), text(first, R.id.txtViews), text(first, R.id.txtDesc)));
        waitFor("the cover", new Callable<Boolean>() {
            public Boolean call() { // the stand-in's covers are 48x64, the placeholder 48x48
                Drawable cover = ((ImageView) first.findViewById(R.id.imgManga)).getDrawable();
                return cover instanceof BitmapDrawable && ((BitmapDrawable) cover).getBitmap().getHeight() == 64;
            }
        });

        list.setSelection(list.getCount() - 1);
        waitFor("the second page", moreRows(list, 10));

        menu(R.id.sortAZ);
        ListView sorted = mangaList();
        waitFor("the sorted list", moreRows(sorted, 5));
        assertEquals(Arrays.asList("Alev Günlükleri", "Ay Işığı Serenadı", "Bulut Şehri"), shownTitles(sorted).subList(0, 3));
    }

    /** Paging ends with the site's last page: each title once, the loading row gone. */
    @Test
    public void pagingStopsAtTheLastPage() {
        startMain();
        ListView list = scrollToEnd(mangaList());
        List<String> titles = shownTitles(list);
        assertEquals(12, titles.size());
        assertEquals(12, new HashSet<>(titles).size());
    }

    /** A genre row of the drawer lists only that genre's titles, under the genre's name. */
    @Test
    public void drawerGenreFiltersTheList() {
        startMain();
        openDrawerItem(5 + 3); // Gizem
        ListView list = scrollToEnd(mangaList());
        assertEquals(Arrays.asList("Hayalet Dedektif", "Zaman Dükkanı", "Yokai Hanı"), shownTitles(list));
        assertEquals("Gizem", main.getSupportActionBar().getTitle().toString());
    }

    /** Scrolls to the bottom, as the user does, until the list's loading row is gone. */
    static ListView scrollToEnd(final ListView list) {
        waitFor("the last page", new Callable<Boolean>() {
            public Boolean call() {
                list.setSelection(list.getCount() - 1);
                return list.getFooterViewsCount() == 0;
            }
        });
        return list;
    }
}
