package com.quavilia.russian;

import android.widget.ImageView;
import android.widget.ListView;

import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class BrowseTest extends RuTestBase {
    /** Home: the newest titles with author and views; the list's end asks the next page, which ends the paging; Popular reorders. */
    @Test
    public void homeListPagesAndSorts() {
        startMain();
        ListView list = mangaList();
        waitForRows(list, 12);
        assertEquals("Король кухни", text(row(list, 0), R.id.txtManga));
        assertEquals("Павел Смирнов", text(row(list, 0), R.id.txtAuthor));
        assertEquals("167,299", text(row(list, 0), R.id.txtViews));
        waitForCover((ImageView) row(list, 0).findViewById(R.id.imgManga));

        list.setSelection(list.getCount() - 1);
        loaded(list);
        assertEquals(12, new HashSet<>(titles(list)).size());

        shadowOf(main).clickMenuItem(R.id.sortPopular);
        idle();
        ListView popular = mangaList();
        waitForRows(popular, 12);
        assertEquals("Город облаков", text(row(popular, 0), R.id.txtManga));
    }

    /** A drawer genre row lists that genre's titles under its name; the Home row brings the whole list back. */
    @Test
    public void drawerGenreFiltersHome() {
        startMain();
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        assertEquals("Школа", text(drawer.getAdapter().getView(12, null, drawer), R.id.textView1));
        openSection(12);
        assertEquals("Школа", main.getSupportActionBar().getTitle());
        ListView list = mangaList();
        waitForRows(list, 2);
        list.setSelection(list.getCount() - 1);
        assertEquals(Arrays.asList("Король кухни", "Академия сакуры"), titles(loaded(list)));

        openSection(0);
        waitForRows(mangaList(), 12);
    }
}
