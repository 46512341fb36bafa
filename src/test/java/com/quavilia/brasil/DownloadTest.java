package com.quavilia.brasil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.quavilia.brasil.activity.DetailActivity;
import com.quavilia.brasil.common.Manga;
import com.quavilia.brasil.common.MangaRepository;
import com.quavilia.brasil.common.MangaUtils;
import com.quavilia.manga_reader.R;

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

public class DownloadTest extends BrTestBase {
    /** The detail screen's download button; the chapters given are unticked (all unread ones are ticked), then Yes. */
    static DetailActivity download(DetailActivity detail, int... untick) {
        detail.findViewById(R.id.btnDownload).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int chapter : untick)
            dialog.getListView().performItemClick(null, chapter, chapter);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return detail;
    }

    /** Waits until the download worker is through with the title. */
    static Manga waitForDownload(final String title) {
        waitFor(title + " downloaded", new Callable<Boolean>() {
            public Boolean call() {
                return !MangaRepository.getManga(title).downloaded;
            }
        });
        return MangaRepository.getManga(title);
    }

    static File folder(String... names) {
        return new File(MangaUtils.downloadPath, MangaUtils.sanitizePath(android.text.TextUtils.join("/", names)));
    }

    static List<String> pageFiles(String title, String chapter) {
        List<String> files = new ArrayList<>();
        for (int n = 1; folder(title, chapter, n + ".jpg").isFile(); n++)
            files.add("file:///" + folder(title, chapter, n + ".jpg").getAbsolutePath());
        return files;
    }

    /** The chapters' download states: 0 none, 1 chosen, 2 complete. */
    static List<Integer> states(Manga manga) {
        List<Integer> states = new ArrayList<>();
        for (Manga.Chapter chapter : manga.chapters)
            states.add(chapter.isComplete() ? 2 : chapter.selected ? 1 : 0);
        return states;
    }

    @Test
    public void downloadsTheChosenChaptersListsReadsAndDeletesThem() {
        final String lamina = "A Lâmina Sombria";
        DetailActivity detail = openDetail(lamina);
        // the worker waits for the queue and the store meanwhile (taken in the app's order): the next title waits in the queue
        synchronized (MangaUtils.class) {
            synchronized (MangaRepository.class) {
                assertEquals(1, download(detail, 0).findViewById(R.id.btnDownload).getTag()); // pause, while it runs
                assertEquals(2, download(openDetail("Detetive Fantasma")).findViewById(R.id.btnDownload).getTag()); // queued
            }
        }
        Manga stored = waitForDownload(lamina);
        waitForDownload("Detetive Fantasma");
        assertEquals(Arrays.asList(0, 2, 2), states(stored));
        assertEquals(5, pageFiles(lamina, "Capítulo 2").size());
        assertEquals(2, pageFiles(lamina, "Capítulo 1").size());
        assertFalse(folder(lamina, "Capítulo 3").exists());

        // the downloads list: each title with its downloaded chapters and its size on the device
        openDrawerItem(2);
        final ListView list = loadedList();
        assertEquals(Arrays.asList("Detetive Fantasma", lamina), shownTitles(list));
        waitForText(row(list, 1), R.id.txtDownload, "2/2");
        waitForText(row(list, 1), R.id.txtStorage, FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(folder(lamina))));

        // opened from there, a downloaded chapter is read from the folder; its swipe button deletes it
        tapRow(list, 1);
        detail = startedDetail(main);
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        assertEquals("5/5", text(row(chapters, 1), R.id.txtDownload));
        ReaderTest.waitForPages(ReaderTest.openChapter(detail, 1), pageFiles(lamina, "Capítulo 2"));
        row(chapters, 2).findViewById(R.id.btnDelete).performClick();
        assertEquals(Arrays.asList(0, 2, 0), states(MangaRepository.getManga(lamina)));
        assertTrue(pageFiles(lamina, "Capítulo 1").isEmpty());

        // mark the whole title read, then unread again
        row(list, 1).findViewById(R.id.btnRead).performClick();
        assertTrue(allRead(MangaRepository.getManga(lamina), true));
        row(list, 1).findViewById(R.id.btnRead).performClick();
        assertTrue(allRead(MangaRepository.getManga(lamina), false));

        // delete one title by its swipe button, then the other in edit mode
        row(list, 0).findViewById(R.id.btnDelete).performClick();
        assertEquals(Arrays.asList(lamina), shownTitles(list));
        waitFor("the title gone from the downloads", new Callable<Boolean>() {
            public Boolean call() {
                return MangaUtils.getInstance(app).getStringList("DOWNLOAD").equals(Arrays.asList(lamina));
            }
        });
        shadowOf(main).clickMenuItem(R.id.action_edit);
        tapRow(list, 0);
        shadowOf(main).clickMenuItem(R.id.action_ok);
        waitFor("the list emptied", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 0 && FileUtils.listFiles(new File(MangaUtils.downloadPath), null, true).isEmpty();
            }
        });
        assertTrue(MangaUtils.getInstance(app).getStringList("DOWNLOAD").isEmpty());
    }

    /** An interrupted download: paused, then a page that cannot be saved; the chapter stays incomplete until resumed. */
    @Test
    public void aPausedOrFailingDownloadLeavesTheChapterIncompleteUntilResumedFromTheDownloads() {
        String title = "O Garoto Mecha";
        DetailActivity detail = openDetail(title);
        View button = detail.findViewById(R.id.btnDownload);
        // the worker waits for the queue and the store meanwhile (taken in the app's order): the pause comes while it runs
        synchronized (MangaUtils.class) {
            synchronized (MangaRepository.class) {
                download(detail);
                button.performClick();
            }
        }
        assertEquals(0, button.getTag());
        File blocked = folder(title, "Capítulo 1", "2.jpg.part");
        assertTrue(blocked.mkdirs()); // the second page cannot be written, as on a failing card

        openDrawerItem(2);
        ListView list = loadedList();
        waitForText(row(list, 0), R.id.txtDownload, "0/1");
        row(list, 0).findViewById(R.id.btnDownload).performClick();
        Manga stored = waitForDownload(title);
        assertEquals(Arrays.asList(1), states(stored));
        assertEquals(3, stored.chapters.get(0).downloadedPages);

        assertTrue(blocked.delete());
        row(list, 0).findViewById(R.id.btnDownload).performClick();
        assertEquals(Arrays.asList(2), states(waitForDownload(title)));
        assertEquals(4, pageFiles(title, "Capítulo 1").size());
    }

    static boolean allRead(Manga manga, boolean read) {
        for (Manga.Chapter chapter : manga.chapters)
            if (chapter.read != read)
                return false;
        return true;
    }
}
