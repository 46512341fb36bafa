package com.quavilia.italian;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowseTest extends ItTestBase {
    /** Home: the last updated titles with cover, latest chapter, status and views; the list's end loads page 2; Most read reorders. */
    @Test
    public void homeListPagesAndSorts() {
        startMain();
        final ListView list = mangaList();
        waitForRows(list, 8);
        assertEquals(8, rows(list));
        waitFor("the first row's details", new Callable<Boolean>() {
            public Boolean call() {
                return text(row(list, 0), R.id.txtDesc).equals("Il Re della Cucina: una storia di commedia.");
            }
        });
        View first = row(list, 0);
        assertEquals("Il Re della Cucina", text(first, R.id.txtManga));
        assertEquals("Chapter: 3", text(first, R.id.txtChapters));
        assertEquals("Updated", text(first, R.id.txtUpdate));
        assertEquals("167.299 views", text(first, R.id.txtViews));
        assertEquals("已完结", text(row(list, 1), R.id.txtUpdate)); // Accademia dei Ciliegi, completed
        waitForCover((ImageView) first.findViewById(R.id.imgManga));

        scrollToLastPage(list);
        assertEquals(12, rows(list));
        assertEquals("Il Regno del Drago", text(row(list, 11), R.id.txtManga));

        shadowOf(main).clickMenuItem(R.id.sortPopular);
        idle();
        ListView popular = mangaList();
        waitForRows(popular, 8);
        assertEquals(Arrays.asList("Città delle Nuvole", "La Locanda degli Yokai"), shownTitles(popular).subList(0, 2));
        assertEquals("2", app.getSharedPreferences("MangaItalianoInfo", 0).getString("MANGA_SORT", ""));
    }

    /** Paging ends with the site's last page: each title once, nothing added after it. */
    @Test
    public void pagingStopsAtTheLastPage() {
        startMain();
        ListView list = mangaList();
        scrollToLastPage(list);
        list.setSelection(list.getCount() - 1);
        idle();
        assertEquals(12, rows(list));
        assertEquals(12, new java.util.HashSet<>(shownTitles(list)).size());
    }

    /** A genre row and a status row of the drawer list only their titles. */
    @Test
    public void drawerFiltersByGenreAndStatus() {
        startMain();
        openDrawerItem(6); // Avventura
        ListView list = mangaList();
        scrollToLastPage(list);
        assertEquals(Arrays.asList("Città delle Nuvole", "Viaggiatore Stellare", "La Lama d'Ombra", "Il Regno del Drago"),
                shownTitles(list));
        assertEquals("Avventura", main.getSupportActionBar().getTitle());

        openDrawerItem(15); // Completato
        list = mangaList();
        scrollToLastPage(list);
        assertEquals(Arrays.asList("Accademia dei Ciliegi", "Città delle Nuvole", "Il Negozio del Tempo", "Il Ragazzo Mecha"),
                shownTitles(list));
        for (int i = 0; i < rows(list); i++)
            assertTrue(text(row(list, i), R.id.txtUpdate).equals("已完结"));
    }
}
