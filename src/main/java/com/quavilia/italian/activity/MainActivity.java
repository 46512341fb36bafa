package com.quavilia.italian.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.android.vending.billing.IInAppBillingService;
import com.quavilia.AppExecutors;
import com.quavilia.italian.common.AppConfig;
import com.quavilia.italian.common.MangaItem;
import com.quavilia.italian.common.MangaStore;
import com.quavilia.italian.common.MangaUpdateService;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;

// The source's main screen as RootActivity opens it: the drawer's sections in R.id.container (Home, which
// also lists the title search and the drawer's filters, Favorites, Downloads, Recent, Settings), their
// menus and sort orders, the Favorites badge, and the start-up work (update of the favourites, the
// download queue, the billing check for removed ads).
public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        SearchView.OnQueryTextListener {
    private NavigationDrawerFragment drawerFragment;
    private CharSequence title = "";
    private IInAppBillingService billingService;
    private boolean billingBound;

    private final ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            if (billingService == null)
                return;
            try {
                Bundle owned = billingService.getPurchases(3, getPackageName(), "inapp", null);
                if (owned.getInt("RESPONSE_CODE") == 0 && owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains("removeads")) {
                    AppConfig.adsRemoved = true;
                    refreshAds();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        AppConfig.currentActivity = this;
        AppConfig.appContext = getApplication();
        AppConfig.storePath = "";
        AppConfig.initialize(this);
        AppConfig.searchTitle = "";
        AppConfig.filterQuery = "";

        AppLifecycleTracker tracker = new AppLifecycleTracker();
        getApplication().registerActivityLifecycleCallbacks(tracker);
        getApplication().registerComponentCallbacks(tracker);

        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        billingBound = bindService(billing, billingConnection, Context.BIND_AUTO_CREATE);

        Intent update = new Intent(this, MangaUpdateService.class);
        update.putStringArrayListExtra("FAVORITES", AppConfig.getInstance(this).getList("FAVORITES"));
        startService(update);
        AppConfig.updateQueue();

        setContentView(R.layout.activity_main_it);
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
    }

    @Override
    protected void onResume() {
        AppConfig.currentActivity = this;
        super.onResume();
        setRequestedOrientation(AppConfig.getOrientation(this));
        refreshFavoriteCount();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof DownloadsFragment && AppConfig.dataChanged) {
            AppConfig.dataChanged = false;
            ((DownloadsFragment) fragment).refreshData();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billingBound)
            unbindService(billingConnection);
    }

    @Override
    public void onDrawerItemSelected(int position, String[] filter) {
        AppConfig.searchTitle = "";
        AppConfig.filterQuery = "";
        Fragment fragment;
        if (position == 1) {
            fragment = FavoritesFragment.newInstance();
        } else if (position == 2) {
            fragment = DownloadsFragment.newInstance();
        } else if (position == 3) {
            fragment = RecentFragment.newInstance();
        } else if (position == 4) {
            fragment = SettingFragment.newInstance();
        } else {
            if (position > 5) {
                title = filter[0];
                AppConfig.filterQuery = filter[1];
            }
            fragment = HomeFragment.newInstance();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        supportInvalidateOptionsMenu();
    }

    // 1 Home, 2 Favorites, 3 Downloads, 4 Recent, 5 Settings
    public void setCurrentSection(int section) {
        int[] titles = {R.string.title_section1, R.string.title_section2, R.string.title_section3,
                R.string.title_section4, R.string.title_section5};
        title = getString(titles[section - 1]);
        getSupportActionBar().setTitle(title);
        supportInvalidateOptionsMenu();
    }

    private boolean showing(int section) {
        return getString(section).contentEquals(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setTitle(title);
        if (drawerFragment.isDrawerOpen())
            return super.onCreateOptionsMenu(menu);

        SharedPreferences info = getSharedPreferences("MangaItalianoInfo", MODE_PRIVATE);
        if (showing(R.string.title_section1)) {
            getMenuInflater().inflate(R.menu.main_it, menu);
            SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    AppConfig.searchTitle = "";
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
                    return false;
                }
            });
            String sort = info.getString("MANGA_SORT", AppConfig.sortOptions[3]);
            int[] items = {R.id.sortAZ, R.id.sortZA, R.id.sortPopular, R.id.sortTime};
            for (int i = 0; i < items.length; i++)
                menu.findItem(items[i]).setChecked(AppConfig.sortOptions[i].equals(sort));
        } else if (showing(R.string.title_section2) || showing(R.string.title_section3)) {
            getMenuInflater().inflate(showing(R.string.title_section2) ? R.menu.favorites : R.menu.download, menu);
            setupEditActions(menu);
            int sort = info.getInt("OTHER_SORT", 3);
            menu.findItem(sort == 1 ? R.id.sortAZ : sort == 2 ? R.id.sortTime : R.id.sortRecent).setChecked(true);
        } else if (showing(R.string.title_section4)) {
            getMenuInflater().inflate(R.menu.recent, menu);
        }
        return true;
    }

    // Edit shows Delete and Cancel in its place, either of them brings Edit back
    private void setupEditActions(final Menu menu) {
        MenuItem.OnMenuItemClickListener toggle = new MenuItem.OnMenuItemClickListener() {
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
            menu.findItem(id).setOnMenuItemClickListener(toggle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        SharedPreferences.Editor info = getSharedPreferences("MangaItalianoInfo", MODE_PRIVATE).edit();
        if (showing(R.string.title_section2) || showing(R.string.title_section3)) {
            int sort = id == R.id.sortAZ ? 1 : id == R.id.sortTime ? 2 : id == R.id.sortRecent ? 3 : 0;
            if (sort > 0) {
                item.setChecked(true);
                info.putInt("OTHER_SORT", sort).apply();
                Fragment list = showing(R.string.title_section2) ? FavoritesFragment.newInstance() : DownloadsFragment.newInstance();
                getSupportFragmentManager().beginTransaction().replace(R.id.container, list).commit();
            }
        } else if (showing(R.string.title_section1)) {
            int[] items = {R.id.sortAZ, R.id.sortZA, R.id.sortPopular, R.id.sortTime};
            for (int i = 0; i < items.length; i++) {
                if (id == items[i]) {
                    item.setChecked(true);
                    info.putString("MANGA_SORT", AppConfig.sortOptions[i]).apply();
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (!query.trim().isEmpty()) {
            AppConfig.searchTitle = query.trim();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    // Hides the ads of the list on screen once they are removed
    private void refreshAds() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof HomeFragment)
            ((HomeFragment) fragment).refreshAds();
        else if (fragment instanceof FavoritesFragment)
            ((FavoritesFragment) fragment).refreshAds();
        else if (fragment instanceof DownloadsFragment)
            ((DownloadsFragment) fragment).refreshAds();
        else if (fragment instanceof RecentFragment)
            ((RecentFragment) fragment).refreshAds();
    }

    // The drawer's Favorites badge: how many favourites have chapters not seen yet
    private void refreshFavoriteCount() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                for (String favorite : AppConfig.getInstance(MainActivity.this).getList("FAVORITES")) {
                    MangaItem manga = MangaStore.getManga(favorite);
                    count += manga != null && manga.isNew ? 1 : 0;
                }
                final int badge = count;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        drawerFragment.setBadge(badge);
                    }
                });
            }
        }).start();
    }
}
