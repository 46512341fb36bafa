package com.quavilia.viet;

import android.text.TextUtils;
import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.viet.activity.DetailActivity;
import com.quavilia.viet.common.AppConfig;
import com.quavilia.viet.common.Manga;
import com.quavilia.viet.common.MangaStore;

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

public class DownloadTest extends ViTestBase {
    /** Ticks the chapters (rows of the detail screen's list) and taps the download button. */
    DetailActivity download(String title, int... chapters) {
        DetailActivity detail = openDetail(title);
        ListView list = (ListView) detail.findViewById(R.id.lstDetail);
        for (int chapter : chapters)
            row(list, chapter).findViewById(R.id.cbxChapter).performClick();
        detail.findViewById(R.id.btnDownload).performClick();
        return detail;
    }

    /** Waits until the download worker is through with the title. */
    static Manga waitForDownload(final String title) {
        waitFor(title + " downloaded", new Callable<Boolean>() {
            public Boolean call() {
                return !MangaStore.getManga(title).isDownloading;
            }
        });
        return MangaStore.getManga(title);
    }

    static File folder(String... names) {
        return new File(AppConfig.downloadPath, AppConfig.sanitizePath(TextUtils.join("/", names)));
    }

    static List<String> pageFiles(String title, String chapter) {
        List<String> files = new ArrayList<>();
        for (int n = 1; folder(title, chapter, n + ".jpg").isFile(); n++)
            files.add("file:///" + folder(title, chapter, n + ".jpg").getAbsolutePath());
        return files;
    }

    /** Waits until the row, laid out once, shows the text that its tasks fill in. */
    void waitForText(ListView list, int row, final int id, final String expected) {
        final android.view.View view = row(list, row);
        waitFor(expected, new Callable<Boolean>() {
            public Boolean call() {
                return text(view, id).equals(expected);
            }
        });
    }

    @Test
    public void autoDeleteKeepsTheStoredPagesOfTheChapterBeingRead() {
        DetailActivity detail = openDetail("Vua Bếp");
        List<Manga.Chapter> chapters = DetailActivity.manga.chapters;
        ReaderTest.waitForPages(ReaderTest.openChapter(detail, 1), ReaderTest.sitePages(chapters.get(1), 5));
        AppConfig.setAutoDelete(app, true);
        ReaderTest.waitForPages(ReaderTest.openChapter(detail, 1), ReaderTest.sitePages(chapters.get(1), 5));
        waitFor("the size recounted by auto-delete", new Callable<Boolean>() {
            public Boolean call() {
                return "0 bytes".equals(MangaStore.getManga("Vua Bếp").size);
            }
        });
        assertEquals(5, MangaStore.getManga("Vua Bếp").chapters.get(1).pages.size());
    }

    @Test
    public void downloadsTheChosenChaptersListsReadsAndDeletesThem() {
        synchronized (MangaStore.class) { // the worker waits for the store meanwhile: the title after it waits in the queue
            download("Vua Bếp", 1, 2);
            download("Khúc Ca Dưới Trăng", 0);
            assertTrue(AppConfig.isQueued("Khúc Ca Dưới Trăng"));
        }
        waitForDownload("Vua Bếp");
        waitForDownload("Khúc Ca Dưới Trăng");
        assertEquals(5, pageFiles("Vua Bếp", "Chương 2").size());
        assertEquals(2, pageFiles("Vua Bếp", "Chương 1").size());
        assertFalse(folder("Vua Bếp", "Chương 3").exists());

        // the downloads list: each title with its complete chapters and its size on the device
        openDrawerItem(2);
        final ListView list = loadedList();
        assertEquals(Arrays.asList("Khúc Ca Dưới Trăng", "Vua Bếp"), shownTitles(list));
        waitForText(list, 1, R.id.txtDownload, "2/2");
        waitForText(list, 1, R.id.txtStorage, FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(folder("Vua Bếp"))));

        // opened from there, a downloaded chapter is read from the folder; with auto-delete on, reading the next
        // one deletes the pages of the chapter read before
        tapRow(list, 1);
        DetailActivity detail = startedDetail();
        ReaderTest.waitForPages(ReaderTest.openChapter(detail, 2), pageFiles("Vua Bếp", "Chương 1"));
        AppConfig.setAutoDelete(app, true);
        ReaderTest.waitForPages(ReaderTest.openChapter(detail, 1), pageFiles("Vua Bếp", "Chương 2"));
        waitFor("the chapter read before deleted", new Callable<Boolean>() {
            public Boolean call() {
                return !folder("Vua Bếp", "Chương 1").exists() && pageFiles("Vua Bếp", "Chương 2").size() == 5;
            }
        });

        // mark the whole title read, then unread again
        row(list, 1).findViewById(R.id.btnRead).performClick();
        assertTrue(allRead(MangaStore.getManga("Vua Bếp"), true));
        row(list, 1).findViewById(R.id.btnRead).performClick();
        assertTrue(allRead(MangaStore.getManga("Vua Bếp"), false));

        // delete one title by its swipe button, then the other in edit mode
        row(list, 0).findViewById(R.id.btnDelete).performClick();
        assertEquals(Arrays.asList("Vua Bếp"), shownTitles(list));
        waitFor("the pages deleted", new Callable<Boolean>() {
            public Boolean call() {
                return pageFiles("Khúc Ca Dưới Trăng", "Chương 1").isEmpty();
            }
        });
        shadowOf(main).clickMenuItem(R.id.action_edit);
        tapRow(list, 0);
        shadowOf(main).clickMenuItem(R.id.action_ok);
        waitFor("the list emptied", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 0;
            }
        });
        assertTrue(AppConfig.getInstance(app).getStringList("DOWNLOAD").isEmpty());
        assertTrue(FileUtils.listFiles(new File(AppConfig.downloadPath), null, true).isEmpty());
    }

    @Test
    public void aPageThatFailsLeavesTheChapterIncompleteUntilResumedFromTheDownloads() {
        startMain();
        File blocked = folder("Khúc Ca Dưới Trăng", "Chương 2", "2.jpg.part");
        assertTrue(blocked.mkdirs()); // the second page cannot be written, as on a failing card
        download("Khúc Ca Dưới Trăng", 0);
        Manga stored = waitForDownload("Khúc Ca Dưới Trăng");
        assertEquals(3, stored.chapters.get(0).downloadedPages);
        assertEquals(4, stored.chapters.get(0).totalPages);

        openDrawerItem(2);
        ListView list = loadedList();
        waitForText(list, 0, R.id.txtDownload, "0/1");
        assertTrue(blocked.delete());
        row(list, 0).findViewById(R.id.btnDownload).performClick();
        assertEquals(4, waitForDownload("Khúc Ca Dưới Trăng").chapters.get(0).downloadedPages);
        assertEquals(4, pageFiles("Khúc Ca Dưới Trăng", "Chương 2").size());
    }

    static boolean allRead(Manga manga, boolean read) {
        for (Manga.Chapter chapter : manga.chapters)
            if (chapter.isRead != read)
                return false;
        return true;
    }
}
