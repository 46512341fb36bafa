package com.quavilia.chinese;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.chinese.activity.FavoritesFragment;
import com.quavilia.chinese.activity.MainActivity;
import com.quavilia.chinese.common.AppPrefs;
import com.quavilia.chinese.common.MangaInfo;
import com.quavilia.chinese.common.MangaStore;
import com.quavilia.chinese.common.MangaUpdateService;
import com.quavilia.chinese.notifications.NotificationEventReceiver;
import com.quavilia.chinese.notifications.NotificationIntentService;
import com.quavilia.chinese.notifications.NotificationServiceStarterReceiver;
import com.quavilia.manga_reader.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdatesTest extends ZhTestBase {
    // five chapters on the stand-in site (chapter ids 10101..10105); the stored favourite knows the first
    private static final String TITLE = "星海旅人";

    @Before
    public void storeFavouriteWithOneChapter() {
        AppPrefs.init(app);
        MangaInfo manga = new MangaInfo();
        manga.title = TITLE;
        manga.url = "http://www.dm5.com/manhua-xinghailvren/";
        manga.isFavorite = true;
        MangaInfo.Chapter chapter = new MangaInfo.Chapter();
        chapter.url = "http://www.dm5.com/m10101/";
        chapter.read = true;
        manga.chapters.add(chapter);
        MangaStore.saveManga(manga);
        AppPrefs.getAppPreferences(app).putStringList("FAVORITES", Collections.singletonList(TITLE));
    }

    @Test
    public void updateServiceMarksTheFavouriteWithNewChapters() {
        startMain();
        Intent update = shadowOf(app).getNextStartedService();
        while (update.getComponent() == null || !MangaUpdateService.class.getName().equals(update.getComponent().getClassName()))
            update = shadowOf(app).getNextStartedService();
        assertEquals(Collections.singletonList(TITLE), update.getStringArrayListExtra("FAVORITES"));
        run(MangaUpdateService.class, update, "the site's chapters stored");

        MangaInfo stored = MangaStore.findManga(TITLE);
        assertTrue(stored.hasUpdate && stored.isNew);
        assertTrue("the chapter read before stays read", chapter(stored, "http://www.dm5.com/m10101/").read);
        openDrawerItem(1);
        final ListView favourites = mangaList();
        waitFor("the favourites list", new Callable<Boolean>() {
            public Boolean call() {
                return rows(favourites) == 1;
            }
        });
        assertEquals(View.VISIBLE, row(favourites, 0).findViewById(R.id.imgNew).getVisibility());
    }

    @Test
    public void alarmPostsTheNewChaptersAndTheNotificationOpensFavourites() {
        Notification notification = fireAlarm();
        assertEquals(TITLE, shadowOf(notification).getContentText().toString());
        assertEquals(5, MangaStore.findManga(TITLE).chapters.size());

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(open.getBooleanExtra("Notification", false));
        controller = Robolectric.buildActivity(MainActivity.class, open).setup();
        main = controller.get();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FavoritesFragment);
        assertNull("the notification is taken away", shadowOf(notifications()).getNotification(1));
        waitFor("the drawer badge", new Callable<Boolean>() {
            public Boolean call() {
                TextView badge = (TextView) drawerRow(1).findViewById(R.id.txt_count);
                return badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString());
            }
        });
    }

    @Test
    public void noNotificationWhenNothingIsNewAndNoAlarmWhenNotificationsAreOff() {
        assertTrue(fireAlarm() != null);
        notifications().cancelAll();
        assertNull("the favourite is up to date now", fireAlarm());
        AppPrefs.setNotification(app, false);
        assertNull(fireAlarm());
    }

    /** The device boots, the alarm that the app sets then goes off; returns notification 1, if any. */
    private Notification fireAlarm() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, NotificationServiceStarterReceiver.class));
        idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = null;  // this source's: other sources' receivers hear the boot too
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            if (NotificationEventReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                alarm = a;
        if (alarm == null)
            return null;
        alarms.fireAlarm(alarm);
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        while (!NotificationIntentService.class.getName().equals(start.getComponent().getClassName()))
            start = shadowOf(app).getNextStartedService();
        run(NotificationIntentService.class, start, "the notification service");
        return shadowOf(notifications()).getNotification(1);
    }

    /** Runs an IntentService with the intent it was started with, until it stops itself. */
    private void run(Class<? extends android.app.IntentService> type, Intent intent, String what) {
        final android.app.IntentService service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        waitFor(what, new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private View drawerRow(int position) {
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        return drawer.getAdapter().getView(position, null, drawer);
    }

    private static MangaInfo.Chapter chapter(MangaInfo manga, String url) {
        for (MangaInfo.Chapter c : manga.chapters)
            if (c.url.equals(url))
                return c;
        throw new AssertionError("no chapter " + url);
    }
}
