package com.quavilia.indo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.indo.activity.DetailActivity;
import com.quavilia.indo.activity.MainActivity;
import com.quavilia.indo.common.AppSettings;
import com.quavilia.manga_reader.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the indo source as RootActivity opens it, against the stand-in www.komikid.com (8 titles a list page). */
@RunWith(RobolectricTestRunner.class)
public abstract class IdTestBase {
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void chooseSource() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "ID").commit();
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
        ListView list = (ListView) main.findViewById(R.id.navigation_drawer);
        list.performItemClick(null, position, position);
        idle();
    }

    protected ListView mangaList() {
        return (ListView) main.findViewById(R.id.container).findViewById(R.id.mangaList);
    }

    /** A row of the list (header views left out), as its adapter lays it out now. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list);
    }

    /** A finger's tap (down and up on the spot), as the rows' touch listeners take it. */
    protected static void tapRow(ListView list, int position) {
        View view = row(list, position).findViewById(R.id.contentLayout);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** Starts the activity that `from` asked for last, as Android does. */
    protected static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Taps the title in the home list (its second page loaded when needed) and waits for its detail screen. */
    protected DetailActivity openDetail(String title) {
        if (main == null)
            startMain();
        ListView list = mangaList();
        waitForRows(list, 8);
        if (!shownTitles(list).contains(title))
            scrollToLastPage(list);
        tapRow(list, shownTitles(list).indexOf(title));
        return startedDetail(main);
    }

    /** The detail screen that a tap opened, once its chapter list is in. */
    protected static DetailActivity startedDetail(Activity from) {
        DetailActivity detail = started(from, DetailActivity.class);
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        waitFor("the chapter list", () -> chapters.getHeaderViewsCount() == 0);
        return detail;
    }

    /** The list on screen once its loading footer is gone (Favorites, Downloads, Recent). */
    protected ListView loadedList() {
        waitFor("the list", () -> mangaList() != null && mangaList().getFooterViewsCount() == 0);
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
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Waits until the image view shows an image from the site (the stand-in's are 48x64, the placeholder art 48x48). */
    protected static void waitForCover(ImageView cover) {
        waitFor("the cover", () -> {
            Drawable d = cover.getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getHeight() == 64;
        });
    }

    protected static void waitForRows(ListView list, int n) {
        waitFor(n + " rows", () -> rows(list) >= n);
    }

    /** Scrolls to the bottom, as the user does, until the list's last page is in (its loading footer gone). */
    protected static void scrollToLastPage(ListView list) {
        waitFor("the last page", () -> {
            list.setSelection(list.getCount() - 1);
            return list.getFooterViewsCount() == 0;
        });
    }

    /** The dialog on screen. */
    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
