package com.quavilia.spanish;

import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.spanish.activity.DetailActivity;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RecentTest extends EsTestBase {
    @Test
    public void recentListsWhatWasReadOpensItAndClears() {
        for (String title : new String[]{"La Espada Sombría", "Viajero Estelar"}) {
            ListView chapters = (ListView) openDetail(title).findViewById(R.id.lstDetail);
            chapters.performItemClick(row(chapters, 0), 0, 0);
        }
        openDrawerItem(3);
        ListView list = loadedList();
        assertEquals(Arrays.asList("Viajero Estelar", "La Espada Sombría"), shownTitles(list));

        tapRow(list, 1);
        DetailActivity detail = started(main, DetailActivity.class);
        assertEquals("La Espada Sombría", text(detail.getWindow().getDecorView(), R.id.txtManga));

        menu(R.id.action_clear);
        assertEquals(0, rows(list));
        assertTrue(stored("RECENT").isEmpty());
    }
}
