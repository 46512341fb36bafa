/*
 * Global state and helpers of the ninemanga (German) source: the lists store (FAVORITES, RECENT,
 * DOWNLOAD in "MangaDeutsch_preferences", the store that RootActivity counts), the reader and app
 * settings (in "MangaDeutschInfo"), the storage folders, the stored-manga helpers, the refresh of a
 * favorite from its detail page and the download queue (a single worker thread that saves the
 * chosen chapters' pages as <storePath>/<title>/<chapter>/<n>.jpg).
 */
package com.quavilia.german.common;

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
import android.text.TextUtils;
import android.widget.TextView;

import com.quavilia.manga_reader.R;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppStorage {
    public static Activity currentActivity;
    public static Application application;
    public static boolean adsRemoved = false;

    public static String adUnitId = "de-native";
    public static String adUnitIdLarge = "de-banner-large";
    public static String interstitialId = "de-interstitial";
    public static String interstitialIdTablet = "de-interstitial-tablet";

    // list pages of the site, <url>_<n>.html: latest updates (the default) and most popular
    public static String[] sortOptions = {"http://de.ninemanga.com/list/New-Update", "http://de.ninemanga.com/list/Hot-Book"};
    // a list URL (genre, status, letter) for the home list, or the words of a title search
    public static String searchQuery = "";
    public static String authorName = "";
    public static String cookie = "";
    public static boolean listsChanged = false;

    public static List<String> genreFilters = new ArrayList<>();
    public static List<String> adultGenres = Arrays.asList("Adult", "Erwachsene", "Hentai");
    public static List<String> extraGenres = new ArrayList<>();

    public static String storePath = "";
    public static String coverPath = "";

    private static final String INFO = "MangaDeutschInfo";
    private static final String SEPARATOR = "\u201a\u2017\u201a";
    static final String USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36";

    private static Context context;

    private static final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    private static final LinkedList<String> downloadQueue = new LinkedList<>();
    private static DownloadTask activeDownload;
    private static boolean queueRestored = false;

    static {
        for (char letter = 'A'; letter <= 'Z'; letter++)
            extraGenres.add(String.valueOf(letter));
    }

    // ---- the lists store ----

    private final SharedPreferences lists;

    private AppStorage(Context ctx) {
        remember(ctx);
        lists = context.getSharedPreferences("MangaDeutsch_preferences", Context.MODE_PRIVATE);
    }

    public static AppStorage getInstance(Context ctx) {
        return new AppStorage(ctx);
    }

    public ArrayList<String> getStringList(String key) {
        return new ArrayList<>(Arrays.asList(TextUtils.split(lists.getString(key, ""), SEPARATOR)));
    }

    public void putStringList(String key, List<String> list) {
        lists.edit().putString(key, TextUtils.join(SEPARATOR, list)).apply();
    }

    static Context getContext() {
        return context;
    }

    private static void remember(Context ctx) {
        if (ctx != null)
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    // Makes sure that the store and the download and cover folders are set up for this context,
    // also in a process that MainActivity did not start (the reader may be its first screen).
    public static void clearPageCache(Context ctx) {
        remember(ctx);
        if (storePath == null || storePath.isEmpty()) {
            File root = ctx.getExternalFilesDir(null);
            String base = (root != null ? root : ctx.getFilesDir()).getAbsolutePath() + "/" + ctx.getString(R.string.app_name);
            storePath = sanitizePath(base + "/MangaDeutsch_DL");
            coverPath = sanitizePath(base + "/MangaDeutsch_CV");
        }
    }

    // The folder names of downloads keep letters, digits, Cyrillic and _/.- as the screens do
    public static String sanitizePath(String path) {
        return path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
    }

    // ---- settings ----

    private static SharedPreferences settings(Context ctx) {
        remember(ctx);
        return context.getSharedPreferences(INFO, Context.MODE_PRIVATE);
    }

    public static int getOrientationLock(Context ctx) {
        return settings(ctx).getInt("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public static void setOrientationLock(Context ctx, int orientation) {
        settings(ctx).edit().putInt("ORIENTATION", orientation).apply();
    }

    // 0 top to bottom, 1 left to right
    public static int getReadMode(Context ctx) {
        return settings(ctx).getInt("READ_MODE", 0);
    }

    public static void setReadMode(Context ctx, int mode) {
        settings(ctx).edit().putInt("READ_MODE", mode).apply();
    }

    public static boolean isAutoScroll(Context ctx) {
        return settings(ctx).getBoolean("AUTO_SCROLL", false);
    }

    public static void setAutoScroll(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("AUTO_SCROLL", value).apply();
    }

    public static int getSpeedIndex(Context ctx) {
        return settings(ctx).getInt("SCROLL_SPEED", 0);
    }

    public static void setSpeedIndex(Context ctx, int index) {
        settings(ctx).edit().putInt("SCROLL_SPEED", index).apply();
    }

    public static boolean isZoomControlsEnabled(Context ctx) {
        return settings(ctx).getBoolean("ZOOM", false);
    }

    public static void setZoomControlsEnabled(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("ZOOM", value).apply();
    }

    // true: opening a chapter deletes the downloaded pages of the chapters already read
    public static boolean isCacheEnabled(Context ctx) {
        return settings(ctx).getBoolean("AUTO_DELETE", false);
    }

    public static void setCacheEnabled(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("AUTO_DELETE", value).apply();
    }

    public static boolean isAdultAllowed(Context ctx) {
        return settings(ctx).getBoolean("ADULT", false);
    }

    public static void setAdultAllowed(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("ADULT", value).apply();
    }

    // the drawer row shown at start: 0 Home, 1 Favorites, 2 Downloads, 3 Recent
    public static int getSavedPosition(Context ctx) {
        return settings(ctx).getInt("START_SCREEN", 0);
    }

    public static void setSavedPosition(Context ctx, int position) {
        settings(ctx).edit().putInt("START_SCREEN", position).apply();
    }

    public static boolean isOnline(Context ctx) {
        remember(ctx);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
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

    // A genre of the site's index is listed unless it is an adult one and adult content is off
    public static boolean isValidGenre(String genre) {
        return !genre.trim().isEmpty() && (!adultGenres.contains(genre) || (context != null && isAdultAllowed(context)));
    }

    // true when the genres hold one of the chosen genre filters
    public static boolean matchesFilter(String genres) {
        for (String genre : genreFilters) {
            if (genres.contains(genre))
                return true;
        }
        return false;
    }

    // ---- files and network ----

    public static String resolveLocalImage(String fileName, String root) {
        if (fileName == null || fileName.isEmpty() || root == null)
            return null;
        File file = new File(root, fileName);
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    public static Bitmap loadBitmap(String fileName, String dir) {
        String path = resolveLocalImage(fileName, dir);
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    static String folderSize(String path) {
        File dir = new File(sanitizePath(path));
        return FileUtils.byteCountToDisplaySize(dir.isDirectory() ? FileUtils.sizeOfDirectory(dir) : 0L);
    }

    public static boolean isUrlValid(String url) {
        return url != null && url.matches("(?i)https?://[^/\\s]+/\\S*");
    }

    // true when the image URL answers (a HEAD request without an error status)
    public static boolean isPageReachable(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            try {
                return connection.getResponseCode() < 400;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    static byte[] fetchBytes(String url, String referer) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("User-Agent", USER_AGENT);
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

    // ---- stored manga ----

    // Brings the given manga up to date with its stored copy (reading and download state, stored
    // details) and returns that same object; a manga that is not stored comes back as it is.
    public static MangaInfo reloadManga(MangaInfo manga) {
        MangaInfo stored = MangaStorage.loadManga(manga.title);
        if (stored == null)
            return manga;

        if (manga.chapters.isEmpty()) {
            manga.chapters.addAll(stored.chapters);
        } else {
            for (MangaInfo.ChapterInfo chapter : manga.chapters) {
                for (MangaInfo.ChapterInfo saved : stored.chapters) {
                    if (saved.url.equals(chapter.url)) {
                        chapter.read = saved.read;
                        chapter.downloadStatus = saved.downloadStatus;
                        chapter.downloadedPages = saved.downloadedPages;
                        chapter.totalPages = saved.totalPages;
                        chapter.pages = saved.pages;
                        break;
                    }
                }
            }
        }

        fillDetails(manga, stored, false);
        manga.downloading = stored.downloading;
        manga.storageSize = stored.storageSize;
        manga.isNew = stored.isNew;
        return manga;
    }

    // The stored manga with the given one's details filled in, as a copy of its own
    public static MangaInfo copyManga(MangaInfo manga) {
        MangaInfo stored = MangaStorage.loadManga(manga.title);
        if (stored == null)
            return manga;
        copyDetails(stored, manga);
        return stored;
    }

    // The stored manga, or a new one with only its title when it was never stored
    public static MangaInfo loadManga(String title) {
        MangaInfo manga = MangaStorage.loadManga(title);
        if (manga == null) {
            manga = new MangaInfo();
            manga.title = title;
        }
        return manga;
    }

    public static void copyDetails(MangaInfo target, MangaInfo source) {
        fillDetails(target, source, true);
        if (target.chapters.isEmpty())
            target.chapters.addAll(source.chapters);
        target.isNew = source.isNew;
    }

    // copies the descriptive fields; with overwrite false only those that the target lacks
    private static void fillDetails(MangaInfo target, MangaInfo source, boolean overwrite) {
        target.url = pick(target.url, source.url, overwrite);
        target.description = pick(target.description, source.description, overwrite);
        target.author = pick(target.author, source.author, overwrite);
        target.genres = pick(target.genres, source.genres, overwrite);
        target.status = pick(target.status, source.status, overwrite);
        target.views = pick(target.views, source.views, overwrite);
        target.coverUrl = pick(target.coverUrl, source.coverUrl, overwrite);
        target.latestChapter = pick(target.latestChapter, source.latestChapter, overwrite);
        target.latestChapterUrl = pick(target.latestChapterUrl, source.latestChapterUrl, overwrite);
        target.updated = pick(target.updated, source.updated, overwrite);
        target.lastUpdate = pick(target.lastUpdate, source.lastUpdate, overwrite);
    }

    private static String pick(String current, String other, boolean overwrite) {
        if (other == null || other.isEmpty())
            return current;
        return (overwrite || current == null || current.isEmpty()) ? other : current;
    }

    // Re-reads a stored favorite's chapter list from its detail page; when the site has more
    // chapters than were stored, they are stored (keeping each known chapter's state) and the
    // manga is marked new.
    public static void updateManga(String title) {
        MangaInfo manga = MangaStorage.loadManga(title);
        if (manga == null || manga.url.isEmpty())
            return;

        MangaInfo updated = new MangaInfo();
        updated.title = title;
        try {
            Element body = Jsoup.parse(new PageFetcher(manga.url + "?waring=1").fetch(true)).body();
            for (Element item : body.getElementsByClass("silde").first().getElementsByTag("li")) {
                if (item.getElementsByTag("a").size() < 2)
                    continue;
                if (updated.lastUpdate.isEmpty())
                    updated.lastUpdate = item.getElementsByTag("span").last().ownText();
                MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
                chapter.title = item.getElementsByTag("a").first().text();
                chapter.url = "http://de.ninemanga.com" + item.getElementsByTag("a").last().attr("href");
                updated.chapters.add(chapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        synchronized (MangaStorage.class) {
            manga = MangaStorage.loadManga(title);
            if (manga == null || updated.chapters.size() <= manga.chapters.size())
                return;
            reloadManga(updated);
            manga.chapters = updated.chapters;
            manga.lastUpdate = updated.lastUpdate;
            manga.isNew = true;
            MangaStorage.saveManga(manga);
        }
    }

    // ---- download queue ----

    // true while the title waits in the queue behind another download
    public static synchronized boolean isQueued(String title) {
        return downloadQueue.contains(title);
    }

    static synchronized boolean isDownloading(String title) {
        return activeDownload != null && !activeDownload.finished && !activeDownload.cancelled
                && activeDownload.title.equals(title);
    }

    // Queues the title's chosen chapters for download and starts the queue
    public static synchronized void enqueue(String title) {
        if (!isDownloading(title) && !downloadQueue.contains(title))
            downloadQueue.add(title);
        processQueue();
    }

    // Starts the next queued title when no download runs; the first time, the queue that was
    // saved before the app stopped is taken up again.
    public static synchronized void processQueue() {
        if (!queueRestored && context != null) {
            queueRestored = true;
            for (String title : TextUtils.split(settings(context).getString("DOWNLOAD_QUEUE", ""), SEPARATOR)) {
                if (!downloadQueue.contains(title))
                    downloadQueue.add(title);
            }
        }

        if (activeDownload == null || activeDownload.finished || activeDownload.cancelled) {
            String next = downloadQueue.poll();
            activeDownload = next == null ? null : new DownloadTask(next);
            if (activeDownload != null)
                downloadExecutor.execute(activeDownload);
        }
        saveDownloadQueue();
    }

    // Keeps the running and the waiting titles, in order, for the next start of the app
    public static synchronized void saveDownloadQueue() {
        if (context == null)
            return;
        List<String> titles = new ArrayList<>(downloadQueue);
        if (activeDownload != null && !activeDownload.finished && !activeDownload.cancelled)
            titles.add(0, activeDownload.title);
        settings(context).edit().putString("DOWNLOAD_QUEUE", TextUtils.join(SEPARATOR, titles)).apply();
    }

    private static synchronized void onDownloadFinished(DownloadTask download) {
        if (download == activeDownload) {
            activeDownload = null;
            processQueue();
        }
    }

    // Stops and forgets the title's download; the worker stops after the page in progress
    public static synchronized void cancelDownload(String title) {
        downloadQueue.remove(title);
        if (activeDownload != null && activeDownload.title.equals(title))
            activeDownload.cancelled = true;
        saveDownloadQueue();
    }

    // The page list of a chapter from its page on the site: each of its sub-pages (the #page
    // options, <chapter>-<n>.html) shows up to ten images in .pic_box, in reading order.
    static ArrayList<MangaInfo.PageInfo> fetchPages(String mangaTitle, MangaInfo.ChapterInfo chapter) throws IOException {
        Element first = Jsoup.parse(new PageFetcher(chapter.url).fetch(true)).body();
        int subPages = first.getElementById("page").getElementsByTag("option").size();
        String folder = sanitizePath(mangaTitle + "/" + chapter.title);

        ArrayList<MangaInfo.PageInfo> pages = new ArrayList<>();
        for (int i = 1; i <= subPages; i++) {
            Element body = i == 1 ? first
                    : Jsoup.parse(new PageFetcher(chapter.url.replaceAll("\\d+\\.html", "") + i + ".html").fetch(true)).body();
            for (Element box : body.getElementsByClass("pic_box")) {
                MangaInfo.PageInfo page = new MangaInfo.PageInfo();
                page.index = pages.size() + 1;
                page.imageUrl = box.getElementsByTag("img").first().attr("src");
                page.fileName = folder + "/" + page.index + ".jpg";
                pages.add(page);
            }
        }
        return pages;
    }

    // The download worker of one title: it takes the chosen chapters (downloadStatus 1) oldest
    // first and saves their pages; the stored manga is updated after every page so that the
    // screens show the progress, and a chapter whose pages are all saved gets status 2.
    private static class DownloadTask implements Runnable {
        final String title;
        volatile boolean cancelled = false;
        volatile boolean finished = false;

        DownloadTask(String title) {
            this.title = title;
        }

        @Override
        public void run() {
            try {
                Set<String> attempted = new HashSet<>();
                while (!cancelled) {
                    MangaInfo manga = MangaStorage.loadManga(title);
                    if (manga == null || storePath.isEmpty())
                        break;

                    MangaInfo.ChapterInfo next = null;
                    for (int i = manga.chapters.size() - 1; i >= 0 && next == null; i--) {
                        MangaInfo.ChapterInfo chapter = manga.chapters.get(i);
                        if (chapter.downloadStatus == 1 && !attempted.contains(chapter.url))
                            next = chapter;
                    }
                    if (next == null)
                        break;

                    attempted.add(next.url);
                    downloadChapter(next);
                }

                synchronized (MangaStorage.class) {
                    MangaInfo manga = MangaStorage.loadManga(title);
                    if (!cancelled && manga != null) {
                        manga.downloading = false;
                        manga.storageSize = folderSize(storePath + "/" + title);
                        MangaStorage.saveManga(manga);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                finished = true;
                onDownloadFinished(this);
            }
        }

        private void downloadChapter(MangaInfo.ChapterInfo chapter) {
            List<MangaInfo.PageInfo> pages = chapter.pages;
            try {
                if (pages.isEmpty()) {
                    pages = fetchPages(title, chapter);
                    saveProgress(chapter.url, pages, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            int done = 0;
            for (MangaInfo.PageInfo page : pages) {
                if (cancelled)
                    return;

                File file = new File(storePath, page.fileName);
                if (!file.isFile() || file.length() == 0) {
                    try {
                        byte[] data = fetchBytes(page.imageUrl, chapter.url);
                        file.getParentFile().mkdirs();
                        File temp = new File(file.getPath() + ".part");
                        try (FileOutputStream out = new FileOutputStream(temp)) {
                            out.write(data);
                        }
                        if (!temp.renameTo(file))
                            continue;
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                }
                saveProgress(chapter.url, pages, ++done);
            }
        }

        // Writes one chapter's download progress into the stored manga, leaving the rest as it is stored
        private void saveProgress(String chapterUrl, List<MangaInfo.PageInfo> pages, int done) {
            synchronized (MangaStorage.class) {
                MangaInfo manga = MangaStorage.loadManga(title);
                if (cancelled || manga == null)
                    return;

                for (MangaInfo.ChapterInfo chapter : manga.chapters) {
                    // a chapter that the user took off the download list meanwhile stays as it is
                    if (chapter.url.equals(chapterUrl) && chapter.downloadStatus > 0) {
                        chapter.pages = pages;
                        chapter.totalPages = pages.size();
                        chapter.downloadedPages = done;
                        if (done > 0 && done == pages.size())
                            chapter.downloadStatus = 2;
                    }
                }
                MangaStorage.saveManga(manga);
            }
        }
    }

    // ---- screen helpers ----

    // Computes the size of a manga folder, shows it and keeps it in the stored manga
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
                MangaInfo manga = MangaStorage.loadManga(title);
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

    // Shows how much of the chapters chosen for download is on the device, in percent
    public static class DownloadProgressTask extends AsyncTask<MangaInfo, Void, String[]> {
        private final TextView percentText;

        public DownloadProgressTask(TextView percentText) {
            this.percentText = percentText;
        }

        // {chapters complete/chosen, percent}
        @Override
        protected String[] doInBackground(MangaInfo... params) {
            float sum = 0;
            int chosen = 0, complete = 0;
            for (MangaInfo.ChapterInfo chapter : params[0].chapters) {
                if (chapter.downloadStatus == 0)
                    continue;
                chosen++;
                if (chapter.downloadStatus == 2) {
                    complete++;
                    sum += 1;
                } else if (chapter.totalPages > 0) {
                    sum += (float) chapter.downloadedPages / chapter.totalPages;
                }
            }
            return new String[]{complete + "/" + chosen, chosen == 0 ? "" : (int) (100 * sum / chosen) + "%"};
        }

        @Override
        protected void onPostExecute(String[] progress) {
            percentText.setText(progress[1]);
        }
    }

    // The same, with the number of complete chapters of those chosen as well
    public static class ChapterProgressTask extends DownloadProgressTask {
        private final TextView downloadText;

        public ChapterProgressTask(TextView downloadText, TextView percentText) {
            super(percentText);
            this.downloadText = downloadText;
        }

        @Override
        protected void onPostExecute(String[] progress) {
            super.onPostExecute(progress);
            downloadText.setText(progress[0]);
        }
    }
}
