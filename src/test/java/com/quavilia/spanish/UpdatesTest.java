package com.quavilia.spanish;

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
import com.quavilia.spanish.activity.FavoritesFragment;
import com.quavilia.spanish.activity.MainActivity;
import com.quavilia.spanish.common.AppSettings;
import com.quavilia.spanish.common.MangaInfo;
import com.quavilia.spanish.common.MangaStorage;
import com.quavilia.spanish.common.MangaUpdateService;
import com.quavilia.spanish.notifications.NotificationEventReceiver;
import com.quavilia.spanish.notifications.NotificationIntentService;
import com.quavilia.spanish.notifications.NotificationServiceStarterReceiver;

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

public class UpdatesTest extends EsTestBase {
    // four chapters on the stand-in site; the stored favourite knows the first, read
    private static final String TITLE = "Viajero Estelar";

    @Before
    public void storeFavouriteWithOneChapter() {
        MangaInfo manga = new MangaInfo();
        manga.title = TITLE;
        manga.url = "https://tumangaonline.com/api/v1/mangas/2/capitulos?page=1";
        MangaInfo.ChapterEntry chapter = new MangaInfo.ChapterEntry();
        chapter.url = "https://tumangaonline.com/api/v1/capitulos/201";
        chapter.read = true;
        manga.chapters.add(chapter);
        AppSettings.getInstance(app).putStringList("FAVORITES", Collections.singletonList(TITLE));
        MangaStorage.save(manga);
    }

    @Test
    public void updateServiceMarksTheFavouriteWithNewChapters() {
        startMain();
        Intent update = startedService(MangaUpdateService.class);
        assertEquals(Collections.singletonList(TITLE), update.getStringArrayListExtra("FAVORITES"));
        run(MangaUpdateService.class, update, "the site's chapters stored");

        MangaInfo stored = MangaStorage.load(TITLE);
        assertTrue(stored.hasNew);
        assertEquals(4, stored.chapters.size());
        assertTrue("the chapter read before stays read", stored.chapters.get(3).read);
        openDrawerItem(1);
        assertEquals(View.VISIBLE, row(loadedList(), 0).findViewById(R.id.imgNew).getVisibility());
    }

    @Test
    public void alarmPostsTheNewChaptersAndTheNotificationOpensFavourites() {
        Notification notification = fireAlarm();
        assertEquals(TITLE, shadowOf(notification).getContentText().toString());

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        controller = Robolectric.buildActivity(MainActivity.class, open).setup();
        main = controller.get();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FavoritesFragment);
        assertNull("the notification is taken away", shadowOf(notifications()).getNotification(1));
        waitFor("the drawer badge", new Callable<Boolean>() {
            public Boolean call() {
                ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
                TextView badge = (TextView) drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.txt_count);
                return badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString());
            }
        });
    }

    @Test
    public void noNotificationWhenNothingIsNewAndNoAlarmWhenNotificationsAreOff() {
        assertTrue(fireAlarm() != null);
        notifications().cancelAll();
        assertNull("the favourite is up to date now", fireAlarm());
        AppSettings.setNotificationEnabled(app, false);
        assertNull(fireAlarm());
    }

    /** The device boots, the alarm that the app sets then goes off; returns notification 1, if any. */
    private Notification fireAlarm() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, NotificationServiceStarterReceiver.class));
        idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // under Robolectric every source's receivers of the same action take the broadcast: this source's alarm
            if (NotificationEventReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
                idle();
                run(NotificationIntentService.class, startedService(NotificationIntentService.class), "the notification service");
                return shadowOf(notifications()).getNotification(1);
            }
        }
        return null;
    }

    /** The next start of the service, others passed over. */
    private Intent startedService(Class<?> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        while (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()))
            intent = shadowOf(app).getNextStartedService();
        return intent;
    }

    /** Runs an IntentService with the intent it was started with, until it has handled it. */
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
