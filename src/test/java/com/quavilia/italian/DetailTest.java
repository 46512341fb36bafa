package com.quavilia.italian;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavilia.italian.activity.DetailActivity;
import com.quavilia.italian.common.MangaStore;
import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DetailTest extends ItTestBase {
    /** A tapped row opens its detail (cover, author, genres, summary, chapters newest first); the star favourites and unfavourites it. */
    @Test
    public void detailShowsTheMangaAndFavouritesIt() {
        DetailActivity detail = openDetail("Viaggiatore Stellare");
        View screen = detail.getWindow().getDecorView();
        assertEquals("Marco Bianchi", text(screen, R.id.txtAuthor));
        assertEquals("Fantascienza, Avventura", text(screen, R.id.txtGenres));
        assertEquals("Viaggiatore Stellare: una storia di fantascienza.", text(screen, R.id.txtDesc));
        waitForCover((ImageView) detail.findViewById(R.id.imgManga));
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        assertEquals(4, rows(chapters));
        assertEquals("Capitolo 4", text(row(chapters, 0), R.id.txtChapterName));
        assertEquals("Capitolo 1", text(row(chapters, 3), R.id.txtChapterName));

        detail.findViewById(R.id.action_favorites).performClick();
        assertEquals(Arrays.asList("Viaggiatore Stellare"), stored("FAVORITES"));
        assertEquals(4, MangaStore.getManga("Viaggiatore Stellare").chapters.size());
        detail.findViewById(R.id.action_favorites).performClick();
        assertEquals(Collections.emptyList(), stored("FAVORITES"));
    }

    /** A manga with no chapters opens with an empty chapter list. */
    @Test
    public void mangaWithoutChaptersShowsAnEmptyList() {
        DetailActivity detail = openDetail("Città delle Nuvole");
        assertEquals(0, rows((ListView) detail.findViewById(R.id.lstDetail)));
        assertEquals("Chapter: 0", text(detail.getWindow().getDecorView(), R.id.txtChapters));
        assertTrue(detail.findViewById(R.id.btnSearchByAuthor).getVisibility() == View.VISIBLE);
    }
}
