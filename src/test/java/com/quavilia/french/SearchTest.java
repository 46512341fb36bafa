package com.quavilia.french;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;

import com.quavilia.french.activity.DetailActivity;
import com.quavilia.french.activity.SearchActivity;
import com.quavilia.french.activity.SearchByAuthorActivity;
import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends FrTestBase {
    private SearchActivity search;

    /** Opens the search screen from the home menu, waits for the site's title list and types the query. */
    private ListView search(String query) {
        startMain();
        shadowOf(main).clickMenuItem(R.id.action_search);
        search = started(main, SearchActivity.class);
        final ListView list = (ListView) search.findViewById(R.id.lstDetail);
        waitFor("every title", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 12;
            }
        });
        searchView(search.getWindow().getDecorView()).setQuery(query, false);
        idle();
        return list;
    }

    private static SearchView searchView(View view) {
        SearchView found = view instanceof SearchView ? (SearchView) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = searchView(((ViewGroup) view).getChildAt(i));
        return found;
    }

    /** The titles that hold the query, whatever its case; a tap opens one. */
    @Test
    public void searchByTitle() {
        ListView list = search("DU");
        assertEquals(Arrays.asList("La Boutique du Temps", "Le Royaume du Dragon"), shownTitles(list));
        list.getAdapter().getView(1, null, list).performClick();
        DetailActivity detail = started(search, DetailActivity.class);
        assertEquals("Le Royaume du Dragon", text(detail.getWindow().getDecorView(), R.id.txtManga));
    }

    /** A query that matches nothing shows no rows. */
    @Test
    public void searchWithNoMatchShowsNoRows() {
        assertEquals(Collections.emptyList(), shownTitles(search("zzz")));
    }

    /** The detail screen's author button lists that author's titles. */
    @Test
    public void searchByAuthorFromDetail() {
        DetailActivity detail = openDetail("Le Royaume du Dragon");
        detail.findViewById(R.id.btnSearchByAuthor).performClick();
        SearchByAuthorActivity byAuthor = started(detail, SearchByAuthorActivity.class);
        ListView list = (ListView) byAuthor.findViewById(R.id.lstDetail);
        scrollToLastPage(list);
        assertEquals(new HashSet<>(Arrays.asList("Le Royaume du Dragon", "Détective Fantôme")), new HashSet<>(shownTitles(list)));
    }
}
