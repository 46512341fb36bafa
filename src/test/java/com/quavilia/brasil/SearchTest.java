package com.quavilia.brasil;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;

import com.quavilia.brasil.activity.DetailActivity;
import com.quavilia.brasil.activity.SearchByAuthorActivity;
import com.quavilia.manga_reader.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

public class SearchTest extends BrTestBase {
    /** Types the query into the home screen's SearchView and submits it; returns the result list once it is in. */
    private ListView search(String query) {
        startMain();
        SearchView searchView = searchView(main.getWindow().getDecorView());
        searchView.setIconified(false);
        searchView.setQuery(query, true);
        idle();
        final ListView list = (ListView) main.findViewById(R.id.container).findViewById(R.id.lstDetail);
        waitFor("the results", new Callable<Boolean>() {
            public Boolean call() {
                return list.getFooterViewsCount() == 0;
            }
        });
        return list;
    }

    private static SearchView searchView(View view) {
        SearchView found = view instanceof SearchView ? (SearchView) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = searchView(((ViewGroup) view).getChildAt(i));
        return found;
    }

    /** The site's titles for the words; a tap opens one. */
    @Test
    public void searchByTitle() {
        ListView list = search("do tempo");
        assertEquals(Arrays.asList("A Loja do Tempo"), shownTitles(list));
        assertEquals("A Loja do Tempo: uma história de fantasia.", text(row(list, 0), R.id.txtDesc));
        row(list, 0).performClick();
        DetailActivity detail = startedDetail(main);
        assertEquals("Julia Costa", text(detail.getWindow().getDecorView(), R.id.txtAuthor));
    }

    /** A search that the site finds nothing for shows no rows and says so. */
    @Test
    public void searchWithNoMatchShowsNoRows() {
        assertEquals(Collections.emptyList(), shownTitles(search("zzz")));
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
    }

    /** The detail screen's author button lists that author's titles. */
    @Test
    public void searchByAuthorFromDetail() {
        DetailActivity detail = openDetail("O Reino do Dragão");
        detail.findViewById(R.id.btnSearchByAuthor).performClick();
        SearchByAuthorActivity byAuthor = started(detail, SearchByAuthorActivity.class);
        ListView list = (ListView) byAuthor.findViewById(R.id.lstDetail);
        scrollToLastPage(list);
        assertEquals(new HashSet<>(Arrays.asList("O Reino do Dragão", "Detetive Fantasma")), new HashSet<>(shownTitles(list)));
        assertEquals("Ana Souza", byAuthor.getSupportActionBar().getTitle());
    }
}
