package com.quavilia.spanish;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Binder;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavilia.manga_reader.R;
import com.quavilia.spanish.activity.MainActivity;
import com.quavilia.spanish.activity.RecentFragment;
import com.quavilia.spanish.common.AppSettings;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings (drawer row 4): rows 0 source, 2 orientation, 3 default screen, 4 adult, 5 notifications, 6 zoom,
 *  8 storage size, 9 storage location, 10 auto-delete, 12 remove ads, 13 donate, 14 rate, 15 share, 16 more apps, 18 mail. */
public class SettingsTest extends EsTestBase {

    @Before
    public void startOnTheEmptyFavourites() {
        // the home list would fill the storage folder with covers meanwhile
        app.getSharedPreferences("MangaSpanishInfo", 0).edit().putInt("DEFAULT_SECTION", 1).commit();
    }

    /** Opens Settings from the drawer and waits for its storage figures. */
    ListView openSettings() {
        if (main == null)
            startMain();
        openDrawerItem(4);
        final ListView list = (ListView) main.findViewById(R.id.listSetting);
        waitFor("the storage size", new Callable<Boolean>() {
            public Boolean call() {
                return !"...KB".equals(value(list, 8));
            }
        });
        return list;
    }

    /** A settings row as scrolling down to it makes it: the rows are made in order, once each. */
    static View settingRow(ListView list, int position) {
        View row = null;
        for (int i = 0; i <= position; i++)
            row = list.getAdapter().getView(i, null, list);
        return row;
    }

    static String value(ListView list, int position) {
        return ((TextView) settingRow(list, position).findViewById(R.id.item_value)).getText().toString();
    }

    static void tapSetting(ListView list, int position) {
        list.performItemClick(settingRow(list, position), position, position);
        idle();
    }

    @Test
    public void changeSourceForgetsTheSourceAndOpensTheSourceList() {
        tapSetting(openSettings(), 0);
        answer(R.string.change_source_msg, DialogInterface.BUTTON_POSITIVE);
        assertNull(app.getSharedPreferences("RootInfo", 0).getString("MANGA-SOURCE", null));
        assertEquals("com.quavilia.RootActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void rowsKeepTheirSettingsAndTheNotificationAlarmFollows() {
        ListView settings = openSettings();
        for (int row : new int[]{4, 6, 10})
            tapSetting(settings, row);
        assertTrue(AppSettings.isAdultEnabled(app) && AppSettings.isZoomEnabled(app) && AppSettings.isAutoDelete(app));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        tapSetting(settings, 5);
        tapSetting(settings, 5);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        tapSetting(settings, 5);
        assertFalse(AppSettings.isNotificationEnabled(app));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

        ((RadioGroup) settingRow(settings, 2).findViewById(R.id.segmentControl)).check(R.id.btnLandscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        ((Spinner) settingRow(settings, 3).findViewById(R.id.spinner)).setSelection(3, false);
        idle();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(next.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RecentFragment);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, next.getRequestedOrientation());
    }

    @Test
    public void storageSizeCountsTheDownloadsAndClearDataDeletesThem() throws Exception {
        startMain();
        File page = downloadedPage();
        AppSettings.getInstance(app).putStringList("DOWNLOAD", Collections.singletonList("El Reino del Dragón"));
        final ListView settings = openSettings();
        assertEquals("4 bytes", value(settings, 8));

        tapSetting(settings, 8);
        answer(R.string.delete_msg, DialogInterface.BUTTON_POSITIVE);
        waitFor("the data cleared", new Callable<Boolean>() {
            public Boolean call() {
                return "0 bytes".equals(value(settings, 8));
            }
        });
        assertFalse(page.exists());
        assertTrue(stored("DOWNLOAD").isEmpty());
    }

    @Test
    @Config(qualifiers = "h1600dp") // every row on screen, the storage row's choice among them
    public void anotherStorageLocationTakesTheDownloadsAlong() throws Exception {
        // the downloads lie in a folder chosen earlier; the device's storage is offered beside it
        app.getSharedPreferences("MangaSpanishInfo", 0).edit().putString("STORAGE_LABEL", "Old card")
                .putString("STORAGE_PATH", new File(app.getFilesDir(), "old").getPath()).commit();
        startMain();
        final File page = downloadedPage();
        ListView settings = openSettings();
        Spinner storage = (Spinner) settingRow(settings, 9).findViewById(R.id.spinner);
        assertEquals(Arrays.asList("Internal storage", "Old card"), Arrays.asList(storage.getItemAtPosition(0), storage.getItemAtPosition(1)));

        storage.setSelection(0, false);
        idle();
        answer(R.string.change_storage_msg, DialogInterface.BUTTON_POSITIVE);
        final File moved = new File(AppSettings.downloadDir, "ElReinodelDragn/Captulo1/1.jpg");
        waitFor("the downloads moved and the old folder gone", new Callable<Boolean>() {
            public Boolean call() {
                return moved.isFile() && !page.exists();
            }
        });
        assertTrue(AppSettings.downloadDir.startsWith(AppSettings.storageList.get(0).path));
    }

    @Test
    public void removeAdsFindsNoPurchaseAndTheAdsStay() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), new Binder());
        ListView settings = openSettings();
        assertTrue("the billing stand-in is bound", AppSettings.billingService != null);
        tapSetting(settings, 12);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertFalse(AppSettings.adsRemoved || AppSettings.getInstance(app).getBoolean("removeads"));
        assertEquals("$4.99", value(settings, 12));
    }

    @Test
    public void linkRowsStartTheirIntents() {
        ListView settings = openSettings();
        String[] expected = {
                "13 android.intent.action.VIEW https://www.paypal.me/sampledev",
                "14 android.intent.action.VIEW market://details?id=com.quavilia.manga_reader",
                "15 android.intent.action.SEND https://play.google.com/store/apps/details?id=com.quavilia.manga_reader",
                "16 android.intent.action.VIEW market://search?q=pub:Sample+Studio",
                "18 android.intent.action.SENDTO mailto:support%40sample.example"};
        for (String row : expected) {
            int position = Integer.parseInt(row.split(" ")[0]);
            tapSetting(settings, position);
            Intent intent = shadowOf(main).getNextStartedActivity();
            if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
                intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            String target = intent.getData() != null ? intent.getDataString() : intent.getStringExtra(Intent.EXTRA_TEXT);
            assertEquals(row, position + " " + intent.getAction() + " " + target);
        }
    }

    /** A downloaded page of 4 bytes in the download folder. */
    private static File downloadedPage() throws Exception {
        File page = new File(AppSettings.downloadDir, "ElReinodelDragn/Captulo1/1.jpg");
        FileUtils.writeByteArrayToFile(page, new byte[4]);
        return page;
    }
}
