/*
 * Shows the user's downloaded manga in a list with native ads interleaved. Titles come from the
 * "DOWNLOAD" string list in app preferences and are resolved through MangaStore. DownloadLoadTask
 * builds and sorts the list off the UI thread, then swaps it into the shared items list on the UI
 * thread. While the fragment is resumed, refreshTask redraws the rows every 20 seconds. The edit,
 * cancel and ok menu actions drive a selection mode. Confirming it cancels the selected downloads,
 * resets their chapter state, empties their folders, rewrites the stored list and reloads.
 */
package com.quavilia.chinese.activity;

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

import com.quavilia.chinese.adapter.DownloadAdapter;
import com.quavilia.chinese.common.AppPrefs;
import com.quavilia.chinese.common.MangaInfo;
import com.quavilia.chinese.common.MangaStore;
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
import java.util.List;

public class DownloadListFragment extends Fragment {

    private ListView listView;
    private DownloadAdapter adapter;
    /**
     * Backing list owned by the adapter. It is replaced only in showDownloads on the UI thread, so
     * the adapter never sees a half-built list.
     */
    private ArrayList<MangaInfo> items;
    private MoPubAdAdapter adAdapter;
    /**
     * Loading indicator shown until the first load finishes, then detached for good.
     */
    private View footerView;
    private Handler handler = new Handler();
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Removing any pending copy before reposting keeps at most one refresh queued, even if
            // the task was also posted from elsewhere.
            handler.removeCallbacks(this);
            adapter.notifyDataSetChanged();
            // Reschedules itself, so it repeats every 20000 ms until onPause removes it.
            handler.postDelayed(this, 20000);
        }
    };

    public static DownloadListFragment newInstance()
    {
        return new DownloadListFragment();
    }

    /**
     * Redraws one row in place if it is on screen. The index is a list position, and child views
     * are numbered from the first visible row. With the first visible row at 5, index 7 maps to
     * child 2. Calling getView with that existing view rebinds it without a full data-set refresh.
     */
    public void refreshItemView(int index)
    {
        if (index <= listView.getLastVisiblePosition() && index >= listView.getFirstVisiblePosition())
        {
            View item = listView.getChildAt(index - listView.getFirstVisiblePosition());
            // Goes through the list's own adapter, which also covers ad and footer positions, so
            // the index matches what is shown.
            listView.getAdapter().getView(index, item, listView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_download, container, false);
        this.setHasOptionsMenu(true);

        listView = (ListView) rootView.findViewById(R.id.mangaList);
        items = new ArrayList<MangaInfo>();
        footerView = inflater.inflate(R.layout.loading, null, false);
        adapter = new DownloadAdapter(getActivity(), items, -1);
        adapter.selectionMode = false;
        // The footer is added before setAdapter, so it shows while the first load runs.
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
        // The download adapter is wrapped so ads sit at server-defined positions. The ListView
        // gets the wrapper, not the download adapter itself.
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);

        return rootView;
    }

    /**
     * Public entry point for callers to reload the list in the background. Each call starts a new
     * independent task.
     */
    public void refreshData() {
        DownloadLoadTask loaderTask = new DownloadLoadTask();
        loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    private class DownloadLoadTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The AsyncTask is raw-typed, so the params array is cast back to String[]. Callers
            // always pass an empty String array.
            return loadDownloads((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showDownloads((ArrayList<MangaInfo>) result);
        }

        protected ArrayList<MangaInfo> loadDownloads(String... params)
        {
            ArrayList<MangaInfo> downloads = new ArrayList<MangaInfo>();

            try {
                // Titles with no stored record, or with an empty url, become placeholder entries
                // that carry only the title. That keeps them listed so they can still be selected
                // and removed.
                List<String> downloadList =AppPrefs.getAppPreferences(getActivity()).getStringList("DOWNLOAD");
                for (String d : downloadList) {
                    MangaInfo manga = MangaStore.findManga(d);
                    if (manga == null || manga.url.isEmpty()) {
                        manga = new MangaInfo();
                        manga.title = d;
                    }
                    downloads.add(manga);
                }

                SharedPreferences prefs = getContext().getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
                // Sort order 1 sorts by title. Sort order 2 puts the most recent updateTime first.
                // Any other value, including the default 3, keeps the stored order.
                int sortOrder = prefs.getInt("OTHER_SORT", 3);
                switch (sortOrder) {
                    case 1:
                        Collections.sort(downloads, new Comparator<MangaInfo>() {
                            @Override
                            public int compare(MangaInfo o1, MangaInfo o2) {
                                return compareByTitle(o1, o2);
                            }

                            public int compareByTitle(MangaInfo one, MangaInfo other) {
                                return one.title.compareTo(other.title);
                            }
                        });
                        break;
                    case 2:
                        // One "now" is captured for the whole sort, so every unparseable date
                        // compares as the same instant and the comparison stays consistent.
                        final Date now = new Date();
                        Collections.sort(downloads, new Comparator<MangaInfo>() {
                            @Override
                            public int compare(MangaInfo o1, MangaInfo o2) {
                                return compareByDate(o1, o2);
                            }

                            public int compareByDate(MangaInfo one, MangaInfo other) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date oneDate, otherDate;
                                try {
                                    oneDate = sdf.parse(one.updateTime);
                                } catch(Exception pe) {
                                    oneDate = now;
                                    pe.printStackTrace();
                                }
                                try {
                                    otherDate = sdf.parse(other.updateTime);
                                } catch(Exception pe) {
                                    otherDate = now;
                                    pe.printStackTrace();
                                }
                                // The arguments are reversed to sort in descending order, so a
                                // later updateTime sorts before an earlier one.
                                return otherDate.compareTo(oneDate);
                            }
                        });
                        break;
                }

            } catch (Exception e)
            {
                // On any failure, whatever was collected so far is still returned, possibly
                // unsorted.
                e.printStackTrace();
            }

            return downloads;
        }

        protected void showDownloads(ArrayList<MangaInfo> downloads) {
            items.clear();
            items.addAll(downloads);
            adapter.notifyDataSetChanged();

            // The periodic refresh starts only while the fragment is resumed, so a load that
            // finishes after onPause doesn't restart it.
            if (isResumed())
                handler.postDelayed(refreshTask, 20000);

            // The count check keeps later loads from trying to remove a footer that is already
            // gone.
            if(listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(footerView);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Edit and cancel only toggle selection mode. The notify at the end makes the rows redraw
        // in the new mode.
        if (id == R.id.action_edit) {
            adapter.selectionMode = true;
        }

        if (id == R.id.action_cancel) {
            adapter.selectionMode = false;
        }

        if (id == R.id.action_ok) {
            // The stored list is read once, every selected title is removed from it, and it is
            // written back once after the loop.
            List<String> downloadList =AppPrefs.getAppPreferences(getActivity()).getStringList("DOWNLOAD");
            for (String m : adapter.selectedTitles) {
                AppPrefs.cancelDownload(m);
                MangaInfo manga = MangaStore.findManga(m);
                if (manga != null) {
                    manga.downloading = false;
                    // Each chapter's download progress and cached pages are cleared, so the title
                    // reads as not downloaded once it is saved.
                    for (MangaInfo.Chapter c : manga.chapters) {
                        c.downloadState = 0;
                        c.downloadedPages = 0;
                        c.pages.clear();
                    }
                    manga.lastReadChapter = "";
                    MangaStore.saveManga(manga);
                }
                String mangaDirectoryPath = AppPrefs.downloadPath + "/" + m;
                // Strips every run of characters outside word characters, Cyrillic letters, CJK
                // ideographs, digits, underscore, slash, dot and hyphen, so the path matches the
                // folder name.
                mangaDirectoryPath = mangaDirectoryPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f\u4e00-\u9fff0-9_/.-]+", "");
                File dir = new File(mangaDirectoryPath);
                try {
                    // cleanDirectory deletes the folder's contents but keeps the folder. A
                    // failure, such as a missing folder, is logged and the remaining titles are
                    // still processed.
                    org.apache.commons.io.FileUtils.cleanDirectory(dir);
                } catch (Exception ioe) {
                    ioe.printStackTrace();
                }
                downloadList.remove(m);
            }
            AppPrefs.getAppPreferences(getActivity()).putStringList("DOWNLOAD", downloadList);
            // Raised so other screens know the stored lists changed.
            AppPrefs.listsChanged = true;
            adapter.selectionMode = false;
            DownloadLoadTask loaderTask = new DownloadLoadTask();
            loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
        adapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        if (!AppPrefs.removeAdsPurchased) {
            try {
                final RequestParameters rp = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppPrefs.adUnitId, rp);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // The first resume starts the load. Later resumes only rebind the visible rows and restart
        // the 20 second timer.
        if (items.size() == 0) {
            DownloadLoadTask loaderTask = new DownloadLoadTask();
            loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            int currentFirstVisPos = listView.getFirstVisiblePosition();
            int currentLastVisPos = listView.getLastVisiblePosition();
            for (int i = currentFirstVisPos; i <= currentLastVisPos; i++) {
                refreshItemView(i);
            }
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 20000);
        }

        super.onResume();
    }

    public void hideAds() {
        // Ads are cleared only once the remove-ads purchase is recorded, and the wrapper is
        // notified so the ad rows disappear.
        if (AppPrefs.removeAdsPurchased) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the periodic refresh so it never runs while the fragment is not visible.
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        ((MainActivity)activity).setSectionTitle(3);
    }
}
