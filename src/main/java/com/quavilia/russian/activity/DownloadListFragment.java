/*
 * Shows the downloaded manga in a list, with native ads mixed in by an ad adapter that wraps the
 * list adapter. A background task reads the saved "DOWNLOAD" title list, loads each title's stored
 * info and sorts it by the saved preference. On the UI thread it refills the shared items list and
 * drops the loading footer. While the fragment is resumed, a handler redraws the rows every 20
 * seconds. In edit mode the options menu lets the user pick titles whose download state and files
 * are then cleared before the list reloads.
 */
package com.quavilia.russian.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.russian.adapter.DownloadListAdapter;
import com.quavilia.russian.common.AppConfig;
import com.quavilia.russian.common.MangaInfo;
import com.quavilia.russian.common.MangaStorage;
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
import java.util.List;

public class DownloadListFragment extends Fragment {
    private ListView listView;
    private DownloadListAdapter adapter;
    private MoPubAdAdapter adAdapter;
    private ArrayList<MangaInfo> items;
    private View footerView;
    /**
     * A plain Handler binds to the looper of the thread that creates it; refreshTask is posted and
     * re-posted on it.
     */
    private Handler handler = new Handler();

    public DownloadListFragment() {
        // Required empty public constructor
    }

    public static DownloadListFragment newInstance() {
        return new DownloadListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_download, container, false);

        setHasOptionsMenu(true);

        listView = (ListView) rootView.findViewById(R.id.mangaList);
        // This same list object is given to the adapter and later refilled in place by
        // showDownloads, so it must not be reassigned.
        items = new ArrayList<>();
        footerView = inflater.inflate(R.layout.loading, null, false);
        this.adapter = new DownloadListAdapter(getActivity(), items, -1);
        this.adapter.editMode = false;
        // The loading footer stays until the first load completes; showDownloads removes it.
        listView.addFooterView(footerView);

        ViewBinder viewBinder = new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                .titleId(R.id.native_title)

                .textId(R.id.native_text)
                .iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();
        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);

        // Ad positions come from server-side positioning, not fixed slots.
        MoPubNativeAdPositioning.MoPubServerPositioning fixedPosition = MoPubNativeAdPositioning.serverPositioning();
        this.adAdapter = new MoPubAdAdapter(getActivity(), adapter, fixedPosition);
        this.adAdapter.registerAdRenderer(adRenderer);
        // The list shows the ad wrapper, not the download adapter directly, so list positions
        // include ad rows.
        listView.setAdapter(adAdapter);

        return rootView;
    }

    /**
     * Each call starts a new task on the thread pool; tasks already running are not cancelled.
     */
    public void refreshData() {
        new DownloadListFragment.DownloadLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_edit) {
            adapter.editMode = true;
        }
        if (id == R.id.action_cancel) {
            adapter.editMode = false;
        }
        if (id == R.id.action_ok) {
            // This local list is the saved "DOWNLOAD" title list and shadows the items field
            // behind the adapter. Removals here reach the screen only through the reload below.
            ArrayList<String> items = AppConfig.getInstance(getActivity()).getList("DOWNLOAD");
            for (String title : adapter.selectedTitles) {
                // For each selected title, the running download is stopped first, then the stored
                // info is reset and the files are deleted.
                AppConfig.stopDownload(title);
                MangaInfo mangaInfo = MangaStorage.load(title);
                if (mangaInfo != null) {
                    // Every chapter is reset to no pages and an empty page list, and the checksum
                    // is emptied before saving, so a later download starts from nothing.
                    mangaInfo.isDownloaded = false;
                    for (MangaInfo.ChapterInfo ch : mangaInfo.chapters) {
                        ch.downloadedPages = 0;
                        ch.downloadStatus = 0;
                        ch.pages.clear();
                    }
                    mangaInfo.checksum = "";
                    MangaStorage.save(mangaInfo);
                }

                String path = AppConfig.downloadPath + "/" + title;
                // Removes every run of characters outside word characters, the two listed letter
                // ranges, digits, underscore, slash, dot and hyphen. It applies to the whole path,
                // so a title "Ab c!" becomes the folder "Abc".
                path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File fileDir = new File(path);

                try {
                    // Deletes the folder's contents but keeps the folder. A missing folder or any
                    // other failure is printed, and the loop goes on with the next title.
                    org.apache.commons.io.FileUtils.cleanDirectory(fileDir);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                items.remove(title);
            }

            // The trimmed list is written back once after the loop, and the shared
            // downloadsChanged flag in AppConfig is set.
            AppConfig.getInstance(getActivity()).putList("DOWNLOAD", items);
            AppConfig.downloadsChanged = true;
            adapter.editMode = false;
            new DownloadListFragment.DownloadLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Runs for every menu item, so edit-mode changes redraw the rows at once.
        adapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    private class DownloadLoadTask extends AsyncTask<String, Integer, ArrayList<MangaInfo>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<MangaInfo> doInBackground(String[] params) {
            return loadDownloads(params);
        }

        @Override
        protected void onPostExecute(ArrayList<MangaInfo> result) {
            showDownloads(result);
        }

        protected ArrayList<MangaInfo> loadDownloads(String... params) {
            ArrayList<MangaInfo> data = new ArrayList<>();
            try {
                // Any exception while reading, loading or sorting is caught below, and whatever
                // was collected so far is returned, possibly empty.
                List<String> titles = AppConfig.getInstance(getActivity()).getList("DOWNLOAD");
                for (String title : titles) {
                    MangaInfo info = MangaStorage.load(title);
                    // A title with no stored info, or whose stored URL lacks the expected site
                    // address, gets a placeholder holding only the title. Every saved title still
                    // gets a row.
                    if (info == null || !info.url.contains("http://readmanga.me")) {
                        info = new MangaInfo();
                        info.title = title;

                        data.add(info);
                    } else {
                        data.add(info);
                    }
                }

                SharedPreferences pr = getContext().getSharedPreferences("MangaRussianInfo", 0);
                // 1 sorts by title and 2 by update date, newest first. The default 3, like any
                // other value, keeps the saved order.
                int sortId = pr.getInt("OTHER_SORT", 3);

                switch (sortId) {
                    case 1:
                        Collections.sort(data, new Comparator() {
                            public int compare(Object o1, Object o2) {
                                return compareByTitle((MangaInfo) o1,
                                        (MangaInfo) o2);
                            }

                            public int compareByTitle(MangaInfo b1, MangaInfo b2) {
                                // String.compareTo is case-sensitive, so uppercase initials sort
                                // before lowercase ones.
                                return b1.title.compareTo(b2.title);
                            }
                        });
                        break;
                    case 2:
                        Collections.sort(data, new Comparator() {
                            // One timestamp is taken per sort, so every unparsable date maps to
                            // the same moment and sorts as newest beside past dates.
                            private final Date now = new Date();

                            public int compare(Object o1, Object o2) {
                                return compareByDate((MangaInfo) o1,
                                        (MangaInfo) o2);
                            }

                            public int compareByDate(MangaInfo b1, MangaInfo b2) {
                                SimpleDateFormat df = new SimpleDateFormat(
                                        "MMM dd, yyyy");

                                Date d2;
                                try {
                                    d2 = df.parse(b1.updateDate);
                                } catch (ParseException e1) {
                                    d2 = now;
                                    e1.printStackTrace();
                                }

                                Date d1;
                                try {
                                    d1 = df.parse(b2.updateDate);
                                } catch (ParseException e1) {
                                    d1 = now;
                                    e1.printStackTrace();
                                }

                                // d1 comes from b2 and d2 from b1, so the order is reversed: for
                                // "Jan 05, 2015" and "Mar 10, 2015", the March entry comes first.
                                return d1.compareTo(d2);

                            }
                        });
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return data;
        }

        protected void showDownloads(ArrayList<MangaInfo> result) {
            items.clear();
            items.addAll(result);
            adapter.notifyDataSetChanged();
            // The periodic redraw is scheduled only if the fragment is still resumed, so a load
            // finishing after onPause does not restart it.
            if (isResumed())
                handler.postDelayed(refreshTask, 20000);

            // Only the first completed load finds the footer to remove.
            if (listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(footerView);
            }
        }
    }

    /**
     * Redraws one row in place by having the list's adapter, the ad wrapper, fill the existing
     * child view. With the first visible position at 10, position 12 reuses child 2. Positions off
     * screen are ignored.
     */
    public void refreshItem(int position) {
        if (position <= listView.getLastVisiblePosition()
                && position >= listView.getFirstVisiblePosition()) {
            View convertView = listView.getChildAt(position
                    - listView.getFirstVisiblePosition());
            ListAdapter adapter = listView.getAdapter();
            adapter.getView(position, convertView, listView);
        }
    }

    @Override
    public void onResume() {
        if (!AppConfig.adsDisabled) {
            try {
                RequestParameters requestParameters = new RequestParameters.Builder().build();
                this.adAdapter.loadAds(AppConfig.nativeAdUnitId, requestParameters);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        // An empty list, meaning nothing loaded yet or no downloads, triggers a load. Otherwise
        // the visible rows are redrawn and the 20-second redraw is rescheduled, with any pending
        // copy removed first.
        if (items.size() == 0) {
            new DownloadListFragment.DownloadLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            int firstID = listView.getFirstVisiblePosition();
            int lastID = listView.getLastVisiblePosition();

            for (int i = firstID; i <= lastID; ++i) {
                refreshItem(i);
            }
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 20000);
        }

        super.onResume();
    }

    /**
     * Acts only once ads are disabled, clearing the ads already placed and redrawing the list.
     */
    public void resetAds() {
        if (AppConfig.adsDisabled) {
            this.adAdapter.clearAds();
            this.adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the periodic redraw while the fragment is not resumed.
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast requires the host to be a MainActivity, which is told that section 3 is
        // attached.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(3);
    }

    private Runnable refreshTask = new Runnable() {
        public void run() {
            // Removing before re-posting keeps a single pending copy on the handler.
            handler.removeCallbacks(refreshTask);
            adapter.notifyDataSetChanged();
            handler.postDelayed(refreshTask, 20000);
        }
    };
}
