/*
 * One manga of the manga-skan.pl source: the list and detail data, its chapter list (newest first)
 * and, per chapter, the reading and download state. Stored whole by MangaRepository and passed
 * between screens.
 */
package com.quavilia.polish.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Manga implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title = "";
    public String url = "";
    public String coverUrl = "";
    public String latestChapter = "";
    public String releaseDate = "";
    public String views = "";
    public String slug = "";
    public String description = "";
    public String author = "";
    public String genres = "";
    public String status = "";
    // update time of the detail page, "dd/MM/yy, HH:mm"
    public String lastUpdate = "";
    // the detail page's info block; empty until the details were read
    public String info = "";
    public String storageSize = "";
    public boolean isFavorite = false;
    public boolean isDownloaded = false;
    public boolean downloading = false;
    // the site has chapters that the user has not seen yet
    public boolean isNew = false;
    public List<Chapter> chapters = new ArrayList<>();

    public static class Chapter implements Serializable {
        private static final long serialVersionUID = 1L;

        public String title = "";
        public String url = "";
        public boolean read = false;
        // 0 = not chosen, 1 = chosen for download, 2 = every page downloaded
        public int downloadState = 0;
        public int downloadedCount = 0;
        public List<Page> pages = new ArrayList<>();
    }

    public static class Page implements Serializable {
        private static final long serialVersionUID = 1L;

        // "<title>/<chapter>/<index>.jpg", relative to AppConfig.downloadPath
        public String path = "";
        public String url = "";
        public int index = 0;
    }
}
