/*
 * One manga of the mangakawaii source: the list and detail data, its chapters (newest first) and,
 * per chapter, the reading and download state. Stored whole by MangaRepository and passed between
 * screens.
 */
package com.quavilia.french.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MangaInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title = "";
    public String url = "";
    public String coverUrl = "";
    public String firstChapter = "";
    public String genres = "";
    public String views = "";
    public String rating = "";
    public String summary = "";
    public String author = "";
    // the site's last update, "dd/MM/yy, HH:mm"
    public String lastUpdate = "";
    // size of the downloaded pages on the device, e.g. "12 KB"
    public String storageSize = "";
    public boolean isFavorite = false;
    public boolean isNew = false;
    public boolean downloading = false;
    public ArrayList<ChapterInfo> chapters = new ArrayList<>();

    // Two entries are the same manga when they link to the same detail page
    @Override
    public boolean equals(Object other) {
        return other instanceof MangaInfo && url.equals(((MangaInfo) other).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    public static class ChapterInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public String name = "";
        public String url = "";
        public boolean read = false;
        // 0 = not chosen for download, 1 = chosen, 2 = every page downloaded
        public int status = 0;
        public int downloadedPages = 0;
        public List<PageInfo> pages = new ArrayList<>();
    }

    public static class PageInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        // path of the downloaded page, relative to AppPrefs.downloadPath
        public String localPath = "";
        public String imageUrl = "";
        public int index;
    }
}
