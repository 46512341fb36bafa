package com.quavilia.arabic;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;

import com.quavilia.arabic.activity.DetailActivity;
import com.quavilia.arabic.activity.SearchActivity;
import com.quavilia.arabic.activity.SearchByAuthorActivity;
import com.quavilia.manga_reader.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends ArTestBase {
    /** Types the query into the home screen's SearchView and submits it; returns the result list. */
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

    /** Every title that holds the query, over the site's two result pages. */
    @Test
    public void searchByTitleLoadsEveryResultPage() {
        ListView list = search("ال");
        scrollToLastPage(list);
        assertEquals(12, new HashSet<>(shownTitles(list)).size());
        list = search("نجوم");
        scrollToLastPage(list);
        assertEquals(Arrays.asList("مسافر النجوم"), shownTitles(list));
    }

    @Test
    public void searchWithNoMatchShowsNoRows() {
        ListView list = search("لا يوجد");
        scrollToLastPage(list);
        assertEquals(0, rows(list));
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
    }

    /** The detail screen's author button lists that author's titles. */
    @Test
    public void searchByAuthorFromDetail() {
        DetailActivity detail = openDetail("مملكة التنين");
        detail.findViewById(R.id.btnSearchByAuthor).performClick();
        SearchByAuthorActivity byAuthor = started(detail, SearchByAuthorActivity.class);
        ListView list = (ListView) byAuthor.findViewById(R.id.lstDetail);
        scrollToLastPage(list);
        assertEquals(new HashSet<>(Arrays.asList("مملكة التنين", "المحقق الشبح")), new HashSet<>(shownTitles(list)));
        assertEquals(app.getString(R.string.author_string) + " أحمد علي", byAuthor.getSupportActionBar().getTitle().toString());
    }

    /** The home menu's whole title list filters as the user types; a title opens its detail screen. */
    @Test
    public void allTitlesListFiltersAsTyped() {
        startMain();
        shadowOf(main).clickMenuItem(R.id.action_list);
        SearchActivity all = started(main, SearchActivity.class);
        ListView list = (ListView) all.findViewById(R.id.lstDetail);
        waitForRows(list, 12);
        searchView(all.getWindow().getDecorView()).setQuery("القمر", false);
        assertEquals(1, rows(list));
        row(list, 0).performClick();
        DetailActivity detail = started(all, DetailActivity.class);
        assertEquals("لحن القمر", text(detail.getWindow().getDecorView(), R.id.txtManga));
    }
}
