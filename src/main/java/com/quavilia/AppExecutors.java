package com.quavilia;

import android.app.Activity;
import android.os.AsyncTask;

import com.quavilia.manga_reader.R;

import java.util.concurrent.Executor;

public class AppExecutors {

    /** The shared background executor on which the adapters run their AsyncTasks. */
    public static Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;

    /**
     * Applies the look of the chosen source (its lower-case code, "" before one is chosen) to an
     * activity. Every activity calls it after super.onCreate and before setContentView, so that
     * the theme is in place when the layout is inflated. The resources hold one theme shared by
     * all sources, so no source has a look of its own.
     */
    public static void setSource(Activity activity, String source) {
        activity.setTheme(R.style.AppTheme);
    }
}
