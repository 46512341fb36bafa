package com.quavilia.polish;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.polish.activity.DetailActivity;
import com.quavilia.polish.common.AppConfig;
import com.quavilia.polish.common.Manga;
import com.quavilia.polish.common.MangaRepository;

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

public class DownloadTest extends PlTestBase {
    /** The detail screen's download button, the chapters ticked, Yes. */
    static void download(DetailActivity detail, int... chapters) {
        detail.findViewById(R.id.btnDownload).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int chapter : chapters)
            dialog.getListView().performItemClick(null, chapter, chapter);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits until the download worker is through with the title. */
    static Manga waitForDownload(final String title) {
        waitFor(title + " downloaded", new Callable<Boolean>() {
            public Boolean call() {
                return !MangaRepository.getManga(title).downloading;
            }
        });
        return MangaRepository.getManga(title);
    }

    static File folder(String... names) {
        return new File(AppConfig.downloadPath, TextUtils.join("/", names).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", ""));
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
            states.add(chapter.downloadState);
        return states;
    }

    static void waitForText(final View view, final int id, final String expected) {
        waitFor(expected, new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(text(view, id));
            }
        });
    }

    @Test
    public void downloadsTheChosenChaptersListsReadsAndDeletesThem() {
        DetailActivity detail = openDetail("Gwiezdny Wędrowiec");
        synchronized (MangaRepository.class) { // the worker waits for the store meanwhile: the next title waits in the queue
            download(detail, 2, 3);
            download(openDetail("Królestwo Smoka"), 0);
            assertTrue(AppConfig.isQueued("Królestwo Smoka"));
        }
        Manga stored = waitForDownload("Gwiezdny Wędrowiec");
        waitForDownload("Królestwo Smoka");
        assertEquals(Arrays.asList(0, 0, 2, 2), states(stored));
        assertEquals(3, pageFiles("Gwiezdny Wędrowiec", "Rozdział 2").size());
        assertEquals(4, pageFiles("Gwiezdny Wędrowiec", "Rozdział 1").size());

        // the downloads list: each title with its downloaded chapters and its size on the device
        openDrawerItem(2);
        final ListView list = loadedList();
        assertEquals(Arrays.asList("Królestwo Smoka", "Gwiezdny Wędrowiec"), shownTitles(list));
        View row = row(list, 1);
        waitForText(row, R.id.txtDownload, "2/2");
        assertEquals(FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(folder("Gwiezdny Wędrowiec"))), text(row, R.id.txtStorage));

        // mark the whole title read, then unread again
        row.findViewById(R.id.btnRead).performClick();
        assertTrue(allRead(MangaRepository.getManga("Gwiezdny Wędrowiec"), true));
        row.findViewById(R.id.btnRead).performClick();
        assertTrue(allRead(MangaRepository.getManga("Gwiezdny Wędrowiec"), false));

        // opened from there, a downloaded chapter is read from the folder; a swipe deletes one chapter
        tapRow(list, 1);
        detail = startedDetail();
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        assertEquals("4/4", text(row(chapters, 3), R.id.txtDownload));
        ReaderTest.waitForPages(ReaderTest.openChapter(detail, 3), pageFiles("Gwiezdny Wędrowiec", "Rozdział 1"));
        row(chapters, 2).findViewById(R.id.btnDelete).performClick();
        assertEquals(0, MangaRepository.getManga("Gwiezdny Wędrowiec").chapters.get(2).downloadState);
        assertTrue(pageFiles("Gwiezdny Wędrowiec", "Rozdział 2").isEmpty());
        assertEquals(4, pageFiles("Gwiezdny Wędrowiec", "Rozdział 1").size());

        // delete one title by its swipe button, then the other in edit mode
        row(list, 0).findViewById(R.id.btnDelete).performClick();
        assertEquals(Arrays.asList("Gwiezdny Wędrowiec"), shownTitles(list));
        shadowOf(main).clickMenuItem(R.id.action_edit);
        tapRow(list, 0);
        shadowOf(main).clickMenuItem(R.id.action_ok);
        waitFor("the list emptied and the files gone", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 0 && FileUtils.listFiles(new File(AppConfig.downloadPath), null, true).isEmpty();
            }
        });
        assertTrue(AppConfig.getInstance(app).getList("DOWNLOAD").isEmpty());
    }

    /** A page that cannot be written leaves the chapter incomplete; from the downloads list a pause stops the next try
     *  while it runs, and a resume completes it. */
    @Test
    public void anInterruptedDownloadStaysIncompleteUntilResumed() {
        startMain();
        File blocked = folder("Akademia Wiśni", "Rozdział 1", "2.jpg.part");
        assertTrue(blocked.mkdirs()); // the second page cannot be written, as on a failing card
        download(openDetail("Akademia Wiśni"), 0);
        Manga stored = waitForDownload("Akademia Wiśni");
        assertEquals(Arrays.asList(1), states(stored));
        assertEquals(2, stored.chapters.get(0).downloadedCount);

        openDrawerItem(2);
        View row = row(loadedList(), 0);
        waitForText(row, R.id.txtDownload, "0/1");
        View button = row.findViewById(R.id.btnDownload);
        assertTrue(blocked.delete());
        synchronized (MangaRepository.class) { // the worker waits for the store meanwhile: the pause comes while it runs
            button.performClick();
            assertEquals(1, button.getTag());
            button.performClick();
            assertEquals(0, button.getTag());
        }
        stored = MangaRepository.getManga("Akademia Wiśni");
        assertEquals(2, stored.chapters.get(0).downloadedCount);
        assertTrue(!stored.downloading && !AppConfig.isQueued("Akademia Wiśni"));

        button.performClick();
        assertEquals(Arrays.asList(2), states(waitForDownload("Akademia Wiśni")));
        assertEquals(3, pageFiles("Akademia Wiśni", "Rozdział 1").size());
    }

    static boolean allRead(Manga manga, boolean read) {
        for (Manga.Chapter chapter : manga.chapters)
            if (chapter.read != read)
                return false;
        return true;
    }

    /** The list refreshes its rows every 20 s while it is shown: not after a load that ends while paused, again once resumed. */
    @Test
    public void theDownloadsListRefreshesOnlyWhileShown() {
        AppConfig.getInstance(app).putList("DOWNLOAD", new ArrayList<>(Arrays.asList("Gwiezdny Wędrowiec")));
        startMain();
        synchronized (MangaRepository.class) { // the load waits for the store until the screen is left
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
