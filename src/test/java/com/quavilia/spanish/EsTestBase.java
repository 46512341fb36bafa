package com.quavilia.spanish;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.manga_reader.R;
import com.quavilia.spanish.activity.DetailActivity;
import com.quavilia.spanish.activity.MainActivity;
import com.quavilia.spanish.common.AppSettings;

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

/** Starts the spanish source as RootActivity opens it, against the stand-in tumangaonline.com. */
@RunWith(RobolectricTestRunner.class)
public abstract class EsTestBase {
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void chooseSource() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("RootInfo", 0).edit().putString("MANGA-SOURCE", "ES").commit();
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

    /** Taps a drawer row (0 Home, 1 Favorites, 2 Downloads, 3 Recent, 4 Settings, 5.. genres). */
    protected void openDrawerItem(int position) {
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        drawer.performItemClick(null, position, position);
        idle();
    }

    protected void menu(int item) {
        shadowOf(main).clickMenuItem(item);
        idle();
    }

    protected ListView mangaList() {
        return (ListView) main.findViewById(R.id.container).findViewById(R.id.mangaList);
    }

    /** A row of the list (header views left out), as its adapter lays it out now. */
    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list);
    }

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

    /** Taps the title in the home list (scrolling to further pages) and waits for its detail screen's chapter list. */
    protected DetailActivity openDetail(String title) {
        if (main == null)
            startMain();
        ListView list = mangaList();
        int position = 0;
        while (position >= rows(list) || !title.equals(text(row(list, position), R.id.txtManga))) {
            if (position >= rows(list) - 1) {
                list.setSelection(list.getCount() - 1); // the next page
                waitFor("another row", moreRows(list, position + 1));
            } else {
                position++;
            }
        }
        tapRow(list, position);
        return startedDetail(main);
    }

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

    protected static Callable<Boolean> moreRows(final ListView list, final int n) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) >= n;
            }
        };
    }

    /** The list on screen once its loading footer is gone (Home's last page, Favorites, Downloads, Recent). */
    protected ListView loadedList() {
        waitFor("the list", new Callable<Boolean>() {
            public Boolean call() {
                mangaList().setSelection(mangaList().getCount() - 1);
                return mangaList().getFooterViewsCount() == 0;
            }
        });
        return mangaList();
    }

    /** Number of manga rows (header and footer views left out). */
    protected static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    protected static List<String> shownTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows(list); i++)
            titles.add(text(row(list, i), R.id.txtManga));
        return titles;
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected List<String> stored(String list) {
        return AppSettings.getInstance(app).getStringList(list);
    }

    /** Answers the dialog on screen, which asks the given message, with one of its buttons (DialogInterface.BUTTON_...). */
    protected static void answer(int message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        idle();
    }
}
