package com.quavilia.french.activity;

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
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.quavilia.AppExecutors;
import com.quavilia.french.common.AppPrefs;
import com.quavilia.french.common.MangaInfo;
import com.quavilia.french.common.MangaRepository;
import com.quavilia.french.common.MangaUpdateService;
import com.quavilia.french.common.StorageUtils;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    private static long lastBackPressTime = 0;

    private NavigationDrawerFragment drawerFragment;
    private CharSequence title = "";

    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppPrefs.billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppPrefs.billingService = IInAppBillingService.Stub.asInterface(service);
            if (AppPrefs.billingService == null)
                return;
            try {
                // restore a purchase that was made before
                Bundle owned = AppPrefs.billingService.getPurchases(3, getPackageName(), "inapp", null);
                ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                if (owned.getInt("RESPONSE_CODE") == 0 && skus != null && skus.contains("removeads")) {
                    AppPrefs.adsRemoved = true;
                    AppPrefs.getInstance(MainActivity.this).putBoolean("removeads", true);
                    refreshAds();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        AppPrefs.currentActivity = this;
        AppPrefs.appContext = this;
        AppPrefs.adsRemoved = AppPrefs.getInstance(this).getBoolean("removeads");

        // the download and cover folders on the chosen storage, the first volume at the first start
        if (AppPrefs.getStoragePath(this, false) == null) {
            AppPrefs.storageVolumes = StorageUtils.getStorageVolumes(this);
            if (AppPrefs.storageVolumes.isEmpty())
                Toast.makeText(this, "SD-Card not available. Please check!", Toast.LENGTH_LONG).show();
            else
                AppPrefs.setStorageVolume(this, AppPrefs.storageVolumes.get(0));
        }
        AppPrefs.prepareChapter(this);

        setContentView(R.layout.activity_main_fr);

        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        billing.setPackage("com.android.vending");
        bindService(billing, billingConnection, Context.BIND_AUTO_CREATE);

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(1);

        AppLifecycleCallbacks lifecycleCallbacks = new AppLifecycleCallbacks();
        getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        getApplication().registerComponentCallbacks(lifecycleCallbacks);

        if (AppPrefs.hasSavedSource(this)) {
            Intent update = new Intent(this, MangaUpdateService.class);
            update.putStringArrayListExtra("FAVORITES", AppPrefs.getInstance(this).getStringList("FAVORITES"));
            startService(update);
        }
        AppPrefs.processQueue();

        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
    }

    @Override
    protected void onResume() {
        AppPrefs.currentActivity = this;
        super.onResume();
        setRequestedOrientation(AppPrefs.getOrientationLock(this));
        refreshFavoriteCount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(billingConnection);
    }

    @Override
    public void onBackPressed() {
        // exit on a second back press within two seconds
        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
        }
        lastBackPressTime = System.currentTimeMillis();
    }

    // Rows 0-4 are the sections; a genre row filters the home list by category, a letter row by letter
    @Override
    public void onItemSelected(int position, String[] row) {
        AppPrefs.categoryFilter = "";
        AppPrefs.alphaFilter = "";
        Fragment fragment;
        if (position == 0)
            fragment = HomeFragment.newInstance();
        else if (position == 1)
            fragment = FavoritesFragment.newInstance();
        else if (position == 2)
            fragment = DownloadFragment.newInstance();
        else if (position == 3)
            fragment = RecentFragment.newInstance();
        else if (position == 4)
            fragment = SettingFragment.newInstance();
        else if (row != null) {
            if (position > AppPrefs.sectionNames.length + 5)
                AppPrefs.alphaFilter = row[1];
            else
                AppPrefs.categoryFilter = row[1];
            title = row[0];
            supportInvalidateOptionsMenu();
            fragment = HomeFragment.newInstance();
        } else
            return;
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    public void onSectionAttached(int number) {
        String[] titles = {getString(R.string.title_section1), getString(R.string.title_section2), getString(R.string.title_section3),
                getString(R.string.title_section4), getString(R.string.title_section5)};
        title = titles[number - 1];
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (drawerFragment != null && drawerFragment.isDrawerOpen()) {
            refreshFavoriteCount();
            return super.onCreateOptionsMenu(menu);
        }

        SharedPreferences info = getSharedPreferences("MangaFrenchInfo", MODE_PRIVATE);
        if (title.equals(getString(R.string.title_section2)) || title.equals(getString(R.string.title_section3))) {
            getMenuInflater().inflate(title.equals(getString(R.string.title_section2)) ? R.menu.favorites : R.menu.download, menu);
            setupEditActions(menu);
            int[] sortItems = {R.id.sortAZ, R.id.sortTime, R.id.sortRecent};
            int sort = info.getInt("OTHER_SORT", 3);
            menu.findItem(sortItems[sort >= 1 && sort <= 3 ? sort - 1 : 2]).setChecked(true);
        } else if (title.equals(getString(R.string.title_section4))) {
            getMenuInflater().inflate(R.menu.recent, menu);
        } else if (!title.equals(getString(R.string.title_section5))) {
            getMenuInflater().inflate(R.menu.main_fr, menu);
            int[] sortItems = {R.id.sortAZ, R.id.sortPopular, R.id.sortTime};
            String sort = info.getString("MANGA_SORT", AppPrefs.mangaSortOptions[2]);
            for (int i = 0; i < sortItems.length; i++)
                menu.findItem(sortItems[i]).setChecked(AppPrefs.mangaSortOptions[i].equals(sort));
        }
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(title);
        return true;
    }

    // Edit shows OK and Cancel in its place until one of them is chosen
    private void setupEditActions(final Menu menu) {
        MenuItem.OnMenuItemClickListener toggle = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean editing = item.getItemId() == R.id.action_edit;
                menu.findItem(R.id.action_ok).setVisible(editing);
                menu.findItem(R.id.action_cancel).setVisible(editing);
                menu.findItem(R.id.action_edit).setVisible(!editing);
                return false;
            }
        };
        for (int id : new int[]{R.id.action_edit, R.id.action_ok, R.id.action_cancel})
            menu.findItem(id).setOnMenuItemClickListener(toggle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        SharedPreferences.Editor editor = getSharedPreferences("MangaFrenchInfo", MODE_PRIVATE).edit();
        if (id == R.id.action_search) {
            startActivity(new Intent(this, SearchActivity.class));
        } else if (title.equals(getString(R.string.title_section2)) || title.equals(getString(R.string.title_section3))) {
            int sort = id == R.id.sortAZ ? 1 : id == R.id.sortTime ? 2 : id == R.id.sortRecent ? 3 : 0;
            if (sort > 0) {
                item.setChecked(true);
                editor.putInt("OTHER_SORT", sort).apply();
                Fragment list = title.equals(getString(R.string.title_section2)) ? FavoritesFragment.newInstance() : DownloadFragment.newInstance();
                getSupportFragmentManager().beginTransaction().replace(R.id.container, list).commit();
            }
        } else {
            int sort = id == R.id.sortAZ ? 0 : id == R.id.sortPopular ? 1 : id == R.id.sortTime ? 2 : -1;
            if (sort >= 0) {
                item.setChecked(true);
                editor.putString("MANGA_SORT", AppPrefs.mangaSortOptions[sort]).apply();
                getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // The purchase of SettingFragment comes back here (startIntentSenderForResult of the activity)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof SettingFragment)
            fragment.onActivityResult(requestCode, resultCode, data);
        refreshAds();
    }

    public void refreshAds() {
        if (!AppPrefs.adsRemoved)
            return;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof HomeFragment)
            ((HomeFragment) fragment).refreshAds();
        else if (fragment instanceof FavoritesFragment)
            ((FavoritesFragment) fragment).refreshAds();
        else if (fragment instanceof RecentFragment)
            ((RecentFragment) fragment).refreshAds();
        else if (fragment instanceof DownloadFragment)
            ((DownloadFragment) fragment).resetAds();
    }

    // The drawer's Favorites badge: the favourites that have new chapters
    private void refreshFavoriteCount() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                for (String favorite : AppPrefs.getInstance(MainActivity.this).getStringList("FAVORITES")) {
                    MangaInfo manga = MangaRepository.findManga(favorite);
                    count += manga != null && manga.isNew ? 1 : 0;
                }
                final int badge = count;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (drawerFragment != null && drawerFragment.getView() != null)
                            drawerFragment.setBadgeCount(badge);
                    }
                });
            }
        }).start();
    }
}
