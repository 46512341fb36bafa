/*
 * Global state and helpers of the mangakawaii (French) source: the reader and app settings (kept
 * in "MangaFrenchInfo"), the list store, the site's list filters and sort values, the storage
 * folders, the stored-manga helpers and the detail page parser, the download queue (a single
 * worker thread running one DownloadRunnable per title) and the backup sync of the lists.
 */
package com.quavilia.french.common;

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
import android.text.TextUtils;
import android.util.Xml;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.quavilia.french.activity.SettingFragment;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.xmlpull.v1.XmlPullParser;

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
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppPrefs {
    public static Activity currentActivity;
    public static Activity appContext;
    public static IInAppBillingService billingService;
    public static boolean adsRemoved = false;
    public static boolean listsChanged = false;

    public static String adUnitIdPhone = "fr-banner-phone";
    public static String adUnitIdTablet = "fr-banner-tablet";
    public static String interstitialAdUnitId = "fr-interstitial-phone";
    public static String tabletInterstitialAdUnitId = "fr-interstitial-tablet";
    public static String nativeAdUnitId = "fr-native-list";

    public static String downloadPath = "";
    public static String coverPath = "";
    public static List<StorageUtils.StorageVolume> storageVolumes;

    // the site's list: filterList?alpha=<letter>&cat=<genre>&sortBy=<sort>; "" is no filter
    public static String[] mangaSortOptions = {"name", "views", "last_release"};
    public static String alphaFilter = "";
    public static String categoryFilter = "";
    public static String[] sectionNames = {"Action", "Aventure", "Comédie", "École", "Fantastique", "Mystère", "Romance", "Science-fiction"};
    public static String[] sectionValues = {"action", "aventure", "comedie", "ecole", "fantastique", "mystere", "romance", "science-fiction"};
    public static List<String> alphabet = Arrays.asList("#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z");
    public static String selectedAuthor = "";

    // every title of the site, for the search screen
    public static ArrayList<MangaInfo> mangaList = new ArrayList<>();
    // {title, url} of titles that the site's title list lacks, and the titles not shown on French
    // networks to users who are not signed in; this source ships none of either
    public static List<String[]> extraEntries = new ArrayList<>();
    public static Set<String> restrictedTitles = new HashSet<>();

    private static final String INFO = "MangaFrenchInfo";
    private static final String[] SYNCED_LISTS = {"FAVORITES", "DOWNLOAD", "RECENT"};

    private static Context context;
    private static AppPreferences preferences;

    private static final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    private static final LinkedList<String> downloadQueue = new LinkedList<>();
    private static DownloadRunnable activeDownload;

    static Context getContext() {
        return context;
    }

    private static void remember(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (app != context)
            preferences = null; // the store belongs to the application it was opened with
        context = app;
    }

    public static AppPreferences getInstance(Context ctx) {
        remember(ctx);
        if (preferences == null)
            preferences = new AppPreferences(context);
        return preferences;
    }

    private static SharedPreferences settings(Context ctx) {
        remember(ctx);
        return context.getSharedPreferences(INFO, Context.MODE_PRIVATE);
    }

    // Sets the download and cover folders on the chosen storage volume, also in a process that
    // MainActivity did not start (the reader restored by Android, the services)
    public static void prepareChapter(Context ctx) {
        String root = getStoragePath(ctx, false);
        if (root != null) {
            String appName = ctx.getString(com.quavilia.manga_reader.R.string.app_name);
            downloadPath = buildPath(root, appName, "MangaFrench_DL");
            coverPath = buildPath(root, appName, "MangaFrench_CV");
        }
    }

    // The extra titles and the restricted titles, read before the site's title list is built
    public static void loadSettings() {
        extraEntries = new ArrayList<>();
        restrictedTitles = new HashSet<>();
    }

    // ---- reader and app settings ----

    public static boolean isTablet(Context ctx) {
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // 0 vertical, 1 horizontal
    public static int readMode(Context ctx) {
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

    public static int getScrollSpeed(Context ctx) {
        return settings(ctx).getInt("SCROLL_SPEED", 0);
    }

    public static void saveScrollSpeed(Context ctx, int index) {
        settings(ctx).edit().putInt("SCROLL_SPEED", index).apply();
    }

    public static int getOrientationLock(Context ctx) {
        return settings(ctx).getInt("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public static void setOrientationLock(Context ctx, int orientation) {
        settings(ctx).edit().putInt("ORIENTATION", orientation).apply();
    }

    public static boolean isZoomControlsEnabled(Context ctx) {
        return settings(ctx).getBoolean("ZOOM", false);
    }

    public static void setZoom(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("ZOOM", value).apply();
    }

    public static boolean isAdult(Context ctx) {
        return settings(ctx).getBoolean("ADULT", false);
    }

    public static void setAdult(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("ADULT", value).apply();
    }

    public static boolean isAutoDelete(Context ctx) {
        return settings(ctx).getBoolean("AUTO_DELETE", false);
    }

    public static void setAutoDelete(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("AUTO_DELETE", value).apply();
    }

    public static boolean isNotificationEnabled(Context ctx) {
        return settings(ctx).getBoolean("NOTIFICATION", true);
    }

    public static void setNotifications(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("NOTIFICATION", value).apply();
    }

    // the screen that the app opens on: 0 Home, 1 Favorites, 2 Downloads, 3 Recent
    public static int getSection(Context ctx) {
        return settings(ctx).getInt("SECTION", 0);
    }

    public static void setSection(Context ctx, int section) {
        settings(ctx).edit().putInt("SECTION", section).apply();
    }

    // The device is online: the app opens on the chosen screen and loads the site's title list
    public static boolean hasSavedSource(Context ctx) {
        remember(ctx);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean canCheckNewChapters(Context ctx) {
        prepareChapter(ctx);
        return isNotificationEnabled(ctx) && hasSavedSource(ctx);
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

    // the chosen volume's name (label true) or path, or null when none was chosen yet
    public static String getStoragePath(Context ctx, boolean label) {
        SharedPreferences prefs = settings(ctx);
        String path = prefs.getString("STORAGE_PATH", null);
        return path == null || !label ? path : prefs.getString("STORAGE_LABEL", path);
    }

    public static void setStorageVolume(Context ctx, StorageUtils.StorageVolume volume) {
        settings(ctx).edit().putString("STORAGE_LABEL", volume.getPath()).putString("STORAGE_PATH", volume.path).apply();
    }

    // The app's folders carry the sanitised names, as the screens sanitise every download path
    public static String buildPath(String... parts) {
        return sanitizePath(TextUtils.join("/", parts));
    }

    // Folder names keep letters, digits, Cyrillic characters and _/.- only
    public static String sanitizePath(String path) {
        return path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
    }

    public static boolean hasEnoughSpace(long bytes) {
        File dir = new File(downloadPath);
        while (dir != null && !dir.exists())
            dir = dir.getParentFile();
        return dir != null && dir.getUsableSpace() > bytes;
    }

    // free and total space of a volume, e.g. "3 GB / 16 GB", or null when it is not there
    public static String readStorageInfo(String root) {
        if (root == null || !new File(root).exists())
            return null;
        File dir = new File(root);
        return FileUtils.byteCountToDisplaySize(dir.getUsableSpace()) + " / " + FileUtils.byteCountToDisplaySize(dir.getTotalSpace());
    }

    static String getFolderSize(String path) {
        File dir = new File(sanitizePath(path));
        return FileUtils.byteCountToDisplaySize(dir.isDirectory() ? FileUtils.sizeOfDirectory(dir) : 0L);
    }

    public static String getCachedPagePath(String localPath, String root) {
        File file = new File(root, localPath);
        return localPath == null || localPath.isEmpty() || !file.isFile() ? null : file.getAbsolutePath();
    }

    public static Bitmap loadCover(String fileName, String dir) {
        File file = new File(dir, fileName);
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    // ---- network ----

    static byte[] fetchBytes(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toByteArray(in);
        } finally {
            connection.disconnect();
        }
    }

    public static String fetchText(String url) throws IOException {
        return new String(fetchBytes(url), "UTF-8");
    }

    // ---- stored manga ----

    // The stored copy of the title, or a new manga of that title when none is stored
    public static MangaInfo fetchManga(String title) {
        MangaInfo manga = MangaRepository.findManga(title);
        if (manga == null) {
            manga = new MangaInfo();
            manga.title = title;
        }
        return manga;
    }

    // Takes the fetched details over (those that it has) and its chapters when the target has none
    public static void mergeDetails(MangaInfo target, MangaInfo fetched) {
        fillDetails(target, fetched, true);
        if (target.chapters.isEmpty())
            target.chapters.addAll(fetched.chapters);
        target.isNew = fetched.isNew;
    }

    // Brings the manga up to date with its stored copy (reading and download state, the details
    // that it lacks) and returns it; a manga that is not stored comes back as it is
    public static MangaInfo mergeSavedManga(MangaInfo manga) {
        MangaInfo stored = MangaRepository.findManga(manga.title);
        if (stored == null)
            return manga;

        if (manga.chapters.isEmpty())
            manga.chapters.addAll(stored.chapters);
        for (MangaInfo.ChapterInfo chapter : manga.chapters) {
            for (MangaInfo.ChapterInfo saved : stored.chapters) {
                if (saved.url.equals(chapter.url)) {
                    chapter.read = saved.read;
                    chapter.status = saved.status;
                    chapter.downloadedPages = saved.downloadedPages;
                    chapter.pages = saved.pages;
                }
            }
        }
        fillDetails(manga, stored, false);
        manga.downloading = stored.downloading;
        manga.storageSize = stored.storageSize;
        manga.isNew = stored.isNew;
        return manga;
    }

    // copies the descriptive fields; with overwrite false only those that the target lacks
    private static void fillDetails(MangaInfo target, MangaInfo source, boolean overwrite) {
        target.url = pick(target.url, source.url, overwrite);
        target.coverUrl = pick(target.coverUrl, source.coverUrl, overwrite);
        target.firstChapter = pick(target.firstChapter, source.firstChapter, overwrite);
        target.genres = pick(target.genres, source.genres, overwrite);
        target.views = pick(target.views, source.views, overwrite);
        target.rating = pick(target.rating, source.rating, overwrite);
        target.summary = pick(target.summary, source.summary, overwrite);
        target.author = pick(target.author, source.author, overwrite);
        target.lastUpdate = pick(target.lastUpdate, source.lastUpdate, overwrite);
    }

    private static String pick(String current, String other, boolean overwrite) {
        return other.isEmpty() || (!overwrite && !current.isEmpty()) ? current : other;
    }

    // The detail page of a manga: cover, author, genres, summary, last update and the chapters,
    // newest first; null when it cannot be read
    public static MangaInfo fetchDetails(String url) {
        try {
            Element body = Jsoup.connect(url).timeout(60000).get().body();
            MangaInfo manga = new MangaInfo();
            manga.url = url;
            manga.coverUrl = body.getElementById("cover").absUrl("src");
            manga.author = body.getElementById("author").text().trim();
            manga.genres = body.getElementById("genres").text().trim();
            manga.summary = body.getElementById("summary").text().trim();
            manga.lastUpdate = body.getElementById("updated").text().trim();
            for (Element link : body.select("#chapters a")) {
                MangaInfo.ChapterInfo chapter = new MangaInfo.ChapterInfo();
                chapter.name = link.text().trim();
                chapter.url = link.absUrl("href");
                manga.chapters.add(chapter);
            }
            return manga;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Re-reads the stored title's chapter list from the site; when the site has more chapters than
    // were stored, the new list is stored and the manga marked new
    public static boolean hasNewChapters(String title) {
        MangaInfo stored = MangaRepository.findManga(title);
        MangaInfo fetched = stored == null || stored.url.isEmpty() ? null : fetchDetails(stored.url);
        if (fetched == null)
            return false;

        synchronized (MangaRepository.class) {
            stored = MangaRepository.findManga(title);
            if (stored == null || fetched.chapters.size() <= stored.chapters.size())
                return false;
            fetched.title = title;
            mergeSavedManga(fetched).isNew = true;
            MangaRepository.saveManga(fetched);
        }
        return true;
    }

    // ---- download queue ----

    // true while the title waits in the queue behind another download
    public static synchronized boolean isQueued(String title) {
        return downloadQueue.contains(title);
    }

    private static synchronized boolean isDownloading(String title) {
        return activeDownload != null && activeDownload.isRunning() && activeDownload.title.equals(title);
    }

    // Queues the title whose chapters were chosen for download and starts the queue
    public static synchronized void addToQueue(String title) {
        if (!isDownloading(title) && !downloadQueue.contains(title))
            downloadQueue.add(title);
        processQueue();
    }

    // Starts the next queued title when no download runs. With an empty queue it takes up the
    // downloading titles of the DOWNLOAD list that have chapters left (e.g. after a restart).
    public static synchronized void processQueue() {
        if (activeDownload != null && activeDownload.isRunning())
            return;

        if (downloadQueue.isEmpty() && context != null) {
            for (String title : getInstance(context).getStringList("DOWNLOAD")) {
                MangaInfo manga = MangaRepository.findManga(title);
                for (int i = 0; manga != null && manga.downloading && i < manga.chapters.size(); i++) {
                    if (manga.chapters.get(i).status == 1) {
                        downloadQueue.add(title);
                        break;
                    }
                }
            }
        }

        String next = downloadQueue.poll();
        if (next != null) {
            activeDownload = new DownloadRunnable(next);
            downloadExecutor.execute(activeDownload);
        }
    }

    static synchronized void onDownloadFinished(DownloadRunnable download) {
        if (download == activeDownload) {
            activeDownload = null;
            processQueue();
        }
    }

    // Stops and forgets the title's download; the stored manga is no longer marked as downloading
    public static void removeFromQueue(String title) {
        synchronized (AppPrefs.class) {
            downloadQueue.remove(title);
            if (activeDownload != null && activeDownload.title.equals(title))
                activeDownload.cancel();
        }

        synchronized (MangaRepository.class) {
            MangaInfo manga = MangaRepository.findManga(title);
            if (manga != null && manga.downloading) {
                manga.downloading = false;
                MangaRepository.saveManga(manga);
            }
        }
    }

    // ---- backup of the lists on the app server ----

    private static String syncUrl(String email) throws IOException {
        return "http://appserver.example/Sync/" + context.getPackageName() + "/" + URLEncoder.encode(email, "UTF-8");
    }

    // The backup stored for the e-mail, or null when there is none yet
    public static InputStream downloadBackup(String email) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(syncUrl(email)).openConnection();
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

    // Sends the list store (its preferences file) as the e-mail's backup from this device
    public static void uploadBackup(String email, String deviceId) throws IOException {
        byte[] data = FileUtils.readFileToByteArray(new File(new File(context.getApplicationInfo().dataDir, "shared_prefs"),
                AppPreferences.NAME + ".xml"));
        HttpURLConnection connection = (HttpURLConnection) new URL(syncUrl(email) + "?device=" + URLEncoder.encode(deviceId, "UTF-8")).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            if (connection.getResponseCode() >= 400)
                throw new IOException("HTTP " + connection.getResponseCode());
        } finally {
            connection.disconnect();
        }
        settings(context).edit().putString("SyncDate", new SimpleDateFormat("dd/MM/yy, HH:mm", Locale.FRANCE).format(new Date())).apply();
    }

    // Takes the FAVORITES, DOWNLOAD and RECENT lists of a backup in: overwrite replaces each list,
    // otherwise the backup's titles are added after the device's own
    public static void importData(InputStream in, boolean overwrite, SettingFragment.SyncTask task) throws Exception {
        if (in == null)
            return;

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        AppPreferences store = getInstance(context);
        int done = 0;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String key = event == XmlPullParser.START_TAG ? parser.getAttributeValue(null, "name") : null;
            if (!"string".equals(parser.getName()) || !Arrays.asList(SYNCED_LISTS).contains(key))
                continue;

            ArrayList<String> list = overwrite ? new ArrayList<String>() : store.getStringList(key);
            for (String title : TextUtils.split(parser.nextText(), AppPreferences.SEPARATOR)) {
                if (!title.isEmpty() && !list.contains(title))
                    list.add(title);
            }
            store.putStringList(key, list);
            if (task != null)
                task.reportProgress(30 + ++done * 50 / SYNCED_LISTS.length);
        }
    }

    // ---- screen helpers ----

    // Computes the size of a manga's download folder (the raw path), shows it and stores it
    public static class StorageSizeLoader extends AsyncTask<String, Void, String> {
        private final TextView target;
        private final String title;

        public StorageSizeLoader(TextView target, String title) {
            this.target = target;
            this.title = title;
        }

        @Override
        protected String doInBackground(String... params) {
            String size = getFolderSize(params[0]);
            synchronized (MangaRepository.class) {
                MangaInfo manga = MangaRepository.findManga(title);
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

    // Shows the downloaded and chosen chapters of a manga ("2/3") and how much of them is on the
    // device in percent, as the stored copy has them
    public static class ProgressLoader extends AsyncTask<MangaInfo, Void, String[]> {
        private final TextView downloadView, percentView;

        public ProgressLoader(TextView downloadView, TextView percentView) {
            this.downloadView = downloadView;
            this.percentView = percentView;
        }

        @Override
        protected String[] doInBackground(MangaInfo... params) {
            MangaInfo stored = MangaRepository.findManga(params[0].title);
            float sum = 0;
            int chosen = 0, done = 0;
            for (MangaInfo.ChapterInfo chapter : (stored == null ? params[0] : stored).chapters) {
                if (chapter.status == 0)
                    continue;
                chosen++;
                done += chapter.status == 2 ? 1 : 0;
                sum += chapter.status == 2 ? 1 : chapter.pages.isEmpty() ? 0 : (float) chapter.downloadedPages / chapter.pages.size();
            }
            return chosen == 0 ? new String[]{"", ""} : new String[]{done + "/" + chosen, (int) (100 * sum / chosen) + "%"};
        }

        @Override
        protected void onPostExecute(String[] texts) {
            downloadView.setText(texts[0]);
            percentView.setText(texts[1]);
        }
    }
}
