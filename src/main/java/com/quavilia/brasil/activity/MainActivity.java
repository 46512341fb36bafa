package com.quavilia.brasil.activity;

import android.app.NotificationManager;
import android.content.ComponentName;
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
import com.quavilia.brasil.common.Manga;
import com.quavilia.brasil.common.MangaRepository;
import com.quavilia.brasil.common.MangaUpdateService;
import com.quavilia.brasil.common.MangaUtils;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;

/**
 * The source's main screen: the drawer (sections and genres) and the chosen screen beside it, with its
 * menu: Home's title search and sorts, the favourites' and downloads' sorts and edit, Recent's clear.
 */
public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, SearchView.OnQueryTextListener {
    private NavigationDrawerFragment drawerFragment;
    private CharSequence title = "";
    // 1 Home (or a genre), 2 Favorites, 3 Downloads, 4 Recent, 5 Settings
    private int section = 1;
    private boolean editing = false;
    private boolean billingBound = false;

    private final ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MangaUtils.appClient = IInAppBillingService.Stub.asInterface(service);
            if (MangaUtils.appClient == null)
                return;
            try {
                // restore a purchase that was made before
                Bundle owned = MangaUtils.appClient.getPurchases(3, getPackageName(), "inapp", null);
                ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                if (owned.getInt("RESPONSE_CODE") == 0 && skus != null && skus.contains("removeads")) {
                    MangaUtils.adsRemoved = true;
                    MangaUtils.getInstance(MainActivity.this).putBoolean("removeads", true);
                    refreshAds();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MangaUtils.appClient = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppExecutors.setSource(this, getSharedPreferences("RootInfo", MODE_PRIVATE).getString("MANGA-SOURCE", "").toLowerCase());
        MangaUtils.currentActivity = this;
        MangaUtils.adsRemoved = MangaUtils.getInstance(this).getBoolean("removeads");
        MangaUtils.prepareFolders(this);
        setContentView(R.layout.activity_main_pt);

        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        billingBound = bindService(billing, billingConnection, BIND_AUTO_CREATE);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
        if (MangaUtils.isNetworkConnected(this))
            startService(new Intent(this, MangaUpdateService.class)
                    .putStringArrayListExtra("FAVORITES", MangaUtils.getInstance(this).getStringList("FAVORITES")));
        MangaUtils.processQueue();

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
    protected void onDestroy() {
        super.onDestroy();
        if (billingBound)
            unbindService(billingConnection);
    }

    // Rows 0-4 are the sections, row 5 the genres header; a genre row shows the home list of that genre
    @Override
    public void onItemSelected(int position, String[] row) {
        MangaUtils.listUrl = "";
        editing = false;
        Fragment fragment;
        if (position == 1)
            fragment = FavoritesFragment.newInstance();
        else if (position == 2)
            fragment = DownloadFragment.newInstance();
        else if (position == 3)
            fragment = RecentFragment.newInstance();
        else if (position == 4)
            fragment = SettingFragment.newInstance();
        else {
            if (position > 5) {
                MangaUtils.listUrl = row[1];
                title = row[0];
                section = 1;
                supportInvalidateOptionsMenu();
            }
            fragment = HomeFragment.newInstance();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    public void onSectionAttached(int number) {
        section = number;
        title = getString(new int[]{R.string.title_section1, R.string.title_section2, R.string.title_section3,
                R.string.title_section4, R.string.title_section5}[number - 1]);
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setTitle(title);
        if (drawerFragment != null && drawerFragment.isDrawerOpen())
            return true;
        SharedPreferences info = getSharedPreferences("MangaBrasilInfo", MODE_PRIVATE);
        if (section == 1) {
            getMenuInflater().inflate(R.menu.main_pt, menu);
            ((SearchView) menu.findItem(R.id.action_search).getActionView()).setOnQueryTextListener(this);
            int[] sortItems = {R.id.sortTime, R.id.sortPopular, R.id.sortAZ};
            String sort = info.getString("MANGA_SORT", MangaUtils.sortUrls[0]);
            for (int i = 0; i < sortItems.length; i++)
                menu.findItem(sortItems[i]).setChecked(MangaUtils.sortUrls[i].equals(sort));
        } else if (section == 2 || section == 3) {
            getMenuInflater().inflate(section == 2 ? R.menu.favorites : R.menu.download, menu);
            int sort = info.getInt("OTHER_SORT", 3);
            menu.findItem(sort == 1 ? R.id.sortAZ : sort == 2 ? R.id.sortTime : R.id.sortRecent).setChecked(true);
            menu.findItem(R.id.action_edit).setVisible(!editing);
            menu.findItem(R.id.action_ok).setVisible(editing);
            menu.findItem(R.id.action_cancel).setVisible(editing);
        } else if (section == 4) {
            getMenuInflater().inflate(R.menu.recent, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        SharedPreferences.Editor editor = getSharedPreferences("MangaBrasilInfo", MODE_PRIVATE).edit();
        if (id == R.id.action_edit || id == R.id.action_ok || id == R.id.action_cancel) {
            editing = id == R.id.action_edit;
            supportInvalidateOptionsMenu();
        } else if (section == 1) {
            int sort = id == R.id.sortTime ? 0 : id == R.id.sortPopular ? 1 : id == R.id.sortAZ ? 2 : -1;
            if (sort >= 0) {
                item.setChecked(true);
                editor.putString("MANGA_SORT", MangaUtils.sortUrls[sort]).apply();
                MangaUtils.listUrl = "";
                getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
            }
        } else if (section == 2 || section == 3) {
            int sort = id == R.id.sortAZ ? 1 : id == R.id.sortTime ? 2 : id == R.id.sortRecent ? 3 : 0;
            if (sort > 0) {
                item.setChecked(true);
                editor.putInt("OTHER_SORT", sort).apply();
                Fragment list = section == 2 ? FavoritesFragment.newInstance() : DownloadFragment.newInstance();
                getSupportFragmentManager().beginTransaction().replace(R.id.container, list).commit();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // The title search: the site's results for the query in place of the list
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (query.trim().isEmpty())
            return false;
        MangaUtils.searchQuery = query.trim();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, SearchFragment.newInstance()).commit();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    // The purchase of SettingFragment comes back here (startIntentSenderForResult of the activity)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (requestCode == 1001 && fragment instanceof SettingFragment)
            fragment.onActivityResult(requestCode, resultCode, data);
        refreshAds();
    }

    // After the purchase that removes the ads, the list screens drop theirs
    public void refreshAds() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof HomeFragment)
            ((HomeFragment) fragment).refreshAds();
        else if (fragment instanceof FavoritesFragment)
            ((FavoritesFragment) fragment).resetAds();
        else if (fragment instanceof RecentFragment)
            ((RecentFragment) fragment).refreshAds();
        else if (fragment instanceof DownloadFragment)
            ((DownloadFragment) fragment).resetAds();
    }

    // The drawer's Favorites badge: the favourites that have new chapters
    private void refreshBadge() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                for (String favorite : MangaUtils.getInstance(MainActivity.this).getStringList("FAVORITES")) {
                    Manga manga = MangaRepository.getManga(favorite);
                    count += manga != null && manga.isNew ? 1 : 0;
                }
                final int badge = count;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (drawerFragment.getView() != null)
                            drawerFragment.setBadgeCount(badge);
                    }
                });
            }
        }).start();
    }
}
