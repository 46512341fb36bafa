/*
 * Shows the mangas stored in the "DOWNLOAD" string list, each with its MangaRepository record when
 * one exists. The list's DownloadAdapter is wrapped by an adapter that inserts native ads.
 * LoadDownloadsTask reads and sorts the entries on a pool thread and hands them to showDownloads
 * on the UI thread. showDownloads replaces the shared items list in place and removes the loading
 * footer. While the fragment is resumed, refreshTask redraws the rows every 20 seconds. The
 * options menu toggles the adapter's selection mode; on confirm it removes the selected mangas
 * from the queue, resets their chapter data and empties their folders.
 */
package com.quavilia.french.activity;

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

import com.quavilia.french.adapter.DownloadAdapter;
import com.quavilia.french.common.AppPrefs;
import com.quavilia.french.common.MangaInfo;
import com.quavilia.french.common.MangaRepository;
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

public class DownloadFragment extends Fragment {
    private ListView listView;
    private DownloadAdapter adapter;
    private ArrayList<MangaInfo> items;
    private Handler handler = new Handler();
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Removing any pending copy before reposting keeps at most one refresh scheduled, even
            // when onResume and showDownloads both post it.
            handler.removeCallbacks(refreshTask);
            adapter.notifyDataSetChanged();
            handler.postDelayed(refreshTask, 20 * 1000);
        }
    };
    private View footerView;
    private MoPubAdAdapter adAdapter;

    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    /**
     * item is a position in the list's own adapter, which also counts ad rows. Rows off screen are
     * skipped because they get fresh data when they next scroll into view.
     */
    public void refreshItemView(final int item) {

        if (item > listView.getLastVisiblePosition() || item < listView.getFirstVisiblePosition())
            return;

        // Child views are indexed from the first visible row; for example, position 12 with first
        // visible 10 is child 2.
        final View view = listView.getChildAt(item - listView.getFirstVisiblePosition());

        // Rebinds the visible child by handing it back to getView as the view to reuse; the
        // returned view is not attached anywhere.
        listView.getAdapter().getView(item, view, listView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_download, container, false);
        setHasOptionsMenu(true);
        listView = (ListView) rootView.findViewById(R.id.mangaList);
        // items is shared with DownloadAdapter, so later loads must change this list in place
        // rather than replace it.
        items = new ArrayList<>();
        footerView = inflater.inflate(R.layout.loading, null, false);
        adapter = new DownloadAdapter(getActivity(), items, -1);
        adapter.selectionMode = false;
        // The loading footer stays until the first load finishes in showDownloads.
        listView.addFooterView(footerView);

        ViewBinder viewBinder = new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                .titleId(R.id.native_title).textId(R.id.native_text).iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta).privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();

        MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        MoPubNativeAdPositioning.MoPubServerPositioning serverPositioning = MoPubNativeAdPositioning.serverPositioning();
        // The download adapter is wrapped, so the list sees both manga rows and ad rows placed by
        // server positioning.
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, serverPositioning);
        adAdapter.registerAdRenderer(moPubStaticNativeAdRenderer);
        listView.setAdapter(adAdapter);

        return rootView;
    }

    public void refreshData() {
        new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_edit:
                adapter.selectionMode = true;
                break;
            case R.id.action_cancel:
                adapter.selectionMode = false;
                break;
            case R.id.action_ok:
                // The stored list is read once, trimmed for each selected manga, and written back
                // after the loop.
                ArrayList<String> curDownl = AppPrefs.getInstance(getActivity()).getStringList("DOWNLOAD");

                for (String manga : adapter.selectedMangas) {
                    AppPrefs.removeFromQueue(manga);
                    MangaInfo mi = MangaRepository.findManga(manga);
                    if(mi != null) {
                        mi.downloading = false;
                        // Every chapter goes back to zero downloaded pages, status 0 and an empty
                        // page list. The record is then saved so the reset persists.
                        for(MangaInfo.ChapterInfo chapter: mi.chapters) {
                            chapter.downloadedPages = chapter.status = 0;
                            chapter.pages.clear();
                        }
                        mi.storageSize = "";
                        MangaRepository.saveManga(mi);
                    }

                    String downloadPath = AppPrefs.downloadPath + "/" + manga;
                    // Drops every character other than ASCII letters, digits, underscore, Cyrillic
                    // letters, slash, dot and hyphen; for example, a manga named "One Piece!" maps
                    // to the folder OnePiece.
                    downloadPath = downloadPath.replaceAll("[^\\w\u0430-\u044F\u0410-\u042F0-9_/.-]+", "");
                    File folder =  new File(downloadPath);
                    try {
                        // Only the folder's contents are deleted. A folder that is missing or not
                        // a directory makes this throw, which is caught so the remaining
                        // selections are still processed.
                        org.apache.commons.io.FileUtils.cleanDirectory(folder);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    curDownl.remove(manga);
                }

                AppPrefs.getInstance(getActivity()).putStringList("DOWNLOAD", curDownl);
                AppPrefs.listsChanged = true;
                adapter.selectionMode = false;
                new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
        }

        // Redraws the rows after every menu action, so entering or leaving selection mode shows at
        // once.
        adapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Native ads are requested on each resume unless removed. Any error from the ad library is
        // printed and ignored.
        if(!AppPrefs.adsRemoved) {
            try {
                RequestParameters parameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppPrefs.nativeAdUnitId, parameters);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // An empty list triggers a load on every resume, which also covers the first resume after
        // onCreateView. Otherwise the visible rows are rebound and the refresh timer is restarted.
        if(items.size() == 0) {
            new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();

            for (int i = first; i <= last; i++) {
                refreshItemView(i);
            }
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 20 * 1000);
        }
        super.onResume();
    }

    public void resetAds() {
        // Clears ads already placed in the list once the user has removed them; this does nothing
        // while ads are still enabled.
        if(AppPrefs.adsRemoved) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops periodic refreshes while the fragment is not visible; onResume schedules them
        // again.
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onAttach(Activity appActivity) {
        super.onAttach(appActivity);

        ((MainActivity) appActivity).onSectionAttached(3);
    }

    private class LoadDownloadsTask extends AsyncTask<String, Void, ArrayList<MangaInfo>> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ArrayList<MangaInfo> doInBackground(String... sources) {
            return loadDownloads(sources);
        }

        @Override
        protected void onPostExecute(ArrayList<MangaInfo> result) {
            showDownloads(result);
        }

        protected ArrayList<MangaInfo> loadDownloads(String... src) {
            ArrayList<MangaInfo> mangaList = new ArrayList<>();
            try {
                // Any failure while reading or sorting is printed, and the mangas gathered so far
                // are returned, possibly unsorted.
                ArrayList<String> allMangas = AppPrefs.getInstance(getActivity()).getStringList("DOWNLOAD");

                for(String manga : allMangas) {
                    MangaInfo mi = MangaRepository.findManga(manga);
                    // A manga missing from the repository, or stored without a URL, is shown as a
                    // placeholder carrying only its title.
                    if(mi == null || mi.url.isEmpty()) {
                        mi = new MangaInfo();
                        mi.title = manga;
                        mangaList.add(mi);
                    } else {
                        mangaList.add(mi);
                    }
                }

                // The default 3, like any value other than 1 or 2, keeps the order of the stored
                // list.
                int sort = getContext().getSharedPreferences("MangaFrenchInfo", Context.MODE_PRIVATE).getInt("OTHER_SORT", 3);
                switch (sort) {
                    case 1: // Sort alphabetically
                        Collections.sort(mangaList, new Comparator<MangaInfo>() {
                            @Override
                            public int compare(MangaInfo mangaInfo, MangaInfo t1) {
                                return compareByTitle(mangaInfo, t1);
                            }

                            public int compareByTitle(MangaInfo o1, MangaInfo o2) {
                                return o1.title.compareTo(o2.title);
                            }
                        });
                        break;
                    case 2: // Sort by download date, newest first
                        Collections.sort(mangaList, new Comparator<MangaInfo>() {
                            @Override
                            public int compare(MangaInfo mangaInfo, MangaInfo t1) {
                                return compareByDate(mangaInfo, t1);
                            }

                            final Date now = new Date(); // one time for all unparsable dates, so the order stays consistent

                            public int compareByDate(MangaInfo o1, MangaInfo o2) {
                                // Dates are read as day/month/two-digit year, then hour:minute,
                                // for example "05/03/21, 14:30".
                                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy, HH:mm");
                                Date d1, d2;

                                try {
                                    d1 = formatter.parse(o1.lastUpdate);
                                } catch (ParseException e) {
                                    d1 = now;
                                    e.printStackTrace();
                                }

                                try {
                                    d2 = formatter.parse(o2.lastUpdate);
                                } catch (ParseException e) {
                                    d2 = now;
                                    e.printStackTrace();
                                }

                                // Arguments are swapped so later dates come first. An unparsable
                                // date counts as the fixed now, so it sorts ahead of every past
                                // date.
                                return d2.compareTo(d1);
                            }
                        });
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return mangaList;
        }

        protected void showDownloads(ArrayList<MangaInfo> list) {
            items.clear();
            items.addAll(list);
            adapter.notifyDataSetChanged();
            // The refresh timer is started only when the fragment is resumed, because a load can
            // finish after onPause has cancelled it.
            if (isResumed())
                handler.postDelayed(refreshTask, 20 * 1000);
            // The footer is removed only once; later loads find no footer and skip this.
            if (listView.getFooterViewsCount() > 0)
                listView.removeFooterView(footerView);
        }
    }
}
