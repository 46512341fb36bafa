/*
 * One manga of the puzzmos (Turkish) source: the list and detail data, its chapter list (index 0 is
 * the newest chapter) and, per chapter, the reading and download state. Stored whole by
 * MangaStorage and passed between screens.
 */
package com.quavilia.turkish.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Manga implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title = "";
    public String url = "";
    public String imageUrl = "";
    public String author = "";
    public String summary = "";
    public String views = "";
    public String slug = "";
    public String description = "";
    public String genres = "";
    public String status = "";
    // "dd.MM.yyyy, HH:mm"
    public String updateDate = "";
    public String lastReadChapter = "";
    // display size of the download folder, e.g. "12 MB"
    public String storageSize = "";
    // the site's cookie that asks for all pages of a chapter at once
    public String cookieName = "";
    public boolean favorite = false;
    public boolean downloaded = false;
    public boolean downloading = false;
    public boolean hasNew = false;
    // the chapter links of the detail page; empty until the details are loaded
    public ArrayList<String> chapterLinks = new ArrayList<>();
    public ArrayList<ChapterInfo> chapters = new ArrayList<>();

    public static class ChapterInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public String name = "";
        public String url = "";
        public boolean read = false;
        public List<PageInfo> pages = new ArrayList<>();
        // pages saved in the download folder, of totalPages; totalPages > 0 marks a chapter chosen for download
        public int downloadedCount = 0;
        public int totalPages = 0;
    }

    public static class PageInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public String url = "";
        // path of the page in the download folder, "<title>/<chapter>/<n>.jpg" sanitised
        public String path = "";
        public int index = 0;
    }
}
