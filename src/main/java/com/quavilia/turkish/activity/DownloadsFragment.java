/*
 * Lists the manga recorded as downloads, lets the user delete a selection of them, and keeps the
 * visible rows refreshed while the fragment is on screen. LoadDownloadsTask reads the stored
 * download names off the main thread, builds Manga records, sorts them by the saved preference and
 * hands them to showDownloads, which refills the downloads list given to DownloadAdapter. That
 * adapter is wrapped in a MoPubAdAdapter so native ads are mixed into the ListView. onCreateView
 * must run before onResume, refreshData or the menu handler, since they all use the list view and
 * adapters it creates.
 */
package com.quavilia.turkish.activity;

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
import com.quavilia.turkish.adapter.DownloadAdapter;
import com.quavilia.turkish.common.AppSettings;
import com.quavilia.turkish.common.Manga;
import com.quavilia.turkish.common.MangaStorage;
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

    private ArrayList<Manga> downloads;
    private DownloadAdapter adapter;
    private ListView listView;
    private View footerView;
    private MoPubAdAdapter adAdapter;
    private Handler handler = new Handler();

    /**
     * Redraws all rows every 20 seconds (20 * 1000 ms) while the fragment is resumed. It removes
     * itself first so at most one copy is queued, and onPause removes it so it stops rescheduling
     * itself.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(refreshRunnable);
            adapter.notifyDataSetChanged();
            handler.postDelayed(refreshRunnable, 20 * 1000);
        }
    };

    public static DownloadsFragment newInstance() {
        return new DownloadsFragment();
    }

    /**
     * Rebinds one row in place by passing its current child view back to getView as the view to
     * reuse. Positions are ListView positions, so they count ad rows too: with rows 5 to 9
     * visible, index 7 maps to child 2, and positions off screen are skipped.
     */
    public void refreshItemView(int index) {
        if( (index <= listView.getLastVisiblePosition()) && (index >= listView.getFirstVisiblePosition() ) ){
            View v = listView.getChildAt(index - listView.getFirstVisiblePosition());
            listView.getAdapter().getView(index, v, listView);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_download, container, false);

        setHasOptionsMenu(true);
        listView = (ListView) view.findViewById(R.id.mangaList);

        downloads = new ArrayList<Manga>();
        // The loading footer stays under the list until the first load finishes and showDownloads
        // removes it.
        footerView = inflater.inflate(R.layout.loading, null, false);
        adapter = new DownloadAdapter(getActivity(), downloads, -1);
        adapter.selectionMode = false;

        listView.addFooterView(footerView);

        // Create a view binder for the layout
        MoPubStaticNativeAdRenderer myRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build()
        );

        MoPubNativeAdPositioning.MoPubServerPositioning adPositioning =
                MoPubNativeAdPositioning
                        .serverPositioning();

        // The ad adapter wraps the downloads adapter and is the one set on the list, so list
        // positions include ad slots.
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPositioning);
        // Register renderer
        adAdapter.registerAdRenderer(myRenderer);
        listView.setAdapter(adAdapter);

        return view;
    }

    public void refreshData() {
        new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        int id = item.getItemId();

        // Edit and cancel only switch selection mode; the notify at the end redraws the rows in
        // the new mode.
        if(id == R.id.action_edit ) {
            adapter.selectionMode = true;
        }
        if(id == R.id.action_cancel ) {
            adapter.selectionMode = false;
        }

        // Confirming deletes every selected download. The stored name list is edited in memory and
        // written back once, after the loop.
        if(id == R.id.action_ok) {
            // delete downloads

            ArrayList<String> list = AppSettings.database(getActivity()).getStringList("DOWNLOAD");

            for(String name : adapter.selectedNames) {
                AppSettings.cancelDownload(name);
                // A stored record, if there is one, is reset to the not-downloaded state: chapter
                // page counts are zeroed, page lists emptied and the last read chapter cleared
                // before it is saved.
                Manga m = MangaStorage.load(name);
                if( m != null ) {
                    m.downloaded = false;
                    for(Manga.ChapterInfo info : m.chapters) {
                        info.downloadedCount = 0;
                        info.totalPages = 0;
                        info.pages.clear();
                    }
                    m.lastReadChapter = "";
                    MangaStorage.save(m);
                }
                // The folder path is the download root plus the name, with every run of characters
                // outside the allowed class removed (word characters, the two listed letter
                // ranges, digits, _, /, . and -).
                String path = (AppSettings.downloadPath + "/" + name).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File file = new File(path);
                try {
                    // cleanDirectory empties the folder but leaves it in place. Any failure, such
                    // as a missing folder, is printed and the loop moves on to the next name.
                    org.apache.commons.io.FileUtils.cleanDirectory(file);
                } catch( Exception e ) {
                    e.printStackTrace();
                }
                list.remove(name);
            }

            AppSettings.database(getActivity()).putStringList("DOWNLOAD", list);
            // Flags to other screens that the download set changed, then reloads this list.
            AppSettings.downloadsChanged = true;
            adapter.selectionMode = false;
            new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        adapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {

        // Ad loading errors of any kind are caught so they cannot stop the fragment from resuming.
        if( !AppSettings.adsRemoved ) {
            try {
                final RequestParameters requestParameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppSettings.nativeAdUnitId, requestParameters);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // An empty list triggers a fresh load, so a screen with no downloads reloads on every
        // resume. Otherwise the visible rows are rebound and the 20-second refresh is restarted.
        if( downloads.size() == 0 ) {
            new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            int minIndex = listView.getFirstVisiblePosition();
            int maxIndex = listView.getLastVisiblePosition();

            for(int i = minIndex; i <= maxIndex; i++) {
                refreshItemView(i);
            }
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 20 * 1000);
        }
        super.onResume();
    }

    /**
     * Acts only after ads were removed: it clears the placed ads and redraws so the ad rows
     * disappear.
     */
    public void refreshAds() {
        if( AppSettings.adsRemoved ) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause () {
        super.onPause();

        // unregister the  refresh handler
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity)activity).onSectionAttached(3);
    }

    private class LoadDownloadsTask extends AsyncTask<String, Void, ArrayList<Manga> > {

        protected void onPreExecute() {
        }

        protected ArrayList<Manga> doInBackground(String... arr) {
            return loadDownloads(arr);
        }

        protected void onPostExecute(ArrayList<Manga> result) {
            showDownloads(result);
        }

        /**
         * Each stored name becomes its saved Manga record when one exists with a non-empty url.
         * Otherwise it becomes a placeholder holding only the title, so every name still gets a
         * row.
         */
        protected ArrayList<Manga> loadDownloads(String... arr) {
            ArrayList<Manga> list = new ArrayList<>();

            try {
                ArrayList<String> set = AppSettings.database(getActivity()).getStringList("DOWNLOAD");
                for (String title : set) {

                    Manga manga = MangaStorage.load(title);

                    if( manga != null && !manga.url.isEmpty() ) {
                        list.add(manga);
                    } else {
                        manga = new Manga();
                        manga.title = title;
                        list.add(manga);
                    }
                }
                SharedPreferences pref = getContext().getSharedPreferences("MangaTurkishInfo",0);
                // Sort order comes from the OTHER_SORT preference: 1 sorts by title, 2 by update
                // date, and anything else, including the default 3, keeps the stored order.
                int sortType = pref.getInt("OTHER_SORT",3);
                switch( sortType ) {
                    case 1:
                        Collections.sort(list, new Comparator() {
                            @Override
                            public int compare(Object o, Object o2) {
                                return compareTitles((Manga)o, (Manga)o2);
                            }

                            public int compareTitles(Manga left, Manga right) {
                                // String.compareTo compares char values, so titles starting with
                                // uppercase ASCII letters sort ahead of lowercase ones.
                                return left.title.compareTo(right.title);
                            }
                        });
                        break;
                    case 2:
                        Collections.sort(list, new Comparator() {
                            // Fixed once per sort so every unparseable date maps to the same
                            // instant.
                            private final Date now = new Date();

                            @Override
                            public int compare(Object o, Object o2) {
                                return compareDates((Manga)o, (Manga)o2);
                            }

                            public int compareDates(Manga left, Manga right) {
                                // Dates are parsed with the pattern dd.MM.yyyy, HH:mm. One that
                                // fails to parse counts as now, so it sorts among the newest.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy, HH:mm");
                                Date leftDate = null;
                                Date rightDate = null;
                                try {
                                    leftDate = simpleDateFormat.parse(left.updateDate);
                                } catch (ParseException e) {
                                    leftDate = now;
                                    e.printStackTrace();
                                }
                                try {
                                    rightDate = simpleDateFormat.parse(right.updateDate);
                                } catch (ParseException e) {
                                    rightDate = now;
                                    e.printStackTrace();
                                }
                                // Comparing right to left gives descending order, newest first.
                                return rightDate.compareTo(leftDate);
                            }
                        });
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                // Any exception is printed and whatever was collected so far is returned, possibly
                // unsorted.
                e.printStackTrace();
            }
            return list;
        }

        protected void showDownloads(ArrayList<Manga> result) {
            // The list passed to the adapter is refilled in place rather than replaced.
            downloads.clear();
            downloads.addAll(result);
            adapter.notifyDataSetChanged();

            // register refresh handler 20 seconds later to refresh the list
            if (isResumed())
                handler.postDelayed(refreshRunnable, 20 * 1000);

            // The loading footer is removed after the first load; the count check keeps later
            // loads from removing it again.
            if( listView.getFooterViewsCount() > 0 ) {
                listView.removeFooterView(footerView);
            }
        }
    }
}
