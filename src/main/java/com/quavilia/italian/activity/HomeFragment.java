/*
 * Shows the paged manga directory scraped from a website, with native ads, and fetches further
 * pages as the user scrolls to the bottom. MangaListLoadTask fills the directory URL template with
 * AppConfig's search, sort and filter fields plus a page number. It parses the HTML with jsoup on
 * a worker thread and hands new items to onPageLoaded on the UI thread. The loading, currentPage
 * and lastPage fields coordinate this: the scroll listener starts a task only when no load is
 * running and more pages remain. The footer spinner is removed once the last page is reached or a
 * page comes back empty.
 */
package com.quavilia.italian.activity;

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

import com.quavilia.italian.adapter.MangaListAdapter;
import com.quavilia.italian.common.AppConfig;
import com.quavilia.italian.common.DocumentLoader;
import com.quavilia.italian.common.MangaItem;
import com.quavilia.manga_reader.R;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HomeFragment extends Fragment {
    /**
     * True while a page task is pending; blocks further scroll-triggered loads.
     */
    private boolean loading;
    private View footerView;
    /**
     * Highest page number seen in any pagination link; only ever raised.
     */
    private int lastPage = 1;
    /**
     * Page most recently requested; stepped back if its load fails.
     */
    private int currentPage = 1;

    private ListView listView;
    private Activity activity;
    private MoPubAdAdapter adAdapter;
    private MangaListAdapter adapter;
    private ArrayList<MangaItem> items;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View v = layoutInflater.inflate(R.layout.fragment_home, viewGroup, false);

        // Paging state is reset each time a view is built, because the view and items list are
        // new.
        currentPage = 1;
        lastPage = 1;
        loading = true;

        activity = getActivity();
        // Falls back to the activity stored in AppConfig when the fragment has none yet.
        if (activity == null) {
            activity = AppConfig.currentActivity;
        }

        listView = (ListView) v.findViewById(R.id.mangaList);
        items = new ArrayList<>();

        final ToolTipRelativeLayout toolTipRelativeLayout = (ToolTipRelativeLayout) v.findViewById(R.id.tooltipRelativeLayout);
        adapter = new MangaListAdapter(activity, items, -1, toolTipRelativeLayout);

        footerView = layoutInflater.inflate(R.layout.loading, null, false);
        listView.addFooterView(footerView);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {}

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // i is the first visible position, i1 the visible count and i2 the total count,
                // which includes the footer and ads. The bottom is reached when i plus i1 equals
                // i2: first 10, visible 5, total 15. i2 > 0 skips an empty list.
                if (i2 > 0 && i + i1 == i2) {
                    if (!loading) {
                        if (lastPage > currentPage) {
                            loading = true;
                            // Advanced before the task starts so the task fetches the next page;
                            // onPageLoaded steps it back if the load fails.
                            currentPage++;

                            // Only the page number is passed here; loadPage fills the template's
                            // other slots from AppConfig.
                            new MangaListLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "http://www.mangaeden.com/it/it-directory/?title=%s%s&order=%s%s&page=%s", String.valueOf(currentPage));
                        }
                    }
                }
            }
        });

        final MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                .titleId(R.id.native_title).textId(R.id.native_text).iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta).privacyInformationIconImageId(R.id.native_privacy_information_icon_image).build());
        final MoPubNativeAdPositioning.MoPubServerPositioning serverPositioning = MoPubNativeAdPositioning.serverPositioning();

        adAdapter = new MoPubAdAdapter(activity, adapter, serverPositioning);
        adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);

        SharedPreferences prefs = activity.getSharedPreferences("MangaItalianoInfo", Context.MODE_PRIVATE);
        // A saved MANGA_SORT wins; otherwise the fourth entry of sortOptions is used.
        AppConfig.mangaSort = prefs.getString("MANGA_SORT", AppConfig.sortOptions[3]);

        // The first page loads as soon as the view is built; loading is already true, so scrolling
        // cannot start a second load meanwhile.
        new MangaListLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "http://www.mangaeden.com/it/it-directory/?title=%s%s&order=%s%s&page=%s", String.valueOf(currentPage));
        return v;
    }

    /**
     * Rebinds a visible row in place; position counts ads and the footer, and the view returned by
     * getView is discarded.
     */
    public void refreshItemAt(int position) {
        if (position <= listView.getLastVisiblePosition() && position >= listView.getFirstVisiblePosition()) {
            View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
            listView.getAdapter().getView(position, view, listView);
        }
    }

    @Override
    public void onResume() {
        if (!AppConfig.adsRemoved) {
            try {
                final RequestParameters requestParameters = new RequestParameters.Builder().build();
                adAdapter.loadAds(AppConfig.nativeAdUnitId, requestParameters);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // Redraws every visible row from the current item data.
        listView.invalidateViews();
        super.onResume();
    }

    public void refreshAds() {
        // adAdapter is null before onCreateView has run, hence the extra check.
        if (AppConfig.adsRemoved && adAdapter != null) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The section is set only when neither a filter nor a search title is active.
        if(AppConfig.filterQuery.isEmpty() && AppConfig.searchTitle.isEmpty()) {
            ((MainActivity) context).setCurrentSection(1);
        }
    }

    private class MangaListLoadTask extends AsyncTask<String, Void, List<MangaItem>> {

        @Override
        protected void onPreExecute() {
            // Set here as well so any task start marks a load in progress.
            loading = true;
        }

        @Override
        protected List<MangaItem> doInBackground(String... params) {
            return loadPage(params);
        }

        @Override
        protected void onPostExecute(List<MangaItem> results) {
            onPageLoaded(results);
        }

        protected List<MangaItem> loadPage(String... params) {
            List<MangaItem> result = new ArrayList<>();

            // Favourites are read once per page; each parsed item is marked favourite by exact
            // title match.
            List<String> favs = AppConfig.getInstance(activity).getList("FAVORITES");

            try {
                // The five %s slots take, in order, searchPrefix, searchTitle, mangaSort,
                // filterQuery and the page number; page "3" fills the last slot.
                String url = String.format(params[0], AppConfig.searchPrefix, AppConfig.searchTitle,
                        AppConfig.mangaSort, AppConfig.filterQuery, params[1]);

                DocumentLoader doc = new DocumentLoader(url);
                Document document = doc.load();
                Element body = document.body();

                // Scans the pagination links so lastPage grows to the highest page the site lists.
                Element pagination = body.getElementsByClass("pagination").first();

                if (pagination != null) {
                    Elements paginationLinks = pagination.getElementsByTag("a");

                    for (Element pageLink : paginationLinks) {
                        String pageText = pageLink.text();

                        // Link text that is not all digits, such as next or previous arrows, is
                        // skipped.
                        if (StringUtil.isNumeric(pageText)) {
                            int pageNumber = Integer.parseInt(pageText);

                            if (lastPage < pageNumber) {
                                lastPage = pageNumber;
                            }
                        }
                    }
                }

                // If the list or its tbody is missing, the exception reaches the outer catch and
                // the page counts as failed.
                Element list = body.getElementById("mangaList");
                Element tbody = list.getElementsByTag("tbody").first();

                Elements mangaElements = tbody.getElementsByTag("tr");

                for (Element element : mangaElements) {
                    try {
                        // In each row the first link is the title and the last link is the latest
                        // chapter.
                        Element titleElement = element.getElementsByTag("a").first();
                        Element updateElement = element.getElementsByTag("a").last();
                        Element chapterCountElement = element.getElementsByClass("chaptersLenList").first();
                        Element viewcountElement = element.getElementsByClass("hitsList").first();
                        Element dateElement = element.getElementsByClass("date").first();

                        String manga_title = titleElement.text();

                        String manga_url = titleElement.attr("href");

                        // An href not starting with "http:" gets the site root prepended.
                        if (!manga_url.startsWith("http:")) {
                            manga_url = "http://www.mangaeden.com" + manga_url;
                        }

                        String manga_update_title = getString(R.string.chapter_name) + ": " + chapterCountElement.text();

                        String manga_update_url = updateElement.attr("href");

                        if (!manga_update_url.startsWith("http:")) {
                            manga_update_url = "http://www.mangaeden.com" + manga_update_url;
                        }

                        // Italian grouping uses dots: "1234567" becomes "1.234.567 views". A view
                        // count that is not a number throws, and the row is skipped.
                        String manga_views = NumberFormat.getNumberInstance(Locale.ITALY).format(Long.parseLong(viewcountElement.text().trim())) + " views";

                        // A row with no date element gets an empty date; the "del " word and
                        // surrounding spaces are removed.
                        String manga_date = dateElement == null ? "" : dateElement.text();

                        manga_date = manga_date.replaceAll("del ", "");
                        manga_date = manga_date.trim();

                        String status;

                        // A title link with class closedManga marks the series completed; any
                        // other class means updated.
                        if (titleElement.className().equalsIgnoreCase("closedManga")) {
                            status = getString(R.string.status_completed);
                        } else {
                            status = getString(R.string.status_updated);
                        }

                        MangaItem item = new MangaItem();

                        item.title = manga_title;
                        item.url = manga_url;
                        item.description = "...";
                        item.latestChapter = manga_update_title;
                        item.latestChapterUrl = manga_update_url;
                        item.date = manga_date;
                        item.views = manga_views;
                        item.status = status;
                        item.isFavorite = favs.contains(manga_title);

                        // An item is dropped if its url matches one already shown or one parsed
                        // earlier on this page, so no manga appears twice.
                        boolean exists = false;

                        for (MangaItem current : items) {
                            if (current.url.contentEquals(item.url)) {
                                exists = true;
                                break;
                            }
                        }

                        if (!exists) {
                            for (MangaItem current : result) {
                                if (current.url.contentEquals(item.url)) {
                                    exists = true;
                                    break;
                                }
                            }

                            if (!exists) {
                                result.add(item);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // Returning null tells onPageLoaded the whole page failed, as opposed to an empty
                // page.
                e.printStackTrace();
                return null;
            }

            return result;
        }

        protected void onPageLoaded(List<MangaItem> result) {
            // On failure currentPage steps back, so the next scroll to the bottom requests the
            // same page again.
            if (result == null) {
                currentPage--;
                loading = false;
                return;
            }

            // An empty page ends paging: the footer is removed and footerView nulled, so the
            // removal happens only once.
            if (result.isEmpty()) {
                if (footerView != null) {
                    listView.removeFooterView(footerView);
                    footerView = null;
                }
            } else {
                items.addAll(result);

                adapter.notifyDataSetChanged();

                // After the first page the list is scrolled to the top.
                if (currentPage == 1) {
                    listView.setSelection(0);
                }
            }

            // Cleared before the end check so scrolling can trigger the next page at once.
            loading = false;

            // Once the page just loaded is the last listed, the footer goes.
            if (currentPage >= lastPage) {
                if (footerView != null) {
                    listView.removeFooterView(footerView);
                    footerView = null;
                }
            }
        }
    }
}
