/*
 * One manga of the ninemanga (German) source: the list and detail data, its chapter list (newest
 * first) and, per chapter, the reading and download state. Stored whole by MangaStorage and passed
 * between screens.
 */
package com.quavilia.german.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MangaInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title = "";
    public String url = "";
    public String altUrl = "";
    public String description = "";
    public String extraInfo = "";
    public String author = "";
    public String genres = "";
    public String status = "";
    public String views = "";
    public String coverUrl = "";
    public String latestChapter = "";
    public String latestChapterUrl = "";
    // the date of the site's list row, "MMM dd, yyyy"
    public String updated = "";
    // the date of the newest chapter on the detail page
    public String lastUpdate = "";
    public String storageSize = "";
    public boolean isFavorite = false;
    public boolean isNew = false;
    public boolean downloading = false;
    public List<ChapterInfo> chapters = new ArrayList<>();

    // Two entries are the same manga when they link to the same detail page
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        return other instanceof MangaInfo && !url.isEmpty() && url.equals(((MangaInfo) other).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    public static class ChapterInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public String title = "";
        public String url = "";
        public boolean read = false;
        public boolean selected = false;
        // 0 = not chosen, 1 = chosen for download, 2 = every page downloaded
        public int downloadStatus = 0;
        public int downloadedPages = 0;
        public int totalPages = 0;
        public List<PageInfo> pages = new ArrayList<>();
    }

    public static class PageInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public String imageUrl = "";
        // path of the downloaded page, relative to AppStorage.storePath
        public String fileName = "";
        public int index = 0;
    }
}
