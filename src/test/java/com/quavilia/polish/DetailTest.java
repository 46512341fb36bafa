package com.quavilia.polish;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.polish.activity.DetailActivity;
import com.quavilia.polish.common.AppConfig;
import com.quavilia.polish.common.MangaRepository;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DetailTest extends PlTestBase {
    /** A tapped row opens its detail (cover, author, genres, status, summary, chapters newest first); the star favourites and unfavourites it. */
    @Test
    public void detailShowsTheMangaAndFavouritesIt() {
        DetailActivity detail = openDetail("Gwiezdny Wędrowiec");
        View screen = detail.getWindow().getDecorView();
        assertEquals("Gwiezdny Wędrowiec", detail.getSupportActionBar().getTitle().toString());
        assertEquals("Piotr Kowalski", text(screen, R.id.txtAuthor));
        assertEquals("Sci-fi, Przygodowe", text(screen, R.id.txtGenres));
        assertEquals("Trwająca", text(screen, R.id.txtUpdate));
        assertEquals("Gwiezdny Wędrowiec: historia z gatunku sci-fi.", text(screen, R.id.txtDesc));
        waitForCover((ImageView) detail.findViewById(R.id.imgManga));
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        assertEquals(4, rows(chapters));
        assertEquals("Rozdział 4", text(row(chapters, 0), R.id.txtChapterName));
        assertEquals("Rozdział 1", text(row(chapters, 3), R.id.txtChapterName));

        detail.findViewById(R.id.action_favorites).performClick();
        assertEquals(Arrays.asList("Gwiezdny Wędrowiec"), AppConfig.getInstance(app).getList("FAVORITES"));
        assertTrue(MangaRepository.getManga("Gwiezdny Wędrowiec") != null);
        detail.findViewById(R.id.action_favorites).performClick();
        assertEquals(Collections.emptyList(), AppConfig.getInstance(app).getList("FAVORITES"));
    }

    /** A manga with no chapters opens with an empty chapter list. */
    @Test
    public void mangaWithoutChaptersShowsAnEmptyList() {
        DetailActivity detail = openDetail("Miasto Chmur");
        assertEquals(0, rows((ListView) detail.findViewById(R.id.lstDetail)));
        assertEquals("Chapter: 0", text(detail.getWindow().getDecorView(), R.id.txtChapters));
    }
}
