package com.quavilia.indo.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavilia.indo.common.AppSettings;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawer: Home, Favorites (with the count of favourites that have new chapters), Downloads, Recent,
 * Settings, then the site's genres under a heading; a genre row lists that genre's titles on the home list.
 */
public class NavigationDrawerFragment extends Fragment {
    private static final int GENRES_HEADING = 5;
    private static final int[] ICONS = {R.drawable.home_icon, R.drawable.favorites_icon, R.drawable.download_green,
            R.drawable.recent_icon, R.drawable.setting};

    private NavigationDrawerCallbacks callbacks;
    private ListView drawerList;
    private DrawerLayout drawerLayout;
    private View containerView;
    private ActionBarDrawerToggle drawerToggle;
    private final List<String[]> rows = new ArrayList<>();
    private String badge;
    private int currentPosition = 0;
    private DrawerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        drawerList = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        rows.clear();
        for (int section : new int[]{R.string.title_section1, R.string.title_section2, R.string.title_section3,
                R.string.title_section4, R.string.title_section5, R.string.genres_name})
            rows.add(new String[]{getString(section), ""});
        for (int i = 0; i < AppSettings.genreNames.length; i++)
            rows.add(new String[]{AppSettings.genreNames[i],
                    "http://www.komikid.com/filterList?cat=" + (i + 1) + "&alpha=&sortBy=views&asc=false&page="});
        adapter = new DrawerAdapter();
        drawerList.setAdapter(adapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position != GENRES_HEADING)
                    selectItem(position);
            }
        });
        selectItem(currentPosition);
        return drawerList;
    }

    public void setBadge(int count) {
        badge = count > 0 ? String.valueOf(count) : null;
        adapter.notifyDataSetChanged();
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(containerView);
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        containerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                ((MainActivity) getActivity()).refreshFavoriteCount();
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    private void selectItem(int position) {
        currentPosition = position;
        drawerList.setItemChecked(position, true);
        adapter.notifyDataSetChanged();
        if (drawerLayout != null)
            drawerLayout.closeDrawer(containerView);
        if (callbacks != null)
            callbacks.onDrawerItemSelected(position, rows.get(position));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    public interface NavigationDrawerCallbacks {
        void onDrawerItemSelected(int position, String[] row);
    }

    private class DrawerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView : LayoutInflater.from(getActivity()).inflate(R.layout.drawer_list, null);
            TextView label = view.findViewById(R.id.textView1);
            ImageView icon = view.findViewById(R.id.imageView1);
            TextView count = view.findViewById(R.id.txt_count);
            label.setText(rows.get(position)[0]);
            label.setTypeface(null, position <= GENRES_HEADING ? Typeface.BOLD : Typeface.NORMAL);
            icon.setVisibility(position < ICONS.length ? View.VISIBLE : View.GONE);
            if (position < ICONS.length)
                icon.setImageResource(ICONS[position]);
            count.setVisibility(position == 1 && badge != null ? View.VISIBLE : View.GONE);
            count.setText(badge);
            view.setBackgroundColor(position == currentPosition ? Color.LTGRAY
                    : position == GENRES_HEADING ? Color.WHITE : Color.TRANSPARENT);
            return view;
        }
    }
}
