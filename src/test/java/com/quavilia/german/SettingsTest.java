package com.quavilia.german;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.quavilia.german.activity.FavoritesFragment;
import com.quavilia.german.common.AppStorage;
import com.quavilia.manga_reader.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends DeTestBase {
    ListView openSettings() {
        startMain();
        openDrawerItem(4);
        return (ListView) main.findViewById(R.id.listSetting);
    }

    static View settingRow(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Change source asks first, then forgets the source and goes back to RootActivity's list. */
    @Test
    public void changeSourceGoesBackToTheSourceList() {
        ListView list = openSettings();
        assertEquals("DE", text(settingRow(list, 0), R.id.item_value));
        list.performItemClick(settingRow(list, 0), 0, 0);
        answer(R.string.change_source_msg, DialogInterface.BUTTON_POSITIVE);
        assertFalse(app.getSharedPreferences("RootInfo", 0).contains("MANGA-SOURCE"));
        assertEquals("com.quavilia.RootActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /** The rows keep the settings that the screens read: orientation, start screen, adult, zoom, auto-delete; ads stay unpaid. */
    @Test
    public void rowsKeepTheirSettings() {
        ListView list = openSettings();
        settingRow(list, 2).findViewById(R.id.btnLandscape).performClick();
        ((Spinner) settingRow(list, 3).findViewById(R.id.spinner)).setSelection(1);
        for (int position = 4; position <= 6; position++)
            settingRow(list, position).findViewById(R.id.switchButton).performClick();
        idle();
        SharedPreferences settings = app.getSharedPreferences("MangaDeutschInfo", 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        assertTrue(AppStorage.isAdultAllowed(app) && AppStorage.isZoomControlsEnabled(app) && AppStorage.isCacheEnabled(app));
        assertEquals(1, settings.getInt("START_SCREEN", 0));

        list.performItemClick(settingRow(list, 8), 8, 8);
        assertEquals("In-app billing is not available.", ShadowToast.getTextOfLatestToast());
        assertFalse(AppStorage.adsRemoved);

        controller.pause().stop().destroy();
        startMain();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FavoritesFragment);
    }
}
