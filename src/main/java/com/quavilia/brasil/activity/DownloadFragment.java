/*
 * Shows the user's downloaded manga in a list with native ads mixed in, and lets the user delete
 * downloads. A background task reads the stored "DOWNLOAD" title list and turns each title into a
 * repository Manga, or a bare one carrying only its title. It can then sort them. Back on the UI
 * thread it swaps them into the list the adapter was built on and drops the loading footer. While
 * the fragment is resumed, a handler redraws the rows every 20 seconds, and onPause cancels that
 * loop.
 */
package com.quavilia.brasil.activity;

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

import com.quavilia.brasil.adapter.MangaAdapter;
import com.quavilia.brasil.common.Manga;
import com.quavilia.brasil.common.MangaRepository;
import com.quavilia.brasil.common.MangaUtils;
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

public class DownloadFragment extends Fragment {
    public static DownloadFragment newInstance() {
        DownloadFragment fragment = new DownloadFragment();

        return fragment;
    }

    private ArrayList<Manga> mangas;
    private ListView listView;
    private MangaAdapter adapter;
    private MoPubAdAdapter adAdapter;

    private View footerView;


    /**
     * Each call to refreshData, each onResume with an empty list, and each OK action starts a new
     * instance on the thread pool. Several can run at once, and since every result replaces the
     * whole list, the last one to finish decides what is shown.
     */
    private class LoadDownloadsTask extends AsyncTask<String , Void, ArrayList<Manga>> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<Manga> doInBackground(String... params) {
            ArrayList<Manga> downloads = new ArrayList<>();

            try {
                // Titles come back in stored order, and that is the order the list keeps when the
                // sort preference is neither 1 nor 2.
                ArrayList<String> titles = MangaUtils.getInstance(getActivity()).getStringList("DOWNLOAD");

                for (String t:titles) {
                    Manga existing = MangaRepository.getManga(t);
                    if (existing != null) {
                        // Rebuild the mangahost URL from the title slug
                        if (!existing.url.startsWith("http://mangahost.net")) {
                            // Lowercase, drop everything but hyphens, spaces, word characters and
                            // digits, then turn spaces into hyphens. Two passes of "--" are needed
                            // because one non-overlapping pass leaves runs behind. For example, "A
                            // - B" becomes "a---b", then "a--b", then "a-b", and "One Piece: 2"
                            // becomes "one-piece-2".
                            String slug = t.toLowerCase().replaceAll("[^- \\w\\d]+", "").replaceAll(" ", "-").replaceAll("--", "-").replaceAll("--", "-");
                            // originalSlugs and correctedSlugs are used as parallel lists: a slug
                            // found at position i in the first is swapped for the entry at
                            // position i in the second.
                            if (MangaUtils.originalSlugs.contains(slug))
                                slug = MangaUtils.correctedSlugs.get(MangaUtils.originalSlugs.indexOf(slug));
                            // The rebuilt URL is written onto the repository's Manga object; this
                            // task never saves it.
                            existing.url = String.format(Locale.getDefault(), "http://mangahost.net/manga/%s", slug);
                        }
                        downloads.add(existing);
                    } else {
                        // Titles the repository doesn't know still get a row, backed by a Manga
                        // with only its title set.
                        Manga manga = new Manga();
                        manga.title = t;
                        downloads.add(manga);
                    }
                }
                // The sort choice comes from a private preference. 1 sorts by title and 2 by date.
                // The default 3 matches no case, so stored order is kept.
                switch (getContext().getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE).getInt("OTHER_SORT", 3)) {
                    case 1:
                        Collections.sort(downloads, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareTitles((Manga) o1, (Manga) o2);
                            }

                            public int compareTitles(Manga f1, Manga f2) {
                                // String.compareTo is case-sensitive, so "Zeta" sorts before
                                // "alpha".
                                return f1.title.compareTo(f2.title);
                            }
                        });
                        break;
                    case 2:
                        Collections.sort(downloads, new Comparator() {
                            // Fixed once per sort, so every unparseable date compares equal to
                            // every other one during that sort.
                            final Date now = new Date();
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareDates((Manga) o1, (Manga) o2);
                            }

                            // Dates are parsed as "MMM dd, yyyy" (e.g. "Mar 05, 2017") with month
                            // names in the default locale. Comparing f2 to f1 puts the newest
                            // first. A date that fails to parse counts as the moment of the sort,
                            // so it lands ahead of any past date.
                            public int compareDates(Manga f1, Manga f2) {
                                SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy");
                                Date f1d, f2d;
                                try {
                                    f1d = format.parse(f1.date);
                                } catch (ParseException e) {
                                    f1d = now;
                                    e.printStackTrace();
                                }
                                try {
                                    f2d = format.parse(f2.date);
                                } catch (ParseException e) {
                                    f2d = now;
                                    e.printStackTrace();
                                }
                                return (f2d.compareTo(f1d));
                            }
                        });
                        break;
                    default:
                }
            }
            catch (Exception e){
                // A failure while building or sorting is logged, and the titles gathered up to
                // that point are still returned and shown.
                e.printStackTrace();
            }

            return downloads;
        }

        @Override
        protected void onPostExecute(ArrayList<Manga> manga) {
            showResults(manga);
        }

        /**
         * Runs on the UI thread. It fills the same list object that was handed to the adapter in
         * onCreateView instead of assigning a new one, so that reference stays the one holding the
         * data.
         */
        protected void showResults(ArrayList<Manga> manga) {
            mangas.clear();
            mangas.addAll(manga);
            adapter.notifyDataSetChanged();
            // Starting the timer only when resumed stops a task that finishes after onPause from
            // restarting the redraw loop onPause cancelled.
            if (isResumed())
                handler.postDelayed(refreshRunnable, 20000);
            // The footer only exists until the first load completes; later loads find no footer
            // and skip this.
            if (listView.getFooterViewsCount() > 0)
                listView.removeFooterView(footerView);
        }
    }

    private Handler handler = new Handler();
    /**
     * Forces all rows to rebind every 20 seconds while the fragment is resumed.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Dropping any pending copy first keeps a single chain of posts alive, even though
            // onResume and showResults also post this runnable.
            handler.removeCallbacks(refreshRunnable);
            adapter.notifyDataSetChanged();
            handler.postDelayed(refreshRunnable, 20000);
        }
    };

    /**
     * The index is a position in the list's adapter, which is the ad adapter, so it counts ad rows
     * too.
     */
    public void refreshItemView(int index) {
        //Gets the first and last visible items
        int lastVisiblePosition = listView.getLastVisiblePosition();
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        //Checks whether it is inside the visible screen
        if (index <= lastVisiblePosition && index >= firstVisiblePosition) {
            //Gets the visual element at the exact index position
            View view = listView.getChildAt(index - firstVisiblePosition);
            // Passing the existing row as the convert view lets the adapter rebind that row in
            // place; the returned view is ignored because it is already on screen.
            listView.getAdapter().getView(index, view, listView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_download, container, false);
        setHasOptionsMenu(true);
        listView = (ListView) rootView.findViewById(R.id.mangaList);

        mangas = new ArrayList<>();
        // Shown at the bottom as a loading indicator until the first load finishes.
        footerView = inflater.inflate(R.layout.loading, null, false);
        adapter = new MangaAdapter(getActivity(), mangas, -1);
        adapter.editMode = false;

        // The footer is added before setAdapter, which older ListView versions require.
        listView.addFooterView(footerView);

        final MoPubStaticNativeAdRenderer renderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder
                        .Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build()
        );

        // Ad positions come from the ad server's configuration rather than fixed indexes.
        final MoPubNativeAdPositioning.MoPubServerPositioning adPositioning =
                MoPubNativeAdPositioning.serverPositioning();

        // The ad adapter wraps the manga adapter and is what the list displays, so list positions
        // include ad rows.
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, adPositioning);
        adAdapter.registerAdRenderer(renderer);

        listView.setAdapter(adAdapter);
        return rootView;
    }

    /**
     * Lets code outside the fragment reload the list from storage.
     */
    public void refreshData() {
        new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_edit){
            adapter.editMode = true;
        }

        if (id == R.id.action_cancel){
            adapter.editMode = false;
        }

        // For each selected title, remove the download record, reset the repository entry's
        // download state, and empty its folder. The stored title list is written once after the
        // loop.
        if (id == R.id.action_ok){
            ArrayList<String> downloadList = MangaUtils.getInstance(getActivity()).getStringList("DOWNLOAD");
            for(String title:adapter.selectedItems){
                MangaUtils.removeDownload(title);
                Manga manga = MangaRepository.getManga(title);
                if (manga != null) {
                    manga.downloaded = false;
                    // Clears each chapter's page counts and files so the manga no longer reports
                    // any downloaded pages.
                    for (Manga.Chapter chapter : manga.chapters) {
                        chapter.downloadedPages = 0;
                        chapter.totalPages = 0;
                        chapter.pageFiles.clear();
                    }
                    manga.downloadStatus = "";
                    MangaRepository.saveManga(manga);
                }
                // The path is built from the download root and the title, then stripped of
                // everything outside word characters, the two listed letter ranges, digits,
                // underscore, slash, dot and hyphen.
                String dir = (MangaUtils.downloadPath + "/" + title).replaceAll("[^\\w\u0430-\u044f\u0410-\u042f0-9_/.-]+", "");
                File folder = new File(dir);
                try {
                    // cleanDirectory deletes the folder's contents but keeps the folder. If it
                    // throws, for instance on a missing folder, the error is only logged and the
                    // title is still dropped from the list.
                    org.apache.commons.io.FileUtils.cleanDirectory(folder);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                downloadList.remove(title);
            }

            MangaUtils.getInstance(getActivity()).putStringList("DOWNLOAD", downloadList);
            // Raises the shared flag telling other parts of the app that stored lists have
            // changed.
            MangaUtils.dataChanged = true;
            adapter.editMode = false;
            new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Reached for every menu item, so a change of edit mode is redrawn even when nothing is
        // deleted.
        adapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume(){
        // Any Throwable from the ad library is caught, so ad failures never stop the list from
        // loading.
        if (!MangaUtils.adsRemoved) {
            try {
                final RequestParameters requestParameters = new RequestParameters.Builder()
                        .build();
                adAdapter.loadAds(MangaUtils.nativeAdUnitId, requestParameters);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // An empty list, including the case where the user simply has no downloads, triggers a
        // fresh load on every resume; otherwise only the visible rows are rebound and the
        // 20-second loop restarts.
        if (mangas.size() == 0)
            new LoadDownloadsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else {
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();

            for (int i=first; i<=last; i++){
                refreshItemView(i);
            }
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 20000);
        }
        super.onResume();
    }

    /**
     * Only acts once ads have been turned off; it removes ads already placed and redraws the list.
     */
    public void resetAds(){
        if (MangaUtils.adsRemoved) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        // Stops the redraw loop so nothing touches the list while the fragment is paused.
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onAttach(Activity activity) {
        // Reports section 3 to the host. The cast means the fragment can only be attached to a
        // MainActivity.
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(3);
    }
}
