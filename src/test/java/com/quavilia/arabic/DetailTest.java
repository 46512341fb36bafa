package com.quavilia.arabic;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavilia.arabic.activity.DetailActivity;
import com.quavilia.arabic.common.AppPrefs;
import com.quavilia.arabic.common.MangaStorage;
import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class DetailTest extends ArTestBase {
    /** A tapped row opens its detail (cover, author, genres, description, chapters newest first); the star favourites
     *  and unfavourites it in the store that RootActivity counts; the home list then shows its latest chapter. */
    @Test
    public void detailShowsTheMangaAndFavouritesIt() {
        DetailActivity detail = openDetail("مملكة التنين");
        View screen = detail.getWindow().getDecorView();
        assertEquals("أحمد علي", text(screen, R.id.btnSearchByAuthor));
        assertEquals("مغامرة، خيال، أكشن", text(screen, R.id.txtGenres));
        assertEquals("مستمرة", text(screen, R.id.txtStatus));
        assertEquals("2024 ,Jan 01", text(screen, R.id.txtUpdate));
        assertEquals("مملكة التنين: قصة مغامرة.", text(screen, R.id.txtDesc));
        waitForCover((ImageView) detail.findViewById(R.id.imgManga));
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        assertEquals(3, rows(chapters));
        assertEquals("الفصل 3", text(row(chapters, 0), R.id.txtChapterName));
        assertEquals("الفصل 1", text(row(chapters, 2), R.id.txtChapterName));

        shadowOf(detail).clickMenuItem(R.id.action_favorites);
        assertEquals("مملكة التنين", app.getSharedPreferences("MangaArab_preferences", 0).getString("FAVORITES", null));
        assertNotNull(MangaStorage.load("مملكة التنين"));
        shadowOf(detail).clickMenuItem(R.id.action_favorites);
        assertEquals(Collections.emptyList(), AppPrefs.getInstance(app).getList("FAVORITES"));

        startMain();
        ListView list = mangaList();
        scrollToLastPage(list);
        assertEquals("الفصل 3", text(row(list, shownTitles(list).indexOf("مملكة التنين")), R.id.txtChapters));
    }

    /** A manga with no chapters opens with an empty chapter list. */
    @Test
    public void mangaWithoutChaptersShowsAnEmptyList() {
        DetailActivity detail = openDetail("مدينة الغيوم");
        assertEquals(0, rows((ListView) detail.findViewById(R.id.lstDetail)));
        assertEquals(app.getString(R.string.chapter_name) + ": 0", text(detail.getWindow().getDecorView(), R.id.txtChapters));
    }
}
