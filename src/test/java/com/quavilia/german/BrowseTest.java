package com.quavilia.german;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class BrowseTest extends DeTestBase {
    /** Home: the latest titles with cover, latest chapter, date and summary; the list's end loads page 2; Popular reorders. */
    @Test
    public void homeListPagesAndSorts() {
        startMain();
        ListView list = mangaList();
        waitForRows(list, 10);
        View first = row(list, 0);
        assertEquals("König der Küche", text(first, R.id.txtManga));
        assertEquals("Kapitel 3", text(first, R.id.txtChapters));
        assertEquals("Dec 22, 2024", text(first, R.id.txtUpdate));
        assertEquals("König der Küche: eine Komödie-Geschichte.", text(first, R.id.txtDesc));
        waitForCover((ImageView) first.findViewById(R.id.imgManga));

        list.setSelection(list.getCount() - 1);
        waitForRows(list, 12);

        shadowOf(main).clickMenuItem(R.id.sortPopular);
        idle();
        ListView popular = mangaList();
        waitForRows(popular, 10);
        assertEquals("Wolkenstadt", text(row(popular, 0), R.id.txtManga));
    }

    /** Paging ends with the site's last page: each title once, nothing added after. */
    @Test
    public void pagingStopsAtTheLastPage() {
        startMain();
        ListView list = mangaList();
        scrollToLastPage(list);
        list.setSelection(list.getCount() - 1);
        idle();
        List<String> titles = shownTitles(list);
        assertEquals(12, titles.size());
        assertEquals(12, new HashSet<>(titles).size());
    }

    /** The drawer's genre, status and letter rows list only the titles of that genre, status or first letter. */
    @Test
    public void drawerFiltersTheList() {
        startMain();
        openDrawerItem("Fantasy");
        assertEquals(set("Flammenchronik", "Mondscheinlied", "Die Zeitfabrik", "Das Gasthaus der Geister", "Drachenreich"), shown());
        openDrawerItem(main.getString(R.string.status_name_completed));
        assertEquals(set("Kirschblütenschule", "Wolkenstadt", "Die Zeitfabrik", "Der Mecha-Junge"), shown());
        openDrawerItem("D");
        assertEquals(set("Die Zeitfabrik", "Das Gasthaus der Geister", "Der Mecha-Junge", "Drachenreich"), shown());
    }

    private Set<String> shown() {
        ListView list = mangaList();
        scrollToLastPage(list);
        return new HashSet<>(shownTitles(list));
    }

    static Set<String> set(String... titles) {
        return new HashSet<>(Arrays.asList(titles));
    }
}
