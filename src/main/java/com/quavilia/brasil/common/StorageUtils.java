/*
 * The device's storage volumes that can hold the download and cover folders: the app's folder on
 * every mounted external volume (internal shared storage first, removable cards after it), or the
 * app's private files folder when no external volume is there.
 */
package com.quavilia.brasil.common;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {

    public static List<StorageOption> getStorageOptions(Context context) {
        List<StorageOption> options = new ArrayList<>();
        int cards = 0;
        for (File dir : ContextCompat.getExternalFilesDirs(context, null)) {
            if (dir == null || !(dir.mkdirs() || dir.isDirectory()))
                continue;
            boolean removable = Environment.isExternalStorageRemovable(dir);
            String label = removable ? "SD card" + (cards++ == 0 ? "" : " " + cards) : "Internal storage";
            options.add(new StorageOption(dir.getAbsolutePath(), !dir.canWrite(), label));
        }
        if (options.isEmpty()) {
            File dir = context.getFilesDir();
            dir.mkdirs();
            options.add(new StorageOption(dir.getAbsolutePath(), false, "Phone"));
        }
        return options;
    }

    public static class StorageOption {
        public String path;
        public boolean restricted;
        private String label;

        public StorageOption(String path, boolean restricted, String label) {
            this.path = path;
            this.restricted = restricted;
            this.label = label;
        }

        // the name that the settings show for the volume (MangaUtils.getStoragePath(ctx, true) of the chosen one)
        public String getLabel() {
            return label;
        }
    }
}
