/*
 * Persistent store of MangaInfo objects keyed by title: one serialized file per title in the
 * app's files folder ("MangaChineseStore"). Reads and writes are serialized on this class.
 */
package com.quavilia.chinese.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;

public class MangaStore {
    public static synchronized void init() {
        File dir = storeDir();
        if (dir != null)
            dir.mkdirs();
    }

    private static File storeDir() {
        Context context = AppPrefs.getContext();
        return context == null ? null : new File(context.getFilesDir(), "MangaChineseStore");
    }

    public static synchronized MangaInfo findManga(String title) {
        File file = fileOf(title);
        if (file == null || !file.exists())
            return null;

        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return (MangaInfo) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static synchronized void saveManga(MangaInfo manga) {
        File file = fileOf(manga.title);
        if (file == null)
            return;

        // write a temporary file first so that a reader never sees half a manga
        File temp = new File(file.getPath() + ".tmp");
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(temp));
            out.writeObject(manga);
            out.close();
            out = null;
            if (!temp.renameTo(file)) {
                file.delete();
                temp.renameTo(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static synchronized boolean isSaved(String title) {
        File file = fileOf(title);
        return file != null && file.exists();
    }

    // True when some chapter of the stored manga was chosen for download
    public static boolean isDownloaded(String title) {
        MangaInfo manga = findManga(title);
        if (manga == null)
            return false;

        for (MangaInfo.Chapter chapter : manga.chapters) {
            if (chapter.downloadState > 0 || chapter.downloadedPages > 0)
                return true;
        }
        return false;
    }

    // True when the stored favorite has chapters that the user has not seen yet (drawer badge)
    public static boolean isFavorite(String title) {
        MangaInfo manga = findManga(title);
        return manga != null && manga.hasUpdate;
    }

    private static File fileOf(String title) {
        File storeDir = storeDir();
        if (storeDir == null || title == null)
            return null;
        storeDir.mkdirs();

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder name = new StringBuilder();
            for (byte b : digest.digest(title.getBytes("UTF-8")))
                name.append(String.format("%02x", b));
            return new File(storeDir, name + ".ser");
        } catch (Exception e) {
            return null;
        }
    }
}
