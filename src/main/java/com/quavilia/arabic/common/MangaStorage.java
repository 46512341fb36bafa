/*
 * Persistent store of MangaItem objects keyed by name: one serialized file per manga in the app's
 * files folder ("MangaArabStore"). Reads and writes are serialized on this class.
 */
package com.quavilia.arabic.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;

public class MangaStorage {

    // The stored manga, or null when none is stored under the name
    public static synchronized MangaItem load(String name) {
        File file = fileOf(name);
        if (file == null || !file.exists())
            return null;

        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (MangaItem) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static synchronized void updateManga(MangaItem manga) {
        File file = fileOf(manga.name);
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

    private static File fileOf(String name) {
        if (AppPrefs.appContext == null || name == null)
            return null;
        File dir = new File(AppPrefs.appContext.getFilesDir(), "MangaArabStore");
        dir.mkdirs();

        try {
            StringBuilder file = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(name.getBytes("UTF-8")))
                file.append(String.format("%02x", b));
            return new File(dir, file + ".ser");
        } catch (Exception e) {
            return null;
        }
    }
}
