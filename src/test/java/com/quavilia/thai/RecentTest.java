package com.quavilia.thai;

import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.thai.activity.DetailActivity;
import com.quavilia.thai.common.AppSettings;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RecentTest extends ThTestBase {
    @Test
    public void recentListsWhatWasReadOpensItAndClears() {
        for (String title : new String[]{"ดาบเงา", "นักสืบผี"})
            tapRow((ListView) openDetail(title).findViewById(R.id.lstDetail), 0);

        openDrawerItem(3);
        ListView list = loadedList();
        assertEquals(Arrays.asList("นักสืบผี", "ดาบเงา"), shownTitles(list));

        tapRow(list, 1);
        DetailActivity detail = started(main, DetailActivity.class);
        assertEquals("ดาบเงา", text(detail.getWindow().getDecorView(), R.id.txtManga));

        menu(R.id.action_clear);
        assertEquals(0, rows(list));
        assertTrue(AppSettings.getInstance(app).getStringList("RECENT").isEmpty());
    }
}
