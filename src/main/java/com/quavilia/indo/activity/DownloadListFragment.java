/*
 * Shows the user's downloaded manga in a list with native ads mixed in, and lets the user delete
 * selected downloads. A background task reads the stored DOWNLOAD title list, loads each saved
 * entry and sorts by the saved preference. It then hands the result to the UI thread, which swaps
 * it into the adapter's list and drops the loading footer. While the fragment is resumed, a
 * handler redraws the rows every 20 seconds, and onPause stops it. Deleting resets each entry's
 * download data, empties its folder, rewrites the title list and reloads.
 */
package com.quavilia.indo.activity;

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

import com.quavilia.indo.adapter.DownloadAdapter;
import com.quavilia.indo.common.AppSettings;
import com.quavilia.indo.common.MangaEntry;
import com.quavilia.indo.common.MangaStorage;
import com.quavilia.manga_reader.R;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class DownloadListFragment extends Fragment {

    /**
     * Created on the UI thread, so the refresh runnable runs there.
     */
    private Handler handler = new Handler();
    private ArrayList<MangaEntry> items;
    private DownloadAdapter adapter;
    private ListView listView;
    private View footerView;
    private MoPubAdAdapter adAdapter;
    /**
     * Redraws the list every 20 seconds; pending copies are removed first, so only one chain stays
     * alive even when it is posted from several places.
     */
    private Runnable refreshRunnable = new Runnable() {
        public void run() {
            handler.removeCallbacks(refreshRunnable);
            adapter.notifyDataSetChanged();
            handler.postDelayed(refreshRunnable, 20*1000);
        }
    };

    //--------------------------------------------------------------------------------------------------
    public static DownloadListFragment newInstance() {
        DownloadListFragment fragment = new DownloadListFragment();
        return fragment;
    }

    //--------------------------------------------------------------------------------------------------
    public void refreshItem(int index) {
        // index is a position in the ListView's own adapter, so it counts inserted ad rows;
        // off-screen positions are skipped because they have no child view.
        if (index <= listView.getLastVisiblePosition() && index >= listView.getFirstVisiblePosition()) {
            // Child views are numbered from the first visible row: with rows 10 to 15 on screen,
            // index 12 is child 2.
            View v = listView.getChildAt(index - listView.getFirstVisiblePosition());
            // Passing the existing child as the convert view rebinds that row in place without a
            // full data-set change.
            listView.getAdapter().getView(index, v, listView);
        }
    }

    //--------------------------------------------------------------------------------------------------
    public DownloadListFragment() {
        // Required empty public constructor
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download, container, false);

        setHasOptionsMenu(true);
        listView = (ListView) view.findViewById(R.id.mangaList);
        // The same list object is given to the adapter below, so the later clear and addAll calls
        // change what it shows.
        items = new ArrayList<>();
        // The loading footer stays until the first load finishes in showDownloads.
        footerView = inflater.inflate(R.layout.loading, null, false);

        adapter = new DownloadAdapter(getActivity(), items, -1);
        adapter.selectionMode = false;
        listView.addFooterView(footerView);

        ViewBinder viewBinder = new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                .titleId(R.id.native_title)
                .textId(R.id.native_text)
                .iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();

        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);

        final MoPubNativeAdPositioning.MoPubServerPositioning adPositioning =
                MoPubNativeAdPositioning.serverPositioning();

// The MoPubAdAdapter wraps the original adapter and inserts the ads.
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);

// Set the MoPubAdAdapter as the adapter for the ListView.
        listView.setAdapter(adAdapter);

        return view;
    }

    /**
     * Reloads off the UI thread on the shared pool executor; results arrive through onPostExecute.
     */
    public void refreshData() {
        LoadDownloadsTask task = new LoadDownloadsTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Edit and cancel only toggle the adapter's checkbox mode; the redraw after these checks
        // makes the change visible.
        if (id == R.id.action_edit) {
            adapter.selectionMode = true;
        }
        if (id == R.id.action_cancel) {
            adapter.selectionMode = false;
        }
        if (id == R.id.action_ok) {
            // Read once here and written back after the loop, so every removed title is saved in
            // one update.
            ArrayList<String> titles = AppSettings.getInstance(getActivity()).getStringList("DOWNLOAD");

            for (String title : adapter.checkedTitles) {
                AppSettings.clearDownload(title);
                MangaEntry entry = MangaStorage.loadManga(title);
                if (entry != null) {
                    entry.downloading = false;
                    // Resets each chapter's progress, status and page list so the saved entry no
                    // longer counts as downloaded.
                    for (MangaEntry.ChapterEntry chapterEntry : entry.chapters) {
                        chapterEntry.downloaded = 0;
                        chapterEntry.status = 0;
                        chapterEntry.pages.clear();
                    }
                    entry.storageSize = "";
                    MangaStorage.saveManga(entry);
                }
                // Strips every run of characters other than word characters, Cyrillic letters,
                // slash, dot and hyphen before the path is used: a title "Tokyo Ghoul: re" becomes
                // "TokyoGhoulre" under the download folder.
                String path = (AppSettings.downloadDir + "/" + title)
                        .replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File file = new File(path);
                try {
                    // cleanDirectory deletes the folder's contents but not the folder itself; a
                    // failure, such as the folder not existing, is only logged, so the remaining
                    // titles are still processed.
                    org.apache.commons.io.FileUtils.cleanDirectory(file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                titles.remove(title);
            }

            AppSettings.getInstance(getActivity()).putStringList("DOWNLOAD", titles);
            AppSettings.downloadsChanged = true;
            adapter.selectionMode = false;
            LoadDownloadsTask task = new LoadDownloadsTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Runs for every menu item, so toggling selection mode redraws the rows.
        adapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    //--------------------------------------------------------------------------------------------------
    private class LoadDownloadsTask extends AsyncTask<String, Void, ArrayList<MangaEntry>>
    {
        @Override protected void onPreExecute() {
        }

        @Override protected ArrayList<MangaEntry> doInBackground(String... params) {
            return loadDownloads(params);
        }

        @Override protected void onPostExecute(ArrayList<MangaEntry> result) {
            showDownloads(result);
        }

        protected ArrayList<MangaEntry> loadDownloads(String... params)
        {
            ArrayList<MangaEntry> entries = new ArrayList<>();
            try {
                ArrayList<String> titles = AppSettings.getInstance(getActivity()).getStringList("DOWNLOAD");
                for (String title : titles) {
                    MangaEntry entry = MangaStorage.loadManga(title);
                    // A title whose saved entry is missing or has an empty URL still appears, as a
                    // bare entry holding only the title.
                    if (entry != null && !entry.url.isEmpty()) {
                        entries.add(entry);
                    } else {
                        entry = new MangaEntry();
                        entry.title = title;
                        entries.add(entry);
                    }
                }

                SharedPreferences appInfo = getContext().getSharedPreferences("MangaIndoInfo", Context.MODE_PRIVATE);
                // The sort setting defaults to 3, which matches no case, so the stored download
                // order is kept unless 1 (by title) or 2 (newest update first) was saved.
                int sortType = appInfo.getInt("OTHER_SORT", 3);
                switch (sortType) {
                    case 1:
                        Collections.sort(entries, new Comparator() {
                            @Override
                            public int compare(Object a,Object b) {
                                return compareByTitle((MangaEntry)a, (MangaEntry)b);
                            }
                            public int compareByTitle(MangaEntry a, MangaEntry b) {
                                return a.title.compareTo(b.title);
                            }
                        });
                        break;
                    case 2:
                        Collections.sort(entries, new Comparator() {
                            // Captured once per sort, so every unparsable date compares as the
                            // same moment, and those entries sort ahead of earlier dated ones.
                            private final Date now = new Date();

                            @Override
                            public int compare(Object a,Object b) {
                                return compareByDate((MangaEntry)a, (MangaEntry)b);
                            }
                            public int compareByDate(MangaEntry a, MangaEntry b) {
                                // Expects a two-digit day, an English three-letter month followed
                                // by a dot, and a four-digit year.
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM. yyyy", Locale.ENGLISH);
                                Date aDate;
                                Date bDate;
                                try {
                                    aDate =  dateFormat.parse(a.updateDate);
                                } catch (ParseException e) {
                                    aDate = now;
                                    e.printStackTrace();
                                }
                                try {
                                    bDate =  dateFormat.parse(b.updateDate);
                                } catch (ParseException e) {
                                    bDate = now;
                                    e.printStackTrace();
                                }
                                // The arguments are reversed, so the later update comes first.
                                return bDate.compareTo(aDate);
                            }
                        });
                        break;
                }
            } catch (Exception e)
            {
                // Any failure returns the entries gathered so far, possibly none, instead of
                // ending the task with an error.
                e.printStackTrace();
            }
            return entries;
        }

        protected void showDownloads(ArrayList<MangaEntry> result)
        {
            // Runs on the UI thread, so changing the adapter's list here stays in step with
            // notifyDataSetChanged.
            items.clear();
            items.addAll(result);
            adapter.notifyDataSetChanged();

            // Starts the refresh timer only if the fragment is still resumed, because onPause has
            // already cleared it otherwise.
            if (isResumed())
                handler.postDelayed(refreshRunnable, 20*1000);
            // The footer is removed after the first load; the count check makes later reloads skip
            // it.
            if (listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(footerView);
            }
        }

    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public void onResume() {
        // Native ads are requested on each resume unless ads were removed; any Throwable from the
        // ad library is logged, not thrown.
        if (!AppSettings.adsRemoved) {
            try {
                RequestParameters requestParameters = new RequestParameters
                        .Builder()
                        .build();
                adAdapter.loadAds(AppSettings.nativeAdUnitId, requestParameters);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        // An empty list triggers a load; otherwise the visible rows are rebound and the refresh
        // timer is restarted, since onPause stopped it.
        if (items.size() == 0) {
            LoadDownloadsTask task = new LoadDownloadsTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();
            for (int i = first; i <= last; i++) {
                refreshItem(i);
            }
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 20*1000);
        }
        super.onResume();
    }

    public void resetAds() {
        // Acts only once ads have been removed, clearing ad rows already inserted.
        if (AppSettings.adsRemoved) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshRunnable);
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public void onAttach(Activity activity)
    {
        // The host activity must be a MainActivity, which is told section 3 on attach.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(3);
    }

}
