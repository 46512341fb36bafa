/*
 * Shows the downloaded manga in a fragment, with native ads mixed into the list and a selection
 * mode for deleting downloads. The titles come from the "DOWNLOAD" string list in settings.
 * DownloadListLoader loads each title from MangaStore on a pool thread, sorts the result by the
 * saved OTHER_SORT preference, and hands it to the UI thread. There the result replaces the
 * contents of mangaList and the loading footer is removed. DownloadAdapter renders mangaList and
 * is wrapped by a MoPubAdAdapter, so list positions include ad rows. While the fragment is
 * resumed, refreshTask redraws the list every 20 seconds through the shared Handler so download
 * progress stays current.
 */
package com.quavilia.english.activity;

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

import com.quavilia.english.adapter.DownloadAdapter;
import com.quavilia.english.common.MangaInfo;
import com.quavilia.english.common.MangaStore;
import com.quavilia.english.common.MangaUtils;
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
     * Holds the ad adapter, so its positions count ad rows and the footer as well as manga.
     */
    private ListView listView;
    /**
     * Created once in onCreateView and then only cleared and refilled, so the adapter and the
     * loader always work on the same list object.
     */
    private ArrayList<MangaInfo> mangaList;
    /**
     * Its selectionMode and selectedTitles drive the edit, cancel and ok menu actions.
     */
    private DownloadAdapter adapter;
    private View footerView;
    private MoPubAdAdapter adAdapter;

    /**
     * Returns a new instance of this fragment.
     */
    public static DownloadListFragment newInstance() {
        return new DownloadListFragment();
    }

    /**
     * Rebinds a single row in place by passing its current child view back to the list's adapter,
     * avoiding a full refresh; positions off screen are ignored. For example, with first visible
     * position 5, index 7 reuses child 2.
     */
    public void refreshItemView(int index) {
        if (index <= this.listView.getLastVisiblePosition() && index >= this.listView.getFirstVisiblePosition()) {
            View v = listView.getChildAt(index - listView.getFirstVisiblePosition());
            listView.getAdapter().getView(index, v, listView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.fragment_download, container, false);
        // Without this call the fragment would not receive the edit, cancel and ok action bar
        // items.
        setHasOptionsMenu(true);
        this.listView = (ListView) rootView.findViewById(R.id.mangaList);
        this.mangaList = new ArrayList<MangaInfo>();
        // Loading footer; it stays visible until the first load finishes and is removed in
        // showDownloads.
        this.footerView = inflater.inflate(R.layout.loading, null, false);
        this.adapter = new DownloadAdapter(this.getActivity(), this.mangaList, -1);
        this.adapter.selectionMode = false;
        // On older Android versions a footer must be added before setAdapter, which is why this
        // call comes first.
        this.listView.addFooterView(footerView);
        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title).textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());
        // The ad server decides where ad rows go among the manga rows.
        MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();
        // The ad adapter wraps DownloadAdapter and is the one set on the list.
        this.adAdapter = new MoPubAdAdapter(this.getActivity(), adapter, adPositioning);
        this.adAdapter.registerAdRenderer(adRenderer);
        this.listView.setAdapter(adAdapter);
        return rootView;
    }

    /**
     * Public entry point for reloading the list from settings and storage.
     */
    public void refreshData() {
        DownloadListLoader loader = new DownloadListLoader();
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Edit turns on selection mode and cancel turns it off; the shared notifyDataSetChanged at
        // the end redraws the rows in either case.
        if (id == R.id.action_edit) {
            this.adapter.selectionMode = true;
        }
        if (id == R.id.action_cancel) {
            this.adapter.selectionMode = false;
        }
        // Each selected title has its download thread stopped, its stored chapter progress and
        // size reset, its folder emptied and its entry removed from the DOWNLOAD list; the updated
        // list is saved once, after the loop.
        if (id == R.id.action_ok) {
            ArrayList<String> favList = MangaUtils.getSettings(this.getActivity()).getStringList("DOWNLOAD");
            for (String mangaTitle : this.adapter.selectedTitles) {
                // stop running thread
                MangaUtils.stopThread(mangaTitle);
                MangaInfo mangaInfo = MangaStore.loadManga(mangaTitle);
                if (mangaInfo != null) {
                    mangaInfo.downloading = false;
                    for (MangaInfo.ChapterInfo chapter : mangaInfo.chapters) {
                        chapter.downloadedCount = 0;
                        chapter.totalCount = 0;
                        chapter.pages.clear();
                    }
                    mangaInfo.storageSize = "";
                    MangaStore.saveManga(mangaInfo);
                }
                String path = MangaUtils.storagePath + "/" + mangaTitle;
                // Removes every character outside word characters, the listed Unicode letter
                // ranges, digits, underscore, slash, dot and hyphen, including characters in
                // storagePath. For example, "/sdcard/manga/One Piece!" becomes
                // "/sdcard/manga/OnePiece".
                path = path.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File file = new File(path);
                try {
                    // cleanDirectory deletes the folder's contents but keeps the folder. An
                    // exception, such as one for a missing folder, is printed so the remaining
                    // titles are still processed.
                    org.apache.commons.io.FileUtils.cleanDirectory(file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                favList.remove(mangaTitle);
            }
            MangaUtils.getSettings(this.getActivity()).putStringList("DOWNLOAD", favList);
            MangaUtils.backupRunning = true;
            this.adapter.selectionMode = false;
            // Reload so the deleted titles leave the list.
            DownloadListFragment.DownloadListLoader loader = new DownloadListFragment.DownloadListLoader();
            loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        adapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Ads are requested again on every resume unless the user has removed them.
        if (!MangaUtils.adsRemoved) {
            try {
                RequestParameters mRequestParameters = new RequestParameters.Builder()
                        .build();
                this.adAdapter.loadAds(MangaUtils.remoteKeyFive, mRequestParameters);
            }
            catch (Throwable thr) {
                thr.printStackTrace();
            }
        }
        // An empty list means no load has filled it yet, or nothing is downloaded; in both cases
        // the loader runs. In the first case its completion schedules the refresh timer.
        if (this.mangaList.size() == 0) {
            DownloadListLoader loader = new DownloadListLoader();
            loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Otherwise only the rows on screen are rebound, and the timer is restarted.
            int first = this.listView.getFirstVisiblePosition();
            int last = this.listView.getLastVisiblePosition();
            for (int in = first; in <= last; in++) {
                refreshItemView(in);
            }
            // Removing before posting keeps at most one pending refresh from this path.
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 20000);
        }
        super.onResume();
    }

    public void refreshAds() {
        // Does nothing while ads are still enabled; once they are removed, existing ad rows are
        // dropped from the list.
        if (MangaUtils.adsRemoved) {
            this.adAdapter.clearAds();
            this.adAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Created with no arguments, so it is bound to the looper of the thread that builds the
     * fragment, and refreshTask runs there.
     */
    private Handler handler = new Handler();

    /**
     * Redraws the whole list and reschedules itself every 20000 ms until onPause removes it.
     */
    private Runnable refreshTask = new Runnable() {
        public void run() {
            handler.removeCallbacks(refreshTask);
            adapter.notifyDataSetChanged();
            handler.postDelayed(refreshTask, 20000);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // remove self callback from handler
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onAttach(Activity activity) {
        // Requires the host to be MainActivity; section 3 selects this screen's title.
        super.onAttach(activity);
        ((MainActivity) activity).setSectionTitle(3);
    }

    /*
     * Loads the downloaded manga list in background
     */
    private class DownloadListLoader extends
            AsyncTask<String, Void, ArrayList<MangaInfo>> {
        protected void onPreExecute() {
        }

        protected ArrayList<MangaInfo> doInBackground(String... args) {
            return loadDownloads(args);
        }

        protected void onPostExecute(ArrayList<MangaInfo> result) {
            showDownloads(result);
        }

        /**
         * Runs on a pool thread. An exception stops the work and returns whatever was built so
         * far, which is then shown.
         */
        protected ArrayList<MangaInfo> loadDownloads(String... args) {
            ArrayList<MangaInfo> retList = new ArrayList<MangaInfo>();
            try {
                ArrayList<String> favList = MangaUtils.getSettings(
                        DownloadListFragment.this.getActivity()).getStringList(
                        "DOWNLOAD");
                MangaInfo mangaInfo;
                for (String title : favList) {
                    mangaInfo = MangaStore.loadManga(title);
                    // A missing record, or one with an empty author, becomes a title-only
                    // placeholder, so every saved title still gets a row.
                    if (mangaInfo != null && !mangaInfo.author.isEmpty()) {
                        retList.add(mangaInfo);
                    } else {
                        // placeholder holding only the title
                        mangaInfo = new MangaInfo();
                        mangaInfo.title = title;
                        retList.add(mangaInfo);
                    }
                }
                SharedPreferences settings = getContext().getSharedPreferences(
                        "MangaOnlineInfo", 0);
                // The default is 3. Case 1 sorts by title and case 2 by date; any other value
                // keeps the order of the DOWNLOAD list.
                int sortVal = settings.getInt("OTHER_SORT", 3);
                switch (sortVal) {
                    case 1:
                        class TitleComparator implements Comparator {
                            /*
                             * Comparator to sort by title
                             */
                            public int compare(Object arg0, Object arg1) {
                                return compareByTitle((MangaInfo) arg0,
                                        (MangaInfo) arg1);
                            }

                            public int compareByTitle(MangaInfo arg0,
                                                      MangaInfo arg1) {
                                // String.compareTo orders by UTF-16 code units, so uppercase sorts
                                // before lowercase: "Zeta" comes before "alpha".
                                return arg0.title.compareTo(arg1.title);
                            }
                        }
                        Collections.sort(retList, new TitleComparator());
                        break;
                    case 2:
                        class MyComparator implements Comparator {
                            // Captured once so that all unparseable dates compare equal to one
                            // another.
                            private final Date now = new Date();

                            /*
                             * Comparator to sort by date, newest first
                             */
                            public int compare(Object arg0, Object arg1) {
                                return compareByDate((MangaInfo) arg0,
                                        (MangaInfo) arg1);
                            }

                            public int compareByDate(MangaInfo arg0,
                                                     MangaInfo arg1) {
                                SimpleDateFormat df = new SimpleDateFormat(
                                        "MMM dd, yyyy", Locale.ENGLISH);
                                Date date0;
                                try {
                                    date0 = df.parse(arg0.lastUpdate);
                                } catch (ParseException e) {
                                    date0 = now;
                                    e.printStackTrace();
                                }
                                Date date1;
                                try {
                                    date1 = df.parse(arg1.lastUpdate);
                                } catch (ParseException e) {
                                    date1 = now;
                                    e.printStackTrace();
                                }
                                // The operands are swapped to give descending order, newest first;
                                // entries with unparseable dates count as now and so sort to the
                                // top.
                                return date1.compareTo(date0);
                            }
                        }
                        Collections.sort(retList, new MyComparator());
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return retList;
        }

        protected void showDownloads(ArrayList<MangaInfo> result) {
            // Runs on the UI thread. The list is refilled in place because the adapter was built
            // on this same list object.
            DownloadListFragment.this.mangaList.clear();
            DownloadListFragment.this.mangaList.addAll(result);
            DownloadListFragment.this.adapter.notifyDataSetChanged();
            // post recursive call for refresh for in-progress manga
            if (isResumed())
                handler.postDelayed(refreshTask, 20000);
            // Only the first load finds the footer; later loads skip the removal.
            if (listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(footerView);
            }
        }
    }
}
