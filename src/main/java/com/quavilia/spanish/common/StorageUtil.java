/*
 * The device's storage roots that can hold the download and cover folders: the app's folder on
 * every mounted external volume (internal shared storage first, removable cards after it), or the
 * app's private files folder when no external volume is there.
 */
package com.quavilia.spanish.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtil {

    public static List<StorageInfo> getStorageList(Context context) {
        List<StorageInfo> list = new ArrayList<>();
        File[] dirs = context.getExternalFilesDirs(null);
        for (File dir : dirs == null ? new File[0] : dirs) {
            if (dir == null || !(dir.isDirectory() || dir.mkdirs()))
                continue;
            boolean removable = Environment.isExternalStorageRemovable(dir);
            list.add(new StorageInfo(dir.getAbsolutePath(), !dir.canWrite(), removable ? "SD card" : "Internal storage"));
        }
        if (list.isEmpty())
            list.add(new StorageInfo(context.getFilesDir().getAbsolutePath(), false, "Phone"));
        return list;
    }

    public static class StorageInfo {
        public String path;
        public boolean readOnly;
        private final String displayPath;

        public StorageInfo(String path, boolean readOnly, String displayPath) {
            this.path = path;
            this.readOnly = readOnly;
            this.displayPath = displayPath;
        }

        public String getDisplayPath() {
            return displayPath;
        }
    }
}
