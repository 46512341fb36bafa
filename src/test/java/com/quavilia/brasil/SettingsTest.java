package com.quavilia.brasil;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Binder;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.quavilia.brasil.activity.MainActivity;
import com.quavilia.brasil.activity.RecentFragment;
import com.quavilia.brasil.common.MangaUtils;
import com.quavilia.manga_reader.R;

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
public class SettingsTest extends BrTestBase {

    @Before
    public void startOnTheEmptyFavourites() {
        // the home list would fill the storage folder with covers meanwhile
        app.getSharedPreferences("MangaBrasilInfo", 0).edit().putInt("SCREEN", 1).commit();
    }

    private static void tapSetting(ListView list, int position) {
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
    public void switchRowsTurnTheirSettingOnAndTheNotificationAlarmFollows() {
        ListView settings = openSettings();
        for (int row : new int[]{4, 6, 10})
            tapSetting(settings, row);
        assertTrue(MangaUtils.isAdultContentEnabled(app) && MangaUtils.isZoomControlsEnabled(app) && MangaUtils.isAutoDeleteEnabled(app));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        tapSetting(settings, 5);
        tapSetting(settings, 5);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        tapSetting(settings, 5);
        assertFalse(MangaUtils.isNotificationEnabled(app));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void orientationAndDefaultScreenApply() {
        ListView settings = openSettings();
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
        MangaUtils.getInstance(app).putStringList("DOWNLOAD", Collections.singletonList("O Garoto Mecha"));
        final ListView settings = openSettings();
        assertEquals("4 bytes", settingValue(settings, 8));

        tapSetting(settings, 8);
        answer(R.string.delete_msg, DialogInterface.BUTTON_POSITIVE);
        waitFor("the data cleared", new Callable<Boolean>() {
            public Boolean call() {
                return "0 bytes".equals(settingValue(settings, 8));
            }
        });
        assertFalse(page.exists());
        assertTrue(MangaUtils.getInstance(app).getStringList("DOWNLOAD").isEmpty());
    }

    @Test
    @Config(qualifiers = "h1600dp") // every row on screen, the storage row's choice among them
    public void anotherStorageLocationTakesTheDownloadsAlong() throws Exception {
        // the downloads lie in a folder chosen earlier; the device's storage is offered beside it
        app.getSharedPreferences("MangaBrasilInfo", 0).edit().putString("STORAGE_LABEL", "Old card")
                .putString("STORAGE_PATH", new File(app.getFilesDir(), "old").getPath()).commit();
        startMain();
        final File page = downloadedPage();
        ListView settings = openSettings();
        Spinner storage = (Spinner) settingRow(settings, 9).findViewById(R.id.spinner);
        assertEquals(Arrays.asList("Internal storage", "Old card"), Arrays.asList(storage.getItemAtPosition(0), storage.getItemAtPosition(1)));

        storage.setSelection(0, false);
        idle();
        answer(R.string.change_storage_msg, DialogInterface.BUTTON_POSITIVE);
        final File moved = new File(MangaUtils.downloadPath, "OGarotoMecha/1.jpg");
        waitFor("the downloads moved and the old folder gone", new Callable<Boolean>() {
            public Boolean call() {
                return moved.isFile() && !page.exists();
            }
        });
        assertTrue(MangaUtils.downloadPath.startsWith(MangaUtils.storageInfos.get(0).path));
    }

    @Test
    public void removeAdsFindsNoPurchaseAndTheAdsStay() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), new Binder());
        ListView settings = openSettings();
        assertTrue("the billing stand-in is bound", MangaUtils.appClient != null);
        tapSetting(settings, 12);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertFalse(MangaUtils.adsRemoved || MangaUtils.getInstance(app).getBoolean("removeads"));
        assertEquals("$4.99", settingValue(settings, 12));
    }

    @Test
    public void linkRowsStartTheirIntents() {
        ListView settings = openSettings();
        String[] expected = {
                "13 android.intent.action.VIEW https://www.paypal.me/readerdonations",
                "14 android.intent.action.VIEW market://details?id=com.quavilia.manga_reader",
                "15 android.intent.action.SEND https://play.google.com/store/apps/details?id=com.quavilia.manga_reader",
                "16 android.intent.action.VIEW market://search?q=pub:Example+Publisher",
                "18 android.intent.action.SENDTO mailto:contact%40reader.example"};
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
        File page = new File(MangaUtils.downloadPath, "OGarotoMecha/1.jpg");
        FileUtils.writeByteArrayToFile(page, new byte[4]);
        return page;
    }
}
