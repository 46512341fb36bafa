package com.quavilia.italian;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.widget.ListView;

import com.quavilia.manga_reader.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings (drawer row 4): rows 0 source, 1 orientation, 2 zoom controls, 3 auto-delete of read chapters. */
public class SettingsTest extends ItTestBase {
    private ListView openSettings() {
        startMain();
        openDrawerItem(4);
        return (ListView) main.findViewById(R.id.listSetting);
    }

    @Test
    public void rowsKeepTheSettingsThatTheReaderAndScreensRead() {
        ListView settings = openSettings();
        SharedPreferences info = app.getSharedPreferences("MangaItalianoInfo", 0);
        row(settings, 1).findViewById(R.id.btnPortrait).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, info.getInt("ORIENTATION", -1));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, main.getRequestedOrientation());
        assertFalse(info.getBoolean("ZOOM", false) || info.getBoolean("AUTO_CLEAN", false));
        row(settings, 2).findViewById(R.id.switchButton).performClick();
        row(settings, 3).findViewById(R.id.switchButton).performClick();
        assertTrue(info.getBoolean("ZOOM", false) && info.getBoolean("AUTO_CLEAN", false));
    }

    @Test
    public void changeSourceForgetsTheSourceAndOpensTheSourceList() {
        ListView settings = openSettings();
        assertEquals("IT", text(row(settings, 0), R.id.item_value));
        settings.performItemClick(row(settings, 0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(app.getSharedPreferences("RootInfo", 0).contains("MANGA-SOURCE"));
        assertEquals("com.quavilia.RootActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
