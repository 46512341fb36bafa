/*
 * Global state and helpers of the dm5 (Chinese) source: the reader and app settings (stored in
 * "MangaChineseInfo"), the storage folders, the site's list tokens, the stored-manga helpers, the
 * download queue (a single worker thread running one DownloadRunnable per title) and the backup
 * sync with the app server.
 */
package com.quavilia.chinese.common;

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
import com.quavilia.chinese.activity.SettingFragment;
import com.quavilia.manga_reader.R;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jsoup.Connection;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppPrefs {
    public static Activity currentActivity;
    public static Activity appActivity;
    public static IInAppBillingService billingService;
    public static boolean removeAdsPurchased = false;

    public static String adUnitId = "zh-native-list";
    public static String altAdUnitId = "zh-interstitial-alt";
    public static String nativeAdUnitId = "zh-native-home";
    public static String phoneAdUnitId = "zh-phone";
    public static String tabletAdUnitId = "zh-tablet";

    public static String downloadPath = "";
    public static String coverPath = "";
    public static List<StorageLocations.StorageLocation> storageLocations;

    // list URL fragments of the site: manhua-list<listFilter>-lm2-<sort>-size20-p<page>
    public static String listFilter = "";
    public static String[] sortValues = {"s2", "s4"};
    public static String[] genreNames = {"热血", "恋爱", "校园", "冒险", "奇幻", "搞笑", "科幻", "悬疑", "连载中", "已完结"};
    public static String[] genreIds = {"-tag1", "-tag2", "-tag3", "-tag4", "-tag5", "-tag6", "-tag7", "-tag8", "-st1", "-st2"};

    public static String searchTitle = "";
    public static String searchCategory = "";
    public static String searchAuthor = "";
    public static boolean listsChanged = false;

    private static final String INFO = "MangaChineseInfo";
    private static final String LIST_SEPARATOR = "\u201a\u2017\u201a";
    private static final String[] SYNCED_LISTS = {"FAVORITES", "DOWNLOAD", "RECENT"};
    private static final String CHROME_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36";
    private static final String FIREFOX_AGENT = "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6";

    private static Context context;
    private static AppPreferences preferences;

    private static final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    private static final LinkedList<String> downloadQueue = new LinkedList<>();
    private static DownloadRunnable activeDownload;

    public static void init(Context ctx) {
        remember(ctx);
        preferences = new AppPreferences(context);
        removeAdsPurchased = preferences.getBoolean("removeads");
    }

    // Makes sure that the store and the folders are set up, also in a process that MainActivity did not start
    public static void refreshState(Context ctx) {
        remember(ctx);
        if (preferences == null)
            init(ctx);
        MangaStore.init();

        String[] storage = getStoragePath(ctx);
        if ((downloadPath == null || downloadPath.isEmpty()) && storage != null) {
            downloadPath = buildStoragePath(storage[1], ctx.getString(R.string.app_name), "MangaChinese_DL");
            coverPath = buildStoragePath(storage[1], ctx.getString(R.string.app_name), "MangaChinese_CV");
        }
    }

    static Context getContext() {
        return context;
    }

    private static void remember(Context ctx) {
        if (ctx == null)
            return;
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (app != context)
            preferences = null; // the preference store belongs to the application it was opened with
        context = app;
    }

    public static AppPreferences getAppPreferences(Context ctx) {
        remember(ctx);
        if (preferences == null)
            preferences = new AppPreferences(context);
        return preferences;
    }

    public static AppPreferences getInstance() {
        return getAppPreferences(context);
    }

    private static SharedPreferences settings(Context ctx) {
        remember(ctx);
        return context.getSharedPreferences(INFO, Context.MODE_PRIVATE);
    }

    // ---- reader and app settings ----

    public static int getScreenOrientation(Context ctx) {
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

    public static boolean showZoomControls(Context ctx) {
        return settings(ctx).getBoolean("ZOOM", false);
    }

    public static void setZoom(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("ZOOM", value).apply();
    }

    public static boolean autoDeleteRead(Context ctx) {
        return settings(ctx).getBoolean("AUTO_DELETE", false);
    }

    public static void setAutoDelete(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("AUTO_DELETE", value).apply();
    }

    public static boolean isAdultEnabled(Context ctx) {
        return settings(ctx).getBoolean("ADULT", false);
    }

    public static void setAdult(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("ADULT", value).apply();
    }

    public static boolean isNotificationAlarmEnabled(Context ctx) {
        return settings(ctx).getBoolean("NOTIFICATION", true);
    }

    public static void setNotification(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("NOTIFICATION", value).apply();
    }

    // 0 Home, 1 Favorites, 2 Downloads, 3 Recent
    public static int getDefaultSection(Context ctx) {
        return settings(ctx).getInt("DEFAULT_SECTION", 0);
    }

    public static void setDefaultSection(Context ctx, int section) {
        settings(ctx).edit().putInt("DEFAULT_SECTION", section).apply();
    }

    public static boolean isNetworkAvailable(Context ctx) {
        remember(ctx);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isTablet(Context ctx) {
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean useAltAdUnit(Context ctx) {
        return isTablet(ctx);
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

    // {label, path} of the chosen storage root, or null when none was chosen yet
    public static String[] getStoragePath(Context ctx) {
        SharedPreferences prefs = settings(ctx);
        String path = prefs.getString("STORAGE_PATH", null);
        return path == null ? null : new String[]{prefs.getString("STORAGE_LABEL", path), path};
    }

    public static void setStorageLocation(Context ctx, StorageLocations.StorageLocation location) {
        settings(ctx).edit().putString("STORAGE_LABEL", location.getLabel()).putString("STORAGE_PATH", location.path).apply();
    }

    public static String getStorageRoot(Context ctx, boolean label) {
        String[] storage = getStoragePath(ctx);
        return storage == null ? null : storage[label ? 0 : 1];
    }

    public static String buildStoragePath(String root, String appName, String folder) {
        return buildPath(new String[]{root, appName, folder});
    }

    // The app's folders carry the sanitised names, as the screens sanitise every download path
    public static String buildPath(String[] parts) {
        return sanitizePath(TextUtils.join("/", parts));
    }

    // The folder names of downloads keep letters, digits, Cyrillic and CJK characters and _/.-
    public static String sanitizePath(String path) {
        return path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f\u4e00-\u9fff0-9_/.-]+", "");
    }

    public static boolean checkPath(String base, String path) {
        File dir = new File(base + path);
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    public static boolean hasEnoughSpace(long bytes) {
        File dir = new File(downloadPath);
        while (dir != null && !dir.exists())
            dir = dir.getParentFile();
        return dir != null && dir.getUsableSpace() > bytes;
    }

    // free and total space of a storage root, e.g. "3 GB / 16 GB"
    public static String getCacheSize(String root) {
        if (root == null || !new File(root).exists())
            return null;
        File dir = new File(root);
        return FileUtils.byteCountToDisplaySize(dir.getUsableSpace()) + " / " + FileUtils.byteCountToDisplaySize(dir.getTotalSpace());
    }

    public static String getFolderSize(String path) {
        File dir = new File(sanitizePath(path));
        return FileUtils.byteCountToDisplaySize(dir.isDirectory() ? FileUtils.sizeOfDirectory(dir) : 0L);
    }

    public static String getLocalFile(String name, String dir) {
        if (name == null || name.isEmpty() || dir == null)
            return null;
        File file = new File(dir, name);
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    public static Bitmap loadBitmap(String fileName, String dir) {
        String path = getLocalFile(fileName, dir);
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    // ---- network ----

    static byte[] fetchBytes(String url, String referer) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("User-Agent", CHROME_AGENT);
        if (referer != null)
            connection.setRequestProperty("Referer", referer);
        try {
            if (connection.getResponseCode() >= 400)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            InputStream in = connection.getInputStream();
            try {
                return IOUtils.toByteArray(in);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    public static String fetchText(String url) throws IOException {
        return new String(fetchBytes(url, null), "UTF-8");
    }

    // "a.b.c" -> a*10000 + b*100 + c
    public static long parseVersion(String version) {
        version = version.trim();
        int index = version.lastIndexOf(".");
        if (index >= 0)
            return parseVersion(version.substring(0, index)) * 100 + parseVersion(version.substring(index + 1));
        return Long.valueOf(version);
    }

    // ---- stored manga ----

    // Brings the given manga up to date with its stored copy (reading and download state, stored
    // details) and returns it; a manga that is not stored comes back as it is.
    public static MangaInfo refreshManga(MangaInfo manga) {
        MangaInfo stored = MangaStore.findManga(manga.title);
        if (stored == null)
            return manga;

        if (manga.chapters.isEmpty()) {
            manga.chapters.addAll(stored.chapters);
        } else {
            for (MangaInfo.Chapter chapter : manga.chapters) {
                for (MangaInfo.Chapter saved : stored.chapters) {
                    if (saved.url.equals(chapter.url)) {
                        chapter.read = saved.read;
                        chapter.downloadState = saved.downloadState;
                        chapter.downloadedPages = saved.downloadedPages;
                        chapter.downloadTotal = saved.downloadTotal;
                        chapter.pages = saved.pages;
                        break;
                    }
                }
            }
        }

        fillDetails(manga, stored, false);
        manga.downloading = stored.downloading;
        manga.storageSize = stored.storageSize;
        manga.pendingDelete = stored.pendingDelete;
        manga.hasUpdate = stored.hasUpdate;
        manga.isNew = stored.isNew;
        manga.lastReadChapter = stored.lastReadChapter;
        manga.downloadPath = stored.downloadPath;
        return manga;
    }

    public static MangaInfo fetchManga(String title) {
        MangaInfo manga = MangaStore.findManga(title);
        if (manga == null) {
            manga = new MangaInfo();
            manga.title = title;
        }
        return manga;
    }

    public static void mergeDetails(MangaInfo target, MangaInfo source) {
        fillDetails(target, source, true);
        if (target.chapters.isEmpty())
            target.chapters.addAll(source.chapters);
        target.isNew = source.isNew;
        target.hasUpdate = source.hasUpdate;
    }

    // copies the descriptive fields; with overwrite false only those that the target lacks
    private static void fillDetails(MangaInfo target, MangaInfo source, boolean overwrite) {
        target.url = pick(target.url, source.url, overwrite);
        target.description = pick(target.description, source.description, overwrite);
        target.author = pick(target.author, source.author, overwrite);
        target.authorUrl = pick(target.authorUrl, source.authorUrl, overwrite);
        target.status = pick(target.status, source.status, overwrite);
        target.genres = pick(target.genres, source.genres, overwrite);
        target.coverUrl = pick(target.coverUrl, source.coverUrl, overwrite);
        target.views = pick(target.views, source.views, overwrite);
        target.updateTime = pick(target.updateTime, source.updateTime, overwrite);
        target.latestChapter = pick(target.latestChapter, source.latestChapter, overwrite);
        target.latestChapterUrl = pick(target.latestChapterUrl, source.latestChapterUrl, overwrite);
        if (overwrite || target.rating == null || target.rating.isEmpty() || target.rating.equals("0"))
            target.rating = pick(target.rating, source.rating, true);
    }

    private static String pick(String current, String other, boolean overwrite) {
        if (other == null || other.isEmpty())
            return current;
        return (overwrite || current == null || current.isEmpty()) ? other : current;
    }

    // Re-reads the title's chapter list from its detail page and stores it; true when the site
    // has more chapters than were stored, which marks the manga as updated.
    public static boolean hasNewChapters(String title) {
        MangaInfo manga = MangaStore.findManga(title);
        if (manga == null || manga.url.isEmpty())
            return false;

        ArrayList<MangaInfo.Chapter> chapters = new ArrayList<>();
        String updateTime;
        try {
            Connection connection = Jsoup.connect(manga.url).userAgent(FIREFOX_AGENT).timeout(60000);
            if (context != null && isAdultEnabled(context))
                connection.header("Accept-Language", "en-US,en;q=0.8,vi;q=0.6").cookie("isAdult", "1");
            Element body = connection.get().body();

            Element last = body.getElementsByClass("innr92_l").last();
            updateTime = last == null ? manga.updateTime : last.text().replaceAll("更新时间：", "");

            for (Element link : body.getElementsByClass("tg")) {
                MangaInfo.Chapter chapter = new MangaInfo.Chapter();
                chapter.title = link.attr("title");
                chapter.url = link.attr("href").startsWith("http://") ? link.attr("href") : "http://www.dm5.com" + link.attr("href");

                boolean listed = false;
                for (MangaInfo.Chapter other : chapters)
                    listed = listed || other.url.equalsIgnoreCase(chapter.url);
                if (!listed)
                    chapters.add(chapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        synchronized (MangaStore.class) {
            manga = MangaStore.findManga(title);
            if (manga == null || chapters.size() <= manga.chapters.size())
                return false;

            MangaInfo updated = new MangaInfo();
            updated.title = title;
            updated.chapters.addAll(chapters);
            refreshManga(updated);
            manga.chapters = updated.chapters;
            manga.updateTime = updateTime;
            manga.hasUpdate = true;
            manga.isNew = true;
            MangaStore.saveManga(manga);
        }
        return true;
    }

    public static void refreshManga(String title) {
        hasNewChapters(title);
    }

    // ---- download queue ----

    // true while the title waits in the queue behind another download
    public static synchronized boolean isQueued(String title) {
        return downloadQueue.contains(title);
    }

    static synchronized boolean isDownloading(String title) {
        return activeDownload != null && !activeDownload.isFinished() && !activeDownload.isCancelled()
                && activeDownload.title.equals(title);
    }

    // Called when chapters of the title were chosen for download: queue the title and start the queue
    public static synchronized void setLastDownloadedManga(String title) {
        if (!isDownloading(title) && !downloadQueue.contains(title))
            downloadQueue.add(title);
        updateQueue();
    }

    // Starts the next queued title when no download runs. With an empty queue it takes up the
    // titles of the DOWNLOAD list whose download was not finished (e.g. after a restart).
    public static synchronized void updateQueue() {
        if (activeDownload != null && !activeDownload.isFinished() && !activeDownload.isCancelled())
            return;

        if (downloadQueue.isEmpty() && context != null) {
            for (String title : getAppPreferences(context).getStringList("DOWNLOAD")) {
                MangaInfo manga = MangaStore.findManga(title);
                if (manga != null && manga.downloading) {
                    for (MangaInfo.Chapter chapter : manga.chapters) {
                        if (chapter.downloadState == 1) {
                            downloadQueue.add(title);
                            break;
                        }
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
            updateQueue();
        }
    }

    // Stops and forgets the title's download; the stored manga is no longer marked as downloading
    public static void cancelDownload(String title) {
        synchronized (AppPrefs.class) {
            downloadQueue.remove(title);
            if (activeDownload != null && activeDownload.title.equals(title))
                activeDownload.cancel();
        }

        synchronized (MangaStore.class) {
            MangaInfo manga = MangaStore.findManga(title);
            if (manga != null && manga.downloading) {
                manga.downloading = false;
                MangaStore.saveManga(manga);
            }
        }
    }

    // No chapter of the title is downloaded any more: forget its download and remove its folder
    public static void removeDownloaded(String title) {
        cancelDownload(title);
        FileUtils.deleteQuietly(new File(sanitizePath(downloadPath + "/" + title)));
    }

    // Deletes every downloaded chapter of the title and takes it off the DOWNLOAD list
    public static void deleteDownload(String title) {
        removeDownloaded(title);

        synchronized (MangaStore.class) {
            MangaInfo manga = MangaStore.findManga(title);
            if (manga != null) {
                for (MangaInfo.Chapter chapter : manga.chapters) {
                    chapter.downloadState = 0;
                    chapter.downloadedPages = 0;
                    chapter.downloadTotal = 0;
                    chapter.pages.clear();
                }
                manga.pendingDelete = false;
                manga.storageSize = "";
                MangaStore.saveManga(manga);
            }
        }

        if (context != null) {
            ArrayList<String> downloads = getAppPreferences(context).getStringList("DOWNLOAD");
            downloads.remove(title);
            getAppPreferences(context).putStringList("DOWNLOAD", downloads);
        }
    }

    // ---- backup sync with the app server ----

    private static String syncUrl(String email) throws IOException {
        return "http://appserver.example/Sync/" + context.getPackageName() + "/" + URLEncoder.encode(email, "UTF-8");
    }

    // The backup stored for the e-mail, or null when there is none yet
    public static InputStream openEmailStream(String email) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(syncUrl(email)).openConnection();
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        try {
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND)
                return null;
            if (code >= 400)
                throw new IOException("HTTP " + code);
            InputStream in = connection.getInputStream();
            try {
                return new ByteArrayInputStream(IOUtils.toByteArray(in));
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    public static void uploadBackup(String email, String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.exists()) // the data folder of the app may be elsewhere than /data/data
            file = new File(new File(context.getApplicationInfo().dataDir, "shared_prefs"), file.getName());

        byte[] data = FileUtils.readFileToByteArray(file);
        HttpURLConnection connection = (HttpURLConnection) new URL(syncUrl(email)).openConnection();
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        try {
            OutputStream out = connection.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }
            if (connection.getResponseCode() >= 400)
                throw new IOException("HTTP " + connection.getResponseCode());
        } finally {
            connection.disconnect();
        }

        settings(context).edit().putString("SyncDate",
                new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date())).apply();
    }

    // Restores the FAVORITES, DOWNLOAD and RECENT lists from a backup (the preferences XML that
    // uploadBackup sends): overwrite replaces each list, otherwise the backup's titles are added
    // after the local ones.
    public static void importData(InputStream in, boolean overwrite, SettingFragment.SyncTask task) throws Exception {
        if (in == null)
            return;

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        AppPreferences prefs = getAppPreferences(context);
        int done = 0;

        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG || !"string".equals(parser.getName()))
                continue;

            String key = parser.getAttributeValue(null, "name");
            if (!Arrays.asList(SYNCED_LISTS).contains(key))
                continue;

            String value = parser.nextText();
            ArrayList<String> list = overwrite ? new ArrayList<String>() : prefs.getStringList(key);
            for (String title : TextUtils.split(value, LIST_SEPARATOR)) {
                if (!title.isEmpty() && !list.contains(title))
                    list.add(title);
            }
            prefs.putStringList(key, list);

            done++;
            if (task != null)
                task.reportProgress(30 + done * 50 / SYNCED_LISTS.length);
        }
        AppPreferences.edit().commit();
    }

    // ---- screen helpers ----

    // Computes the size of a manga folder, shows it and keeps it in the stored manga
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
            synchronized (MangaStore.class) {
                MangaInfo manga = MangaStore.findManga(title);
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

    // Shows how much of the chapters chosen for download is on the device, in percent
    public static class ProgressUpdateTask extends AsyncTask<MangaInfo, Void, String> {
        private final TextView percentText;

        public ProgressUpdateTask(TextView percentText) {
            this.percentText = percentText;
        }

        @Override
        protected String doInBackground(MangaInfo... params) {
            float sum = 0;
            int count = 0;
            for (MangaInfo.Chapter chapter : params[0].chapters) {
                if (chapter.downloadState == 0)
                    continue;
                count++;
                if (chapter.downloadState == 2)
                    sum += 1;
                else if (chapter.downloadTotal > 0)
                    sum += (float) chapter.downloadedPages / chapter.downloadTotal;
            }
            return count == 0 ? "" : (int) (100 * sum / count) + "%";
        }

        @Override
        protected void onPostExecute(String text) {
            percentText.setText(text);
        }
    }
}
