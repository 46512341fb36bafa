package com.quavilia.indo;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.quavilia.indo.common.AppSettings;
import com.quavilia.manga_reader.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings (drawer row 4): rows 0 change source, 1 orientation, 2 reader zoom controls, 3 auto-delete. */
public class SettingsTest extends IdTestBase {
    @Test
    public void settingsApplyAndChangeSourceGoesBackToTheSourceList() {
        startMain();
        openDrawerItem(4);
        ListView settings = (ListView) main.findViewById(R.id.listSetting);
        for (int position : new int[]{2, 3})
            settings.performItemClick(settings.getAdapter().getView(position, null, settings), position, position);
        assertTrue(AppSettings.isOn(app, "ZOOM") && AppSettings.isOn(app, "AUTO_DELETE"));
        ((RadioGroup) settings.getAdapter().getView(1, null, settings).findViewById(R.id.segmentControl)).check(R.id.btnLandscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, AppSettings.getOrientation(app));

        settings.performItemClick(null, 0, 0);
        idle();
        assertEquals(main.getString(R.string.change_source_msg), shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(app.getSharedPreferences("RootInfo", 0).getString("MANGA-SOURCE", null));
        assertEquals("com.quavilia.RootActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
