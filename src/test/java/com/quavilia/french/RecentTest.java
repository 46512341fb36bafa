package com.quavilia.french;

import android.widget.ListView;

import com.quavilia.french.activity.DetailActivity;
import com.quavilia.french.common.AppPrefs;
import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecentTest extends FrTestBase {
    @Test
    public void recentListsWhatWasReadOpensItAndClears() {
        for (String title : new String[]{"Détective Fantôme", "Le Roi de la Cuisine"})
            tapRow((ListView) openDetail(title).findViewById(R.id.lstDetail), 0);

        openDrawerItem(3);
        ListView list = loadedList();
        assertEquals(Arrays.asList("Le Roi de la Cuisine", "Détective Fantôme"), shownTitles(list));

        tapRow(list, 1);
        DetailActivity detail = started(main, DetailActivity.class);
        assertEquals("Détective Fantôme", text(detail.getWindow().getDecorView(), R.id.txtManga));

        shadowOf(main).clickMenuItem(R.id.action_clear);
        idle();
        assertEquals(0, rows(list));
        assertTrue(AppPrefs.getInstance(app).getStringList("RECENT").isEmpty());
    }
}
