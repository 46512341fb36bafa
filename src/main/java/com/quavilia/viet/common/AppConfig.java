/*
 * Global state and helpers of the blogtruyen (Vietnamese) source: the reader and app settings
 * (stored in "MangaVietInfo"), the list store, the storage folders, the site's genre lists, the
 * detail page parser and the stored-manga helpers, the download queue (a single worker thread
 * running one DownloadRunnable per title) and the backup sync with the app server.
 */
package com.quavilia.viet.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.quavilia.manga_reader.R;
import com.quavilia.viet.activity.SettingFragment;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppConfig {
    public static Activity mainActivity;
    public static Activity currentActivity;
    public static ContextWrapper appContext;
    public static IInAppBillingService billingService;
    public static boolean adsRemoved = false;

    public static String adUnitId = "vi-native-list";
    public static String adUnitIdPhone = "vi-phone";
    public static String adUnitIdTablet = "vi-tablet";
    public static String phoneInterstitialId = "vi-interstitial-phone";
    public static String tabletInterstitialId = "vi-interstitial-tablet";

    // the list that Home shows: "" for all titles, else a genre's list URL (see genreUrls)
    public static String customUrl = "";
    // the author that SearchByAuthorActivity lists
    public static String selectedTitle = "";
    // the lists changed since the last upload of the backup
    public static boolean favoritesChanged = false;

    public static String downloadPath = "";
    public static String coverPath = "";
    public static List<StorageUtil.StorageVolume> storageVolumes;

    public static final String[] genreNames = {"Hành động", "Phiêu lưu", "Giả tưởng", "Khoa học viễn tưởng", "Học đường",
            "Lãng mạn", "Hài hước", "Trinh thám"};
    public static final String[] genreUrls = new String[genreNames.length];

    static {
        for (int i = 0; i < genreUrls.length; i++)
            genreUrls[i] = "http://blogtruyen.com/ajax/Category/AjaxLoadMangaByCategory?id=" + (i + 1);
    }

    private static final String SITE = "http://blogtruyen.com/";
    private static final String INFO = "MangaVietInfo";
    private static final String[] SYNCED_LISTS = {"FAVORITES", "DOWNLOAD", "RECENT"};

    private static Context context;
    private static AppPreferences store;

    private static final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    private static final LinkedList<String> downloadQueue = new LinkedList<>();
    private static DownloadRunnable activeDownload;

    // ---- context and list store ----

    static Context getContext() {
        return context;
    }

    private static void remember(Context ctx) {
        if (ctx == null)
            return;
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (app != context)
            store = null; // the list store belongs to the application it was opened with
        context = app;
    }

    public static AppPreferences getInstance(Context ctx) {
        remember(ctx);
        if (store == null)
            store = new AppPreferences(context);
        return store;
    }

    public static AppPreferences getInstance() {
        return getInstance(context);
    }

    // Sets up the list store and the storage folders, also in a process that MainActivity did not start
    public static void init(Activity activity) {
        adsRemoved = adsRemoved || getInstance(activity).getBoolean("removeads");
        String root = getStoragePath(activity, false);
        if (downloadPath.isEmpty() && root != null) {
            downloadPath = buildPath(root, activity.getString(R.string.app_name), "MangaViet_DL");
            coverPath = buildPath(root, activity.getString(R.string.app_name), "MangaViet_CV");
        }
    }

    private static SharedPreferences settings(Context ctx) {
        remember(ctx);
        return context.getSharedPreferences(INFO, Context.MODE_PRIVATE);
    }

    // ---- reader and app settings ----

    public static int getOrientation(Context ctx) {
        return settings(ctx).getInt("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public static void setOrientation(Context ctx, int value) {
        settings(ctx).edit().putInt("ORIENTATION", value).apply();
    }

    // 0 Home, 1 Favorites, 2 Downloads, 3 Recent
    public static int getDefaultScreen(Context ctx) {
        return settings(ctx).getInt("DEFAULT_SCREEN", 0);
    }

    public static void setDefaultScreen(Context ctx, int value) {
        settings(ctx).edit().putInt("DEFAULT_SCREEN", value).apply();
    }

    public static boolean isAdultMode(Context ctx) {
        return settings(ctx).getBoolean("ADULT", false);
    }

    public static void setAdultMode(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("ADULT", value).apply();
    }

    public static boolean isNotificationEnabled(Context ctx) {
        return settings(ctx).getBoolean("NOTIFICATION", true);
    }

    public static void setNotificationEnabled(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("NOTIFICATION", value).apply();
    }

    public static boolean isZoomEnabled(Context ctx) {
        return settings(ctx).getBoolean("ZOOM", false);
    }

    public static void setZoomEnabled(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("ZOOM", value).apply();
    }

    public static boolean isAutoDelete(Context ctx) {
        return settings(ctx).getBoolean("AUTO_DELETE", false);
    }

    public static void setAutoDelete(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("AUTO_DELETE", value).apply();
    }

    // 0 vertical, 1 horizontal
    public static int getReadMode(Context ctx) {
        return settings(ctx).getInt("READ_MODE", 0);
    }

    public static void setReadMode(Context ctx, int value) {
        settings(ctx).edit().putInt("READ_MODE", value).apply();
    }

    public static boolean isAutoScroll(Context ctx) {
        return settings(ctx).getBoolean("AUTO_SCROLL", false);
    }

    public static void setAutoScroll(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("AUTO_SCROLL", value).apply();
    }

    // index of the speed slider
    public static int getScrollSpeed(Context ctx) {
        return settings(ctx).getInt("SCROLL_SPEED", 0);
    }

    public static void setScrollSpeed(Context ctx, int value) {
        settings(ctx).edit().putInt("SCROLL_SPEED", value).apply();
    }

    // The update check of the favourites runs while the new-chapter notifications are on
    public static boolean canCheckForUpdates(Context ctx) {
        return isNotificationEnabled(ctx);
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

    // ---- storage ----

    // the chosen storage root: its display name (custom) or its path; null when none was chosen yet
    public static String getStoragePath(Context ctx, boolean custom) {
        SharedPreferences prefs = settings(ctx);
        String path = prefs.getString("STORAGE_PATH", null);
        return path == null || !custom ? path : prefs.getString("STORAGE_NAME", path);
    }

    public static void saveStorageVolume(Context ctx, StorageUtil.StorageVolume volume) {
        settings(ctx).edit().putString("STORAGE_NAME", volume.getDisplayName()).putString("STORAGE_PATH", volume.path).apply();
    }

    // The app's folders carry the sanitised names, as the screens sanitise every download path
    public static String buildPath(String root, String appName, String folder) {
        return sanitizePath(root + "/" + appName + "/" + folder);
    }

    public static String joinPaths(String root, String folder) {
        return sanitizePath(root + "/" + folder);
    }

    public static String sanitizePath(String path) {
        return path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
    }

    public static boolean hasEnoughSpace(long bytes) {
        File dir = new File(downloadPath);
        while (dir != null && !dir.exists())
            dir = dir.getParentFile();
        return dir != null && dir.getUsableSpace() > bytes;
    }

    // free and total space of a storage root, e.g. "3 GB / 16 GB"
    public static String getFreeSpace(String root) {
        if (root == null || !new File(root).exists())
            return null;
        File dir = new File(root);
        return FileUtils.byteCountToDisplaySize(dir.getUsableSpace()) + " / " + FileUtils.byteCountToDisplaySize(dir.getTotalSpace());
    }

    static String getFolderSize(String path) {
        File dir = new File(sanitizePath(path));
        return FileUtils.byteCountToDisplaySize(dir.isDirectory() ? FileUtils.sizeOfDirectory(dir) : 0L);
    }

    public static String findLocalFile(String fileName, String dir) {
        if (fileName == null || fileName.isEmpty() || dir == null)
            return null;
        File file = new File(dir, fileName);
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    public static Bitmap loadCover(String fileName, String dir) {
        String path = findLocalFile(fileName, dir);
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    // ---- network ----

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

    public static String fetchText(String url) throws IOException {
        return new String(fetchBytes(url), "UTF-8");
    }

    // ---- the site's detail page and the stored manga ----

    // Reads a manga's detail page: cover, author, genres, status, last update, summary and the
    // chapters, newest first
    public static Manga parseManga(String url) throws IOException {
        Element body = Jsoup.connect(url).timeout(60000).get().body();
        Manga manga = new Manga();
        manga.url = url;
        manga.title = body.select("h1.entry-title").text();
        manga.coverUrl = body.select(".thumbnail img").attr("src");
        manga.author = body.select("a.author").text();
        manga.genres = TextUtils.join(", ", body.select("a.category").eachText());
        manga.status = body.select("span.status").text();
        manga.updated = body.select("span.updated").text();
        manga.description = body.select(".summary").text();
        for (Element link : body.select("#list-chapters .title a")) {
            Manga.Chapter chapter = new Manga.Chapter();
            chapter.name = link.text();
            chapter.url = SITE + link.attr("href");
            manga.chapters.add(chapter);
            manga.pages.add(chapter.url);
        }
        return manga;
    }

    // The title's entry in the site's search by title (its link and cover), or null
    static Manga findByTitle(String title) throws IOException {
        String url = SITE + "timkiem?Option=1&keyword=" + URLEncoder.encode(title, "UTF-8");
        Element body = Jsoup.connect(url).timeout(60000).get().body();
        for (Element item : body.select(".list > p")) {
            Element link = item.select("span a").first();
            Element tooltip = link == null ? null : body.getElementById(item.select("span").first().attr("data-tiptip"));
            if (tooltip != null && link.text().equals(title)) {
                Manga manga = new Manga();
                manga.title = title;
                manga.url = SITE + link.attr("href");
                manga.coverUrl = tooltip.select("img").attr("src");
                return manga;
            }
        }
        return null;
    }

    public static String fetchCoverUrl(String title) throws IOException {
        Manga found = findByTitle(title);
        return found == null ? "" : found.coverUrl;
    }

    public static void setCover(Manga manga, String coverUrl) {
        manga.coverUrl = coverUrl;
    }

    // The title's details from the site, found through its stored link or the search by title;
    // their pages stay empty when they cannot be read
    public static Manga fetchManga(String title) {
        try {
            Manga stored = MangaStore.getManga(title);
            Manga found = stored != null && !stored.url.isEmpty() ? stored : findByTitle(title);
            if (found != null) {
                Manga manga = parseManga(found.url);
                manga.title = title;
                return manga;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Manga manga = new Manga();
        manga.title = title;
        return manga;
    }

    // The chapters keep the reading and download state of the same chapters in the other list
    private static void keepState(List<Manga.Chapter> chapters, List<Manga.Chapter> old) {
        for (Manga.Chapter chapter : chapters) {
            for (Manga.Chapter saved : old) {
                if (saved.url.equals(chapter.url)) {
                    chapter.isRead = saved.isRead;
                    chapter.selected = saved.selected;
                    chapter.downloadedPages = saved.downloadedPages;
                    chapter.totalPages = saved.totalPages;
                    chapter.pages = saved.pages;
                    break;
                }
            }
        }
    }

    // Takes the details and the chapter list that were read from the site into the manga
    public static void mergeManga(Manga target, Manga fetched) {
        target.url = fetched.url;
        target.coverUrl = fetched.coverUrl;
        target.author = fetched.author;
        target.genres = fetched.genres;
        target.status = fetched.status;
        target.updated = fetched.updated;
        if (!fetched.description.isEmpty())
            target.description = fetched.description;
        keepState(fetched.chapters, target.chapters);
        target.chapters = fetched.chapters;
        target.pages = fetched.pages;
    }

    // Brings the manga up to date with its stored copy (reading and download state, details that
    // it lacks) and returns it; a manga that is not stored comes back as it is
    public static Manga reloadManga(Manga manga) {
        Manga stored = MangaStore.getManga(manga.title);
        if (stored == null)
            return manga;
        if (manga.chapters.isEmpty())
            manga.chapters = stored.chapters;
        else
            keepState(manga.chapters, stored.chapters);
        if (manga.pages.isEmpty())
            manga.pages = stored.pages;
        if (manga.url.isEmpty())
            manga.url = stored.url;
        if (manga.coverUrl.isEmpty())
            manga.coverUrl = stored.coverUrl;
        if (manga.author.isEmpty()) {
            manga.author = stored.author;
            manga.genres = stored.genres;
            manga.status = stored.status;
            manga.updated = stored.updated;
        }
        if (manga.description.isEmpty())
            manga.description = stored.description;
        manga.size = stored.size;
        manga.isNew = stored.isNew;
        manga.isDownloading = stored.isDownloading;
        manga.downloaded = stored.downloaded;
        manga.localPath = stored.localPath;
        return manga;
    }

    public static Manga copyManga(Manga manga) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new ObjectOutputStream(bytes).writeObject(manga);
            return (Manga) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Re-reads the stored title's chapter list from its detail page; when the site has more
    // chapters than were stored, stores them and marks the manga new
    public static boolean hasNewChapters(String title) {
        Manga manga = MangaStore.getManga(title);
        if (manga == null || manga.url.isEmpty())
            return false;
        Manga fetched;
        try {
            fetched = parseManga(manga.url);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        synchronized (MangaStore.class) {
            manga = MangaStore.getManga(title);
            if (manga == null || fetched.chapters.size() <= manga.chapters.size())
                return false;
            mergeManga(manga, fetched);
            manga.isNew = true;
            MangaStore.saveManga(manga);
        }
        return true;
    }

    // ---- download queue ----

    // true while the title waits in the queue behind another download
    public static synchronized boolean isQueued(String title) {
        return downloadQueue.contains(title);
    }

    static synchronized boolean isDownloading(String title) {
        return activeDownload != null && activeDownload.isRunning() && activeDownload.title.equals(title);
    }

    // Queues the title's chosen chapters for download and starts the queue
    public static synchronized void startDownload(String title) {
        if (!isDownloading(title) && !downloadQueue.contains(title))
            downloadQueue.add(title);
        stopService();
    }

    // Takes the title off the queue and stops its download after the page in progress
    public static synchronized void stopDownload(String title) {
        downloadQueue.remove(title);
        if (activeDownload != null && activeDownload.title.equals(title))
            activeDownload.cancel();
    }

    // Ends the turn of a stopped title at the download worker: it goes on with the next queued title
    public static synchronized void stopService() {
        if (activeDownload != null && activeDownload.isRunning())
            return;
        String next = downloadQueue.poll();
        activeDownload = next == null ? null : new DownloadRunnable(next);
        if (activeDownload != null)
            downloadExecutor.execute(activeDownload);
    }

    static synchronized void onDownloadFinished(DownloadRunnable download) {
        if (download == activeDownload)
            stopService();
    }

    // ---- backup sync with the app server ----

    private static String syncUrl(String email) throws IOException {
        return "http://vendor.example/Sync/" + context.getPackageName() + "/" + URLEncoder.encode(email, "UTF-8");
    }

    // The backup stored for the e-mail, or null when there is none yet
    public static InputStream downloadBackup(String email) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(syncUrl(email)).openConnection();
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        try {
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND)
                return null;
            try (InputStream in = connection.getInputStream()) {
                return new ByteArrayInputStream(IOUtils.toByteArray(in));
            }
        } finally {
            connection.disconnect();
        }
    }

    // Uploads the FAVORITES, DOWNLOAD and RECENT lists as the e-mail's backup, from this device
    public static void uploadSettings(String email, String deviceId) throws Exception {
        JSONObject backup = new JSONObject();
        for (String key : SYNCED_LISTS)
            backup.put(key, new JSONArray(getInstance(context).getStringList(key)));
        HttpURLConnection connection = (HttpURLConnection) new URL(syncUrl(email) + "?device="
                + URLEncoder.encode(deviceId, "UTF-8")).openConnection();
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(backup.toString().getBytes("UTF-8"));
            }
            if (connection.getResponseCode() >= 400)
                throw new IOException("HTTP " + connection.getResponseCode());
        } finally {
            connection.disconnect();
        }
        settings(context).edit().putString("SyncDate", new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date())).apply();
    }

    // Restores the lists from a backup: overwrite replaces each list, otherwise the backup's
    // titles are added after the local ones
    public static void restoreFromStream(InputStream in, boolean overwrite, SettingFragment.SyncTask task) throws Exception {
        if (in == null)
            return;
        JSONObject backup = new JSONObject(IOUtils.toString(in, "UTF-8"));
        AppPreferences prefs = getInstance(context);
        int done = 0;
        for (String key : SYNCED_LISTS) {
            JSONArray titles = backup.optJSONArray(key);
            ArrayList<String> list = overwrite ? new ArrayList<String>() : prefs.getStringList(key);
            for (int i = 0; titles != null && i < titles.length(); i++) {
                if (!list.contains(titles.getString(i)))
                    list.add(titles.getString(i));
            }
            prefs.putStringList(key, list);
            if (task != null)
                task.reportProgress(30 + ++done * 50 / SYNCED_LISTS.length);
        }
    }

    // ---- screen helpers ----

    // Computes the size of a manga folder, shows it and keeps it in the stored manga
    public static class FolderSizeTask extends AsyncTask<String, Void, String> {
        private final TextView storageText;
        private final String title;

        public FolderSizeTask(TextView storageText, String title) {
            this.storageText = storageText;
            this.title = title;
        }

        @Override
        protected String doInBackground(String... params) {
            String size = getFolderSize(params[0]);
            synchronized (MangaStore.class) {
                Manga manga = MangaStore.getManga(title);
                if (manga != null) {
                    manga.size = size;
                    MangaStore.saveManga(manga);
                }
            }
            return size;
        }

        @Override
        protected void onPostExecute(String size) {
            storageText.setText(size);
        }
    }

    // Shows the download progress of a manga: the complete chapters of those chosen, and the
    // pages on the device in percent
    public static class MangaStatusTask extends AsyncTask<Manga, Void, String[]> {
        private final TextView downloadText, percentText;

        public MangaStatusTask(TextView downloadText, TextView percentText) {
            this.downloadText = downloadText;
            this.percentText = percentText;
        }

        @Override
        protected String[] doInBackground(Manga... params) {
            Manga manga = MangaStore.getManga(params[0].title);
            if (manga == null)
                manga = params[0];
            params[0].isDownloading = manga.isDownloading;
            int chosen = 0, complete = 0;
            float sum = 0;
            for (Manga.Chapter chapter : manga.chapters) {
                if (!chapter.selected)
                    continue;
                chosen++;
                if (chapter.totalPages > 0) {
                    complete += chapter.downloadedPages == chapter.totalPages ? 1 : 0;
                    sum += (float) chapter.downloadedPages / chapter.totalPages;
                }
            }
            return new String[]{complete + "/" + chosen, chosen == 0 ? "" : (int) (100 * sum / chosen) + "%"};
        }

        @Override
        protected void onPostExecute(String[] text) {
            downloadText.setText(text[0]);
            percentText.setText(text[1]);
        }
    }
}
