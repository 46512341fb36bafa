/*
 * Persistent store of Manga objects keyed by title: one serialized file per title in the app's files
 * folder ("MangaBrasilStore"). Reads and writes are serialized on this class.
 */
package com.quavilia.brasil.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;

public class MangaRepository {

    // The stored manga of that title, or null
    public static synchronized Manga getManga(String title) {
        File file = fileOf(title);
        if (file == null || !file.exists())
            return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (Manga) in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static synchronized void saveManga(Manga manga) {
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

    // True when the title is stored with the link of its detail page, so that it can be checked
    public static boolean isSupported(String title) {
        Manga manga = getManga(title);
        return manga != null && !manga.url.isEmpty();
    }

    private static File fileOf(String title) {
        Context context = MangaUtils.getContext();
        if (context == null || title == null)
            return null;
        File dir = new File(context.getFilesDir(), "MangaBrasilStore");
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
