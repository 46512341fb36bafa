package com.quavilia.polish;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;

import com.quavilia.manga_reader.R;
import com.quavilia.polish.activity.DetailActivity;
import com.quavilia.polish.activity.SearchActivity;
import com.quavilia.polish.activity.SearchByAuthorActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends PlTestBase {
    private SearchActivity search;

    /** Opens the search from the home menu and types the query; returns the list of titles found. */
    private ListView search(String query) {
        startMain();
        shadowOf(main).clickMenuItem(R.id.action_search);
        search = started(main, SearchActivity.class);
        ListView list = (ListView) search.findViewById(R.id.lstDetail);
        waitForRows(list, 12);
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

    /** The titles that hold the query; a tapped one opens its detail screen. */
    @Test
    public void searchByTitle() {
        ListView list = search("CH");
        assertEquals(new HashSet<>(Arrays.asList("Chłopiec Mecha", "Detektyw Duch", "Król Kuchni", "Miasto Chmur")),
                new HashSet<>(shownTitles(list)));
        row(list, 0).performClick();
        assertEquals(text(row(list, 0), R.id.txtManga), started(search, DetailActivity.class).getSupportActionBar().getTitle().toString());
    }

    /** A query that matches nothing shows no rows. */
    @Test
    public void searchWithNoMatchShowsNoRows() {
        assertEquals(0, rows(search("xyz")));
    }

    /** The detail screen's author button lists that author's titles. */
    @Test
    public void searchByAuthorFromDetail() {
        DetailActivity detail = openDetail("Królestwo Smoka");
        detail.findViewById(R.id.btnSearchByAuthor).performClick();
        SearchByAuthorActivity byAuthor = started(detail, SearchByAuthorActivity.class);
        ListView list = (ListView) byAuthor.findViewById(R.id.lstDetail);
        scrollToLastPage(list);
        assertEquals(Arrays.asList("Detektyw Duch", "Królestwo Smoka"), shownTitles(list));
        assertEquals(app.getString(R.string.author_string) + " Anna Nowak", byAuthor.getSupportActionBar().getTitle().toString());
    }
}
