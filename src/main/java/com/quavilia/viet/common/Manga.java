/*
 * One manga of the blogtruyen (Vietnamese) source: the list and detail data, its chapter list
 * (index 0 the newest) and, per chapter, the reading and download state. Stored whole by
 * MangaStore and passed between screens.
 */
package com.quavilia.viet.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Manga implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title = "";
    public String url = "";
    public String id = "";
    public String description = "";
    public String chapter = "";
    public String author = "";
    public String genres = "";
    public String status = "";
    public String views = "";
    public String coverUrl = "";
    // last update on the site, "dd/MM/yyyy HH:mm"; null until the detail page was read
    public String updated;
    // display size of the download folder
    public String size = "";
    public String localPath = "";
    public boolean favorite = false;
    public boolean downloaded = false;
    public boolean isDownloading = false;
    // the site has chapters that the user has not seen yet
    public boolean isNew = false;
    // the chapter links of the detail page; empty until the details were read
    public ArrayList<String> pages = new ArrayList<>();
    public ArrayList<Chapter> chapters = new ArrayList<>();

    public static class Chapter implements Serializable {
        private static final long serialVersionUID = 1L;

        public String name = "";
        public String url = "";
        public boolean isRead = false;
        // chosen for download
        public boolean selected = false;
        public int downloadedPages = 0;
        public int totalPages = 0;
        public List<Page> pages = new ArrayList<>();
    }

    public static class Page implements Serializable {
        private static final long serialVersionUID = 1L;

        // path of the downloaded page, relative to AppConfig.downloadPath: <title>/<chapter>/<n>.jpg
        public String fileName = "";
        public String url = "";
    }
}
