package com.quavilia.thai;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.thai.activity.DetailActivity;
import com.quavilia.thai.common.AppSettings;
import com.quavilia.thai.common.MangaItem;
import com.quavilia.thai.common.MangaStorage;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends ThTestBase {
    /** The detail screen's download button, the chapters ticked in its dialog, Download. */
    static void download(DetailActivity detail, int... chapters) {
        detail.findViewById(R.id.btnDownload).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int chapter : chapters)
            dialog.getListView().performItemClick(null, chapter, chapter);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits until the download worker is through with the title. */
    static MangaItem waitForDownload(final String title) {
        waitFor(title + " downloaded", new Callable<Boolean>() {
            public Boolean call() {
                return !MangaStorage.getManga(title).downloading;
            }
        });
        return MangaStorage.getManga(title);
    }

    static File folder(String... names) {
        return new File(AppSettings.storePath, AppSettings.sanitizePath(android.text.TextUtils.join("/", names)));
    }

    static List<String> pageFiles(String title, String chapter) {
        List<String> files = new ArrayList<>();
        for (int n = 1; folder(title, chapter, n + ".jpg").isFile(); n++)
            files.add("file:///" + folder(title, chapter, n + ".jpg").getAbsolutePath());
        return files;
    }

    /** The chapters' download states: 0 none, 1 chosen, 2 complete. */
    static List<Integer> states(MangaItem manga) {
        List<Integer> states = new ArrayList<>();
        for (MangaItem.Chapter chapter : manga.chapters)
            states.add(chapter.status);
        return states;
    }

    static boolean allRead(MangaItem manga, boolean read) {
        for (MangaItem.Chapter chapter : manga.chapters)
            if (chapter.read != read)
                return false;
        return true;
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
        download(openDetail("ดาบเงา"), 1, 2);
        download(openDetail("นักสืบผี"), 0);
        download(openDetail("โรงเรียนซากุระ"), 0);
        MangaItem stored = waitForDownload("ดาบเงา");
        waitForDownload("นักสืบผี");
        waitForDownload("โรงเรียนซากุระ");
        assertEquals(Arrays.asList(0, 2, 2), states(stored));
        assertEquals(5, pageFiles("ดาบเงา", "ตอนที่ 2").size());
        assertEquals(2, pageFiles("ดาบเงา", "ตอนที่ 1").size());

        // the downloads list: each title with its downloaded chapters and its size on the device
        openDrawerItem(2);
        final ListView list = loadedList();
        assertEquals(Arrays.asList("โรงเรียนซากุระ", "นักสืบผี", "ดาบเงา"), shownTitles(list));
        View row = row(list, 2);
        waitForText(row, R.id.txtDownload, "2/2");
        waitForText(row, R.id.txtStorage, FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(folder("ดาบเงา"))));

        // mark the whole title read, then unread again
        row(list, 2).findViewById(R.id.btnRead).performClick();
        assertTrue(allRead(MangaStorage.getManga("ดาบเงา"), true));
        row(list, 2).findViewById(R.id.btnRead).performClick();
        assertTrue(allRead(MangaStorage.getManga("ดาบเงา"), false));

        // opened from there, a downloaded chapter shows its pages and is read from the folder
        tapRow(list, 2);
        DetailActivity detail = startedDetail();
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        assertEquals("5/5", text(row(chapters, 1), R.id.txtDownload));
        ReaderTest.waitForPages(ReaderTest.openChapter(detail, 1), pageFiles("ดาบเงา", "ตอนที่ 2"));

        // swipe-delete one chapter in the detail screen
        row(chapters, 2).findViewById(R.id.btnDelete).performClick();
        assertEquals(0, MangaStorage.getManga("ดาบเงา").chapters.get(2).status);
        assertTrue(pageFiles("ดาบเงา", "ตอนที่ 1").isEmpty());
        assertEquals(5, pageFiles("ดาบเงา", "ตอนที่ 2").size());

        // delete one title by its swipe button, then the two others in edit mode
        row(list, 1).findViewById(R.id.btnDelete).performClick();
        assertEquals(Arrays.asList("โรงเรียนซากุระ", "ดาบเงา"), shownTitles(list));
        menu(R.id.action_edit);
        tapRow(list, 0);
        tapRow(list, 1);
        menu(R.id.action_ok);
        waitFor("the list emptied", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 0 && FileUtils.listFiles(new File(AppSettings.storePath), null, true).isEmpty();
            }
        });
        assertTrue(AppSettings.getInstance(app).getStringList("DOWNLOAD").isEmpty());
    }

    /** A page that cannot be saved leaves its chapter incomplete; resumed from the downloads list, paused before
     *  it goes on (the other title waiting in the queue meanwhile), then resumed again, it is completed. */
    @Test
    public void anInterruptedDownloadIsCompletedWhenResumed() {
        download(openDetail("เด็กหุ่นยนต์"), 0);
        File blocked = folder("โรงเรียนซากุระ", "ตอนที่ 1", "2.jpg.part");
        assertTrue(blocked.mkdirs()); // the second page cannot be written, as on a failing card
        download(openDetail("โรงเรียนซากุระ"), 0);
        waitForDownload("เด็กหุ่นยนต์");
        MangaItem stored = waitForDownload("โรงเรียนซากุระ");
        assertEquals(Arrays.asList(1), states(stored));
        assertEquals(2, stored.chapters.get(0).downloadedCount);

        openDrawerItem(2);
        ListView list = loadedList();
        View failed = row(list, 0);
        waitForText(failed, R.id.txtDownload, "0/1");
        assertTrue(blocked.delete());
        View resume = failed.findViewById(R.id.btnDownload), other = row(list, 1).findViewById(R.id.btnDownload);
        synchronized (MangaStorage.class) { // the worker waits for the store meanwhile
            resume.performClick();
            assertEquals(1, resume.getTag()); // pause
            other.performClick();
            assertEquals(2, other.getTag()); // queued
            resume.performClick();
            assertEquals(0, resume.getTag());
        }
        waitForDownload("เด็กหุ่นยนต์");
        assertEquals(Arrays.asList(1), states(MangaStorage.getManga("โรงเรียนซากุระ")));

        resume.performClick();
        assertEquals(Arrays.asList(2), states(waitForDownload("โรงเรียนซากุระ")));
        assertEquals(3, pageFiles("โรงเรียนซากุระ", "ตอนที่ 1").size());
    }

    /** The list refreshes its rows every 20 s while it is shown: not after a load that ends while paused, again once resumed. */
    @Test
    public void theDownloadsListRefreshesOnlyWhileShown() {
        AppSettings.getInstance(app).putStringList("DOWNLOAD", new ArrayList<>(Arrays.asList("ดาบเงา")));
        startMain();
        synchronized (MangaStorage.class) { // the load waits for the store until the screen is left
            openDrawerItem(2);
            controller.pause();
        }
        ListView list = loadedList();
        int[] refreshes = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshes[0]++;
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(0, refreshes[0]);
        controller.resume();
        idle();
        refreshes[0] = 0;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(1, refreshes[0]);
    }
}
