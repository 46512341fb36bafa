package com.quavilia.indo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.quavilia.indo.activity.DetailActivity;
import com.quavilia.indo.common.AppSettings;
import com.quavilia.indo.common.MangaEntry;
import com.quavilia.indo.common.MangaStorage;
import com.quavilia.manga_reader.R;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends IdTestBase {
    /** The detail screen's download button, the chapters ticked in its dialog (the preselected unread ones when none are given), Download. */
    static DetailActivity download(DetailActivity detail, Integer... chapters) {
        detail.findViewById(R.id.btnDownload).performClick();
        AlertDialog dialog = dialog();
        ListView items = dialog.getListView();
        for (int i = 0; chapters.length > 0 && i < items.getCount(); i++) {
            items.getAdapter().getView(i, null, items); // the row drawn shows its tick
            if (items.isItemChecked(i) != Arrays.asList(chapters).contains(i))
                items.performItemClick(null, i, i);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return detail;
    }

    /** Waits until the download worker is through with the title. */
    static MangaEntry waitForDownload(String title) {
        waitFor(title + " downloaded", () -> !MangaStorage.loadManga(title).downloading);
        return MangaStorage.loadManga(title);
    }

    static File folder(String... names) {
        return new File(AppSettings.downloadDir, AppSettings.sanitize(TextUtils.join("/", names)));
    }

    static List<String> pageFiles(String title, String chapter) {
        List<String> files = new ArrayList<>();
        for (int n = 1; folder(title, chapter, n + ".png").isFile(); n++)
            files.add("file:///" + folder(title, chapter, n + ".png").getAbsolutePath());
        return files;
    }

    /** The chapters' download states: 0 none, 1 chosen, 2 complete. */
    static List<Integer> states(MangaEntry manga) {
        List<Integer> states = new ArrayList<>();
        for (MangaEntry.ChapterEntry chapter : manga.chapters)
            states.add(chapter.status);
        return states;
    }

    /** Waits for a text that the row fills in from the background. */
    static void waitForText(View row, int id, String expected) {
        waitFor(expected, () -> expected.equals(text(row, id)));
    }

    static int icon(View button) {
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void downloadsTheChosenChaptersListsReadsAndDeletesThem() {
        synchronized (MangaStorage.class) { // the worker waits for the store meanwhile: the next title waits in the queue
            assertEquals(R.drawable.pause, icon(download(openDetail("Pengembara Bintang"), 2, 3).findViewById(R.id.btnDownload)));
            View waiting = download(openDetail("Akademi Sakura")).findViewById(R.id.btnDownload);
            assertEquals(R.drawable.queue, icon(waiting));
            waiting.performClick(); // paused before its turn
            assertEquals(R.drawable.download, icon(waiting));
        }
        assertEquals(Arrays.asList(0, 0, 2, 2), states(waitForDownload("Pengembara Bintang")));
        assertEquals(Arrays.asList("Chapter1", "Chapter2"), Arrays.asList(folder("Pengembara Bintang").list()));
        assertEquals(3, pageFiles("Pengembara Bintang", "Chapter 2").size());
        assertEquals(4, pageFiles("Pengembara Bintang", "Chapter 1").size());
        assertEquals(Arrays.asList(1), states(MangaStorage.loadManga("Akademi Sakura")));
        assertFalse(folder("Akademi Sakura").exists());

        // the downloads list: each title with its downloaded chapters and size; the paused one resumes from there
        openDrawerItem(2);
        ListView list = loadedList();
        assertEquals(Arrays.asList("Akademi Sakura", "Pengembara Bintang"), shownTitles(list));
        View row = row(list, 1);
        waitForText(row, R.id.txtDownload, "2/2");
        waitForText(row, R.id.txtStorage, FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(folder("Pengembara Bintang"))));
        waitForText(row(list, 0), R.id.txtDownload, "0/1");
        row(list, 0).findViewById(R.id.btnDownload).performClick();
        assertEquals(Arrays.asList(2), states(waitForDownload("Akademi Sakura")));
        assertEquals(3, pageFiles("Akademi Sakura", "Chapter 1").size());

        // opened from there, a downloaded chapter shows its pages and is read from the folder
        tapRow(list, 1);
        DetailActivity detail = startedDetail(main);
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        assertEquals("3/3", text(row(chapters, 2), R.id.txtDownload));
        ReaderTest.waitForPages(ReaderTest.openChapter(detail, 2), pageFiles("Pengembara Bintang", "Chapter 2"));

        // swipe-delete one chapter in the detail screen
        row(chapters, 2).findViewById(R.id.btnDelete).performClick();
        assertEquals(0, MangaStorage.loadManga("Pengembara Bintang").chapters.get(2).status);
        assertTrue(pageFiles("Pengembara Bintang", "Chapter 2").isEmpty());
        assertEquals(4, pageFiles("Pengembara Bintang", "Chapter 1").size());

        // mark the whole title read, then unread again
        row(list, 1).findViewById(R.id.btnRead).performClick();
        assertTrue(allRead(MangaStorage.loadManga("Pengembara Bintang"), true));
        row(list, 1).findViewById(R.id.btnRead).performClick();
        assertTrue(allRead(MangaStorage.loadManga("Pengembara Bintang"), false));

        // delete one title by its swipe button, then the other in edit mode
        row(list, 0).findViewById(R.id.btnDelete).performClick();
        assertEquals(Arrays.asList("Pengembara Bintang"), shownTitles(list));
        waitFor("the title's pages deleted", () -> pageFiles("Akademi Sakura", "Chapter 1").isEmpty());
        shadowOf(main).clickMenuItem(R.id.action_edit);
        tapRow(list, 0);
        shadowOf(main).clickMenuItem(R.id.action_ok);
        waitFor("the list emptied", () -> rows(list) == 0);
        assertTrue(AppSettings.getInstance(app).getStringList("DOWNLOAD").isEmpty());
        assertTrue(FileUtils.listFiles(new File(AppSettings.downloadDir), null, true).isEmpty());
    }

    static boolean allRead(MangaEntry manga, boolean read) {
        for (MangaEntry.ChapterEntry chapter : manga.chapters)
            if (chapter.read != read)
                return false;
        return true;
    }

    /** An interrupted download (a page that cannot be written) leaves the chapter incomplete until downloaded again. */
    @Test
    public void aPageThatFailsLeavesTheChapterIncompleteUntilDownloadedAgain() {
        startMain();
        File blocked = folder("Akademi Sakura", "Chapter 1", "2.png.part");
        assertTrue(blocked.mkdirs()); // the second page cannot be written, as on a failing card
        download(openDetail("Akademi Sakura"));
        MangaEntry stored = waitForDownload("Akademi Sakura");
        assertEquals(Arrays.asList(1), states(stored));
        assertEquals(2, stored.chapters.get(0).downloaded);

        openDrawerItem(2);
        ListView list = loadedList();
        View row = row(list, 0);
        waitForText(row, R.id.txtDownload, "0/1");
        waitForText(row, R.id.txtPercent, "66%");
        assertTrue(blocked.delete());
        row(list, 0).findViewById(R.id.btnDownload).performClick();
        assertEquals(Arrays.asList(2), states(waitForDownload("Akademi Sakura")));
        assertEquals(3, pageFiles("Akademi Sakura", "Chapter 1").size());
    }

    /** The list refreshes its rows every 20 s while it is shown: not after a load that ends while paused, again once resumed. */
    @Test
    public void theDownloadsListRefreshesOnlyWhileShown() {
        AppSettings.getInstance(app).putStringList("DOWNLOAD", new ArrayList<>(Arrays.asList("Akademi Sakura")));
        startMain();
        synchronized (MangaStorage.class) { // the load waits for the store until the screen is left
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
