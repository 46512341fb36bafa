package com.quavilia.russian;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.manga_reader.R;
import com.quavilia.russian.activity.DetailActivity;
import com.quavilia.russian.activity.MainActivity;
import com.quavilia.russian.common.AppConfig;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the russian source as RootActivity opens it, against the stand-in readmanga.me. */
@RunWith(RobolectricTestRunner.class)
public abstract class RuTestBase {
    protected Application app;
    protected MainActivity main;

    @Before
    public void chooseSource() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "RU").commit();
    }

    protected MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Runs the main looper until the condition holds; background tasks run on their own threads. */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                idle();
                if (Boolean.TRUE.equals(condition.call()))
                    return;
                Thread.sleep(50);
            }
            assertTrue("timed out waiting for " + what, condition.call());
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a drawer row (0 Home, 1 Favorites, 2 Downloads, 3 Recent, 4 Settings). */
    protected void openSection(int position) {
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        drawer.performItemClick(null, position, position);
        idle();
    }

    protected ListView mangaList() {
        return (ListView) main.findViewById(R.id.container).findViewById(R.id.mangaList);
    }

    /** The list on screen once its loading footer is gone. */
    protected static ListView loaded(final ListView list) {
        waitFor("the list", new Callable<Boolean>() {
            public Boolean call() {
                return list.getFooterViewsCount() == 0 && list.getHeaderViewsCount() == 0;
            }
        });
        return list;
    }

    protected static void waitForRows(final ListView list, final int n) {
        waitFor(n + " rows", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) >= n;
            }
        });
    }

    /** A row of the list (header views left out), as its adapter lays it out now. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list);
    }

    protected static void tapRow(ListView list, int position) {
        row(list, position).findViewById(R.id.contentLayout).performClick();
        idle();
    }

    protected static int rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter == null ? 0 : adapter.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    protected static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows(list); i++)
            titles.add(text(row(list, i), R.id.txtManga));
        return titles;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Starts the activity that `from` asked for last, as Android does. */
    protected static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Taps the title in the home list and waits for its detail screen's chapters. */
    protected DetailActivity openDetail(String title) {
        if (main == null)
            startMain();
        ListView list = mangaList();
        waitForRows(list, 12);
        tapRow(list, titles(list).indexOf(title));
        DetailActivity detail = started(main, DetailActivity.class);
        loaded((ListView) detail.findViewById(R.id.lstDetail));
        return detail;
    }

    /** Waits until the image view shows a cover from the site (the stand-in's are 48x64, the placeholder art 48x48). */
    protected static void waitForCover(final ImageView cover) {
        waitFor("the cover", new Callable<Boolean>() {
            public Boolean call() {
                Drawable d = cover.getDrawable();
                return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getHeight() == 64;
            }
        });
    }

    protected List<String> stored(String list) {
        return AppConfig.getInstance(app).getList(list);
    }
}
