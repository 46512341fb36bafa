package com.quavilia.chinese;

import android.app.SearchManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;

import com.quavilia.chinese.activity.DetailActivity;
import com.quavilia.chinese.activity.SearchActivity;
import com.quavilia.chinese.activity.SearchByAuthorActivity;
import com.quavilia.manga_reader.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SearchTest extends ZhTestBase {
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

    /** The titles that hold the query, each with its latest chapter. */
    @Test
    public void searchByTitle() {
        ListView list = search("之");
        scrollToLastPage(list);
        assertEquals(new HashSet<>(Arrays.asList("龙之国度", "天空之城", "篮球之魂", "海贼之歌", "风之旅团")),
                new HashSet<>(shownTitles(list)));
        for (int i = 0; i < rows(list); i++)
            assertTrue(text(row(list, i), R.id.txtChapters).startsWith("第"));
    }

    /** A query that matches nothing shows no rows and says so. */
    @Test
    public void searchWithNoMatchShowsNoRows() {
        ListView list = search("没有这部漫画");
        scrollToLastPage(list);
        assertEquals(0, rows(list));
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
    }

    /** The detail screen's author button lists that author's titles. */
    @Test
    public void searchByAuthorFromDetail() {
        DetailActivity detail = openDetail("美食王者");
        detail.findViewById(R.id.btnSearchByAuthor).performClick();
        SearchByAuthorActivity byAuthor = started(detail, SearchByAuthorActivity.class);
        ListView list = (ListView) byAuthor.findViewById(R.id.lstDetail);
        scrollToLastPage(list);
        assertEquals(new HashSet<>(Arrays.asList("美食王者", "仙门少女", "未来日记本")), new HashSet<>(shownTitles(list)));
        assertEquals("漫画作者： 刘强", byAuthor.getSupportActionBar().getTitle().toString());
    }

    /** The system search (ACTION_SEARCH) lists the site's JSON answer for the query. */
    @Test
    public void systemSearchListsTheMatchingTitles() {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "之");
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ListView list = (ListView) search.findViewById(R.id.lstDetail);
        waitForRows(list, 5);
        assertEquals(new HashSet<>(Arrays.asList("龙之国度", "天空之城", "篮球之魂", "海贼之歌", "风之旅团")),
                new HashSet<>(shownTitles(list)));
    }
}
