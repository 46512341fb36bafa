package com.quavilia.spanish.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.quavilia.manga_reader.R;
import com.quavilia.spanish.adapter.MangaAdapter;
import com.quavilia.spanish.common.AppSettings;
import com.quavilia.spanish.common.MangaInfo;
import com.quavilia.spanish.common.MangaStorage;

import java.util.ArrayList;

/** Recent: the titles read last (the RECENT list, newest first); the menu clears it. */
public class RecentFragment extends Fragment {
    private ListView listView;
    private MangaAdapter adapter;
    private ArrayList<MangaInfo> items;
    private View loadingFooter;
    private MoPubAdAdapter adAdapter;

    public static RecentFragment newInstance() {
        return new RecentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recent, container, false);
        setHasOptionsMenu(true);
        listView = (ListView) rootView.findViewById(R.id.mangaList);
        items = new ArrayList<>();
        loadingFooter = inflater.inflate(R.layout.loading, null, false);
        adapter = new MangaAdapter(getActivity(), items, -1, null);
        listView.addFooterView(loadingFooter);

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
        if (items.size() == 0)
            new LoadRecentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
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
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_clear) {
            AppSettings.getInstance(getActivity()).putStringList("RECENT", new ArrayList<String>());
            AppSettings.favoritesChanged = true;
            items.clear();
            adapter.notifyDataSetChanged();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(4);
    }

    private class LoadRecentTask extends AsyncTask<Void, Void, ArrayList<MangaInfo>> {
        @Override
        protected ArrayList<MangaInfo> doInBackground(Void... params) {
            ArrayList<MangaInfo> results = new ArrayList<>();
            for (String title : AppSettings.getInstance(getActivity()).getStringList("RECENT")) {
                MangaInfo manga = MangaStorage.load(title);
                if (manga == null || manga.url.isEmpty()) {
                    manga = new MangaInfo();
                    manga.title = title;
                }
                results.add(manga);
            }
            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<MangaInfo> result) {
            items.clear();
            items.addAll(result);
            adapter.notifyDataSetChanged();
            if (listView.getFooterViewsCount() > 0)
                listView.removeFooterView(loadingFooter);
        }
    }
}
