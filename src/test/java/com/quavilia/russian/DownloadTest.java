package com.quavilia.russian;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.russian.activity.DetailActivity;
import com.quavilia.russian.common.AppConfig;
import com.quavilia.russian.common.MangaInfo;
import com.quavilia.russian.common.MangaStorage;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends RuTestBase {
    private static final String TITLE = "Звёздный странник"; // Глава 4 (5 pages), 3 (2), 2 (3), 1 (4)

    /** The detail screen's download button, the chapters ticked, Download. */
    static void download(DetailActivity detail, int... chapters) {
        detail.findViewById(R.id.btnDownload).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int chapter : chapters)
            dialog.getListView().performItemClick(null, chapter, chapter);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits until the download worker is through with the title. */
    static MangaInfo waitForDownload(String title) {
        waitFor(title + " downloaded", () -> !MangaStorage.load(title).isDownloaded);
        return MangaStorage.load(title);
    }

    static File folder(String... names) {
        return new File(AppConfig.joinPath(AppConfig.downloadPath, String.join("/", names)));
    }

    static List<String> pageFiles(String title, String chapter) {
        List<String> files = new ArrayList<>();
        for (int n = 1; folder(title, chapter, n + ".jpg").isFile(); n++)
            files.add("file:///" + folder(title, chapter, n + ".jpg").getAbsolutePath());
        return files;
    }

    /** The chapters' download states: 0 none, 1 chosen, 2 complete. */
    static List<Integer> states(MangaInfo manga) {
        List<Integer> states = new ArrayList<>();
        for (MangaInfo.ChapterInfo chapter : manga.chapters)
            states.add(chapter.downloadStatus);
        return states;
    }

    static boolean allRead(String title, boolean read) {
        for (MangaInfo.ChapterInfo chapter : MangaStorage.load(title).chapters)
            if (chapter.read != read)
                return false;
        return true;
    }

    @Test
    public void downloadsTheChosenChaptersListsReadsAndDeletesThem() {
        DetailActivity detail = openDetail(TITLE);
        synchronized (MangaStorage.class) { // the worker waits for the store meanwhile
            download(detail, 1, 2);
            assertEquals(1, detail.findViewById(R.id.btnDownload).getTag()); // pause, while it runs
            DetailActivity other = openDetail("Лавка времени");
            download(other, 0, 1);
            assertEquals(2, other.findViewById(R.id.btnDownload).getTag()); // queued behind it
            detail.findViewById(R.id.btnDownload).performClick(); // paused: the queued one goes first
            assertEquals(0, detail.findViewById(R.id.btnDownload).getTag());
        }
        assertEquals(Arrays.asList(2, 2), states(waitForDownload("Лавка времени")));
        assertEquals(Arrays.asList(0, 1, 1, 0), states(MangaStorage.load(TITLE)));

        // the downloads list: resumed there, each title with its downloaded chapters and its size on the device
        openSection(2);
        ListView list = loaded(mangaList());
        assertEquals(Arrays.asList("Лавка времени", TITLE), titles(list));
        assertEquals("0/2", text(row(list, 1), R.id.txtDownload));
        row(list, 1).findViewById(R.id.btnDownload).performClick();
        assertEquals(Arrays.asList(0, 2, 2, 0), states(waitForDownload(TITLE)));
        assertEquals(Arrays.asList("Глава2", "Глава3"), new ArrayList<>(new java.util.TreeSet<>(Arrays.asList(folder(TITLE).list()))));
        assertEquals(2, pageFiles(TITLE, "Глава 3").size());
        assertEquals("2/2", text(row(list, 1), R.id.txtDownload));
        assertEquals("100%", text(row(list, 1), R.id.txtPercent));
        assertEquals(FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(folder(TITLE))), text(row(list, 1), R.id.txtStorage));

        // opened from there, a downloaded chapter is read from the folder
        tapRow(list, 1);
        detail = started(main, DetailActivity.class);
        ListView chapters = loaded((ListView) detail.findViewById(R.id.lstDetail));
        assertEquals("3/3", text(row(chapters, 2), R.id.txtDownload));
        ReaderTest.waitForPages(ReaderTest.openChapter(detail, 2), pageFiles(TITLE, "Глава 2"));

        // delete one chapter in the detail screen
        row(chapters, 1).findViewById(R.id.btnDelete).performClick();
        assertEquals(Arrays.asList(0, 0, 2, 0), states(MangaStorage.load(TITLE)));
        assertTrue(pageFiles(TITLE, "Глава 3").isEmpty());

        // mark the title read, then unread again
        row(list, 1).findViewById(R.id.btnRead).performClick();
        assertTrue(allRead(TITLE, true));
        row(list, 1).findViewById(R.id.btnRead).performClick();
        assertTrue(allRead(TITLE, false));

        // delete one title by its swipe button, then the other one in edit mode
        row(list, 0).findViewById(R.id.btnDelete).performClick();
        assertEquals(Collections.singletonList(TITLE), titles(list));
        assertFalse(folder("Лавка времени").exists());
        shadowOf(main).clickMenuItem(R.id.action_edit);
        tapRow(list, 0);
        shadowOf(main).clickMenuItem(R.id.action_ok);
        waitFor("the list emptied", () -> rows(list) == 0);
        assertTrue(stored("DOWNLOAD").isEmpty());
        assertTrue(FileUtils.listFiles(new File(AppConfig.downloadPath), null, true).isEmpty());
    }

    /** A page that cannot be saved leaves its chapter incomplete until the download is resumed from the downloads list. */
    @Test
    public void aPageThatFailsLeavesTheChapterIncompleteUntilResumed() {
        DetailActivity detail = openDetail("Мальчик-меха");
        File blocked = folder("Мальчик-меха", "Глава 1", "2.jpg.part");
        assertTrue(blocked.mkdirs()); // the second page cannot be written, as on a failing card
        download(detail, 0);
        MangaInfo stored = waitForDownload("Мальчик-меха");
        assertEquals(Arrays.asList(1), states(stored));
        assertEquals(3, stored.chapters.get(0).downloadedPages);

        openSection(2);
        ListView list = loaded(mangaList());
        assertEquals("0/1", text(row(list, 0), R.id.txtDownload));
        assertTrue(blocked.delete());
        row(list, 0).findViewById(R.id.btnDownload).performClick();
        assertEquals(Arrays.asList(2), states(waitForDownload("Мальчик-меха")));
        assertEquals(4, pageFiles("Мальчик-меха", "Глава 1").size());
    }
}
