/*
 * Persistent store of MangaInfo objects keyed by title: one serialized file per title in the
 * app's files folder ("MangaOnlineStore"). Reads and writes are serialized on this class.
 */
package com.quavilia.english.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;

public class MangaStore {

    // The stored manga, or null when the title is not stored
    public static synchronized MangaInfo loadManga(String title) {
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

    public static synchronized void saveManga(MangaInfo manga) {
        File file = fileOf(manga.title);
        if (file == null)
            return;
        // a temporary file first, so that a reader never sees half a manga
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

    public static synchronized boolean isStored(String title) {
        File file = fileOf(title);
        return file != null && file.exists();
    }

    // A favorite is refreshed from the site when it is stored with its link and no download of it
    // is queued or running, since the download worker writes the same stored manga.
    public static boolean needsUpdate(String title) {
        MangaInfo manga = loadManga(title);
        return manga != null && !manga.url.isEmpty() && !manga.downloading;
    }

    private static File fileOf(String title) {
        Context context = MangaUtils.context;
        if (context == null || title == null)
            return null;
        File dir = new File(context.getFilesDir(), "MangaOnlineStore");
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
