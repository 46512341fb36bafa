package com.quavilia.english;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.quavilia.english.activity.DownloadListFragment;
import com.quavilia.manga_reader.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends EnTestBase {
    ListView openSettings() {
        startMain();
        openDrawerItem(4);
        return (ListView) main.findViewById(R.id.listSetting);
    }

    View tapSetting(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        idle();
        return row;
    }

    /** Change source asks, forgets the source and goes back to RootActivity's list of sources. */
    @Test
    public void changeSourceGoesBackToTheSourceList() {
        ListView list = openSettings();
        assertEquals("EN", text(list.getAdapter().getView(0, null, list), R.id.item_value));
        tapSetting(list, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.change_source_msg), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(app.getSharedPreferences("RootInfo", 0).contains("MANGA-SOURCE"));
        Intent root = shadowOf(main).getNextStartedActivity();
        assertEquals("com.quavilia.RootActivity", root.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /** The orientation, start screen, zoom and auto-delete rows keep what is chosen; the next start opens the chosen screen. */
    @Test
    public void settingRowsKeepTheirChoice() {
        ListView list = openSettings();
        SharedPreferences settings = app.getSharedPreferences("MangaOnlineInfo", 0);
        list.getAdapter().getView(1, null, list).findViewById(R.id.btnLandscape).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, settings.getInt("ORIENTATION", -1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        tapSetting(list, 3);
        assertTrue(settings.getBoolean("ZOOM", false));
        tapSetting(list, 4);
        assertTrue(settings.getBoolean("AUTO_DELETE", false));
        tapSetting(list, 4);
        assertFalse(settings.getBoolean("AUTO_DELETE", true));

        Spinner screens = (Spinner) list.getAdapter().getView(2, null, list).findViewById(R.id.spinner);
        screens.getOnItemSelectedListener().onItemSelected(screens, null, 2, 2);
        controller.pause().stop().destroy();
        startMain();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DownloadListFragment);
    }
}
