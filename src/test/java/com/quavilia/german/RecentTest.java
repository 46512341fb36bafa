package com.quavilia.german;

import android.widget.ListView;

import com.quavilia.german.activity.DetailActivity;
import com.quavilia.german.common.AppStorage;
import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecentTest extends DeTestBase {
    @Test
    public void recentListsWhatWasReadOpensItAndClears() {
        for (String title : new String[]{"Mondscheinlied", "Sternenfahrer"})
            tapRow((ListView) openDetail(title).findViewById(R.id.lstDetail), 0);

        openDrawerItem(3);
        ListView list = loadedList();
        assertEquals(Arrays.asList("Sternenfahrer", "Mondscheinlied"), shownTitles(list));

        tapRow(list, 1);
        DetailActivity detail = started(main, DetailActivity.class);
        assertEquals("Mondscheinlied", text(detail.getWindow().getDecorView(), R.id.txtManga));

        shadowOf(main).clickMenuItem(R.id.action_clear);
        idle();
        assertEquals(0, rows(list));
        assertTrue(AppStorage.getInstance(app).getStringList("RECENT").isEmpty());
    }
}
