package com.quavilia.thai;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.thai.activity.DetailActivity;
import com.quavilia.thai.activity.SearchByAuthorActivity;
import com.quavilia.thai.common.AppSettings;
import com.quavilia.thai.common.MangaStorage;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class DetailTest extends ThTestBase {
    /** A tapped row opens its detail (cover, author, genres, status, summary, chapters newest first); the menu favourites and unfavourites it. */
    @Test
    public void detailShowsTheMangaAndFavouritesIt() {
        DetailActivity detail = openDetail("ดาบเงา");
        View screen = detail.getWindow().getDecorView();
        assertEquals("มาลี บุญมา", text(screen, R.id.txtAuthor));
        assertEquals("แอ็คชั่น, ผจญภัย", text(screen, R.id.txtGenres));
        assertEquals("กำลังดำเนินการ", text(screen, R.id.txtStatus));
        assertEquals("Apr 06, 2024", text(screen, R.id.txtUpdate));
        assertEquals("ดาบเงา: เรื่องราวแอ็คชั่น", text(screen, R.id.txtDesc));
        waitForCover((ImageView) detail.findViewById(R.id.imgManga));
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        assertEquals(Arrays.asList("ตอนที่ 3", "ตอนที่ 2", "ตอนที่ 1"), Arrays.asList(text(row(chapters, 0), R.id.txtChapterName),
                text(row(chapters, 1), R.id.txtChapterName), text(row(chapters, 2), R.id.txtChapterName)));

        shadowOf(detail).clickMenuItem(R.id.action_favorites);
        assertEquals(Arrays.asList("ดาบเงา"), AppSettings.getInstance(app).getStringList("FAVORITES"));
        assertNotNull(MangaStorage.getManga("ดาบเงา"));
        shadowOf(detail).clickMenuItem(R.id.action_favorites);
        assertEquals(Collections.emptyList(), AppSettings.getInstance(app).getStringList("FAVORITES"));
    }

    /** A manga with no chapters opens with an empty chapter list. */
    @Test
    public void mangaWithoutChaptersShowsAnEmptyList() {
        DetailActivity detail = openDetail("เมืองแห่งเมฆ");
        assertEquals(0, rows((ListView) detail.findViewById(R.id.lstDetail)));
        assertEquals("Chapter: 0", text(detail.getWindow().getDecorView(), R.id.txtChapters));
    }

    /** The author button lists the author's titles, with the author as the site's author page gives it. */
    @Test
    public void searchByAuthorListsTheAuthorsTitles() {
        DetailActivity detail = openDetail("ดาบเงา");
        detail.findViewById(R.id.btnSearchByAuthor).performClick();
        SearchByAuthorActivity search = started(detail, SearchByAuthorActivity.class);
        ListView list = (ListView) search.findViewById(R.id.lstDetail);
        scrollToLastPage(list);
        assertEquals(Arrays.asList("ตำนานเปลวไฟ", "ดาบเงา"), shownTitles(list));
        assertEquals("漫画作者： มาลี บุญมา", search.getSupportActionBar().getTitle().toString());
    }
}
