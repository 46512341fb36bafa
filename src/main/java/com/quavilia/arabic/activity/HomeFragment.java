/*
 * Shows a paged catalogue of manga scraped from a web listing, with native ads mixed in and more
 * pages fetched as the user scrolls. onCreateView builds the listing URL from the stored sort
 * order and the optional tag filter, then starts MangaPageLoadTask for page 1. The scroll listener
 * starts the next page when the end of the list is reached. Each task downloads and parses one
 * page on a worker thread, and showPage appends the new items on the main thread. The fields page,
 * maxPage and loading are shared between the listener and the tasks, and the listener only starts
 * a request while loading is false.
 */
package com.quavilia.arabic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.quavilia.arabic.adapter.MangaListAdapter;
import com.quavilia.arabic.common.AppPrefs;
import com.quavilia.arabic.common.MangaItem;
import com.quavilia.manga_reader.R;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HomeFragment extends Fragment {
    private Activity activity;
    private ArrayList<MangaItem> mangas;
    private ListView mangaList;
    private View loadingFooter;
    private MangaListAdapter adapter;
    private MoPubAdAdapter adAdapter;
    /**
     * Number of the last page requested, starting at 1; showPage steps it back after a failed
     * fetch.
     */
    private int page = 1;
    /**
     * Highest page the scroll listener may request; the pagination links of each parsed page can
     * raise it.
     */
    private int maxPage = 1;
    /**
     * Listing URL without the page suffix; "page:N" is appended for each request.
     */
    private String url = "";

    /**
     * True while a page request is in flight, which keeps the scroll listener from starting
     * another.
     */
    private boolean loading;

    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fv = inflater.inflate(R.layout.fragment_home, container, false);
        // Reset on each view creation. maxPage starts at 5 until a parsed page reports more, and
        // loading is true so scrolling waits for the first page.
        page = 1;
        maxPage = 5;
        loading = true;

        // Falls back to the app-wide current activity when getActivity returns null.
        activity = getActivity();
        if(activity == null)
            activity = AppPrefs.currentActivity;

        mangaList = (ListView)fv.findViewById(R.id.mangaList);
        mangas = new ArrayList<>();

        ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout)
                fv.findViewById(R.id.tooltipRelativeLayout);

        adapter = new MangaListAdapter(activity, mangas, -1, toolTipRelativeLayout);

        loadingFooter = inflater.inflate(R.layout.loading, null, false);
        mangaList.addFooterView(loadingFooter);

        mangaList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
                // loading continuously
                if (((firstVisible + visibleCount) == totalCount) && !loading && maxPage > page){
                    loading = true;
                    page++;
                    // Locale.US keeps the page number in ASCII digits whatever the device locale.
                    String suffix = String.format(Locale.US, "page:%d", page);
                    MangaPageLoadTask loadTask = new MangaPageLoadTask();
                    loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url, suffix});
                }
            }
        });

        MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer =
                new MoPubStaticNativeAdRenderer(new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image).build());

        MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();

        adAdapter = new MoPubAdAdapter(activity, adapter, adPositioning);
        adAdapter.registerAdRenderer(moPubStaticNativeAdRenderer);

        mangaList.setAdapter(adAdapter);

        SharedPreferences preferences =
                activity.getSharedPreferences("MangaArabInfo", Context.MODE_PRIVATE);
        // Sort key stored under MANGA_SORT; without one, the fourth entry of
        // AppPrefs.mangaSortOptions is used.
        String sorting = preferences.getString("MANGA_SORT", AppPrefs.mangaSortOptions[3]);

        url = "http://www.manga.ae/manga/order:%s|";
        // With a tag filter the URL carries both a tag segment and an order segment; otherwise
        // only order. Each segment ends in "|", so "page:N" can be appended directly.
        if(!AppPrefs.tagFilter.isEmpty()) {
            url = String.format("http://www.manga.ae/manga/tag:%s|order:%s|", AppPrefs.tagFilter, sorting);
        } else {
            url = String.format(url, sorting);
        }

        String suffix = String.format(Locale.US, "page:%d", page);
        MangaPageLoadTask loadTask = new MangaPageLoadTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url, suffix});

        return fv;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Selects the navigation item only when no tag filter is active; the cast needs a
        // MainActivity host.
        if(AppPrefs.tagFilter.isEmpty())
            ((MainActivity) activity).selectNavigationItem(1);
    }

    public void refreshItemView(int item){
        if(item <= mangaList.getLastVisiblePosition()  &&  item >= mangaList.getFirstVisiblePosition() ){
            //Get the view for the item in question based on the index
            View view = mangaList.getChildAt(item - mangaList.getFirstVisiblePosition());
            //Call getview on our adapter with the position and the view
            mangaList.getAdapter().getView(item, view, mangaList);
        }
    }

    @Override
    public void onResume() {

        if(!AppPrefs.adsRemoved){
            try {
                RequestParameters requestParameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppPrefs.nativeAdUnitId, requestParameters);
            } catch (Throwable e){
                e.printStackTrace();
            }
        }

        // Rebuilds every visible row, so item state changed elsewhere shows on return.
        mangaList.invalidateViews();

        super.onResume();
    }

    public void clearNativeAds(){
        // The null check covers calls made before onCreateView has created the ad adapter.
        if(AppPrefs.adsRemoved && adAdapter != null){
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }


    private class MangaPageLoadTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            // Set again on the main thread before the worker starts.
            loading = true;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadPage((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showPage((List<MangaItem>) result);
        }

        /**
         * Runs on a worker thread, with params[0] as the listing URL and params[1] as the page
         * suffix. Any exception returns null, for example a network error, the 60-second timeout,
         * or a container missing an expected element. That lets showPage tell a failure apart from
         * an empty page.
         */
        protected List<MangaItem> loadPage(String... params) {
            List<MangaItem> result = new ArrayList<>();
            ArrayList<String> favorites =
                    AppPrefs.getInstance(activity).getList("FAVORITES");

            SharedPreferences pageUpdated = activity.getSharedPreferences("MangaDesc", Context.MODE_PRIVATE);

            try{

                String getUrl = params[0] + params[1];
                Document doc = Jsoup.connect(getUrl).timeout(60000).get();
                Element resultDiv = doc.body();

                // Pagination links can only raise maxPage, e.g. links 1, 2, 3 and 12 give 12; link
                // text that is not numeric is skipped.
                Element row = resultDiv.getElementsByClass("pagination").first();
                if (row != null){
                    Elements options = row.getElementsByTag("a");
                    for (Element opt : options){

                        String optStr = opt.text();
                        if(StringUtil.isNumeric(optStr)){
                            int optInt = Integer.parseInt(optStr);

                            if(maxPage < optInt){
                                maxPage = optInt;
                            }
                        }
                    }
                }
                Elements elements = resultDiv.getElementsByClass("mangacontainer");

                for (Element element : elements){
                    Element manga = element.getElementsByClass("manga").first();
                    Element image = element.getElementsByTag("img").first();
                    Element date = element.getElementsByClass("details").first();
                    // Status and genre come from the first and last "details" elements; if there
                    // is only one, both get the same text.
                    Element genre = element.getElementsByClass("details").last();

                    String name = manga.text().trim();
                    String url = manga.attr("href");
                    String coverUrl = image.attr("src");
                    String dateStr = date.text().trim();
                    String genreStr = genre.text().trim();

                    MangaItem item = new MangaItem();
                    item.name = name;
                    item.link = url;
                    item.coverUrl = coverUrl;
                    // getting chapter list
                    Set<String> chaptersList = pageUpdated.getStringSet(name, null);
                    if(chaptersList != null){
                        // TreeSet orders the names by character, so "10-x" comes before "9-y". The
                        // first two in that order are shown, each with its first digits-and-hyphen
                        // run removed, e.g. "12-abc" becomes "abc".
                        Object[] chaptersArray = new TreeSet<>(chaptersList).toArray();
                        item.firstChapter = chaptersArray[0].toString().replaceFirst("\\d+-","");
                        item.secondChapter = chaptersArray.length > 1
                                ? chaptersArray[1].toString().replaceFirst("\\d+-","") : "";
                    } else {
                        item.firstChapter = "";
                        item.secondChapter = "";
                    }
                    item.genre = genreStr;
                    item.status = dateStr;
                    // Marked as a favorite when its name appears in the stored FAVORITES list.
                    item.favorite = favorites.contains(name);

                    // Skips an item whose link is already in the shown list or earlier on this
                    // page, so overlapping pages do not add anything twice.
                    boolean duplicate = false;

                    for (MangaItem i : mangas){
                        if(i.link.contentEquals(item.link)){
                            duplicate = true;
                            break;
                        }
                    }

                    if(!duplicate){
                        for (MangaItem i : result){
                            if(i.link.contentEquals(item.link)){
                                duplicate = true;
                                break;
                            }
                        }

                        if(!duplicate){
                            result.add(item);
                        }
                    }
                }

            } catch (Exception ex){
                ex.printStackTrace();
                return null;
            }

            return result;
        }

        /**
         * Runs on the main thread with the worker's result.
         */
        protected void showPage(List<MangaItem> result) {
            if(result == null){
                // Fetch failed; keep the footer so this page can be requested again
                page--;
                loading = false;
                return;
            }
            // A page with no new items, whether none were found or all were duplicates, removes
            // the footer. The field is set to null so the footer is removed only once.
            if(result.isEmpty()){
                if(loadingFooter != null) {
                    mangaList.removeFooterView(loadingFooter);
                    loadingFooter = null;
                }
            } else {
                mangas.addAll(result);
                adapter.notifyDataSetChanged();

                // Keeps the first page scrolled to the top.
                if(page == 1){
                    mangaList.setSelection(0);
                }

            }

            // Cleared on success and on an empty page, so the scroll listener can request again.
            loading = false;

        }
    }
}
