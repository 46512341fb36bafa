/*
 * The device's storage roots that can hold the download and cover folders: the app's folder on
 * every mounted external volume (internal shared storage first, removable cards after it), or the
 * app's private files folder when no external volume is there.
 */
package com.quavilia.russian.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {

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
                if (dir == null)
                    continue;
                dir.mkdirs();
                boolean removable = false;
                try {
                    removable = Environment.isExternalStorageRemovable(dir);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String label = removable ? "SD card" + (cards++ == 0 ? "" : " " + cards) : "Internal storage";
                volumes.add(new StorageVolume(dir.getAbsolutePath(), !dir.canWrite(), label));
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
        public boolean readOnly;
        private String label;

        public StorageVolume(String path, boolean readOnly, String label) {
            this.path = path;
            this.readOnly = readOnly;
            this.label = label;
        }

        public String getDisplayPath() {
            return label;
        }
    }
}
