/*
 * One manga of the komikid source: its list and detail data, its chapters (newest first, as the site lists
 * them) and, per chapter, the reading and download state. Stored whole by MangaStorage and handed between
 * the screens.
 */
package com.quavilia.indo.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MangaEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title = "";
    public String url = "";
    public String coverUrl = "";
    public String author = "";
    public String status = "";
    public String views = "";
    public String genres = "";
    public String description = "";
    // the site's update time, e.g. "2024-06-12 07:13:00"
    public String updated = "";
    // release date of the newest chapter, "dd MMM. yyyy"
    public String updateDate = "";
    public String storageSize = "";
    public boolean isFavorite = false;
    public boolean downloading = false;
    public boolean hasNew = false;
    public List<ChapterEntry> chapters = new ArrayList<>();

    public static class ChapterEntry implements Serializable {
        private static final long serialVersionUID = 1L;

        public String title = "";
        public String url = "";
        public boolean read = false;
        // 0 = not chosen for download, 1 = chosen, 2 = every page downloaded
        public int status = 0;
        // number of pages saved in the download folder
        public int downloaded = 0;
        public List<PageEntry> pages = new ArrayList<>();
    }

    public static class PageEntry implements Serializable {
        private static final long serialVersionUID = 1L;

        public String url = "";
        // file of the downloaded page, relative to AppSettings.downloadDir
        public String path = "";
    }
}
