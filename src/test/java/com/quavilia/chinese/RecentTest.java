package com.quavilia.chinese;

import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.chinese.activity.DetailActivity;
import com.quavilia.chinese.common.AppPrefs;
import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecentTest extends ZhTestBase {
    @Test
    public void recentListsWhatWasReadOpensItAndClears() {
        for (String title : new String[]{"海贼之歌", "星海旅人"})
            tapRow((ListView) openDetail(title).findViewById(R.id.lstDetail), 0);

        openDrawerItem(3);
        ListView list = loadedList();
        assertEquals(Arrays.asList("星海旅人", "海贼之歌"), shownTitles(list));

        tapRow(list, 1);
        DetailActivity detail = started(main, DetailActivity.class);
        assertEquals("海贼之歌", ((TextView) detail.findViewById(R.id.txtManga)).getText().toString());

        shadowOf(main).clickMenuItem(R.id.action_clear);
        idle();
        assertEquals(0, rows(list));
        assertTrue(AppPrefs.getAppPreferences(app).getStringList("RECENT").isEmpty());
    }
}
