package com.quavilia.arabic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.widget.ListView;

import com.quavilia.arabic.activity.FavoritesFragment;
import com.quavilia.arabic.common.AppPrefs;
import com.quavilia.manga_reader.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings (drawer row 4): rows 0 source, 1 orientation, 2 read mode, 3 auto scroll, 4 zoom, 5 auto delete, 6 start screen. */
public class SettingsTest extends ArTestBase {
    private ListView openSettings() {
        startMain();
        openDrawerItem(4);
        return (ListView) main.findViewById(R.id.listSetting);
    }

    private static void tapSetting(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    @Test
    public void changeSourceForgetsTheSourceAndOpensTheSourceList() {
        tapSetting(openSettings(), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.change_source_msg), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(app.getSharedPreferences("RootInfo", 0).getString("MANGA-SOURCE", null));
        assertEquals("com.quavilia.RootActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /** Each row changes the setting that the reader and the start read; the start screen opens next time. */
    @Test
    public void rowsChangeTheirSettings() {
        ListView settings = openSettings();
        for (int row = 1; row <= 6; row++)
            tapSetting(settings, row);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, AppPrefs.getOrientation(app));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, main.getRequestedOrientation());
        assertEquals(1, AppPrefs.getReadMode(app));
        assertTrue(AppPrefs.isAutoScroll(app) && AppPrefs.isZoomControlsShown(app) && AppPrefs.isAutoDeleteEnabled(app));
        assertEquals(app.getString(R.string.title_section2), text(settings.getAdapter().getView(6, null, settings), android.R.id.text2));

        startMain();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FavoritesFragment);
    }
}
