/*
 * Persistent store of MangaItem objects keyed by title: one serialized file per title in the app's
 * files folder ("MangaItalianoStore"). Reads and writes are serialized on this class.
 */
package com.quavilia.italian.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;

public class MangaStore {

    // The stored manga, or null when the title is unknown
    public static synchronized MangaItem getManga(String title) {
        File file = fileOf(title);
        if (file == null || !file.exists())
            return null;

        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return (MangaItem) in.readObject();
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

    public static synchronized void saveManga(MangaItem manga) {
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

    private static File fileOf(String title) {
        Context context = AppConfig.appContext;
        if (context == null || title == null)
            return null;
        File storeDir = new File(context.getFilesDir(), "MangaItalianoStore");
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
