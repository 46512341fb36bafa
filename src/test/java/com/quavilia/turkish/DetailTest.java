package com.quavilia.turkish;

import android.view.View;
import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.turkish.activity.DetailActivity;
import com.quavilia.turkish.activity.SearchByAuthorActivity;
import com.quavilia.turkish.common.AppSettings;
import com.quavilia.turkish.common.MangaStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailTest extends TrTestBase {
    /** A tapped row opens its detail (author, genres, status, description, chapters newest first); the star favourites and unfavourites it. */
    @Test
    public void detailShowsTheMangaAndFavouritesIt() {
        DetailActivity detail = openDetail("Yıldız Gezgini");
        View screen = detail.getWindow().getDecorView();
        assertEquals(Arrays.asList("Mehmet Kaya", "Bilim Kurgu, Macera", "Devam Ediyor", "Yıldız Gezgini: bir bilim kurgu hikayesi.", "Chapter: 4"),
                Arrays.asList(text(screen, R.id.txtAuthor), text(screen, R.id.txtGenres), text(screen, R.id.txtStatus),
                        text(screen, R.id.txtDesc), text(screen, R.id.txtChapters)));
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        assertEquals(4, rows(chapters));
        assertEquals("Bölüm 4", text(row(chapters, 0), R.id.txtChapterName));
        assertEquals("Bölüm 1", text(row(chapters, 3), R.id.txtChapterName));

        shadowOf(detail).clickMenuItem(R.id.action_favorites);
        assertEquals(Collections.singletonList("Yıldız Gezgini"), stored("FAVORITES"));
        assertEquals(4, MangaStorage.load("Yıldız Gezgini").chapters.size());
        shadowOf(detail).clickMenuItem(R.id.action_favorites);
        assertTrue(stored("FAVORITES").isEmpty());
    }

    /** The author button lists the author's titles from the site. */
    @Test
    public void authorSearchListsTheAuthorsTitles() {
        DetailActivity detail = openDetail("Yıldız Gezgini");
        detail.findViewById(R.id.btnSearchByAuthor).performClick();
        SearchByAuthorActivity search = started(detail, SearchByAuthorActivity.class);
        ListView list = (ListView) search.findViewById(R.id.lstDetail);
        waitFor("the author's titles", moreRows(list, 2));
        assertEquals(Arrays.asList("Yıldız Gezgini", "Mutfağın Kralı"), shownTitles(list));
        assertEquals("Mehmet Kaya", text(row(list, 1), R.id.txtAuthor));
    }

    /** An author that the site lists nothing for: the search says so and shows no rows. */
    @Test
    public void authorWithNoTitlesShowsNone() {
        startMain();
        AppSettings.authorName = "Kimse Yok";
        SearchByAuthorActivity search = Robolectric.buildActivity(SearchByAuthorActivity.class).setup().get();
        final ListView list = (ListView) search.findViewById(R.id.lstDetail);
        waitFor("the empty answer", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return list.getFooterViewsCount() == 0;
            }
        });
        assertEquals(0, rows(list));
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
    }

    /** A manga with no chapters opens with an empty chapter list. */
    @Test
    public void mangaWithoutChaptersShowsAnEmptyList() {
        DetailActivity detail = openDetail("Bulut Şehri");
        assertEquals(0, rows((ListView) detail.findViewById(R.id.lstDetail)));
        assertEquals("Chapter: 0", text(detail.getWindow().getDecorView(), R.id.txtChapters));
        assertEquals("Tamamlandı", text(detail.getWindow().getDecorView(), R.id.txtStatus));
    }
}
