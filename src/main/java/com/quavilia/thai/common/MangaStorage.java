/*
 * Persistent store of MangaItem objects keyed by name: one serialized file per name in the app's
 * files folder ("MangaThaiStore"). Reads and writes are serialized on this class.
 */
package com.quavilia.thai.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;

public class MangaStorage {

    // the stored manga, or null when it was never stored
    public static synchronized MangaItem getManga(String name) {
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

    public static synchronized void saveManga(MangaItem manga) {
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
        Context context = AppSettings.getContext();
        if (context == null || name == null)
            return null;
        File dir = new File(context.getFilesDir(), "MangaThaiStore");
        dir.mkdirs();
        try {
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(name.getBytes("UTF-8")))
                hash.append(String.format("%02x", b));
            return new File(dir, hash + ".ser");
        } catch (Exception e) {
            return null;
        }
    }
}
