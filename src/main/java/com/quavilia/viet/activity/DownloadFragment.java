/*
 * Shows the titles saved under the "DOWNLOAD" string list in a list wrapped by a native ad
 * adapter, and lets the user select and delete them. LoadDownloadsTask reads that list, resolves
 * each title through MangaStore, sorts by a stored preference and hands the result back on the UI
 * thread. There the shared items list is refilled, the loading footer is removed and a cover
 * loader thread is started. While the fragment is resumed, refreshTask redraws the list every 20
 * seconds so download progress stays current; onPause stops it.
 */
package com.quavilia.viet.activity;

import android.app.Activity;
import android.content.Context;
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
import com.quavilia.viet.adapter.DownloadAdapter;
import com.quavilia.viet.common.AppConfig;
import com.quavilia.viet.common.Manga;
import com.quavilia.viet.common.MangaStore;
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
    /**
     * Created with the fragment on the UI thread, so refreshTask and other posted work run there.
     */
    private Handler handler = new Handler();
    private ListView listView;
    private ArrayList<Manga> items;
    private DownloadAdapter adapter;
    private View footerView;
    private MoPubAdAdapter adAdapter;
    private Thread loaderThread;
    /**
     * Self-rescheduling redraw; removing pending copies before reposting keeps a single chain in
     * the queue even when onResume or showDownloads also post it.
     */
    private Runnable refreshTask = new Runnable() {
        public void run() {
            handler.removeCallbacks(refreshTask);
            adapter.notifyDataSetChanged();
            // 20000 ms is a 20 second interval.
            handler.postDelayed(refreshTask, 20000);
        }
    };

    public DownloadFragment() {
    }

    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    /**
     * Rebinds one row in place instead of redrawing the whole list, and skips positions outside
     * the visible range because they have no child view. Example: with first visible position 5
     * and i = 7, the child index is 2, which getView fills again.
     */
    public void refreshItemAt(int i) {
        if (i <= listView.getLastVisiblePosition()
                && i >= listView.getFirstVisiblePosition()) {
            View self = listView.getChildAt(i - listView.getFirstVisiblePosition());
            listView.getAdapter().getView(i, self, listView);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download, container, false);
        setHasOptionsMenu(true);
        listView = (ListView) view.findViewById(R.id.mangaList);
        items = new ArrayList<Manga>();
        // Loading indicator shown until the first result arrives; showDownloads removes it.
        footerView = inflater.inflate(R.layout.loading, null, false);
        adapter = new DownloadAdapter(getActivity(), items, -1);
        adapter.selectionMode = false;
        // The footer is added before setAdapter, which older ListView versions require.
        listView.addFooterView(footerView);
        // Set up a native ad stream.
        MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                .titleId(R.id.native_title)
                .textId(R.id.native_text)
                .iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build());
        MoPubNativeAdPositioning.MoPubServerPositioning serverPositioning = MoPubNativeAdPositioning.serverPositioning();
        // The ad adapter wraps the download adapter and inserts ads at server-given positions, so
        // list positions include ads.
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, serverPositioning);
        adAdapter.registerAdRenderer(moPubStaticNativeAdRenderer);
        listView.setAdapter(adAdapter);
        // The first load starts right away; onResume may start another if items is still empty.
        new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    public void refreshData() {
        new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //enable selection
        if (id == R.id.action_edit) {
            adapter.selectionMode = true;
        }
        if (id == R.id.action_cancel) {
            adapter.selectionMode = false;
        }
        //delete selected items
        if (id == R.id.action_ok) {
            //delete selected
            ArrayList<String> downloads = AppConfig.getInstance(getActivity()).getStringList("DOWNLOAD");
            for (String title : adapter.checkedTitles) {
                // Stops any running download first so it does not keep writing into the folder
                // being emptied.
                AppConfig.stopDownload(title);
                // A title without stored metadata skips the reset, but its files and list entry
                // are still removed.
                Manga manga = MangaStore.getManga(title);
                if (manga != null) {
                    manga.downloaded = false;
                    for (Manga.Chapter chapter : manga.chapters) {
                        chapter.downloadedPages = 0;
                        chapter.totalPages = 0;
                        chapter.pages.clear();
                    }
                    manga.localPath = "";
                    MangaStore.saveManga(manga);
                }
                // Builds the folder path and strips every run of characters outside word
                // characters, the two listed Unicode letter ranges, digits, '_', '/', '.' and '-',
                // so spaces and other punctuation in a title drop out of the folder name.
                String mangaPath = (AppConfig.downloadPath + "/" + title).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File path = new File(mangaPath);
                try {
                    // cleanDirectory empties the folder but keeps it; a missing folder or a failed
                    // delete throws, which is caught here so the remaining titles are still
                    // processed.
                    org.apache.commons.io.FileUtils.cleanDirectory(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                downloads.remove(title);
            }
            AppConfig.getInstance(getActivity()).putStringList("DOWNLOAD", downloads);
            AppConfig.favoritesChanged = true;
            adapter.selectionMode = false;
            // The reload rebuilds the list from the saved "DOWNLOAD" entries.
            new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Runs for every menu item so a change of selection mode redraws the rows at once.
        adapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        if (!AppConfig.adsRemoved) {
            try {
                final RequestParameters requestParameters = new RequestParameters.Builder()
                        .build();
                adAdapter.loadAds(AppConfig.adUnitId, requestParameters);
            }catch (Throwable t){
                t.printStackTrace();
            }
        }
        // An empty list means nothing has been loaded yet or there are no downloads, so it loads;
        // otherwise it redraws the visible rows and restarts the timer that onPause removed.
        if (items.size() == 0) {
            new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Get first and last visible position in the list
            int start = listView.getFirstVisiblePosition();
            // The last visible position is read once, when the loop starts.
            for (int i = start, j = listView.getLastVisiblePosition(); i <= j; i++) {
                refreshItemAt(i);
            }
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 20000);
        }
        super.onResume();
    }

    /**
     * Acts only once ads are turned off, removing ads already placed in the list.
     */
    public void clearAds() {
        if (AppConfig.adsRemoved) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    public void loadMissingCovers() {
        // The check runs on the UI thread so it cannot interleave with onPreExecute, which clears
        // loaderThread there too.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only one loader runs at a time; since only onPreExecute clears the field, covers
                // are fetched at most once per load.
                if (loaderThread == null) {
                    // Copied so the background loop is unaffected when showDownloads refills
                    // items.
                    final ArrayList<Manga> shown = new ArrayList<Manga>(items);
                    loaderThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (Manga item : shown) {
                                // Only entries with an empty url get a cover looked up by title.
                                if (item.url.isEmpty()) {
                                    try {
                                        AppConfig.setCover(item, AppConfig.fetchCoverUrl(item.title));
                                        // Each found cover triggers a redraw on the UI thread; a
                                        // failure for one title is printed and the loop goes on.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                    loaderThread.start();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be MainActivity, because the cast below fails otherwise; it marks tab 3 as
        // selected when this fragment attaches.
        super.onAttach(activity);
        ((MainActivity) activity).selectTab(3);
    }

    @Override
    public void onDestroyView() {
        // Stops the cover loader together with the view.
        if (loaderThread != null)
            loaderThread.interrupt();
        super.onDestroyView();
    }

    private class LoadDownloadsTask extends AsyncTask<String, Integer, ArrayList<Manga>> {
        @Override
        protected ArrayList<Manga> doInBackground(String... strings) {
            return loadDownloads(strings);
        }

        protected void onPostExecute(ArrayList<Manga> mangas) {
            showDownloads(mangas);
        }

        protected void onPreExecute() {
            // Runs on the UI thread before loading; clearing the field lets showDownloads start a
            // fresh cover loader for the new list.
            if (loaderThread != null) {
                loaderThread.interrupt();
                loaderThread = null;
            }
        }

        protected ArrayList<Manga> loadDownloads(String... strings) {
            ArrayList<Manga> mangaList = new ArrayList<Manga>();
            try {
                // Titles in saved order; this list defines both which rows exist and the unsorted
                // order.
                ArrayList<String> titles = AppConfig.getInstance(getActivity()).getStringList("DOWNLOAD");
                for (String title : titles) {
                    Manga item = MangaStore.getManga(title);
                    // A title missing from MangaStore still gets a row, with only its title set.
                    if (item != null) mangaList.add(item);
                    else {
                        item = new Manga();
                        item.title = title;
                        mangaList.add(item);
                    }
                }
                // Sort choice from the "OTHER_SORT" preference: 1 sorts by title, 2 by update time
                // with the newest first, and 3 (the default) or any other value keeps the saved
                // order.
                switch (getContext().getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE).getInt("OTHER_SORT", 3)) {
                    case 1:
                        Collections.sort(mangaList, new Comparator() {
                            @Override
                            public int compare(Object lhs, Object rhs) {
                                return compareTitles((Manga) lhs, (Manga) rhs);
                            }

                            public int compareTitles(Manga item1, Manga item2) {
                                // String.compareTo compares by character code, so the order is
                                // case-sensitive and uppercase letters sort before lowercase.
                                return item1.title.compareTo(item2.title);
                            }
                        });
                        break;
                    case 2:
                        Collections.sort(mangaList, new Comparator() {
                            // Captured once when the comparator is made, so every unparsable date
                            // compares as the same instant.
                            private final Date now = new Date();

                            @Override
                            public int compare(Object lhs, Object rhs) {
                                return compareDates((Manga) lhs, (Manga) rhs);
                            }

                            public int compareDates(Manga item1, Manga item2) {
                                // A new formatter is made for each comparison; the pattern expects
                                // day/month/year followed by 24-hour time.
                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                                Date date1 = now;
                                try {
                                    date1 = sdf.parse(item1.updated);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Date date2 = now;
                                try {
                                    date2 = sdf.parse(item2.updated);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The arguments are swapped for descending order, so an item
                                // updated later sorts first. Items whose date fails to parse take
                                // now, so they sort ahead of all past dates.
                                return date2.compareTo(date1);
                            }
                        });
                        break;
                    case 3:
                        break;
                }
            } catch (Exception e) {
                // Any failure returns whatever list was built so far, unsorted if sorting had not
                // finished.
                e.printStackTrace();
            }

            return mangaList;
        }

        protected void showDownloads(ArrayList<Manga> result) {
            // Refills the same list object the adapter was built with instead of replacing it.
            items.clear();
            items.addAll(result);
            adapter.notifyDataSetChanged();
            // Starts the timer only while resumed; otherwise onResume starts it.
            if (isResumed())
                handler.postDelayed(refreshTask, 20000);
            // Guards the removal so the footer is removed only the first time.
            if (listView.getFooterViewsCount() > 0)
                listView.removeFooterView(footerView);
            try {
                // Looks up the fragment currently in the container, and starts the cover loader
                // only if it is a download list.
                Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
                if (fragment instanceof DownloadFragment) {
                    DownloadFragment downloadList = (DownloadFragment) fragment;
                    downloadList.loadMissingCovers();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
