/*
 * Global state and helpers of the readmanga (Russian) source: the reader and app settings (stored in
 * "MangaRussianInfo"), the list store, the storage folders, the site's list options, the detail
 * page parser, the stored-manga helpers, the download queue (a single worker thread running one
 * DownloadRunnable per title) and the backup sync of the lists with the app server.
 */
package com.quavilia.russian.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.quavilia.manga_reader.R;
import com.quavilia.russian.activity.SettingFragment;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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
    public static boolean adsDisabled = false;
    public static String adUnitId = "ru-native-list";
    public static String nativeAdUnitId = "ru-native-search";
    public static String phoneAdUnitId = "ru-phone";
    public static String tabletAdUnitId = "ru-tablet";
    public static String interstitialAdUnitId = "ru-interstitial";
    public static String tabletInterstitialAdUnitId = "ru-interstitial-tablet";
    public static IInAppBillingService billingService;

    public static ContextWrapper appContext;
    public static Activity mainActivity;

    // list address that replaces the site's whole list when set; sort suffixes of the list address
    public static String baseUrl = "";
    public static String[] sortOptions = {"&sortType=rate", "&sortType=updated"};
    // the site's genres that the drawer lists after its sections; a genre's list address is GENRE_URL with its id put in
    public static final String GENRE_URL = "http://readmanga.me/list/genre/%s?lang=ru";
    public static String[] genreNames = {"Боевик", "Детектив", "Комедия", "Приключения", "Романтика", "Фантастика", "Фэнтези", "Школа"};
    public static String[] genreIds = {"action", "detective", "comedy", "adventure", "romance", "sci_fi", "fantasy", "school"};
    public static String cookie = "";
    public static String searchQuery = "";
    public static String authorName = "";
    public static boolean favoritesChanged = false;
    public static boolean downloadsChanged = false;

    public static List<StorageUtils.StorageVolume> storageVolumes;
    public static String downloadPath = "";
    public static String coverPath = "";

    static final String USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36";
    private static final String INFO = "MangaRussianInfo";
    private static final String[] SYNCED_LISTS = {"FAVORITES", "DOWNLOAD", "RECENT"};

    private static final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    private static final LinkedList<String> downloadQueue = new LinkedList<>();
    private static DownloadRunnable activeDownload;

    // Remembers the application and sets up the stored flags and the storage folders, also in a
    // process that MainActivity did not start
    public static void init(Context ctx) {
        appContext = (ContextWrapper) ctx.getApplicationContext();
        adsDisabled = getInstance(ctx).getFlag("removeads");
        if (downloadPath == null || downloadPath.isEmpty())
            setupStorage(ctx);
    }

    // The download and cover folders on the chosen storage, the first one found when none was chosen
    public static void setupStorage(Context ctx) {
        String root = getStorageRoot(ctx, false);
        if (root == null) {
            storageVolumes = StorageUtils.getStorageVolumes(ctx);
            setStorage(ctx, storageVolumes.get(0));
            root = storageVolumes.get(0).path;
        }
        downloadPath = joinPath(root, ctx.getString(R.string.app_name), "MangaRussian_DL");
        coverPath = joinPath(root, ctx.getString(R.string.app_name), "MangaRussian_CV");
    }

    public static AppPreferences getInstance(Context ctx) {
        return new AppPreferences(ctx);
    }

    public static AppPreferences getInstance() {
        return getInstance(appContext);
    }

    private static SharedPreferences settings(Context ctx) {
        return ctx.getSharedPreferences(INFO, Context.MODE_PRIVATE);
    }

    // ---- reader and app settings ----

    public static int getOrientation(Context ctx) {
        return settings(ctx).getInt("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public static void setOrientation(Context ctx, int orientation) {
        settings(ctx).edit().putInt("ORIENTATION", orientation).apply();
    }

    public static int getReadMode(Context ctx) {
        return settings(ctx).getInt("READ_MODE", 0);
    }

    public static void setReadMode(Context ctx, int mode) {
        settings(ctx).edit().putInt("READ_MODE", mode).apply();
    }

    public static int getScrollSpeed(Context ctx) {
        return settings(ctx).getInt("SCROLL_SPEED", 0);
    }

    public static void setScrollSpeed(Context ctx, int index) {
        settings(ctx).edit().putInt("SCROLL_SPEED", index).apply();
    }

    public static boolean isAutoScroll(Context ctx) {
        return settings(ctx).getBoolean("AUTO_SCROLL", false);
    }

    public static void setAutoScroll(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("AUTO_SCROLL", value).apply();
    }

    public static boolean isShowZoomControls(Context ctx) {
        return settings(ctx).getBoolean("ZOOM", false);
    }

    public static void setZoomEnabled(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("ZOOM", value).apply();
    }

    public static boolean isAdultEnabled(Context ctx) {
        return settings(ctx).getBoolean("ADULT", false);
    }

    public static void setAdultEnabled(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("ADULT", value).apply();
    }

    public static boolean isNotificationEnabled(Context ctx) {
        return settings(ctx).getBoolean("NOTIFICATION", true);
    }

    public static void setNotificationEnabled(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("NOTIFICATION", value).apply();
    }

    public static boolean isDeleteReadChapters(Context ctx) {
        return settings(ctx).getBoolean("AUTO_DELETE", false);
    }

    public static void setAutoDelete(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("AUTO_DELETE", value).apply();
    }

    // 0 Home, 1 Favorites, 2 Downloads, 3 Recent
    public static int getDefaultScreen(Context ctx) {
        return settings(ctx).getInt("DEFAULT_SCREEN", 0);
    }

    public static void setDefaultScreen(Context ctx, int screen) {
        settings(ctx).edit().putInt("DEFAULT_SCREEN", screen).apply();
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

    // the chosen storage's name (label true) or its path; null when none was chosen yet
    public static String getStorageRoot(Context ctx, boolean label) {
        SharedPreferences prefs = settings(ctx);
        String path = prefs.getString("STORAGE_PATH", null);
        return path == null || !label ? path : prefs.getString("STORAGE_LABEL", path);
    }

    public static void setStorage(Context ctx, StorageUtils.StorageVolume volume) {
        settings(ctx).edit().putString("STORAGE_LABEL", volume.getDisplayPath()).putString("STORAGE_PATH", volume.path).apply();
    }

    // The app's folders carry the sanitised names, as the screens sanitise every download path
    public static String joinPath(String... parts) {
        return sanitize(TextUtils.join("/", parts));
    }

    static String sanitize(String path) {
        return path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
    }

    // free and total space of a storage root, e.g. "3 GB / 16 GB"; null when it is not there
    public static String getFreeSpace(String path) {
        if (path == null || !new File(path).exists())
            return null;
        File dir = new File(path);
        return FileUtils.byteCountToDisplaySize(dir.getUsableSpace()) + " / " + FileUtils.byteCountToDisplaySize(dir.getTotalSpace());
    }

    public static boolean hasEnoughSpace(long bytes) {
        File dir = new File(downloadPath);
        while (dir != null && !dir.exists())
            dir = dir.getParentFile();
        return dir != null && dir.getUsableSpace() > bytes;
    }

    static String getFolderSize(String path) {
        File dir = new File(sanitize(path));
        return FileUtils.byteCountToDisplaySize(dir.isDirectory() ? FileUtils.sizeOfDirectory(dir) : 0L);
    }

    public static String getLocalFile(String relPath, String root) {
        if (relPath == null || relPath.isEmpty() || root == null)
            return null;
        File file = new File(root, relPath);
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    static Bitmap loadBitmap(String fileName, String dir) {
        String path = getLocalFile(fileName, dir);
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    // ---- network ----

    static byte[] fetchBytes(String url, String referer) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        if (referer != null)
            connection.setRequestProperty("Referer", referer);
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toByteArray(in);
        } finally {
            connection.disconnect();
        }
    }

    public static String fetchText(String url) throws IOException {
        return new String(fetchBytes(url, null), "UTF-8");
    }

    public static boolean isValidUrl(String url) {
        try {
            String protocol = new URL(url).getProtocol();
            return protocol.equals("http") || protocol.equals("https");
        } catch (Exception e) {
            return false;
        }
    }

    // ---- the site's pages ----

    // Reads the manga's detail page: author and its list address, genres, description, the date
    // of the newest chapter and the chapters, newest first. False when the page could not be read.
    public static boolean loadDetails(MangaInfo manga) {
        try {
            Document doc = new PageFetcher(manga.url).fetch(true);
            Element author = doc.select("a.person-link").first();
            if (author != null) {
                manga.author = author.text();
                manga.authorUrl = author.attr("abs:href");
            }
            manga.genres = TextUtils.join(", ", doc.select("p.genres a").eachText());
            manga.description = doc.select(".manga-description").text();
            manga.chapters = new ArrayList<>();
            for (Element row : doc.select(".chapters-link tr")) {
                Element link = row.select("a").first();
                if (link == null)
                    continue;
                MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
                chapter.name = link.text();
                chapter.url = link.attr("abs:href");
                if (manga.chapters.isEmpty()) {
                    manga.lastChapter = chapter.name;
                    Date date = new SimpleDateFormat("dd.MM.yyyy", Locale.US).parse(row.select("td.date").text());
                    manga.updateDate = new SimpleDateFormat("MMM dd, yyyy").format(date);
                }
                manga.chapters.add(chapter);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // The chapter's page images from the "rm_h.init( [[...]], 0, false);" call in its page, each
    // with its download path "name/chapter/N.jpg", as the reader names them
    static ArrayList<MangaInfo.PageInfo> fetchPages(String title, MangaInfo.ChapterInfo chapter) throws IOException {
        String html = new PageFetcher(chapter.url + "?mature=1").fetch(true).body().html();
        int start = html.indexOf("rm_h.init( [[") + 13;
        ArrayList<MangaInfo.PageInfo> pages = new ArrayList<>();
        for (String part : html.substring(start, html.indexOf("]], 0, false);", start)).split("\\],\\[")) {
            String[] fields = part.replaceAll("['\"]", "").split(",");
            if (fields.length > 2 && isValidUrl(fields[1] + fields[0] + fields[2])) {
                MangaInfo.PageInfo page = new MangaInfo.PageInfo();
                page.index = pages.size() + 1;
                page.url = fields[1] + fields[0] + fields[2];
                page.path = sanitize(title + "/" + chapter.name + "/" + page.index + ".jpg");
                pages.add(page);
            }
        }
        return pages;
    }

    // ---- stored manga ----

    // Brings the given manga up to date with its stored copy (reading and download state, stored
    // details) and returns it; a manga that is not stored comes back as it is.
    public static MangaInfo updateMangaInfo(MangaInfo manga) {
        MangaInfo stored = MangaStorage.load(manga.title);
        if (stored == null)
            return manga;

        if (manga.chapters.isEmpty())
            manga.chapters.addAll(stored.chapters);
        for (MangaInfo.ChapterInfo chapter : manga.chapters) {
            for (MangaInfo.ChapterInfo saved : stored.chapters) {
                if (saved.url.equals(chapter.url)) {
                    chapter.read = saved.read;
                    chapter.downloadStatus = saved.downloadStatus;
                    chapter.downloadedPages = saved.downloadedPages;
                    chapter.pages = saved.pages;
                    break;
                }
            }
        }
        if (manga.url.isEmpty())
            manga.url = stored.url;
        if (manga.imageUrl.isEmpty())
            manga.imageUrl = stored.imageUrl;
        if (manga.author.isEmpty()) {
            manga.author = stored.author;
            manga.authorUrl = stored.authorUrl;
        }
        if (manga.genres.isEmpty())
            manga.genres = stored.genres;
        if (manga.description.isEmpty())
            manga.description = stored.description;
        if (manga.updateDate.isEmpty())
            manga.updateDate = stored.updateDate;
        if (manga.lastChapter.isEmpty())
            manga.lastChapter = stored.lastChapter;
        if (manga.views.isEmpty())
            manga.views = stored.views;
        manga.isDownloaded = stored.isDownloaded;
        manga.hasUpdate = stored.hasUpdate;
        manga.checksum = stored.checksum;
        return manga;
    }

    // Re-reads a stored title's chapter list from the site; when the site has more chapters than
    // were stored, they are stored and the manga is marked as updated (true).
    public static boolean checkForUpdates(String title) {
        MangaInfo stored = MangaStorage.load(title);
        if (stored == null || stored.url.isEmpty())
            return false;
        MangaInfo fresh = new MangaInfo();
        fresh.title = title;
        fresh.url = stored.url;
        if (!loadDetails(fresh))
            return false;

        synchronized (MangaStorage.class) {
            stored = MangaStorage.load(title);
            if (stored == null || fresh.chapters.size() <= stored.chapters.size())
                return false;
            stored.chapters = updateMangaInfo(fresh).chapters;
            stored.lastChapter = fresh.lastChapter;
            stored.updateDate = fresh.updateDate;
            stored.hasUpdate = true;
            MangaStorage.save(stored);
        }
        return true;
    }

    // ---- download queue ----

    public static synchronized boolean isQueued(String title) {
        return downloadQueue.contains(title);
    }

    static synchronized boolean isDownloading(String title) {
        return activeDownload != null && !activeDownload.isCancelled() && activeDownload.title.equals(title);
    }

    // Chapters of the title were chosen for download: queue the title and start the queue
    public static synchronized void queueDownload(String title) {
        if (!isDownloading(title) && !downloadQueue.contains(title))
            downloadQueue.add(title);
        startNextDownload();
    }

    private static synchronized void startNextDownload() {
        if (activeDownload == null && !downloadQueue.isEmpty()) {
            activeDownload = new DownloadRunnable(downloadQueue.poll());
            downloadExecutor.execute(activeDownload);
        }
    }

    static synchronized void onDownloadFinished(DownloadRunnable download) {
        if (download == activeDownload) {
            activeDownload = null;
            startNextDownload();
        }
    }

    // Stops the title's download (or takes it out of the queue); its chosen chapters stay chosen
    public static void stopDownload(String title) {
        synchronized (AppConfig.class) {
            downloadQueue.remove(title);
            if (activeDownload != null && activeDownload.title.equals(title))
                activeDownload.cancel();
        }
        synchronized (MangaStorage.class) {
            MangaInfo manga = MangaStorage.load(title);
            if (manga != null && manga.isDownloaded) {
                manga.isDownloaded = false;
                MangaStorage.save(manga);
            }
        }
    }

    // Deletes every downloaded chapter of the title and takes it off the DOWNLOAD list
    public static void deleteDownloads(Context ctx, String title) {
        stopDownload(title);
        synchronized (MangaStorage.class) {
            MangaInfo manga = MangaStorage.load(title);
            if (manga != null) {
                for (MangaInfo.ChapterInfo chapter : manga.chapters) {
                    chapter.downloadStatus = 0;
                    chapter.downloadedPages = 0;
                    chapter.pages.clear();
                }
                manga.checksum = "";
                MangaStorage.save(manga);
            }
        }
        FileUtils.deleteQuietly(new File(sanitize(downloadPath + "/" + title)));
        ArrayList<String> downloads = getInstance(ctx).getList("DOWNLOAD");
        downloads.remove(title);
        getInstance(ctx).putList("DOWNLOAD", downloads);
        downloadsChanged = true;
    }

    // ---- backup sync of the lists with the app server ----

    private static String syncUrl(String email) throws IOException {
        return "http://appserver.example/Sync/" + appContext.getPackageName() + "/" + URLEncoder.encode(email, "UTF-8");
    }

    // The backup stored for the e-mail, or null when there is none yet
    public static InputStream downloadUserData(String email) throws IOException {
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

    // Sends the lists ({"FAVORITES": [...], ...}) as the e-mail's backup, from the given device
    public static void uploadUserData(String email, String device) throws Exception {
        JSONObject data = new JSONObject();
        for (String key : SYNCED_LISTS)
            data.put(key, new JSONArray(getInstance().getList(key)));
        HttpURLConnection connection = (HttpURLConnection) new URL(syncUrl(email) + "?device="
                + URLEncoder.encode(device, "UTF-8")).openConnection();
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data.toString().getBytes("UTF-8"));
            }
            if (connection.getResponseCode() >= 400)
                throw new IOException("HTTP " + connection.getResponseCode());
        } finally {
            connection.disconnect();
        }
        settings(appContext).edit().putString("SyncDate",
                new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date())).apply();
    }

    // Takes the lists of a backup in: overwrite replaces each list, otherwise the backup's titles
    // are added after the local ones
    public static void importUserData(InputStream in, boolean overwrite, SettingFragment.SyncTask task) throws Exception {
        if (in == null)
            return;
        JSONObject data = new JSONObject(IOUtils.toString(in, "UTF-8"));
        AppPreferences prefs = getInstance();
        for (int i = 0; i < SYNCED_LISTS.length; i++) {
            ArrayList<String> list = overwrite ? new ArrayList<String>() : prefs.getList(SYNCED_LISTS[i]);
            JSONArray titles = data.optJSONArray(SYNCED_LISTS[i]);
            for (int j = 0; titles != null && j < titles.length(); j++) {
                if (!list.contains(titles.getString(j)))
                    list.add(titles.getString(j));
            }
            prefs.putList(SYNCED_LISTS[i], list);
            if (task != null)
                task.reportProgress(30 + (i + 1) * 50 / SYNCED_LISTS.length);
        }
    }
}
