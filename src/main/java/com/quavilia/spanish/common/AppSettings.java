/*
 * Global state and helpers of the tumangaonline (Spanish) source: the reader and app settings (stored
 * in "MangaSpanishInfo"), the list store "MangaSpanish_preferences" (FAVORITES, DOWNLOAD, RECENT), the
 * storage folders, the site's JSON API (list entries, chapter lists, chapter pages), the download queue
 * (one worker thread running one Downloader per title) and the backup sync of the lists with the
 * maker's server.
 */
package com.quavilia.spanish.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.quavilia.manga_reader.R;
import com.quavilia.spanish.activity.SettingFragment;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppSettings {
    public static Application app;
    public static Activity currentActivity;
    public static IInAppBillingService billingService;
    public static boolean adsRemoved = false;

    public static String nativeAdUnitId = "es-native-list";
    public static String smallAdUnitId = "es-banner-phone";
    public static String largeAdUnitId = "es-banner-tablet";
    public static String interstitialAdUnitId = "es-interstitial-phone";
    public static String interstitialTabletAdUnitId = "es-interstitial-tablet";

    // the home list: the drawer's genre filter ("" for all), the title searched ("" for none) and the
    // API's sort fields, [0] ascending, the others descending
    public static String genreId = "";
    public static String searchText = "";
    public static final String[] sortOptions = {"nombre", "puntuacion", "numVisto"};
    public static final String[] genreNames = {"Acción", "Aventura", "Ciencia ficción", "Comedia", "Escolar", "Fantasía", "Misterio", "Romance"};
    public static String authorName = "";
    // the lists changed since the last upload of the backup
    public static boolean favoritesChanged = false;
    public static boolean downloadsChanged = false;

    public static String downloadDir = "";
    public static String coverDir = "";
    public static List<StorageUtil.StorageInfo> storageList;

    static final String SITE = "https://tumangaonline.com";
    private static final String LIST_SEPARATOR = "\u201a\u2017\u201a";
    private static final String[] SYNCED_LISTS = {"FAVORITES", "DOWNLOAD", "RECENT"};

    private static final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    private static final LinkedList<String> downloadQueue = new LinkedList<>();
    private static Downloader activeDownload;

    // The list store that RootActivity counts the favourites of; lists are joined with LIST_SEPARATOR
    public static class ListStore {
        private final SharedPreferences prefs;

        ListStore(Context context) {
            prefs = context.getSharedPreferences("MangaSpanish_preferences", Context.MODE_PRIVATE);
        }

        public ArrayList<String> getStringList(String key) {
            return new ArrayList<>(Arrays.asList(TextUtils.split(prefs.getString(key, ""), LIST_SEPARATOR)));
        }

        public void putStringList(String key, List<String> list) {
            prefs.edit().putString(key, TextUtils.join(LIST_SEPARATOR, list)).apply();
        }

        public boolean getBoolean(String key) {
            return prefs.getBoolean(key, false);
        }

        public void setBoolean(String key, boolean value) {
            prefs.edit().putBoolean(key, value).apply();
        }

        public void clear() {
            prefs.edit().clear().apply();
        }
    }

    public static ListStore getInstance(Context context) {
        remember(context);
        return new ListStore(app);
    }

    public static ListStore getInstance() {
        return new ListStore(app);
    }

    private static void remember(Context context) {
        if (context != null)
            app = (Application) context.getApplicationContext();
    }

    // Keeps the application and the download folders, also in a process that MainActivity did not start
    public static void refreshSettings(Context context) {
        remember(context);
        String path = getStoragePath(context, false);
        if (downloadDir.isEmpty() && path != null) {
            downloadDir = joinPath(new String[]{path, context.getString(R.string.app_name), "MangaSpanish_DL"});
            coverDir = joinPath(new String[]{path, context.getString(R.string.app_name), "MangaSpanish_CV"});
        }
    }

    private static SharedPreferences settings(Context context) {
        remember(context);
        return app.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
    }

    // ---- reader and app settings ----

    public static int getOrientationLock(Context context) {
        return settings(context).getInt("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public static void setOrientationLock(Context context, int orientation) {
        settings(context).edit().putInt("ORIENTATION", orientation).apply();
    }

    // 0 Home, 1 Favorites, 2 Downloads, 3 Recent
    public static int getDefaultSection(Context context) {
        return settings(context).getInt("DEFAULT_SECTION", 0);
    }

    public static void setDefaultSection(Context context, int section) {
        settings(context).edit().putInt("DEFAULT_SECTION", section).apply();
    }

    public static boolean isAdultEnabled(Context context) {
        return settings(context).getBoolean("ADULT", false);
    }

    public static void setAdultEnabled(Context context, boolean value) {
        settings(context).edit().putBoolean("ADULT", value).apply();
    }

    public static boolean isNotificationEnabled(Context context) {
        return settings(context).getBoolean("NOTIFICATION", true);
    }

    public static void setNotificationEnabled(Context context, boolean value) {
        settings(context).edit().putBoolean("NOTIFICATION", value).apply();
    }

    public static boolean isZoomEnabled(Context context) {
        return settings(context).getBoolean("ZOOM", false);
    }

    public static void setZoomEnabled(Context context, boolean value) {
        settings(context).edit().putBoolean("ZOOM", value).apply();
    }

    public static boolean isAutoDelete(Context context) {
        return settings(context).getBoolean("AUTO_DELETE", false);
    }

    public static void setAutoDelete(Context context, boolean value) {
        settings(context).edit().putBoolean("AUTO_DELETE", value).apply();
    }

    // 0 vertical scrolling, 1 horizontal pages
    public static int getReadMode(Context context) {
        return settings(context).getInt("READ_MODE", 0);
    }

    public static void setReadMode(Context context, int mode) {
        settings(context).edit().putInt("READ_MODE", mode).apply();
    }

    public static boolean isAutoScrollEnabled(Context context) {
        return settings(context).getBoolean("AUTO_SCROLL", false);
    }

    public static void setAutoScrollEnabled(Context context, boolean value) {
        settings(context).edit().putBoolean("AUTO_SCROLL", value).apply();
    }

    public static int getSavedScrollSpeed(Context context) {
        return settings(context).getInt("SCROLL_SPEED", 0);
    }

    public static void saveScrollSpeed(Context context, int index) {
        settings(context).edit().putInt("SCROLL_SPEED", index).apply();
    }

    public static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    // ---- storage ----

    // The chosen storage root (its shown name when custom), or null when none was chosen yet
    public static String getStoragePath(Context context, boolean custom) {
        SharedPreferences prefs = settings(context);
        String path = prefs.getString("STORAGE_PATH", null);
        return path == null || !custom ? path : prefs.getString("STORAGE_LABEL", path);
    }

    public static void setStorage(Context context, StorageUtil.StorageInfo storage) {
        settings(context).edit().putString("STORAGE_LABEL", storage.getDisplayPath()).putString("STORAGE_PATH", storage.path).apply();
    }

    // The app's folders carry the sanitised names, as the screens sanitise every download path
    public static String joinPath(String[] parts) {
        return sanitize(TextUtils.join("/", parts));
    }

    static String sanitize(String path) {
        return path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
    }

    // free and total space of a storage root, e.g. "3 GB / 16 GB"
    public static String describeStorage(String path) {
        if (path == null || !new File(path).exists())
            return null;
        File dir = new File(path);
        return FileUtils.byteCountToDisplaySize(dir.getUsableSpace()) + " / " + FileUtils.byteCountToDisplaySize(dir.getTotalSpace());
    }

    public static boolean hasEnoughSpace(long bytes) {
        File dir = new File(downloadDir);
        while (dir != null && !dir.exists())
            dir = dir.getParentFile();
        return dir != null && dir.getUsableSpace() > bytes;
    }

    public static String folderSize(String path) {
        File dir = new File(sanitize(path));
        return FileUtils.byteCountToDisplaySize(dir.isDirectory() ? FileUtils.sizeOfDirectory(dir) : 0L);
    }

    // The full path of a saved file (a downloaded page, a cover), or null when it is not there
    public static String findCachedImagePath(String relPath, String root) {
        if (relPath == null || relPath.isEmpty() || root == null || root.isEmpty())
            return null;
        File file = new File(root, relPath);
        return file.isFile() ? file.getAbsolutePath() : null;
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

    public static String readUrl(String url) throws IOException {
        return new String(fetchBytes(url), "UTF-8");
    }

    public static boolean isValidImageUrl(String url) {
        return url != null && url.matches("https?://[^\\s\"'<>]+");
    }

    // The image answers with an image
    public static boolean isImageAvailable(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(30000);
            try {
                String type = connection.getContentType();
                return connection.getResponseCode() == 200 && type != null && type.startsWith("image/");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    // ---- the site's API ----

    // One entry of the API's manga lists (the same fields as the author search reads)
    public static MangaInfo parseManga(JSONObject item, List<String> favorites) throws Exception {
        MangaInfo manga = new MangaInfo();
        manga.id = String.valueOf(item.getInt("id"));
        manga.title = item.getString("nombre");
        manga.url = SITE + "/api/v1/mangas/" + manga.id + "/capitulos?page=1";
        manga.imageUrl = item.getString("imageUrl");
        if (!manga.imageUrl.startsWith("http"))
            manga.imageUrl = "https://img1.tumangaonline.com/" + manga.imageUrl;
        manga.rating = item.getString("puntuacion");
        manga.demographic = item.getString("demografia");
        JSONObject info = item.getJSONObject("info");
        manga.synopsis = info.getString("sinopsis");
        manga.views = info.getString("numVisto");
        try {
            manga.views = new DecimalFormat("#,###,###").format(Long.valueOf(manga.views)) + " views";
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        JSONArray authors = item.getJSONArray("autores");
        manga.author = authors.length() > 0 ? authors.getJSONObject(0).getString("autor") : "";
        JSONArray genres = item.getJSONArray("generos");
        for (int g = 0; g < genres.length(); g++)
            manga.genres += (g > 0 ? ", " : "") + genres.getJSONObject(g).getString("genero");
        manga.favorite = favorites.contains(manga.title);
        return manga;
    }

    // Reads every page of the manga's chapter list, newest first; the newest chapter's upload time becomes lastUpdate
    public static List<MangaInfo.ChapterEntry> fetchChapters(MangaInfo manga) throws Exception {
        List<MangaInfo.ChapterEntry> chapters = new ArrayList<>();
        for (int page = 1, last = 1; page <= last; page++) {
            JSONObject json = new JSONObject(new ApiRequest(manga.url.replaceAll("page=\\d+$", "page=" + page)).fetch(true));
            last = json.getInt("last_page");
            JSONArray data = json.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                MangaInfo.ChapterEntry chapter = new MangaInfo.ChapterEntry();
                chapter.title = item.getString("nombre");
                chapter.url = SITE + "/api/v1/capitulos/" + item.getInt("id");
                if (chapters.isEmpty())
                    manga.lastUpdate = item.getString("fechaSubida");
                chapters.add(chapter);
            }
        }
        return chapters;
    }

    // The fetched chapters, each with the reading and download state that the stored list has for it
    public static List<MangaInfo.ChapterEntry> mergeChapters(List<MangaInfo.ChapterEntry> stored, List<MangaInfo.ChapterEntry> fetched) {
        List<MangaInfo.ChapterEntry> chapters = new ArrayList<>();
        for (MangaInfo.ChapterEntry chapter : fetched) {
            for (MangaInfo.ChapterEntry known : stored)
                if (known.url.equals(chapter.url))
                    chapter = known;
            chapters.add(chapter);
        }
        return chapters;
    }

    // The stored copy of the manga (chapters, reading and download state), or the manga itself when none is stored
    public static MangaInfo refreshMangaInfo(MangaInfo manga) {
        MangaInfo stored = MangaStorage.load(manga.title);
        return stored == null ? manga : stored;
    }

    // Reads the stored title's chapter list from the site; when it has more chapters than were stored,
    // they are stored and the manga is marked as having new chapters
    public static boolean checkForUpdates(String title) {
        MangaInfo manga = MangaStorage.load(title);
        if (manga == null || manga.url.isEmpty())
            return false;
        try {
            List<MangaInfo.ChapterEntry> fetched = fetchChapters(manga);
            synchronized (MangaStorage.class) {
                MangaInfo stored = MangaStorage.load(title);
                if (stored == null || fetched.size() <= stored.chapters.size())
                    return false;
                stored.chapters = mergeChapters(stored.chapters, fetched);
                stored.lastUpdate = manga.lastUpdate;
                stored.hasNew = true;
                MangaStorage.save(stored);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // The page list of a chapter from the API, as the reader makes it
    static List<MangaInfo.PageInfo> fetchPages(MangaInfo manga, MangaInfo.ChapterEntry chapter) throws Exception {
        JSONObject json = new JSONObject(new ApiRequest(chapter.url).fetch(true));
        String[] files = json.getString("imagenes").replace("[\"", "").replace("\"]", "").split("\",\"");
        JSONObject info = json.getJSONObject("capitulo");
        List<MangaInfo.PageInfo> pages = new ArrayList<>();
        for (String file : files) {
            MangaInfo.PageInfo page = new MangaInfo.PageInfo();
            page.index = pages.size() + 1;
            page.url = String.format(Locale.US, "https://img1.tumangaonline.com/subidas/%s/%s/%s/%s",
                    info.getString("idTomo"), info.getString("numCapitulo"), json.getString("idScan"), file);
            page.path = sanitize(manga.title + "/" + chapter.title + "/" + page.index + ".jpg");
            pages.add(page);
        }
        return pages;
    }

    // ---- download queue ----

    // true while the title waits in the queue behind another download
    public static synchronized boolean isQueued(String title) {
        return downloadQueue.contains(title);
    }

    private static synchronized boolean isRunning() {
        return activeDownload != null && !activeDownload.finished && !activeDownload.cancelled;
    }

    public static synchronized void queueDownload(String title) {
        if (!(isRunning() && activeDownload.title.equals(title)) && !downloadQueue.contains(title))
            downloadQueue.add(title);
        processQueue();
    }

    // Starts the next queued title when no download runs; with an empty queue it takes up the titles
    // of the DOWNLOAD list that are still marked as downloaded (e.g. after a restart)
    public static synchronized void processQueue() {
        if (isRunning())
            return;
        if (downloadQueue.isEmpty() && app != null) {
            for (String title : getInstance(app).getStringList("DOWNLOAD")) {
                MangaInfo manga = MangaStorage.load(title);
                if (manga != null && manga.downloaded)
                    downloadQueue.add(title);
            }
        }
        String next = downloadQueue.poll();
        if (next != null) {
            activeDownload = new Downloader(next);
            downloadExecutor.execute(activeDownload);
        }
    }

    // Stops and forgets the title's download; the stored manga is no longer marked as downloaded
    public static void removeDownload(String title) {
        synchronized (AppSettings.class) {
            downloadQueue.remove(title);
            if (activeDownload != null && activeDownload.title.equals(title))
                activeDownload.cancelled = true;
        }
        synchronized (MangaStorage.class) {
            MangaInfo manga = MangaStorage.load(title);
            if (manga != null && manga.downloaded) {
                manga.downloaded = false;
                MangaStorage.save(manga);
            }
        }
    }

    private static synchronized void onDownloadFinished(Downloader download) {
        if (download == activeDownload) {
            activeDownload = null;
            processQueue();
        }
    }

    // The download worker of one title: the chapters chosen for download (totalPages > 0) that are not
    // complete, oldest first, each page saved as <downloadDir>/<page.path>; the stored manga is updated
    // after every page. A page that fails leaves its chapter incomplete.
    private static class Downloader implements Runnable {
        final String title;
        volatile boolean cancelled = false;
        volatile boolean finished = false;

        Downloader(String title) {
            this.title = title;
        }

        @Override
        public void run() {
            try {
                Set<String> tried = new HashSet<>();
                while (!cancelled) {
                    MangaInfo manga = MangaStorage.load(title);
                    MangaInfo.ChapterEntry next = null;
                    for (int i = manga == null ? -1 : manga.chapters.size() - 1; i >= 0 && next == null; i--) {
                        MangaInfo.ChapterEntry chapter = manga.chapters.get(i);
                        if (chapter.totalPages > 0 && chapter.downloadedPages < chapter.totalPages && tried.add(chapter.url))
                            next = chapter;
                    }
                    if (next == null)
                        break;
                    download(manga, next);
                }
                synchronized (MangaStorage.class) {
                    MangaInfo manga = MangaStorage.load(title);
                    if (manga != null && !cancelled) {
                        manga.downloaded = false;
                        manga.cacheSignature = folderSize(downloadDir + "/" + title);
                        MangaStorage.save(manga);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                finished = true;
                onDownloadFinished(this);
            }
        }

        private void download(MangaInfo manga, MangaInfo.ChapterEntry chapter) {
            List<MangaInfo.PageInfo> pages = chapter.pages;
            try {
                if (pages.isEmpty())
                    pages = fetchPages(manga, chapter);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            int done = 0;
            for (MangaInfo.PageInfo page : pages) {
                if (cancelled)
                    return;
                File file = new File(downloadDir, page.path);
                if (!file.isFile()) {
                    try {
                        byte[] data = fetchBytes(page.url);
                        file.getParentFile().mkdirs();
                        File part = new File(file.getPath() + ".part");
                        try (OutputStream out = new FileOutputStream(part)) {
                            out.write(data);
                        }
                        if (!part.renameTo(file))
                            continue;
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                }
                done++;
                saveProgress(chapter.url, pages, done);
            }
        }

        // Writes the chapter's progress into the stored manga, unless the chapter was taken off the downloads meanwhile
        private void saveProgress(String chapterUrl, List<MangaInfo.PageInfo> pages, int done) {
            synchronized (MangaStorage.class) {
                MangaInfo manga = MangaStorage.load(title);
                if (manga == null || cancelled)
                    return;
                for (MangaInfo.ChapterEntry chapter : manga.chapters) {
                    if (chapter.url.equals(chapterUrl) && chapter.totalPages > 0) {
                        chapter.pages = pages;
                        chapter.totalPages = pages.size();
                        chapter.downloadedPages = done;
                    }
                }
                MangaStorage.save(manga);
            }
        }
    }

    // ---- backup of the lists on the maker's server ----

    private static String syncUrl(String email) throws IOException {
        return "http://accounts.example/Sync/" + app.getPackageName() + "/" + URLEncoder.encode(email, "UTF-8");
    }

    // The backup stored for the e-mail, or null when there is none yet
    public static InputStream downloadSyncData(String email) throws IOException {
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

    // Adds the backup's titles (one line "LIST<tab>titles" a list) after the device's ones; overwrite replaces the lists
    public static void importSyncData(InputStream in, boolean overwrite, SettingFragment.SyncTask task) throws IOException {
        if (in == null)
            return;
        ListStore store = getInstance(app);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        int done = 0;
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            String[] entry = line.split("\t", 2);
            if (entry.length < 2 || !Arrays.asList(SYNCED_LISTS).contains(entry[0]))
                continue;
            ArrayList<String> list = overwrite ? new ArrayList<String>() : store.getStringList(entry[0]);
            for (String title : TextUtils.split(entry[1], LIST_SEPARATOR))
                if (!title.isEmpty() && !list.contains(title))
                    list.add(title);
            store.putStringList(entry[0], list);
            if (task != null)
                task.reportProgress(30 + ++done * 50 / SYNCED_LISTS.length);
        }
    }

    // Uploads the device's lists as the e-mail's backup and notes the time in SyncDate
    public static void uploadSyncData(String email, String deviceId) throws IOException {
        StringBuilder backup = new StringBuilder();
        for (String key : SYNCED_LISTS)
            backup.append(key).append('\t').append(TextUtils.join(LIST_SEPARATOR, getInstance(app).getStringList(key))).append('\n');
        HttpURLConnection connection = (HttpURLConnection) new URL(syncUrl(email) + "?device=" + URLEncoder.encode(deviceId, "UTF-8")).openConnection();
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(backup.toString().getBytes("UTF-8"));
            }
            if (connection.getResponseCode() >= 400)
                throw new IOException("HTTP " + connection.getResponseCode());
        } finally {
            connection.disconnect();
        }
        favoritesChanged = downloadsChanged = false;
        settings(app).edit().putString("SyncDate", new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.US).format(new Date())).apply();
    }
}
