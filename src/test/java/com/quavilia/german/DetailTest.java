package com.quavilia.german;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavilia.german.activity.DetailActivity;
import com.quavilia.german.common.AppStorage;
import com.quavilia.german.common.MangaStorage;
import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailTest extends DeTestBase {
    /** A tapped row opens its detail (cover, author, genres, summary, chapters newest first); the star favourites and unfavourites it. */
    @Test
    public void detailShowsTheMangaAndFavouritesIt() {
        DetailActivity detail = openDetail("Drachenreich");
        View screen = detail.getWindow().getDecorView();
        assertEquals("Anna Becker", text(screen, R.id.txtAuthor));
        assertEquals("Abenteuer, Fantasy, Action", text(screen, R.id.txtGenres));
        assertEquals("Drachenreich: eine Abenteuer-Geschichte.", text(screen, R.id.txtDesc));
        assertEquals("Jan 01, 2024", text(screen, R.id.txtUpdate));
        waitForCover((ImageView) detail.findViewById(R.id.imgManga));
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        assertEquals(3, rows(chapters));
        assertEquals("Kapitel 3", text(row(chapters, 0), R.id.txtChapterName));
        assertEquals("Kapitel 1", text(row(chapters, 2), R.id.txtChapterName));

        detail.findViewById(R.id.action_favorites).performClick();
        assertEquals(Arrays.asList("Drachenreich"), AppStorage.getInstance(app).getStringList("FAVORITES"));
        assertTrue(MangaStorage.contains("Drachenreich"));
        detail.findViewById(R.id.action_favorites).performClick();
        assertEquals(Collections.emptyList(), AppStorage.getInstance(app).getStringList("FAVORITES"));
    }

    /** A manga with no chapters opens with an empty chapter list (and its completed status as a closed book). */
    @Test
    public void mangaWithoutChaptersShowsAnEmptyList() {
        DetailActivity detail = openDetail("Wolkenstadt");
        assertEquals(0, rows((ListView) detail.findViewById(R.id.lstDetail)));
        assertEquals("0 chapter", text(detail.getWindow().getDecorView(), R.id.txtChapters));
        ImageView status = (ImageView) detail.findViewById(R.id.imgStatus);
        assertEquals(R.drawable.book_close, shadowOf(status.getDrawable()).getCreatedFromResId());
    }
}
