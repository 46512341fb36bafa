/*
 * One manga of the mangaeden (Italian) source: the list and detail data, its chapter list and, per
 * chapter, the reading and download state. Stored whole by MangaStore and passed between screens.
 */
package com.quavilia.italian.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MangaItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title = "";
    public String url = "";
    public String description = "";
    public String latestChapter = "";
    public String latestChapterUrl = "";
    public String date = "";
    public String views = "";
    public String status = "";
    public String coverUrl = "";
    public String author = "";
    public String genres = "";
    // size of the download folder, as FileUtils.byteCountToDisplaySize gives it; "" while unknown
    public String folderSize = "";
    public boolean isFavorite = false;
    // the site has chapters that the user has not seen yet (set by MangaUpdateService, cleared by the detail screen)
    public boolean isNew = false;
    // chapters of this manga are chosen for download and the download is not paused
    public boolean downloaded = false;
    // index 0 is the newest chapter
    public ArrayList<ChapterInfo> chapters = new ArrayList<>();

    public static class ChapterInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public String name = "";
        public String url = "";
        public boolean read = false;
        // 0 = not chosen for download, 1 = chosen, 2 = every page saved
        public int state = 0;
        public int downloadedPages = 0;
        public int totalPages = 0;
        public List<PageInfo> pages = new ArrayList<>();

        // every page of the chapter is in the download folder
        public boolean isComplete() {
            return totalPages > 0 && downloadedPages >= totalPages;
        }
    }

    public static class PageInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        // "<manga name>/<chapter name>/<n>.jpg", relative to AppConfig.storePath
        public String path = "";
        public String url = "";
        public int index;
    }
}
