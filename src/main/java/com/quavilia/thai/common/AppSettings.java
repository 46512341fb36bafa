/*
 * Global state and helpers of the niceoppai (Thai) source: the screens' shared state, the list store,
 * the reader and app settings (stored in "MangaThaiInfo"), the storage folders, the stored-manga
 * helpers and the download queue (a single worker thread running one DownloadRunnable per title).
 */
package com.quavilia.thai.common;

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
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppSettings {
    public static Activity currentActivity;
    public static ContextWrapper appContext;

    public static boolean adsDisabled = false;
    public static String nativeAdUnitId = "th-native";
    public static String phoneAdUnitId = "th-phone";
    public static String tabletAdUnitId = "th-tablet";
    public static String interstitialPhoneAdUnitId = "th-interstitial-phone";
    public static String interstitialTabletAdUnitId = "th-interstitial-tablet";

    // list URLs of the site: <list>/<sort>/<page>; a genre's list is categoryUrl, "" for all titles
    public static String categoryUrl = "";
    public static String[] sortOptions = {"name-az", "last-updated", "top-rating", "most-popular"};
    public static String[] genres = {"แอ็คชั่น", "ผจญภัย", "แฟนตาซี", "ไซไฟ", "โรงเรียน", "โรแมนติก", "ตลก", "ลึกลับ"};
    public static String authorName = "";
    public static boolean listsChanged = false;
    public static boolean needsRefresh = false;

    public static String storePath = "";
    public static String coverPath = "";

    private static final String INFO = "MangaThaiInfo";
    static final String USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36";

    private static Context context;

    private static final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    private static final LinkedList<String> downloadQueue = new LinkedList<>();
    private static DownloadRunnable activeDownload;

    private static void remember(Context ctx) {
        if (ctx != null)
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    static Context getContext() {
        return context;
    }

    public static AppPreferences getInstance(Context ctx) {
        remember(ctx);
        return new AppPreferences(context);
    }

    // Sets the download and cover folders on the device's storage, also in a process that MainActivity did not start
    public static void refresh(Context ctx) {
        remember(ctx);
        File root = context.getExternalFilesDir(null);
        if (root == null)
            root = context.getFilesDir();
        storePath = new File(root, "MangaThai_DL").getAbsolutePath();
        coverPath = new File(root, "MangaThai_CV").getAbsolutePath();
    }

    private static SharedPreferences settings(Context ctx) {
        remember(ctx);
        return context.getSharedPreferences(INFO, Context.MODE_PRIVATE);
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

    public static boolean isZoomControlsShown(Context ctx) {
        return settings(ctx).getBoolean("ZOOM", false);
    }

    public static void setZoomControlsShown(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("ZOOM", value).apply();
    }

    public static boolean isAutoDeleteEnabled(Context ctx) {
        return settings(ctx).getBoolean("AUTO_DELETE", false);
    }

    public static void setAutoDeleteEnabled(Context ctx, boolean value) {
        settings(ctx).edit().putBoolean("AUTO_DELETE", value).apply();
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

    // ---- files ----

    // The folder names of downloads keep letters, digits, Cyrillic and Thai characters and _/.-
    public static String sanitizePath(String path) {
        return path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f\u0e00-\u0e7f0-9_/.-]+", "");
    }

    // absolute path of the file when it is on the device, else null
    public static String getLocalPath(String relPath, String root) {
        if (relPath == null || relPath.isEmpty() || root == null)
            return null;
        File file = new File(root, relPath);
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    public static Bitmap loadBitmap(String fileName, String dir) {
        String path = getLocalPath(fileName, dir);
        return path == null ? null : BitmapFactory.decodeFile(path);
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

    // The stored manga, or a new one of that name; its details are loaded when its author is known
    public static MangaItem fetchManga(String name) {
        MangaItem manga = MangaStorage.getManga(name);
        if (manga == null) {
            manga = new MangaItem();
            manga.name = name;
        }
        return manga;
    }

    // Copies the source's details (those it has) and, when the target has none, its chapters
    public static void mergeManga(MangaItem target, MangaItem source) {
        target.url = pick(target.url, source.url);
        target.imageUrl = pick(target.imageUrl, source.imageUrl);
        target.latestChapter = pick(target.latestChapter, source.latestChapter);
        target.views = pick(target.views, source.views);
        target.description = pick(target.description, source.description);
        target.author = pick(target.author, source.author);
        target.genres = pick(target.genres, source.genres);
        target.status = pick(target.status, source.status);
        target.lastUpdate = pick(target.lastUpdate, source.lastUpdate);
        if (target.chapters.isEmpty())
            target.chapters.addAll(source.chapters);
    }

    private static String pick(String current, String other) {
        return other == null || other.isEmpty() ? current : other;
    }

    // Brings the manga up to date with its stored copy (reading and download state of each chapter,
    // download and storage state) and returns it; a manga that is not stored comes back as it is.
    public static MangaItem reloadManga(MangaItem manga) {
        MangaItem stored = MangaStorage.getManga(manga.name);
        if (stored == null)
            return manga;

        if (manga.chapters.isEmpty()) {
            manga.chapters.addAll(stored.chapters);
        } else {
            for (MangaItem.Chapter chapter : manga.chapters) {
                for (MangaItem.Chapter saved : stored.chapters) {
                    if (saved.url.equals(chapter.url)) {
                        chapter.read = saved.read;
                        chapter.status = saved.status;
                        chapter.downloadedCount = saved.downloadedCount;
                        chapter.pages = saved.pages;
                        break;
                    }
                }
            }
        }
        manga.downloaded = stored.downloaded;
        manga.downloading = stored.downloading;
        manga.storageSize = stored.storageSize;
        manga.isNew = stored.isNew;
        return manga;
    }

    // ---- download queue ----

    // true while the title waits in the queue behind another download
    public static synchronized boolean isInQueue(String name) {
        return downloadQueue.contains(name);
    }

    private static synchronized boolean isDownloading(String name) {
        return activeDownload != null && !activeDownload.isFinished() && !activeDownload.isCancelled()
                && activeDownload.name.equals(name);
    }

    // Called when chapters of the title were chosen for download: queue the title and start the queue
    public static void startDownload(String name) {
        synchronized (AppSettings.class) {
            if (!isDownloading(name) && !downloadQueue.contains(name))
                downloadQueue.add(name);
        }
        refreshQueue();
    }

    // Starts the next queued title when no download runs. With an empty queue it takes up the
    // titles of the DOWNLOAD list that are marked as downloading (e.g. after a restart). The stored
    // titles are read before the queue is locked, as the worker locks the store before the queue.
    public static void refreshQueue() {
        List<String> resumed = new ArrayList<>();
        if (context != null) {
            for (String name : getInstance(context).getStringList("DOWNLOAD")) {
                MangaItem manga = MangaStorage.getManga(name);
                if (manga != null && manga.downloading)
                    resumed.add(name);
            }
        }

        synchronized (AppSettings.class) {
            if (activeDownload != null && !activeDownload.isFinished() && !activeDownload.isCancelled())
                return;
            if (downloadQueue.isEmpty())
                downloadQueue.addAll(resumed);
            String next = downloadQueue.poll();
            if (next != null) {
                activeDownload = new DownloadRunnable(next);
                downloadExecutor.execute(activeDownload);
            }
        }
    }

    static void onDownloadFinished(DownloadRunnable download) {
        synchronized (AppSettings.class) {
            if (download != activeDownload)
                return;
            activeDownload = null;
        }
        refreshQueue();
    }

    // Stops and forgets the title's download; the stored manga is no longer marked as downloading
    public static void stopDownload(String name) {
        synchronized (AppSettings.class) {
            downloadQueue.remove(name);
            if (activeDownload != null && activeDownload.name.equals(name))
                activeDownload.cancel();
        }
        synchronized (MangaStorage.class) {
            MangaItem manga = MangaStorage.getManga(name);
            if (manga != null && manga.downloading) {
                manga.downloading = false;
                MangaStorage.saveManga(manga);
            }
        }
    }

    // ---- screen helpers ----

    // Computes the size of a manga folder, shows it and keeps it in the stored manga
    public static class StorageSizeLoader extends AsyncTask<String, Void, String> {
        private final TextView target;
        private final String name;

        public StorageSizeLoader(TextView target, String name) {
            this.target = target;
            this.name = name;
        }

        @Override
        protected String doInBackground(String... params) {
            File dir = new File(sanitizePath(params[0]));
            String size = FileUtils.byteCountToDisplaySize(dir.isDirectory() ? FileUtils.sizeOfDirectory(dir) : 0L);
            synchronized (MangaStorage.class) {
                MangaItem manga = MangaStorage.getManga(name);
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

    // Shows the title's downloaded chapters of those chosen ("2/3") and how much of them is on the device
    public static class ChapterCountLoader extends AsyncTask<MangaItem, Void, String[]> {
        private final TextView downloadText;
        private final TextView percentText;

        public ChapterCountLoader(TextView downloadText, TextView percentText) {
            this.downloadText = downloadText;
            this.percentText = percentText;
        }

        @Override
        protected String[] doInBackground(MangaItem... params) {
            MangaItem manga = fetchManga(params[0].name);
            int chosen = 0, complete = 0;
            float sum = 0;
            for (MangaItem.Chapter chapter : manga.chapters) {
                if (chapter.status == 0)
                    continue;
                chosen++;
                if (chapter.status == 2)
                    complete++;
                if (!chapter.pages.isEmpty())
                    sum += (float) chapter.downloadedCount / chapter.pages.size();
            }
            return new String[]{complete + "/" + chosen, chosen == 0 ? "" : (int) (100 * sum / chosen) + "%"};
        }

        @Override
        protected void onPostExecute(String[] texts) {
            downloadText.setText(texts[0]);
            percentText.setText(texts[1]);
        }
    }
}
