package com.quavilia.arabic;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.arabic.activity.DetailActivity;
import com.quavilia.arabic.activity.MainActivity;
import com.quavilia.arabic.common.AppPrefs;
import com.quavilia.manga_reader.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the arabic source as RootActivity opens it, against the stand-in www.manga.ae. */
@RunWith(RobolectricTestRunner.class)
public abstract class ArTestBase {
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void chooseSource() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "AR").commit();
        AppPrefs.storePath = AppPrefs.coverPath = "";
        AppPrefs.allMangas.clear();
    }

    protected MainActivity startMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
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

    /** Taps a drawer row, as the user does. */
    protected void openDrawerItem(int position) {
        ListView list = drawer();
        list.performItemClick(list.getChildCount() > position ? list.getChildAt(position) : null, position, position);
        idle();
    }

    protected ListView drawer() {
        Fragment drawer = main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        return (ListView) drawer.getView();
    }

    /** The list of the section on screen (home, favourites, downloads, recent). */
    protected ListView mangaList() {
        return (ListView) main.findViewById(R.id.container).findViewById(R.id.mangaList);
    }

    /** A row of the list (header views left out), as its adapter lays it out now. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list);
    }

    /** A finger's tap (down and up on the spot), as the rows' touch listeners take it. */
    protected static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    protected static void tapRow(ListView list, int position) {
        tap(row(list, position).findViewById(R.id.contentLayout));
    }

    /** Starts the activity that `from` asked for last, as Android does. */
    protected static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Taps the title in the home list and waits for its detail screen's chapter list. */
    protected DetailActivity openDetail(String title) {
        if (main == null)
            startMain();
        ListView list = mangaList();
        waitForRows(list, 8);
        scrollToLastPage(list);
        tapRow(list, shownTitles(list).indexOf(title));
        return startedDetail();
    }

    /** The detail screen that a tap in MainActivity's list opened, once its chapter list is in. */
    protected DetailActivity startedDetail() {
        DetailActivity detail = started(main, DetailActivity.class);
        final ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        waitFor("the chapter list", new Callable<Boolean>() {
            public Boolean call() {
                return chapters.getHeaderViewsCount() == 0;
            }
        });
        return detail;
    }

    /** The list on screen once its loading footer is gone (Favorites, Downloads, Recent). */
    protected ListView loadedList() {
        waitFor("the list", new Callable<Boolean>() {
            public Boolean call() {
                return mangaList() != null && mangaList().getFooterViewsCount() == 0;
            }
        });
        return mangaList();
    }

    /** The titles that the list's rows show, top down. */
    protected static List<String> shownTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows(list); i++)
            titles.add(text(row(list, i), R.id.txtManga));
        return titles;
    }

    /** Number of manga rows (header and footer views left out). */
    protected static int rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter == null ? 0 : adapter.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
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

    protected static void waitForRows(final ListView list, final int n) {
        waitFor(n + " rows", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) >= n;
            }
        });
    }

    /** Scrolls to the bottom, as the user does, until the list's last page is in (its loading footer gone). */
    protected static void scrollToLastPage(final ListView list) {
        waitFor("the last page", new Callable<Boolean>() {
            public Boolean call() {
                list.setSelection(list.getCount() - 1);
                return list.getFooterViewsCount() == 0;
            }
        });
    }
}
