/*
 * The download worker of one title, run by the single-thread download queue in MangaUtils. It takes the
 * chapters chosen for download that are not complete, oldest first, reads each chapter's page list from
 * its page on the site (as the reader does) and saves the pages in the download folder. The stored manga
 * is updated after every page so that the screens show the progress. cancel() stops it after the page
 * in progress; a page that cannot be saved leaves its chapter incomplete.
 */
package com.quavilia.brasil.common;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DownloadRunnable implements Runnable {
    final String title;
    private volatile boolean cancelled = false;
    private volatile boolean finished = false;

    DownloadRunnable(String title) {
        this.title = title;
    }

    void cancel() {
        cancelled = true;
    }

    boolean isRunning() {
        return !finished && !cancelled;
    }

    @Override
    public void run() {
        try {
            Set<String> attempted = new HashSet<>();
            while (!cancelled) {
                Manga manga = MangaRepository.getManga(title);
                if (manga == null || MangaUtils.downloadPath.isEmpty())
                    break;

                Manga.Chapter next = null;
                for (int i = manga.chapters.size() - 1; i >= 0 && next == null; i--) {
                    Manga.Chapter chapter = manga.chapters.get(i);
                    if (chapter.selected && !chapter.isComplete() && !attempted.contains(chapter.url))
                        next = chapter;
                }
                if (next == null)
                    break;

                attempted.add(next.url);
                downloadChapter(next);
            }

            synchronized (MangaRepository.class) {
                Manga manga = MangaRepository.getManga(title);
                if (!cancelled && manga != null) {
                    manga.downloaded = false;
                    manga.downloadStatus = MangaUtils.getFolderSize(MangaUtils.downloadPath + "/" + title);
                    MangaRepository.saveManga(manga);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            finished = true;
            MangaUtils.onDownloadFinished(this);
        }
    }

    private void downloadChapter(Manga.Chapter chapter) {
        List<String> pages = chapter.pageFiles;
        try {
            if (pages.isEmpty()) {
                pages = MangaUtils.fetchPages(chapter.url);
                saveProgress(chapter.url, pages, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        int done = 0;
        for (int i = 0; i < pages.size(); i++) {
            if (cancelled)
                return;
            File file = MangaUtils.pageFile(title, chapter.name, i + 1);
            if (!file.isFile() || file.length() == 0) {
                try {
                    File part = new File(file.getPath() + ".part");
                    FileUtils.writeByteArrayToFile(part, MangaUtils.fetchBytes(pages.get(i)));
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
    private void saveProgress(String chapterUrl, List<String> pages, int done) {
        synchronized (MangaRepository.class) {
            Manga manga = MangaRepository.getManga(title);
            if (cancelled || manga == null)
                return;
            for (Manga.Chapter chapter : manga.chapters) {
                // a chapter that the user took off the downloads meanwhile stays as it is
                if (chapter.url.equals(chapterUrl) && chapter.selected) {
                    chapter.pageFiles = pages;
                    chapter.totalPages = pages.size();
                    chapter.downloadedPages = done;
                }
            }
            MangaRepository.saveManga(manga);
        }
    }
}
