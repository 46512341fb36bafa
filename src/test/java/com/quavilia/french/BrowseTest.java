package com.quavilia.french;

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

public class BrowseTest extends FrTestBase {
    /** Home: the latest titles with cover, first chapter, genres and views; the list's end loads page 2; A-Z reorders. */
    @Test
    public void homeListPagesAndSorts() {
        startMain();
        ListView list = mangaList();
        scrollToLastPage(list);
        View first = row(list, 0);
        assertEquals("Le Roi de la Cuisine", text(first, R.id.txtManga));
        assertEquals("Chapitre 3", text(first, R.id.txtChapters));
        assertEquals("Comédie, École", text(first, R.id.txtGenres));
        assertEquals("167,299 vues", text(first, R.id.txtViews));
        waitForCover((ImageView) first.findViewById(R.id.imgManga));

        shadowOf(main).clickMenuItem(R.id.sortAZ);
        idle();
        list = mangaList();
        scrollToLastPage(list);
        assertEquals("Chronique des Flammes", text(row(list, 0), R.id.txtManga));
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

    /** A genre row and a letter row of the drawer list only their titles. */
    @Test
    public void drawerGenreAndLetterFilterTheList() {
        startMain();
        openDrawerItem(8); // Comédie
        ListView list = mangaList();
        scrollToLastPage(list);
        assertEquals(new HashSet<>(Arrays.asList("Le Roi de la Cuisine", "L'Académie des Cerisiers", "Détective Fantôme",
                "L'Auberge des Yokai")), new HashSet<>(shownTitles(list)));

        openDrawerItem(18); // the alphabet header is row 14, "#" 15, then A, B, C
        list = mangaList();
        scrollToLastPage(list);
        assertEquals(Arrays.asList("Chronique des Flammes"), shownTitles(list));
    }
}
