package com.quavilia.arabic;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.quavilia.arabic.activity.AddDownloadActivity;
import com.quavilia.arabic.activity.DetailActivity;
import com.quavilia.arabic.common.AppPrefs;
import com.quavilia.arabic.common.MangaItem;
import com.quavilia.arabic.common.MangaStorage;
import com.quavilia.manga_reader.R;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends ArTestBase {
    /** The detail screen's download button, the chapters ticked (the preselected unread ones when none are given), Download. */
    static DetailActivity download(DetailActivity detail, int... chapters) {
        detail.findViewById(R.id.btnDownload).performClick();
        Intent request = shadowOf(detail).peekNextStartedActivity();
        AddDownloadActivity add = started(detail, AddDownloadActivity.class);
        if (chapters.length > 0) {
            add.findViewById(R.id.cbxCheckAll).performClick();
            for (int chapter : chapters)
                row((ListView) add.findViewById(R.id.lstChapters), chapter).findViewById(R.id.cbxChapter).performClick();
        }
        shadowOf(add).clickMenuItem(R.id.action_download);
        shadowOf(detail).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        idle();
        return detail;
    }

    /** Waits until the download worker is through with the title. */
    static MangaItem waitForDownload(final String title) {
        waitFor(title + " downloaded", new Callable<Boolean>() {
            public Boolean call() {
                return !MangaStorage.load(title).isDownloading;
            }
        });
        return MangaStorage.load(title);
    }

    /** The chapters' download states: 0 none, 1 chosen, 2 complete. */
    static List<Integer> states(MangaItem manga) {
        List<Integer> states = new ArrayList<>();
        for (MangaItem.ChapterInfo chapter : manga.chapters)
            states.add(chapter.downloadState);
        return states;
    }

    /** The downloaded page files of a chapter, as the reader shows them. */
    static List<String> pageFiles(String title, String chapter) {
        List<String> files = new ArrayList<>();
        for (int n = 1; new File(AppPrefs.storePath, AppPrefs.sanitize(title + "/" + chapter + "/" + n + ".jpg")).isFile(); n++)
            files.add("file:///" + new File(AppPrefs.storePath, AppPrefs.sanitize(title + "/" + chapter + "/" + n + ".jpg")).getAbsolutePath());
        return files;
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
        DetailActivity detail;
        synchronized (MangaStorage.class) { // the worker waits for the store meanwhile: the titles after it wait in the queue
            detail = download(openDetail("مسافر النجوم"), 1, 2);
            assertEquals(1, detail.findViewById(R.id.btnDownload).getTag()); // pause, while it runs
            assertEquals(2, download(openDetail("لحن القمر")).findViewById(R.id.btnDownload).getTag()); // queued
        }
        MangaItem stored = waitForDownload("مسافر النجوم");
        assertEquals(Arrays.asList(2, 2), states(waitForDownload("لحن القمر")));
        assertEquals(Arrays.asList(0, 2, 2, 0), states(stored));
        assertEquals(2, pageFiles("مسافر النجوم", "الفصل 3").size());
        assertEquals(3, pageFiles("مسافر النجوم", "الفصل 2").size());

        // the downloads list: each title with its complete chapters and its size on the device
        openDrawerItem(2);
        final ListView list = loadedList();
        assertEquals(Arrays.asList("لحن القمر", "مسافر النجوم"), shownTitles(list));
        waitForText(row(list, 1), R.id.txtDownload, "2/2");
        File folder = new File(AppPrefs.storePath, AppPrefs.sanitize("مسافر النجوم"));
        assertEquals(FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(folder)), text(row(list, 1), R.id.txtStorage));

        // opened from there, a downloaded chapter is read from the folder; one chapter is deleted by its swipe button
        tapRow(list, 1);
        detail = startedDetail();
        ReaderTest.waitForPages(ReaderTest.openChapter(detail, 2), pageFiles("مسافر النجوم", "الفصل 2"));
        row((ListView) detail.findViewById(R.id.lstDetail), 1).findViewById(R.id.btnDelete).performClick();
        assertEquals(Arrays.asList(0, 0, 2, 0), states(MangaStorage.load("مسافر النجوم")));
        assertTrue(pageFiles("مسافر النجوم", "الفصل 3").isEmpty());

        // mark the whole title read, then unread again
        row(list, 1).findViewById(R.id.btnRead).performClick();
        assertTrue(allRead(MangaStorage.load("مسافر النجوم"), true));
        row(list, 1).findViewById(R.id.btnRead).performClick();
        assertTrue(allRead(MangaStorage.load("مسافر النجوم"), false));

        // delete one title by its swipe button, then the other in edit mode
        row(list, 0).findViewById(R.id.btnDelete).performClick();
        assertEquals(Arrays.asList("مسافر النجوم"), shownTitles(list));
        shadowOf(main).clickMenuItem(R.id.action_edit);
        tapRow(list, 0);
        shadowOf(main).clickMenuItem(R.id.action_ok);
        waitFor("the list emptied", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 0 && FileUtils.listFiles(new File(AppPrefs.storePath), null, true).isEmpty();
            }
        });
        assertTrue(AppPrefs.getInstance(app).getList("DOWNLOAD").isEmpty());
    }

    /** Paused while it runs, a download stops with its chapter incomplete; the queue goes on, and it can be resumed. */
    @Test
    public void aPausedDownloadStopsLeavingTheChapterIncompleteAndCanBeResumed() {
        DetailActivity detail = openDetail("أكاديمية الكرز");
        View button = detail.findViewById(R.id.btnDownload);
        synchronized (MangaStorage.class) { // the worker waits for the store meanwhile: the pause comes while it runs
            download(detail);
            assertEquals(1, button.getTag());
            button.performClick();
        }
        assertEquals(0, button.getTag());
        download(openDetail("فتى الآلة"));
        assertEquals(Arrays.asList(2), states(waitForDownload("فتى الآلة"))); // the one download thread takes it after the paused one
        MangaItem paused = MangaStorage.load("أكاديمية الكرز");
        assertEquals(Arrays.asList(1), states(paused));
        assertFalse(paused.isDownloading || new File(AppPrefs.storePath, AppPrefs.sanitize("أكاديمية الكرز/الفصل 1")).exists());

        openDrawerItem(2); // resumed by its play button in the downloads list
        ListView list = loadedList();
        row(list, shownTitles(list).indexOf("أكاديمية الكرز")).findViewById(R.id.btnDownload).performClick();
        assertEquals(Arrays.asList(2), states(waitForDownload("أكاديمية الكرز")));
        assertEquals(3, pageFiles("أكاديمية الكرز", "الفصل 1").size());
    }

    /** A chapter ticked, then check-all switched off and on, then unticked, is left out of the download. */
    @Test
    public void aChapterUntickedAfterCheckAllIsNotDownloaded() {
        DetailActivity detail = openDetail("لحن القمر");
        detail.findViewById(R.id.btnDownload).performClick();
        Intent request = shadowOf(detail).peekNextStartedActivity();
        AddDownloadActivity add = started(detail, AddDownloadActivity.class);
        ListView chapters = (ListView) add.findViewById(R.id.lstChapters);
        add.findViewById(R.id.cbxCheckAll).performClick();
        row(chapters, 0).findViewById(R.id.cbxChapter).performClick();
        add.findViewById(R.id.cbxCheckAll).performClick();
        row(chapters, 0).findViewById(R.id.cbxChapter).performClick();
        shadowOf(add).clickMenuItem(R.id.action_download);
        shadowOf(detail).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        idle();
        assertEquals(Arrays.asList(0, 2), states(waitForDownload("لحن القمر")));
    }

    static boolean allRead(MangaItem manga, boolean read) {
        for (MangaItem.ChapterInfo chapter : manga.chapters)
            if (chapter.read != read)
                return false;
        return true;
    }
}
