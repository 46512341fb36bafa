/*
 * Shows a paged catalogue of manga scraped from a remote directory page, wrapped in a MoPub ad
 * adapter so list positions include ad rows. onCreateView builds baseUrl from the sort preference
 * and genre and starts the first LoadMangaPageTask. The scroll listener starts the next page
 * whenever the end of the list comes into view. currentPage, lastPage and isLoading are shared by
 * the listener and the task: isLoading blocks overlapping loads, lastPage caps paging and is
 * raised from the page's pagination links, and a failed load rolls currentPage back. Each task
 * parses the HTML with jsoup on a worker thread and appends new, de-duplicated rows on the UI
 * thread.
 */
package com.quavilia.turkish.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.quavilia.manga_reader.R;
import com.quavilia.turkish.adapter.MangaListAdapter;
import com.quavilia.turkish.common.AppSettings;
import com.quavilia.turkish.common.Manga;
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

    /**
     * Captured in onCreateView, falling back to AppSettings.mainActivity when the fragment has no
     * activity yet; background parsing reads preferences through it.
     */
    private Activity activity;
    private ListView listView;
    private MangaListAdapter adapter;
    private ArrayList<Manga> items;
    /**
     * True while a page load is pending; the scroll listener starts nothing while it is set.
     */
    private boolean isLoading;
    /**
     * Highest page number known to exist; seeded to 5 in onCreateView and only ever raised by
     * loadPage.
     */
    private int lastPage = 1;
    private int currentPage = 1;
    private View loadingFooter;
    private MoPubAdAdapter adAdapter;
    /**
     * Directory query without its page number; each load appends the page number to it.
     */
    private String baseUrl = "";

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        currentPage = 1;
        lastPage = 5;
        // isLoading starts true so scrolling cannot request page 2 before page 1 arrives;
        // updateList clears it.
        isLoading = true;

        activity = getActivity();
        if (activity == null) {
            activity = AppSettings.mainActivity;
        }

        listView = (ListView) rootView.findViewById(R.id.mangaList);
        items = new ArrayList<Manga>();
        ToolTipRelativeLayout tooltipViewLayout = (ToolTipRelativeLayout) rootView.findViewById(R.id.tooltipRelativeLayout);

        adapter = new MangaListAdapter(activity, items, -1, tooltipViewLayout);

        loadingFooter = inflater.inflate(R.layout.loading, null, false);
        listView.addFooterView(loadingFooter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last adapter row, counted with the footer and any ad rows, is
                // visible. Example: firstVisibleItem 12 plus visibleItemCount 8 equals
                // totalItemCount 20; with no load running and lastPage 5 above currentPage 2,
                // currentPage becomes 3 and page 3 is fetched.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !isLoading) {
                    if (lastPage > currentPage) {
                        isLoading = true;
                        // currentPage advances before the request; if the load fails, updateList
                        // moves it back so the same page is retried on the next scroll to the end.
                        currentPage++;
                        new LoadMangaPageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, String.valueOf(currentPage));
                    }
                }
            }
        });

        // Creating a simple ad item stream renderer.
        final MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(
                new ViewBinder.Builder(R.layout.short_native_ad_list_item)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .iconImageId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                        .build());

        // Create an instance of MoPubAdAdapter with server positioning.
        final MoPubNativeAdPositioning.MoPubServerPositioning adPositioning =
                MoPubNativeAdPositioning.serverPositioning();

        // The ad adapter wraps the manga adapter; ad requests are made in onResume.
        adAdapter = new MoPubAdAdapter(activity, adapter, adPositioning);
        adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);

        // The sort preference defaults to sortOptions[2], and only sortOptions[0] sorts ascending;
        // every other option sorts descending. The sort value and AppSettings.genre are formatted
        // into the query unchanged, and the query ends with the page parameter so the page number
        // can be appended.
        String sort = activity.getSharedPreferences("MangaTurkishInfo", 0).getString("MANGA_SORT", AppSettings.sortOptions[2]);
        if (sort.equalsIgnoreCase(AppSettings.sortOptions[0])) {
            baseUrl = String.format("http://puzzmos.com/directory?type=paging&genre=%s", AppSettings.genre) + String.format("&sorting=%s&sorting-type=%s&Sayfa=", sort, "ASC");
        } else {
            baseUrl = String.format("http://puzzmos.com/directory?type=paging&genre=%s", AppSettings.genre) + String.format("&sorting=%s&sorting-type=%s&Sayfa=", sort, "DESC");
        }

        // First page request; it runs while isLoading is already true from above.
        new LoadMangaPageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl, String.valueOf(currentPage));

        return rootView;
    }

    /**
     * Rebinds one row in place, skipping positions outside the visible range. Positions are
     * counted in the ad-wrapped adapter, and the child index is i minus the first visible
     * position.
     */
    public void refreshVisibleItem(int i) {
        if (i > listView.getLastVisiblePosition() || i < listView.getFirstVisiblePosition()) {
            return;
        }
        View rowView = listView.getChildAt(i - listView.getFirstVisiblePosition());
        listView.getAdapter().getView(i, rowView, listView);
    }

    @Override
    public void onResume() {
        //Load Ads
        if (!AppSettings.adsRemoved) {
            try {
                final RequestParameters requestParameters = new RequestParameters.Builder()
                        .build();
                adAdapter.loadAds(AppSettings.nativeAdUnitId, requestParameters);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

        // Redraws every visible row from the data already held, without refetching any page.
        listView.invalidateViews();

        super.onResume();
    }

    // Clear the ads once they have been removed
    public void refreshAds() {
        // adAdapter stays null until onCreateView has run, so this may be called before the view
        // exists.
        if (AppSettings.adsRemoved && adAdapter != null) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Reports section 1 only when no genre is selected; the cast requires the host to be
        // MainActivity.
        if (AppSettings.genre.isEmpty()) {
            ((MainActivity) activity).onSectionAttached(1);
        }
    }

    /**
     * onPreExecute marks the load as pending on the UI thread. loadPage runs on a worker thread,
     * and updateList applies its result back on the UI thread.
     */
    private class LoadMangaPageTask extends AsyncTask<String, Void, List<Manga>> {

        @Override
        protected void onPreExecute() {
            isLoading = true;
        }

        @Override
        protected void onPostExecute(List<Manga> result) {

            updateList(result);

        }

        @Override
        protected List<Manga> doInBackground(String... params) {

            return loadPage(params);
        }

        protected List<Manga> loadPage(String... params) {

            List<Manga> results = new ArrayList<Manga>();
            // Favorites and saved descriptions are read once per page, before the network call,
            // and matched to rows by title.
            ArrayList<String> favorites = AppSettings.database(activity).getStringList("FAVORITES");
            SharedPreferences mangaDesc = activity.getSharedPreferences("MangaDesc", 0);
            try {

                // params[0] is baseUrl and params[1] the page number, so page 3 appends "3" to
                // baseUrl; the fetch waits up to 60 seconds.
                Document doc = Jsoup.connect(params[0] + params[1]).timeout(60000).get();

                Element body = doc.body();

                // Numeric links in the first pagination block raise lastPage; non-numeric links
                // are ignored, and the value is never lowered. Example: links 1, 2, 3, 12 and an
                // arrow move lastPage from 5 to 12.
                Element navigation = body.getElementsByClass("pagination").first();
                if (navigation != null) {
                    Elements items = navigation.getElementsByTag("a");
                    for (Element item : items) {

                        String childText = item.text();
                        if (StringUtil.isNumeric(childText)) {
                            int page = Integer.parseInt(childText);
                            if (lastPage < page) {
                                lastPage = page;
                            }
                        }

                    }
                }

                // Only span elements with the thumbnail class become entries. Each needs an img
                // and a media-body child holding an anchor, a small tag and a span; if any is
                // missing, the exception ends this page.
                Elements items = body.getElementsByClass("thumbnail");
                for (Element item : items) {

                    if (item.tagName().equalsIgnoreCase("span")) {
                        // covers
                        Elements imgs = item.getElementsByTag("img");

                        Element thumbNail = imgs.first();
                        Element child = item.getElementsByClass("media-body").first();

                        Elements mangaLinkTags = child.getElementsByTag("a");
                        Element mangaLinkTag = mangaLinkTags.first();

                        Elements descTags = child.getElementsByTag("small");
                        Element descTag = descTags.first();

                        Elements viewTags = child.getElementsByTag("span");
                        Element viewTag = viewTags.last();

                        Elements sourceTags = child.getElementsByTag("a");

                        Element sourceTag = sourceTags.last();
                        String name = mangaLinkTag.ownText();
                        String url;
                        String oldUrl = mangaLinkTag.attr("href");

                        // Relative links get the site root prefixed; links already starting with
                        // http are kept as they are. Image sources are handled the same way below.
                        if (!oldUrl.startsWith("http")) {
                            url = "http://www.puzzmos.com/" + oldUrl;
                        } else {
                            url = oldUrl;
                        }

                        String imgUrl;
                        String oldImgUrl = thumbNail.attr("src");

                        if (!oldImgUrl.startsWith("http")) {
                            imgUrl = "http://www.puzzmos.com/" + oldImgUrl;
                        } else {
                            imgUrl = oldImgUrl;
                        }

                        // The author name is the own text of the last anchor inside media-body.
                        sourceTags = sourceTag.getElementsByTag("a");
                        sourceTag = sourceTags.first();
                        String sourceName = sourceTag.ownText();

                        String desc = descTag.text().trim();

                        // Non-digits are dropped before grouping, so a view text of 1234567
                        // becomes "1,234,567 views"; text with no digits leaves views empty.
                        String view = viewTag.ownText().trim().replaceAll("[^\\d]", "");
                        if (!view.isEmpty()) {
                            String decimalFormat = new DecimalFormat("#,###,###").format(Long.valueOf(view));
                            view = decimalFormat + " views";
                        }

                        String slug = mangaLinkTag.attr("href");
                        // The slug is the href after its last slash, so a/b/c gives c.
                        slug = slug.replaceAll(".*/", "");

                        Manga manga = new Manga();
                        manga.title = name;
                        manga.url = url;
                        manga.imageUrl = imgUrl;
                        manga.author = sourceName;
                        manga.summary = desc;
                        manga.views = view;
                        manga.slug = slug;
                        // The description is the one saved under this title, or empty if none.
                        // favorite is true when the title is in the stored favorites list.
                        manga.description = mangaDesc.getString(name, "");
                        manga.favorite = favorites.contains(name);

                        // A row is kept only if its url appears neither among rows already shown
                        // nor earlier on this page, so entries repeated across pages are dropped.
                        boolean isDuplicate = false;

                        for (Manga m : HomeFragment.this.items) {
                            if (m.url.contentEquals(manga.url)) {
                                isDuplicate = true;
                                break;
                            }
                        }
                        if (isDuplicate) {
                        } else {
                            for (Manga m : results) {
                                if (m.url.contentEquals(manga.url)) {
                                    isDuplicate = true;
                                    break;
                                }
                            }
                            if (isDuplicate) {
                            } else {
                                results.add(manga);
                            }
                        }

                    }

                }

            } catch (Exception ex) {
                // A failure before any row was parsed returns null, which updateList treats as a
                // failed load; rows parsed before the failure are still returned.
                ex.printStackTrace();
                if (results.isEmpty()) {
                    return null;
                }
            }

            return results;
        }

        protected void updateList(List<Manga> result) {
            // null rolls currentPage back so the next scroll to the end retries the same page, and
            // a toast reports the failure.
            if (result == null) {
                currentPage--;
                Toast.makeText(activity, "Failed to load manga!", Toast.LENGTH_SHORT).show();
            } else if (result.isEmpty()) {
                // An empty page removes the footer once; loadingFooter is then nulled, so a later
                // empty page does not try to remove it again.
                if (loadingFooter != null) {
                    listView.removeFooterView(loadingFooter);
                    loadingFooter = null;
                }
            } else {
                items.addAll(result);
                adapter.notifyDataSetChanged();

                // After the first page, the list is scrolled back to the top.
                if (currentPage == 1) {
                    listView.setSelection(0);
                }
            }
            // Cleared in every branch so the scroll listener may start another load.
            isLoading = false;
        }
    }
}
