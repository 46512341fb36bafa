/*
 * The download worker of one manga, run by the single-thread download queue in AppSettings. It takes
 * the chosen chapters (status 1) oldest first, reads each chapter's page list from the site as the
 * reader does (when the chapter has none yet) and saves the pages under AppSettings.storePath as
 * <name>/<chapter>/<n>.jpg. The stored manga is updated after every page so that the screens show
 * the progress; a chapter whose pages are all saved gets status 2. cancel() stops it after the page
 * in progress.
 */
package com.quavilia.thai.common;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DownloadRunnable implements Runnable {
    final String name;
    private volatile boolean cancelled = false;
    private volatile boolean finished = false;

    public DownloadRunnable(String name) {
        this.name = name;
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
                MangaItem manga = MangaStorage.getManga(name);
                if (manga == null || AppSettings.storePath.isEmpty())
                    break;

                MangaItem.Chapter next = null;
                for (int i = manga.chapters.size() - 1; i >= 0 && next == null; i--) {
                    MangaItem.Chapter chapter = manga.chapters.get(i);
                    if (chapter.status == 1 && attempted.add(chapter.url))
                        next = chapter;
                }
                if (next == null)
                    break;
                downloadChapter(manga, next);
            }

            if (!cancelled) {
                synchronized (MangaStorage.class) {
                    MangaItem manga = MangaStorage.getManga(name);
                    if (manga != null) {
                        manga.downloading = false;
                        File dir = new File(AppSettings.sanitizePath(AppSettings.storePath + "/" + name));
                        manga.storageSize = org.apache.commons.io.FileUtils.byteCountToDisplaySize(
                                dir.isDirectory() ? org.apache.commons.io.FileUtils.sizeOfDirectory(dir) : 0L);
                        MangaStorage.saveManga(manga);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            finished = true;
            AppSettings.onDownloadFinished(this);
        }
    }

    // The chapter's pages as its reader pages show them: each sub-page <url>/<i>/ (i = 1, 3, 5, ...)
    // holds page i in .prw and page i+1 as the last image of #sct_content
    static List<MangaItem.MangaPage> fetchPages(MangaItem manga, MangaItem.Chapter chapter) throws Exception {
        List<MangaItem.MangaPage> pages = new ArrayList<>();
        String url = chapter.url + (chapter.url.endsWith("/") ? "" : "/");
        int total = 1;
        for (int i = 1; i <= total; i += 2) {
            Document doc = Jsoup.connect(i == 1 ? chapter.url : url + i + "/").timeout(60000).get();
            total = doc.getElementsByClass("cbo_wpm_pag").first().getElementsByTag("option").size();
            pages.add(page(manga, chapter, i, doc.getElementsByClass("prw").first().getElementsByTag("img").first().attr("src")));
            if (i < total)
                pages.add(page(manga, chapter, i + 1, doc.getElementById("sct_content").getElementsByTag("img").last().attr("src")));
        }
        return pages;
    }

    private static MangaItem.MangaPage page(MangaItem manga, MangaItem.Chapter chapter, int index, String url) {
        MangaItem.MangaPage page = new MangaItem.MangaPage();
        page.path = AppSettings.sanitizePath(manga.name + "/" + chapter.name + "/" + index + ".jpg");
        page.url = url;
        page.index = index;
        return page;
    }

    private void downloadChapter(MangaItem manga, MangaItem.Chapter chapter) {
        List<MangaItem.MangaPage> pages = chapter.pages;
        try {
            if (pages.isEmpty()) {
                pages = fetchPages(manga, chapter);
                saveProgress(chapter.url, pages, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        int done = 0;
        for (MangaItem.MangaPage page : pages) {
            if (cancelled)
                return;
            File file = new File(AppSettings.storePath, page.path);
            if (!file.isFile() || file.length() == 0) {
                try {
                    byte[] data = AppSettings.fetchBytes(page.url, chapter.url);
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
    private void saveProgress(String chapterUrl, List<MangaItem.MangaPage> pages, int done) {
        synchronized (MangaStorage.class) {
            if (cancelled)
                return;
            MangaItem manga = MangaStorage.getManga(name);
            if (manga == null)
                return;
            for (MangaItem.Chapter chapter : manga.chapters) {
                // a chapter that was taken off the download meanwhile stays as it is
                if (chapter.url.equals(chapterUrl) && chapter.status > 0) {
                    chapter.pages = pages;
                    chapter.downloadedCount = done;
                    if (done > 0 && done == pages.size())
                        chapter.status = 2;
                }
            }
            MangaStorage.saveManga(manga);
        }
    }
}
