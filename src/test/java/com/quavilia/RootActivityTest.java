package com.quavilia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quavilia.chinese.ZhTestBase;
import com.quavilia.chinese.activity.MainActivity;
import com.quavilia.manga_reader.R;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** RootActivity as the host starts it: the source list behind the version check. */
public class RootActivityTest extends ZhTestBase {
    private SharedPreferences rootInfo;

    @Before
    public void passedTheVersionCheckOnce() {
        rootInfo = app.getSharedPreferences("RootInfo", 0);
        rootInfo.edit().remove("MANGA-SOURCE").putBoolean("ValidData", true).commit();
    }

    @Test
    public void theListShowsEverySourceAndATapOpensTheChosenOne() throws Exception {
        app.getSharedPreferences("MangaFrench_preferences", 0).edit().putString("FAVORITES", "A\u201a\u2017\u201aB").commit();
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        ListView list = (ListView) root.findViewById(R.id.lstManga);
        assertEquals(14, list.getCount());
        View french = list.getAdapter().getView(4, null, list);
        assertEquals("Manga Français", text(french, R.id.txtName));
        assertEquals("2", text(french, R.id.txtFavorites));
        assertEquals("0", text(list.getAdapter().getView(2, null, list), R.id.txtFavorites));
        assertEquals(R.drawable.flag_fr, shadowOf(((ImageView) french.findViewById(R.id.imgFlag)).getDrawable()).getCreatedFromResId());

        // www.dm5.com, mangafox.me over http, www.mangakawaii.com over https
        String[][] sources = {{"13", "ZH", "zh", "com.quavilia.chinese"}, {"2", "EN", "en", "com.quavilia.english"},
                {"4", "FR", "fr", "com.quavilia.french"}};
        JSONObject catalogue = new JSONObject(FileUtils.readFileToString(new File("stubs/sites/catalogue.json"), StandardCharsets.UTF_8));
        for (String[] source : sources) {
            int row = Integer.parseInt(source[0]);
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            assertEquals(source[1], rootInfo.getString("MANGA-SOURCE", ""));
            Intent opened = shadowOf(root).getNextStartedActivity();
            assertEquals(source[3] + ".activity.MainActivity", opened.getComponent().getClassName());
            Activity main = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
            waitForATitle(main, catalogue.getJSONArray(source[2]));
        }
    }

    @Test
    public void aSavedSourceOpensAtOnceChangeSourceBringsTheListBackAndBackingOutEnds() {
        rootInfo.edit().putString("MANGA-SOURCE", "ZH").commit();
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        Intent opened = shadowOf(root).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        controller = Robolectric.buildActivity(MainActivity.class, opened).setup();
        main = controller.get();
        tapSetting(openSettings(), 0);
        answer(R.string.change_source_msg, DialogInterface.BUTTON_POSITIVE);
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(RootActivity.class.getName(), back.getComponent().getClassName());
        RootActivity list = Robolectric.buildActivity(RootActivity.class, back).setup().get();
        assertNull("no source is opened", shadowOf(list).getNextStartedActivity());
        assertEquals(14, ((ListView) list.findViewById(R.id.lstManga)).getCount());

        shadowOf(root).receiveResult(opened, 0, null);
        assertTrue(root.isFinishing());
    }

    @Test
    public void aFirstStartIsRefusedAndWithNoNetworkTheDialogAsksToConnect() {
        rootInfo.edit().clear().commit();
        assertTrue(Robolectric.buildActivity(RootActivity.class).setup().get().isFinishing());
        assertFalse(rootInfo.getBoolean("ValidData", false));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        RootActivity offline = Robolectric.buildActivity(RootActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Please connect to the internet and try again!", shadowOf(dialog).getMessage().toString());
        assertFalse(offline.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(offline.isFinishing());
    }

    /** Waits until the screen shows one of the stand-in site's titles for the source. */
    private static void waitForATitle(final Activity main, final JSONArray titles) {
        waitFor("a title of the stand-in site", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (int i = 0; i < titles.length(); i++)
                    for (String line : Start.texts(main.getWindow().getDecorView()))
                        if (line.contains(titles.getJSONObject(i).getString("title")))
                            return true;
                return false;
            }
        });
    }
}
