/*
 * Global state and helpers of the mangahost (Brasil) source: the reader and app settings (kept in
 * "MangaBrasilInfo"), the list store, the site's list addresses (sorts, genres), the storage folders,
 * the detail page parser and the stored-manga helpers, the download queue (a single worker thread
 * running one DownloadRunnable per title) and the backup sync of the lists.
 */
package com.quavilia.brasil.common;

import android.app.Activity;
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
import com.quavilia.brasil.activity.SettingFragment;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MangaUtils {
    public static Activity currentActivity;
    public static IInAppBillingService appClient;
    public static boolean adsRemoved = false;
    // the favourites, downloads or recent list changed
    public static boolean dataChanged = false;

    public static String nativeAdUnitId = "pt-native-list";
    public static String bannerAdUnitId = "pt-banner-phone";
    public static String tabletBannerAdUnitId = "pt-banner-tablet";

    // the home list: sortUrls[0] (the latest updates) is paged, the other sorts show their first page
    public static String[] sortUrls = {"http://mangahost.net/mangas", "http://mangahost.net/mangas?orderby=views",
            "http://mangahost.net/mangas?orderby=title"};
    // a genre's list, set from the drawer; "" is the sorted home list
    public static String listUrl = "";
    public static String[] genreNames = {"Ação", "Aventura", "Comédia", "Escolar", "Fantasia", "Ficção científica", "Mistério", "Romance"};
    public static String[] genreUrls = {"http://mangahost.net/mangas/genero/acao", "http://mangahost.net/mangas/genero/aventura",
            "http://mangahost.net/mangas/genero/comedia", "http://mangahost.net/mangas/genero/escolar",
            "http://mangahost.net/mangas/genero/fantasia", "http://mangahost.net/mangas/genero/ficcao-cientifica",
            "http://mangahost.net/mangas/genero/misterio", "http://mangahost.net/mangas/genero/romance"};
    public static String searchQuery = "";
    public static String authorName = "";
    // titles not shown on the home list, and slugs whose site address differs from the title's; this source has none
    public static List<String> ignoredTitles = new ArrayList<>();
    public static List<String> originalSlugs = new ArrayList<>();
    public static List<String> correctedSlugs = new ArrayList<>();
    // what the site's captcha page left in the WebView, sent with every list and search page
    public static String cookies = "";

    public static String downloadPath = "";
    // the cover folder
    public static String lastError = "";
    public static List<StorageUtils.StorageOption> storageInfos;

    private static final String INFO = "MangaBrasilInfo";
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

    // ---- reader and app settings ----

    public static boolean isTablet(Context ctx) {
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // 0 vertical, 1 horizontal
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

    public static int getScrollSpeed(Context ctx) {
        return settings(ctx).getInt("SCROLL_SPEED", 0);
    }

    public static void setScrollSpeed(Context ctx, int index) {
        settings(ctx).edit().putInt("SCROLL_SPEED", index).apply();
    }

    public static int getScreenOrientation(Context ctx) {
        return settings(ctx).getInt("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public static void setScreenOrientation(Context ctx, int orientation) {
        settings(ctx).edit().putInt("ORIENTATION", orientation).apply();
    }

    public static boolean isZoomControlsEnabled(Context ctx) {
        return settings(ctx).getBoolean("ZOOM", false);
    }

    public static void setZoomControls(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("ZOOM", value).apply();
    }

    public static boolean isAdultContentEnabled(Context ctx) {
        return settings(ctx).getBoolean("ADULT", false);
    }

    public static void setAdultContent(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("ADULT", value).apply();
    }

    public static boolean isAutoDeleteEnabled(Context ctx) {
        return settings(ctx).getBoolean("AUTO_DELETE", false);
    }

    public static void setAutoDelete(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("AUTO_DELETE", value).apply();
    }

    public static boolean isNotificationEnabled(Context ctx) {
        return settings(ctx).getBoolean("NOTIFICATION", true);
    }

    public static void setNotification(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("NOTIFICATION", value).apply();
    }

    // the screen that the app opens on: 0 Home, 1 Favorites, 2 Downloads, 3 Recent
    public static int getDefaultScreen(Context ctx) {
        return settings(ctx).getInt("SCREEN", 0);
    }

    public static void setDefaultScreen(Context ctx, int screen) {
        settings(ctx).edit().putInt("SCREEN", screen).apply();
    }

    public static boolean isNetworkConnected(Context ctx) {
        remember(ctx);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // ---- storage ----

    // the chosen volume's name (label true) or path, or null when none was chosen yet
    public static String getStoragePath(Context ctx, boolean label) {
        SharedPreferences prefs = settings(ctx);
        String path = prefs.getString("STORAGE_PATH", null);
        return path == null || !label ? path : prefs.getString("STORAGE_LABEL", path);
    }

    public static void saveStorageInfo(Context ctx, StorageUtils.StorageOption option) {
        settings(ctx).edit().putString("STORAGE_LABEL", option.getLabel()).putString("STORAGE_PATH", option.path).apply();
    }

    // Finds the device's volumes and sets the download and cover folders on the chosen one, the first of
    // the device's when none was chosen
    public static void prepareFolders(Context ctx) {
        storageInfos = StorageUtils.getStorageOptions(ctx);
        if (getStoragePath(ctx, false) == null)
            saveStorageInfo(ctx, storageInfos.get(0));
        String appName = ctx.getString(com.quavilia.manga_reader.R.string.app_name);
        downloadPath = joinPath(getStoragePath(ctx, false), appName, "MangaBrasil_DL");
        lastError = joinPath(getStoragePath(ctx, false), appName, "MangaBrasil_CV");
    }

    // The app's folders carry the sanitised names, as the screens sanitise every download path
    public static String joinPath(String... parts) {
        return sanitizePath(TextUtils.join("/", parts));
    }

    // Folder names keep letters, digits, Cyrillic characters and _/.- only
    public static String sanitizePath(String path) {
        return path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
    }

    // The file of a chapter's page (from 1) in the download folder
    public static File pageFile(String title, String chapter, int page) {
        return new File(sanitizePath(downloadPath + "/" + title + "/" + chapter + "/" + page + ".jpg"));
    }

    public static boolean hasFreeSpaceAbove(long bytes) {
        File dir = new File(downloadPath);
        while (dir != null && !dir.exists())
            dir = dir.getParentFile();
        return dir != null && dir.getUsableSpace() > bytes;
    }

    // free and total space of a volume, e.g. "3 GB / 16 GB", or null when it is not there
    public static String getStorageSpaceInfo(String root) {
        if (root == null || !new File(root).exists())
            return null;
        File dir = new File(root);
        return FileUtils.byteCountToDisplaySize(dir.getUsableSpace()) + " / " + FileUtils.byteCountToDisplaySize(dir.getTotalSpace());
    }

    static String getFolderSize(String path) {
        File dir = new File(sanitizePath(path));
        return FileUtils.byteCountToDisplaySize(dir.isDirectory() ? FileUtils.sizeOfDirectory(dir) : 0L);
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

    // ---- the site's pages and the stored manga ----

    // The detail page of a manga: cover, author, genres, status, summary, last update and the chapters,
    // newest first; null when it cannot be read
    public static Manga fetchDetails(String url) {
        try {
            Element body = new HttpFetcher(url).fetch(true).body();
            Manga manga = new Manga();
            manga.url = url;
            manga.imageUrl = body.getElementById("cover").absUrl("src");
            manga.author = body.getElementById("author").text().trim();
            manga.extraInfo = body.getElementById("genres").text().trim();
            manga.info = body.getElementById("status").text().trim();
            Element updated = body.getElementById("updated");
            manga.date = updated == null ? "" : updated.text().trim();
            manga.summary = body.getElementById("summary").text().trim();
            for (Element link : body.select("#chapters a")) {
                Manga.Chapter chapter = new Manga.Chapter();
                chapter.name = link.text().trim();
                chapter.url = link.absUrl("href");
                manga.chapters.add(chapter);
            }
            manga.latestChapter = manga.chapters.isEmpty() ? "" : manga.chapters.get(0).name;
            return manga;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // The page image URLs of a chapter page, in reading order
    public static List<String> fetchPages(String chapterUrl) throws IOException {
        List<String> pages = new ArrayList<>();
        for (Element img : new HttpFetcher(chapterUrl).fetch(true).body().select("#slider img"))
            pages.add(img.absUrl("src"));
        return pages;
    }

    // Takes the fetched details over, and the chapters when the target has none
    public static void mergeDetails(Manga target, Manga fetched) {
        fillDetails(target, fetched, true);
        if (target.chapters.isEmpty())
            target.chapters.addAll(fetched.chapters);
    }

    // Brings the manga up to date with its stored copy (reading and download state, the details that it
    // lacks) and returns it; a manga that is not stored comes back as it is
    public static Manga mergeSavedManga(Manga manga) {
        return mergeSavedManga(manga, MangaRepository.getManga(manga.title));
    }

    // The same with the stored copy read already (off the UI thread), for a manga that a list shows
    public static Manga mergeSavedManga(Manga manga, Manga stored) {
        if (stored == null)
            return manga;

        if (manga.chapters.isEmpty())
            manga.chapters.addAll(stored.chapters);
        for (Manga.Chapter chapter : manga.chapters) {
            for (Manga.Chapter saved : stored.chapters) {
                if (saved.url.equals(chapter.url)) {
                    chapter.read = saved.read;
                    chapter.selected = saved.selected;
                    chapter.downloadedPages = saved.downloadedPages;
                    chapter.totalPages = saved.totalPages;
                    chapter.pageFiles = saved.pageFiles;
                }
            }
        }
        fillDetails(manga, stored, false);
        manga.downloaded = stored.downloaded;
        manga.downloadStatus = stored.downloadStatus;
        manga.isNew = stored.isNew;
        return manga;
    }

    // copies the descriptive fields; with overwrite false only those that the target lacks
    private static void fillDetails(Manga target, Manga source, boolean overwrite) {
        target.url = pick(target.url, source.url, overwrite);
        target.imageUrl = pick(target.imageUrl, source.imageUrl, overwrite);
        target.latestChapter = pick(target.latestChapter, source.latestChapter, overwrite);
        target.info = pick(target.info, source.info, overwrite);
        target.extraInfo = pick(target.extraInfo, source.extraInfo, overwrite);
        target.author = pick(target.author, source.author, overwrite);
        target.summary = pick(target.summary, source.summary, overwrite);
        target.date = pick(target.date, source.date, overwrite);
    }

    private static String pick(String current, String other, boolean overwrite) {
        return other.isEmpty() || (!overwrite && !current.isEmpty()) ? current : other;
    }

    // Re-reads the stored title's chapter list from the site; when the site has more chapters than were
    // stored, the new list is stored and the manga marked new
    public static boolean checkChapterUpdate(String title) {
        Manga stored = MangaRepository.getManga(title);
        Manga fetched = stored == null || stored.url.isEmpty() ? null : fetchDetails(stored.url);
        if (fetched == null)
            return false;

        synchronized (MangaRepository.class) {
            stored = MangaRepository.getManga(title);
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

    // Starts the next queued title when no download runs. With an empty queue it takes up the downloading
    // titles of the DOWNLOAD list that have chapters left (e.g. after a restart).
    public static synchronized void processQueue() {
        if (activeDownload != null && activeDownload.isRunning())
            return;

        if (downloadQueue.isEmpty() && context != null) {
            for (String title : getInstance(context).getStringList("DOWNLOAD")) {
                Manga manga = MangaRepository.getManga(title);
                for (int i = 0; manga != null && manga.downloaded && i < manga.chapters.size(); i++) {
                    if (manga.chapters.get(i).selected && !manga.chapters.get(i).isComplete()) {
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
    public static void removeDownload(String title) {
        synchronized (MangaUtils.class) {
            downloadQueue.remove(title);
            if (activeDownload != null && activeDownload.title.equals(title))
                activeDownload.cancel();
        }

        synchronized (MangaRepository.class) {
            Manga manga = MangaRepository.getManga(title);
            if (manga != null && manga.downloaded) {
                manga.downloaded = false;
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
        settings(context).edit().putString("SyncDate", new SimpleDateFormat("dd/MM/yy, HH:mm", new Locale("pt", "BR")).format(new Date())).apply();
    }

    // Takes the FAVORITES, DOWNLOAD and RECENT lists of a backup in: overwrite replaces each list,
    // otherwise the backup's titles are added after the device's own
    public static void restoreBackup(InputStream in, boolean overwrite, SettingFragment.SyncTask task) throws Exception {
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

    // Computes the size of a manga's download folder, shows it and stores it
    public static class StorageSizeLoader extends AsyncTask<Void, Void, String> {
        private final TextView target;
        private final String title;

        public StorageSizeLoader(TextView target, String title) {
            this.target = target;
            this.title = title;
        }

        @Override
        protected String doInBackground(Void... params) {
            String size = getFolderSize(downloadPath + "/" + title);
            synchronized (MangaRepository.class) {
                Manga manga = MangaRepository.getManga(title);
                if (manga != null) {
                    manga.downloadStatus = size;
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

    // Shows the downloaded and chosen chapters of a manga ("2/3") and how much of them is on the device
    // in percent, as the stored copy has them; chosen are the chapters with pages saved and, while the
    // title is among the downloads, those chosen for download
    public static class ProgressLoader extends AsyncTask<Manga, Void, String[]> {
        private final TextView downloadView, percentView;

        public ProgressLoader(TextView downloadView, TextView percentView) {
            this.downloadView = downloadView;
            this.percentView = percentView;
        }

        @Override
        protected String[] doInBackground(Manga... params) {
            Manga stored = MangaRepository.getManga(params[0].title);
            Manga manga = stored == null ? params[0] : stored;
            boolean listed = getInstance(context).getStringList("DOWNLOAD").contains(manga.title);
            float sum = 0;
            int chosen = 0, done = 0;
            for (Manga.Chapter chapter : manga.chapters) {
                if (chapter.downloadedPages == 0 && !(listed && chapter.selected))
                    continue;
                chosen++;
                done += chapter.isComplete() ? 1 : 0;
                sum += chapter.totalPages == 0 ? 0 : Math.min(1f, (float) chapter.downloadedPages / chapter.totalPages);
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
