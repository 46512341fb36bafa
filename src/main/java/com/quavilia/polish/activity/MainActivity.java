package com.quavilia.polish.activity;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.android.vending.billing.IInAppBillingService;
import com.quavilia.AppExecutors;
import com.quavilia.manga_reader.R;
import com.quavilia.polish.common.AppConfig;
import com.quavilia.polish.common.Manga;
import com.quavilia.polish.common.MangaRepository;
import com.quavilia.polish.common.MangaUpdateService;
import com.quavilia.polish.common.StorageLocator;

import java.util.ArrayList;

/**
 * The Polish source's main screen as RootActivity opens it: the drawer (sections and genres) and
 * the section on show, with its menu (sort, search, edit, clear).
 */
public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    private NavigationDrawerFragment drawerFragment;
    private CharSequence title = "";
    // Favorites and Downloads: the list is being edited, the menu offers Delete and Cancel
    private boolean editing = false;

    private ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppConfig.billingService = IInAppBillingService.Stub.asInterface(service);
            if (AppConfig.billingService == null)
                return;
            try {
                Bundle owned = AppConfig.billingService.getPurchases(3, getPackageName(), "inapp", null);
                if (owned.getInt("RESPONSE_CODE") == 0 && owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains("removeads")) {
                    AppConfig.adsRemoved = true;
                    AppConfig.getInstance(MainActivity.this).putBoolean("removeads", true);
                    refreshAds();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppConfig.billingService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        AppConfig.currentActivity = this;
        AppConfig.adsRemoved = AppConfig.getInstance(this).getBoolean("removeads");

        String root = AppConfig.getStoragePath(this, false);
        if (root == null) {
            AppConfig.storageOptions = StorageLocator.getStorageOptions(this);
            StorageLocator.StorageOption option = AppConfig.storageOptions.get(0);
            AppConfig.setStorageOption(this, option);
            root = option.root;
        }
        AppConfig.downloadPath = AppConfig.buildFolderPath(root, getString(R.string.app_name), "MangaPolish_DL");
        AppConfig.coverPath = AppConfig.buildFolderPath(root, getString(R.string.app_name), "MangaPolish_CV");

        setContentView(R.layout.activity_main_pl);

        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billing.setPackage("com.android.vending");
        bindService(billing, billingConnection, Context.BIND_AUTO_CREATE);

        if (AppConfig.isNotificationEnabled(this))
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);

        AppLifecycleAdController lifecycleController = new AppLifecycleAdController();
        getApplication().registerActivityLifecycleCallbacks(lifecycleController);
        getApplication().registerComponentCallbacks(lifecycleController);

        if (AppConfig.isNetworkConnected(this)) {
            Intent update = new Intent(this, MangaUpdateService.class);
            update.putStringArrayListExtra("FAVORITES", AppConfig.getInstance(this).getList("FAVORITES"));
            startService(update);
        }

        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
    }

    @Override
    protected void onResume() {
        AppConfig.currentActivity = this;
        super.onResume();
        setRequestedOrientation(AppConfig.getOrientation(this));
        refreshFavoriteCount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (AppConfig.billingService != null)
            unbindService(billingConnection);
    }

    @Override
    public void onDrawerItemSelected(int position, String[] item) {
        Fragment fragment;
        AppConfig.genre = "";
        if (position == 1)
            fragment = FavoritesFragment.newInstance();
        else if (position == 2)
            fragment = DownloadFragment.newInstance();
        else if (position == 3)
            fragment = RecentFragment.newInstance();
        else if (position == 4)
            fragment = SettingFragment.newInstance();
        else {
            if (position > 5 && item != null) {
                title = item[0];
                AppConfig.genre = item[1];
                supportInvalidateOptionsMenu();
            }
            fragment = HomeFragment.newInstance();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    // Called by each section as it is attached: 1 Home, 2 Favorites, 3 Downloads, 4 Recent, 5 Settings
    public void onSectionAttached(int section) {
        int[] titles = {R.string.title_section1, R.string.title_section2, R.string.title_section3, R.string.title_section4, R.string.title_section5};
        title = getString(titles[section - 1]);
        editing = false;
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (drawerFragment.isDrawerOpen())
            return super.onCreateOptionsMenu(menu);

        SharedPreferences settings = getSharedPreferences("MangaPolishInfo", MODE_PRIVATE);
        if (title.equals(getString(R.string.title_section2)) || title.equals(getString(R.string.title_section3))) {
            getMenuInflater().inflate(title.equals(getString(R.string.title_section2)) ? R.menu.favorites : R.menu.download, menu);
            int[] sorts = {R.id.sortAZ, R.id.sortTime, R.id.sortRecent};
            menu.findItem(sorts[settings.getInt("OTHER_SORT", 3) - 1]).setChecked(true);
            menu.findItem(R.id.action_edit).setVisible(!editing);
            menu.findItem(R.id.action_ok).setVisible(editing);
            menu.findItem(R.id.action_cancel).setVisible(editing);
        } else if (title.equals(getString(R.string.title_section4))) {
            getMenuInflater().inflate(R.menu.recent, menu);
        } else if (!title.equals(getString(R.string.title_section5))) {
            getMenuInflater().inflate(R.menu.main_pl, menu);
            int[] sorts = {R.id.sortAZ, R.id.sortPopular, R.id.sortTime};
            String sort = settings.getString("MANGA_SORT", AppConfig.mangaSortOptions[2]);
            for (int i = 0; i < sorts.length; i++)
                menu.findItem(sorts[i]).setChecked(sort.equals(AppConfig.mangaSortOptions[i]));
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(title);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        SharedPreferences.Editor editor = getSharedPreferences("MangaPolishInfo", MODE_PRIVATE).edit();
        boolean lists = title.equals(getString(R.string.title_section2)) || title.equals(getString(R.string.title_section3));

        if (id == R.id.action_search) {
            startActivity(new Intent(this, SearchActivity.class));
        } else if (id == R.id.action_edit || id == R.id.action_ok || id == R.id.action_cancel) {
            // the fragment on show edits its list
            editing = id == R.id.action_edit;
            supportInvalidateOptionsMenu();
        } else if (!lists && (id == R.id.sortAZ || id == R.id.sortPopular || id == R.id.sortTime)) {
            int index = id == R.id.sortAZ ? 0 : id == R.id.sortPopular ? 1 : 2;
            editor.putString("MANGA_SORT", AppConfig.mangaSortOptions[index]).apply();
            item.setChecked(true);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
        } else if (lists && (id == R.id.sortAZ || id == R.id.sortTime || id == R.id.sortRecent)) {
            editor.putInt("OTHER_SORT", id == R.id.sortAZ ? 1 : id == R.id.sortTime ? 2 : 3).apply();
            item.setChecked(true);
            Fragment fragment = title.equals(getString(R.string.title_section2)) ? FavoritesFragment.newInstance() : DownloadFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (requestCode == 1001 && fragment instanceof SettingFragment)
            fragment.onActivityResult(requestCode, resultCode, data);
        refreshAds();
    }

    // Takes the ads off the list on show once they are removed
    public void refreshAds() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof HomeFragment)
            ((HomeFragment) fragment).refreshAds();
        else if (fragment instanceof FavoritesFragment)
            ((FavoritesFragment) fragment).refreshAds();
        else if (fragment instanceof DownloadFragment)
            ((DownloadFragment) fragment).refreshAds();
        else if (fragment instanceof RecentFragment)
            ((RecentFragment) fragment).refreshAds();
    }

    // The drawer's Favorites badge: how many favourites have chapters that the user has not seen
    private void refreshFavoriteCount() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                ArrayList<String> favorites = AppConfig.getInstance(MainActivity.this).getList("FAVORITES");
                for (String favorite : favorites) {
                    Manga manga = MangaRepository.getManga(favorite);
                    if (manga != null && manga.isNew)
                        count++;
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
}
