package com.quavilia.polish;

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
import com.quavilia.polish.activity.FavoritesFragment;
import com.quavilia.polish.activity.MainActivity;
import com.quavilia.polish.common.AppConfig;
import com.quavilia.polish.common.Manga;
import com.quavilia.polish.common.MangaRepository;
import com.quavilia.polish.common.MangaUpdateService;
import com.quavilia.polish.notifications.NotificationEventReceiver;
import com.quavilia.polish.notifications.NotificationIntentService;
import com.quavilia.polish.notifications.NotificationServiceStarterReceiver;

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

public class UpdatesTest extends PlTestBase {
    // four chapters on the stand-in site; the stored favourite knows the first, read
    private static final String TITLE = "Gwiezdny Wędrowiec";

    @Before
    public void storeFavouriteWithOneChapter() {
        Manga manga = new Manga();
        manga.title = TITLE;
        manga.url = "https://manga-skan.pl/manga-gwiezdny-wedrowiec.html";
        Manga.Chapter chapter = new Manga.Chapter();
        chapter.url = "https://manga-skan.pl/read-gwiezdny-wedrowiec-1.html";
        chapter.read = true;
        manga.chapters.add(chapter);
        MangaRepository.saveManga(manga);
        AppConfig.getInstance(app).putList("FAVORITES", Collections.singletonList(TITLE));
    }

    @Test
    public void updateServiceMarksTheFavouriteWithNewChapters() {
        startMain();
        Intent update = shadowOf(app).getNextStartedService();
        while (update.getComponent() == null || !MangaUpdateService.class.getName().equals(update.getComponent().getClassName()))
            update = shadowOf(app).getNextStartedService();
        assertEquals(Collections.singletonList(TITLE), update.getStringArrayListExtra("FAVORITES"));
        run(MangaUpdateService.class, update, "the site's chapters stored");

        Manga stored = MangaRepository.getManga(TITLE);
        assertTrue(stored.isNew);
        assertEquals(4, stored.chapters.size());
        assertTrue("the chapter read before stays read", stored.chapters.get(3).read);
        openDrawerItem(1);
        ListView favourites = loadedList();
        assertEquals(View.VISIBLE, row(favourites, 0).findViewById(R.id.imgNew).getVisibility());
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
                TextView badge = (TextView) drawer().getAdapter().getView(1, null, drawer()).findViewById(R.id.txt_count);
                return badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString());
            }
        });
    }

    @Test
    public void noNotificationWhenNothingIsNewOrNotificationsAreOff() {
        assertTrue(fireAlarm() != null);
        notifications().cancelAll();
        assertNull("the favourite is up to date now", fireAlarm());
        Manga stored = MangaRepository.getManga(TITLE);
        stored.chapters.remove(0);
        MangaRepository.saveManga(stored);
        AppConfig.setNotificationEnabled(app, false);
        assertNull(fireAlarm());
    }

    /** The device boots, the alarm that the app sets then goes off; returns notification 1, if any. */
    private Notification fireAlarm() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, NotificationServiceStarterReceiver.class));
        idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) { // the other sources set theirs too
            if (NotificationEventReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
                idle();
                Intent start = shadowOf(app).getNextStartedService();
                assertEquals(NotificationIntentService.class.getName(), start.getComponent().getClassName());
                run(NotificationIntentService.class, start, "the notification service");
            }
        }
        return shadowOf(notifications()).getNotification(1);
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
