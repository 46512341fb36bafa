/*
 * The download worker of one manga, run by the single-thread download queue in AppConfig. It takes
 * the chosen chapters that are not complete, oldest first, reads each one's page list from the
 * mobile site (as ChapterActivity does) and saves the pages as <downloadPath>/<title>/<chapter>/<n>.jpg.
 * The stored manga is updated after every page so that the screens show the progress. cancel()
 * stops it after the page in progress.
 */
package com.quavilia.viet.common;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.File;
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

    boolean isRunning() {
        return !cancelled && !finished;
    }

    // The page images of a chapter, as its mobile page lists them
    static List<Manga.Page> fetchPages(String title, Manga.Chapter chapter) throws Exception {
        String url = chapter.url.replace("http://blogtruyen.com/", "http://m.blogtruyen.com/");
        List<Manga.Page> pages = new ArrayList<>();
        for (Element img : Jsoup.connect(url).timeout(60000).get().body().getElementsByClass("content").first().getElementsByTag("img")) {
            String src = img.attr("src");
            if (src.lastIndexOf("http") > 0) {
                src = src.substring(src.lastIndexOf("http"));
                if (src.contains("blogspot.com"))
                    src = "http://1.bp.blogspot.com" + src.substring(src.indexOf("/", 8));
            }
            src = src.replaceAll("/h120/", "/");
            if (!src.contains("imgur.com") && src.contains("blogspot.com"))
                src = (src.indexOf("?") > 0 ? src.substring(0, src.indexOf("?")) : src) + "?imgmax=0";
            Manga.Page page = new Manga.Page();
            page.fileName = AppConfig.sanitizePath(title + "/" + chapter.name + "/" + (pages.size() + 1) + ".jpg");
            page.url = src.replaceAll("https://", "http://");
            pages.add(page);
        }
        return pages;
    }

    @Override
    public void run() {
        try {
            Set<String> attempted = new HashSet<>();
            while (!cancelled) {
                Manga manga = MangaStore.getManga(title);
                if (manga == null || AppConfig.downloadPath.isEmpty())
                    break;
                Manga.Chapter next = null;
                for (int i = manga.chapters.size() - 1; i >= 0 && next == null; i--) {
                    Manga.Chapter chapter = manga.chapters.get(i);
                    boolean complete = chapter.totalPages > 0 && chapter.downloadedPages == chapter.totalPages;
                    if (chapter.selected && !complete && attempted.add(chapter.url))
                        next = chapter;
                }
                if (next == null)
                    break;
                downloadChapter(next);
            }
            if (!cancelled) {
                synchronized (MangaStore.class) {
                    Manga manga = MangaStore.getManga(title);
                    if (manga != null) {
                        manga.isDownloading = false;
                        manga.downloaded = true;
                        manga.localPath = AppConfig.sanitizePath(AppConfig.downloadPath + "/" + title);
                        manga.size = AppConfig.getFolderSize(manga.localPath);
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

    private void downloadChapter(Manga.Chapter chapter) {
        List<Manga.Page> pages = chapter.pages;
        try {
            if (pages.isEmpty())
                pages = fetchPages(title, chapter);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        saveProgress(chapter.url, pages, 0);
        int done = 0;
        for (Manga.Page page : pages) {
            if (cancelled)
                return;
            File file = new File(AppConfig.downloadPath, page.fileName);
            if (!file.isFile() || file.length() == 0) {
                try {
                    File temp = new File(file.getPath() + ".part");
                    FileUtils.writeByteArrayToFile(temp, AppConfig.fetchBytes(page.url));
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
    private void saveProgress(String chapterUrl, List<Manga.Page> pages, int done) {
        synchronized (MangaStore.class) {
            Manga manga = MangaStore.getManga(title);
            if (cancelled || manga == null)
                return;
            for (Manga.Chapter chapter : manga.chapters) {
                if (chapter.url.equals(chapterUrl) && chapter.selected) {
                    chapter.pages = pages;
                    chapter.totalPages = pages.size();
                    chapter.downloadedPages = done;
                }
            }
            MangaStore.saveManga(manga);
        }
    }
}
