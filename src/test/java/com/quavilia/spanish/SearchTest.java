package com.quavilia.spanish;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;

import com.quavilia.manga_reader.R;
import com.quavilia.spanish.activity.DetailActivity;
import com.quavilia.spanish.activity.SearchByAuthorActivity;
import com.quavilia.spanish.common.AppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

public class SearchTest extends EsTestBase {
    /** Types the query into the action bar's SearchView and submits it; returns the list on screen once loaded. */
    private ListView search(String query) {
        startMain();
        SearchView searchView = searchView(main.getWindow().getDecorView());
        searchView.setIconified(false);
        searchView.setQuery(query, true);
        idle();
        return loadedList();
    }

    private static SearchView searchView(View view) {
        SearchView found = view instanceof SearchView ? (SearchView) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = searchView(((ViewGroup) view).getChildAt(i));
        return found;
    }

    /** The titles whose name holds the query, under the query. */
    @Test
    public void searchByTitle() {
        ListView list = search("la");
        assertEquals(Arrays.asList("Ciudad de las Nubes", "La Posada de los Yokai", "Crónica de Llamas", "La Tienda del Tiempo",
                "El Rey de la Cocina", "La Espada Sombría", "Viajero Estelar"), shownTitles(list));
        assertEquals("la", main.getSupportActionBar().getTitle().toString());
    }

    /** A query that matches nothing shows no rows and says so. */
    @Test
    public void searchWithNoMatchShowsNoRows() {
        assertEquals(0, rows(search("ningún manga")));
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
    }

    /** The detail screen's author button lists that author's titles. */
    @Test
    public void searchByAuthorFromDetail() {
        DetailActivity detail = openDetail("Detective Fantasma");
        detail.findViewById(R.id.btnSearchByAuthor).performClick();
        SearchByAuthorActivity byAuthor = started(detail, SearchByAuthorActivity.class);
        ListView list = (ListView) byAuthor.findViewById(R.id.lstDetail);
        waitFor("the author's titles", moreRows(list, 2));
        assertEquals(Arrays.asList("Detective Fantasma", "El Reino del Dragón"), shownTitles(list));
        assertEquals("Lucía García", text(row(list, 1), R.id.txtAuthor));
    }

    /** An author that the site lists nothing for: the search says so and shows no rows. */
    @Test
    public void authorWithNoTitlesShowsNone() {
        startMain();
        AppSettings.authorName = "Nadie Conocido";
        SearchByAuthorActivity search = Robolectric.buildActivity(SearchByAuthorActivity.class).setup().get();
        final ListView list = (ListView) search.findViewById(R.id.lstDetail);
        waitFor("the empty answer", new Callable<Boolean>() {
            public Boolean call() {
                return list.getFooterViewsCount() == 0;
            }
        });
        assertEquals(0, rows(list));
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
    }
}
