package com.quavilia.russian;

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
import com.quavilia.russian.activity.FavoritesFragment;
import com.quavilia.russian.activity.MainActivity;
import com.quavilia.russian.common.AppConfig;
import com.quavilia.russian.common.MangaInfo;
import com.quavilia.russian.common.MangaStorage;
import com.quavilia.russian.common.MangaUpdateService;
import com.quavilia.russian.notifications.NotificationIntentService;
import com.quavilia.russian.notifications.NotificationServiceStarterReceiver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdatesTest extends RuTestBase {
    // four chapters on the stand-in site; the stored favourite knows the first one, read
    private static final String TITLE = "Звёздный странник";

    @Before
    public void storeFavouriteWithOneChapter() {
        AppConfig.init(app);
        MangaInfo manga = new MangaInfo();
        manga.title = TITLE;
        manga.url = "http://readmanga.me/zvyozdnyi-strannik";
        MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
        chapter.url = "http://readmanga.me/zvyozdnyi-strannik/vol1/1";
        chapter.read = true;
        manga.chapters.add(chapter);
        MangaStorage.save(manga);
        AppConfig.getInstance(app).putList("FAVORITES", Collections.singletonList(TITLE));
    }

    @Test
    public void updateServiceMarksTheFavouriteWithNewChapters() {
        startMain();
        Intent update = startedService(MangaUpdateService.class);
        assertEquals(Collections.singletonList(TITLE), update.getStringArrayListExtra("FAVORITES"));
        run(MangaUpdateService.class, update);

        MangaInfo stored = MangaStorage.load(TITLE);
        assertTrue(stored.hasUpdate && stored.chapters.size() == 4);
        assertTrue("the chapter read before stays read", stored.chapters.get(3).read);
        openSection(1);
        ListView favourites = mangaList();
        waitFor("the favourites list", () -> rows(favourites) == 1);
        assertEquals(View.VISIBLE, row(favourites, 0).findViewById(R.id.imgNew).getVisibility());
    }

    @Test
    public void alarmPostsTheNewChaptersAndTheNotificationOpensFavourites() {
        Notification notification = fireAlarm();
        assertEquals(TITLE, shadowOf(notification).getContentText().toString());

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FavoritesFragment);
        assertNull("the notification is taken away", shadowOf(notifications()).getNotification(1));
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        waitFor("the drawer badge", () -> {
            TextView badge = (TextView) drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.txt_count);
            return badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString());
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
        ShadowAlarmManager.ScheduledAlarm alarm = null; // this source's (the other sources' receivers take the boot too)
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms())
            if (shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName().startsWith("com.quavilia.russian."))
                alarm = scheduled;
        if (alarm == null)
            return null;
        alarms.fireAlarm(alarm);
        idle();
        run(NotificationIntentService.class, startedService(NotificationIntentService.class));
        return shadowOf(notifications()).getNotification(1);
    }

    /** The last intent that started the service (other sources' receivers answer the same actions too). */
    private Intent startedService(Class<?> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        while (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()))
            intent = shadowOf(app).getNextStartedService();
        return intent;
    }

    /** Runs an IntentService with the intent it was started with, until it stops itself. */
    private static void run(Class<? extends IntentService> type, Intent intent) {
        IntentService service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        waitFor(type.getSimpleName(), () -> shadowOf(service).isStoppedBySelf());
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
