/*
 * The download worker of one manga, run by the single-thread download queue in AppConfig. It takes the
 * chosen chapters (state 1) oldest first, reads each chapter's page list with AppConfig.fetchPages and
 * saves the pages as <storePath>/<title>/<chapter>/<n>.jpg, where the reader looks for them. The stored
 * manga is updated after every page so that the screens show the progress; a chapter whose pages are all
 * saved gets state 2. cancel() stops it after the page in progress.
 */
package com.quavilia.italian.common;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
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

    public boolean isDone() {
        return finished || cancelled;
    }

    @Override
    public void run() {
        try {
            Set<String> attempted = new HashSet<>();
            while (!cancelled) {
                MangaItem manga = MangaStore.getManga(title);
                if (manga == null)
                    break;

                MangaItem.ChapterInfo next = null;
                for (int i = manga.chapters.size() - 1; i >= 0; i--) {
                    MangaItem.ChapterInfo chapter = manga.chapters.get(i);
                    if (chapter.state == 1 && !attempted.contains(chapter.url)) {
                        next = chapter;
                        break;
                    }
                }
                if (next == null)
                    break;

                attempted.add(next.url);
                downloadChapter(next);
            }

            if (!cancelled) {
                synchronized (MangaStore.class) {
                    MangaItem manga = MangaStore.getManga(title);
                    if (manga != null) {
                        manga.downloaded = false;
                        manga.folderSize = AppConfig.getFolderSize(title);
                        MangaStore.saveManga(manga);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            finished = true;
            AppConfig.onDownloadFinished(this);
        }
    }

    private void downloadChapter(MangaItem.ChapterInfo chapter) {
        List<MangaItem.PageInfo> pages = chapter.pages;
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
        for (MangaItem.PageInfo page : pages) {
            if (cancelled)
                return;

            File file = new File(AppConfig.storePath, page.path);
            if (!file.exists() || file.length() == 0) {
                try {
                    byte[] data = AppConfig.fetchBytes(page.url);
                    file.getParentFile().mkdirs();
                    File temp = new File(file.getPath() + ".part");
                    FileOutputStream out = new FileOutputStream(temp);
                    try {
                        out.write(data);
                    } finally {
                        out.close();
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
    private void saveProgress(String chapterUrl, List<MangaItem.PageInfo> pages, int done) {
        synchronized (MangaStore.class) {
            if (cancelled)
                return;

            MangaItem manga = MangaStore.getManga(title);
            if (manga == null)
                return;

            for (MangaItem.ChapterInfo chapter : manga.chapters) {
                // a chapter that the user took off the download list meanwhile stays as it is
                if (chapter.url.equals(chapterUrl) && chapter.state > 0) {
                    chapter.pages = new ArrayList<>(pages);
                    chapter.totalPages = pages.size();
                    chapter.downloadedPages = done;
                    if (done > 0 && done == pages.size())
                        chapter.state = 2;
                }
            }
            MangaStore.saveManga(manga);
        }
    }
}
