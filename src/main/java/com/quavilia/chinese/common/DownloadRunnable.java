/*
 * The download worker of one manga, run by the single-thread download queue in AppPrefs. It takes
 * the queued chapters (downloadState 1) oldest first, reads each chapter's page list with
 * PageLoader.fetchPages and saves the pages as <downloadPath>/<title>/<chapter>/<n>.png. The stored
 * manga is updated after every page so that the screens show the progress; a chapter whose pages
 * are all saved gets state 2. cancel() stops it after the page in progress.
 */
package com.quavilia.chinese.common;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class DownloadRunnable implements Runnable {
    final String title;
    private volatile boolean cancelled = false;
    private volatile boolean finished = false;

    public DownloadRunnable(String title) {
        this.title = title;
    }

    // A favorite is refreshed from the site when it is stored with its link and no download of it
    // is queued or running, since the download worker writes the same stored manga.
    public static boolean needsUpdate(String title) {
        MangaInfo manga = MangaStore.findManga(title);
        return manga != null && !manga.url.isEmpty() && !AppPrefs.isQueued(title) && !AppPrefs.isDownloading(title);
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
                MangaInfo manga = MangaStore.findManga(title);
                if (manga == null || AppPrefs.downloadPath == null || AppPrefs.downloadPath.isEmpty())
                    break;

                MangaInfo.Chapter next = null;
                for (int i = manga.chapters.size() - 1; i >= 0; i--) {
                    MangaInfo.Chapter chapter = manga.chapters.get(i);
                    if (chapter.downloadState == 1 && !attempted.contains(chapter.url)) {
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
                    MangaInfo manga = MangaStore.findManga(title);
                    if (manga != null) {
                        manga.downloading = false;
                        manga.storageSize = AppPrefs.getFolderSize(AppPrefs.downloadPath + "/" + title);
                        MangaStore.saveManga(manga);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            finished = true;
            AppPrefs.onDownloadFinished(this);
        }
    }

    private void downloadChapter(MangaInfo.Chapter chapter) {
        ArrayList<MangaInfo.MangaPage> pages = chapter.pages;
        try {
            if (pages.isEmpty()) {
                pages = PageLoader.fetchPages(title, chapter);
                saveProgress(chapter.url, pages, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        int done = 0;
        for (MangaInfo.MangaPage page : pages) {
            if (cancelled)
                return;

            File file = new File(AppPrefs.downloadPath, page.fileName);
            if (!file.exists() || file.length() == 0) {
                try {
                    byte[] data = AppPrefs.fetchBytes(page.url, chapter.url);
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

    // Writes one chapter's download progress into the stored manga, leaving the rest as it is stored
    private void saveProgress(String chapterUrl, ArrayList<MangaInfo.MangaPage> pages, int done) {
        synchronized (MangaStore.class) {
            if (cancelled)
                return;

            MangaInfo manga = MangaStore.findManga(title);
            if (manga == null)
                return;

            for (MangaInfo.Chapter chapter : manga.chapters) {
                // a chapter that the user took off the download list meanwhile stays as it is
                if (chapter.url.equals(chapterUrl) && chapter.downloadState > 0) {
                    chapter.pages = pages;
                    chapter.downloadTotal = pages.size();
                    chapter.downloadedPages = done;
                    if (done > 0 && done == pages.size())
                        chapter.downloadState = 2;
                }
            }
            MangaStore.saveManga(manga);
        }
    }
}
