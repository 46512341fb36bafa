/*
 * Global state and helpers of the manga-skan.pl (Polish) source: the site's genres and sort values,
 * the list store ("MangaPolish_preferences": FAVORITES, DOWNLOAD, RECENT), the reader and app
 * settings ("MangaPolishInfo"), the storage folders, the detail-page reader, the download queue
 * (a single worker thread running one DownloadRunnable per title) and the backup sync with the app
 * server.
 */
package com.quavilia.polish.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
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

import com.android.vending.billing.IInAppBillingService;
import com.quavilia.manga_reader.R;
import com.quavilia.polish.activity.SettingFragment;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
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
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppConfig {
    public static Activity currentActivity;
    public static ContextWrapper appContext;
    public static IInAppBillingService billingService;
    public static boolean adsRemoved = false;
    public static boolean listsChanged = false;
    public static boolean downloadsChanged = false;

    public static String nativeAdUnitId = "pl-native-list";
    public static String phoneAdUnitId = "pl-phone";
    public static String tabletAdUnitId = "pl-tablet";
    public static String interstitialAdUnitId = "pl-interstitial";
    public static String alternateInterstitialAdUnitId = "pl-interstitial-tablet";

    public static String downloadPath = "";
    public static String coverPath = "";
    public static List<StorageLocator.StorageOption> storageOptions;

    // the site's list filters: genre=<genre> ("" = all), sort=<one of mangaSortOptions> (the first ascending)
    public static String genre = "";
    public static String[] genres = {"Akcja", "Fantasy", "Komedia", "Przygodowe", "Romans", "Sci-fi", "Szkolne", "Tajemnica"};
    public static String[] mangaSortOptions = {"name", "views", "last_update"};
    public static String selectedAuthor = "";
    // every title of the site (title and link), loaded once for the title search
    public static ArrayList<Manga> mangaList = new ArrayList<>();

    private static final String INFO = "MangaPolishInfo";
    private static final String LIST_SEPARATOR = "\u201a\u2017\u201a";
    private static final String[] SYNCED_LISTS = {"FAVORITES", "DOWNLOAD", "RECENT"};

    private static final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    private static final LinkedList<String> downloadQueue = new LinkedList<>();
    private static DownloadRunnable activeDownload;

    // ---- list store ----

    public static class Preferences {
        private final SharedPreferences prefs;

        Preferences(Context context) {
            prefs = context.getSharedPreferences("MangaPolish_preferences", Context.MODE_PRIVATE);
        }

        public ArrayList<String> getList(String key) {
            return new ArrayList<>(Arrays.asList(TextUtils.split(prefs.getString(key, ""), LIST_SEPARATOR)));
        }

        public void putList(String key, List<String> list) {
            prefs.edit().putString(key, TextUtils.join(LIST_SEPARATOR, list)).commit();
        }

        public boolean getBoolean(String key) {
            return prefs.getBoolean(key, false);
        }

        public void putBoolean(String key, boolean value) {
            prefs.edit().putBoolean(key, value).commit();
        }

        public void clear() {
            prefs.edit().clear().commit();
        }
    }

    public static Preferences getInstance(Context context) {
        remember(context);
        return new Preferences(appContext);
    }

    private static void remember(Context context) {
        if (context != null && context.getApplicationContext() instanceof ContextWrapper)
            appContext = (ContextWrapper) context.getApplicationContext();
    }

    // Makes sure that the folders are set, also in a process that MainActivity did not start
    public static void prepare(Context context) {
        remember(context);
        String root = getStoragePath(context, false);
        if (downloadPath.isEmpty() && root != null) {
            downloadPath = buildFolderPath(root, context.getString(R.string.app_name), "MangaPolish_DL");
            coverPath = buildFolderPath(root, context.getString(R.string.app_name), "MangaPolish_CV");
        }
    }

    // ---- reader and app settings ----

    private static SharedPreferences info(Context context) {
        remember(context);
        return context.getSharedPreferences(INFO, Context.MODE_PRIVATE);
    }

    public static int getOrientation(Context context) {
        return info(context).getInt("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public static void setOrientation(Context context, int orientation) {
        info(context).edit().putInt("ORIENTATION", orientation).apply();
    }

    // 0 pages top to bottom, 1 pages left to right
    public static int getReadMode(Context context) {
        return info(context).getInt("READ_MODE", 0);
    }

    public static void setReadMode(Context context, int mode) {
        info(context).edit().putInt("READ_MODE", mode).apply();
    }

    public static boolean isAutoScrollEnabled(Context context) {
        return info(context).getBoolean("AUTO_SCROLL", false);
    }

    public static void setAutoScrollEnabled(Context context, boolean value) {
        info(context).edit().putBoolean("AUTO_SCROLL", value).apply();
    }

    public static int getScrollSpeed(Context context) {
        return info(context).getInt("SCROLL_SPEED", 0);
    }

    public static void setScrollSpeed(Context context, int index) {
        info(context).edit().putInt("SCROLL_SPEED", index).apply();
    }

    public static boolean isZoomEnabled(Context context) {
        return info(context).getBoolean("ZOOM", false);
    }

    public static void setZoomEnabled(Context context, boolean value) {
        info(context).edit().putBoolean("ZOOM", value).apply();
    }

    public static boolean isAutoDeleteEnabled(Context context) {
        return info(context).getBoolean("AUTO_DELETE", false);
    }

    public static void setAutoDeleteEnabled(Context context, boolean value) {
        info(context).edit().putBoolean("AUTO_DELETE", value).apply();
    }

    public static boolean isAdultEnabled(Context context) {
        return info(context).getBoolean("ADULT", false);
    }

    public static void setAdultEnabled(Context context, boolean value) {
        info(context).edit().putBoolean("ADULT", value).apply();
    }

    public static boolean isNotificationEnabled(Context context) {
        return info(context).getBoolean("NOTIFICATION", true);
    }

    public static void setNotificationEnabled(Context context, boolean value) {
        info(context).edit().putBoolean("NOTIFICATION", value).apply();
    }

    // 0 Home, 1 Favorites, 2 Downloads, 3 Recent
    public static int getDefaultScreen(Context context) {
        return info(context).getInt("DEFAULT_SCREEN", 0);
    }

    public static void setDefaultScreen(Context context, int screen) {
        info(context).edit().putInt("DEFAULT_SCREEN", screen).apply();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean useAlternateAdUnit(Context context) {
        return isTablet(context);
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

    // The chosen storage root: its label (true) or its path (false); null before one was chosen
    public static String getStoragePath(Context context, boolean label) {
        SharedPreferences prefs = info(context);
        String path = prefs.getString("STORAGE_PATH", null);
        return path == null || !label ? path : prefs.getString("STORAGE_LABEL", path);
    }

    public static void setStorageOption(Context context, StorageLocator.StorageOption option) {
        info(context).edit().putString("STORAGE_LABEL", option.getPath()).putString("STORAGE_PATH", option.root).apply();
    }

    // free and total space of a storage root, e.g. "3 GB / 16 GB"; null when it is not there
    public static String getStorageInfo(String root) {
        if (root == null || !new File(root).exists())
            return null;
        File dir = new File(root);
        return FileUtils.byteCountToDisplaySize(dir.getUsableSpace()) + " / " + FileUtils.byteCountToDisplaySize(dir.getTotalSpace());
    }

    // The app's folders keep the characters that the screens keep in every download path
    public static String joinPath(String[] parts) {
        return TextUtils.join("/", parts).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
    }

    public static String buildFolderPath(String root, String appName, String folder) {
        return joinPath(new String[]{root, appName, folder});
    }

    public static boolean hasEnoughSpace(long bytes) {
        File dir = new File(downloadPath);
        while (dir != null && !dir.exists())
            dir = dir.getParentFile();
        return dir != null && dir.getUsableSpace() > bytes;
    }

    public static String getLocalPath(String relPath, String root) {
        if (relPath == null || relPath.isEmpty() || root == null)
            return null;
        File file = new File(root, relPath);
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    public static Bitmap loadCachedCover(String fileName, String dir) {
        String path = getLocalPath(fileName, dir);
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    static String folderSize(String path) {
        File dir = new File(path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", ""));
        return FileUtils.byteCountToDisplaySize(dir.isDirectory() ? FileUtils.sizeOfDirectory(dir) : 0L);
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

    // ---- manga data ----

    // Reads the manga's detail page (author, genres, status, update time, summary, cover, chapters
    // newest first) into it; false when the page could not be read.
    public static boolean loadDetails(Manga manga) {
        try {
            Element body = Jsoup.connect(manga.url).timeout(60000).get().body();
            Element detail = body.getElementsByClass("manga-detail").first();
            manga.author = body.select(".author").text();
            manga.genres = TextUtils.join(", ", body.select(".genres a").eachText());
            manga.status = body.select(".status").text();
            manga.lastUpdate = body.select(".updated").text();
            manga.description = body.select(".summary").text();
            if (manga.coverUrl.isEmpty())
                manga.coverUrl = body.select(".cover").attr("abs:src");
            manga.chapters = new ArrayList<>();
            for (Element link : body.select(".chapters a")) {
                Manga.Chapter chapter = new Manga.Chapter();
                chapter.title = link.text();
                chapter.url = link.attr("abs:href");
                manga.chapters.add(chapter);
            }
            if (!manga.chapters.isEmpty())
                manga.latestChapter = manga.chapters.get(0).title;
            manga.info = detail == null ? "" : detail.text();
            return detail != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // The title's details read from the site; info stays empty when they could not be read
    public static Manga fetchManga(String title) {
        Manga manga = MangaRepository.getManga(title);
        if (manga == null) {
            manga = new Manga();
            manga.title = title;
        }
        if (manga.url.isEmpty() || !loadDetails(manga))
            manga.info = "";
        return manga;
    }

    public static void copyInfo(Manga target, Manga source) {
        target.url = source.url;
        target.author = source.author;
        target.genres = source.genres;
        target.status = source.status;
        target.lastUpdate = source.lastUpdate;
        target.description = source.description;
        target.latestChapter = source.latestChapter;
        target.info = source.info;
        if (target.coverUrl.isEmpty())
            target.coverUrl = source.coverUrl;
        if (target.chapters.isEmpty())
            target.chapters = source.chapters;
    }

    // Brings the manga up to date with its stored copy (details, reading and download state) and
    // returns it; a manga that is not stored comes back as it is.
    public static Manga refreshManga(Manga manga) {
        Manga stored = MangaRepository.getManga(manga.title);
        if (stored == null)
            return manga;

        if (manga.chapters.isEmpty())
            manga.chapters = stored.chapters;
        else
            keepChapterState(manga.chapters, stored.chapters);
        if (manga.info.isEmpty() || manga.url.isEmpty()) {
            List<Manga.Chapter> chapters = manga.chapters;
            copyInfo(manga, stored);
            manga.chapters = chapters;
        }
        if (manga.views.isEmpty())
            manga.views = stored.views;
        manga.isDownloaded = stored.isDownloaded;
        manga.downloading = stored.downloading;
        manga.storageSize = stored.storageSize;
        manga.isNew = stored.isNew;
        return manga;
    }

    private static void keepChapterState(List<Manga.Chapter> chapters, List<Manga.Chapter> stored) {
        for (Manga.Chapter chapter : chapters) {
            for (Manga.Chapter saved : stored) {
                if (saved.url.equals(chapter.url)) {
                    chapter.read = saved.read;
                    chapter.downloadState = saved.downloadState;
                    chapter.downloadedCount = saved.downloadedCount;
                    chapter.pages = saved.pages;
                    break;
                }
            }
        }
    }

    // Re-reads the stored title's chapter list from the site and stores it; true when the site
    // has more chapters than were stored, which marks the manga as new.
    public static boolean hasNewChapters(String title) {
        Manga stored = MangaRepository.getManga(title);
        if (stored == null || stored.url.isEmpty())
            return false;
        Manga site = new Manga();
        site.url = stored.url;
        if (!loadDetails(site))
            return false;

        synchronized (MangaRepository.class) {
            stored = MangaRepository.getManga(title);
            if (stored == null || site.chapters.size() <= stored.chapters.size())
                return false;
            keepChapterState(site.chapters, stored.chapters);
            stored.chapters = site.chapters;
            stored.latestChapter = site.latestChapter;
            stored.lastUpdate = site.lastUpdate;
            stored.isNew = true;
            MangaRepository.saveManga(stored);
        }
        return true;
    }

    // ---- download queue ----

    // true while the title waits in the queue behind another download
    public static synchronized boolean isQueued(String title) {
        return downloadQueue.contains(title);
    }

    static synchronized boolean isDownloading(String title) {
        return activeDownload != null && activeDownload.title.equals(title);
    }

    // Queues the title's chosen chapters for download and starts the queue
    public static synchronized void enqueue(String title) {
        if (!isDownloading(title) && !downloadQueue.contains(title))
            downloadQueue.add(title);
        startNextInQueue();
    }

    // Starts the next queued title when no download runs
    public static synchronized void startNextInQueue() {
        if (activeDownload != null)
            return;
        String next = downloadQueue.poll();
        if (next != null) {
            activeDownload = new DownloadRunnable(next);
            downloadExecutor.execute(activeDownload);
        }
    }

    static synchronized void onDownloadFinished(DownloadRunnable download) {
        if (download == activeDownload) {
            activeDownload = null;
            startNextInQueue();
        }
    }

    // Stops and forgets the title's download; the stored manga is no longer marked as downloading
    public static void cancelDownload(String title) {
        synchronized (AppConfig.class) {
            downloadQueue.remove(title);
            if (isDownloading(title)) {
                activeDownload.cancel();
                activeDownload = null;
            }
        }
        synchronized (MangaRepository.class) {
            Manga manga = MangaRepository.getManga(title);
            if (manga != null && manga.downloading) {
                manga.downloading = false;
                MangaRepository.saveManga(manga);
            }
        }
    }

    // ---- backup sync with the app server ----

    private static String syncUrl(String email) throws IOException {
        return "http://appserver.example/Sync/" + appContext.getPackageName() + "/" + URLEncoder.encode(email, "UTF-8");
    }

    // The backup stored for the e-mail, or null when there is none yet
    public static InputStream openBackup(String email) throws IOException {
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

    // Sends the FAVORITES, DOWNLOAD and RECENT lists of this device as the e-mail's backup
    public static void uploadBackup(String email, String deviceId) throws Exception {
        JSONObject backup = new JSONObject().put("device", deviceId);
        for (String key : SYNCED_LISTS)
            backup.put(key, new JSONArray(getInstance(appContext).getList(key)));

        HttpURLConnection connection = (HttpURLConnection) new URL(syncUrl(email)).openConnection();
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
        info(appContext).edit().putString("SyncDate",
                new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date())).apply();
    }

    // Takes the lists of a backup: overwrite replaces each list, otherwise the backup's titles are
    // added after the device's own.
    public static void importBackup(InputStream in, boolean overwrite, SettingFragment.SyncTask task) throws Exception {
        if (in == null)
            return;
        JSONObject backup = new JSONObject(IOUtils.toString(in, "UTF-8"));
        Preferences prefs = getInstance(appContext);
        int done = 0;
        for (String key : SYNCED_LISTS) {
            ArrayList<String> list = overwrite ? new ArrayList<String>() : prefs.getList(key);
            JSONArray titles = backup.optJSONArray(key);
            for (int i = 0; titles != null && i < titles.length(); i++) {
                if (!list.contains(titles.getString(i)))
                    list.add(titles.getString(i));
            }
            prefs.putList(key, list);
            if (task != null)
                task.reportProgress(30 + ++done * 50 / SYNCED_LISTS.length);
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
            synchronized (MangaRepository.class) {
                Manga manga = MangaRepository.getManga(title);
                if (manga != null) {
                    manga.storageSize = size;
                    MangaRepository.saveManga(manga);
                }
            }
            return size;
        }

        @Override
        protected void onPostExecute(String size) {
            target.setText(size);
        }
    }

    // Shows the stored manga's complete chapters of those chosen ("2/3") and the downloaded share in percent
    public static class DownloadPercentTask extends AsyncTask<Manga, Void, String[]> {
        private final TextView downloadInfo, percent;

        public DownloadPercentTask(TextView downloadInfo, TextView percent) {
            this.downloadInfo = downloadInfo;
            this.percent = percent;
        }

        @Override
        protected String[] doInBackground(Manga... params) {
            Manga manga = MangaRepository.getManga(params[0].title);
            if (manga == null)
                manga = params[0];
            int chosen = 0, complete = 0;
            float sum = 0;
            for (Manga.Chapter chapter : manga.chapters) {
                if (chapter.downloadState == 0)
                    continue;
                chosen++;
                if (chapter.downloadState == 2)
                    complete++;
                sum += chapter.downloadState == 2 ? 1 : chapter.pages.isEmpty() ? 0 : (float) chapter.downloadedCount / chapter.pages.size();
            }
            return chosen == 0 ? new String[]{"", ""} : new String[]{complete + "/" + chosen, (int) (100 * sum / chosen) + "%"};
        }

        @Override
        protected void onPostExecute(String[] texts) {
            downloadInfo.setText(texts[0]);
            percent.setText(texts[1]);
        }
    }
}
