package com.quavilia.english;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;

import com.quavilia.english.activity.DetailActivity;
import com.quavilia.english.activity.SearchActivity;
import com.quavilia.english.activity.SearchByAuthorActivity;
import com.quavilia.manga_reader.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends EnTestBase {
    /** Types the query into the action bar's SearchView and submits it; returns the list on screen. */
    private ListView search(String query) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("navigation_drawer_learned", true).commit();
        startMain();
        SearchView searchView = searchView(main.getWindow().getDecorView());
        searchView.setIconified(false);
        searchView.setQuery(query, true);
        idle();
        return (ListView) main.findViewById(R.id.container).findViewById(R.id.lstDetail);
    }

    private static SearchView searchView(View view) {
        SearchView found = view instanceof SearchView ? (SearchView) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = searchView(((ViewGroup) view).getChildAt(i));
        return found;
    }

    /** The site's titles that hold the query, over its result pages. */
    @Test
    public void searchByTitle() {
        ListView list = search("o");
        scrollToLastPage(list);
        assertEquals(new HashSet<>(Arrays.asList("Dragon Realm", "Starlight Voyager", "Cherry Blossom Academy", "Shadow Blade",
                "Moonlit Serenade", "Mecha Boy", "Ghost Detective", "The Time Shop", "Flame Chronicle", "Yokai Inn",
                "Cloud City")), new HashSet<>(shownTitles(list)));
    }

    /** A query that matches nothing shows no rows and says so. */
    @Test
    public void searchWithNoMatchShowsNoRows() {
        ListView list = search("no such manga");
        scrollToLastPage(list);
        assertEquals(0, rows(list));
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
    }

    /** The menu's manga list filters every title of the site by the name typed. */
    @Test
    public void mangaListFiltersByName() {
        startMain();
        shadowOf(main).clickMenuItem(R.id.action_names);
        SearchActivity names = started(main, SearchActivity.class);
        ListView list = (ListView) names.findViewById(R.id.lstDetail);
        waitForRows(list, 12);
        names.onQueryTextChange("king");
        assertEquals(Arrays.asList("Kitchen King"), shownTitles(list));
    }

    /** The detail screen's author button lists that author's titles. */
    @Test
    public void searchByAuthorFromDetail() {
        DetailActivity detail = openDetail("Dragon Realm");
        detail.findViewById(R.id.btnSearchByAuthor).performClick();
        SearchByAuthorActivity byAuthor = started(detail, SearchByAuthorActivity.class);
        ListView list = (ListView) byAuthor.findViewById(R.id.lstDetail);
        scrollToLastPage(list);
        assertEquals(new HashSet<>(Arrays.asList("Dragon Realm", "Ghost Detective")), new HashSet<>(shownTitles(list)));
    }
}
