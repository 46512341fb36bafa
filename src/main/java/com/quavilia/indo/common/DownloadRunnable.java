/*
 * The download worker of one manga, run by AppSettings' single-thread download queue. It takes the chosen
 * chapters (status 1) oldest first, reads each one's page list from the site and saves the pages under
 * AppSettings.downloadDir as <title>/<chapter>/<n>.png. The stored manga is updated after every page so that
 * the screens show the progress; a chapter whose pages are all saved gets status 2. cancel() stops it after
 * the page in progress.
 */
package com.quavilia.indo.common;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DownloadRunnable implements Runnable {
    final String title;
    private volatile boolean cancelled = false;

    public DownloadRunnable(String title) {
        this.title = title;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void run() {
        try {
            Set<String> tried = new HashSet<>();
            while (!cancelled) {
                MangaEntry manga = MangaStorage.loadManga(title);
                if (manga == null)
                    break;
                MangaEntry.ChapterEntry next = null;
                for (int i = manga.chapters.size() - 1; i >= 0 && next == null; i--) {
                    MangaEntry.ChapterEntry chapter = manga.chapters.get(i);
                    if (chapter.status == 1 && !tried.contains(chapter.url))
                        next = chapter;
                }
                if (next == null)
                    break;
                tried.add(next.url);
                downloadChapter(next);
            }
            synchronized (MangaStorage.class) {
                MangaEntry manga = MangaStorage.loadManga(title);
                if (!cancelled && manga != null) {
                    manga.downloading = false;
                    manga.storageSize = AppSettings.folderSize(AppSettings.downloadDir + "/" + title);
                    MangaStorage.saveManga(manga);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AppSettings.onFinished(this);
        }
    }

    private void downloadChapter(MangaEntry.ChapterEntry chapter) {
        List<MangaEntry.PageEntry> pages = chapter.pages;
        try {
            if (pages.isEmpty())
                pages = AppSettings.fetchPages(title, chapter);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        int done = 0;
        saveProgress(chapter.url, pages, done);
        for (MangaEntry.PageEntry page : pages) {
            if (cancelled)
                return;
            File file = new File(AppSettings.downloadDir, page.path);
            if (!file.isFile() || file.length() == 0) {
                try {
                    File part = new File(file.getPath() + ".part");
                    FileUtils.writeByteArrayToFile(part, AppSettings.fetchBytes(page.url));
                    if (!part.renameTo(file))
                        continue;
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }
            saveProgress(chapter.url, pages, ++done);
        }
    }

    // Writes one chapter's progress into the stored manga, leaving the rest as it is stored
    private void saveProgress(String chapterUrl, List<MangaEntry.PageEntry> pages, int done) {
        synchronized (MangaStorage.class) {
            MangaEntry manga = MangaStorage.loadManga(title);
            if (cancelled || manga == null)
                return;
            for (MangaEntry.ChapterEntry chapter : manga.chapters) {
                // a chapter that was taken off the download meanwhile stays as it is
                if (chapter.url.equals(chapterUrl) && chapter.status > 0) {
                    chapter.pages = pages;
                    chapter.downloaded = done;
                    if (done > 0 && done == pages.size())
                        chapter.status = 2;
                }
            }
            MangaStorage.saveManga(manga);
        }
    }
}
