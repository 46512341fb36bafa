package com.quavilia.arabic;

import android.widget.ListView;

import com.quavilia.arabic.activity.DetailActivity;
import com.quavilia.arabic.common.AppPrefs;
import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecentTest extends ArTestBase {
    @Test
    public void recentListsWhatWasReadOpensItAndClears() {
        for (String title : new String[]{"نصل الظل", "لحن القمر"})
            tapRow((ListView) openDetail(title).findViewById(R.id.lstDetail), 0);

        openDrawerItem(3);
        ListView list = loadedList();
        assertEquals(Arrays.asList("لحن القمر", "نصل الظل"), shownTitles(list));

        tapRow(list, 1);
        DetailActivity detail = started(main, DetailActivity.class);
        assertEquals("نصل الظل", text(detail.getWindow().getDecorView(), R.id.txtManga));

        shadowOf(main).clickMenuItem(R.id.action_clear);
        idle();
        assertEquals(0, rows(list));
        assertTrue(AppPrefs.getInstance(app).getList("RECENT").isEmpty());
    }
}
