package com.quavilia.spanish;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.spanish.activity.DetailActivity;
import com.quavilia.spanish.common.AppSettings;
import com.quavilia.spanish.common.MangaInfo;
import com.quavilia.spanish.common.MangaStorage;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends EsTestBase {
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
    static MangaInfo waitForDownload(final String title) {
        waitFor(title + " downloaded", new Callable<Boolean>() {
            public Boolean call() {
                return !MangaStorage.load(title).downloaded;
            }
        });
        return MangaStorage.load(title);
    }

    /** The saved page files of a chapter, as the reader links them. */
    static List<String> pageFiles(String folder) {
        List<String> files = new ArrayList<>();
        for (int n = 1; new File(AppSettings.downloadDir, folder + "/" + n + ".jpg").isFile(); n++)
            files.add("file:///" + new File(AppSettings.downloadDir, folder + "/" + n + ".jpg").getAbsolutePath());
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
        DetailActivity star = openDetail("Viajero Estelar"), sword = openDetail("La Espada Sombría"), school = openDetail("Academia de los Cerezos");
        synchronized (MangaStorage.class) { // the worker waits for the store meanwhile: the titles after it wait in the queue
            download(star, 1, 2);
            download(sword, 0);
            assertTrue(AppSettings.isQueued("La Espada Sombría"));
            download(school, 0);
        }
        MangaInfo stored = waitForDownload("Viajero Estelar");
        waitForDownload("La Espada Sombría");
        waitForDownload("Academia de los Cerezos");
        assertEquals(Arrays.asList(0, 2, 3, 0), Arrays.asList(stored.chapters.get(0).totalPages, stored.chapters.get(1).downloadedPages,
                stored.chapters.get(2).downloadedPages, stored.chapters.get(3).totalPages));
        assertEquals(2, pageFiles("ViajeroEstelar/Captulo3").size());
        assertEquals(3, pageFiles("ViajeroEstelar/Captulo2").size());

        // the downloads list: each title with its downloaded chapters and its size on the device
        openDrawerItem(2);
        ListView list = loadedList();
        assertEquals(Arrays.asList("Academia de los Cerezos", "La Espada Sombría", "Viajero Estelar"), shownTitles(list));
        View row = row(list, 2);
        waitForText(row, R.id.txtDownload, "2/2");
        assertEquals("100%", text(row, R.id.txtPercent));
        assertEquals(FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(new File(AppSettings.downloadDir, "ViajeroEstelar"))),
                text(row, R.id.txtStorage));

        // opened from there, the chapters are read from the folder; with auto-delete on, the chapter read before is deleted
        row.findViewById(R.id.contentLayout).performClick();
        DetailActivity detail = startedDetail(main);
        assertEquals("3/3", text(row((ListView) detail.findViewById(R.id.lstDetail), 2), android.R.id.text2));
        ReaderTest.waitForPages(ReaderTest.openChapter(detail, 1), pageFiles("ViajeroEstelar/Captulo3"));
        AppSettings.setAutoDelete(app, true);
        row.findViewById(R.id.contentLayout).performClick(); // the title again, from the downloads list
        ReaderTest.waitForPages(ReaderTest.openChapter(startedDetail(main), 2), pageFiles("ViajeroEstelar/Captulo2"));
        waitFor("the chapter read before deleted", new Callable<Boolean>() {
            public Boolean call() {
                return !new File(AppSettings.downloadDir, "ViajeroEstelar/Captulo3").exists() && MangaStorage.load("Viajero Estelar").chapters.get(1).totalPages == 0;
            }
        });
        assertEquals(3, MangaStorage.load("Viajero Estelar").chapters.get(2).downloadedPages);

        // mark the whole title read, then unread again
        row(list, 2).findViewById(R.id.btnRead).performClick();
        assertTrue(allRead(MangaStorage.load("Viajero Estelar"), true));
        row(list, 2).findViewById(R.id.btnRead).performClick();
        assertTrue(allRead(MangaStorage.load("Viajero Estelar"), false));

        // delete one title by its swipe button, then the two others in edit mode
        row(list, 1).findViewById(R.id.btnDelete).performClick();
        assertEquals(Arrays.asList("Academia de los Cerezos", "Viajero Estelar"), shownTitles(list));
        waitFor("the title's pages deleted", new Callable<Boolean>() {
            public Boolean call() {
                return !stored("DOWNLOAD").contains("La Espada Sombría") && pageFiles("LaEspadaSombra/Captulo3").isEmpty();
            }
        });
        menu(R.id.action_edit);
        tapRow(list, 0);
        tapRow(list, 1);
        menu(R.id.action_ok);
        assertTrue(stored("DOWNLOAD").isEmpty());
        assertTrue(FileUtils.listFiles(new File(AppSettings.downloadDir), null, true).isEmpty());
        waitFor("the emptied list", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 0;
            }
        });
    }

    static boolean allRead(MangaInfo manga, boolean read) {
        for (MangaInfo.ChapterEntry chapter : manga.chapters)
            if (chapter.read != read)
                return false;
        return true;
    }

    /** A page that fails leaves the chapter incomplete; resumed from the downloads list, a pause stops it, play completes it. */
    @Test
    public void anInterruptedDownloadStaysIncompleteUntilResumed() {
        startMain();
        File blocked = new File(AppSettings.downloadDir, "ElReinodelDragn/Captulo3/2.jpg.part");
        assertTrue(blocked.mkdirs()); // the second page cannot be written, as on a failing card
        download(openDetail("El Reino del Dragón"), 0);
        assertEquals(2, waitForDownload("El Reino del Dragón").chapters.get(0).downloadedPages);
        download(openDetail("Academia de los Cerezos"), 0);
        waitForDownload("Academia de los Cerezos");

        openDrawerItem(2);
        ListView list = loadedList();
        View dragon = row(list, 1).findViewById(R.id.btnDownload), school = row(list, 0).findViewById(R.id.btnDownload);
        waitForText(row(list, 1), R.id.txtDownload, "0/1");
        assertTrue(blocked.delete());
        synchronized (MangaStorage.class) { // the worker waits for the store meanwhile
            dragon.performClick();
            assertEquals(1, dragon.getTag()); // running: the pause button
            school.performClick();
            assertEquals(2, school.getTag()); // queued behind it
            dragon.performClick();
            assertEquals(0, dragon.getTag()); // paused
        }
        waitForDownload("Academia de los Cerezos");
        assertEquals(2, MangaStorage.load("El Reino del Dragón").chapters.get(0).downloadedPages);

        dragon.performClick();
        assertEquals(3, waitForDownload("El Reino del Dragón").chapters.get(0).downloadedPages);
        assertEquals(3, pageFiles("ElReinodelDragn/Captulo3").size());
    }
}
