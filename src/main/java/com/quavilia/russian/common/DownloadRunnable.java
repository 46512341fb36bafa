/*
 * The download worker of one manga, run by the single-thread download queue in AppConfig. It takes
 * the chosen chapters (downloadStatus 1) oldest first, reads each chapter's page list with
 * AppConfig.fetchPages and saves the pages as <downloadPath>/<name>/<chapter>/<N>.jpg. The stored
 * manga is updated after every page so that the screens show the progress; a chapter whose pages
 * are all saved gets status 2. cancel() stops it after the page in progress.
 */
package com.quavilia.russian.common;

import java.io.File;
import java.io.FileOutputStream;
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
            Set<String> attempted = new HashSet<>();
            while (!cancelled) {
                MangaInfo manga = MangaStorage.load(title);
                if (manga == null || AppConfig.downloadPath.isEmpty())
                    break;

                MangaInfo.ChapterInfo next = null;
                for (int i = manga.chapters.size() - 1; i >= 0 && next == null; i--) {
                    MangaInfo.ChapterInfo chapter = manga.chapters.get(i);
                    if (chapter.downloadStatus == 1 && !attempted.contains(chapter.url))
                        next = chapter;
                }
                if (next == null)
                    break;
                attempted.add(next.url);
                downloadChapter(next);
            }

            synchronized (MangaStorage.class) {
                MangaInfo manga = MangaStorage.load(title);
                if (manga != null && !cancelled) {
                    manga.isDownloaded = false;
                    manga.checksum = AppConfig.getFolderSize(AppConfig.downloadPath + "/" + title);
                    MangaStorage.save(manga);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AppConfig.onDownloadFinished(this);
        }
    }

    private void downloadChapter(MangaInfo.ChapterInfo chapter) {
        List<MangaInfo.PageInfo> pages = chapter.pages;
        try {
            if (pages.isEmpty()) {
                pages = AppConfig.fetchPages(title, chapter);
                saveProgress(chapter.url, pages, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        int done = 0;
        for (MangaInfo.PageInfo page : pages) {
            if (cancelled)
                return;
            File file = new File(AppConfig.downloadPath, page.path);
            if (!file.isFile() || file.length() == 0) {
                try {
                    byte[] data = AppConfig.fetchBytes(page.url, chapter.url);
                    file.getParentFile().mkdirs();
                    File temp = new File(file.getPath() + ".part");
                    try (FileOutputStream out = new FileOutputStream(temp)) {
                        out.write(data);
                    }
                    if (!temp.renameTo(file))
                        continue;
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }
            done++;
            saveProgress(chapter.url, pages, done);
        }
    }

    // Writes one chapter's download progress into the stored manga, leaving the rest as it is stored
    private void saveProgress(String chapterUrl, List<MangaInfo.PageInfo> pages, int done) {
        synchronized (MangaStorage.class) {
            MangaInfo manga = MangaStorage.load(title);
            if (manga == null || cancelled)
                return;
            for (MangaInfo.ChapterInfo chapter : manga.chapters) {
                // a chapter that the user took off the download list meanwhile stays as it is
                if (chapter.url.equals(chapterUrl) && chapter.downloadStatus > 0) {
                    chapter.pages = pages;
                    chapter.downloadedPages = done;
                    if (done > 0 && done == pages.size())
                        chapter.downloadStatus = 2;
                }
            }
            MangaStorage.save(manga);
        }
    }
}
