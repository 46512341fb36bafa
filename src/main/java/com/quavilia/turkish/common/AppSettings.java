/*
 * Global state and helpers of the puzzmos (Turkish) source: the reader and app settings (stored in
 * "MangaTurkishInfo"), the list store "MangaTurkish_preferences" (FAVORITES, DOWNLOAD, RECENT), the
 * storage folders, the detail page reader, the download queue (one worker thread running one
 * Downloader per title) and the backup sync of the lists with the maker's server.
 */
package com.quavilia.turkish.common;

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
import android.text.TextUtils;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.quavilia.manga_reader.R;
import com.quavilia.turkish.activity.SettingFragment;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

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
    public static Activity mainActivity;
    public static Activity currentActivity;
    public static Application appContext;
    public static IInAppBillingService billingService;
    public static boolean adsRemoved = false;

    public static String nativeAdUnitId = "tr-native-list";
    public static String tabletAdUnitId = "tr-banner-tablet";
    public static String phoneAdUnitId = "tr-banner-phone";
    public static String interstitialTabletId = "tr-interstitial-tablet";
    public static String interstitialPhoneId = "tr-interstitial-phone";

    // the site's directory: the genre filter ("" for all) and the sort fields, [0] ascending, the others descending
    public static String genre = "";
    public static String[] sortOptions = {"name", "views", "last_update"};
    public static String[] genreNames = {"Aksiyon", "Bilim Kurgu", "Fantastik", "Gizem", "Komedi", "Macera", "Okul", "Romantik"};
    public static String[] genreIds = {"aksiyon", "bilim-kurgu", "fantastik", "gizem", "komedi", "macera", "okul", "romantik"};
    public static String authorName = "";
    // the lists or the downloads changed since the last upload of the backup
    public static boolean listsChanged = false;
    public static boolean downloadsChanged = false;

    public static String downloadPath = "";
    public static String coverPath = "";
    public static List<StorageUtils.StorageVolume> storageVolumes;

    private static final String SITE = "http://www.puzzmos.com/";
    private static final String LIST_SEPARATOR = "\u201a\u2017\u201a";
    private static final String[] SYNCED_LISTS = {"FAVORITES", "DOWNLOAD", "RECENT"};

    private static final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    private static final LinkedList<String> downloadQueue = new LinkedList<>();
    private static Downloader activeDownload;

    // The list store that RootActivity counts the favourites of; lists are joined with LIST_SEPARATOR
    public static class ListStore {
        private final SharedPreferences prefs;

        ListStore(Context context) {
            prefs = context.getSharedPreferences("MangaTurkish_preferences", Context.MODE_PRIVATE);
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

        public void putBoolean(String key, boolean value) {
            prefs.edit().putBoolean(key, value).apply();
        }

        public void clear() {
            prefs.edit().clear().apply();
        }
    }

    public static ListStore database(Context context) {
        remember(context);
        return new ListStore(appContext);
    }

    private static void remember(Context context) {
        if (context != null)
            appContext = (Application) context.getApplicationContext();
    }

    // Keeps the application and the download folders, also in a process that MainActivity did not start
    public static void setupActivity(Activity activity) {
        init(activity);
    }

    public static void init(Context context) {
        remember(context);
        String path = getStoragePath(context, false);
        if (downloadPath.isEmpty() && path != null) {
            downloadPath = buildPath(path, context.getString(R.string.app_name), "MangaTurkish_DL");
            coverPath = buildPath(path, context.getString(R.string.app_name), "MangaTurkish_CV");
        }
    }

    private static SharedPreferences settings(Context context) {
        remember(context);
        return appContext.getSharedPreferences("MangaTurkishInfo", Context.MODE_PRIVATE);
    }

    // ---- reader and app settings ----

    public static int getOrientation(Context context) {
        return settings(context).getInt("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public static void setOrientation(Context context, int orientation) {
        settings(context).edit().putInt("ORIENTATION", orientation).apply();
    }

    // 0 Home, 1 Favorites, 2 Downloads, 3 Recent
    public static int getDefaultScreen(Context context) {
        return settings(context).getInt("DEFAULT_SCREEN", 0);
    }

    public static void setDefaultScreen(Context context, int screen) {
        settings(context).edit().putInt("DEFAULT_SCREEN", screen).apply();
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

    public static boolean isAutoScroll(Context context) {
        return settings(context).getBoolean("AUTO_SCROLL", false);
    }

    public static void setAutoScroll(Context context, boolean value) {
        settings(context).edit().putBoolean("AUTO_SCROLL", value).apply();
    }

    public static int getScrollSpeed(Context context) {
        return settings(context).getInt("SCROLL_SPEED", 0);
    }

    public static void setScrollSpeed(Context context, int index) {
        settings(context).edit().putInt("SCROLL_SPEED", index).apply();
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

    // The chosen storage root (its shown name when custom), or null when none was chosen yet
    public static String getStoragePath(Context context, boolean custom) {
        SharedPreferences prefs = settings(context);
        String path = prefs.getString("STORAGE_PATH", null);
        return path == null || !custom ? path : prefs.getString("STORAGE_LABEL", path);
    }

    public static void setStorageVolume(Context context, StorageUtils.StorageVolume volume) {
        settings(context).edit().putString("STORAGE_LABEL", volume.getDisplayPath()).putString("STORAGE_PATH", volume.path).apply();
    }

    // The app's folders carry the sanitised names, as the screens sanitise every download path
    public static String joinPath(String[] parts) {
        return sanitize(TextUtils.join("/", parts));
    }

    public static String buildPath(String volumePath, String appName, String folder) {
        return joinPath(new String[]{volumePath, appName, folder});
    }

    static String sanitize(String path) {
        return path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
    }

    // free and total space of a storage root, e.g. "3 GB / 16 GB"
    public static String getStorageInfo(String path) {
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

    static String folderSize(String path) {
        File dir = new File(sanitize(path));
        return FileUtils.byteCountToDisplaySize(dir.isDirectory() ? FileUtils.sizeOfDirectory(dir) : 0L);
    }

    // The full path of a saved file (a downloaded page, a cover), or null when it is not there
    public static String getCachedFile(String relPath, String dir) {
        if (relPath == null || relPath.isEmpty() || dir == null || dir.isEmpty())
            return null;
        File file = new File(dir, relPath);
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    public static Bitmap cachedBitmap(String fileName, String dir) {
        String path = getCachedFile(fileName, dir);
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

    public static String readUrl(String url) throws IOException {
        return new String(fetchBytes(url), "UTF-8");
    }

    static String absolute(String href) {
        return href.startsWith("http") ? href : SITE + href;
    }

    // ---- manga data ----

    // Brings the manga up to date with its stored copy (chapters, reading and download state) and returns it
    public static Manga refreshManga(Manga manga) {
        Manga stored = MangaStorage.load(manga.title);
        if (stored == null)
            return manga;
        copyDetails(manga, stored, false);
        manga.chapters = stored.chapters;
        manga.chapterLinks = stored.chapterLinks;
        manga.downloaded = stored.downloaded;
        manga.downloading = stored.downloading;
        manga.storageSize = stored.storageSize;
        manga.hasNew = stored.hasNew;
        manga.lastReadChapter = stored.lastReadChapter;
        return manga;
    }

    public static Manga copyAsUnread(Manga manga) {
        refreshManga(manga);
        for (Manga.ChapterInfo chapter : manga.chapters)
            chapter.read = false;
        return manga;
    }

    // The stored title's detail page as read now; its chapterLinks are empty when it could not be read
    public static Manga fetchManga(String title) {
        Manga stored = MangaStorage.load(title);
        Manga details = stored == null ? null : fetchDetails(title, stored.url);
        if (details != null)
            return details;
        Manga manga = new Manga();
        manga.title = title;
        return manga;
    }

    // Reads the detail page: cover, author, genres, status, update time, views, summary and the chapters, newest first
    public static Manga fetchDetails(String title, String url) {
        try {
            Document doc = Jsoup.connect(url).timeout(60000).get();
            Element info = doc.body().getElementsByClass("manga-info").first();
            Manga manga = new Manga();
            manga.title = title;
            manga.url = url;
            manga.slug = url.replaceAll(".*/", "");
            manga.cookieName = manga.slug;
            manga.imageUrl = absolute(info.getElementsByTag("img").first().attr("src"));
            manga.author = info.getElementsByClass("author").text();
            manga.genres = info.getElementsByClass("genres").text();
            manga.status = info.getElementsByClass("status").text();
            manga.updateDate = info.getElementsByClass("updated").text();
            manga.views = info.getElementsByClass("views").text();
            manga.description = info.getElementsByClass("summary").text();
            for (Element link : doc.body().select(".chapters a")) {
                Manga.ChapterInfo chapter = new Manga.ChapterInfo();
                chapter.name = link.text();
                chapter.url = absolute(link.attr("href"));
                manga.chapters.add(chapter);
                manga.chapterLinks.add(chapter.url);
            }
            return manga;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Takes the fetched details and chapter list into the target; chapters known before keep their state
    public static void mergeDetails(Manga target, Manga fetched) {
        copyDetails(target, fetched, true);
        ArrayList<Manga.ChapterInfo> chapters = new ArrayList<>();
        for (Manga.ChapterInfo chapter : fetched.chapters) {
            for (Manga.ChapterInfo known : target.chapters)
                if (known.url.equals(chapter.url))
                    chapter = known;
            chapters.add(chapter);
        }
        target.chapters = chapters;
        target.chapterLinks = fetched.chapterLinks;
    }

    // copies the descriptive fields; with overwrite false only those that the target lacks
    private static void copyDetails(Manga target, Manga source, boolean overwrite) {
        target.url = pick(target.url, source.url, overwrite);
        target.imageUrl = pick(target.imageUrl, source.imageUrl, overwrite);
        target.author = pick(target.author, source.author, overwrite);
        target.genres = pick(target.genres, source.genres, overwrite);
        target.status = pick(target.status, source.status, overwrite);
        target.updateDate = pick(target.updateDate, source.updateDate, overwrite);
        target.views = pick(target.views, source.views, overwrite);
        target.description = pick(target.description, source.description, overwrite);
        target.slug = pick(target.slug, source.slug, overwrite);
        target.cookieName = pick(target.cookieName, source.cookieName, overwrite);
    }

    private static String pick(String current, String other, boolean overwrite) {
        return other.isEmpty() || (!overwrite && !current.isEmpty()) ? current : other;
    }

    // Reads the title's chapter list from the site; when it has more chapters than were stored, they are
    // stored and the manga is marked as having new chapters
    public static boolean hasNewChapters(String title) {
        Manga fetched = fetchManga(title);
        synchronized (MangaStorage.class) {
            Manga stored = MangaStorage.load(title);
            if (stored == null || fetched.chapters.size() <= stored.chapters.size())
                return false;
            mergeDetails(stored, fetched);
            stored.hasNew = true;
            MangaStorage.save(stored);
        }
        return true;
    }

    // The page list of a chapter, read from its page with the cookies that ask for every page at once
    static List<Manga.PageInfo> fetchPages(Manga manga, Manga.ChapterInfo chapter) throws IOException {
        Document doc = Jsoup.connect(chapter.url).cookie(manga.cookieName, "webtoon").cookie("read_type", "1").timeout(60000).get();
        List<Manga.PageInfo> pages = new ArrayList<>();
        for (Element image : doc.body().getElementsByClass("chapter-content").first().getElementsByTag("img")) {
            Manga.PageInfo page = new Manga.PageInfo();
            page.index = pages.size() + 1;
            page.url = absolute(image.attr("src"));
            page.path = sanitize(manga.title + "/" + chapter.name + "/" + page.index + ".jpg");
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
    // of the DOWNLOAD list that are still marked as downloading (e.g. after a restart)
    public static synchronized void processQueue() {
        if (isRunning())
            return;
        if (downloadQueue.isEmpty() && appContext != null) {
            for (String title : database(appContext).getStringList("DOWNLOAD")) {
                Manga manga = MangaStorage.load(title);
                if (manga != null && manga.downloading)
                    downloadQueue.add(title);
            }
        }
        String next = downloadQueue.poll();
        if (next != null) {
            activeDownload = new Downloader(next);
            downloadExecutor.execute(activeDownload);
        }
    }

    // Stops and forgets the title's download; the stored manga is no longer marked as downloading
    public static void cancelDownload(String title) {
        synchronized (AppSettings.class) {
            downloadQueue.remove(title);
            if (activeDownload != null && activeDownload.title.equals(title))
                activeDownload.cancelled = true;
        }
        synchronized (MangaStorage.class) {
            Manga manga = MangaStorage.load(title);
            if (manga != null && manga.downloading) {
                manga.downloading = false;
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
    // complete, oldest first, each page saved as <downloadPath>/<page.path>; the stored manga is updated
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
                    Manga manga = MangaStorage.load(title);
                    Manga.ChapterInfo next = null;
                    for (int i = manga == null ? -1 : manga.chapters.size() - 1; i >= 0 && next == null; i--) {
                        Manga.ChapterInfo chapter = manga.chapters.get(i);
                        if (chapter.totalPages > 0 && chapter.downloadedCount < chapter.totalPages && tried.add(chapter.url))
                            next = chapter;
                    }
                    if (next == null)
                        break;
                    download(manga, next);
                }
                synchronized (MangaStorage.class) {
                    Manga manga = MangaStorage.load(title);
                    if (manga != null && !cancelled) {
                        manga.downloading = false;
                        manga.storageSize = folderSize(downloadPath + "/" + title);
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

        private void download(Manga manga, Manga.ChapterInfo chapter) {
            List<Manga.PageInfo> pages = chapter.pages;
            try {
                if (pages.size() <= 1)
                    pages = fetchPages(manga, chapter);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            int done = 0;
            for (Manga.PageInfo page : pages) {
                if (cancelled)
                    return;
                File file = new File(downloadPath, page.path);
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
        private void saveProgress(String chapterUrl, List<Manga.PageInfo> pages, int done) {
            synchronized (MangaStorage.class) {
                Manga manga = MangaStorage.load(title);
                if (manga == null || cancelled)
                    return;
                for (Manga.ChapterInfo chapter : manga.chapters) {
                    if (chapter.url.equals(chapterUrl) && chapter.totalPages > 0) {
                        chapter.pages = pages;
                        chapter.totalPages = pages.size();
                        chapter.downloadedCount = done;
                    }
                }
                MangaStorage.save(manga);
            }
        }
    }

    // ---- backup of the lists on the maker's server ----

    private static String syncUrl(String email) throws IOException {
        return "http://accounts.example/Sync/" + appContext.getPackageName() + "/" + URLEncoder.encode(email, "UTF-8");
    }

    // The backup stored for the e-mail, or null when there is none yet
    public static InputStream fetchUserData(String email) throws IOException {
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
    public static void importUserData(InputStream in, boolean overwrite, SettingFragment.SyncTask task) throws IOException {
        if (in == null)
            return;
        ListStore store = database(appContext);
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
    public static void syncUserData(String email, String deviceId) throws IOException {
        StringBuilder backup = new StringBuilder();
        for (String key : SYNCED_LISTS)
            backup.append(key).append('\t').append(TextUtils.join(LIST_SEPARATOR, database(appContext).getStringList(key))).append('\n');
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
        listsChanged = downloadsChanged = false;
        settings(appContext).edit().putString("SyncDate", new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.US).format(new Date())).apply();
    }

    // ---- screen helpers ----

    // Computes the size of a manga's download folder, shows it and keeps it in the stored manga
    public static class SizeLoader extends AsyncTask<String, Void, String> {
        private final TextView storageText;
        private final String title;

        public SizeLoader(TextView storageText, String title) {
            this.storageText = storageText;
            this.title = title;
        }

        @Override
        protected String doInBackground(String... params) {
            String size = folderSize(params[0]);
            synchronized (MangaStorage.class) {
                Manga manga = MangaStorage.load(title);
                if (manga != null) {
                    manga.storageSize = size;
                    MangaStorage.save(manga);
                }
            }
            return size;
        }

        @Override
        protected void onPostExecute(String size) {
            storageText.setText(size);
        }
    }

    // Shows the chosen chapters that are complete ("2/3") and the share of their pages saved ("75%")
    public static class ProgressLoader extends AsyncTask<Manga, Void, String[]> {
        private final TextView downloadText;
        private final TextView percentText;

        public ProgressLoader(TextView downloadText, TextView percentText) {
            this.downloadText = downloadText;
            this.percentText = percentText;
        }

        @Override
        protected String[] doInBackground(Manga... params) {
            Manga manga = MangaStorage.load(params[0].title);
            int chosen = 0, complete = 0, pages = 0, saved = 0;
            for (Manga.ChapterInfo chapter : (manga == null ? params[0] : manga).chapters) {
                if (chapter.totalPages > 0) {
                    chosen++;
                    complete += chapter.downloadedCount >= chapter.totalPages ? 1 : 0;
                    pages += chapter.totalPages;
                    saved += chapter.downloadedCount;
                }
            }
            return new String[]{complete + "/" + chosen, pages == 0 ? "" : saved * 100 / pages + "%"};
        }

        @Override
        protected void onPostExecute(String[] text) {
            downloadText.setText(text[0]);
            percentText.setText(text[1]);
        }
    }
}
