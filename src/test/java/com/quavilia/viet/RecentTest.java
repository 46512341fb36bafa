package com.quavilia.viet;

import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.viet.activity.DetailActivity;
import com.quavilia.viet.common.AppConfig;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecentTest extends ViTestBase {
    @Test
    public void recentListsWhatWasReadOpensItAndClears() {
        for (String title : new String[]{"Khúc Ca Dưới Trăng", "Vua Bếp"})
            tapRow((ListView) openDetail(title).findViewById(R.id.lstDetail), 0);

        openDrawerItem(3);
        ListView list = loadedList();
        assertEquals(Arrays.asList("Vua Bếp", "Khúc Ca Dưới Trăng"), shownTitles(list));

        tapRow(list, 1);
        DetailActivity detail = started(main, DetailActivity.class);
        assertEquals("Khúc Ca Dưới Trăng", text(detail.getWindow().getDecorView(), R.id.txtManga));

        shadowOf(main).clickMenuItem(R.id.action_clear);
        idle();
        assertEquals(0, rows(list));
        assertTrue(AppConfig.getInstance(app).getStringList("RECENT").isEmpty());
    }
}
