/*
 * The download worker of one manga, run by the single-thread download queue in MangaUtils. It takes
 * the queued chapters (downloadState 1) oldest first, reads each chapter's page list (the stored
 * one, else MangaUtils.fetchPages) and saves the pages as <storagePath>/<title>/<chapter>/<n>.jpg.
 * The stored manga is updated after every page so that the screens show the progress; a chapter
 * whose pages are all saved gets state 2. cancel() stops it after the page in progress.
 */
package com.quavilia.english.common;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DownloadRunnable implements Runnable {
    final String title;
    private volatile boolean cancelled = false;
    private volatile boolean finished = false;

    public DownloadRunnable(String title) {
        this.title = title;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public void run() {
        try {
            Set<String> attempted = new HashSet<>();
            while (!cancelled) {
                MangaInfo manga = MangaStore.loadManga(title);
                if (manga == null || MangaUtils.storagePath == null || MangaUtils.storagePath.isEmpty())
                    break;
                MangaInfo.ChapterInfo next = null;
                for (int i = manga.chapters.size() - 1; i >= 0 && next == null; i--) {
                    MangaInfo.ChapterInfo chapter = manga.chapters.get(i);
                    if (chapter.downloadState == 1 && !attempted.contains(chapter.url))
                        next = chapter;
                }
                if (next == null)
                    break;
                attempted.add(next.url);
                downloadChapter(next);
            }
            if (!cancelled) {
                synchronized (MangaStore.class) {
                    MangaInfo manga = MangaStore.loadManga(title);
                    if (manga != null) {
                        manga.downloading = false;
                        manga.storageSize = MangaUtils.folderSize(MangaUtils.storagePath + "/" + title);
                        MangaStore.saveManga(manga);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            finished = true;
            MangaUtils.onDownloadFinished(this);
        }
    }

    private void downloadChapter(MangaInfo.ChapterInfo chapter) {
        List<MangaInfo.PageInfo> pages = chapter.pages;
        try {
            if (pages.isEmpty()) {
                pages = MangaUtils.fetchPages(title, chapter);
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
            File file = new File(MangaUtils.storagePath, page.fileName);
            if (!file.exists() || file.length() == 0) {
                try {
                    byte[] data = MangaUtils.fetchBytes(page.url, chapter.url);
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

    // Writes one chapter's progress into the stored manga, leaving the rest as it is stored
    private void saveProgress(String chapterUrl, List<MangaInfo.PageInfo> pages, int done) {
        synchronized (MangaStore.class) {
            if (cancelled)
                return;
            MangaInfo manga = MangaStore.loadManga(title);
            if (manga == null)
                return;
            for (MangaInfo.ChapterInfo chapter : manga.chapters) {
                // a chapter that the user took off the download list meanwhile stays as it is
                if (chapter.url.equals(chapterUrl) && chapter.downloadState > 0) {
                    chapter.pages = pages;
                    chapter.totalCount = pages.size();
                    chapter.downloadedCount = done;
                    if (done > 0 && done == pages.size())
                        chapter.downloadState = 2;
                }
            }
            MangaStore.saveManga(manga);
        }
    }
}
