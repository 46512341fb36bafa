package com.quavilia.chinese;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavilia.chinese.activity.DetailActivity;
import com.quavilia.chinese.common.AppPrefs;
import com.quavilia.chinese.common.MangaStore;
import com.quavilia.manga_reader.R;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DetailTest extends ZhTestBase {
    /** A tapped row opens its detail (cover, author, genres, summary, chapters newest first); the star favourites and unfavourites it. */
    @Test
    public void detailShowsTheMangaAndFavouritesIt() {
        DetailActivity detail = openDetail("美食王者");
        View screen = detail.getWindow().getDecorView();
        assertEquals("刘强", text(screen, R.id.txtAuthor));
        assertEquals("Genres:搞笑 校园", text(screen, R.id.txtGenres));
        assertEquals("美食王者：一个搞笑故事。", text(screen, R.id.txtDesc));
        waitForCover((ImageView) detail.findViewById(R.id.imgManga));
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        assertEquals(4, rows(chapters));
        assertEquals("第4话", text(row(chapters, 0), R.id.txtChapterName));
        assertEquals("第1话", text(row(chapters, 3), R.id.txtChapterName));

        detail.findViewById(R.id.action_favorites).performClick();
        assertEquals(Arrays.asList("美食王者"), AppPrefs.getAppPreferences(app).getStringList("FAVORITES"));
        assertTrue(MangaStore.isSaved("美食王者"));
        detail.findViewById(R.id.action_favorites).performClick();
        assertEquals(Collections.emptyList(), AppPrefs.getAppPreferences(app).getStringList("FAVORITES"));
    }

    /** A manga with no chapters opens with an empty chapter list. */
    @Test
    public void mangaWithoutChaptersShowsAnEmptyList() {
        DetailActivity detail = openDetail("未来日记本");
        assertEquals(0, rows((ListView) detail.findViewById(R.id.lstDetail)));
        assertEquals("章节数量: 0", text(detail.getWindow().getDecorView(), R.id.txtChapters));
    }
}
