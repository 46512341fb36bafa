package com.quavilia.chinese;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quavilia.chinese.activity.MainActivity;
import com.quavilia.chinese.common.AppPrefs;
import com.quavilia.manga_reader.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the chinese source as RootActivity opens it, against the stand-in www.dm5.com. */
@RunWith(RobolectricTestRunner.class)
public abstract class ZhTestBase {
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void chooseSource() {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("RootInfo", 0).edit()
                .putString("MANGA-SOURCE", "ZH").putBoolean("ValidData", true).commit();
        AppPrefs.listFilter = "";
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
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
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
        Fragment drawer = main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        ListView list = (ListView) drawer.getView();
        list.performItemClick(list.getChildCount() > position ? list.getChildAt(position) : null, position, position);
        idle();
    }

    protected ListView mangaList() {
        View container = main.findViewById(R.id.container);
        return (ListView) container.findViewById(R.id.mangaList);
    }

    /** Number of manga rows (header and footer views left out). */
    protected int rows(final ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter == null ? 0 : adapter.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
