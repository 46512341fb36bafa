package com.quavilia.indo;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavilia.indo.activity.DetailActivity;
import com.quavilia.indo.activity.SearchByAuthorActivity;
import com.quavilia.indo.common.AppSettings;
import com.quavilia.indo.common.MangaStorage;
import com.quavilia.manga_reader.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class DetailTest extends IdTestBase {
    /** A tapped row opens its detail (cover, author, genres, summary, chapters newest first); the star favourites and unfavourites it. */
    @Test
    public void detailShowsTheMangaAndFavouritesIt() {
        DetailActivity detail = openDetail("Pengembara Bintang");
        View screen = detail.getWindow().getDecorView();
        assertEquals("Siti Rahma", text(screen, R.id.txtAuthor));
        assertEquals("Fiksi Ilmiah, Petualangan", text(screen, R.id.txtGenres));
        assertEquals("Pengembara Bintang: kisah fiksi ilmiah.", text(screen, R.id.txtDesc));
        waitForCover((ImageView) detail.findViewById(R.id.imgManga));
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        assertEquals(4, rows(chapters));
        assertEquals("Chapter 4", text(row(chapters, 0), R.id.txtChapterName));
        assertEquals("Chapter 1", text(row(chapters, 3), R.id.txtChapterName));

        detail.findViewById(R.id.action_favorites).performClick();
        assertEquals(Arrays.asList("Pengembara Bintang"), AppSettings.getInstance(app).getStringList("FAVORITES"));
        assertNotNull(MangaStorage.loadManga("Pengembara Bintang"));
        detail.findViewById(R.id.action_favorites).performClick();
        assertEquals(Collections.emptyList(), AppSettings.getInstance(app).getStringList("FAVORITES"));
    }

    /** A manga with no chapters opens with an empty chapter list. */
    @Test
    public void mangaWithoutChaptersShowsAnEmptyList() {
        DetailActivity detail = openDetail("Kota Awan");
        assertEquals(0, rows((ListView) detail.findViewById(R.id.lstDetail)));
        assertEquals("Chapter: 0", text(detail.getWindow().getDecorView(), R.id.txtChapters));
    }

    /** The author button lists the author's titles; an author the site lists nothing for shows no rows. */
    @Test
    public void searchByAuthorListsTheAuthorsTitles() {
        DetailActivity detail = openDetail("Detektif Hantu");
        detail.findViewById(R.id.btnSearchByAuthor).performClick();
        SearchByAuthorActivity search = started(detail, SearchByAuthorActivity.class);
        ListView list = (ListView) search.findViewById(R.id.lstDetail);
        scrollToLastPage(list);
        assertEquals(Arrays.asList("Detektif Hantu", "Kerajaan Naga"), shownTitles(list));

        AppSettings.authorName = "Tanpa Nama"; // as the detail screen hands it on
        list = (ListView) Robolectric.buildActivity(SearchByAuthorActivity.class).setup().get().findViewById(R.id.lstDetail);
        scrollToLastPage(list);
        assertEquals(0, rows(list));
    }
}
