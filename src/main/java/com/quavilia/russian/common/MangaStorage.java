/*
 * Persistent store of MangaInfo objects keyed by title: one serialized file per title in the
 * app's files folder ("MangaRussianStore"). Reads and writes are serialized on this class.
 */
package com.quavilia.russian.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;

public class MangaStorage {

    public static synchronized MangaInfo load(String title) {
        File file = fileOf(title);
        if (file == null || !file.exists())
            return null;

        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (MangaInfo) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static synchronized void save(MangaInfo manga) {
        File file = fileOf(manga.title);
        if (file == null)
            return;

        // write a temporary file first so that a reader never sees half a manga
        File temp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp))) {
            out.writeObject(manga);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (!temp.renameTo(file)) {
            file.delete();
            temp.renameTo(file);
        }
    }

    // A favorite is refreshed from the site when it is stored with its link and no download of it
    // is queued or running, since the download worker writes the same stored manga.
    public static boolean needsUpdate(String title) {
        MangaInfo manga = load(title);
        return manga != null && !manga.url.isEmpty() && !AppConfig.isQueued(title) && !AppConfig.isDownloading(title);
    }

    private static File fileOf(String title) {
        Context context = AppConfig.appContext;
        if (context == null || title == null)
            return null;
        File dir = new File(context.getFilesDir(), "MangaRussianStore");
        dir.mkdirs();

        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(title.getBytes("UTF-8")))
                name.append(String.format("%02x", b));
            return new File(dir, name + ".ser");
        } catch (Exception e) {
            return null;
        }
    }
}
