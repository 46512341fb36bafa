/*
 * One manga of the mangafox source: the list and detail data, its chapter list (newest first) and,
 * per chapter, the reading and download state and the page list. Stored whole by MangaStore and
 * passed between screens.
 */
package com.quavilia.english.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MangaInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title = "";
    public String url = "";
    public String coverUrl = "";
    public String description = "";
    // the list's chapter text (the title attribute of the first .info element)
    public String chapterCount = "";
    public String rating = "";
    public String latestChapter = "";
    public String latestChapterUrl = "";
    public String status = "";
    public String author = "";
    public String genres = "";
    // "MMM dd, yyyy"
    public String lastUpdate = "";
    public String storageSize = "";
    public boolean isFavorite = false;
    public boolean isNew = false;
    public boolean downloading = false;
    public List<ChapterInfo> chapters = new ArrayList<>();

    // Two entries are the same manga when they link to the same detail page
    @Override
    public boolean equals(Object other) {
        return other == this || other instanceof MangaInfo && !url.isEmpty() && url.equals(((MangaInfo) other).url);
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
        // 0 = not selected, 1 = queued for download, 2 = every page downloaded
        public int downloadState = 0;
        public int downloadedCount = 0;
        public int totalCount = 0;
        public int progress = 0;
        public int lastPage = 0;
        public List<PageInfo> pages = new ArrayList<>();
    }

    public static class PageInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        // <title>/<chapter>/<n>.jpg, sanitised, relative to MangaUtils.storagePath
        public String fileName = "";
        public String url = "";
        public int index = 0;
    }
}
