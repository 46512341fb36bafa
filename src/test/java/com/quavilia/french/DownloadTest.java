package com.quavilia.french;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.quavilia.french.activity.DetailActivity;
import com.quavilia.french.common.AppPrefs;
import com.quavilia.french.common.MangaInfo;
import com.quavilia.french.common.MangaRepository;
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

public class DownloadTest extends FrTestBase {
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
    static MangaInfo waitForDownload(final String title) {
        waitFor(title + " downloaded", new Callable<Boolean>() {
            public Boolean call() {
                return !MangaRepository.findManga(title).downloading;
            }
        });
        return MangaRepository.findManga(title);
    }

    static File folder(String... names) {
        return new File(AppPrefs.downloadPath, AppPrefs.sanitizePath(android.text.TextUtils.join("/", names)));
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
            states.add(chapter.status);
        return states;
    }

    @Test
    public void downloadsTheChosenChaptersListsReadsAndDeletesThem() {
        String lame = "La Lame de l'Ombre";
        DetailActivity detail = openDetail(lame);
        // the worker waits for the queue and the store meanwhile (taken in the app's order): the next title waits in the queue
        synchronized (AppPrefs.class) {
            synchronized (MangaRepository.class) {
                assertEquals(1, download(detail, 0).findViewById(R.id.btnDownload).getTag()); // pause, while it runs
                assertEquals(2, download(openDetail("Détective Fantôme")).findViewById(R.id.btnDownload).getTag()); // queued
            }
        }
        MangaInfo stored = waitForDownload(lame);
        waitForDownload("Détective Fantôme");
        assertEquals(Arrays.asList(0, 2, 2), states(stored));
        assertEquals(5, pageFiles(lame, "Chapitre 2").size());
        assertEquals(2, pageFiles(lame, "Chapitre 1").size());
        assertFalse(folder(lame, "Chapitre 3").exists());

        // the downloads list: each title with its downloaded chapters and its size on the device
        openDrawerItem(2);
        final ListView list = loadedList();
        assertEquals(Arrays.asList("Détective Fantôme", lame), shownTitles(list));
        waitForText(row(list, 1), R.id.txtDownload, "2/2");
        assertEquals(FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(folder(lame))), text(row(list, 1), R.id.txtStorage));

        // opened from there, a downloaded chapter is read from the folder; its swipe button deletes it
        tapRow(list, 1);
        detail = startedDetail();
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        assertEquals("5/5", text(row(chapters, 1), R.id.txtDownload));
        ReaderTest.waitForPages(ReaderTest.openChapter(detail, 1), pageFiles(lame, "Chapitre 2"));
        row(chapters, 2).findViewById(R.id.btnDelete).performClick();
        assertEquals(Arrays.asList(0, 2, 0), states(MangaRepository.findManga(lame)));
        assertTrue(pageFiles(lame, "Chapitre 1").isEmpty());

        // mark the whole title read, then unread again
        row(list, 1).findViewById(R.id.btnRead).performClick();
        assertTrue(allRead(MangaRepository.findManga(lame), true));
        row(list, 1).findViewById(R.id.btnRead).performClick();
        assertTrue(allRead(MangaRepository.findManga(lame), false));

        // delete one title by its swipe button, then the other in edit mode
        row(list, 0).findViewById(R.id.btnDelete).performClick();
        assertEquals(Arrays.asList(lame), shownTitles(list));
        shadowOf(main).clickMenuItem(R.id.action_edit);
        tapRow(list, 0);
        shadowOf(main).clickMenuItem(R.id.action_ok);
        waitFor("the list emptied", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 0 && FileUtils.listFiles(new File(AppPrefs.downloadPath), null, true).isEmpty();
            }
        });
        assertTrue(AppPrefs.getInstance(app).getStringList("DOWNLOAD").isEmpty());
    }

    @Test
    public void aPausedOrFailingDownloadLeavesTheChapterIncompleteUntilResumedFromTheDownloads() {
        String title = "Le Garçon Mécha";
        DetailActivity detail = openDetail(title);
        View button = detail.findViewById(R.id.btnDownload);
        // the worker waits for the queue and the store meanwhile (taken in the app's order): the pause comes while it runs
        synchronized (AppPrefs.class) {
            synchronized (MangaRepository.class) {
                download(detail);
                button.performClick();
            }
        }
        assertEquals(0, button.getTag());
        File blocked = folder(title, "Chapitre 1", "2.jpg.part");
        assertTrue(blocked.mkdirs()); // the second page cannot be written, as on a failing card

        openDrawerItem(2);
        ListView list = loadedList();
        waitForText(row(list, 0), R.id.txtDownload, "0/1");
        row(list, 0).findViewById(R.id.btnDownload).performClick();
        MangaInfo stored = waitForDownload(title);
        assertEquals(Arrays.asList(1), states(stored));
        assertEquals(3, stored.chapters.get(0).downloadedPages);

        assertTrue(blocked.delete());
        row(list, 0).findViewById(R.id.btnDownload).performClick();
        assertEquals(Arrays.asList(2), states(waitForDownload(title)));
        assertEquals(4, pageFiles(title, "Chapitre 1").size());
    }

    static boolean allRead(MangaInfo manga, boolean read) {
        for (MangaInfo.ChapterInfo chapter : manga.chapters)
            if (chapter.read != read)
                return false;
        return true;
    }
}
