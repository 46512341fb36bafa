package com.quavilia.brasil;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavilia.brasil.activity.DetailActivity;
import com.quavilia.brasil.common.MangaRepository;
import com.quavilia.brasil.common.MangaUtils;
import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DetailTest extends BrTestBase {
    /** A tapped row opens its detail (cover, author, genres, status, summary, chapters newest first); the star favourites and unfavourites it. */
    @Test
    public void detailShowsTheMangaAndFavouritesIt() {
        DetailActivity detail = openDetail("O Reino do Dragão");
        View screen = detail.getWindow().getDecorView();
        assertEquals("Ana Souza", text(screen, R.id.txtAuthor));
        assertEquals("Aventura, Fantasia, Ação", text(screen, R.id.txtGenres));
        assertEquals("Em andamento", text(screen, R.id.txtStatus));
        assertEquals("O Reino do Dragão: uma história de aventura.", text(screen, R.id.txtDesc));
        waitForCover((ImageView) detail.findViewById(R.id.imgManga));
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        assertEquals(3, rows(chapters));
        assertEquals("Capítulo 3", text(row(chapters, 0), R.id.txtChapterName));
        assertEquals("Capítulo 1", text(row(chapters, 2), R.id.txtChapterName));

        detail.findViewById(R.id.action_favorites).performClick();
        assertEquals(Arrays.asList("O Reino do Dragão"), MangaUtils.getInstance(app).getStringList("FAVORITES"));
        assertEquals(3, MangaRepository.getManga("O Reino do Dragão").chapters.size());
        detail.findViewById(R.id.action_favorites).performClick();
        assertEquals(Collections.emptyList(), MangaUtils.getInstance(app).getStringList("FAVORITES"));
    }

    /** A manga with no chapters opens with an empty chapter list. */
    @Test
    public void mangaWithoutChaptersShowsAnEmptyList() {
        DetailActivity detail = openDetail("Cidade das Nuvens");
        assertEquals(0, rows((ListView) detail.findViewById(R.id.lstDetail)));
        assertEquals("Chapter: 0", text(detail.getWindow().getDecorView(), R.id.txtChapters));
        assertTrue(MangaRepository.isSupported("Cidade das Nuvens"));
    }
}
