package com.quavilia.english;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavilia.english.activity.DetailActivity;
import com.quavilia.english.common.MangaStore;
import com.quavilia.english.common.MangaUtils;
import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailTest extends EnTestBase {
    /** A tapped row opens its detail (cover, author, genres, status, summary, chapters newest first); the star favourites and unfavourites it. */
    @Test
    public void detailShowsTheMangaAndFavouritesIt() {
        DetailActivity detail = openDetail("Starlight Voyager");
        View screen = detail.getWindow().getDecorView();
        assertEquals("Mika Sato", text(screen, R.id.txtAuthor));
        assertEquals("Sci-Fi, Adventure", text(screen, R.id.txtGenres));
        assertEquals("Ongoing", text(screen, R.id.txtStatus));
        assertEquals("Starlight Voyager: a story of sci-fi.", text(screen, R.id.txtDesc));
        waitForCover((ImageView) detail.findViewById(R.id.imgManga));
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        assertEquals(4, rows(chapters));
        assertEquals("Chapter 4", text(row(chapters, 0), R.id.txtChapterName));
        assertEquals("Chapter 1", text(row(chapters, 3), R.id.txtChapterName));

        detail.findViewById(R.id.action_favorites).performClick();
        assertEquals(Arrays.asList("Starlight Voyager"), MangaUtils.getSettings(app).getStringList("FAVORITES"));
        assertTrue(MangaStore.isStored("Starlight Voyager"));
        detail.findViewById(R.id.action_favorites).performClick();
        assertEquals(Collections.emptyList(), MangaUtils.getSettings(app).getStringList("FAVORITES"));
    }

    /** A manga with no chapters opens with an empty chapter list. */
    @Test
    public void mangaWithoutChaptersShowsAnEmptyList() {
        DetailActivity detail = openDetail("Cloud City");
        assertEquals(0, rows((ListView) detail.findViewById(R.id.lstDetail)));
        assertEquals("Chapter: 0", text(detail.getWindow().getDecorView(), R.id.txtChapters));
    }
}
