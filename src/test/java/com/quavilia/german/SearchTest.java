package com.quavilia.german;

import android.app.SearchManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;

import com.quavilia.german.activity.DetailActivity;
import com.quavilia.german.activity.SearchActivity;
import com.quavilia.german.activity.SearchByAuthorActivity;
import com.quavilia.manga_reader.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;

import static com.quavilia.german.BrowseTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SearchTest extends DeTestBase {
    /** Types the query into the action bar's SearchView and submits it; returns the list on screen. */
    private ListView search(String query) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
        startMain();
        SearchView searchView = searchView(main.getWindow().getDecorView());
        searchView.setIconified(false);
        searchView.setQuery(query, true);
        idle();
        ListView list = (ListView) main.findViewById(R.id.container).findViewById(R.id.lstDetail);
        scrollToLastPage(list);
        return list;
    }

    private static SearchView searchView(View view) {
        SearchView found = view instanceof SearchView ? (SearchView) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = searchView(((ViewGroup) view).getChildAt(i));
        return found;
    }

    /** The titles that hold the query, each with its latest chapter. */
    @Test
    public void searchByTitle() {
        ListView list = search("der");
        assertEquals(set("Der Mecha-Junge", "König der Küche", "Das Gasthaus der Geister"), new HashSet<>(shownTitles(list)));
        for (int i = 0; i < rows(list); i++)
            assertTrue(text(row(list, i), R.id.txtChapters).startsWith("Kapitel"));
    }

    /** A query that matches nothing shows no rows and says so. */
    @Test
    public void searchWithNoMatchShowsNoRows() {
        assertEquals(0, rows(search("nichts")));
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
    }

    /** The detail screen's author button lists that author's titles. */
    @Test
    public void searchByAuthorFromDetail() {
        DetailActivity detail = openDetail("Drachenreich");
        detail.findViewById(R.id.btnSearchByAuthor).performClick();
        SearchByAuthorActivity byAuthor = started(detail, SearchByAuthorActivity.class);
        ListView list = (ListView) byAuthor.findViewById(R.id.lstDetail);
        scrollToLastPage(list);
        assertEquals(set("Drachenreich", "Geisterdetektiv"), new HashSet<>(shownTitles(list)));
        assertEquals(app.getString(R.string.author_string) + " Anna Becker", byAuthor.getSupportActionBar().getTitle().toString());
    }

    /** The system search (ACTION_SEARCH) lists the site's JSON answer for the query. */
    @Test
    public void systemSearchListsTheMatchingTitles() {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "der");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ListView list = (ListView) search.findViewById(R.id.lstDetail);
        waitForRows(list, 3);
        assertEquals(set("Der Mecha-Junge", "König der Küche", "Das Gasthaus der Geister"), new HashSet<>(shownTitles(list)));
    }

    /** A system search for words with a space and an umlaut lists the title that holds them. */
    @Test
    public void systemSearchForWordsWithASpaceAndAnUmlaut() {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "König der");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ListView list = (ListView) search.findViewById(R.id.lstDetail);
        waitForRows(list, 1);
        assertEquals(set("König der Küche"), new HashSet<>(shownTitles(list)));
    }
}
