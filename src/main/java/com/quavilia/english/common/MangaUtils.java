/*
 * Global state and helpers of the mangafox (English) source: the screens' shared state, the reader
 * and app settings (stored in "MangaOnlineInfo"), the lists' store, the storage folders, the
 * site's detail page and chapter page lists, the stored-manga helpers and the download queue (one
 * worker thread running one DownloadRunnable per title).
 */
package com.quavilia.english.common;

import android.app.Activity;
import android.app.ActivityManager;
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

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jsoup.nodes.Element;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MangaUtils {
    public static Activity currentActivity;
    static Context context;

    public static boolean adsRemoved = false;
    // set by the screens when the lists change; this source has no backup sync that reads it
    public static boolean backupRunning = false;
    // ad units: banner phone, banner tablet, interstitial phone, interstitial tablet, native lists
    public static String remoteKeyOne = "en-banner-phone";
    public static String remoteKeyTwo = "en-banner-tablet";
    public static String remoteKeyThree = "en-interstitial-phone";
    public static String remoteKeyFour = "en-interstitial-tablet";
    public static String remoteKeyFive = "en-native-list";

    public static String storagePath = "";
    public static String cachePath = "";

    // directory filter path ("" or "<genre|status|letter>/"), title query, author query, captcha cookie
    public static String pendingMessage = "";
    public static String statusMessage = "";
    public static String loadStatus = "";
    public static String lastMessage = "";

    // the directory's sort suffixes: A-Z, popular (the site's default), latest
    public static String[] sortOrders = {"?az", "", "?latest"};
    public static List<String> genreList = Arrays.asList("Action", "Adventure", "Comedy", "Drama", "Fantasy",
            "Horror", "Mystery", "Romance", "School", "Sci-Fi", "Slice of Life", "Sports");
    public static List<String> alphabetIndex = Arrays.asList("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z");
    // every title of the site, for SearchActivity's filter
    public static ArrayList<MangaInfo> mangaList = new ArrayList<>();

    private static final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    private static final LinkedList<String> downloadQueue = new LinkedList<>();
    private static DownloadRunnable activeDownload;

    private static void remember(Context ctx) {
        if (ctx != null)
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static AppPreferences getSettings(Context ctx) {
        remember(ctx);
        return new AppPreferences(context);
    }

    private static SharedPreferences info(Context ctx) {
        remember(ctx);
        return context.getSharedPreferences("MangaOnlineInfo", Context.MODE_PRIVATE);
    }

    // ---- reader and app settings ----

    public static int getScreenOrientation(Context ctx) {
        return info(ctx).getInt("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public static void setScreenOrientation(Context ctx, int orientation) {
        info(ctx).edit().putInt("ORIENTATION", orientation).apply();
    }

    public static int getReadMode(Context ctx) {
        return info(ctx).getInt("READ_MODE", 0);
    }

    public static void setReadMode(Context ctx, int mode) {
        info(ctx).edit().putInt("READ_MODE", mode).apply();
    }

    public static boolean isAutoScroll(Context ctx) {
        return info(ctx).getBoolean("AUTO_SCROLL", false);
    }

    public static void setAutoScroll(Context ctx, boolean value) {
        info(ctx).edit().putBoolean("AUTO_SCROLL", value).apply();
    }

    public static int getAutoSpeed(Context ctx) {
        return info(ctx).getInt("SCROLL_SPEED", 0);
    }

    public static void setAutoSpeed(Context ctx, int index) {
        info(ctx).edit().putInt("SCROLL_SPEED", index).apply();
    }

    public static boolean isZoomControls(Context ctx) {
        return info(ctx).getBoolean("ZOOM", false);
    }

    public static void setZoomControls(Context ctx, boolean value) {
        info(ctx).edit().putBoolean("ZOOM", value).apply();
    }

    public static boolean isAutoDelete(Context ctx) {
        return info(ctx).getBoolean("AUTO_DELETE", false);
    }

    public static void setAutoDelete(Context ctx, boolean value) {
        info(ctx).edit().putBoolean("AUTO_DELETE", value).apply();
    }

    // 0 Home, 1 Favorites, 2 Downloads, 3 Recent
    public static int getDefaultScreen(Context ctx) {
        return info(ctx).getInt("DEFAULT_SCREEN", 0);
    }

    public static void setDefaultScreen(Context ctx, int screen) {
        info(ctx).edit().putInt("DEFAULT_SCREEN", screen).apply();
    }

    public static boolean isNetworkConnected(Context ctx) {
        remember(ctx);
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean isTablet(Context ctx) {
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    // ---- network and files ----

    static byte[] fetchBytes(String url, String referer) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("User-Agent", PageFetcher.CHROME_AGENT);
        if (referer != null)
            connection.setRequestProperty("Referer", referer);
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

    public static String fetchText(String url) throws IOException {
        return new String(fetchBytes(url, null), "UTF-8");
    }

    // Download paths keep letters, digits, Cyrillic and _/.-
    public static String sanitizePath(String path) {
        return path.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
    }

    // The absolute path of dir/fileName when that file is there, else null
    public static String findStoredFile(String fileName, String dir) {
        if (fileName == null || fileName.isEmpty() || dir == null)
            return null;
        File file = new File(dir, fileName);
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    public static Bitmap loadThumbnail(String fileName, String dir) {
        String path = findStoredFile(fileName, dir);
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    static String folderSize(String path) {
        File dir = new File(sanitizePath(path));
        return FileUtils.byteCountToDisplaySize(dir.isDirectory() ? FileUtils.sizeOfDirectory(dir) : 0L);
    }

    // A page image URL that the reader can show (no relative or data URL)
    public static boolean passesExcludeFilter(String url) {
        return url != null && url.matches("https?://.+");
    }

    public static boolean isValidImageUrl(String url) {
        return passesExcludeFilter(url) && url.matches("(?i)[^?#]+\\.(jpe?g|png|gif|webp)([?#].*)?");
    }

    // ---- the site ----

    // The detail page: title, cover, author, genres, status, rating, last update, summary and the
    // chapters, newest first
    public static MangaInfo fetchDetails(String url) throws IOException {
        Element body = new PageFetcher(url).fetchDocument(false).body();
        MangaInfo manga = new MangaInfo();
        manga.url = url;
        manga.title = body.select("#title h1").text();
        manga.coverUrl = body.select(".cover img").attr("src");
        manga.description = body.select("p.summary").text();
        for (Element data : body.select("#series_info .data")) {
            String label = data.select("span").text();
            String value = data.text().substring(label.length()).trim();
            if (label.startsWith("Author"))
                manga.author = value;
            else if (label.startsWith("Genre"))
                manga.genres = value;
            else if (label.startsWith("Status"))
                manga.status = value;
            else if (label.startsWith("Rating"))
                manga.rating = value;
            else if (label.startsWith("Updated"))
                manga.lastUpdate = value;
        }
        for (Element link : body.select("ul.chlist a.tips")) {
            MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
            chapter.title = link.text();
            chapter.url = link.absUrl("href");
            manga.chapters.add(chapter);
        }
        return manga;
    }

    // A chapter's pages from its page roll on m.mangafox.me, as the reader reads them
    static List<MangaInfo.PageInfo> fetchPages(String title, MangaInfo.ChapterInfo chapter) throws IOException {
        String roll = chapter.url.replace("http://mangafox.me/", "http://m.mangafox.me/").replace("/manga/", "/roll_manga/");
        List<MangaInfo.PageInfo> pages = new ArrayList<>();
        for (Element img : new PageFetcher(roll).fetchDocument(true).select("#viewer img")) {
            MangaInfo.PageInfo page = new MangaInfo.PageInfo();
            page.url = img.attr("data-original").replace("&amp;", "&");
            page.index = pages.size() + 1;
            page.fileName = sanitizePath(title + "/" + chapter.title + "/" + page.index + ".jpg");
            if (passesExcludeFilter(page.url))
                pages.add(page);
        }
        return pages;
    }

    // ---- stored manga ----

    // The stored manga, or a new one with only the title
    public static MangaInfo findManga(String title) {
        MangaInfo manga = MangaStore.loadManga(title);
        if (manga == null) {
            manga = new MangaInfo();
            manga.title = title;
        }
        return manga;
    }

    // Copies the details that the source holds into the target (a list item)
    public static void copyMangaFields(MangaInfo target, MangaInfo source) {
        target.url = pick(target.url, source.url, true);
        target.coverUrl = pick(target.coverUrl, source.coverUrl, true);
        target.description = pick(target.description, source.description, true);
        target.chapterCount = pick(target.chapterCount, source.chapterCount, true);
        target.rating = pick(target.rating, source.rating, true);
        target.latestChapter = pick(target.latestChapter, source.latestChapter, true);
        target.latestChapterUrl = pick(target.latestChapterUrl, source.latestChapterUrl, true);
        target.status = pick(target.status, source.status, true);
        target.author = pick(target.author, source.author, true);
        target.genres = pick(target.genres, source.genres, true);
        target.lastUpdate = pick(target.lastUpdate, source.lastUpdate, true);
        if (target.chapters.isEmpty())
            target.chapters.addAll(source.chapters);
        target.isNew = source.isNew;
    }

    private static String pick(String current, String other, boolean overwrite) {
        if (other == null || other.isEmpty())
            return current;
        return (overwrite || current == null || current.isEmpty()) ? other : current;
    }

    // Brings the manga up to date with its stored copy (the chapters' reading and download state,
    // the stored details) and returns it; a manga that is not stored comes back as it is.
    public static MangaInfo updateMangaInfo(MangaInfo manga) {
        return updateMangaInfo(manga, MangaStore.loadManga(manga.title));
    }

    // The same with the stored copy read already (off the UI thread), for a manga that a list shows
    public static MangaInfo updateMangaInfo(MangaInfo manga, MangaInfo stored) {
        if (stored == null)
            return manga;
        if (manga.chapters.isEmpty()) {
            manga.chapters.addAll(stored.chapters);
        } else {
            for (MangaInfo.ChapterInfo chapter : manga.chapters) {
                for (MangaInfo.ChapterInfo saved : stored.chapters) {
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
        manga.url = pick(manga.url, stored.url, false);
        manga.coverUrl = pick(manga.coverUrl, stored.coverUrl, false);
        manga.description = pick(manga.description, stored.description, false);
        manga.author = pick(manga.author, stored.author, false);
        manga.genres = pick(manga.genres, stored.genres, false);
        manga.status = pick(manga.status, stored.status, false);
        manga.rating = pick(manga.rating, stored.rating, false);
        manga.lastUpdate = pick(manga.lastUpdate, stored.lastUpdate, false);
        manga.downloading = stored.downloading;
        manga.storageSize = stored.storageSize;
        manga.isNew = stored.isNew;
        return manga;
    }

    // Re-reads the stored favorite's chapter list from its detail page; when the site has more
    // chapters than were stored, stores them and marks the manga as new.
    public static boolean updateChapters(String title) {
        MangaInfo manga = MangaStore.loadManga(title);
        if (manga == null || manga.url.isEmpty())
            return false;
        MangaInfo site;
        try {
            site = fetchDetails(manga.url);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        synchronized (MangaStore.class) {
            manga = MangaStore.loadManga(title);
            if (manga == null || site.chapters.size() <= manga.chapters.size())
                return false;
            site.title = title;
            manga.chapters = updateMangaInfo(site).chapters;
            manga.lastUpdate = pick(manga.lastUpdate, site.lastUpdate, true);
            manga.isNew = true;
            MangaStore.saveManga(manga);
        }
        return true;
    }

    // ---- download queue ----

    // Queues the title, whose chosen chapters have downloadState 1, and starts the queue
    public static synchronized void startDownload(String title) {
        if (isThreadFinished(title) && !downloadQueue.contains(title))
            downloadQueue.add(title);
        resumeThreads();
    }

    // Starts the next queued title when no download runs
    public static synchronized void resumeThreads() {
        if (activeDownload != null && !activeDownload.isFinished() && !activeDownload.isCancelled())
            return;
        String next = downloadQueue.poll();
        if (next != null) {
            activeDownload = new DownloadRunnable(next);
            downloadExecutor.execute(activeDownload);
        }
    }

    // True when no download of the title runs (it is queued or stopped)
    public static synchronized boolean isThreadFinished(String title) {
        return activeDownload == null || activeDownload.isFinished() || activeDownload.isCancelled()
                || !activeDownload.title.equals(title);
    }

    // Takes the title off the queue and stops its download after the page in progress
    public static synchronized void stopThread(String title) {
        downloadQueue.remove(title);
        if (activeDownload != null && activeDownload.title.equals(title))
            activeDownload.cancel();
    }

    static synchronized void onDownloadFinished(DownloadRunnable download) {
        if (download == activeDownload) {
            activeDownload = null;
            resumeThreads();
        }
    }

    // ---- screen helpers ----

    // Computes the size of a manga's download folder, shows it and keeps it in the stored manga
    public static class StorageInfoTask extends AsyncTask<String, Void, String> {
        private final TextView target;
        private final String title;

        public StorageInfoTask(TextView target, String title) {
            this.target = target;
            this.title = title;
        }

        @Override
        protected String doInBackground(String... params) {
            String size = folderSize(params[0]);
            synchronized (MangaStore.class) {
                MangaInfo manga = MangaStore.loadManga(title);
                if (manga != null) {
                    manga.storageSize = size;
                    MangaStore.saveManga(manga);
                }
            }
            return size;
        }

        @Override
        protected void onPostExecute(String size) {
            target.setText(size);
        }
    }

    // Shows the downloaded chapters of those chosen ("2/3") and how much of them is on the device in percent
    public static class DownloadProgressTask extends AsyncTask<MangaInfo, Void, String[]> {
        private final TextView chaptersText;
        private final TextView percentText;
        // the shown manga takes the stored one in on the UI thread, as its list row reads it
        private MangaInfo shown, stored;

        public DownloadProgressTask(TextView chaptersText, TextView percentText) {
            this.chaptersText = chaptersText;
            this.percentText = percentText;
        }

        @Override
        protected String[] doInBackground(MangaInfo... params) {
            shown = params[0];
            stored = MangaStore.loadManga(shown.title);
            MangaInfo manga = stored == null ? shown : stored;
            int chosen = 0, done = 0;
            float sum = 0;
            for (MangaInfo.ChapterInfo chapter : manga.chapters) {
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
            updateMangaInfo(shown, stored);
            chaptersText.setText(texts[0]);
            percentText.setText(texts[1]);
        }
    }
}
