/*
 * The device's storage roots that can hold the download and cover folders: the app's folder on
 * every external volume (internal shared storage first, removable cards after it; one that cannot be
 * written is offered as restricted), or the app's private files folder when no
 * external volume is there.
 */
package com.quavilia.polish.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageLocator {

    public static List<StorageOption> getStorageOptions(Context context) {
        List<StorageOption> options = new ArrayList<>();
        File[] dirs = context.getExternalFilesDirs(null);
        for (File dir : dirs == null ? new File[0] : dirs) {
            if (dir == null)
                continue;
            boolean restricted = !(dir.isDirectory() || dir.mkdirs()) || !dir.canWrite();
            boolean removable = false;
            try {
                removable = Environment.isExternalStorageRemovable(dir);
            } catch (Exception e) {
                e.printStackTrace();
            }
            options.add(new StorageOption(dir.getAbsolutePath(), removable ? "SD card" : "Internal storage", restricted));
        }
        if (options.isEmpty())
            options.add(new StorageOption(context.getFilesDir().getAbsolutePath(), "Phone", false));
        return options;
    }

    public static class StorageOption {
        public String root;
        // true when the app may not write there
        public boolean restricted;
        private String label;

        public StorageOption(String root, String label, boolean restricted) {
            this.root = root;
            this.label = label;
            this.restricted = restricted;
        }

        // the name that the storage setting shows for it
        public String getPath() {
            return label;
        }
    }
}
