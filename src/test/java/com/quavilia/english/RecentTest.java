package com.quavilia.english;

import android.widget.ListView;

import com.quavilia.english.activity.DetailActivity;
import com.quavilia.english.common.MangaUtils;
import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecentTest extends EnTestBase {
    @Test
    public void recentListsWhatWasReadOpensItAndClears() {
        for (String title : new String[]{"Shadow Blade", "Yokai Inn"})
            tapRow((ListView) openDetail(title).findViewById(R.id.lstDetail), 0);

        openDrawerItem(3);
        ListView list = loadedList();
        assertEquals(Arrays.asList("Yokai Inn", "Shadow Blade"), shownTitles(list));

        tapRow(list, 1);
        DetailActivity detail = started(main, DetailActivity.class);
        assertEquals("Shadow Blade", text(detail.getWindow().getDecorView(), R.id.txtManga));

        shadowOf(main).clickMenuItem(R.id.action_clear);
        idle();
        assertEquals(0, rows(list));
        assertTrue(MangaUtils.getSettings(app).getStringList("RECENT").isEmpty());
    }
}
