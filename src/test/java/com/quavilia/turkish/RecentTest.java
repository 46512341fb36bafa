package com.quavilia.turkish;

import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.turkish.activity.DetailActivity;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RecentTest extends TrTestBase {
    @Test
    public void recentListsWhatWasReadOpensItAndClears() {
        for (String title : new String[]{"Gölge Kılıç", "Yıldız Gezgini"}) {
            ListView chapters = (ListView) openDetail(title).findViewById(R.id.lstDetail);
            chapters.performItemClick(row(chapters, 0), 0, 0);
        }
        openDrawerItem(3);
        ListView list = loadedList();
        assertEquals(Arrays.asList("Yıldız Gezgini", "Gölge Kılıç"), shownTitles(list));

        tapRow(list, 1);
        DetailActivity detail = started(main, DetailActivity.class);
        assertEquals("Gölge Kılıç", text(detail.getWindow().getDecorView(), R.id.txtManga));

        menu(R.id.action_clear);
        assertEquals(0, rows(list));
        assertTrue(stored("RECENT").isEmpty());
    }
}
