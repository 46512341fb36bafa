package com.quavilia.spanish.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.quavilia.manga_reader.R;
import com.quavilia.spanish.adapter.MangaAdapter;
import com.quavilia.spanish.common.ApiRequest;
import com.quavilia.spanish.common.AppSettings;
import com.quavilia.spanish.common.MangaInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Home: the site's manga list from its API, page by page as the list is scrolled to its end, in the
 * sort chosen in the menu ("MANGA_SORT"), narrowed to the drawer's genre or to the title searched.
 */
public class HomeFragment extends Fragment {
    private ListView listView;
    private MangaAdapter adapter;
    private ArrayList<MangaInfo> items;
    private boolean isLoading;
    private int lastPage = 1;
    private int currentPage = 1;
    private View loadingFooter;
    private MoPubAdAdapter adAdapter;
    private String baseUrl = "";

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        isLoading = true;
        listView = (ListView) rootView.findViewById(R.id.mangaList);
        items = new ArrayList<>();
        adapter = new MangaAdapter(getActivity(), items, -1, (ToolTipRelativeLayout) rootView.findViewById(R.id.tooltipRelativeLayout));
        loadingFooter = inflater.inflate(R.layout.loading, null, false);
        listView.addFooterView(loadingFooter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem + visibleItemCount == totalItemCount && !isLoading && lastPage > currentPage) {
                    isLoading = true;
                    currentPage++;
                    new LoadMangaPageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl + currentPage);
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
        adAdapter = new MoPubAdAdapter(getActivity(), adapter, MoPubNativeAdPositioning.serverPositioning());
        adAdapter.registerAdRenderer(adRenderer);
        listView.setAdapter(adAdapter);

        String sort = getActivity().getSharedPreferences("MangaSpanishInfo", 0).getString("MANGA_SORT", AppSettings.sortOptions[2]);
        baseUrl = "https://tumangaonline.com/api/v1/mangas?categorias=[]&defecto=1&generos=[" + AppSettings.genreId
                + "]&itemsPerPage=20&nameSearch=" + Uri.encode(AppSettings.searchText, " ").replaceAll(" ", "+") + "&puntuacion=0&searchBy=nombre&sortDir="
                + (sort.equals(AppSettings.sortOptions[0]) ? "asc" : "desc") + "&sortedBy=" + sort + "&page=";
        new LoadMangaPageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseUrl + currentPage);
        return rootView;
    }

    @Override
    public void onResume() {
        if (!AppSettings.adsRemoved) {
            try {
                adAdapter.loadAds(AppSettings.nativeAdUnitId, new RequestParameters.Builder().build());
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        listView.invalidateViews();
        super.onResume();
    }

    public void resetAds() {
        if (AppSettings.adsRemoved) {
            adAdapter.clearAds();
            adAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (AppSettings.genreId.isEmpty() && AppSettings.searchText.isEmpty())
            ((MainActivity) activity).onSectionAttached(1);
    }

    private class LoadMangaPageTask extends AsyncTask<String, Void, List<MangaInfo>> {
        @Override
        protected List<MangaInfo> doInBackground(String... params) {
            List<MangaInfo> results = new ArrayList<>();
            List<String> favorites = AppSettings.getInstance(getActivity()).getStringList("FAVORITES");
            try {
                JSONObject reader = new JSONObject(new ApiRequest(params[0]).fetch(true));
                lastPage = reader.getInt("last_page");
                JSONArray data = reader.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    try {
                    MangaInfo manga = AppSettings.parseManga(data.getJSONObject(i), favorites);
                    boolean known = false;
                    for (MangaInfo m : items)
                        known |= m.url.equals(manga.url);
                    for (MangaInfo m : results)
                        known |= m.url.equals(manga.url);
                    if (!known)
                        results.add(manga);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return results;
        }

        @Override
        protected void onPostExecute(List<MangaInfo> result) {
            if (result == null) {
                if (currentPage > 1)
                    currentPage--;
                if (getActivity() != null)
                    Toast.makeText(getActivity(), "Failed to load manga!", Toast.LENGTH_SHORT).show();
            } else if (result.isEmpty()) {
                lastPage = currentPage;
                if (currentPage == 1 && getActivity() != null)
                    Toast.makeText(getActivity(), "No manga found!", Toast.LENGTH_SHORT).show();
            } else {
                items.addAll(result);
                adapter.notifyDataSetChanged();
            }
            isLoading = false;
            if (currentPage >= lastPage && loadingFooter != null) {
                listView.removeFooterView(loadingFooter);
                loadingFooter = null;
            }
        }
    }
}
