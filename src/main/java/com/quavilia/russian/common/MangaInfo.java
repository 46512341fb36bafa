/*
 * One manga of the readmanga source: the list and detail data, its chapter list (newest first) and,
 * per chapter, the reading and download state. Stored whole by MangaStorage and passed between screens.
 */
package com.quavilia.russian.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MangaInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title = "";
    public String url = "";
    public String author = "";
    public String authorUrl = "";
    public String description = "";
    public String summary = "";
    public String genres = "";
    public String lastChapter = "";
    // date of the newest chapter, "MMM dd, yyyy"
    public String updateDate = "";
    public String imageUrl = "";
    public String views = "";
    // display size of the manga's download folder
    public String checksum = "";
    public boolean isFavorite = false;
    // true while chapters of the manga wait for the download worker or are being downloaded
    public boolean isDownloaded = false;
    // the site has chapters that the user has not opened yet
    public boolean hasUpdate = false;
    public ArrayList<ChapterInfo> chapters = new ArrayList<>();

    public static class ChapterInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public String name = "";
        public String url = "";
        public boolean read = false;
        public int downloadedPages = 0;
        // 0 = not chosen for download, 1 = chosen, 2 = every page downloaded
        public int downloadStatus = 0;
        public List<PageInfo> pages = new ArrayList<>();
    }

    public static class PageInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public String url = "";
        // path of the downloaded page, relative to AppConfig.downloadPath: "name/chapter/N.jpg"
        public String path = "";
        public int index = 0;
    }
}
