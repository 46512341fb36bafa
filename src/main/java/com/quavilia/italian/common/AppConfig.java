/*
 * Global state and helpers of the mangaeden (Italian) source: the list store (an instance, on
 * SharedPreferences "MangaItaliano_preferences", the lists joined with "‚‗‚"), the reader and app
 * settings (in "MangaItalianoInfo"), the site's list parameters, the storage folders, the parsers of
 * the manga and chapter pages, the stored-manga helpers and the download queue (a single worker
 * thread running one DownloadRunnable per title).
 */
package com.quavilia.italian.common;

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

import com.quavilia.manga_reader.R;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppConfig {
    public static Activity currentActivity;
    public static Application appContext;

    public static boolean adsRemoved = false;
    public static String nativeAdUnitId = "it-native-list";
    public static String tabletAdUnitId = "it-banner-tablet";
    public static String phoneAdUnitId = "it-banner-phone";
    public static String interstitialUnitIdTablet = "it-interstitial-tablet";
    public static String interstitialUnitId = "it-interstitial";

    public static String storePath = "";
    public static String coverPath = "";

    // the directory's parameters: title=<searchPrefix><searchTitle>&order=<mangaSort><filterQuery>&page=<n>
    public static String searchPrefix = "";
    public static String searchTitle = "";
    public static String filterQuery = "";
    public static String mangaSort = "";
    // order values: title A-Z, title Z-A, most read, last updated (the default)
    public static String[] sortOptions = {"0", "1", "2", "3"};
    // the drawer's filters: {name, filterQuery}
    public static String[][] filters = {{"Avventura", "&genres=avventura"}, {"Azione", "&genres=azione"},
            {"Commedia", "&genres=commedia"}, {"Fantascienza", "&genres=fantascienza"}, {"Fantasy", "&genres=fantasy"},
            {"Mistero", "&genres=mistero"}, {"Romantico", "&genres=romantico"}, {"Scolastico", "&genres=scolastico"},
            {"In corso", "&status=1"}, {"Completato", "&status=2"}};
    public static String author = "";
    public static boolean dataChanged = false;

    private static final String INFO = "MangaItalianoInfo";
    private static final String LIST_SEPARATOR = "\u201a\u2017\u201a";
    private static final String SITE = "http://www.mangaeden.com";

    private static final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    private static final LinkedList<String> downloadQueue = new LinkedList<>();
    private static DownloadRunnable activeDownload;

    private final SharedPreferences lists;

    private AppConfig(Context context) {
        lists = context.getSharedPreferences("MangaItaliano_preferences", Context.MODE_PRIVATE);
    }

    // ---- the list store: FAVORITES, RECENT, DOWNLOAD (titles, newest first) ----

    public static AppConfig getInstance(Context context) {
        remember(context);
        return new AppConfig(appContext);
    }

    public ArrayList<String> getList(String key) {
        return new ArrayList<>(Arrays.asList(TextUtils.split(lists.getString(key, ""), LIST_SEPARATOR)));
    }

    public void putList(String key, List<String> list) {
        lists.edit().putString(key, TextUtils.join(LIST_SEPARATOR, list)).apply();
    }

    private static void remember(Context context) {
        if (context != null && context.getApplicationContext() instanceof Application)
            appContext = (Application) context.getApplicationContext();
    }

    // Sets up the context and the storage folders, also in a process that MainActivity did not start
    public static void initialize(Context context) {
        remember(context);
        if (storePath == null || storePath.isEmpty()) {
            File root = appContext.getExternalFilesDir(null);
            if (root == null)
                root = appContext.getFilesDir();
            storePath = new File(root, "MangaItaliano_DL").getAbsolutePath();
            coverPath = new File(root, "MangaItaliano_CV").getAbsolutePath();
        }
    }

    // ---- settings ----

    private static SharedPreferences settings(Context context) {
        remember(context);
        return appContext.getSharedPreferences(INFO, Context.MODE_PRIVATE);
    }

    public static int getOrientation(Context context) {
        return settings(context).getInt("ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    public static void setOrientation(Context context, int orientation) {
        settings(context).edit().putInt("ORIENTATION", orientation).apply();
    }

    public static int getReadMode(Context context) {
        return settings(context).getInt("READ_MODE", 0);
    }

    public static void setReadMode(Context context, int mode) {
        settings(context).edit().putInt("READ_MODE", mode).apply();
    }

    public static int getScrollSpeed(Context context) {
        return settings(context).getInt("SCROLL_SPEED", 0);
    }

    public static void setScrollSpeed(Context context, int index) {
        settings(context).edit().putInt("SCROLL_SPEED", index).apply();
    }

    public static boolean isAutoScroll(Context context) {
        return settings(context).getBoolean("AUTO_SCROLL", false);
    }

    public static void setAutoScroll(Context context, boolean value) {
        settings(context).edit().putBoolean("AUTO_SCROLL", value).apply();
    }

    public static boolean isZoomControlsShown(Context context) {
        return settings(context).getBoolean("ZOOM", false);
    }

    public static void setZoomControlsShown(Context context, boolean value) {
        settings(context).edit().putBoolean("ZOOM", value).apply();
    }

    public static boolean isAutoCleanEnabled(Context context) {
        return settings(context).getBoolean("AUTO_CLEAN", false);
    }

    public static void setAutoClean(Context context, boolean value) {
        settings(context).edit().putBoolean("AUTO_CLEAN", value).apply();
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

    // ---- files ----

    // The download folders keep letters, digits, Cyrillic and _/.- as the screens clean every download path
    public static String sanitizePath(String path) {
        return path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
    }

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

    // The size of a manga's download folder, e.g. "12 KB"
    public static String getFolderSize(String title) {
        File dir = new File(sanitizePath(storePath + "/" + title));
        return FileUtils.byteCountToDisplaySize(dir.isDirectory() ? FileUtils.sizeOfDirectory(dir) : 0L);
    }

    static byte[] fetchBytes(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("User-Agent", DocumentLoader.USER_AGENT);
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

    // ---- the site's manga and chapter pages ----

    private static String absolute(String href) {
        return href.startsWith("//") ? "http:" + href : href.startsWith("/") ? SITE + href : href;
    }

    // Reads the manga page into the manga (cover, author, genres, status, summary, date) and returns its
    // chapters, newest first
    public static ArrayList<MangaItem.ChapterInfo> fetchDetails(MangaItem manga) throws Exception {
        Document doc = new DocumentLoader(manga.url).load();
        Element info = doc.getElementsByClass("rightBox").first();
        Element cover = doc.select(".mangaImage2 img").first();
        if (cover != null)
            manga.coverUrl = absolute(cover.attr("src"));
        manga.author = info.getElementsByClass("author").text();
        manga.genres = TextUtils.join(", ", info.getElementsByClass("genre").eachText());
        manga.status = appContext.getString(info.getElementsByClass("status").text().equalsIgnoreCase("Completato")
                ? R.string.status_completed : R.string.status_updated);
        manga.description = doc.getElementById("mangaDesc").text();

        ArrayList<MangaItem.ChapterInfo> chapters = new ArrayList<>();
        for (Element link : doc.select("a.chapterLink")) {
            MangaItem.ChapterInfo chapter = new MangaItem.ChapterInfo();
            chapter.name = link.text();
            chapter.url = absolute(link.attr("href"));
            chapters.add(chapter);
        }
        Element date = doc.getElementsByClass("chapterDate").first();
        if (date != null)
            manga.date = date.text();
        return chapters;
    }

    // The page list of a chapter as the reader reads it: each "fs" image of the page's script, saved as
    // <manga>/<chapter>/<n>.jpg
    public static ArrayList<MangaItem.PageInfo> fetchPages(String title, MangaItem.ChapterInfo chapter) throws Exception {
        String html = new DocumentLoader(chapter.url).load().body().html();
        ArrayList<MangaItem.PageInfo> pages = new ArrayList<>();
        int start = 1;
        while (html.indexOf("\"fs\": \"//", start) > 0) {
            start = html.indexOf("\"fs\": \"//", start) + 9;
            MangaItem.PageInfo page = new MangaItem.PageInfo();
            page.index = pages.size() + 1;
            page.url = "http://" + html.substring(start, html.indexOf("\", \"", start));
            page.path = sanitizePath(title + "/" + chapter.name + "/" + page.index + ".jpg");
            pages.add(page);
        }
        return pages;
    }

    // ---- stored manga ----

    // Brings the manga up to date with its stored copy (reading and download state, details) and returns it
    public static MangaItem reloadManga(MangaItem manga) {
        MangaItem stored = MangaStore.getManga(manga.title);
        if (stored == null)
            return manga;

        if (manga.chapters.isEmpty()) {
            manga.chapters.addAll(stored.chapters);
        } else {
            for (MangaItem.ChapterInfo chapter : manga.chapters) {
                for (MangaItem.ChapterInfo saved : stored.chapters) {
                    if (saved.url.equals(chapter.url)) {
                        chapter.read = saved.read;
                        chapter.state = saved.state;
                        chapter.downloadedPages = saved.downloadedPages;
                        chapter.totalPages = saved.totalPages;
                        chapter.pages = saved.pages;
                        break;
                    }
                }
            }
        }
        if (manga.url.isEmpty())
            manga.url = stored.url;
        if (manga.coverUrl.isEmpty())
            manga.coverUrl = stored.coverUrl;
        if (manga.author.isEmpty())
            manga.author = stored.author;
        if (manga.genres.isEmpty())
            manga.genres = stored.genres;
        if (manga.description.isEmpty() || manga.description.equals("..."))
            manga.description = stored.description;
        if (manga.latestChapter.isEmpty())
            manga.latestChapter = stored.latestChapter;
        if (manga.status.isEmpty())
            manga.status = stored.status;
        if (manga.views.isEmpty())
            manga.views = stored.views;
        if (manga.date.isEmpty())
            manga.date = stored.date;
        manga.isNew = stored.isNew;
        manga.downloaded = stored.downloaded;
        manga.folderSize = stored.folderSize;
        return manga;
    }

    // Re-reads the chapters of a stored title from the site; when there are more than were stored they
    // are stored and the manga is marked new. True when it was.
    public static boolean hasNewChapters(String title) {
        MangaItem manga = MangaStore.getManga(title);
        if (manga == null || manga.url.isEmpty())
            return false;

        MangaItem fetched = new MangaItem();
        fetched.title = title;
        fetched.url = manga.url;
        try {
            fetched.chapters = fetchDetails(fetched);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        synchronized (MangaStore.class) {
            manga = MangaStore.getManga(title);
            if (manga == null || fetched.chapters.size() <= manga.chapters.size())
                return false;
            manga.chapters = reloadManga(fetched).chapters;
            manga.date = fetched.date;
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
        return activeDownload != null && !activeDownload.isDone() && activeDownload.title.equals(title);
    }

    // Chapters of the title were chosen for download: queue the title and start the queue
    public static synchronized void startDownload(String title) {
        if (!isDownloading(title) && !downloadQueue.contains(title))
            downloadQueue.add(title);
        updateQueue();
    }

    // Starts the next queued title when no download runs; with an empty queue it takes up the titles of
    // the DOWNLOAD list whose download was not finished (e.g. after a restart)
    public static synchronized void updateQueue() {
        if (activeDownload != null && !activeDownload.isDone())
            return;

        if (downloadQueue.isEmpty() && appContext != null) {
            for (String title : getInstance(appContext).getList("DOWNLOAD")) {
                MangaItem manga = MangaStore.getManga(title);
                if (manga != null && manga.downloaded)
                    downloadQueue.add(title);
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

    // Stops and forgets the title's download or queue entry; the stored manga's download is paused
    public static void clearDownloadCache(String title) {
        synchronized (AppConfig.class) {
            downloadQueue.remove(title);
            if (activeDownload != null && activeDownload.title.equals(title))
                activeDownload.cancel();
        }

        synchronized (MangaStore.class) {
            MangaItem manga = MangaStore.getManga(title);
            if (manga != null && manga.downloaded) {
                manga.downloaded = false;
                MangaStore.saveManga(manga);
            }
        }
    }

    // Deletes every downloaded chapter of the title and takes it off the DOWNLOAD list
    public static void deleteDownload(String title) {
        clearDownloadCache(title);
        FileUtils.deleteQuietly(new File(sanitizePath(storePath + "/" + title)));

        synchronized (MangaStore.class) {
            MangaItem manga = MangaStore.getManga(title);
            if (manga != null) {
                for (MangaItem.ChapterInfo chapter : manga.chapters) {
                    chapter.state = 0;
                    chapter.downloadedPages = 0;
                    chapter.totalPages = 0;
                    chapter.pages.clear();
                }
                manga.folderSize = "";
                MangaStore.saveManga(manga);
            }
        }

        ArrayList<String> downloads = getInstance(appContext).getList("DOWNLOAD");
        downloads.remove(title);
        getInstance(appContext).putList("DOWNLOAD", downloads);
        updateQueue();
    }

    // Shows how much of the chapters chosen for download is saved, in percent
    public static String getProgress(MangaItem manga) {
        float sum = 0;
        int count = 0;
        for (MangaItem.ChapterInfo chapter : manga.chapters) {
            if (chapter.state == 0)
                continue;
            count++;
            if (chapter.totalPages > 0)
                sum += Math.min(1f, (float) chapter.downloadedPages / chapter.totalPages);
        }
        return count == 0 ? "" : (int) (100 * sum / count) + "%";
    }

    // Computes the size of a manga's download folder, shows it and keeps it in the stored manga
    public static class FolderSizeTask extends AsyncTask<Void, Void, String> {
        private final TextView target;
        private final String title;

        public FolderSizeTask(TextView target, String title) {
            this.target = target;
            this.title = title;
        }

        @Override
        protected String doInBackground(Void... params) {
            String size = getFolderSize(title);
            synchronized (MangaStore.class) {
                MangaItem manga = MangaStore.getManga(title);
                if (manga != null) {
                    manga.folderSize = size;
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
}
