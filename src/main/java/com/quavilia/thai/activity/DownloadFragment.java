/*
 * Shows the manga the user has queued for download, reading the names from the "DOWNLOAD" string
 * list in AppSettings and resolving each one through MangaStorage. A background DownloadTask
 * builds and sorts the item list off the main thread. On the main thread it then refills the
 * shared items list in place, notifies the adapter and drops the loading footer. The list's
 * adapter is wrapped by a native-ad adapter. While the fragment is resumed, a Handler runnable
 * re-notifies the adapter every 20 seconds so row progress stays current, and onPause cancels it.
 * The edit, cancel and ok menu actions toggle selection mode, and ok also stops, resets and
 * deletes the checked downloads before reloading.
 */
package com.quavilia.thai.activity;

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

import com.quavilia.manga_reader.R;
import com.quavilia.thai.adapter.MangaListAdapter;
import com.quavilia.thai.common.AppSettings;
import com.quavilia.thai.common.MangaItem;
import com.quavilia.thai.common.MangaStorage;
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

public class DownloadFragment extends Fragment {
    private ListView listView;
    private MangaListAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so it is only ever cleared and refilled,
     * never reassigned; onResume uses its emptiness to decide between a first load and a refresh.
     */
    private ArrayList<MangaItem> items;
    /**
     * This is what the ListView actually holds, so ListView positions count ad rows as well as
     * manga rows.
     */
    private MoPubAdAdapter adAdapter;

    private Handler handler = new Handler();
    /**
     * Cancels any other pending post of itself before scheduling the next run, so posts from
     * onResume and showDownloads merge into a single 20-second loop instead of stacking.
     */
    private Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            handler.removeCallbacks(refreshTask);

            adapter.notifyDataSetChanged();

            handler.postDelayed(refreshTask, 20 * 1000);
        }
    };

    private View footerView;

    public DownloadFragment() {
    }

    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    @SuppressWarnings("WeakerAccess")
    public void refreshItem(int position) {
    // Only refresh the row if it is currently visible
      if (position <= listView.getLastVisiblePosition() && position >= listView.getFirstVisiblePosition()) {
          // Child views are indexed from the first visible row, e.g. first visible 10 and position
          // 12 gives child 2.
          View v = listView.getChildAt(position - listView.getFirstVisiblePosition());
          listView.getAdapter().getView(position, v, listView);
      }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download, container, false);

        // Without this call the fragment never receives the edit, cancel and ok clicks in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);

        listView = (ListView)view.findViewById(R.id.mangaList);

        items = new ArrayList<MangaItem>();
        // The footer shows a loading row until showDownloads removes it after the first load.
        footerView = inflater.inflate(R.layout.loading, null, false);
        adapter = new MangaListAdapter(getActivity(), items, -1);
        adapter.selectionMode = false;

        // Added before setAdapter, which older ListView versions require for footers.
        listView.addFooterView(footerView);

        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());
        // Ad slots within the list are decided by the ad server rather than fixed in code.
        MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);

        listView.setAdapter(adAdapter);

        return view;
    }

    public void refreshData() {
        // Runs on the thread pool executor, so it can overlap a load already started from onResume
        // or the ok action.
        new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Edit and cancel only flip the flag; the notify at the end of the method redraws the rows
        // with or without check boxes.
        if (id == R.id.action_edit) {
            adapter.selectionMode = true;
        }

        if (id == R.id.action_cancel) {
            adapter.selectionMode = false;
        }

        if (id == R.id.action_ok) {
            // Read once, trimmed for every checked name, then written back once after the loop.
            ArrayList<String> downloads = AppSettings.getInstance(getActivity()).getStringList("DOWNLOAD");

            for (String name : adapter.checkedNames) {
                AppSettings.stopDownload(name);
                // A name with no stored entry still has its folder cleaned and its list entry
                // removed below.
                MangaItem item1 = MangaStorage.getManga(name);

                if (item1 != null) {
                    item1.downloaded = false;

                    // Every chapter is reset to zero downloaded pages and status 0 with its page
                    // list emptied, so the saved entry reads as never downloaded.
                    for (MangaItem.Chapter chapter : item1.chapters) {
                        chapter.downloadedCount = 0;
                        chapter.status = 0;
                        chapter.pages.clear();
                    }
                    item1.status = "";

                    MangaStorage.saveManga(item1);
                }

                String sourceDir = AppSettings.storePath + "/" + name;
                // Removes each run of characters outside the allowed class (word characters,
                // digits, underscore, slash, dot, hyphen and the listed Unicode ranges), so the
                // folder path is built the same way whatever punctuation the name holds.
                sourceDir = sourceDir.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f\u0e00-\u0e7f0-9_/.-]+", "");
                File sourceFile = new File(sourceDir);
                try {
                    // Empties the folder but keeps it; a missing folder or an I/O error is only
                    // logged, and the loop moves on to the next name.
                    org.apache.commons.io.FileUtils.cleanDirectory(sourceFile);

                } catch (Exception e){e.printStackTrace();}
                // Removes only the first matching entry, so a name stored twice leaves one copy in
                // the list.
                downloads.remove(name);
            }

            AppSettings.getInstance(getActivity()).putStringList("DOWNLOAD", downloads);

            // Sets the shared AppSettings.needsRefresh flag once the downloads are removed.
            AppSettings.needsRefresh = true;
            adapter.selectionMode = false;

            new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }

        // Runs for every menu item, including ones this fragment does not handle.
        adapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Ad-loading failures of any kind are swallowed so they cannot stop the fragment from
        // resuming.
        if (AppSettings.adsDisabled == false) {
            try {
                RequestParameters adRequestParameters = (new RequestParameters.Builder()).build();
                adAdapter.loadAds(AppSettings.nativeAdUnitId, adRequestParameters);
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // An empty list means nothing has loaded yet, so a full load runs; the 20-second loop is
        // then started by showDownloads.
        if (items.size() == 0) {
            new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
        else {
            // Otherwise only the rows on screen are rebound, e.g. visible 3 to 7 rebinds five
            // rows.
            int firstVisible = listView.getFirstVisiblePosition();
            int lastVisible = listView.getLastVisiblePosition();

            while (firstVisible <= lastVisible) {
                refreshItem(firstVisible);

                firstVisible++;
            }
            // Restarts the periodic refresh that onPause cancelled.
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 20 * 1000);
        }
        super.onResume();
    }

    public void refreshAds() {
        // Only clears ads; nothing here reloads them when ads are turned back on, which happens in
        // onResume.
        if (AppSettings.adsDisabled == true) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ((MainActivity) activity).onSectionAttached(3);
    }

    /**
     * A raw AsyncTask, so the parameters and the result are cast by hand in the overrides below.
     */
    private class DownloadTask
            extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params) {
            return loadDownloads((String [])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showDownloads((ArrayList<MangaItem>) result);
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * The params are ignored; everything comes from settings and storage.
         */
        protected ArrayList<MangaItem> loadDownloads(String ... params) {
            ArrayList<MangaItem> mangaItems = new ArrayList<MangaItem>();
            try {
                ArrayList<String> downloadList = AppSettings.getInstance(getActivity()).getStringList("DOWNLOAD");

                for (String name : downloadList) {
                    MangaItem found = MangaStorage.getManga(name);
                    // Names with no stored entry, or with an empty url, still get a row built from
                    // the name alone.
                    if (found == null || found.url.isEmpty()) {
                        found = new MangaItem();
                        found.name = name;
                    }
                    mangaItems.add(found);
                }

                SharedPreferences prefs = getContext().getSharedPreferences("MangaThaiInfo", Context.MODE_PRIVATE);
                // Only 1 and 2 reorder the list; the default 3, or any other value, keeps the
                // order of the "DOWNLOAD" list.
                int sort = prefs.getInt("OTHER_SORT", 3);
                switch (sort) {
                    case 1:{ // Alphabetical
                        Collections.sort(mangaItems, new Comparator()
                        {
                            public int compare(Object o1, Object o2) {
                                return compareNames((MangaItem) o1, (MangaItem) o2);
                            }

                            public int compareNames(MangaItem str1, MangaItem str2) {
                                // String.compareTo is case-sensitive, so "Zeta" sorts before
                                // "alpha".
                                return (str1.name.compareTo(str2.name));
                            }
                        });
                    }
                    break;
                    case 2:{ // Freshness
                        Collections.sort(mangaItems, new Comparator()
                        {
                            public int compare(Object o1, Object o2) {
                                return compareDates((MangaItem) o1, (MangaItem) o2);
                            }

                            final Date now = new Date(); // one time for all unparsable dates, so the order stays consistent

                            public int compareDates(MangaItem str1, MangaItem str2) {
                                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
                                Date str1Date, str2Date;
                                try {
                                    // The parse uses the default locale's month abbreviations; a
                                    // lastUpdate that does not match falls back to the shared now.
                                    str1Date = sdf.parse(str1.lastUpdate);
                                } catch (ParseException e) {
                                    str1Date = now;
                                    e.printStackTrace();
                                }
                                try {
                                    str2Date = sdf.parse(str2.lastUpdate);
                                } catch (ParseException e) {
                                    str2Date = now;
                                    e.printStackTrace();
                                }
                                // Arguments are swapped so the newest date sorts first.
                                return (str2Date.compareTo(str1Date));
                            }
                        });
                    }
                    break;
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            return mangaItems;
        }

        @SuppressWarnings("WeakerAccess")
        protected void showDownloads(ArrayList<MangaItem> downloadedItems) {
            items.clear();
            items.addAll(downloadedItems);
            adapter.notifyDataSetChanged();

            // Only schedules the refresh loop while resumed, so a load that finishes after onPause
            // does not restart it.
            if (isResumed())
                handler.postDelayed(refreshTask, 20 * 1000);

            // The footer goes away after the first load and is not added back on later reloads.
            if (listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(footerView);
            }
        }
    }
}
