/*
 * The device's storage roots that can hold the download and cover folders: the app's folder on
 * every mounted external volume (internal shared storage first, removable cards after it), or the
 * app's private files folder when no external volume is there.
 */
package com.quavilia.chinese.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageLocations {

    public static List<StorageLocation> getStorageLocations(Context context) {
        List<StorageLocation> locations = new ArrayList<>();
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
                if (!dir.isDirectory() || !dir.canWrite())
                    continue;

                boolean removable = false;
                try {
                    removable = Environment.isExternalStorageRemovable(dir);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String label = removable ? "SD card" + (cards++ == 0 ? "" : " " + cards) : "Internal storage";
                locations.add(new StorageLocation(dir.getAbsolutePath(), removable, label));
            }
        }

        if (locations.isEmpty()) {
            File dir = context.getFilesDir();
            dir.mkdirs();
            locations.add(new StorageLocation(dir.getAbsolutePath(), false, "Phone"));
        }

        return locations;
    }

    public static class StorageLocation {
        public String path;
        public boolean removable;
        private String label;

        public StorageLocation(String path, boolean removable, String label) {
            this.path = path;
            this.removable = removable;
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }
}
