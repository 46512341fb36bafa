package com.quavilia.german;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.quavilia.german.activity.AddDownloadActivity;
import com.quavilia.german.activity.DetailActivity;
import com.quavilia.german.common.AppStorage;
import com.quavilia.german.common.MangaInfo;
import com.quavilia.german.common.MangaStorage;
import com.quavilia.manga_reader.R;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends DeTestBase {
    /** The detail screen's download button, the chapters ticked (the preselected unread ones when none are given), Download. */
    DetailActivity download(String title, int... chapters) {
        return download(openDetail(title), chapters);
    }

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
    static MangaInfo waitForDownload(final String title) {
        waitFor(title + " downloaded", new Callable<Boolean>() {
            public Boolean call() {
                return !MangaStorage.loadManga(title).downloading;
            }
        });
        return MangaStorage.loadManga(title);
    }

    static File folder(String... names) {
        return new File(AppStorage.storePath, AppStorage.sanitizePath(android.text.TextUtils.join("/", names)));
    }

    static List<String> pageFiles(String title, String chapter) {
        List<String> files = new ArrayList<>();
        for (int n = 1; folder(title, chapter, n + ".jpg").isFile(); n++)
            files.add("file:///" + folder(title, chapter, n + ".jpg").getAbsolutePath());
        return files;
    }

    /** The row's download count (complete/chosen chapters), once the row has worked it out. */
    static String downloadCount(final View row) {
        waitFor("the download count", new Callable<Boolean>() {
            public Boolean call() {
                return !text(row, R.id.txtDownload).isEmpty();
            }
        });
        return text(row, R.id.txtDownload);
    }

    /** The chapters' download states: 0 none, 1 chosen, 2 complete. */
    static List<Integer> states(MangaInfo manga) {
        List<Integer> states = new ArrayList<>();
        for (MangaInfo.ChapterInfo chapter : manga.chapters)
            states.add(chapter.downloadStatus);
        return states;
    }

    @Test
    public void downloadsTheChosenChaptersListsReadsAndDeletesThem() {
        DetailActivity detail;
        synchronized (MangaStorage.class) { // the worker waits for the store meanwhile: the title after it waits in the queue
            detail = download("Sternenfahrer", 1, 2);
            assertEquals(1, detail.findViewById(R.id.btnDownload).getTag()); // pause, while it runs
            assertEquals(2, download("Mondscheinlied").findViewById(R.id.btnDownload).getTag()); // queued
        }
        MangaInfo stored = waitForDownload("Sternenfahrer");
        waitForDownload("Mondscheinlied");
        assertEquals(Arrays.asList(0, 2, 2, 0), states(stored));
        assertEquals(new TreeSet<>(Arrays.asList("Kapitel2", "Kapitel3")), new TreeSet<>(Arrays.asList(folder("Sternenfahrer").list())));
        assertEquals(2, pageFiles("Sternenfahrer", "Kapitel 3").size());
        assertEquals(3, pageFiles("Sternenfahrer", "Kapitel 2").size());

        // the downloads list: each title with its downloaded chapters and its size on the device
        openDrawerItem(2);
        final ListView list = loadedList();
        assertEquals(Arrays.asList("Mondscheinlied", "Sternenfahrer"), shownTitles(list));
        assertEquals("2/2", downloadCount(row(list, 1)));
        assertEquals(FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(folder("Sternenfahrer"))), text(row(list, 1), R.id.txtStorage));

        // opened from there, a downloaded chapter shows its pages and is read from the folder
        tapRow(list, 1);
        detail = startedDetail();
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        assertEquals("3/3", text(row(chapters, 2), R.id.txtDownload));
        ReaderTest.waitForPages(ReaderTest.openChapter(detail, 2), pageFiles("Sternenfahrer", "Kapitel 2"));

        // swipe-delete one chapter in the detail screen
        row(chapters, 1).findViewById(R.id.btnDelete).performClick();
        assertEquals(0, MangaStorage.loadManga("Sternenfahrer").chapters.get(1).downloadStatus);
        assertTrue(pageFiles("Sternenfahrer", "Kapitel 3").isEmpty());
        assertEquals(3, pageFiles("Sternenfahrer", "Kapitel 2").size());

        // mark the whole title read, then unread again
        row(list, 1).findViewById(R.id.btnRead).performClick();
        assertTrue(allRead(MangaStorage.loadManga("Sternenfahrer"), true));
        row(list, 1).findViewById(R.id.btnRead).performClick();
        assertTrue(allRead(MangaStorage.loadManga("Sternenfahrer"), false));

        // delete one title by its swipe button, then the other in edit mode
        row(list, 0).findViewById(R.id.btnDelete).performClick();
        assertEquals(Arrays.asList("Sternenfahrer"), shownTitles(list));
        shadowOf(main).clickMenuItem(R.id.action_edit);
        tapRow(list, 0);
        shadowOf(main).clickMenuItem(R.id.action_ok);
        waitFor("the list emptied", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 0;
            }
        });
        assertTrue(AppStorage.getInstance(app).getStringList("DOWNLOAD").isEmpty());
        assertTrue(FileUtils.listFiles(new File(AppStorage.storePath), null, true).isEmpty());
    }

    /** A download paused mid-way leaves the chapter incomplete; the downloads list's button resumes it. */
    @Test
    public void aPausedDownloadStaysIncompleteUntilResumedFromTheDownloads() {
        DetailActivity detail = openDetail("Mondscheinlied");
        View button = detail.findViewById(R.id.btnDownload);
        synchronized (MangaStorage.class) { // the worker waits for the store meanwhile: the pause comes while it runs
            download(detail, 1);
            assertEquals(1, button.getTag());
            button.performClick();
        }
        assertEquals(0, button.getTag());
        MangaInfo paused = waitForDownload("Mondscheinlied");
        assertEquals(Arrays.asList(0, 1), states(paused));
        assertFalse(folder("Mondscheinlied", "Kapitel 1").exists());

        openDrawerItem(2);
        ListView list = loadedList();
        assertEquals("0/1", downloadCount(row(list, 0)));
        row(list, 0).findViewById(R.id.btnDownload).performClick();
        assertEquals(Arrays.asList(0, 2), states(waitForDownload("Mondscheinlied")));
        assertEquals(5, pageFiles("Mondscheinlied", "Kapitel 1").size());
    }

    static boolean allRead(MangaInfo manga, boolean read) {
        for (MangaInfo.ChapterInfo chapter : manga.chapters)
            if (chapter.read != read)
                return false;
        return true;
    }
}
