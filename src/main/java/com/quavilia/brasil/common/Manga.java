/*
 * One manga of the mangahost source: the list and detail data, its chapters (newest first) and, per
 * chapter, the reading and download state. Stored whole by MangaRepository and passed between screens.
 */
package com.quavilia.brasil.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Manga implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title = "";
    public String url = "";
    public String imageUrl = "";
    public String latestChapter = "";
    // the status (the list's muted line)
    public String info = "";
    // the genres
    public String extraInfo = "";
    public String author = "";
    public String summary = "";
    // the site's last update, "MMM dd, yyyy"
    public String date = "";
    // size of the downloaded pages on the device, e.g. "12 KB"
    public String downloadStatus = "";
    public boolean favorite = false;
    // the site has chapters that were not seen yet
    public boolean isNew = false;
    // chapters are being downloaded (or wait for it)
    public boolean downloaded = false;
    public List<Chapter> chapters = new ArrayList<>();

    public static class Chapter implements Serializable {
        private static final long serialVersionUID = 1L;

        public String name = "";
        public String url = "";
        public boolean read = false;
        // chosen for download
        public boolean selected = false;
        public int downloadedPages = 0;
        public int totalPages = 0;
        // the page image URLs; page i is saved as <downloadPath>/<title>/<name>/<i>.jpg
        public List<String> pageFiles = new ArrayList<>();

        public boolean isComplete() {
            return totalPages > 0 && downloadedPages >= totalPages;
        }
    }
}
