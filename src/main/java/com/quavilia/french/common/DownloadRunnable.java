/*
 * The download worker of one title, run by the single-thread download queue in AppPrefs. It takes
 * the chapters chosen for download (status 1) oldest first, reads each chapter's page list from
 * its page on the site (as the reader does) and saves the pages as <downloadPath>/<localPath>.
 * The stored manga is updated after every page so that the screens show the progress; a chapter
 * whose pages are all saved gets status 2. cancel() stops it after the page in progress.
 */
package com.quavilia.french.common;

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

    DownloadRunnable(String title) {
        this.title = title;
    }

    void cancel() {
        cancelled = true;
    }

    boolean isRunning() {
        return !finished && !cancelled;
    }

    // The page list of a chapter page: the images of #all on the site itself, the #pages options
    // on another host; <title>/<chapter>/<n>.jpg names each page's file
    static List<MangaInfo.PageInfo> fetchPages(String title, MangaInfo.ChapterInfo chapter) throws Exception {
        Element body = Jsoup.connect(chapter.url).timeout(60 * 1000).get().body();
        List<String> urls = new ArrayList<>();
        if (!chapter.url.startsWith("https://www.mangakawaii.com") && !chapter.url.startsWith("http://www.mangakawaii.com")) {
            Element image = body.getElementById("image");
            String host = image.attr("src").replace(image.attr("data-img"), "");
            for (Element option : body.getElementById("pages").getElementsByTag("option"))
                if (!option.attr("data-img").contains("__Add__"))
                    urls.add(host + option.attr("data-img"));
        } else {
            for (Element img : body.getElementById("all").getElementsByTag("img")) {
                String src = img.attr("data-src").trim();
                urls.add(src.startsWith("http") ? src : "https://www.mangakawaii.com" + src);
            }
        }

        List<MangaInfo.PageInfo> pages = new ArrayList<>();
        for (String url : urls) {
            MangaInfo.PageInfo page = new MangaInfo.PageInfo();
            page.index = pages.size() + 1;
            page.localPath = AppPrefs.sanitizePath(title + "/" + chapter.name + "/" + page.index + ".jpg");
            page.imageUrl = url;
            pages.add(page);
        }
        return pages;
    }

    @Override
    public void run() {
        try {
            Set<String> attempted = new HashSet<>();
            while (!cancelled) {
                MangaInfo manga = MangaRepository.findManga(title);
                if (manga == null || AppPrefs.downloadPath.isEmpty())
                    break;

                MangaInfo.ChapterInfo next = null;
                for (int i = manga.chapters.size() - 1; i >= 0 && next == null; i--) {
                    MangaInfo.ChapterInfo chapter = manga.chapters.get(i);
                    if (chapter.status == 1 && !attempted.contains(chapter.url))
                        next = chapter;
                }
                if (next == null)
                    break;

                attempted.add(next.url);
                downloadChapter(next);
            }

            synchronized (MangaRepository.class) {
                MangaInfo manga = MangaRepository.findManga(title);
                if (!cancelled && manga != null) {
                    manga.downloading = false;
                    manga.storageSize = AppPrefs.getFolderSize(AppPrefs.downloadPath + "/" + title);
                    MangaRepository.saveManga(manga);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            finished = true;
            AppPrefs.onDownloadFinished(this);
        }
    }

    private void downloadChapter(MangaInfo.ChapterInfo chapter) {
        List<MangaInfo.PageInfo> pages = chapter.pages;
        try {
            if (pages.isEmpty()) {
                pages = fetchPages(title, chapter);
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

            File file = new File(AppPrefs.downloadPath, page.localPath);
            if (!file.isFile() || file.length() == 0) {
                try {
                    File part = new File(file.getPath() + ".part");
                    FileUtils.writeByteArrayToFile(part, AppPrefs.fetchBytes(page.imageUrl));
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
    private void saveProgress(String chapterUrl, List<MangaInfo.PageInfo> pages, int done) {
        synchronized (MangaRepository.class) {
            MangaInfo manga = MangaRepository.findManga(title);
            if (cancelled || manga == null)
                return;

            for (MangaInfo.ChapterInfo chapter : manga.chapters) {
                // a chapter that the user took off the downloads meanwhile stays as it is
                if (chapter.url.equals(chapterUrl) && chapter.status > 0) {
                    chapter.pages = pages;
                    chapter.downloadedPages = done;
                    if (done > 0 && done == pages.size())
                        chapter.status = 2;
                }
            }
            MangaRepository.saveManga(manga);
        }
    }
}
