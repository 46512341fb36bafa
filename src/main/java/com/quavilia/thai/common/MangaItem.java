/*
 * One manga of the niceoppai source: the list and detail data, its chapter list (newest first) and,
 * per chapter, the reading and download state. Stored whole by MangaStorage and passed between screens.
 */
package com.quavilia.thai.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MangaItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name = "";
    public String url = "";
    public String imageUrl = "";
    public String latestChapter = "";
    public String views = "";
    public String description = "";
    public String author = "";
    public String genres = "";
    public String status = "";
    // the site's last update, "MMM dd, yyyy"
    public String lastUpdate = "";
    public String storageSize = "";
    public boolean favorite = false;
    public boolean downloaded = false;
    public boolean downloading = false;
    public boolean isNew = false;
    public List<Chapter> chapters = new ArrayList<>();

    public static class Chapter implements Serializable {
        private static final long serialVersionUID = 1L;

        public String name = "";
        public String url = "";
        public boolean read = false;
        // 0 = not chosen for download, 1 = chosen, 2 = every page downloaded
        public int status = 0;
        public int downloadedCount = 0;
        public List<MangaPage> pages = new ArrayList<>();
    }

    public static class MangaPage implements Serializable {
        private static final long serialVersionUID = 1L;

        // path of the page file, relative to AppSettings.storePath
        public String path = "";
        public String url = "";
        public int index = 0;
    }
}
