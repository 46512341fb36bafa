package com.quavilia.russian;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.quavilia.manga_reader.R;
import com.quavilia.russian.common.AppConfig;
import com.quavilia.russian.common.MangaUpdateService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in through the sign-in stand-in and the backup of the lists on the stand-in server (appserver.example/Sync/...). */
public class SyncTest extends RuTestBase {
    // a new backup on every run: the stand-in server keeps what it was sent
    private final String email = "reader" + System.nanoTime() + "@gmail.com";

    @Before
    public void keepThreeLists() {
        setLists("Клинок тени", "Король кухни", "Лавка времени");
        app.getSharedPreferences("MangaRussianInfo", 0).edit().putInt("DEFAULT_SCREEN", 1).commit();
    }

    @Test
    public void signInUploadsTheListsAndSyncMergesTheBackupIn() {
        startMain();
        openSection(4);
        signIn(DialogInterface.BUTTON_NEGATIVE); // merge: nothing stored yet, the lists are uploaded
        assertEquals(email.split("@")[0], text(main.getWindow().getDecorView(), R.id.status));
        assertEquals("1", text(main.getWindow().getDecorView(), R.id.txtFavorites));

        setLists("Город облаков", "", "Мальчик-меха");
        drainStartedServices();
        main.findViewById(R.id.btnSync).performClick();
        waitForSync();
        assertLists("Город облаков,Клинок тени", "Король кухни", "Мальчик-меха,Лавка времени");
    }

    @Test
    public void signOutUploadsAndOverwriteRestoresTheBackup() {
        startMain();
        openSection(4);
        signIn(DialogInterface.BUTTON_NEGATIVE);
        main.findViewById(R.id.sign_out_button).performClick();
        SettingsTest.answer(R.string.data_signout_msg, DialogInterface.BUTTON_POSITIVE);
        waitFor("the question to delete the data", () -> app.getString(R.string.delete_msg)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        SettingsTest.answer(R.string.delete_msg, DialogInterface.BUTTON_POSITIVE);
        waitFor("the lists cleared", () -> stored("FAVORITES").isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals("", app.getSharedPreferences("MangaRussianInfo", 0).getString("Email", ""));

        setLists("Город облаков", "", "");
        signIn(DialogInterface.BUTTON_POSITIVE); // overwrite: the device's lists give way to the backup
        assertLists("Клинок тени", "Король кухни", "Лавка времени");
    }

    @Test
    public void withNoAccountOnTheDeviceSignInFails() {
        startMain();
        openSection(4);
        main.findViewById(R.id.sign_in_button).performClick();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.status_info).getVisibility());
        assertNull(app.getSharedPreferences("MangaRussianInfo", 0).getString("Email", null));
        List<ShadowLog.LogItem> said = ShadowLog.getLogsForTag("SettingFragment.SignIn");
        assertEquals("handleSignInResult:false", said.get(said.size() - 1).msg);
    }

    /** Taps Sign in with the device's account and answers the sync question (overwrite or merge), until the sync ends. */
    private void signIn(int button) {
        shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
        drainStartedServices();
        main.findViewById(R.id.sign_in_button).performClick();
        idle();
        SettingsTest.answer(R.string.data_signin_msg, button);
        waitForSync();
        assertEquals(email, app.getSharedPreferences("MangaRussianInfo", 0).getString("Email", ""));
    }

    /** A sync ends by starting the update of the favourites it brought. */
    private void waitForSync() {
        waitFor("the sync", () -> {
            for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
                if (MangaUpdateService.class.getName().equals(i.getComponent().getClassName()))
                    return true;
            return false;
        });
    }

    private void drainStartedServices() {
        while (shadowOf(app).getNextStartedService() != null) {
        }
    }

    private void setLists(String favourites, String downloads, String recent) {
        AppConfig.getInstance(app).putList("FAVORITES", list(favourites));
        AppConfig.getInstance(app).putList("DOWNLOAD", list(downloads));
        AppConfig.getInstance(app).putList("RECENT", list(recent));
    }

    private void assertLists(String favourites, String downloads, String recent) {
        assertEquals(list(favourites), stored("FAVORITES"));
        assertEquals(list(downloads), stored("DOWNLOAD"));
        assertEquals(list(recent), stored("RECENT"));
    }

    private static List<String> list(String titles) {
        return titles.isEmpty() ? Arrays.<String>asList() : Arrays.asList(titles.split(","));
    }
}
