package com.quavilia.french;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavilia.french.activity.DetailActivity;
import com.quavilia.french.common.AppPrefs;
import com.quavilia.french.common.MangaRepository;
import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DetailTest extends FrTestBase {
    /** A tapped row opens its detail (cover, author, genres, summary, chapters newest first); the star favourites and unfavourites it. */
    @Test
    public void detailShowsTheMangaAndFavouritesIt() {
        DetailActivity detail = openDetail("Le Royaume du Dragon");
        View screen = detail.getWindow().getDecorView();
        assertEquals("Claire Dubois", text(screen, R.id.txtAuthor));
        assertEquals("Aventure, Fantastique, Action", text(screen, R.id.txtGenres));
        assertEquals("Le Royaume du Dragon : une histoire de aventure.", text(screen, R.id.txtDesc));
        waitForCover((ImageView) detail.findViewById(R.id.imgManga));
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        assertEquals(3, rows(chapters));
        assertEquals("Chapitre 3", text(row(chapters, 0), R.id.txtChapterName));
        assertEquals("Chapitre 1", text(row(chapters, 2), R.id.txtChapterName));

        detail.findViewById(R.id.action_favorites).performClick();
        assertEquals(Arrays.asList("Le Royaume du Dragon"), AppPrefs.getInstance(app).getStringList("FAVORITES"));
        assertEquals(3, MangaRepository.findManga("Le Royaume du Dragon").chapters.size());
        detail.findViewById(R.id.action_favorites).performClick();
        assertEquals(Collections.emptyList(), AppPrefs.getInstance(app).getStringList("FAVORITES"));
    }

    /** A manga with no chapters opens with an empty chapter list. */
    @Test
    public void mangaWithoutChaptersShowsAnEmptyList() {
        DetailActivity detail = openDetail("La Cité des Nuages");
        assertEquals(0, rows((ListView) detail.findViewById(R.id.lstDetail)));
        assertEquals("Chapter: 0", text(detail.getWindow().getDecorView(), R.id.txtChapters));
        assertTrue(MangaRepository.isAvailable("La Cité des Nuages"));
    }
}
