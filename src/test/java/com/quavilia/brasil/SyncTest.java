package com.quavilia.brasil;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.quavilia.brasil.common.MangaUtils;
import com.quavilia.brasil.common.MangaUpdateService;
import com.quavilia.manga_reader.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in through the sign-in stand-in and the backup of the lists on the stand-in server (appserver.example/Sync/...). */
public class SyncTest extends BrTestBase {
    // a new backup on every run: the stand-in server keeps what it was sent
    private final String email = "leitor" + System.nanoTime() + "@gmail.com";

    @Before
    public void keepThreeLists() {
        setLists("O Reino do Dragão", "Viajante das Estrelas", "Detetive Fantasma");
    }

    @Test
    public void signInUploadsTheListsAndSyncMergesTheBackupIn() {
        openSettings();
        signIn(DialogInterface.BUTTON_NEGATIVE); // merge: nothing stored yet, the lists are uploaded
        View screen = main.getWindow().getDecorView();
        assertEquals(email.split("@")[0], text(screen, R.id.status));
        assertEquals("1", text(screen, R.id.txtFavorites));

        setLists("O Garoto Mecha", "", "A Loja do Tempo");
        main.findViewById(R.id.btnSync).performClick();
        waitForSync();
        assertLists("O Garoto Mecha,O Reino do Dragão", "Viajante das Estrelas", "A Loja do Tempo,Detetive Fantasma");
    }

    @Test
    public void signOutUploadsAndOverwriteRestoresTheBackup() {
        openSettings();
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
                return MangaUtils.getInstance(app).getStringList("FAVORITES").isEmpty();
            }
        });
        assertEquals(View.VISIBLE, main.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals("", app.getSharedPreferences("MangaBrasilInfo", 0).getString("Email", ""));

        setLists("O Garoto Mecha", "", "");
        signIn(DialogInterface.BUTTON_POSITIVE); // overwrite: the device's lists give way to the backup
        assertLists("O Reino do Dragão", "Viajante das Estrelas", "Detetive Fantasma");
    }

    @Test
    public void withNoAccountOnTheDeviceSignInFails() {
        openSettings();
        main.findViewById(R.id.sign_in_button).performClick();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.status_info).getVisibility());
        assertNull(app.getSharedPreferences("MangaBrasilInfo", 0).getString("Email", null));
        List<ShadowLog.LogItem> said = ShadowLog.getLogsForTag("SettingFragment.SignIn");
        assertEquals("handleSignInResult:false", said.get(said.size() - 1).msg);
    }

    /** Sign-out while the backup server can't be reached keeps the account signed in. */
    @Test
    public void signOutWithTheServerOutOfReachKeepsTheAccount() {
        openSettings();
        signIn(DialogInterface.BUTTON_NEGATIVE);
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1"); // nothing listens there: the network is down
        try {
            main.findViewById(R.id.sign_out_button).performClick();
            answer(R.string.data_signout_msg, DialogInterface.BUTTON_POSITIVE);
            waitFor("the sign-out's end", new Callable<Boolean>() {
                public Boolean call() {
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    return !(dialog instanceof ProgressDialog) || !dialog.isShowing();
                }
            });
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        assertEquals(email, app.getSharedPreferences("MangaBrasilInfo", 0).getString("Email", ""));
        assertEquals(View.VISIBLE, main.findViewById(R.id.sign_out_and_disconnect).getVisibility());
    }

    /** Taps Sign in with the device's account and answers the sync question (overwrite or merge), until the sync ends. */
    private void signIn(int button) {
        shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
        while (shadowOf(app).getNextStartedService() != null) { // the update started with the app is not the sync's
        }
        main.findViewById(R.id.sign_in_button).performClick();
        idle();
        answer(R.string.data_signin_msg, button);
        waitForSync();
        assertEquals(email, app.getSharedPreferences("MangaBrasilInfo", 0).getString("Email", ""));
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

    private void setLists(String favourites, String downloads, String recent) {
        MangaUtils.getInstance(app).putStringList("FAVORITES", list(favourites));
        MangaUtils.getInstance(app).putStringList("DOWNLOAD", list(downloads));
        MangaUtils.getInstance(app).putStringList("RECENT", list(recent));
    }

    private void assertLists(String favourites, String downloads, String recent) {
        assertEquals(list(favourites), MangaUtils.getInstance(app).getStringList("FAVORITES"));
        assertEquals(list(downloads), MangaUtils.getInstance(app).getStringList("DOWNLOAD"));
        assertEquals(list(recent), MangaUtils.getInstance(app).getStringList("RECENT"));
    }

    private static List<String> list(String titles) {
        return titles.isEmpty() ? Arrays.<String>asList() : Arrays.asList(titles.split(","));
    }
}
