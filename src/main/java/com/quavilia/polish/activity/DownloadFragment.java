/*
 * Shows the downloaded manga in a list, with native ads inserted by a MoPubAdAdapter that wraps a
 * MangaAdapter, and lets the user delete selected downloads. Titles come from the saved "DOWNLOAD"
 * list in AppConfig. LoadDownloadsTask resolves each title through MangaRepository on a pool
 * thread, sorts the results by the "OTHER_SORT" preference, and refills the items list that the
 * adapter displays. While the fragment is resumed, refreshTask redraws the list every 20 seconds,
 * and onPause removes it. onCreateView must run before onResume, refreshData or the menu handler,
 * because they use the list, adapter and ad adapter it creates.
 */
package com.quavilia.polish.activity;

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
import com.quavilia.polish.adapter.MangaAdapter;
import com.quavilia.polish.common.AppConfig;
import com.quavilia.polish.common.Manga;
import com.quavilia.polish.common.MangaRepository;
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
    private ArrayList<Manga> items;
    private MangaAdapter adapter;
    private View footerView;
    private Handler handler = new Handler();
    /**
     * Reschedules itself every 20 seconds. Removing pending callbacks first keeps only one copy
     * queued, even when it is also posted from onResume or showDownloads.
     */
    private Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            handler.removeCallbacks(refreshTask);
            adapter.notifyDataSetChanged();
            handler.postDelayed(refreshTask, 20000);
        }
    };

    private MoPubAdAdapter adAdapter;

    public DownloadFragment() {
        // Required empty public constructor
    }

    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    /**
     * Redraws one row in place. Positions outside the visible range return early. For a visible
     * position, the existing child is rebound: item 7 with first visible 5 reuses child 2.
     * Positions are those of the list as shown, so they count ad rows too.
     */
    public void refreshItemView(int item) {
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();

        if ((item > last) || (item < first)) {
            return;
        }

        int childIndex = item - first;
        View view = listView.getChildAt(childIndex);
        // The returned view is not used, so the refresh relies on the adapter binding into the
        // child view passed in.
        listView.getAdapter().getView(item, view, listView);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_download, container, false);
        setHasOptionsMenu(true);
        listView = (ListView) view.findViewById(R.id.mangaList);
        items = new ArrayList<>();
        // The loading footer stays until the first load finishes; showDownloads then removes it.
        footerView = inflater.inflate(R.layout.loading, null, false);
        // items is the list the adapter shows, so each load refills this same list instead of
        // replacing it.
        adapter = new MangaAdapter(getActivity(), items, -1);
        adapter.editMode = false;

        // The footer is added before setAdapter, which older Android versions require.
        listView.addFooterView(footerView);

        // Create a native ad renderer
        MoPubStaticNativeAdRenderer renderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());

        // Set up the placer
        MoPubNativeAdPositioning.MoPubServerPositioning positioning = MoPubNativeAdPositioning.serverPositioning();

        // Create the adapter
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, positioning);

        // Bind the custom renderer with the adapter
        adAdapter.registerAdRenderer(renderer);

        // Bind the ad adapter to the AdapterView
        listView.setAdapter(adAdapter);

        return view;
    }

    public void refreshData(){
        // Reloads on a pool thread; loadDownloads never reads the empty argument array.
        new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The edit and cancel actions only toggle selection mode; the notifyDataSetChanged call
        // below redraws the rows.
        if (id == R.id.action_edit) {
            adapter.editMode = true;
        }
        if (id == R.id.action_cancel) {
            adapter.editMode = false;
        }
        // For each selected title, this cancels the download, resets every chapter's download
        // state in the repository, empties its directory and drops the name from the saved list.
        // The list is then saved once and reloaded.
        if (id == R.id.action_ok) {
            ArrayList<String> downloads = AppConfig.getInstance(getActivity()).getList("DOWNLOAD");

            //Delete selected downloads
            for (String name : adapter.selectedTitles) {
                AppConfig.cancelDownload(name);
                Manga manga = MangaRepository.getManga(name);
                if (manga != null) {
                    manga.isDownloaded = false;
                    for (Manga.Chapter c : manga.chapters) {
                        c.downloadedCount = 0;
                        c.downloadState = 0;
                        c.pages.clear();
                    }
                    manga.storageSize = "";
                    MangaRepository.saveManga(manga);
                }
                String filePath = AppConfig.downloadPath + "/" + name;
                // Strips every character except word characters, the two escaped letter ranges,
                // digits, underscore, slash, dot and hyphen from the whole path. For example,
                // "/dl/One Piece!" becomes "/dl/OnePiece".
                filePath = filePath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");

                File file = new File(filePath);

                // cleanDirectory empties the directory but keeps it. Any failure, such as a
                // missing directory, is only logged, so the name is still removed from the list.
                try {
                    org.apache.commons.io.FileUtils.cleanDirectory(file);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                downloads.remove(name);
            }

            AppConfig.getInstance(getActivity()).putList("DOWNLOAD", downloads);
            AppConfig.downloadsChanged = true;
            adapter.editMode = false;
            new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }

        // Runs for every menu item, so toggling edit mode redraws the rows at once.
        adapter.notifyDataSetChanged();



        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Ads are requested again on each resume unless they were removed. Any Throwable from the
        // ad library is logged and does not stop the list refresh below.
        if (!AppConfig.adsRemoved) {
            try {
                RequestParameters mRequestParameters = new RequestParameters.Builder()

                        .build();
                adAdapter.loadAds(AppConfig.nativeAdUnitId, mRequestParameters);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }

        // An empty list means nothing is loaded yet, or there are no downloads, so a load runs.
        // Otherwise the visible rows are redrawn and the periodic refresh is restarted.
        if(items.size() == 0){
            new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();

            for (int i = first; i <= last; i++) {
                refreshItemView(i);
            }
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 20000);
        }

        super.onResume();
    }

    /**
     * Only removes ads once adsRemoved is set; otherwise it does nothing.
     */
    public void refreshAds() {
        if (AppConfig.adsRemoved) {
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

        // The host is cast to MainActivity, so any other host throws ClassCastException here. The
        // host is told this is section 3.
        MainActivity parent = (MainActivity) activity;
        parent.onSectionAttached(3);
    }

    /**
     * Raw AsyncTask: the background step returns a sorted list of Manga, and the main thread shows
     * it.
     */
    private class LoadDownloadsTask extends AsyncTask {

        @Override
        protected void onPreExecute() {

        }

        protected ArrayList<Manga> loadDownloads(String... params) {
            ArrayList<Manga> mangaList = new ArrayList<>();

            try {
                ArrayList<String> downloads = AppConfig.getInstance(getActivity()).getList("DOWNLOAD");

                for (String title: downloads){
                    Manga manga = MangaRepository.getManga(title);

                    // A title with no repository entry, or with an empty url, still appears as a
                    // bare Manga that holds only the title.
                    if (manga == null || manga.url.isEmpty()){
                        manga = new Manga();
                        manga.title = title;
                    }

                    mangaList.add(manga);
                }

                SharedPreferences prefs = getContext().getSharedPreferences("MangaPolishInfo", Context.MODE_PRIVATE);
                // The default value 3 matches neither case, so the list keeps the order of the
                // saved download list.
                int sort = prefs.getInt("OTHER_SORT", 3);

                //Sort downloads

                switch (sort){
                    case 1: // by name
                        Collections.sort(mangaList, new Comparator<Manga>() {
                            @Override
                            public int compare(final Manga object1, final Manga object2) {
                                // String.compareTo is case-sensitive, so titles starting with
                                // uppercase letters sort before lowercase ones.
                                return object1.title.compareTo(object2.title);
                            }
                        });
                        break;
                    case 2: // by date, newest first
                        Collections.sort(mangaList, new Comparator<Manga>() {
                            // A date that fails to parse counts as this comparator's creation
                            // time, which places it among the newest.
                            private final Date now = new Date();

                            @Override
                            public int compare(final Manga object1, final Manga object2) {
                                // Parses day/month/two-digit year, then hour:minute, from
                                // lastUpdate.
                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy, HH:mm");
                                Date date1;
                                Date date2;
                                try {
                                    date1 = sdf.parse(object1.lastUpdate);
                                } catch (ParseException e) {
                                    date1 = now;
                                    e.printStackTrace();
                                }

                                try {
                                    date2 = sdf.parse(object2.lastUpdate);
                                } catch (ParseException e) {
                                    date2 = now;
                                    e.printStackTrace();
                                }

                                // Comparing date2 with date1 reverses the natural order, which
                                // puts the newest first.
                                return date2.compareTo(date1);
                            }
                        });
                        break;
                }
            }catch (Exception ex){
                // Any error is logged, and the list built so far is still returned.
                ex.printStackTrace();
            }

            return mangaList;
        }

        @SuppressWarnings("unchecked")
        protected void showDownloads(ArrayList<Manga> downloads) {
            items.clear();
            items.addAll(downloads);
            adapter.notifyDataSetChanged();

            // Started only while resumed, since onPause is what removes it.
            if (isResumed())
                handler.postDelayed(refreshTask, 20000);

            // The footer is removed on the first completed load; later loads find no footer and
            // skip this.
            if(listView.getFooterViewsCount() > 0){
                listView.removeFooterView(footerView);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Object doInBackground(Object[] params) {
            // The cast works because executeOnExecutor was given a String[], which becomes the
            // params array.
            return loadDownloads((String[])params);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object result) {
            showDownloads((ArrayList<Manga>) result);
        }
    }
}
