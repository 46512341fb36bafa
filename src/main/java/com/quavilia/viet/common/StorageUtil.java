/*
 * The device's storage roots that can hold the download and cover folders: the app's folder on
 * every mounted external volume (internal shared storage first, SD cards after it), or the app's
 * private files folder when no external volume is there.
 */
package com.quavilia.viet.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtil {

    public static List<StorageVolume> getStorageVolumes(Context context) {
        List<StorageVolume> volumes = new ArrayList<>();
        int cards = 0;
        File[] dirs = null;
        try {
            dirs = context.getExternalFilesDirs(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir == null || !(dir.isDirectory() || dir.mkdirs()) || !dir.canWrite())
                    continue;
                boolean sdCard = false;
                try {
                    sdCard = Environment.isExternalStorageRemovable(dir);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String name = sdCard ? "SD card" + (cards++ == 0 ? "" : " " + cards) : "Internal storage";
                volumes.add(new StorageVolume(dir.getAbsolutePath(), sdCard, name));
            }
        }
        if (volumes.isEmpty()) {
            File dir = context.getFilesDir();
            dir.mkdirs();
            volumes.add(new StorageVolume(dir.getAbsolutePath(), false, "Phone"));
        }
        return volumes;
    }

    public static class StorageVolume {
        public String path;
        public boolean isSdCard;
        private final String displayName;

        public StorageVolume(String path, boolean isSdCard, String displayName) {
            this.path = path;
            this.isSdCard = isSdCard;
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}
