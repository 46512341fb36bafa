package com.quavilia.spanish;

import android.view.View;
import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.spanish.activity.DetailActivity;
import com.quavilia.spanish.common.MangaStorage;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailTest extends EsTestBase {
    /** A tapped row opens its detail (author, genres, views, synopsis, every page of the chapter list, newest first); the star favourites and unfavourites it. */
    @Test
    public void detailShowsTheMangaAndFavouritesIt() {
        DetailActivity detail = openDetail("Viajero Estelar");
        View screen = detail.getWindow().getDecorView();
        assertEquals(Arrays.asList("Pablo Ruiz", "Ciencia ficción, Aventura", "24,757 views \u2605 9.7", "Viajero Estelar: una historia de ciencia ficción.", "Chapter: 4"),
                Arrays.asList(text(screen, R.id.txtAuthor), text(screen, R.id.txtGenres), text(screen, R.id.txtViews),
                        text(screen, R.id.txtDesc), text(screen, R.id.txtChapters)));
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        assertEquals(4, rows(chapters));
        assertEquals("Capítulo 4", text(row(chapters, 0), android.R.id.text1));
        assertEquals("Capítulo 1", text(row(chapters, 3), android.R.id.text1));

        shadowOf(detail).clickMenuItem(R.id.action_favorites);
        assertEquals(Collections.singletonList("Viajero Estelar"), stored("FAVORITES"));
        assertEquals("2024-06-12 07:13:00", MangaStorage.load("Viajero Estelar").lastUpdate);
        shadowOf(detail).clickMenuItem(R.id.action_favorites);
        assertTrue(stored("FAVORITES").isEmpty());
    }

    /** A manga with no chapters opens with an empty chapter list. */
    @Test
    public void mangaWithoutChaptersShowsAnEmptyList() {
        DetailActivity detail = openDetail("Ciudad de las Nubes");
        assertEquals(0, rows((ListView) detail.findViewById(R.id.lstDetail)));
        assertEquals("Chapter: 0", text(detail.getWindow().getDecorView(), R.id.txtChapters));
    }
}
