/*
 * Global state and helpers of the komikid (Indonesian) source: the reader and app settings (stored in
 * "MangaIndoInfo"), the storage folders, the list store, the site's detail and chapter pages, the
 * stored-manga helpers and the download queue (one worker thread running one DownloadRunnable per title).
 */
package com.quavilia.indo.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.TextView;

import com.quavilia.manga_reader.R;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppSettings {
    public static Activity mainActivity;
    public static Application appContext;
    static Context context;

    public static boolean adsRemoved = false;
    public static String nativeAdUnitId = "id-native-list";
    public static String bannerAdUnitId = "id-banner";
    public static String interstitialAdUnitId = "id-interstitial";
    public static String tabletInterstitialAdUnitId = "id-interstitial-tablet";

    // list URL that the home list pages through ("" = the most viewed titles), e.g. a genre's
    public static String homeUrl = "";
    public static String authorName = "";
    public static boolean listsChanged = false;
    public static boolean downloadsChanged = false;

    public static String downloadDir = "";
    public static String coverDir = "";

    // the site's categories: the drawer lists them, the n-th is cat=n of its filter list
    public static final String[] genreNames = {"Aksi", "Petualangan", "Komedi", "Fantasi", "Misteri", "Romantis",
            "Sekolah", "Fiksi Ilmiah"};

    private static final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    private static final LinkedList<String> downloadQueue = new LinkedList<>();
    private static DownloadRunnable activeDownload;

    // Remembers the application and sets up the storage folders (also in a process that MainActivity did not start)
    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        File root = context.getExternalFilesDir(null);
        if (root == null)
            root = context.getFilesDir();
        String base = root.getAbsolutePath() + "/" + context.getString(R.string.app_name);
        downloadDir = sanitize(base + "/MangaIndo_DL");
        coverDir = sanitize(base + "/MangaIndo_CV");
    }

    public static AppPreferences getInstance(Context ctx) {
        return new AppPreferences(ctx);
    }

    private static SharedPreferences info(Context ctx) {
        return ctx.getSharedPreferences("MangaIndoInfo", Context.MODE_PRIVATE);
    }

    // ---- reader and app settings ----

    public static int getOrientation(Context ctx) {
        return info(ctx).getInt("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public static void setOrientation(Context ctx, int orientation) {
        info(ctx).edit().putInt("ORIENTATION", orientation).apply();
    }

    // 0 top to bottom, 1 left to right
    public static int getReadMode(Context ctx) {
        return info(ctx).getInt("READ_MODE", 0);
    }

    public static void setReadMode(Context ctx, int mode) {
        info(ctx).edit().putInt("READ_MODE", mode).apply();
    }

    public static int getScrollSpeed(Context ctx) {
        return info(ctx).getInt("SCROLL_SPEED", 0);
    }

    public static void setScrollSpeed(Context ctx, int index) {
        info(ctx).edit().putInt("SCROLL_SPEED", index).apply();
    }

    public static boolean isOn(Context ctx, String flag) {
        return info(ctx).getBoolean(flag, false);
    }

    // flags: AUTO_SCROLL, ZOOM (zoom controls in the reader), AUTO_DELETE (read chapters' downloads)
    public static void setOn(Context ctx, String flag, boolean on) {
        info(ctx).edit().putBoolean(flag, on).apply();
    }

    public static boolean isTablet(Context ctx) {
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    // ---- storage ----

    // download folders keep letters, digits, Cyrillic letters and _/.- as the screens do
    public static String sanitize(String path) {
        return path.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
    }

    public static String folderSize(String path) {
        File dir = new File(sanitize(path));
        return FileUtils.byteCountToDisplaySize(dir.isDirectory() ? FileUtils.sizeOfDirectory(dir) : 0L);
    }

    // the saved cover, or null when it was not saved yet
    public static Bitmap loadCover(String fileName, String dir) {
        File file = new File(dir, fileName);
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    static byte[] fetchBytes(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        try {
            if (connection.getResponseCode() >= 400)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            try (InputStream in = connection.getInputStream()) {
                return IOUtils.toByteArray(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    // ---- the site's pages ----

    // Reads the manga's detail page into its fields and returns its chapters, newest first
    public static List<MangaEntry.ChapterEntry> readDetail(MangaEntry manga) throws IOException {
        Element body = Jsoup.connect(manga.url).timeout(60000).get().body();
        for (Element term : body.select("dl.dl-horizontal dt")) {
            String label = term.text();
            String value = term.nextElementSibling().text().trim();
            if (label.startsWith("Status"))
                manga.status = value;
            else if (label.startsWith("Author"))
                manga.author = value;
            else if (label.startsWith("Categories"))
                manga.genres = value;
            else if (label.startsWith("Updated"))
                manga.updated = value;
            else if (label.startsWith("Views"))
                manga.views = new DecimalFormat("#,###,###").format(Long.valueOf(value)) + " views";
        }
        Element cover = body.select(".boxed img").first();
        if (cover != null)
            manga.coverUrl = cover.attr("abs:src");
        Element summary = body.select(".well p").first();
        manga.description = summary == null ? "" : summary.text();

        List<MangaEntry.ChapterEntry> chapters = new ArrayList<>();
        for (Element item : body.select("ul.chapters li")) {
            Element link = item.select(".chapter-title-rtl a").first();
            MangaEntry.ChapterEntry chapter = new MangaEntry.ChapterEntry();
            chapter.title = link.text();
            chapter.url = link.attr("abs:href");
            if (chapters.isEmpty())
                manga.updateDate = item.select(".date-chapter-title-rtl").text();
            chapters.add(chapter);
        }
        return chapters;
    }

    // The page images of a chapter, each with its file in the download folder: <title>/<chapter>/<n>.png
    public static List<MangaEntry.PageEntry> fetchPages(String title, MangaEntry.ChapterEntry chapter) throws IOException {
        String folder = sanitize(title + "/" + chapter.title);
        List<MangaEntry.PageEntry> pages = new ArrayList<>();
        for (Element img : Jsoup.connect(chapter.url).timeout(60000).get().select("#all img")) {
            MangaEntry.PageEntry page = new MangaEntry.PageEntry();
            page.url = img.attr("abs:src");
            page.path = folder + "/" + (pages.size() + 1) + ".png";
            pages.add(page);
        }
        return pages;
    }

    // ---- stored manga ----

    // Brings the manga up to date with its stored copy (reading and download state, details it lacks) and returns it
    public static MangaEntry reload(MangaEntry manga) {
        MangaEntry stored = MangaStorage.loadManga(manga.title);
        if (stored == null)
            return manga;
        if (manga.chapters.isEmpty())
            manga.chapters.addAll(stored.chapters);
        for (MangaEntry.ChapterEntry chapter : manga.chapters) {
            for (MangaEntry.ChapterEntry saved : stored.chapters) {
                if (saved.url.equals(chapter.url)) {
                    chapter.read = saved.read;
                    chapter.status = saved.status;
                    chapter.downloaded = saved.downloaded;
                    chapter.pages = saved.pages;
                }
            }
        }
        if (manga.description.isEmpty())
            copyInfo(manga, stored);
        manga.downloading = stored.downloading;
        manga.storageSize = stored.storageSize;
        manga.hasNew = stored.hasNew;
        return manga;
    }

    // The stored manga read anew from the site; its description stays empty when the site could not be read
    public static MangaEntry fetchManga(String title) {
        MangaEntry manga = MangaStorage.loadManga(title);
        if (manga == null) {
            manga = new MangaEntry();
            manga.title = title;
        }
        try {
            if (!manga.url.isEmpty()) {
                List<MangaEntry.ChapterEntry> chapters = readDetail(manga);
                if (manga.chapters.isEmpty())
                    manga.chapters.addAll(chapters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return manga;
    }

    // copies the descriptive fields, and the chapters when the target has none
    public static void copyInfo(MangaEntry target, MangaEntry source) {
        target.url = source.url;
        target.coverUrl = source.coverUrl;
        target.author = source.author;
        target.status = source.status;
        target.views = source.views;
        target.genres = source.genres;
        target.description = source.description;
        target.updated = source.updated;
        target.updateDate = source.updateDate;
        if (target.chapters.isEmpty())
            target.chapters.addAll(source.chapters);
    }

    // Reads the stored title's chapter list from the site; when it has more chapters than were stored, stores
    // them (keeping what was read and downloaded) and marks the manga as having new chapters.
    public static boolean hasNewChapters(String title) {
        MangaEntry stored = MangaStorage.loadManga(title);
        if (stored == null || stored.url.isEmpty() || stored.downloading)
            return false;
        MangaEntry site = new MangaEntry();
        site.title = title;
        site.url = stored.url;
        try {
            site.chapters = readDetail(site);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        synchronized (MangaStorage.class) {
            stored = MangaStorage.loadManga(title);
            if (stored == null || site.chapters.size() <= stored.chapters.size())
                return false;
            reload(site);
            stored.chapters = site.chapters;
            stored.updated = site.updated;
            stored.updateDate = site.updateDate;
            stored.hasNew = true;
            MangaStorage.saveManga(stored);
        }
        return true;
    }

    // ---- download queue ----

    // Queues the title's chosen chapters for download; they start at once when no other download runs
    public static synchronized void enqueue(String title) {
        if (!isDownloading(title) && !downloadQueue.contains(title))
            downloadQueue.add(title);
        startNext();
    }

    // true while the title waits behind another download
    public static synchronized boolean isQueued(String title) {
        return downloadQueue.contains(title);
    }

    static synchronized boolean isDownloading(String title) {
        return activeDownload != null && activeDownload.title.equals(title) && !activeDownload.isCancelled();
    }

    private static synchronized void startNext() {
        if (activeDownload != null)
            return;
        String next = downloadQueue.poll();
        if (next != null) {
            activeDownload = new DownloadRunnable(next);
            downloadExecutor.execute(activeDownload);
        }
    }

    static synchronized void onFinished(DownloadRunnable download) {
        if (download == activeDownload) {
            activeDownload = null;
            startNext();
        }
    }

    // Stops and forgets the title's download; the stored manga is no longer marked as downloading
    public static void clearDownload(String title) {
        synchronized (AppSettings.class) {
            downloadQueue.remove(title);
            if (activeDownload != null && activeDownload.title.equals(title))
                activeDownload.cancel();
        }
        pause(title);
    }

    // Stops the queue: the running download ends after its page in progress and the waiting titles are paused
    public static void stopQueue() {
        List<String> waiting;
        synchronized (AppSettings.class) {
            waiting = new ArrayList<>(downloadQueue);
            downloadQueue.clear();
            if (activeDownload != null) {
                waiting.add(activeDownload.title);
                activeDownload.cancel();
            }
        }
        for (String title : waiting)
            pause(title);
    }

    private static void pause(String title) {
        synchronized (MangaStorage.class) {
            MangaEntry manga = MangaStorage.loadManga(title);
            if (manga != null && manga.downloading) {
                manga.downloading = false;
                MangaStorage.saveManga(manga);
            }
        }
    }

    // ---- screen helpers ----

    // Computes the size of a manga's download folder, shows it and keeps it in the stored manga
    public static class StorageSizeTask extends AsyncTask<String, Void, String> {
        private final TextView target;
        private final String title;

        public StorageSizeTask(TextView target, String title) {
            this.target = target;
            this.title = title;
        }

        @Override
        protected String doInBackground(String... params) {
            String size = folderSize(params[0]);
            synchronized (MangaStorage.class) {
                MangaEntry manga = MangaStorage.loadManga(title);
                if (manga != null) {
                    manga.storageSize = size;
                    MangaStorage.saveManga(manga);
                }
            }
            return size;
        }

        @Override
        protected void onPostExecute(String size) {
            target.setText(size);
        }
    }

    // Shows the complete chapters of those chosen for download ("1/2") and how much of them is saved, in percent
    public static class DownloadProgressTask extends AsyncTask<MangaEntry, Void, String[]> {
        private final TextView statusText;
        private final TextView percentText;

        public DownloadProgressTask(TextView statusText, TextView percentText) {
            this.statusText = statusText;
            this.percentText = percentText;
        }

        @Override
        protected String[] doInBackground(MangaEntry... params) {
            MangaEntry manga = MangaStorage.loadManga(params[0].title);
            if (manga == null)
                manga = params[0];
            int chosen = 0, complete = 0;
            float sum = 0;
            for (MangaEntry.ChapterEntry chapter : manga.chapters) {
                if (chapter.status == 0)
                    continue;
                chosen++;
                if (chapter.status == 2)
                    complete++;
                if (!chapter.pages.isEmpty())
                    sum += (float) chapter.downloaded / chapter.pages.size();
            }
            return chosen == 0 ? new String[]{"", ""} : new String[]{complete + "/" + chosen, (int) (100 * sum / chosen) + "%"};
        }

        @Override
        protected void onPostExecute(String[] texts) {
            statusText.setText(texts[0]);
            percentText.setText(texts[1]);
        }
    }
}
