package com.quavilia.polish;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.quavilia.manga_reader.R;
import com.quavilia.polish.common.AppConfig;
import com.quavilia.polish.common.MangaUpdateService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in through the sign-in stand-in and the backup of the lists on the stand-in server (appserver.example/Sync/...). */
public class SyncTest extends PlTestBase {
    // a new backup on every run: the stand-in server keeps what it was sent
    private final String email = "czytelnik" + System.nanoTime() + "@gmail.com";

    @Before
    public void keepThreeLists() {
        AppConfig.setDefaultScreen(app, 1);
        setLists("Ostrze Cienia", "Król Kuchni", "Akademia Wiśni");
        startMain();
        openDrawerItem(4);
    }

    @Test
    public void signInUploadsTheListsAndSyncMergesTheBackupIn() {
        signIn(DialogInterface.BUTTON_NEGATIVE); // merge: nothing stored yet, the lists are uploaded
        assertEquals(email.split("@")[0], text(main.findViewById(R.id.status_info), R.id.status));
        assertEquals("1", text(main.findViewById(R.id.container), R.id.txtFavorites));

        setLists("Detektyw Duch", "", "Sklep z Czasem");
        drainStartedServices();
        main.findViewById(R.id.btnSync).performClick();
        waitForSync();
        assertLists("Detektyw Duch,Ostrze Cienia", "Król Kuchni", "Sklep z Czasem,Akademia Wiśni");
    }

    @Test
    public void signOutUploadsAndOverwriteRestoresTheBackup() {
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
                return AppConfig.getInstance(app).getList("FAVORITES").isEmpty();
            }
        });
        assertEquals(View.VISIBLE, main.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals("", app.getSharedPreferences("MangaPolishInfo", 0).getString("Email", ""));

        setLists("Detektyw Duch", "", "");
        signIn(DialogInterface.BUTTON_POSITIVE); // overwrite: the device's lists give way to the backup
        assertLists("Ostrze Cienia", "Król Kuchni", "Akademia Wiśni");
    }

    @Test
    public void withNoAccountOnTheDeviceSignInFails() {
        main.findViewById(R.id.sign_in_button).performClick();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.status_info).getVisibility());
        assertNull(app.getSharedPreferences("MangaPolishInfo", 0).getString("Email", null));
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
        assertEquals(email, app.getSharedPreferences("MangaPolishInfo", 0).getString("Email", ""));
    }

    /** A sync ends by starting the update of the favourites it brought. */
    private void waitForSync() {
        waitFor("the sync", new Callable<Boolean>() {
            public Boolean call() {
                for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
                    if (MangaUpdateService.class.getName().equals(i.getComponent().getClassName()))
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
        AppConfig.getInstance(app).putList("FAVORITES", list(favourites));
        AppConfig.getInstance(app).putList("DOWNLOAD", list(downloads));
        AppConfig.getInstance(app).putList("RECENT", list(recent));
    }

    private void assertLists(String favourites, String downloads, String recent) {
        assertEquals(list(favourites), AppConfig.getInstance(app).getList("FAVORITES"));
        assertEquals(list(downloads), AppConfig.getInstance(app).getList("DOWNLOAD"));
        assertEquals(list(recent), AppConfig.getInstance(app).getList("RECENT"));
    }

    private static List<String> list(String titles) {
        return titles.isEmpty() ? Arrays.<String>asList() : Arrays.asList(titles.split(","));
    }
}
