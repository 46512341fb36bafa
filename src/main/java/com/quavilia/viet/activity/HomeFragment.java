/*
 * Shows a paged manga listing fetched from a remote HTML endpoint, with native ads mixed in
 * through a MoPubAdAdapter around a MangaListAdapter. onCreateView builds a base URL from the
 * default endpoint or AppConfig.customUrl plus the saved sort order, then loads page 1. A scroll
 * listener asks for the next page when the bottom row shows, gated by the loading flag and
 * lastPage. MangaPageLoadTask parses each page with Jsoup into Manga objects, raising lastPage
 * from the pagination links and skipping urls already shown. showPage appends results, rolls the
 * page counter back on failure, and removes the loading footer once an empty page arrives.
 */
package com.quavilia.viet.activity;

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

import com.quavilia.manga_reader.R;
import com.quavilia.viet.adapter.MangaListAdapter;
import com.quavilia.viet.common.AppConfig;
import com.quavilia.viet.common.Manga;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HomeFragment extends Fragment {

    private ArrayList<Manga> items;
    private Activity activity;
    private MangaListAdapter mangaAdapter;
    private ListView listView;
    View loadingFooter;
    /**
     * currentPage is the last page requested; lastPage is the highest page number seen so far.
     * onCreateView resets both.
     */
    private int lastPage = 1, currentPage = 1;
    /**
     * Ends with "&p=" so fetchPage can append the page number directly.
     */
    private String baseUrl = "";
    private MoPubAdAdapter adAdapter;
    /**
     * True while a page request is in flight; set before the first load and in onPreExecute,
     * cleared in showPage. It stops the scroll listener from starting overlapping requests.
     */
    private boolean loading;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        currentPage = 1;
        // Starting at 5 lets scrolling request pages 2 to 5 before any pagination is parsed;
        // fetchPage only raises it, e.g. to 12 if a page link reads 12.
        lastPage = 5;
        loading = true;
        activity = getActivity();
        // Falls back to the activity held in AppConfig when the fragment is not yet attached.
        if(activity == null)
            activity = AppConfig.mainActivity;

        listView = (ListView)v.findViewById(R.id.mangaList);

        items = new ArrayList<Manga>();
        ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) v.findViewById(R.id.tooltipRelativeLayout);

        mangaAdapter = new MangaListAdapter(activity, items, -1, toolTipRelativeLayout);

        loadingFooter =  inflater.inflate(R.layout.loading, null, false);
        listView.addFooterView(loadingFooter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Load the next page once the last item comes into view.
                if(totalItemCount > 0)
                {
                    // Equals totalItemCount when the bottom row (footer and ad rows included) is
                    // visible, e.g. first 20 plus 8 visible with 28 rows in total.
                    final int lastItem = firstVisibleItem + visibleItemCount;
                    if(lastItem == totalItemCount)
                    {
                        // currentPage is advanced before the request, so showPage can step it back
                        // if the fetch fails.
                        if(!loading && lastPage > currentPage)
                        {
                            loading = true;
                            currentPage++;
                            // Later pages use the thread pool; the first load uses execute, the
                            // default serial executor.
                            new MangaPageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{baseUrl, String.valueOf(currentPage)});
                        }
                    }
                }
            }
        });

        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                    .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());

        MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();
        adAdapter = new MoPubAdAdapter(activity, mangaAdapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);

        // A non-empty customUrl replaces the whole base, search key included.
        baseUrl = "http://blogtruyen.com/ajax/Search/AjaxLoadListManga?key=tatca";
        if(!AppConfig.customUrl.isEmpty())
            baseUrl = AppConfig.customUrl;
        SharedPreferences sharedpreferences = activity.getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE);
        int sort = sharedpreferences.getInt("MANGA_SORT", 5);
        // For example, sort value 5 appends "&orderBy=5&p=", and fetchPage later adds the page
        // number such as "1".
        baseUrl += String.format("&orderBy=%d&p=", sort);
        new MangaPageLoadTask().execute(new String[]{baseUrl, String.valueOf(currentPage)});

        return v;
    }

    /**
     * Rebinds one visible row in place through the ListView's adapter; pos is a list position
     * including ad rows, and off-screen positions are ignored.
     */
    public void refreshItem(int pos) {
        if (pos <= listView.getLastVisiblePosition() && pos >= listView.getFirstVisiblePosition()) {
            // Get the view that we need through its position in adapter.
            View view = listView.getChildAt(pos - listView.getFirstVisiblePosition());
            listView.getAdapter().getView(pos, view, listView);
        }
    }

    @Override
    public void onResume() {
        //Check ads
        if (!AppConfig.adsRemoved) {
            try {
                RequestParameters mRequestParameters = new RequestParameters.Builder().build();
                // Any Throwable from the ad request is caught so resume continues.
                adAdapter.loadAds(AppConfig.adUnitId, mRequestParameters);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // Redraws every visible row, for example to show favorite flags changed on another screen.
        listView.invalidateViews();
        super.onResume();
    }

    public void resetAds() {
        // The null check covers a call made before onCreateView has created the ad adapter.
        if (AppConfig.adsRemoved && adAdapter != null) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast and selection of tab 1 happen only without a custom URL; with one, the host
        // need not be MainActivity.
        if(AppConfig.customUrl.isEmpty()) {
            MainActivity ac = (MainActivity) activity;
            ac.selectTab(1);
        }
    }

    private class MangaPageLoadTask extends AsyncTask
    {
        @Override
        protected void onPreExecute() {
            loading = true;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPage((String[])params);
        }

        @Override
        protected void onPostExecute(Object ob)
        {
            showPage((List<Manga>)ob);
        }

        /**
         * par[0] is the base URL and par[1] the page number; they are joined into one request with
         * a 60-second timeout. Any exception, including a missing element, discards the whole page
         * and returns null.
         */
        protected List<Manga> fetchPage(String... par){
            List<Manga> items = new ArrayList<>();

            // Read once per page to set each entry's favorite flag by exact title match.
            List<String> favorites = AppConfig.getInstance(activity).getStringList("FAVORITES");

            try {
                Document doc = Jsoup.connect(par[0] + par[1]).timeout(60000).get();
                Element body = doc.body();
                Element pagination = body.getElementsByClass("paging").first();
                if(pagination != null) {
                    // Every "page" element whose text is numeric may raise lastPage; labels that
                    // are not numbers are skipped.
                    for (Element tmp : pagination.getElementsByClass("page")) {
                        String txt = tmp.text();
                        if (StringUtil.isNumeric(txt)) {
                            int value = Integer.parseInt(txt);
                            if (lastPage < value)
                                lastPage = value;
                        }
                    }
                }

                Elements list = body.getElementsByClass("list").first().children();
                // The first child of the list container is dropped; only later children with tag p
                // are parsed as entries.
                list.remove(0);

                for (Element singleItem : list) {
                    if (singleItem.tagName().toLowerCase().equals("p")) {
                        // The first span's data-tiptip attribute names the id of a tooltip element
                        // elsewhere in the body, which supplies the description and the cover
                        // image.
                        Element tooltip = body.getElementById(singleItem.getElementsByTag("span").first().attr("data-tiptip"));
                        Element tooltip_content = tooltip.getElementsByTag("img").first();
                        Element left = singleItem.getElementsByTag("span").first();
                        Element link = left.getElementsByTag("a").first();
                        Element chapter = singleItem.getElementsByTag("span").get(1);
                        Element availability = singleItem.getElementsByTag("span").get(2);
                        String title = link.text();
                        String url = "http://blogtruyen.com/" + link.attr("href");
                        // The title is quoted so regex characters in it match literally; only its
                        // first occurrence is removed from the tooltip text.
                        String description = tooltip.text().replaceFirst(java.util.regex.Pattern.quote(title), "").trim();
                        String chap = getString(R.string.chapter_name) + ": " + chapter.text();
                        String img = tooltip_content.attr("src");
                        // Dots are stripped and the number reformatted with grouping from the
                        // default locale, e.g. "1.234.567" becomes "1,234,567 views" where the
                        // separator is a comma. Non-numeric text keeps its raw form plus " views".
                        String views = availability.text().replace(".", "");
                        try {
                            DecimalFormat formatter = new DecimalFormat("#,###,###");
                            views = formatter.format(Long.valueOf(views)) + " views";
                        } catch (Exception ex) {
                            views += " views";
                        }
                        // The id is the image element's id with the "tiptip-content-" prefix
                        // removed.
                        String id = tooltip_content.id().replaceAll("tiptip-content-", "");

                        Manga manga = new Manga();
                        manga.title = title;
                        manga.url = url;
                        manga.description = description;
                        manga.chapter = chap;
                        manga.coverUrl = img;
                        manga.views = views;
                        manga.id = id;
                        manga.favorite = favorites.contains(title);

                        boolean exists = false;
                        // Skips urls already shown and urls repeated on this same page; a page
                        // whose rows are all duplicates returns empty.
                        for (Manga chk : HomeFragment.this.items) {
                            if (chk.url.contentEquals(manga.url))
                                exists = true;
                        }
                        if (!exists) {
                            for (Manga chk : items) {
                                if (chk.url.contentEquals(manga.url))
                                    exists = true;
                            }
                            if (!exists)
                                items.add(manga);
                        }
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            return items;
        }

        protected void showPage(List<Manga> items){
            // Fetch failure: step the page counter back and clear loading so the next scroll
            // retries the same page.
            if(items == null)
            {
                currentPage--;
                loading = false;
                return;
            }
            // An empty page is taken as the end of the listing; the footer is removed once and
            // nulled so it is not removed again.
            if(items.isEmpty())
            {
                if(loadingFooter != null)
                {
                    listView.removeFooterView(loadingFooter);
                    loadingFooter = null;
                }
            } else
            {
                HomeFragment.this.items.addAll(items);
                HomeFragment.this.mangaAdapter.notifyDataSetChanged();
                // On the first page the list is scrolled to the top.
                if(currentPage == 1)
                    listView.setSelection(0);
            }
            loading = false;
        };
    }
}
