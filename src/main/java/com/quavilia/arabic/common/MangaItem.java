/*
 * One manga of the manga.ae source: the list and detail data, its chapter list (newest first) and,
 * per chapter, the reading and download state. Stored whole by MangaStorage and handed between
 * screens.
 */
package com.quavilia.arabic.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MangaItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name = "";
    public String link = "";
    public String coverUrl = "";
    // the two newest chapters, as the detail screen keeps them in "MangaDesc"
    public String firstChapter = "";
    public String secondChapter = "";
    public String status = "";
    public String genre = "";
    public String author = "";
    public String authorLink = "";
    public String description = "";
    // "yyyy ,MMM dd"
    public String updateDate = "";
    public String views = "";
    // size of the download folder, e.g. "12 KB"
    public String sizeText = "";
    public boolean favorite = false;
    public boolean isNew = false;
    public boolean isDownloading = false;
    public List<ChapterInfo> chapters = new ArrayList<>();

    public static class ChapterInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public String name = "";
        public String url = "";
        public boolean read = false;
        // 0 = not chosen, 1 = chosen for download, 2 = every page downloaded
        public int downloadState = 0;
        public int downloadedCount = 0;
        public int totalCount = 0;
        public List<PageInfo> pages = new ArrayList<>();
    }

    public static class PageInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public String url = "";
        // "<manga>/<chapter>/<n>.jpg", relative to AppPrefs.storePath
        public String localPath = "";
    }
}
