package com.quavilia.italian;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;

import com.quavilia.italian.activity.DetailActivity;
import com.quavilia.italian.activity.SearchByAuthorActivity;
import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class SearchTest extends ItTestBase {
    /** Types the query into the action bar's SearchView and submits it; returns the list on screen once complete. */
    private ListView search(String query) {
        startMain();
        SearchView searchView = searchView(main.getWindow().getDecorView());
        searchView.setIconified(false);
        searchView.setQuery(query, true);
        idle();
        ListView list = mangaList();
        scrollToLastPage(list);
        return list;
    }

    private static SearchView searchView(View view) {
        SearchView found = view instanceof SearchView ? (SearchView) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = searchView(((ViewGroup) view).getChildAt(i));
        return found;
    }

    /** The titles that hold the query, last updated first. */
    @Test
    public void searchByTitle() {
        ListView list = search("del");
        assertEquals(Arrays.asList("Il Re della Cucina", "Città delle Nuvole", "Il Negozio del Tempo", "Il Regno del Drago"),
                shownTitles(list));
    }

    /** A query that matches nothing shows no rows. */
    @Test
    public void searchWithNoMatchShowsNoRows() {
        assertEquals(0, rows(search("nessun manga")));
    }

    /** The detail screen's author button lists that author's titles. */
    @Test
    public void searchByAuthorFromDetail() {
        DetailActivity detail = openDetail("Detective Fantasma");
        detail.findViewById(R.id.btnSearchByAuthor).performClick();
        SearchByAuthorActivity byAuthor = started(detail, SearchByAuthorActivity.class);
        ListView list = (ListView) byAuthor.findViewById(R.id.lstDetail);
        scrollToLastPage(list);
        assertEquals(Arrays.asList("Detective Fantasma", "Il Regno del Drago"), shownTitles(list));
        assertEquals("漫画作者： Giulia Rossi", byAuthor.getSupportActionBar().getTitle().toString());
    }
}
