package com.quavilia.italian;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.quavilia.italian.activity.AddDownloadActivity;
import com.quavilia.italian.activity.DetailActivity;
import com.quavilia.italian.common.AppConfig;
import com.quavilia.italian.common.MangaItem;
import com.quavilia.italian.common.MangaStore;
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

public class DownloadTest extends ItTestBase {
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
                return !MangaStore.getManga(title).downloaded;
            }
        });
        return MangaStore.getManga(title);
    }

    static File folder(String... names) {
        return new File(AppConfig.storePath, AppConfig.sanitizePath(android.text.TextUtils.join("/", names)));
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
        for (MangaItem.ChapterInfo chapter : manga.chapters)
            states.add(chapter.state);
        return states;
    }

    static boolean allRead(String title, boolean read) {
        for (MangaItem.ChapterInfo chapter : MangaStore.getManga(title).chapters)
            if (chapter.read != read)
                return false;
        return true;
    }

    @Test
    public void downloadsTheChosenChaptersListsReadsAndDeletesThem() {
        DetailActivity detail = openDetail("Viaggiatore Stellare");
        // the worker waits for the queue and the store meanwhile (taken in the app's order): the titles after it wait in the queue
        synchronized (AppConfig.class) {
            synchronized (MangaStore.class) {
                download(detail, 2, 3);
                assertEquals(1, detail.findViewById(R.id.btnDownload).getTag()); // pause, while it runs
                assertEquals(2, download(openDetail("Il Ragazzo Mecha")).findViewById(R.id.btnDownload).getTag()); // queued
                download(openDetail("Cronache di Fiamma"));
            }
        }
        MangaItem stored = waitForDownload("Viaggiatore Stellare");
        waitForDownload("Il Ragazzo Mecha");
        waitForDownload("Cronache di Fiamma");
        assertEquals(Arrays.asList(0, 0, 2, 2), states(stored));
        assertEquals(new TreeSet<>(Arrays.asList("Capitolo1", "Capitolo2")), new TreeSet<>(Arrays.asList(folder("Viaggiatore Stellare").list())));
        assertEquals(3, pageFiles("Viaggiatore Stellare", "Capitolo 2").size());
        assertEquals(4, pageFiles("Viaggiatore Stellare", "Capitolo 1").size());

        // the downloads list: each title with its downloaded chapters and its size on the device
        openDrawerItem(2);
        final ListView list = loadedList();
        assertEquals(Arrays.asList("Cronache di Fiamma", "Il Ragazzo Mecha", "Viaggiatore Stellare"), shownTitles(list));
        assertEquals("2/2", text(row(list, 2), R.id.txtDownload));
        assertEquals(FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(folder("Viaggiatore Stellare"))), text(row(list, 2), R.id.txtStorage));

        // opened from there, a downloaded chapter shows its pages and is read from the folder
        tapRow(list, 2);
        detail = startedDetail(main);
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        assertEquals("4/4", text(row(chapters, 3), R.id.txtDownload));
        ReaderTest.waitForPages(ReaderTest.openChapter(detail, 3), pageFiles("Viaggiatore Stellare", "Capitolo 1"));

        // swipe-delete one chapter in the detail screen
        row(chapters, 2).findViewById(R.id.btnDelete).performClick();
        assertEquals(Arrays.asList(0, 0, 0, 2), states(MangaStore.getManga("Viaggiatore Stellare")));
        assertTrue(pageFiles("Viaggiatore Stellare", "Capitolo 2").isEmpty());
        assertEquals(4, pageFiles("Viaggiatore Stellare", "Capitolo 1").size());

        // mark the whole title read, then unread again
        row(list, 2).findViewById(R.id.btnRead).performClick();
        assertTrue(allRead("Viaggiatore Stellare", true));
        row(list, 2).findViewById(R.id.btnRead).performClick();
        assertTrue(allRead("Viaggiatore Stellare", false));

        // delete one title by its swipe button, then the two others in edit mode
        row(list, 1).findViewById(R.id.btnDelete).performClick();
        assertEquals(Arrays.asList("Cronache di Fiamma", "Viaggiatore Stellare"), shownTitles(list));
        assertFalse(folder("Il Ragazzo Mecha").exists());
        shadowOf(main).clickMenuItem(R.id.action_edit);
        tapRow(list, 0);
        tapRow(list, 1);
        shadowOf(main).clickMenuItem(R.id.action_ok);
        waitFor("the list emptied", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 0;
            }
        });
        assertTrue(stored("DOWNLOAD").isEmpty());
        assertTrue(FileUtils.listFiles(new File(AppConfig.storePath), null, true).isEmpty());
    }

    @Test
    public void aPausedDownloadStopsLeavingTheChapterIncompleteUntilResumedFromTheDownloads() {
        DetailActivity detail = openDetail("Il Ragazzo Mecha");
        View button = detail.findViewById(R.id.btnDownload);
        // the worker waits for the queue and the store meanwhile (taken in the app's order): the pause comes while it runs
        synchronized (AppConfig.class) {
            synchronized (MangaStore.class) {
                download(detail);
                assertEquals(1, button.getTag());
                button.performClick();
            }
        }
        assertEquals(0, button.getTag());
        download(openDetail("Cronache di Fiamma"));
        waitForDownload("Cronache di Fiamma"); // the one download thread takes it after the paused one has stopped
        MangaItem paused = MangaStore.getManga("Il Ragazzo Mecha");
        assertEquals(Arrays.asList(1), states(paused));
        assertFalse(paused.downloaded || folder("Il Ragazzo Mecha", "Capitolo 1").exists());

        openDrawerItem(2);
        ListView list = loadedList();
        assertEquals("0/1", text(row(list, 1), R.id.txtDownload));
        row(list, 1).findViewById(R.id.btnDownload).performClick();
        assertEquals(Arrays.asList(2), states(waitForDownload("Il Ragazzo Mecha")));
        assertEquals(4, pageFiles("Il Ragazzo Mecha", "Capitolo 1").size());
    }
}
