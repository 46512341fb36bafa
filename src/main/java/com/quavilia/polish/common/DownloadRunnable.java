/*
 * The download worker of one manga, run by the single-thread download queue in AppConfig. It takes
 * the chosen chapters (downloadState 1) oldest first, reads each chapter's page list from its page
 * on the site and saves the pages as <downloadPath>/<title>/<chapter>/<n>.jpg. The stored manga is
 * updated after every page so that the screens show the progress; a chapter whose pages are all
 * saved gets state 2. cancel() stops it after the page in progress.
 */
package com.quavilia.polish.common;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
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

    @Override
    public void run() {
        try {
            Set<String> attempted = new HashSet<>();
            while (!cancelled) {
                Manga manga = MangaRepository.getManga(title);
                if (manga == null || AppConfig.downloadPath.isEmpty())
                    break;

                Manga.Chapter next = null;
                for (int i = manga.chapters.size() - 1; i >= 0 && next == null; i--) {
                    Manga.Chapter chapter = manga.chapters.get(i);
                    if (chapter.downloadState == 1 && attempted.add(chapter.url))
                        next = chapter;
                }
                if (next == null)
                    break;
                downloadChapter(next);
            }

            synchronized (MangaRepository.class) {
                Manga manga = MangaRepository.getManga(title);
                if (!cancelled && manga != null) {
                    manga.downloading = false;
                    manga.isDownloaded = true;
                    manga.storageSize = AppConfig.folderSize(AppConfig.downloadPath + "/" + title);
                    MangaRepository.saveManga(manga);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AppConfig.onDownloadFinished(this);
        }
    }

    private void downloadChapter(Manga.Chapter chapter) {
        List<Manga.Page> pages = chapter.pages;
        if (pages.isEmpty()) {
            try {
                pages = new ArrayList<>();
                Element body = Jsoup.connect(chapter.url).cookie("read_type", "1").timeout(60000).get().body();
                for (Element img : body.select(".swiper-container img")) {
                    Manga.Page page = new Manga.Page();
                    page.index = pages.size() + 1;
                    page.url = img.attr("abs:src");
                    page.path = (title + "/" + chapter.title + "/" + page.index + ".jpg").replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                    pages.add(page);
                }
                saveProgress(chapter.url, pages, 0);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }

        int done = 0;
        for (Manga.Page page : pages) {
            if (cancelled)
                return;
            File file = new File(AppConfig.downloadPath, page.path);
            if (!file.isFile() || file.length() == 0) {
                try {
                    byte[] data = AppConfig.fetchBytes(page.url);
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
            saveProgress(chapter.url, pages, ++done);
        }
    }

    // Writes one chapter's download progress into the stored manga, leaving the rest as it is stored
    private void saveProgress(String chapterUrl, List<Manga.Page> pages, int done) {
        synchronized (MangaRepository.class) {
            Manga manga = MangaRepository.getManga(title);
            if (cancelled || manga == null)
                return;
            for (Manga.Chapter chapter : manga.chapters) {
                // a chapter that the user took off the download list meanwhile stays as it is
                if (chapter.url.equals(chapterUrl) && chapter.downloadState > 0) {
                    chapter.pages = pages;
                    chapter.downloadedCount = done;
                    if (done > 0 && done == pages.size())
                        chapter.downloadState = 2;
                }
            }
            MangaRepository.saveManga(manga);
        }
    }
}
