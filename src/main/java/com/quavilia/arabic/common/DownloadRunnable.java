/*
 * The download worker of one manga, run by the single-thread download queue in AppPrefs. It takes
 * the chosen chapters (downloadState 1) oldest first, reads each chapter's page list from its
 * chapter page as the reader does, and saves the pages as <storePath>/<manga>/<chapter>/<n>.jpg.
 * The stored manga is updated after every page so that the screens show the progress; a chapter
 * whose pages are all saved gets state 2. cancel() stops it after the page in progress.
 */
package com.quavilia.arabic.common;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DownloadRunnable implements Runnable {
    final String name;
    private volatile boolean cancelled = false;
    private volatile boolean finished = false;

    public DownloadRunnable(String name) {
        this.name = name;
    }

    // A favourite is refreshed from the site when it is stored with its link and no download of it
    // is queued or running, since the download worker writes the same stored manga.
    public static boolean shouldUpdate(String title) {
        MangaItem manga = MangaStorage.load(title);
        return manga != null && !manga.link.isEmpty() && !AppPrefs.isQueued(title) && !AppPrefs.isRunning(title);
    }

    public void cancel() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }

    boolean isFinished() {
        return finished;
    }

    @Override
    public void run() {
        try {
            Set<String> attempted = new HashSet<>();
            while (!cancelled) {
                MangaItem manga = MangaStorage.load(name);
                if (manga == null || AppPrefs.storePath.isEmpty())
                    break;

                MangaItem.ChapterInfo next = null;
                for (int i = manga.chapters.size() - 1; i >= 0 && next == null; i--) {
                    MangaItem.ChapterInfo chapter = manga.chapters.get(i);
                    if (chapter.downloadState == 1 && !attempted.contains(chapter.url))
                        next = chapter;
                }
                if (next == null)
                    break;
                attempted.add(next.url);
                downloadChapter(next);
            }

            synchronized (MangaStorage.class) {
                MangaItem manga = MangaStorage.load(name);
                if (manga != null && !cancelled) {
                    manga.isDownloading = false;
                    manga.sizeText = AppPrefs.getFolderSize(AppPrefs.storePath + "/" + name);
                    MangaStorage.updateManga(manga);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            finished = true;
            AppPrefs.onDownloadFinished(this);
        }
    }

    // The chapter's pages: the page count from the chapter page's pagination and the page images
    // numbered like its first one (001.jpg, 002.jpg ...)
    static List<MangaItem.PageInfo> fetchPages(String mangaName, MangaItem.ChapterInfo chapter) throws Exception {
        Element body = Jsoup.connect(chapter.url).timeout(30000).get().body();
        String count = body.getElementsByClass("showchapterpagination").first().getElementsByTag("a").last().text();
        String first = body.getElementById("showchaptercontainer").getElementsByTag("img").first().attr("src");
        String prefix = first.substring(0, first.lastIndexOf("/") + 1);
        String ext = first.substring(first.lastIndexOf("."));
        int digits = first.length() - prefix.length() - ext.length();

        List<MangaItem.PageInfo> pages = new ArrayList<>();
        for (int i = 1; i <= Integer.parseInt(count.replaceFirst("^0", "")); i++) {
            MangaItem.PageInfo page = new MangaItem.PageInfo();
            page.url = prefix + String.format(Locale.US, "%0" + digits + "d", i) + ext;
            page.localPath = AppPrefs.sanitize(mangaName + "/" + chapter.name + "/" + i + ".jpg");
            pages.add(page);
        }
        return pages;
    }

    private void downloadChapter(MangaItem.ChapterInfo chapter) {
        List<MangaItem.PageInfo> pages = chapter.pages;
        try {
            if (pages.isEmpty()) {
                pages = fetchPages(name, chapter);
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

            File file = new File(AppPrefs.storePath, page.localPath);
            if (!file.isFile() || file.length() == 0) {
                File temp = new File(file.getPath() + ".part");
                try {
                    byte[] data = AppPrefs.fetchBytes(page.url);
                    file.getParentFile().mkdirs();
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
            saveProgress(chapter.url, pages, ++done);
        }
    }

    // Writes one chapter's download progress into the stored manga, leaving the rest as it is stored
    private void saveProgress(String chapterUrl, List<MangaItem.PageInfo> pages, int done) {
        synchronized (MangaStorage.class) {
            MangaItem manga = MangaStorage.load(name);
            if (cancelled || manga == null)
                return;

            for (MangaItem.ChapterInfo chapter : manga.chapters) {
                // a chapter that was taken off the download list meanwhile stays as it is
                if (chapter.url.equals(chapterUrl) && chapter.downloadState > 0) {
                    chapter.pages = pages;
                    chapter.totalCount = pages.size();
                    chapter.downloadedCount = done;
                    if (done > 0 && done == pages.size())
                        chapter.downloadState = 2;
                }
            }
            MangaStorage.updateManga(manga);
        }
    }
}
