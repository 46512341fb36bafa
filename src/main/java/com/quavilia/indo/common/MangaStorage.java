/*
 * Persistent store of MangaEntry objects keyed by title: one serialized file per title in the app's files
 * folder ("MangaIndoStore"). Reads and writes are serialized on this class.
 */
package com.quavilia.indo.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;

public class MangaStorage {

    // the stored manga, or null when the title was never stored
    public static synchronized MangaEntry loadManga(String title) {
        File file = fileOf(title);
        if (file == null || !file.exists())
            return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (MangaEntry) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static synchronized void saveManga(MangaEntry manga) {
        File file = fileOf(manga.title);
        if (file == null)
            return;
        // a reader never sees half a manga: write a temporary file, then rename it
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

    private static File fileOf(String title) {
        if (AppSettings.context == null || title == null)
            return null;
        File dir = new File(AppSettings.context.getFilesDir(), "MangaIndoStore");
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
