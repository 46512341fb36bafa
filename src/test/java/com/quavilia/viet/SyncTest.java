package com.quavilia.viet;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.quavilia.manga_reader.R;
import com.quavilia.viet.common.AppConfig;
import com.quavilia.viet.common.MangaUpdateService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.quavilia.viet.SettingsTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in through the sign-in stand-in and the backup of the lists on the stand-in server (vendor.example/Sync/...). */
public class SyncTest extends ViTestBase {
    // a new backup on every run: the stand-in server keeps what it was sent
    private final String email = "reader" + System.nanoTime() + "@gmail.com";

    @Before
    public void keepThreeLists() {
        setLists("Vua Bếp", "Bóng Kiếm", "Thám Tử Ma");
    }

    @Test
    public void signInUploadsTheListsAndSyncMergesTheBackupIn() {
        SettingsTest.openSettings(this);
        signIn(DialogInterface.BUTTON_NEGATIVE); // merge: nothing stored yet, the lists are uploaded
        assertEquals(email.split("@")[0], text(main.getWindow().getDecorView(), R.id.status));
        assertEquals("1", text(main.getWindow().getDecorView(), R.id.txtFavorites));

        setLists("Tiệm Thời Gian", "", "Vương Quốc Rồng");
        drainStartedServices();
        main.findViewById(R.id.btnSync).performClick();
        waitForSync();
        assertLists("Tiệm Thời Gian,Vua Bếp", "Bóng Kiếm", "Vương Quốc Rồng,Thám Tử Ma");
    }

    @Test
    public void signOutUploadsAndOverwriteRestoresTheBackup() {
        SettingsTest.openSettings(this);
        signIn(DialogInterface.BUTTON_NEGATIVE);
        main.findViewById(R.id.sign_out_button).performClick();
        answer(R.string.data_signout_msg, DialogInterface.BUTTON_POSITIVE);
        waitFor("the question to delete the data", new Callable<Boolean>() {
            public Boolean call() {
                return app.getString(R.string.delete_msg).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            }
        });
        answer(R.string.delete_msg, DialogInterface.BUTTON_POSITIVE);
        waitFor("the lists cleared", new Callable<Boolean>() {
            public Boolean call() {
                return AppConfig.getInstance(app).getStringList("FAVORITES").isEmpty();
            }
        });
        assertEquals(View.VISIBLE, main.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals("", app.getSharedPreferences("MangaVietInfo", 0).getString("Email", ""));

        setLists("Tiệm Thời Gian", "", "");
        signIn(DialogInterface.BUTTON_POSITIVE); // overwrite: the device's lists give way to the backup
        assertLists("Vua Bếp", "Bóng Kiếm", "Thám Tử Ma");
    }

    @Test
    public void withNoAccountOnTheDeviceSignInFails() {
        SettingsTest.openSettings(this);
        main.findViewById(R.id.sign_in_button).performClick();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.status_info).getVisibility());
        assertNull(app.getSharedPreferences("MangaVietInfo", 0).getString("Email", null));
        List<ShadowLog.LogItem> said = ShadowLog.getLogsForTag("SettingFragment.SignIn");
        assertEquals("handleSignInResult:false", said.get(said.size() - 1).msg);
    }

    /** Taps Sign in with the device's account and answers the sync question (overwrite or merge), until the sync ends. */
    private void signIn(int button) {
        shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
        drainStartedServices();
        main.findViewById(R.id.sign_in_button).performClick();
        idle();
        answer(R.string.data_signin_msg, button);
        waitForSync();
        assertEquals(email, app.getSharedPreferences("MangaVietInfo", 0).getString("Email", ""));
    }

    /** A sync ends by starting the update of the favourites it brought. */
    private void waitForSync() {
        waitFor("the sync", new Callable<Boolean>() {
            public Boolean call() {
                for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
                    if (i.getComponent() != null && MangaUpdateService.class.getName().equals(i.getComponent().getClassName()))
                        return true;
                return false;
            }
        });
    }

    private void drainStartedServices() {
        while (shadowOf(app).getNextStartedService() != null) {
        }
    }

    private void setLists(String favourites, String downloads, String recent) {
        AppConfig.getInstance(app).putStringList("FAVORITES", list(favourites));
        AppConfig.getInstance(app).putStringList("DOWNLOAD", list(downloads));
        AppConfig.getInstance(app).putStringList("RECENT", list(recent));
    }

    private void assertLists(String favourites, String downloads, String recent) {
        assertEquals(list(favourites), AppConfig.getInstance(app).getStringList("FAVORITES"));
        assertEquals(list(downloads), AppConfig.getInstance(app).getStringList("DOWNLOAD"));
        assertEquals(list(recent), AppConfig.getInstance(app).getStringList("RECENT"));
    }

    private static List<String> list(String titles) {
        return titles.isEmpty() ? Arrays.<String>asList() : Arrays.asList(titles.split(","));
    }
}
