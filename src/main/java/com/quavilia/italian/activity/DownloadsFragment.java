/*
 * Lists the manga saved in the stored "DOWNLOAD" title list, with the list adapter wrapped in a
 * MoPubAdAdapter that inserts native ads. LoadTask builds MangaItem objects on a background thread
 * and sorts them by the OTHER_SORT preference. Back on the UI thread, showDownloads copies them
 * into items, refreshes the adapter and drops the loading footer. While the fragment is resumed,
 * refreshTask redraws the rows every 20 seconds, and onPause cancels it. Through the options menu
 * the user enters edit mode; confirming it resets and empties each selected download, rewrites the
 * stored list and reloads.
 */
package com.quavilia.italian.activity;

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

import com.quavilia.italian.adapter.DownloadAdapter;
import com.quavilia.italian.common.AppConfig;
import com.quavilia.italian.common.MangaItem;
import com.quavilia.italian.common.MangaStore;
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

public class DownloadsFragment extends Fragment {

    /**
     * The same list instance is handed to DownloadAdapter, so it is always updated in place rather
     * than reassigned.
     */
    private ArrayList<MangaItem> items;
    private MoPubAdAdapter adAdapter;
    private DownloadAdapter adapter;
    private ListView listView;
    private View footerView;
    /**
     * Created along with the fragment on the main thread, so refreshTask runs on the UI thread.
     */
    private Handler handler = new Handler();
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Removes any queued copy first, so only one refresh is ever pending.
            handler.removeCallbacks(refreshTask);
            adapter.notifyDataSetChanged();
            // 20000 ms is a redraw every 20 seconds.
            handler.postDelayed(refreshTask, 20000);
        }
    };

    /**
     * Returns a new instance of this fragment.
     */
    public static DownloadsFragment newInstance() {
        return new DownloadsFragment();
    }

    /**
     * Rebinds a single row only if its position is on screen; with first visible position 5,
     * position 7 maps to child index 2.
     */
    public void refreshItemView(int item) {

        if (item <= listView.getLastVisiblePosition() && item >= listView.getFirstVisiblePosition()) {
            /* It's visible so update */
            View view = listView.getChildAt(item - listView.getFirstVisiblePosition());
            // Passing the existing row as convertView lets the adapter rebind its content in
            // place; the returned view is ignored.
            listView.getAdapter().getView(item, view, listView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_download, container, false);
        setHasOptionsMenu(true);
        listView = (ListView) rootView.findViewById(R.id.mangaList);
        // Starts empty, so the first onResume sees size 0 and starts a load.
        items = new ArrayList<>();
        // Loading footer, shown until the first LoadTask finishes.
        footerView = inflater.inflate(R.layout.loading, null, false);
        adapter = new DownloadAdapter(getActivity(), items, -1);
        adapter.editMode = false;
        // Added before setAdapter, which older Android versions require for footers.
        listView.addFooterView(footerView);

        MoPubStaticNativeAdRenderer renderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());
        MoPubNativeAdPositioning.MoPubServerPositioning adPositioning =
                MoPubNativeAdPositioning.serverPositioning();
        // The ad adapter wraps the downloads adapter, and ad positions come from MoPub server
        // positioning.
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPositioning);
        adAdapter.registerAdRenderer(renderer);

        listView.setAdapter(adAdapter);

        return rootView;
    }

    /**
     * Public entry point that reloads the list from the stored titles.
     */
    public void refreshData() {
        new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Edit and cancel only toggle the flag; the redraw happens at notifyDataSetChanged below.
        if (id == R.id.action_edit) {
            adapter.editMode = true;
        }
        if (id == R.id.action_cancel) {
            adapter.editMode = false;
        }
        if (id == R.id.action_ok) {
            // This local list of stored titles shadows the items field inside this block.
            ArrayList<String> items = AppConfig.getInstance(getActivity()).getList("DOWNLOAD");
            for (String title : adapter.selectedItems) {
                // For each selected title: the cache is cleared, the stored manga is reset to not
                // downloaded with zero pages, its folder is emptied and the title is removed from
                // the list.
                AppConfig.clearDownloadCache(title);
                MangaItem manga = MangaStore.getManga(title);
                if (manga != null) {
                    manga.downloaded = false;
                    for (MangaItem.ChapterInfo chapter : manga.chapters) {
                        chapter.downloadedPages = 0;
                        chapter.totalPages = 0;
                        chapter.pages.clear();
                    }
                    manga.folderSize = "";
                    MangaStore.saveManga(manga);
                }
                // Removes every run of characters outside the pattern's allowed set from the path
                // before building the File.
                String path = (AppConfig.storePath + "/" + title).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File dir = new File(path);
                try {
                    // cleanDirectory deletes the folder's contents but keeps the folder itself;
                    // any failure is logged and the loop moves on to the next title.
                    org.apache.commons.io.FileUtils.cleanDirectory(dir);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                items.remove(title);
            }
            // The stored list is written once, after all removals are done.
            AppConfig.getInstance(getActivity()).putList("DOWNLOAD", items);
            AppConfig.dataChanged = true;
            adapter.editMode = false;
            // Reloads from the list that was just saved, so deleted titles disappear from the
            // screen.
            new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }

        adapter.notifyDataSetChanged();

        // Always passes the item on to super and returns its result, even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {

        // Any error from ad loading, even a Throwable, is swallowed so the downloads list still
        // works.
        if (!AppConfig.adsRemoved) {
            try {
                RequestParameters requestParameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppConfig.nativeAdUnitId, requestParameters);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // An empty list triggers a load, which happens on first display or when there are no
        // downloads; otherwise the visible rows are redrawn and the timer is restarted.
        if (items.size() == 0) {
            new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            for (int i = listView.getFirstVisiblePosition(), last = listView.getLastVisiblePosition(); i <= last; i++) {
                refreshItemView(i);
            }
            // Removing first keeps the refresh timer from being scheduled twice.
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 20000);
        }
        super.onResume();
    }

    /**
     * Only clears ads once they are removed; it never loads them.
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
        // Stops the periodic redraw while the fragment is not in the foreground.
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).setCurrentSection(3);
    }

    /**
     * A raw AsyncTask; the empty String[] it is given is passed to loadDownloads but not used.
     */
    private class LoadTask extends AsyncTask {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The varargs array is the String[] passed to executeOnExecutor, so this cast
            // succeeds.
            return loadDownloads((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object value) {
            showDownloads((ArrayList<MangaItem>) value);
        }

        protected ArrayList<MangaItem> loadDownloads(String... params) {
            ArrayList<MangaItem> res = new ArrayList<>();
            try {
                // A stored manga with a non-empty url is used as it is; otherwise a placeholder
                // carrying only the title keeps the entry in the list.
                ArrayList<String> list = AppConfig.getInstance(getActivity()).getList("DOWNLOAD");
                for (String title : list) {
                    MangaItem manga = MangaStore.getManga(title);
                    if (manga != null && !manga.url.isEmpty()) {
                        res.add(manga);
                    }
                    else {
                        manga = new MangaItem();
                        manga.title = title;
                        res.add(manga);
                    }
                }

                // OTHER_SORT defaults to 3: 1 sorts by title, 2 puts the newest date first, and
                // any other value keeps the stored list order.
                SharedPreferences prefs = getContext().getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
                int other_sort = prefs.getInt("OTHER_SORT", 3);
                switch (other_sort) {
                    case 1:
                        Collections.sort(res, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareByTitle((MangaItem) o1, (MangaItem) o2);
                            }

                            public int compareByTitle(MangaItem tp1, MangaItem tp2) {
                                // String.compareTo is case-sensitive, so "Zeta" sorts before
                                // "alpha".
                                return tp1.title.compareTo(tp2.title);
                            }
                        });
                        break;
                    case 2:
                        Collections.sort(res, new Comparator() {
                            // Captured once per sort, so every item with a missing or unparsable
                            // date compares as the same instant.
                            final Date now = new Date();

                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareByDate((MangaItem) o1, (MangaItem) o2);
                            }

                            public int compareByDate(final MangaItem tp1, final MangaItem tp2) {

                                // The pattern is an abbreviated month, a two-digit day, a comma
                                // and a four-digit year, read in the device's default locale.
                                SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy");
                                Date date1, date2;
                                try {
                                    // A null or unparsable date becomes now, which puts such items
                                    // ahead of any earlier date in this newest-first order.
                                    date1 = tp1.date == null ? now : format.parse(tp1.date);
                                } catch (ParseException e) {
                                    date1 = now;
                                    e.printStackTrace();
                                }
                                try {
                                    date2 = tp2.date == null ? now : format.parse(tp2.date);
                                } catch (ParseException e) {
                                    date2 = now;
                                    e.printStackTrace();
                                }

                                // The arguments are reversed, so the newest date comes first.
                                return date2.compareTo(date1);
                            }
                        });
                        break;
                }

            } catch (Exception e) {
                // Any failure returns whatever was collected up to that point, possibly unsorted.
                e.printStackTrace();
            }
            return res;
        }

        /**
         * Runs on the UI thread through onPostExecute.
         */
        protected void showDownloads(ArrayList<MangaItem> results) {

            // Replaced in place because the adapter holds this same list.
            items.clear();
            items.addAll(results);
            adapter.notifyDataSetChanged();

            // Only schedules the refresh when resumed; otherwise onResume starts it later.
            if (isResumed())
                handler.postDelayed(refreshTask, 20000);

            // The footer is removed after the first load, and later loads find none to remove.
            if (listView.getFooterViewsCount() > 0) {
                listView.removeFooterView(footerView);
            }
        }
    }
}
