package com.quavilia.polish;

import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.polish.activity.DetailActivity;
import com.quavilia.polish.common.AppConfig;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecentTest extends PlTestBase {
    @Test
    public void recentListsWhatWasReadOpensItAndClears() {
        for (String title : new String[]{"Ostrze Cienia", "Król Kuchni"})
            tapRow((ListView) openDetail(title).findViewById(R.id.lstDetail), 0);

        openDrawerItem(3);
        ListView list = loadedList();
        assertEquals(Arrays.asList("Król Kuchni", "Ostrze Cienia"), shownTitles(list));

        tapRow(list, 1);
        assertEquals("Ostrze Cienia", started(main, DetailActivity.class).getSupportActionBar().getTitle().toString());

        shadowOf(main).clickMenuItem(R.id.action_clear);
        idle();
        assertEquals(0, rows(list));
        assertTrue(AppConfig.getInstance(app).getList("RECENT").isEmpty());
    }
}
