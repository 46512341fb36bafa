/*
 * Shows the user's downloaded manga in a list with MoPub native ads mixed in, and lets the user
 * delete downloads in a selection mode. A DownloadListTask reads the titles saved under the
 * "DOWNLOAD" preference list on a pool thread, loads each stored item and sorts the result by the
 * saved sort choice. Back on the main thread it refills mangaList in place, removes the loading
 * footer and starts refreshTask, which redraws the rows every 20 seconds while the fragment is
 * resumed. The ok action cancels each checked download, resets its stored chapters, empties its
 * folder, drops it from the preference list and then reloads the list.
 */
package com.quavilia.arabic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quavilia.arabic.adapter.DownloadListAdapter;
import com.quavilia.arabic.common.AppPrefs;
import com.quavilia.arabic.common.MangaItem;
import com.quavilia.arabic.common.MangaStorage;
import com.quavilia.manga_reader.R;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class DownloadFragment extends Fragment {

    private ListView listView;
    private DownloadListAdapter adapter;
    /**
     * The same list object is handed to the adapter, so it is only cleared and refilled, never
     * replaced.
     */
    private ArrayList<MangaItem> mangaList;
    private View footerView;

    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    /**
     * Wraps the download adapter, so the ListView's positions include inserted ad rows.
     */
    private MoPubAdAdapter adAdapter;
    private Handler handler = new Handler();
    /**
     * Removing any pending copy before posting again keeps at most one refresh queued, and each
     * run redraws the rows from the current item state.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(refreshTask);
            adapter.notifyDataSetChanged();
            handler.postDelayed(refreshTask, 20000L);
        }
    };

    /**
     * Rebinds one visible row in place by passing its current view to getView as the view to
     * reuse; positions outside the visible range are ignored. Example: first visible 5 and
     * position 7 give child index 2.
     */
    public void refreshItem(int position) {

        if (position <= listView.getLastVisiblePosition() && position >= listView.getFirstVisiblePosition()) {
            View v = listView.getChildAt(position - listView.getFirstVisiblePosition());
            listView.getAdapter().getView(position, v, listView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_download, container, false);
        setHasOptionsMenu(true);
        listView = (ListView)rootView.findViewById(R.id.mangaList);
        mangaList = new ArrayList<>();

        // The loading footer is shown until the first load finishes and showDownloads removes it.
        footerView = inflater.inflate(R.layout.loading, null, false);
        adapter = new DownloadListAdapter(getActivity(), mangaList, -1);
        adapter.selectionMode = false;
        // The footer is added before setAdapter so the ListView wraps the adapter with it.
        listView.addFooterView(footerView);

        final ViewBinder viewBinder = new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                .titleId(R.id.native_title)
                .textId(R.id.native_text)
                .iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();
        final MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        // Ad positions come from the ad server, not from fixed positions in code.
        MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);

        listView.setAdapter(adAdapter);
        return rootView;
    }

    /**
     * Starts a full reload of the list from the saved preferences on the thread pool.
     */
    public void refreshData() {
        DownloadListTask downloadListTask = new DownloadListTask();
        downloadListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_edit) {
            adapter.selectionMode = true;
        }
        if (id == R.id.action_cancel) {
            adapter.selectionMode = false;
        }
        if (id == R.id.action_ok) {
            // The list is read once, each checked title is removed from it, and it is written back
            // once after the loop.
            ArrayList<String> downloadList = AppPrefs.getInstance(getActivity()).getList("DOWNLOAD");
            for (String checkedManga : adapter.checkedNames) {
                // For each checked title: stop its download, zero the counts and clear the pages
                // of every chapter, save the item, then empty its folder on disk.
                AppPrefs.cancelDownload(checkedManga);
                MangaItem mangaItem = MangaStorage.load(checkedManga);
                if (mangaItem != null) {
                    mangaItem.isDownloading = false;
                    for (MangaItem.ChapterInfo chapterInfo : mangaItem.chapters) {
                        chapterInfo.downloadedCount = 0;
                        chapterInfo.totalCount = 0;
                        chapterInfo.pages.clear();
                    }
                    mangaItem.sizeText = "";
                    MangaStorage.updateManga(mangaItem);
                }
                String parent = AppPrefs.storePath + "/" + checkedManga;
                // Every run of characters outside the allowed class (word characters, the listed
                // Unicode ranges, digits, underscore, slash, dot, hyphen) is removed from the
                // whole path. Example: storePath + "/My Manga!" becomes storePath + "/MyManga".
                String folder = parent.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f\u0600-\u06ff0-9_/.-]+", "");
                File parentDir = new File(folder);
                try {
                    // cleanDirectory empties the folder but keeps it; a missing folder throws,
                    // which is logged here so the other checked titles are still handled.
                    org.apache.commons.io.FileUtils.cleanDirectory(parentDir);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                downloadList.remove(checkedManga);
            }
            AppPrefs.getInstance(getActivity()).putList("DOWNLOAD", downloadList);
            AppPrefs.downloadsChanged = true;
            adapter.selectionMode = false;
            // Reloads the list so the removed titles disappear.
            DownloadListTask downloadListTask = new DownloadListTask();
            downloadListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Runs for every menu item so the rows redraw in the new selection mode.
        adapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Native ads are requested on each resume unless removed; any error, even a Throwable, is
        // only logged.
        if (!AppPrefs.adsRemoved) {
            try {
                RequestParameters mRequestParameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppPrefs.nativeAdUnitId, mRequestParameters);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        // An empty list starts a first load, which also happens on every resume while there are no
        // downloads; otherwise the visible rows are rebound and the timer restarted.
        if (mangaList.size() == 0) {
            DownloadListTask downloadListTask = new DownloadListTask();
            downloadListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            int iFirst = listView.getFirstVisiblePosition();
            int iLast = listView.getLastVisiblePosition();
            for (int i = iFirst; i <= iLast; i++) {
                refreshItem(i);
            }
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 20000L);
        }
        super.onResume();
    }

    public void resetAds() {
        if (AppPrefs.adsRemoved) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the periodic refresh while the fragment is not in the foreground.
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a MainActivity because of the cast below; it then highlights navigation
        // item 3.
        super.onAttach(activity);
        ((MainActivity) activity).selectNavigationItem(3);
    }

    private class DownloadListTask extends AsyncTask<String, Void, ArrayList<MangaItem>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<MangaItem> doInBackground(String... params) {
            return fetchDownloads(params);
        }

        @Override
        protected void onPostExecute(ArrayList<MangaItem> result) {
            showDownloads(result);
        }

        protected ArrayList<MangaItem> fetchDownloads(String... params) {
            ArrayList<MangaItem> items = new ArrayList<>();
            try {
                // Each saved title always gives one row: a stored item whose link is not empty, or
                // a new item holding only the name.
                ArrayList<String> downloadList = AppPrefs.getInstance(getActivity()).getList("DOWNLOAD");
                for (String title : downloadList) {
                    MangaItem mangaItem = MangaStorage.load(title);
                    if (mangaItem != null && !mangaItem.link.isEmpty()) {
                        items.add(mangaItem);
                    } else {
                        mangaItem = new MangaItem();
                        mangaItem.name = title;
                        items.add(mangaItem);
                    }
                }
                // Any exception from here on is logged, and the items collected so far are
                // returned unsorted.
                Context context = getContext();
                SharedPreferences settings = context.getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE);
                // Sort choice 1 sorts by name, choice 2 by update date with the newest first; the
                // default 3 and any other value keep the order of the preference list.
                int sort_type = settings.getInt("OTHER_SORT", 3);
                // Fixed once per sort, so every date that cannot be parsed compares as the same
                // current time and sorts among the newest.
                final Date now = new Date();
                switch (sort_type) {
                    case 1:
                        Collections.sort(items, new Comparator<MangaItem>() {
                            @Override
                            public int compare(MangaItem mangaItem, MangaItem mangaItem2) {
                                return mangaItem.name.compareTo(mangaItem2.name);
                            }
                        });
                        break;
                    case 2:
                        Collections.sort(items, new Comparator<MangaItem>() {
                            @Override
                            public int compare(MangaItem mangaItem, MangaItem mangaItem2) {
                                // The date is parsed with the default locale, and a missing or
                                // malformed updateDate falls back to now.
                                SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy ,MMM dd");
                                Date date1;
                                try {
                                    date1 = dateFormat1.parse(mangaItem.updateDate);
                                } catch (Exception e) {
                                    date1 = now;
                                    e.printStackTrace();
                                }
                                Date date2;
                                try {
                                    date2 = dateFormat1.parse(mangaItem2.updateDate);
                                } catch (Exception e) {
                                    date2 = now;
                                    e.printStackTrace();
                                }
                                // Arguments are reversed (date2 before date1), giving descending
                                // order.
                                return date2.compareTo(date1);
                            }
                        });
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return items;
        }

        protected void showDownloads(ArrayList<MangaItem> items) {
            mangaList.clear();
            mangaList.addAll(items);
            adapter.notifyDataSetChanged();
            // When not resumed, onResume schedules the timer instead.
            if (isResumed())
                handler.postDelayed(refreshTask, 20000L);
            // The footer is removed only while it is still attached.
            if (listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(footerView);
            }
        }

    }
}
