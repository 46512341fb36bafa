package com.quavilia.spanish;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quavilia.manga_reader.R;
import com.quavilia.spanish.common.AppSettings;
import com.quavilia.spanish.common.MangaUpdateService;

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

/** Sign-in through the sign-in stand-in and the backup of the lists on the stand-in server (accounts.example/Sync/...). */
public class SyncTest extends EsTestBase {
    // a new backup on every run: the stand-in server keeps what it was sent
    private final String email = "lector" + System.nanoTime() + "@gmail.com";

    @Before
    public void keepThreeLists() {
        app.getSharedPreferences("MangaSpanishInfo", 0).edit().putInt("DEFAULT_SECTION", 1).commit();
        setLists("El Reino del Dragón", "Viajero Estelar", "La Espada Sombría");
        startMain();
        openDrawerItem(4);
    }

    @Test
    public void signInUploadsTheListsAndSyncMergesTheBackupIn() {
        signIn(DialogInterface.BUTTON_NEGATIVE); // merge: nothing stored yet, the lists are uploaded
        assertEquals(email.split("@")[0], ((TextView) main.findViewById(R.id.status)).getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.txtFavorites)).getText().toString());

        setLists("El Rey de la Cocina", "", "La Tienda del Tiempo");
        drainStartedServices();
        main.findViewById(R.id.btnSync).performClick();
        waitForSync();
        assertLists("El Rey de la Cocina,El Reino del Dragón", "Viajero Estelar", "La Tienda del Tiempo,La Espada Sombría");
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
                return stored("FAVORITES").isEmpty();
            }
        });
        assertEquals(View.VISIBLE, main.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals("", app.getSharedPreferences("MangaSpanishInfo", 0).getString("Email", ""));

        setLists("El Rey de la Cocina", "", "");
        signIn(DialogInterface.BUTTON_POSITIVE); // overwrite: the device's lists give way to the backup
        assertLists("El Reino del Dragón", "Viajero Estelar", "La Espada Sombría");
    }

    @Test
    public void withNoAccountOnTheDeviceSignInFails() {
        main.findViewById(R.id.sign_in_button).performClick();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.status_info).getVisibility());
        assertNull(app.getSharedPreferences("MangaSpanishInfo", 0).getString("Email", null));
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
        assertEquals(email, app.getSharedPreferences("MangaSpanishInfo", 0).getString("Email", ""));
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
        AppSettings.getInstance(app).putStringList("FAVORITES", list(favourites));
        AppSettings.getInstance(app).putStringList("DOWNLOAD", list(downloads));
        AppSettings.getInstance(app).putStringList("RECENT", list(recent));
    }

    private void assertLists(String favourites, String downloads, String recent) {
        assertEquals(Arrays.asList(list(favourites), list(downloads), list(recent)),
                Arrays.asList(stored("FAVORITES"), stored("DOWNLOAD"), stored("RECENT")));
    }

    private static List<String> list(String titles) {
        return titles.isEmpty() ? Arrays.<String>asList() : Arrays.asList(titles.split(","));
    }
}
