package com.quavilia.russian;

import android.widget.ImageView;
import android.widget.ListView;

import com.quavilia.manga_reader.R;

import org.junit.Test;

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
}
