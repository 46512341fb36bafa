package com.quavilia.thai;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.quavilia.manga_reader.R;
import com.quavilia.thai.common.AppSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings (drawer row 4): rows 0 source, 1 orientation, 2 zoom controls, 3 auto-delete of read chapters. */
public class SettingsTest extends ThTestBase {
    ListView openSettings() {
        startMain();
        openDrawerItem(4);
        return (ListView) main.findViewById(R.id.listSetting);
    }

    static View tapSetting(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        idle();
        return row;
    }

    @Test
    public void changeSourceForgetsTheSourceAndOpensTheSourceList() {
        tapSetting(openSettings(), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(app.getSharedPreferences("RootInfo", 0).getString("MANGA-SOURCE", null));
        assertEquals("com.quavilia.RootActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void orientationZoomAndAutoDeleteRowsKeepTheirSettings() {
        ListView settings = openSettings();
        assertEquals(R.id.btnBoth, ((RadioGroup) tapSetting(settings, 1).findViewById(R.id.segmentControl)).getCheckedRadioButtonId());
        ((RadioGroup) tapSetting(settings, 1).findViewById(R.id.segmentControl)).check(R.id.btnLandscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, AppSettings.getOrientation(app));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());

        assertFalse(AppSettings.isZoomControlsShown(app) || AppSettings.isAutoDeleteEnabled(app));
        tapSetting(settings, 2);
        tapSetting(settings, 3);
        assertTrue(AppSettings.isZoomControlsShown(app) && AppSettings.isAutoDeleteEnabled(app));
        tapSetting(settings, 3);
        assertFalse(AppSettings.isAutoDeleteEnabled(app));
    }
}
