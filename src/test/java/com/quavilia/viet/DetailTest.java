package com.quavilia.viet;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.viet.activity.DetailActivity;
import com.quavilia.viet.activity.SearchByAuthorActivity;
import com.quavilia.viet.common.AppConfig;
import com.quavilia.viet.common.MangaStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DetailTest extends ViTestBase {
    /** A tapped row opens its detail (cover, author, genres, status, summary, chapters newest first); the star favourites and unfavourites it. */
    @Test
    public void detailShowsTheMangaAndFavouritesIt() {
        DetailActivity detail = openDetail("Vua Bếp");
        View screen = detail.getWindow().getDecorView();
        assertEquals("Trần Minh", text(screen, R.id.txtAuthor));
        assertEquals("Hài hước, Học đường", text(screen, R.id.txtGenres));
        assertEquals("Đang tiến hành", text(screen, R.id.txtStatus));
        assertEquals("Vua Bếp: một câu chuyện hài hước.", text(screen, R.id.txtDesc));
        waitForCover((ImageView) detail.findViewById(R.id.imgManga));
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        assertEquals(3, rows(chapters));
        assertEquals("Chương 3", text(row(chapters, 0), R.id.txtChapterName));
        assertEquals("Chương 1", text(row(chapters, 2), R.id.txtChapterName));

        detail.findViewById(R.id.action_favorites).performClick();
        assertEquals(Arrays.asList("Vua Bếp"), AppConfig.getInstance(app).getStringList("FAVORITES"));
        assertTrue(MangaStore.isSupported("Vua Bếp"));
        detail.findViewById(R.id.action_favorites).performClick();
        assertEquals(Collections.emptyList(), AppConfig.getInstance(app).getStringList("FAVORITES"));
    }

    /** A manga with no chapters opens with an empty chapter list. */
    @Test
    public void mangaWithoutChaptersShowsAnEmptyList() {
        DetailActivity detail = openDetail("Thành Phố Mây");
        assertEquals(0, rows((ListView) detail.findViewById(R.id.lstDetail)));
        assertEquals("Chapter: 0", text(detail.getWindow().getDecorView(), R.id.txtChapters));
    }

    /** The detail screen's author button lists that author's titles. */
    @Test
    public void searchByAuthorFromDetail() {
        DetailActivity detail = openDetail("Vua Bếp");
        detail.findViewById(R.id.btnSearchByAuthor).performClick();
        SearchByAuthorActivity byAuthor = started(detail, SearchByAuthorActivity.class);
        ListView list = (ListView) byAuthor.findViewById(R.id.lstDetail);
        scrollToLastPage(list);
        assertEquals(new HashSet<>(Arrays.asList("Vua Bếp", "Lữ Khách Ngân Hà")), new HashSet<>(shownTitles(list)));
        assertEquals("Chapter: 3", text(row(list, shownTitles(list).indexOf("Vua Bếp")), R.id.txtChapters));
        assertEquals(app.getString(R.string.author_string) + " Trần Minh", byAuthor.getSupportActionBar().getTitle().toString());
    }

    /** An author with no titles shows no rows and says so. */
    @Test
    public void searchWithNoMatchShowsNoRows() {
        AppConfig.selectedTitle = "Không Ai";
        SearchByAuthorActivity byAuthor = Robolectric.buildActivity(SearchByAuthorActivity.class).setup().get();
        ListView list = (ListView) byAuthor.findViewById(R.id.lstDetail);
        scrollToLastPage(list);
        assertEquals(0, rows(list));
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
    }
}
