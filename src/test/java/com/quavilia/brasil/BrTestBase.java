package com.quavilia.brasil;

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

import com.quavilia.brasil.activity.DetailActivity;
import com.quavilia.brasil.activity.MainActivity;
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

/** Starts the brasil source as RootActivity opens it, against the stand-in mangahost.net. */
@RunWith(RobolectricTestRunner.class)
public abstract class BrTestBase {
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void chooseSource() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "PT").commit();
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

    /** Taps a row's content (beside its swipe buttons). */
    protected static void tapRow(ListView list, int position) {
        row(list, position).findViewById(R.id.contentLayout).performClick();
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

    /** Taps the title in the home list (all its pages loaded) and waits for its detail screen's chapters. */
    protected DetailActivity openDetail(String title) {
        if (main == null)
            startMain();
        ListView list = mangaList();
        scrollToLastPage(list);
        tapRow(list, shownTitles(list).indexOf(title));
        return startedDetail(main);
    }

    /** The detail screen that a tap in the activity's list opened, once its chapter list is in. */
    protected static DetailActivity startedDetail(Activity from) {
        DetailActivity detail = started(from, DetailActivity.class);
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

    /** Number of rows (header and footer views left out). */
    protected static int rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter == null ? 0 : adapter.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Waits until the text view shows the text (some rows fill theirs in the background). */
    protected static void waitForText(final View parent, final int id, final String expected) {
        waitFor(expected, new Callable<Boolean>() {
            public Boolean call() {
                return text(parent, id).equals(expected);
            }
        });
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

    /** Scrolls to the bottom, as the user does, until the list's last page is in (its loading footer gone). */
    protected static void scrollToLastPage(final ListView list) {
        waitFor("the last page", new Callable<Boolean>() {
            public Boolean call() {
                list.setSelection(list.getCount() - 1);
                return list.getFooterViewsCount() == 0;
            }
        });
    }

    /** Opens Settings from the drawer and waits for its storage figures (row 8). */
    protected ListView openSettings() {
        if (main == null)
            startMain();
        openDrawerItem(4);
        final ListView list = (ListView) main.findViewById(R.id.listSetting);
        waitFor("the storage size", new Callable<Boolean>() {
            public Boolean call() {
                return !"...KB".equals(settingValue(list, 8));
            }
        });
        return list;
    }

    /** A settings row as scrolling down to it makes it: the rows are made in order, once each. */
    protected static View settingRow(ListView list, int position) {
        View row = null;
        for (int i = 0; i <= position; i++)
            row = list.getAdapter().getView(i, null, list);
        return row;
    }

    protected static String settingValue(ListView list, int position) {
        return text(settingRow(list, position), R.id.item_value);
    }

    /** Answers the dialog on screen, which asks the given message, with one of its buttons (DialogInterface.BUTTON_...). */
    protected static void answer(int message, int button) {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        idle();
    }
}
