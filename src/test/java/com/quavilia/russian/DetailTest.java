package com.quavilia.russian;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.russian.activity.DetailActivity;
import com.quavilia.russian.common.MangaStorage;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class DetailTest extends RuTestBase {
    /** A tapped row opens its detail (cover, author, genres, description, chapters newest first); the menu favourites and unfavourites it. */
    @Test
    public void detailShowsTheMangaAndFavouritesIt() {
        DetailActivity detail = openDetail("Царство дракона");
        View screen = detail.getWindow().getDecorView();
        assertEquals("Анна Иванова", text(screen, R.id.txtAuthor));
        assertEquals("Приключения, Фэнтези, Боевик", text(screen, R.id.txtGenres));
        assertEquals("Царство дракона: история в жанре «приключения».", text(screen, R.id.txtDesc));
        waitForCover((ImageView) detail.findViewById(R.id.imgManga));
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        assertEquals(Arrays.asList("Глава 3", "Глава 2", "Глава 1"), Arrays.asList(text(row(chapters, 0), R.id.txtChapterName),
                text(row(chapters, 1), R.id.txtChapterName), text(row(chapters, 2), R.id.txtChapterName)));

        shadowOf(detail).clickMenuItem(R.id.action_favorites);
        assertEquals(Collections.singletonList("Царство дракона"), stored("FAVORITES"));
        assertNotNull(MangaStorage.load("Царство дракона"));
        shadowOf(detail).clickMenuItem(R.id.action_favorites);
        assertEquals(Collections.emptyList(), stored("FAVORITES"));
    }

    /** A manga with no chapters opens with an empty chapter list. */
    @Test
    public void mangaWithoutChaptersShowsAnEmptyList() {
        DetailActivity detail = openDetail("Город облаков");
        assertEquals(0, rows((ListView) detail.findViewById(R.id.lstDetail)));
        assertEquals("Chapters: 0", text(detail.getWindow().getDecorView(), R.id.txtChapters));
    }
}
