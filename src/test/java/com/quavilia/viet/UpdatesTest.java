package com.quavilia.viet;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.manga_reader.R;
import com.quavilia.viet.activity.FavoritesFragment;
import com.quavilia.viet.activity.MainActivity;
import com.quavilia.viet.common.AppConfig;
import com.quavilia.viet.common.Manga;
import com.quavilia.viet.common.MangaStore;
import com.quavilia.viet.common.MangaUpdateService;
import com.quavilia.viet.notifications.NotificationEventReceiver;
import com.quavilia.viet.notifications.NotificationIntentService;
import com.quavilia.viet.notifications.NotificationServiceStarterReceiver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdatesTest extends ViTestBase {
    // three chapters on the stand-in site (chapter ids 10701..10703); the stored favourite knows the first, read
    private static final String TITLE = "Vua Bếp";

    @Before
    public void storeFavouriteWithOneChapter() {
        AppConfig.getInstance(app).putStringList("FAVORITES", Collections.singletonList(TITLE));
        Manga manga = new Manga();
        manga.title = TITLE;
        manga.url = "http://blogtruyen.com/1007/vua-bep";
        Manga.Chapter chapter = new Manga.Chapter();
        chapter.url = "http://blogtruyen.com/c10701/vua-bep-chuong-1";
        chapter.isRead = true;
        manga.chapters.add(chapter);
        MangaStore.saveManga(manga);
    }

    @Test
    public void updateServiceMarksTheFavouriteWithNewChapters() {
        startMain();
        Intent update = shadowOf(app).getNextStartedService();
        while (update.getComponent() == null || !MangaUpdateService.class.getName().equals(update.getComponent().getClassName()))
            update = shadowOf(app).getNextStartedService();
        assertEquals(Collections.singletonList(TITLE), update.getStringArrayListExtra("FAVORITES"));
        run(MangaUpdateService.class, update, "the site's chapters stored");

        Manga stored = MangaStore.getManga(TITLE);
        assertTrue(stored.isNew);
        assertEquals(3, stored.chapters.size());
        assertTrue("the chapter read before stays read", stored.chapters.get(2).isRead);
        openDrawerItem(1);
        ListView favourites = loadedList();
        assertEquals(View.VISIBLE, row(favourites, 0).findViewById(R.id.imgNew).getVisibility());
    }

    @Test
    public void alarmPostsTheNewChaptersAndTheNotificationOpensFavourites() {
        Notification notification = fireAlarm();
        assertEquals(TITLE, shadowOf(notification).getContentText().toString());
        assertEquals(3, MangaStore.getManga(TITLE).chapters.size());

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
        AppConfig.setNotificationEnabled(app, false);
        assertNull(fireAlarm());
    }

    /** The device boots, the alarm that the app sets then goes off; returns notification 1, if any. */
    private Notification fireAlarm() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, NotificationServiceStarterReceiver.class));
        idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // the other sources' receivers answer the same broadcasts: this source's alarm and service are picked out
            if (!NotificationEventReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                continue;
            alarms.fireAlarm(alarm);
            idle();
            Intent start = shadowOf(app).getNextStartedService();
            while (!NotificationIntentService.class.getName().equals(start.getComponent().getClassName()))
                start = shadowOf(app).getNextStartedService();
            run(NotificationIntentService.class, start, "the notification service");
            return shadowOf(notifications()).getNotification(1);
        }
        return null;
    }

    /** Runs an IntentService with the intent it was started with, until it stops itself. */
    private void run(Class<? extends IntentService> type, Intent intent, String what) {
        final IntentService service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        waitFor(what, new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
