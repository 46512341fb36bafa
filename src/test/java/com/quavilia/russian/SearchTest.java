package com.quavilia.russian;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;

import com.quavilia.manga_reader.R;
import com.quavilia.russian.activity.DetailActivity;
import com.quavilia.russian.activity.SearchByAuthorActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;

public class SearchTest extends RuTestBase {
    /** Types the query into the action bar's SearchView and submits it; returns the result list once loaded. */
    private ListView search(String query) {
        startMain();
        SearchView searchView = searchView(main.getWindow().getDecorView());
        searchView.setIconified(false);
        searchView.setQuery(query, true);
        idle();
        return loaded((ListView) main.findViewById(R.id.container).findViewById(R.id.lstDetail));
    }

    private static SearchView searchView(View view) {
        SearchView found = view instanceof SearchView ? (SearchView) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = searchView(((ViewGroup) view).getChildAt(i));
        return found;
    }

    @Test
    public void searchByTitle() {
        ListView list = search("ни");
        assertEquals(new HashSet<>(Arrays.asList("Звёздный странник", "Клинок тени", "Король кухни", "Лавка времени", "Хроника пламени")),
                new HashSet<>(titles(list)));
    }

    /** A query that matches nothing shows no rows and says so. */
    @Test
    public void searchWithNoMatchShowsNoRows() {
        assertEquals(0, rows(search("нет такой манги")));
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
    }

    /** The detail screen's author button lists that author's titles. */
    @Test
    public void searchByAuthorFromDetail() {
        DetailActivity detail = openDetail("Царство дракона");
        detail.findViewById(R.id.btnSearchByAuthor).performClick();
        SearchByAuthorActivity byAuthor = started(detail, SearchByAuthorActivity.class);
        ListView list = loaded((ListView) byAuthor.findViewById(R.id.lstDetail));
        assertEquals(new HashSet<>(Arrays.asList("Царство дракона", "Призрачный детектив")), new HashSet<>(titles(list)));
        assertEquals(app.getString(R.string.author_string) + " Анна Иванова", byAuthor.getSupportActionBar().getTitle().toString());
    }
}
