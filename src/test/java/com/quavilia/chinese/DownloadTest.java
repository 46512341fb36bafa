package com.quavilia.chinese;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.quavilia.chinese.activity.AddDownloadActivity;
import com.quavilia.chinese.activity.DetailActivity;
import com.quavilia.chinese.common.AppPrefs;
import com.quavilia.chinese.common.MangaInfo;
import com.quavilia.chinese.common.MangaStore;
import com.quavilia.manga_reader.R;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;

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

public class DownloadTest extends ZhTestBase {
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
                return !MangaStore.findManga(title).downloading;
            }
        });
        return MangaStore.findManga(title);
    }

    static File folder(String... names) {
        return new File(AppPrefs.downloadPath, AppPrefs.sanitizePath(android.text.TextUtils.join("/", names)));
    }

    static List<String> pageFiles(String title, String chapter) {
        List<String> files = new ArrayList<>();
        for (int n = 1; folder(title, chapter, n + ".png").isFile(); n++)
            files.add("file:///" + folder(title, chapter, n + ".png").getAbsolutePath());
        return files;
    }

    @Test
    public void downloadsTheChosenChaptersListsReadsAndDeletesThem() {
        DetailActivity detail;
        // the worker waits for the queue and the store meanwhile (taken in the app's order): the titles after it wait
        synchronized (AppPrefs.class) {
            synchronized (MangaStore.class) {
                detail = download("星海旅人", 2, 3);
                assertEquals(1, detail.findViewById(R.id.btnDownload).getTag()); // pause, while it runs
                assertEquals(2, download("樱花学园").findViewById(R.id.btnDownload).getTag()); // queued
                download("月下恋歌");
            }
        }
        MangaInfo stored = waitForDownload("星海旅人");
        waitForDownload("樱花学园");
        waitForDownload("月下恋歌");
        assertEquals(Arrays.asList(0, 0, 2, 2, 0), states(stored));
        assertEquals(new TreeSet<>(Arrays.asList("第2话", "第3话")), new TreeSet<>(Arrays.asList(folder("星海旅人").list())));
        assertEquals(2, pageFiles("星海旅人", "第3话").size());
        assertEquals(3, pageFiles("星海旅人", "第2话").size());

        // the downloads list: each title with its downloaded chapters and its size on the device
        openDrawerItem(2);
        final ListView list = loadedList();
        assertEquals(Arrays.asList("月下恋歌", "樱花学园", "星海旅人"), shownTitles(list));
        assertEquals("2/2", text(row(list, 2), R.id.txtDownload));
        assertEquals(FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(folder("星海旅人"))), text(row(list, 2), R.id.txtStorage));

        // opened from there, a downloaded chapter shows its pages and is read from the folder
        tapRow(list, 2);
        detail = startedDetail();
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        assertEquals("3/3", text(row(chapters, 3), R.id.txtDownload));
        ReaderTest.waitForPages(ReaderTest.openChapter(detail, 3), pageFiles("星海旅人", "第2话"));

        // swipe-delete one chapter in the detail screen
        row(chapters, 2).findViewById(R.id.btnDelete).performClick();
        assertEquals(0, MangaStore.findManga("星海旅人").chapters.get(2).downloadState);
        assertTrue(pageFiles("星海旅人", "第3话").isEmpty());
        assertEquals(3, pageFiles("星海旅人", "第2话").size());

        // mark the whole title read, then unread again
        row(list, 2).findViewById(R.id.btnRead).performClick();
        assertTrue(allRead(MangaStore.findManga("星海旅人"), true));
        row(list, 2).findViewById(R.id.btnRead).performClick();
        assertTrue(allRead(MangaStore.findManga("星海旅人"), false));

        // delete one title by its swipe button, then the two others in edit mode
        row(list, 1).findViewById(R.id.btnDelete).performClick();
        assertEquals(Arrays.asList("月下恋歌", "星海旅人"), shownTitles(list));
        assertFalse(folder("樱花学园").exists());
        shadowOf(main).clickMenuItem(R.id.action_edit);
        tapRow(list, 0);
        tapRow(list, 1);
        shadowOf(main).clickMenuItem(R.id.action_ok);
        waitFor("the list emptied", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 0;
            }
        });
        assertTrue(AppPrefs.getAppPreferences(app).getStringList("DOWNLOAD").isEmpty());
        assertTrue(FileUtils.listFiles(new File(AppPrefs.downloadPath), null, true).isEmpty());
    }

    /** The chapters' download states: 0 none, 1 chosen, 2 complete. */
    static List<Integer> states(MangaInfo manga) {
        List<Integer> states = new ArrayList<>();
        for (MangaInfo.Chapter chapter : manga.chapters)
            states.add(chapter.downloadState);
        return states;
    }

    @Test
    public void aPausedDownloadStopsLeavingTheChapterIncompleteAndCanBeChosenAgain() {
        DetailActivity detail = openDetail("樱花学园");
        View button = detail.findViewById(R.id.btnDownload);
        // the worker waits for the queue and the store meanwhile (taken in the app's order): the pause comes while it runs
        synchronized (AppPrefs.class) {
            synchronized (MangaStore.class) {
                download(detail);
                assertEquals(1, button.getTag());
                button.performClick();
            }
        }
        assertEquals(0, button.getTag());
        download("月下恋歌");
        waitForDownload("月下恋歌"); // the one download thread takes it after the paused one has stopped
        MangaInfo paused = MangaStore.findManga("樱花学园");
        assertEquals(Arrays.asList(1), states(paused));
        assertFalse(paused.downloading || folder("樱花学园", "第1话").exists());

        download("樱花学园");
        assertEquals(Arrays.asList(2), states(waitForDownload("樱花学园")));
        assertEquals(3, pageFiles("樱花学园", "第1话").size());
    }

    @Test
    public void aPageThatFailsLeavesTheChapterIncompleteUntilResumedFromTheDownloads() {
        startMain();
        File blocked = folder("樱花学园", "第1话", "2.png.part");
        assertTrue(blocked.mkdirs()); // the second page cannot be written, as on a failing card
        download("樱花学园");
        MangaInfo stored = waitForDownload("樱花学园");
        assertEquals(Arrays.asList(1), states(stored));
        assertEquals(2, stored.chapters.get(0).downloadedPages);

        openDrawerItem(2);
        ListView list = loadedList();
        assertEquals("0/1", text(row(list, 0), R.id.txtDownload));
        assertTrue(blocked.delete());
        row(list, 0).findViewById(R.id.btnDownload).performClick();
        assertEquals(Arrays.asList(2), states(waitForDownload("樱花学园")));
        assertEquals(3, pageFiles("樱花学园", "第1话").size());
    }

    static boolean allRead(MangaInfo manga, boolean read) {
        for (MangaInfo.Chapter chapter : manga.chapters)
            if (chapter.read != read)
                return false;
        return true;
    }

    @Test
    public void theChapterChoiceClosesWhenItsMangaIsGone() {
        AddDownloadActivity.currentManga = null; // as after the process was recreated
        // on a device, finish() in onCreate skips onResume, which needs the chapter list
        AddDownloadActivity add = Robolectric.buildActivity(AddDownloadActivity.class).create().get();
        assertTrue(add.isFinishing());
    }
}
