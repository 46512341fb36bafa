package com.quavilia.brasil;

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

public class BrowseTest extends BrTestBase {
    /** Home: the latest updates with cover, latest chapter and status; the list's end loads the next page; Popular and A-Z reorder. */
    @Test
    public void homeListPagesAndSorts() {
        startMain();
        ListView list = mangaList();
        assertEquals(0, list.getHeaderViewsCount());
        scrollToLastPage(list);
        View first = row(list, 0);
        assertEquals("O Rei da Cozinha", text(first, R.id.txtManga));
        assertEquals("Capítulo 3", text(first, R.id.txtChapters));
        assertEquals("Em andamento", text(first, R.id.txtStatus));
        waitForCover((ImageView) first.findViewById(R.id.imgManga));
        assertEquals("O Reino do Dragão", text(row(list, 11), R.id.txtManga)); // the last of page 3

        shadowOf(main).clickMenuItem(R.id.sortPopular);
        idle();
        list = mangaList();
        scrollToLastPage(list);
        assertEquals(Arrays.asList("Cidade das Nuvens", "A Pousada dos Yokai", "Crônica das Chamas", "A Loja do Tempo",
                "O Rei da Cozinha"), shownTitles(list)); // another sort than the latest shows its first page only

        shadowOf(main).clickMenuItem(R.id.sortAZ);
        idle();
        list = mangaList();
        scrollToLastPage(list);
        assertEquals("A Lâmina Sombria", text(row(list, 0), R.id.txtManga));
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

    /** A genre row of the drawer lists only that genre's titles, under the genre's name. */
    @Test
    public void drawerGenreFiltersTheList() {
        startMain();
        openDrawerItem(8); // the genres header is row 5, then Ação, Aventura, Comédia
        ListView list = mangaList();
        scrollToLastPage(list);
        assertEquals(Arrays.asList("O Rei da Cozinha", "Academia das Cerejeiras", "Detetive Fantasma", "A Pousada dos Yokai"),
                shownTitles(list));
        assertEquals("Comédia", main.getSupportActionBar().getTitle());
    }
}
