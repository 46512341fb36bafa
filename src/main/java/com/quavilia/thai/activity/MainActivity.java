/*
 * The niceoppai (Thai) source's main screen, as RootActivity opens it: the navigation drawer and the
 * section shown in the container (home list or a genre's list, favourites, downloads, recent,
 * settings), with each section's menu (the site's sort orders; sort, edit and delete of the
 * favourites and downloads; clear of the recent list).
 */
package com.quavilia.thai.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.quavilia.AppExecutors;
import com.quavilia.manga_reader.R;
import com.quavilia.thai.common.AppSettings;

public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    private static final int[] SORT_ITEMS = {R.id.sortAZ, R.id.sortTime, R.id.sortRating, R.id.sortPopular};
    private static final int[] OTHER_SORT_ITEMS = {R.id.sortAZ, R.id.sortTime, R.id.sortRecent};

    private CharSequence title;
    private int section = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        AppSettings.currentActivity = this;
        AppSettings.appContext = getApplication();
        AppSettings.refresh(this);
        title = getString(R.string.title_section1);

        InterstitialLifecycleHandler lifecycleHandler = new InterstitialLifecycleHandler();
        getApplication().registerActivityLifecycleCallbacks(lifecycleHandler);
        getApplication().registerComponentCallbacks(lifecycleHandler);

        setContentView(R.layout.activity_main_th);
        NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        // downloads that were running when the app was closed go on
        AppSettings.refreshQueue();
    }

    @Override
    protected void onResume() {
        AppSettings.currentActivity = this;
        super.onResume();
        setRequestedOrientation(AppSettings.getOrientation(this));
    }

    @Override
    public void onDrawerItemSelected(int position, String genre) {
        AppSettings.categoryUrl = "";
        Fragment fragment;
        if (genre != null) {
            AppSettings.categoryUrl = "http://www.niceoppai.net/manga_list/category/" + Uri.encode(genre) + "/";
            title = genre;
            section = 1;
            supportInvalidateOptionsMenu();
            fragment = HomeFragment.newInstance();
        } else if (position == 1) {
            fragment = FavoritesFragment.newInstance();
        } else if (position == 2) {
            fragment = DownloadFragment.newInstance();
        } else if (position == 3) {
            fragment = RecentFragment.newInstance();
        } else if (position == 4) {
            fragment = SettingFragment.newInstance();
        } else {
            fragment = HomeFragment.newInstance();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    // The section that the container shows now: 1 Home, 2 Favorites, 3 Downloads, 4 Recent, 5 Settings
    public void onSectionAttached(int number) {
        section = number;
        int[] titles = {R.string.title_section1, R.string.title_section2, R.string.title_section3, R.string.title_section4, R.string.title_section5};
        title = getString(titles[number - 1]);
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setTitle(title);
        if (section == 1) {
            getMenuInflater().inflate(R.menu.main_th, menu);
            String sort = getSharedPreferences("MangaThaiInfo", MODE_PRIVATE).getString("MANGA_SORT", AppSettings.sortOptions[3]);
            for (int i = 0; i < SORT_ITEMS.length; i++)
                menu.findItem(SORT_ITEMS[i]).setChecked(AppSettings.sortOptions[i].equals(sort));
        } else if (section == 2 || section == 3) {
            getMenuInflater().inflate(section == 2 ? R.menu.favorites : R.menu.download, menu);
            setupEditActions(menu);
            int sort = getSharedPreferences("MangaThaiInfo", MODE_PRIVATE).getInt("OTHER_SORT", 3);
            menu.findItem(OTHER_SORT_ITEMS[Math.min(Math.max(sort, 1), 3) - 1]).setChecked(true);
        } else if (section == 4) {
            getMenuInflater().inflate(R.menu.recent, menu);
        }
        return true;
    }

    // Edit shows Delete and Cancel in its place until one of them is chosen
    private void setupEditActions(final Menu menu) {
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean editing = item.getItemId() == R.id.action_edit;
                menu.findItem(R.id.action_edit).setVisible(!editing);
                menu.findItem(R.id.action_ok).setVisible(editing);
                menu.findItem(R.id.action_cancel).setVisible(editing);
                return false;
            }
        };
        for (int id : new int[]{R.id.action_edit, R.id.action_ok, R.id.action_cancel})
            menu.findItem(id).setOnMenuItemClickListener(listener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (section == 1) {
            for (int i = 0; i < SORT_ITEMS.length; i++) {
                if (id == SORT_ITEMS[i]) {
                    item.setChecked(true);
                    getSharedPreferences("MangaThaiInfo", MODE_PRIVATE).edit().putString("MANGA_SORT", AppSettings.sortOptions[i]).apply();
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
                }
            }
        } else if (section == 2 || section == 3) {
            for (int i = 0; i < OTHER_SORT_ITEMS.length; i++) {
                if (id == OTHER_SORT_ITEMS[i]) {
                    item.setChecked(true);
                    getSharedPreferences("MangaThaiInfo", MODE_PRIVATE).edit().putInt("OTHER_SORT", i + 1).apply();
                    getSupportFragmentManager().beginTransaction().replace(R.id.container,
                            section == 2 ? FavoritesFragment.newInstance() : DownloadFragment.newInstance()).commit();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
