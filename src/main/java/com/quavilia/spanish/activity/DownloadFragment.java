/*
 * Shows the manga saved under the "DOWNLOAD" string list, builds each entry from stored manga data
 * on a background thread, and sorts the entries by the "OTHER_SORT" preference. A DownloadAdapter
 * over the shared downloads list is wrapped in a MoPub adapter that inserts native ads at
 * server-chosen positions. The options menu toggles an edit mode and, on confirm, deletes each
 * title in the adapter's items: it resets the stored chapter progress, empties the download folder
 * and rewrites the list. While the fragment is resumed and has data, a handler timer redraws the
 * list every 20 seconds.
 */
package com.quavilia.spanish.activity;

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
import android.widget.ListView;

import com.quavilia.manga_reader.R;
import com.quavilia.spanish.adapter.DownloadAdapter;
import com.quavilia.spanish.common.AppSettings;
import com.quavilia.spanish.common.MangaInfo;
import com.quavilia.spanish.common.MangaStorage;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class DownloadFragment extends Fragment {
    private ListView listView;
    private DownloadAdapter adapter;
    private ArrayList<MangaInfo> downloads;
    private View footerView;
    private MoPubAdAdapter adAdapter;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructed the
     * fragment.
     */
    private Handler handler = new Handler();

    /**
     * Reschedules itself every 20000 ms; removing pending copies first keeps at most one refresh
     * queued.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(refreshRunnable);
            adapter.notifyDataSetChanged();
            handler.postDelayed(refreshRunnable, 20000);
        }
    };

    public DownloadFragment() {
    }

    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    /**
     * Redraws one visible row in place by handing its existing child view back to the adapter as
     * convertView; positions outside the visible range are ignored. For example, with first
     * visible 10, position 12 maps to child index 2.
     */
    public void updateRow(int position) {
        if (position <= listView.getLastVisiblePosition() && position >= listView.getFirstVisiblePosition()) {
            View convertView = listView.getChildAt(position - listView.getFirstVisiblePosition());
            listView.getAdapter().getView(position, convertView, listView);
            return;
        }
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_download, container, false);
        setHasOptionsMenu(true);

        listView = (ListView) rootView.findViewById(R.id.mangaList);
        // The same list object is given to the adapter and later refilled in place by
        // showDownloads, never replaced.
        downloads = new ArrayList<>();

        // Loading indicator shown until the first load finishes and then removed for good.
        footerView = inflater.inflate(R.layout.loading, null, false);

        adapter = new DownloadAdapter(getActivity(), downloads, -1);
        adapter.editMode = false;
        // The footer is added before setAdapter, which older platform versions require.
        listView.addFooterView(footerView);

        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());

        MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();

        // List positions from here on count ad rows and the footer as well as download rows.
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);

        listView.setAdapter(adAdapter);

        return rootView;
    }

    public void refreshData() {
        new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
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
            // Local list shadows the field; it holds the saved titles, not MangaInfo objects.
            ArrayList<String> downloads = AppSettings.getInstance(getActivity()).getStringList("DOWNLOAD");

            // Each title in the adapter's items gets its stored data, files and list entry
            // removed.
            for (String title : adapter.items) {

                AppSettings.removeDownload(title);
                MangaInfo mi = MangaStorage.load(title);

                if (mi != null) {
                    mi.downloaded = false;

                    // Clears per-chapter page counts and page lists so the manga reads as not
                    // downloaded.
                    for (MangaInfo.ChapterEntry ce : mi.chapters) {
                        ce.downloadedPages = 0;
                        ce.totalPages = 0;
                        ce.pages.clear();
                    }
                    mi.cacheSignature = "";
                    MangaStorage.save(mi);
                }

                String fullPath = AppSettings.downloadDir + "/" + title;
                // Strips each run of characters other than word characters, the listed letter
                // range, digits, '/', '.' and '-', so spaces and punctuation in the title are
                // dropped; "One Piece!" becomes "OnePiece".
                fullPath = fullPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");

                File directory = new File(fullPath);
                // cleanDirectory deletes the folder's contents but keeps the folder, and throws if
                // it is missing or not a directory; the catch lets the loop go on with the next
                // title.
                try {
                    FileUtils.cleanDirectory(directory);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                downloads.remove(title);
            }

            // The shortened list is written once, after all titles are processed.
            AppSettings.getInstance(getActivity()).putStringList("DOWNLOAD", downloads);

            AppSettings.downloadsChanged = true;

            adapter.editMode = false;

            // Reloads the list so deleted entries disappear.
            new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }

        // Runs for every menu item, so toggling edit mode also redraws the rows.
        adapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        if (!AppSettings.adsRemoved) {
            try {
                RequestParameters adParams = new RequestParameters.Builder().build();

                adAdapter.loadAds(AppSettings.nativeAdUnitId, adParams);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        // An empty list means nothing has been loaded yet; otherwise the visible rows are redrawn
        // and the timer restarted, because onPause cancelled it.
        if (downloads.size() == 0) {
            new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            int start = listView.getFirstVisiblePosition();
            int end = listView.getLastVisiblePosition();

            for (int i = start; i <= end; i++) {
                updateRow(i);
            }
            // Cancelling first avoids stacking a second timer.
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 20000);
        }

        super.onResume();
    }

    public void clearAdsIfDisabled() {
        if (AppSettings.adsRemoved) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh timer while the fragment is not visible.
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the host is not a MainActivity.
        MainActivity mainActivity = (MainActivity) activity;

        mainActivity.onSectionAttached(3);
    }

    /**
     * Raw AsyncTask: loading runs on the thread pool and showDownloads runs on the main thread.
     */
    private class LoadDownloadsTask extends AsyncTask {

        protected void onPreExecute() {
        }

        protected Object doInBackground(Object[] objects) {
            // executeOnExecutor received a String[] as its varargs array, so the array really is a
            // String[] and the cast succeeds.
            return loadDownloads((String[]) objects);

        }

        protected void onPostExecute(Object result) {
            showDownloads((ArrayList<MangaInfo>) result);
        }

        protected ArrayList<MangaInfo> loadDownloads(String... params) {

            ArrayList<MangaInfo> downloadedManga = new ArrayList<>();

            try {
                ArrayList<String> downloads = AppSettings.getInstance(getActivity()).getStringList("DOWNLOAD");

                for (String title : downloads) {
                    MangaInfo mi = MangaStorage.load(title);

                    // A missing record or one with an empty url still gets listed, as a bare entry
                    // holding only the title.
                    if (mi == null || mi.url.isEmpty()) {
                        MangaInfo mangaInfo = new MangaInfo();

                        mangaInfo.title = title;

                        downloadedManga.add(mangaInfo);
                    } else {
                        downloadedManga.add(mi);
                    }
                }

                // getContext() is null once the fragment is detached; the resulting exception is
                // caught below and the list is returned unsorted.
                SharedPreferences prefs = getContext().getSharedPreferences("MangaSpanishInfo", 0);
                // The default of 3 falls to the default branch, leaving the saved order.
                int otherSort = prefs.getInt("OTHER_SORT", 3);

                switch (otherSort) {
                    case 1: // Sort by Name (A-Z)
                        Collections.sort(downloadedManga, new Comparator() {
                            @Override
                            public int compare(Object item1, Object item2) {
                                MangaInfo m1 = (MangaInfo) item1;
                                MangaInfo m2 = (MangaInfo) item2;

                                // Plain String.compareTo, so the order is case-sensitive and
                                // uppercase letters sort before lowercase.
                                return m1.title.compareTo(m2.title);
                            }
                        });
                        break;
                    case 2: // Sort by Recent Updates
                        final Date now = new Date();
                        Collections.sort(downloadedManga, new Comparator() {
                            @Override
                            public int compare(Object item1, Object item2) {
                                MangaInfo m1 = (MangaInfo) item1;
                                MangaInfo m2 = (MangaInfo) item2;

                                //Long date format: 2016-04-08 18:38:45
                                //Short date format: Jan 01, 2016

                                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                // "MMM" month names are parsed in the default locale, so short
                                // dates in another language fail and fall back to now.
                                SimpleDateFormat sdf2 = new SimpleDateFormat("MMM dd, yyyy");

                                Date d1;
                                Date d2;
                                try {
                                    // The length decides the format: "2016-04-08 18:38:45" has 19
                                    // characters and takes the long pattern, "Jan 01, 2016" has 12
                                    // and takes the short one. A null or unparseable value becomes
                                    // now, which sorts it as the most recent.
                                    if (m1.lastUpdate.length() > 12) {
                                        d1 = sdf1.parse(m1.lastUpdate);
                                    } else {
                                        d1 = sdf2.parse(m1.lastUpdate);
                                    }
                                } catch (Exception e) {
                                    d1 = now;
                                    e.printStackTrace();
                                }
                                try {
                                    if (m2.lastUpdate.length() > 12) {
                                        d2 = sdf1.parse(m2.lastUpdate);
                                    } else {
                                        d2 = sdf2.parse(m2.lastUpdate);
                                    }
                                } catch (Exception e) {
                                    d2 = now;
                                    e.printStackTrace();
                                }

                                // Reversed comparison puts the newest updates first.
                                return d2.compareTo(d1);
                            }
                        });
                        break;
                    default: // No sort
                }
            } catch (Exception e) {
                // Any failure returns whatever entries were collected up to that point.
                e.printStackTrace();
            }

            return downloadedManga;
        }

        protected void showDownloads(ArrayList<MangaInfo> mangaList) {
            // Refilled in place so the adapter's reference to the list stays valid.
            downloads.clear();
            downloads.addAll(mangaList);
            adapter.notifyDataSetChanged();

            // Only starts the timer if the fragment is resumed; if it is not, onResume starts it
            // later because the list is no longer empty.
            if (isResumed())
                handler.postDelayed(refreshRunnable, 20000);

            // The footer is removed after the first load and never added back.
            if (listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(footerView);
            }
        }
    }

}
