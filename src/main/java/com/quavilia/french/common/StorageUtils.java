/*
 * The device's storage volumes that can hold the download and cover folders: the app's folder on
 * every mounted external volume (internal shared storage first, removable cards after it), or the
 * app's private files folder when no external volume is there.
 */
package com.quavilia.french.common;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {

    public static List<StorageVolume> getStorageVolumes(Context context) {
        List<StorageVolume> volumes = new ArrayList<>();
        int cards = 0;

        for (File dir : ContextCompat.getExternalFilesDirs(context, null)) {
            if (dir == null)
                continue;

            dir.mkdirs();
            if (!dir.isDirectory())
                continue;

            boolean removable = Build.VERSION.SDK_INT >= 21 && Environment.isExternalStorageRemovable(dir);
            String label = removable ? "SD card" + (cards++ == 0 ? "" : " " + cards) : "Internal storage";
            volumes.add(new StorageVolume(dir.getAbsolutePath(), !dir.canWrite(), label));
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

        // the name that the settings show for the volume
        public String getPath() {
            return label;
        }
    }
}
