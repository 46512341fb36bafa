package com.quavilia.english;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.quavilia.english.activity.AddDownloadActivity;
import com.quavilia.english.activity.DetailActivity;
import com.quavilia.english.common.MangaInfo;
import com.quavilia.english.common.MangaStore;
import com.quavilia.english.common.MangaUtils;
import com.quavilia.manga_reader.R;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends EnTestBase {
    /** The detail screen's download button, the chapters ticked (the preselected unread ones when none are given), Download. */
    DetailActivity download(String title, int... chapters) {
        DetailActivity detail = openDetail(title);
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
                return !MangaStore.loadManga(title).downloading;
            }
        });
        return MangaStore.loadManga(title);
    }

    static File folder(String path) {
        return new File(MangaUtils.storagePath, MangaUtils.sanitizePath(path));
    }

    static List<String> pageFiles(String chapter) {
        List<String> files = new ArrayList<>();
        for (int n = 1; folder(chapter + "/" + n + ".jpg").isFile(); n++)
            files.add("file:///" + folder(chapter + "/" + n + ".jpg").getAbsolutePath());
        return files;
    }

    /** The chapters' download states: 0 none, 1 chosen, 2 complete. */
    static List<Integer> states(MangaInfo manga) {
        List<Integer> states = new ArrayList<>();
        for (MangaInfo.ChapterInfo chapter : manga.chapters)
            states.add(chapter.downloadState);
        return states;
    }

    static void waitForText(final View row, final int id, final String expected) {
        waitFor(expected, new Callable<Boolean>() {
            public Boolean call() {
                return text(row, id).equals(expected);
            }
        });
    }

    static boolean allRead(String title, boolean read) {
        for (MangaInfo.ChapterInfo chapter : MangaStore.loadManga(title).chapters)
            if (chapter.read != read)
                return false;
        return true;
    }

    @Test
    public void downloadsTheChosenChaptersListsReadsAndDeletesThem() {
        download("Starlight Voyager", 1, 2);
        assertEquals(Arrays.asList(0, 2, 2, 0), states(waitForDownload("Starlight Voyager")));
        download("Mecha Boy");
        download("Yokai Inn");
        waitForDownload("Mecha Boy");
        waitForDownload("Yokai Inn");
        assertEquals(2, pageFiles("Starlight Voyager/Chapter 3").size());
        assertEquals(3, pageFiles("Starlight Voyager/Chapter 2").size());

        // the downloads list: each title with its downloaded chapters and its size on the device
        openDrawerItem(2);
        final ListView list = loadedList();
        assertEquals(Arrays.asList("Yokai Inn", "Mecha Boy", "Starlight Voyager"), shownTitles(list));
        View row = row(list, 2);
        waitForText(row, R.id.txtDownload, "2/2");
        assertEquals(FileUtils.byteCountToDisplaySize(FileUtils.sizeOfDirectory(folder("Starlight Voyager"))),
                text(row, R.id.txtStorage));

        // mark the whole title read, then unread again
        row.findViewById(R.id.btnRead).performClick();
        assertTrue(allRead("Starlight Voyager", true));
        row.findViewById(R.id.btnRead).performClick();
        assertTrue(allRead("Starlight Voyager", false));

        // opened from there, a downloaded chapter shows its pages and is read from the folder
        tapRow(list, 2);
        DetailActivity detail = startedDetail();
        ListView chapters = (ListView) detail.findViewById(R.id.lstDetail);
        assertEquals("3/3", text(row(chapters, 2), R.id.txtDownload));
        ReaderTest.waitForPages(ReaderTest.openChapter(detail, 2), pageFiles("Starlight Voyager/Chapter 2"));

        // swipe-delete one chapter in the detail screen
        row(chapters, 1).findViewById(R.id.btnDelete).performClick();
        assertEquals(0, MangaStore.loadManga("Starlight Voyager").chapters.get(1).downloadState);
        assertTrue(pageFiles("Starlight Voyager/Chapter 3").isEmpty());
        assertEquals(3, pageFiles("Starlight Voyager/Chapter 2").size());

        // delete one title by its swipe button, then the two others in edit mode
        row(list, 1).findViewById(R.id.btnDelete).performClick();
        assertEquals(Arrays.asList("Yokai Inn", "Starlight Voyager"), shownTitles(list));
        shadowOf(main).clickMenuItem(R.id.action_edit);
        tapRow(list, 0);
        tapRow(list, 1);
        shadowOf(main).clickMenuItem(R.id.action_ok);
        waitFor("the list emptied and its files deleted", new Callable<Boolean>() {
            public Boolean call() {
                return rows(list) == 0 && FileUtils.listFiles(new File(MangaUtils.storagePath), null, true).isEmpty();
            }
        });
        assertTrue(MangaUtils.getSettings(app).getStringList("DOWNLOAD").isEmpty());
    }

    /** A page that cannot be saved leaves its chapter incomplete; from the downloads list a second title waits in the queue,
     *  a paused one stops where it is and resumes later. */
    @Test
    public void interruptedPausedAndQueuedDownloadsCompleteWhenResumed() {
        startMain();
        File[] blocked = {folder("Mecha Boy/Chapter 1/2.jpg.part"), folder("Cherry Blossom Academy/Chapter 1/2.jpg.part")};
        for (File part : blocked)
            assertTrue(part.mkdirs()); // the second page cannot be written, as on a failing card
        download("Mecha Boy");
        assertEquals(Arrays.asList(1), states(waitForDownload("Mecha Boy")));
        download("Cherry Blossom Academy");
        assertEquals(Arrays.asList(1), states(waitForDownload("Cherry Blossom Academy")));

        openDrawerItem(2);
        ListView list = loadedList();
        View cherry = row(list, 0), mecha = row(list, 1);
        waitForText(mecha, R.id.txtPercent, "75%");
        for (File part : blocked)
            assertTrue(part.delete());
        View mechaButton = mecha.findViewById(R.id.btnDownload), cherryButton = cherry.findViewById(R.id.btnDownload);
        synchronized (MangaStore.class) { // the worker waits for the store meanwhile
            mechaButton.performClick();
            assertEquals(1, mechaButton.getTag()); // running: pause
            cherryButton.performClick();
            assertEquals(2, cherryButton.getTag()); // queued
            mechaButton.performClick();
            assertEquals(0, mechaButton.getTag()); // paused
        }
        assertEquals(Arrays.asList(2), states(waitForDownload("Cherry Blossom Academy")));
        assertEquals(3, pageFiles("Cherry Blossom Academy/Chapter 1").size());
        assertEquals(Arrays.asList(1), states(MangaStore.loadManga("Mecha Boy")));

        mechaButton.performClick();
        assertEquals(Arrays.asList(2), states(waitForDownload("Mecha Boy")));
        assertEquals(4, pageFiles("Mecha Boy/Chapter 1").size());
    }

    /** Recreated after the process was gone, the screen has no manga to list: it closes instead of crashing on resume. */
    @Test
    public void addDownloadClosesWhenItsMangaIsGone() {
        AddDownloadActivity.mangaData = null;
        AddDownloadActivity add = Robolectric.buildActivity(AddDownloadActivity.class).create().get();
        assertTrue(add.isFinishing());
    }

    /** The list refreshes its rows every 20 s while it is shown: not after a load that ends while paused, again once resumed. */
    @Test
    public void theDownloadsListRefreshesOnlyWhileShown() {
        MangaUtils.getSettings(app).putStringList("DOWNLOAD", new ArrayList<>(Arrays.asList("Starlight Voyager")));
        startMain();
        synchronized (MangaStore.class) { // the load waits for the store until the screen is left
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
