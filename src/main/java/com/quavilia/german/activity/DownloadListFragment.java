/*
 * Shows the downloaded manga in a list with native ads mixed in, and lets the user select entries
 * and delete their downloads. The titles come from the string list stored under "DOWNLOAD".
 * LoadDownloadsTask turns them into MangaInfo objects off the UI thread, sorts them by a saved
 * preference and hands them to showDownloads, which refills the mangas list behind the
 * DownloadAdapter. While the fragment is resumed, refreshTask redraws the list every 20 seconds so
 * download progress stays current. The edit and cancel menu actions toggle the adapter's
 * selectionMode. The ok action cancels, resets and removes each selected title, then reloads.
 */
package com.quavilia.german.activity;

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

import com.quavilia.german.adapter.DownloadAdapter;
import com.quavilia.german.common.AppStorage;
import com.quavilia.german.common.MangaInfo;
import com.quavilia.german.common.MangaStorage;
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

public class DownloadListFragment extends Fragment {

    private ListView listView;
    private ArrayList<MangaInfo> mangas;
    private DownloadAdapter adapter;
    private View footerView;
    private Handler handler = new Handler();

    private MoPubAdAdapter adAdapter;

    /**
     * Redraws the list and schedules itself again in 20 seconds; removing pending copies first
     * keeps at most one in the queue.
     */
    private Runnable refreshTask =new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(refreshTask);
            adapter.notifyDataSetChanged();
            handler.postDelayed(refreshTask, 20000);
        }
    };

    public static DownloadListFragment newInstance() {
        DownloadListFragment fragment = new DownloadListFragment();
        return fragment;
    }

    public DownloadListFragment() {
        // Required empty public constructor
    }

    /**
     * Rebinds one row in place by passing its existing child view to getView. Positions count
     * every row of the list's adapter, including ad rows. Rows outside the visible range are
     * skipped because they have no child view. Example: first visible position 10 and position 12
     * update child 2.
     */
    public void refreshItem(final int itemPosition) {
        if (itemPosition > listView.getLastVisiblePosition() || itemPosition < listView.getFirstVisiblePosition()) {
            return;
        }

        final int visiblePosition = itemPosition - listView.getFirstVisiblePosition();
        final View elementView = listView.getChildAt(visiblePosition);
        listView.getAdapter().getView(itemPosition, elementView, listView);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, Bundle savedInstance) {
        final View container = inflater.inflate(R.layout.fragment_download, parent, false);

        // Lets this fragment handle the edit, cancel and ok menu actions.
        setHasOptionsMenu(true);

        listView = (ListView) container.findViewById(R.id.mangaList);
        mangas = new ArrayList<>();
        // Loading footer shown until the first load finishes; showDownloads removes it.
        footerView = inflater.inflate(R.layout.loading, null, false);

        adapter = new DownloadAdapter(getActivity(), mangas, -1);
        adapter.selectionMode = false;
        listView.addFooterView(footerView);

        // Advertisement
        final MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item).titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());

        final MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();
        // Wraps the download adapter and inserts ads at positions chosen by the ad server; the
        // list view gets the wrapper, not the inner adapter.
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);

        listView.setAdapter(adAdapter);

        return container;
    }

    public void refreshData() {
        new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_edit) {
            // Each id is checked separately; notifyDataSetChanged at the end redraws the rows for
            // the new selectionMode.
            adapter.selectionMode = true;
        }

        if (id == R.id.action_cancel) {
            adapter.selectionMode = false;
        }

        if (id == R.id.action_ok) {
            // Read once, shrunk in the loop and written back after it, so storage is updated a
            // single time.
            ArrayList<String> downloads = com.quavilia.german.common.AppStorage.getInstance(getActivity()).getStringList("DOWNLOAD");

            for(final String mangaTitle : adapter.selectedTitles) {
                AppStorage.cancelDownload(mangaTitle);

                MangaInfo manga = MangaStorage.loadManga(mangaTitle);

                // Stored details stay, but download state is wiped: each chapter's page counts go
                // to 0, its page list is emptied and the size text is cleared.
                if(manga != null) {
                    manga.downloading = false;
                    for(MangaInfo.ChapterInfo ci : manga.chapters) {
                        ci.downloadedPages = 0;
                        ci.totalPages = 0;
                        ci.pages.clear();
                    }
                    manga.storageSize = "";
                    MangaStorage.saveManga(manga);
                }

                String folderPath = com.quavilia.german.common.AppStorage.storePath + "/" + mangaTitle;

                // Removes every run of characters that are not word characters, Cyrillic letters,
                // digits, underscore, slash, dot or hyphen from the whole path, e.g. a title "One
                // Piece!" gives the folder name "OnePiece".
                folderPath = folderPath.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");

                File dir = new File(folderPath);

                try {
                    // Deletes the folder's contents but keeps the folder itself; a missing folder
                    // or an I/O error is printed, and the loop goes on with the next title.
                    org.apache.commons.io.FileUtils.cleanDirectory(dir);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                downloads.remove(mangaTitle);
            }

            AppStorage.getInstance(getActivity()).putStringList("DOWNLOAD", downloads);

            // Raised so that code reading AppStorage.listsChanged sees the stored lists changed.
            AppStorage.listsChanged = true;

            adapter.selectionMode = false;

            // Rebuilds the list from the updated storage.
            new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        adapter.notifyDataSetChanged();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Ads are requested on each resume unless removed; any error is printed and ignored, so
        // the list still works.
        if(!AppStorage.adsRemoved) {
            try {
                final RequestParameters requestParameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppStorage.adUnitId, requestParameters);
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }
        }

        // An empty list means nothing has been loaded yet, or there are no downloads, so a load
        // starts; otherwise the visible rows are redrawn and the 20-second timer restarts.
        if(mangas.size() == 0){
            new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            int i = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();

            for (; i <= last; ++i) {
                refreshItem(i);
            }
            // Removing first avoids two queued copies of the task.
            handler.removeCallbacks(refreshTask);
            handler.postDelayed(refreshTask, 20000);
        }

        super.onResume();
    }

    public void clearAds() {
        // Acts only once ads were removed, dropping the ads already placed in the list.
        if(AppStorage.adsRemoved) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops periodic redraws while the fragment is not resumed.
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be MainActivity; any other activity makes the cast throw
        // ClassCastException.
        super.onAttach(activity);
        ((MainActivity) activity).setSectionTitle(3);
    }

    /**
     * Loads and sorts the stored downloads on a worker thread and shows them on the UI thread.
     */
    private class LoadDownloadsTask extends AsyncTask<String, Void, ArrayList<MangaInfo>> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ArrayList<MangaInfo> doInBackground(String... args) {
            return loadDownloads(args);
        }

        @Override
        protected void onPostExecute(ArrayList<MangaInfo> results) {
            showDownloads(results);
        }

        protected ArrayList<MangaInfo> loadDownloads(String... args) {
            ArrayList<MangaInfo> newMangas = new ArrayList<>();

            try {
                // A failure anywhere below is printed and returns the entries gathered so far,
                // possibly unsorted.
                ArrayList<String> downloads = com.quavilia.german.common.AppStorage.getInstance(getActivity()).getStringList("DOWNLOAD");

                for(String downloadedManga : downloads) {
                    MangaInfo m = MangaStorage.loadManga(downloadedManga);

                    // An entry counts as fully stored only when it loads and has a non-empty url.
                    if(m != null && !m.url.isEmpty())
                        newMangas.add(m);
                    else {
                        // No stored details: list the entry by its title only
                        m = new MangaInfo();
                        m.title = downloadedManga;
                        newMangas.add(m);
                    }
                }

                SharedPreferences sharedPref = getContext().getSharedPreferences("MangaDeutschInfo", Context.MODE_PRIVATE);
                // A missing preference gives 3, which matches neither case.
                int sortIndex = sharedPref.getInt("OTHER_SORT", 3);

                // 1: by title, 2: by date (newest first), otherwise stored order
                switch (sortIndex) {
                    case 1:
                    {
                        Collections.sort(newMangas, new Comparator() {
                            public int compare(Object o1, Object o2) {
                                MangaInfo p1 = (MangaInfo) o1;
                                MangaInfo p2 = (MangaInfo) o2;

                                return compareByName(p1, p2);
                            }

                            public int compareByName(MangaInfo o1, MangaInfo o2) {
                                // String.compareTo is case-sensitive, so uppercase initials sort
                                // before lowercase ones, e.g. "Zeta" before "alpha".
                                return o1.title.compareTo(o2.title);
                            }
                        });
                    }
                    break;
                    case 2:
                    {
                        Collections.sort(newMangas, new Comparator() {
                            // Fixed once per sort. Dates that fail to parse use it, so they sort
                            // as newest.
                            final Date now = new Date();

                            public int compare(final Object o1, final Object o2) {
                                final MangaInfo p1 = (MangaInfo) o1;
                                final MangaInfo p2 = (MangaInfo) o2;

                                return compareByDate(p1, p2);
                            }

                            public int compareByDate(final MangaInfo o1, final MangaInfo o2) {
                                // Abbreviated month name, two-digit day, comma and four-digit
                                // year, read in the device's default locale.
                                SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy");

                                Date date1 = null;
                                try {
                                    date1 = format.parse(o1.updated);
                                } catch (ParseException e) {
                                    date1 = now;
                                    e.printStackTrace();
                                }

                                Date date2 = null;
                                try {
                                    date2 = format.parse(o2.updated);
                                } catch (ParseException e) {
                                    date2 = now;
                                    e.printStackTrace();
                                }

                                // Arguments reversed so that later dates come first.
                                return date2.compareTo(date1);
                            }
                        });
                    }
                    break;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return newMangas;
        }

        protected void showDownloads(ArrayList<MangaInfo> results) {
            // Contents replaced in place; the mangas field is not reassigned after onCreateView.
            mangas.clear();

            mangas.addAll(results);

            adapter.notifyDataSetChanged();

            // Starts the timer only while resumed; otherwise onResume starts it later.
            if (isResumed())
                handler.postDelayed(refreshTask, 20000);

            // Removes the loading footer after the first completed load; later loads find it
            // already gone.
            if(listView.getFooterViewsCount() > 0)
                listView.removeFooterView(footerView);
        }
    }
}
