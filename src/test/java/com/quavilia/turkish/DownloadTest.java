package com.quavilia.turkish;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.turkish.activity.DetailActivity;
import com.quavilia.turkish.common.AppSettings;
import com.quavilia.turkish.common.Manga;
import com.quavilia.turkish.common.MangaStorage;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends TrTestBase {
    /** The detail screen's download button, the chapters ticked in its dialog, Download. */
    static void download(DetailActivity detail, int... chapters) {
        detail.findViewById(R.id.btnDownload).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int chapter : chapters)
            shadowOf(dialog).clickOnItem(chapter);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits until the download worker is through with the title. */
    static Manga waitForDownload(final String title) {
        waitFor(title + " downloaded", new Callable<Boolean>() {
            public Boolean call() {
                return !MangaStorage.load(title).downloading;
            }
        });
        return MangaStorage.load(title);
    }

    /** The saved page files of a chapter, as the reader links them. */
    static List<String> pageFiles(String folder) {
        List<String> files = new ArrayList<>();
        for (int n = 1; new File(AppSettings.downloadPath, folder + "/" + n + ".jpg").isFile(); n++)
            files.add("file:///" + new File(AppSettings.downloadPath, folder + "/" + n + ".jpg").getAbsolutePath());
        return files;
    }

    /** A finger's tap (down and up on the spot), as the download rows' touch listener takes it. */
    static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    static void waitForText(final View row, final int id, final String expected) {
        waitFor(expected, new Callable<Boolean>() {
            public Boolean call() {
                return text(row, id).equals(expected);
            }
        });
    }

    @Test
    public void downloadsTheChosenChaptersListsReadsAndDeletesThem() {
        DetailActivity star = openDetail("Yıldız Gezgini"), sword = openDetail("Gölge Kılıç"), school = openDetail("Kiraz Çiçeği Akademisi");
        // the worker waits for the queue and the store meanwhile (taken in the app's order): the titles after it wait in the queue
        synchronized (AppSettings.class) {
            synchronized (MangaStorage.class) {
                download(star, 1, 2);
                download(sword, 0);
                assertTrue(AppSettings.isQueued("Gölge Kılıç"));
                download(school, 0);
            }
        }
        Manga stored = waitForDownload("Yıldız Gezgini");
        waitForDownload("Gölge Kılıç");
        waitForDownload("Kiraz Çiçeği Akademisi");
        assertEquals(Arrays.asList(0, 2, 3, 0), Arrays.asList(stored.chapters.get(0).totalPages, stored.chapters.get(1).downloadedCount,
                stored.chapters.get(2).downloadedCount, stored.chapters.get(3).totalPages));
        assertEquals(2, pageFiles("YldzGezgini/Blm3").size());
        assertEquals(3, pageFiles("YldzGezgini/Blm2").size());

        // the downloads list: each title with its downloaded chapters and its size on the device
        openDrawerItem(2);
        ListView list = loadedList();
        assertEquals(Arrays.asList("Kiraz Çiçeği Akademisi", "Gölge Kılıç", "Yıldız Gezgini"), shownTitles(list));
        View row = row(list, 2);
        waitForText(row, R.id.txtDownload, "2/2");
        assertEquals("100%", text(row, R.id.txtPercent));
        assertEquals(FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(new File(AppSettings.downloadPath, "YldzGezgini"))),
                text(row, R.id.txtStorage));

        // opened from there, the chapters are read from the folder; with auto-delete on, the chapter read before is deleted
        touch(row.findViewById(R.id.contentLayout));
        DetailActivity detail = startedDetail(main);
        assertEquals("3/3", text(row((ListView) detail.findViewById(R.id.lstDetail), 2), R.id.txtDownload));
        ReaderTest.waitForPages(ReaderTest.openChapter(detail, 1), pageFiles("YldzGezgini/Blm3"));
        AppSettings.setAutoDelete(app, true);
        touch(row.findViewById(R.id.contentLayout)); // the title again, from the downloads list
        ReaderTest.waitForPages(ReaderTest.openChapter(startedDetail(main), 2), pageFiles("YldzGezgini/Blm2"));
        waitFor("the chapter read before deleted", new Callable<Boolean>() {
            public Boolean call() {
                return !new File(AppSettings.downloadPath, "YldzGezgini/Blm3").exists() && MangaStorage.load("Yıldız Gezgini").chapters.get(1).totalPages == 0;
            }
        });
        assertEquals(3, MangaStorage.load("Yıldız Gezgini").chapters.get(2).downloadedCount);

        // mark the whole title read, then unread again
        row(list, 2).findViewById(R.id.btnRead).performClick();
        assertTrue(allRead(MangaStorage.load("Yıldız Gezgini"), true));
        row(list, 2).findViewById(R.id.btnRead).performClick();
        assertTrue(allRead(MangaStorage.load("Yıldız Gezgini"), false));

        // delete one title by its swipe button, then the two others in edit mode
        row(list, 1).findViewById(R.id.btnDelete).performClick();
        assertEquals(Arrays.asList("Kiraz Çiçeği Akademisi", "Yıldız Gezgini"), shownTitles(list));
        waitFor("the title's pages deleted", new Callable<Boolean>() {
            public Boolean call() {
                return !stored("DOWNLOAD").contains("Gölge Kılıç") && pageFiles("GlgeKl/Blm3").isEmpty();
            }
        });
        menu(R.id.action_edit);
        touch(row(list, 0).findViewById(R.id.contentLayout));
        touch(row(list, 1).findViewById(R.id.contentLayout));
        menu(R.id.action_ok);
        assertTrue(stored("DOWNLOAD").isEmpty());
        assertTrue(FileUtils.listFiles(new File(AppSettings.downloadPath), null, true).isEmpty());
        assertEquals(0, rows(loadedList()));
    }

    static boolean allRead(Manga manga, boolean read) {
        for (Manga.ChapterInfo chapter : manga.chapters)
            if (chapter.read != read)
                return false;
        return true;
    }

    /** A page that fails leaves the chapter incomplete; resumed from the downloads list, a pause stops it, play completes it. */
    @Test
    public void anInterruptedDownloadStaysIncompleteUntilResumed() {
        startMain();
        File blocked = new File(AppSettings.downloadPath, "EjderhaDiyar/Blm3/2.jpg.part");
        assertTrue(blocked.mkdirs()); // the second page cannot be written, as on a failing card
        download(openDetail("Ejderha Diyarı"), 0);
        assertEquals(2, waitForDownload("Ejderha Diyarı").chapters.get(0).downloadedCount);
        download(openDetail("Kiraz Çiçeği Akademisi"), 0);
        waitForDownload("Kiraz Çiçeği Akademisi");

        openDrawerItem(2);
        ListView list = loadedList();
        View dragon = row(list, 1).findViewById(R.id.btnDownload), school = row(list, 0).findViewById(R.id.btnDownload);
        waitForText(row(list, 1), R.id.txtDownload, "0/1");
        assertTrue(blocked.delete());
        // the worker waits for the queue and the store meanwhile (taken in the app's order)
        synchronized (AppSettings.class) {
            synchronized (MangaStorage.class) {
                dragon.performClick();
                assertEquals(1, dragon.getTag()); // running: the pause button
                school.performClick();
                assertEquals(2, school.getTag()); // queued behind it
                dragon.performClick();
                assertEquals(0, dragon.getTag()); // paused
            }
        }
        waitForDownload("Kiraz Çiçeği Akademisi");
        assertEquals(2, MangaStorage.load("Ejderha Diyarı").chapters.get(0).downloadedCount);

        dragon.performClick();
        assertEquals(3, waitForDownload("Ejderha Diyarı").chapters.get(0).downloadedCount);
        assertEquals(3, pageFiles("EjderhaDiyar/Blm3").size());
    }
}
