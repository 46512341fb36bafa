/*
 * One manga of the dm5 source: the list and detail data, its chapter list and, per chapter, the
 * reading and download state. Stored whole by MangaStore and passed between screens.
 */
package com.quavilia.chinese.common;

import java.io.Serializable;
import java.util.ArrayList;

public class MangaInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title = "";
    public String url = "";
    public String description = "";
    public String author = "";
    public String authorUrl = "";
    public String status = "";
    public String genres = "";
    public String coverUrl = "";
    public String rating = "0";
    public String views = "";
    public String updateTime = "";
    public String latestChapter = "";
    public String latestChapterUrl = "";
    public String storageSize = "";
    public String lastReadChapter = "";
    public String downloadPath = "";
    public boolean isFavorite = false;
    public boolean downloading = false;
    public boolean pendingDelete = false;
    public boolean hasUpdate = false;
    public boolean isNew = false;
    public ArrayList<Chapter> chapters = new ArrayList<>();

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

    public static class Chapter implements Serializable {
        private static final long serialVersionUID = 1L;

        public String title = "";
        public String url = "";
        public boolean read = false;
        public boolean selected = false;
        // 0 = not selected, 1 = queued for download, 2 = every page downloaded
        public int downloadState = 0;
        public int downloadedPages = 0;
        public int downloadTotal = 0;
        public ArrayList<MangaPage> pages = new ArrayList<>();
    }

    public static class MangaPage implements Serializable {
        private static final long serialVersionUID = 1L;

        public String url = "";
        // path of the downloaded page, relative to AppPrefs.downloadPath
        public String fileName = "";
    }
}
