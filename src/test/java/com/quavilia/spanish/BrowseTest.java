package com.quavilia.spanish;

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

public class BrowseTest extends EsTestBase {
    /** Home: the most read titles with cover, author, genres, views and rating; the list's end loads page 2; A-Z reorders. */
    @Test
    public void homeListPagesAndSorts() {
        startMain();
        ListView list = mangaList();
        waitFor("the first page", moreRows(list, 5));
        final View first = row(list, 0);
        assertEquals(Arrays.asList("Ciudad de las Nubes", "Javier Gómez", "Aventura, Ciencia ficción", "262,327 views \u2605 9.8"),
                Arrays.asList(text(first, R.id.txtManga), text(first, R.id.txtAuthor), text(first, R.id.txtGenres), text(first, R.id.txtViews)));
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
        assertEquals(Arrays.asList("Academia de los Cerezos", "Ciudad de las Nubes", "Crónica de Llamas"), shownTitles(sorted).subList(0, 3));
    }

    /** Paging ends with the site's last page: each title once, the loading row gone. */
    @Test
    public void pagingStopsAtTheLastPage() {
        startMain();
        List<String> titles = shownTitles(loadedList());
        assertEquals(12, titles.size());
        assertEquals(12, new HashSet<>(titles).size());
    }

    /** A genre row of the drawer lists only that genre's titles, under the genre's name. */
    @Test
    public void drawerGenreFiltersTheList() {
        startMain();
        openDrawerItem(5 + 6); // Misterio
        assertEquals(Arrays.asList("La Posada de los Yokai", "La Tienda del Tiempo", "Detective Fantasma"), shownTitles(loadedList()));
        assertEquals("Misterio", main.getSupportActionBar().getTitle().toString());
    }
}
