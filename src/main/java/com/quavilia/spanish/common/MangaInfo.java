/*
 * One manga of the tumangaonline (Spanish) source: the list data from the site's API, its chapter
 * list (index 0 is the newest chapter) and, per chapter, the reading and download state. Stored
 * whole by MangaStorage under its title and passed between screens.
 */
package com.quavilia.spanish.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MangaInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    // the site's numeric id
    public String id = "";
    public String title = "";
    // the chapter list of the API, page 1
    public String url = "";
    public String author = "";
    public String synopsis = "";
    public String genres = "";
    public String rating = "";
    public String imageUrl = "";
    public String views = "";
    public String demographic = "";
    // upload time of the newest chapter, "yyyy-MM-dd HH:mm:ss"
    public String lastUpdate = "";
    // display size of the download folder, e.g. "12 KB"
    public String cacheSignature = "";
    public boolean favorite = false;
    // some chapters are chosen for download and not all are saved yet
    public boolean downloaded = false;
    // the update service found chapters that were not stored before
    public boolean hasNew = false;
    public List<ChapterEntry> chapters = new ArrayList<>();

    public static class ChapterEntry implements Serializable {
        private static final long serialVersionUID = 1L;

        public String title = "";
        public String url = "";
        public boolean read = false;
        // pages saved in the download folder, of totalPages; totalPages > 0 marks a chapter chosen for download
        public int downloadedPages = 0;
        public int totalPages = 0;
        public List<PageInfo> pages = new ArrayList<>();
    }

    public static class PageInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public String url = "";
        // path of the page in the download folder, "<title>/<chapter>/<n>.jpg" sanitised
        public String path = "";
        // 1-based
        public int index = 0;
    }
}
