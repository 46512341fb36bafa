package com.quavilia.english.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.quavilia.AppExecutors;
import com.quavilia.english.common.MangaInfo;
import com.quavilia.english.common.MangaStore;
import com.quavilia.english.common.MangaUpdateService;
import com.quavilia.english.common.MangaUtils;
import com.quavilia.manga_reader.R;

import java.io.File;

/*
 * The source's main screen, as RootActivity opens it: the drawer's sections (Home with the site's
 * directory, Favorites, Downloads, Recent, Settings, and the directory filtered by status, genre or
 * letter) in R.id.container, with each section's menu (search and sort of the directory, sort and
 * edit of Favorites and Downloads, clear of Recent).
 */
public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        SearchView.OnQueryTextListener {

    private NavigationDrawerFragment drawerFragment;
    private CharSequence title;
    // 1 Home, 2 Favorites, 3 Downloads, 4 Recent, 5 Settings
    private int section = 1;
    private boolean editing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        MangaUtils.currentActivity = this;

        File root = getExternalFilesDir(null) != null ? getExternalFilesDir(null) : getFilesDir();
        MangaUtils.storagePath = MangaUtils.sanitizePath(root + "/" + getString(R.string.app_name) + "/MangaOnline_DL");
        MangaUtils.cachePath = MangaUtils.sanitizePath(root + "/" + getString(R.string.app_name) + "/MangaOnline_CV");

        AppLifecycleAdHandler lifecycleHandler = new AppLifecycleAdHandler();
        getApplication().registerActivityLifecycleCallbacks(lifecycleHandler);
        getApplication().registerComponentCallbacks(lifecycleHandler);

        if (MangaUtils.isNetworkConnected(this)) {
            Intent intent = new Intent(this, MangaUpdateService.class);
            intent.putStringArrayListExtra("FAVORITES", MangaUtils.getSettings(this).getStringList("FAVORITES"));
            startService(intent);
        }

        title = getTitle();
        setContentView(R.layout.activity_main_en);
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
    }

    @Override
    protected void onResume() {
        MangaUtils.currentActivity = this;
        super.onResume();
        setRequestedOrientation(MangaUtils.getScreenOrientation(this));
        refreshBadge();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position, String item) {
        MangaUtils.pendingMessage = "";
        editing = false;
        if (position == 1) {
            show(FavoritesFragment.newInstance());
        } else if (position == 2) {
            show(DownloadListFragment.newInstance());
        } else if (position == 3) {
            show(RecentFragment.newInstance());
        } else if (position == 4) {
            show(SettingFragment.newInstance());
        } else {
            if (position > 0) {
                // a status, genre or letter row: the directory's folder of that name
                MangaUtils.pendingMessage = item.toLowerCase().replace(' ', '-') + "/";
                title = item;
                section = 1;
                supportInvalidateOptionsMenu();
            }
            show(HomeFragment.newInstance());
        }
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    public void setSectionTitle(int number) {
        int[] titles = {R.string.title_section1, R.string.title_section2, R.string.title_section3,
                R.string.title_section4, R.string.title_section5};
        section = number;
        title = getString(titles[number - 1]);
        supportInvalidateOptionsMenu();
    }

    // The drawer's Favorites badge: the favourites that have new chapters
    private void refreshBadge() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                for (String name : MangaUtils.getSettings(MainActivity.this).getStringList("FAVORITES")) {
                    MangaInfo manga = MangaStore.loadManga(name);
                    count += manga != null && manga.isNew ? 1 : 0;
                }
                final int badge = count;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        drawerFragment.setBadgeCount(badge);
                    }
                });
            }
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (drawerFragment.isDrawerOpen()) {
            refreshBadge();
            return super.onCreateOptionsMenu(menu);
        }
        SharedPreferences info = getSharedPreferences("MangaOnlineInfo", MODE_PRIVATE);
        if (section == 1) {
            getMenuInflater().inflate(R.menu.main_en, menu);
            ((SearchView) menu.findItem(R.id.action_search).getActionView()).setOnQueryTextListener(this);
            String sort = info.getString("MANGA_SORT", MangaUtils.sortOrders[1]);
            menu.findItem(sort.equals(MangaUtils.sortOrders[0]) ? R.id.sortAZ
                    : sort.equals(MangaUtils.sortOrders[2]) ? R.id.sortTime : R.id.sortPopular).setChecked(true);
        } else if (section == 2 || section == 3) {
            getMenuInflater().inflate(section == 2 ? R.menu.favorites : R.menu.download, menu);
            menu.findItem(R.id.action_edit).setVisible(!editing);
            menu.findItem(R.id.action_ok).setVisible(editing);
            menu.findItem(R.id.action_cancel).setVisible(editing);
            int sort = info.getInt("OTHER_SORT", 3);
            menu.findItem(sort == 1 ? R.id.sortAZ : sort == 2 ? R.id.sortTime : R.id.sortRecent).setChecked(true);
        } else if (section == 4) {
            getMenuInflater().inflate(R.menu.recent, menu);
        }
        getSupportActionBar().setTitle(title);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        SharedPreferences.Editor info = getSharedPreferences("MangaOnlineInfo", MODE_PRIVATE).edit();
        if (id == R.id.action_edit || id == R.id.action_ok || id == R.id.action_cancel) {
            editing = id == R.id.action_edit;
            supportInvalidateOptionsMenu();
        } else if (id == R.id.action_names) {
            startActivity(new Intent(this, SearchActivity.class));
        } else if (section == 1 && (id == R.id.sortAZ || id == R.id.sortPopular || id == R.id.sortTime)) {
            info.putString("MANGA_SORT", MangaUtils.sortOrders[id == R.id.sortAZ ? 0 : id == R.id.sortPopular ? 1 : 2]).apply();
            show(HomeFragment.newInstance());
        } else if (id == R.id.sortAZ || id == R.id.sortTime || id == R.id.sortRecent) {
            info.putInt("OTHER_SORT", id == R.id.sortAZ ? 1 : id == R.id.sortTime ? 2 : 3).apply();
            show(section == 2 ? FavoritesFragment.newInstance() : DownloadListFragment.newInstance());
        }
        // the sections' fragments handle edit, delete, cancel and clear themselves
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (!query.isEmpty()) {
            MangaUtils.statusMessage = query;
            show(SearchResultFragment.newInstance());
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }
}
