package com.quavilia.brasil;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.quavilia.brasil.activity.FavoritesFragment;
import com.quavilia.brasil.activity.MainActivity;
import com.quavilia.brasil.common.Manga;
import com.quavilia.brasil.common.MangaRepository;
import com.quavilia.brasil.common.MangaUpdateService;
import com.quavilia.brasil.common.MangaUtils;
import com.quavilia.brasil.notifications.NotificationEventReceiver;
import com.quavilia.brasil.notifications.NotificationIntentService;
import com.quavilia.brasil.notifications.NotificationServiceStarterReceiver;
import com.quavilia.manga_reader.R;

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

public class UpdatesTest extends BrTestBase {
    // four chapters on the stand-in site; the stored favourite knows the first, read
    private static final String TITLE = "Viajante das Estrelas";
    private static final String URL = "http://mangahost.net/manga/viajante-das-estrelas";

    @Before
    public void storeFavouriteWithOneChapter() {
        MangaUtils.getInstance(app).putStringList("FAVORITES", Collections.singletonList(TITLE));
        Manga manga = new Manga();
        manga.title = TITLE;
        manga.url = URL;
        Manga.Chapter chapter = new Manga.Chapter();
        chapter.url = URL + "/1";
        chapter.read = true;
        manga.chapters.add(chapter);
        MangaRepository.saveManga(manga);
    }

    @Test
    public void updateServiceMarksTheFavouriteWithNewChapters() {
        startMain();
        Intent update = startedService(MangaUpdateService.class);
        assertEquals(Collections.singletonList(TITLE), update.getStringArrayListExtra("FAVORITES"));
        run(MangaUpdateService.class, update, "the site's chapters stored");

        Manga stored = MangaRepository.getManga(TITLE);
        assertTrue(stored.isNew);
        assertEquals(4, stored.chapters.size());
        assertTrue("the chapter read before stays read", stored.chapters.get(3).read);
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

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        controller = Robolectric.buildActivity(MainActivity.class, open).setup();
        main = controller.get();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FavoritesFragment);
        assertNull("the notification is taken away", shadowOf(notifications()).getNotification(1));
    }

    @Test
    public void noAlarmWhenNotificationsAreOffAndNoNotificationWhenNothingIsNew() {
        MangaUtils.setNotification(app, false);
        assertNull(fireAlarm());
        MangaUtils.setNotification(app, true);
        assertTrue(fireAlarm() != null);
        notifications().cancelAll();
        assertNull("the favourite is up to date now", fireAlarm());
    }

    /** The device boots, the alarm that the app sets then goes off; returns notification 1, if any. */
    private Notification fireAlarm() {
        new NotificationServiceStarterReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = null; // this source's: other sources' receivers may set theirs
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            if (NotificationEventReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
                alarm = a;
        if (alarm == null)
            return null;
        alarms.fireAlarm(alarm);
        idle();
        run(NotificationIntentService.class, startedService(NotificationIntentService.class), "the notification service");
        return shadowOf(notifications()).getNotification(1);
    }

    /** The last intent that started the service (other sources' receivers take the same broadcasts). */
    private Intent startedService(Class<?> type) {
        Intent found = null;
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName()))
                found = i;
        return found;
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
