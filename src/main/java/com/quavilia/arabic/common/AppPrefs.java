/*
 * Global state and helpers of the manga.ae (Arabic) source: the reader and app settings (stored in
 * "MangaArabInfo"), the title lists, the storage folders, the site's list tokens, the detail-page
 * parser and stored-manga helpers, and the download queue (one worker thread running one
 * DownloadRunnable per manga).
 */
package com.quavilia.arabic.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppPrefs {
    public static Activity currentActivity;
    public static Application appContext;
    public static boolean adsRemoved = false;

    public static String adUnitId = "ar-phone";
    public static String tabletAdUnitId = "ar-tablet";
    public static String nativeAdUnitId = "ar-native";
    public static String phoneInterstitialAdUnitId = "ar-interstitial-phone";
    public static String tabletInterstitialAdUnitId = "ar-interstitial-tablet";

    // the site's list orders (".../manga/order:<value>|page:<n>"): by name, rating, views, latest update
    public static String[] mangaSortOptions = {"name", "rating", "views", "date"};
    public static String tagFilter = "";
    public static String searchQuery = "";
    public static List<MangaItem> allMangas = new ArrayList<>();
    public static boolean listsChanged = false;
    public static boolean downloadsChanged = false;

    // download and cover folders, sanitised as the screens sanitise every path below them
    public static String storePath = "";
    public static String coverPath = "";

    private static final String INFO = "MangaArabInfo";
    private static final String SITE = "http://www.manga.ae";
    private static final String AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36";

    private static final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    private static final LinkedList<String> downloadQueue = new LinkedList<>();
    private static DownloadRunnable activeDownload;

    public static AppPreferences getInstance(Context context) {
        return new AppPreferences(context);
    }

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences(INFO, Context.MODE_PRIVATE);
    }

    // ---- reader and app settings ----

    public static int getOrientation(Context context) {
        return settings(context).getInt("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public static void setOrientation(Context context, int orientation) {
        settings(context).edit().putInt("ORIENTATION", orientation).apply();
    }

    // 0 top to bottom, 1 left to right
    public static int getReadMode(Context context) {
        return settings(context).getInt("READ_MODE", 0);
    }

    public static void setReadMode(Context context, int mode) {
        settings(context).edit().putInt("READ_MODE", mode).apply();
    }

    public static boolean isAutoScroll(Context context) {
        return settings(context).getBoolean("AUTO_SCROLL", false);
    }

    public static void setAutoScroll(Context context, boolean value) {
        settings(context).edit().putBoolean("AUTO_SCROLL", value).apply();
    }

    public static int getScrollSpeedIndex(Context context) {
        return settings(context).getInt("SCROLL_SPEED", 0);
    }

    public static void setScrollSpeedIndex(Context context, int index) {
        settings(context).edit().putInt("SCROLL_SPEED", index).apply();
    }

    public static boolean isZoomControlsShown(Context context) {
        return settings(context).getBoolean("ZOOM", false);
    }

    public static void setZoomControlsShown(Context context, boolean value) {
        settings(context).edit().putBoolean("ZOOM", value).apply();
    }

    public static boolean isAutoDeleteEnabled(Context context) {
        return settings(context).getBoolean("AUTO_DELETE", false);
    }

    public static void setAutoDeleteEnabled(Context context, boolean value) {
        settings(context).edit().putBoolean("AUTO_DELETE", value).apply();
    }

    // the drawer section shown at start: 0 Home, 1 Favorites, 2 Downloads, 3 Recent
    public static int getSavedPosition(Context context) {
        return settings(context).getInt("DEFAULT_SECTION", 0);
    }

    public static void setSavedPosition(Context context, int section) {
        settings(context).edit().putInt("DEFAULT_SECTION", section).apply();
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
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

    // Sets the app context and the download and cover folders, also in a process that MainActivity did not start
    public static void prepareStorage(Context context) {
        appContext = (Application) context.getApplicationContext();
        if (storePath == null || storePath.isEmpty() || coverPath == null || coverPath.isEmpty()) {
            File root = context.getExternalFilesDir(null);
            if (root == null)
                root = context.getFilesDir();
            String base = root.getAbsolutePath() + "/" + context.getString(R.string.app_name);
            storePath = sanitize(base + "/MangaArab_DL");
            coverPath = sanitize(base + "/MangaArab_CV");
        }
    }

    // Download folder names keep letters, digits, Arabic and Cyrillic letters and _/.-
    public static String sanitize(String path) {
        return path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f\u0600-\u06ff0-9_/.-]+", "");
    }

    public static String getLocalPage(String localPath, String root) {
        if (localPath == null || localPath.isEmpty() || root == null)
            return null;
        File file = new File(root, localPath);
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    public static Bitmap getCachedCover(String fileName, String dir) {
        String path = getLocalPage(fileName, dir);
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    public static String getFolderSize(String path) {
        File dir = new File(sanitize(path));
        return FileUtils.byteCountToDisplaySize(dir.isDirectory() ? FileUtils.sizeOfDirectory(dir) : 0L);
    }

    static byte[] fetchBytes(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("User-Agent", AGENT);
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

    // ---- manga data ----

    // A directory entry links to its detail page relative to the site or absolutely
    public static MangaItem normalizeManga(MangaItem manga) {
        if (manga.link.startsWith("/"))
            manga.link = SITE + manga.link;
        manga.name = manga.name.trim();
        return manga;
    }

    // Reads the manga's detail page into its fields; returns the site's chapters (newest first), or
    // null when the page cannot be read.
    public static List<MangaItem.ChapterInfo> fetchDetails(MangaItem manga) {
        try {
            Element body = Jsoup.connect(manga.link).timeout(60000).get().body();
            Element cover = body.select("img.cover").first();
            if (cover != null)
                manga.coverUrl = cover.attr("abs:src");
            Element author = body.select(".author a").first();
            if (author != null) {
                manga.author = author.text().trim();
                manga.authorLink = author.attr("abs:href");
            }
            manga.genre = body.select(".genres").text().trim();
            manga.status = body.select(".status").text().trim();
            manga.updateDate = body.select(".date").text().trim();
            manga.views = body.select(".views").text().trim();
            manga.description = body.select(".description").text().trim();

            List<MangaItem.ChapterInfo> chapters = new ArrayList<>();
            for (Element link : body.select(".chapters a")) {
                MangaItem.ChapterInfo chapter = new MangaItem.ChapterInfo();
                chapter.name = link.text().trim();
                chapter.url = link.attr("abs:href");
                chapters.add(chapter);
            }
            return chapters;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Keeps the two newest chapter names for the list screens ("MangaDesc": "<n>-<name>", sorted)
    public static void rememberChapters(Context context, MangaItem manga) {
        if (manga.chapters.isEmpty())
            return;
        String second = manga.chapters.size() > 1 ? manga.chapters.get(1).name : "";
        context.getSharedPreferences("MangaDesc", Context.MODE_PRIVATE).edit().putStringSet(manga.name,
                new HashSet<>(Arrays.asList("0-" + manga.chapters.get(0).name, "1-" + second))).apply();
    }

    // Brings the manga's chapters up to date with its stored copy (reading and download state) and
    // fills what it lacks from there; returns it. A manga that is not stored comes back as it is.
    public static MangaItem reloadManga(MangaItem manga) {
        MangaItem stored = MangaStorage.load(manga.name);
        if (stored == null)
            return manga;

        if (manga.chapters.isEmpty()) {
            manga.chapters = stored.chapters;
        } else {
            for (MangaItem.ChapterInfo chapter : manga.chapters) {
                for (MangaItem.ChapterInfo saved : stored.chapters) {
                    if (saved.url.equals(chapter.url)) {
                        chapter.read = saved.read;
                        chapter.downloadState = saved.downloadState;
                        chapter.downloadedCount = saved.downloadedCount;
                        chapter.totalCount = saved.totalCount;
                        chapter.pages = saved.pages;
                        break;
                    }
                }
            }
        }
        copyFields(manga, stored, false);
        manga.isNew = stored.isNew;
        manga.isDownloading = stored.isDownloading;
        manga.sizeText = stored.sizeText;
        return manga;
    }

    // The stored manga (or a new one of that name), with the details of its detail page when it has a link
    public static MangaItem fetchManga(String name) {
        MangaItem manga = MangaStorage.load(name);
        if (manga == null) {
            manga = new MangaItem();
            manga.name = name;
        }
        if (!manga.link.isEmpty()) {
            MangaItem site = new MangaItem();
            site.name = name;
            site.link = manga.link;
            List<MangaItem.ChapterInfo> chapters = fetchDetails(site);
            if (chapters != null) {
                site.chapters = chapters;
                copyDetails(manga, reloadManga(site));
            }
        }
        return manga;
    }

    // Copies the details of src that it has over those of dst, and its chapters when it has some
    public static void copyDetails(MangaItem dst, MangaItem src) {
        copyFields(dst, src, true);
        if (!src.chapters.isEmpty())
            dst.chapters = src.chapters;
    }

    // with overwrite false, only the fields that the target lacks
    private static void copyFields(MangaItem dst, MangaItem src, boolean overwrite) {
        dst.link = pick(dst.link, src.link, overwrite);
        dst.coverUrl = pick(dst.coverUrl, src.coverUrl, overwrite);
        dst.status = pick(dst.status, src.status, overwrite);
        dst.genre = pick(dst.genre, src.genre, overwrite);
        dst.author = pick(dst.author, src.author, overwrite);
        dst.authorLink = pick(dst.authorLink, src.authorLink, overwrite);
        dst.description = pick(dst.description, src.description, overwrite);
        dst.updateDate = pick(dst.updateDate, src.updateDate, overwrite);
        dst.views = pick(dst.views, src.views, overwrite);
    }

    private static String pick(String current, String other, boolean overwrite) {
        if (other == null || other.isEmpty())
            return current;
        return (overwrite || current == null || current.isEmpty()) ? other : current;
    }

    // Re-reads a stored favourite's detail page; when the site lists more chapters than were
    // stored, the new list is stored with the old chapters' state and the manga is marked new.
    public static void updateManga(String title) {
        MangaItem site = new MangaItem();
        site.name = title;
        MangaItem stored = MangaStorage.load(title);
        if (stored == null || stored.link.isEmpty())
            return;
        site.link = stored.link;
        List<MangaItem.ChapterInfo> chapters = fetchDetails(site);
        if (chapters == null)
            return;

        synchronized (MangaStorage.class) {
            stored = MangaStorage.load(title);
            if (stored == null || chapters.size() <= stored.chapters.size())
                return;
            site.chapters = chapters;
            reloadManga(site);
            copyDetails(stored, site);
            stored.isNew = true;
            MangaStorage.updateManga(stored);
        }
        if (appContext != null)
            rememberChapters(appContext, stored);
    }

    // ---- download queue ----

    // true while the manga waits in the queue behind another download
    public static synchronized boolean isQueued(String name) {
        return downloadQueue.contains(name);
    }

    static synchronized boolean isRunning(String name) {
        return activeDownload != null && !activeDownload.isFinished() && !activeDownload.isCancelled()
                && activeDownload.name.equals(name);
    }

    // Puts the manga, whose chosen chapters are stored, into the queue and starts the queue
    public static synchronized void queueDownload(String name) {
        if (!isRunning(name) && !downloadQueue.contains(name))
            downloadQueue.add(name);
        startNext();
    }

    // Stops and forgets the manga's download (the page in progress is finished first)
    public static synchronized void cancelDownload(String name) {
        downloadQueue.remove(name);
        if (activeDownload != null && activeDownload.name.equals(name))
            activeDownload.cancel();
    }

    // After a download was stopped: the queue goes on with the next manga
    public static synchronized void cancelAll() {
        startNext();
    }

    // Starts the next queued manga when none runs
    private static synchronized void startNext() {
        if (activeDownload != null && !activeDownload.isFinished() && !activeDownload.isCancelled())
            return;

        String next = downloadQueue.poll();
        activeDownload = next == null ? null : new DownloadRunnable(next);
        if (activeDownload != null)
            downloadExecutor.execute(activeDownload);
    }

    static synchronized void onDownloadFinished(DownloadRunnable download) {
        if (download == activeDownload) {
            activeDownload = null;
            startNext();
        }
    }

    // ---- screen helpers ----

    // Computes the size of a manga's download folder, shows it and keeps it in the stored manga
    public static class SizeLoadTask extends AsyncTask<String, Void, String> {
        private final TextView target;
        private final String name;

        public SizeLoadTask(TextView target, String name) {
            this.target = target;
            this.name = name;
        }

        @Override
        protected String doInBackground(String... params) {
            String size = getFolderSize(params[0]);
            synchronized (MangaStorage.class) {
                MangaItem manga = MangaStorage.load(name);
                if (manga != null) {
                    manga.sizeText = size;
                    MangaStorage.updateManga(manga);
                }
            }
            return size;
        }

        @Override
        protected void onPostExecute(String size) {
            target.setText(size);
        }
    }

    // Shows how many of the chapters chosen for download are complete ("2/3") and how much of them
    // is on the device, in percent
    public static class StatusLoadTask extends AsyncTask<MangaItem, Void, String[]> {
        private final TextView status;
        private final TextView percent;

        public StatusLoadTask(TextView status, TextView percent) {
            this.status = status;
            this.percent = percent;
        }

        @Override
        protected String[] doInBackground(MangaItem... params) {
            MangaItem manga = MangaStorage.load(params[0].name);
            if (manga == null)
                manga = params[0];
            float sum = 0;
            int chosen = 0, done = 0;
            for (MangaItem.ChapterInfo chapter : manga.chapters) {
                if (chapter.downloadState == 0)
                    continue;
                chosen++;
                if (chapter.downloadState == 2) {
                    done++;
                    sum += 1;
                } else if (chapter.totalCount > 0) {
                    sum += (float) chapter.downloadedCount / chapter.totalCount;
                }
            }
            return chosen == 0 ? new String[]{"", ""} : new String[]{done + "/" + chosen, (int) (100 * sum / chosen) + "%"};
        }

        @Override
        protected void onPostExecute(String[] texts) {
            status.setText(texts[0]);
            percent.setText(texts[1]);
        }
    }
}
