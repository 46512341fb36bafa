package com.quavilia.russian;

import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.russian.activity.DetailActivity;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecentTest extends RuTestBase {
    @Test
    public void recentListsWhatWasReadOpensItAndClears() {
        for (String title : new String[]{"Клинок тени", "Король кухни"})
            tapRow((ListView) openDetail(title).findViewById(R.id.lstDetail), 0);

        openSection(3);
        ListView list = loaded(mangaList());
        assertEquals(Arrays.asList("Король кухни", "Клинок тени"), titles(list));

        tapRow(list, 1);
        assertEquals("Клинок тени", text(started(main, DetailActivity.class).getWindow().getDecorView(), R.id.txtManga));

        shadowOf(main).clickMenuItem(R.id.action_clear);
        idle();
        assertEquals(0, rows(list));
        assertTrue(stored("RECENT").isEmpty());
    }
}
