/*
 * Hosts the drawer-driven content pages and prepares the app at launch: it picks storage paths,
 * starts the ad SDKs unless ad removal is known, and binds the in-app billing service. The billing
 * connection and an e-mail check run in onResume, and either one can set the shared ad-removal
 * flag and then call refreshAdState. The `title` field, set by drawer genre choices and
 * setSectionTitle, decides which options menu onCreateOptionsMenu inflates and which sort
 * preference onOptionsItemSelected writes. Low-priority threads count favorites for the drawer
 * badge, reconcile chapter download states with the files on disk, and fetch an update notice that
 * is shown as a dialog on the UI thread.
 */
package com.quavilia.chinese.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.quavilia.chinese.common.AppPrefs;
import com.quavilia.chinese.common.MangaInfo;
import com.quavilia.chinese.common.MangaStore;
import com.quavilia.chinese.common.MangaUpdateService;
import com.quavilia.chinese.common.StorageLocations;
import com.quavilia.manga_reader.R;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import io.presage.IADHandler;
import io.presage.Presage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Receives search-box query events and drawer selections; both replace the fragment in the
 * container view.
 */
public class MainActivity extends AppCompatActivity implements SearchView.OnQueryTextListener,NavigationDrawerFragment.NavigationDrawerCallbacks

{
	/**
	 * Static, so the value outlives a recreated activity in the same process; onBackPressed
	 * compares it with the current time.
	 */
	private static long lastBackPressTime = 0;

	private NavigationDrawerFragment drawerFragment;
	/**
	 * Compared by content with the section title strings to choose the options menu and the sort
	 * handling; a genre selection sets it to the genre's display name.
	 */
	private CharSequence title;
	private SearchView searchView;
	private MoPubInterstitial interstitial;
	/**
	 * Set only when the settings page is opened and cleared on every drawer selection, so
	 * onActivityResult forwards results to that page only while it is showing.
	 */
	private SettingFragment contentFragment;

	/**
	 * Stores the bound service in the static AppPrefs.billingService, where onDestroy checks it
	 * before unbinding, then asks for owned one-time items using billing API version 3.
	 */
	ServiceConnection billingConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			AppPrefs.billingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			AppPrefs.billingService = IInAppBillingService.Stub.asInterface(service);

			if(AppPrefs.billingService != null)
			{
				try
				{
					// A null continuation token asks for the first page of owned items; a
					// RESPONSE_CODE of 0 is the billing API's success code, and any other code
					// leaves the ad state unchanged.
					Bundle ownedItems = AppPrefs.billingService.getPurchases(3, getPackageName(), "inapp", null);
					int response = ownedItems.getInt("RESPONSE_CODE");
					if (response == 0)
					{
						ArrayList<String> ownedSkus =  ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String>  signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

						// The three lists are parallel, so index i names the same purchase in
						// each; the loop stops at the first "removeads" SKU.
						for (int i = 0; i < purchaseDataList.size(); ++i)
						{
							String purchaseData = purchaseDataList.get(i);
							String signature = signatureList.get(i);
							String sku = ownedSkus.get(i);

							if(sku.equalsIgnoreCase("removeads"))
							{
								// Sets the in-memory flag and also stores it under the "removeads"
								// key, then hides ads straight away with refreshAdState.
								AppPrefs.removeAdsPurchased = true;
								AppPrefs.getInstance().putBoolean2("removeads", true);
								refreshAdState();
								return;
							}
						}
					}
				}
				catch(Exception ex)
				{
					// Any failure, such as a remote error or a missing list, is only logged, and
					// ads stay as they were.
					ex.printStackTrace();
				}
			}
		}
	};

	@Override
	public void onBackPressed()
	{
		// Exit only on a second back press within two seconds
		if(lastBackPressTime + 2000 > System.currentTimeMillis())
		{
			super.onBackPressed();
            if (android.os.Build.VERSION.SDK_INT >= 21)
            {
                // On API 21 and later, finishAndRemoveTask also removes the task from the
                // recent-apps list; older versions only finish the activity.
                finishAndRemoveTask();
            }
            else
            {
                finish();
            }
		}
		else
		{
			Toast.makeText(getBaseContext(), "Press once again to exit!", Toast.LENGTH_SHORT).show();
		}
		
		// Updated on every press, so each press starts a new window: a press at 0 ms shows the
		// toast, one at 1500 ms exits (0+2000 > 1500), but one at 2500 ms would only show the
		// toast again.
		lastBackPressTime = System.currentTimeMillis();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The source name is read from the "RootInfo" preferences, defaults to an empty string and
		// is lowercased before the executor is configured.
		SharedPreferences appSettings = getSharedPreferences("RootInfo", MODE_PRIVATE);
		String mangaSource = appSettings.getString("MANGA-SOURCE", "");
		com.quavilia.AppExecutors.setSource(this, mangaSource.toLowerCase());
        // Both static activity references are set before AppPrefs.init and before any view or
        // fragment is created.
        AppPrefs.currentActivity = this;
		AppPrefs.appActivity = this;
		AppPrefs.init(MainActivity.this);
		setContentView(R.layout.activity_main_zh);
		// Sets the JVM-wide http.agent property, which HttpURLConnection uses as its default
		// User-Agent header for the rest of the process.
		System.setProperty("http.agent", "Chrome");
		
		// Binds explicitly to the Play Store package; BIND_AUTO_CREATE starts the service if
		// needed, and the result arrives asynchronously in billingConnection.
		Intent iapIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");

		iapIntent.setPackage("com.android.vending");
		bindService(iapIntent, billingConnection, Context.BIND_AUTO_CREATE);

		// When the notification alarm is enabled, opening the app clears the notification posted
		// with id 1.
		if(AppPrefs.isNotificationAlarmEnabled(MainActivity.this))
		{
			NotificationManager nManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			nManager.cancel(1);
		}

        // A single handler is registered both for activity lifecycle events and for component
        // callbacks on the Application, and this happens on every onCreate.
        AppLifecycleAdHandler lifecycleHandler  = new AppLifecycleAdHandler();
        getApplication().registerActivityLifecycleCallbacks(lifecycleHandler);
        getApplication().registerComponentCallbacks(lifecycleHandler);

		// Uses the ad-removal flag as it stands at this point; billing or the e-mail check may set
		// it later, and refreshAdState then hides ads.
		if(!AppPrefs.removeAdsPurchased)
		{
			findViewById(R.id.adView).setVisibility(View.GONE);
			
			// Ad SDK start-up errors are caught and logged so they cannot stop the activity from
			// being created.
			try
			{
                Presage.getInstance().setContext(getBaseContext());
                Presage.getInstance().start();
				StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", false);
				StartAppAd.disableSplash();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		else
		{
			findViewById(R.id.adView).setVisibility(View.GONE);
		}

		// Online-only startup work: the update notice check, the update service started with the
		// current favorites list as an extra, and the download rescan.
		if(AppPrefs.isNetworkAvailable(MainActivity.this))
		{
			checkForUpdate();
            Intent intent = new Intent(MainActivity.this, MangaUpdateService.class);
            intent.putStringArrayListExtra("FAVORITES", AppPrefs.getAppPreferences(MainActivity.this).getStringList("FAVORITES"));
            startService(intent);

			refreshDownloads();
		}

		// A null result means no location has been saved yet; otherwise the saved pair holds a
		// display name at index 0 and a path at index 1.
		if(AppPrefs.getStoragePath(MainActivity.this) == null)
		{
			AppPrefs.storageLocations = StorageLocations.getStorageLocations(MainActivity.this);

			// With no storage found, only a warning is shown and the download and cover paths stay
			// unassigned.
			if(AppPrefs.storageLocations.size() == 0)
			{
				Toast.makeText(MainActivity.this, "SD-Card not available. Please check!", Toast.LENGTH_LONG).show();
			}
			else
			{
				// On first run the first detected location is chosen and saved, and the download
				// and cover folders are built under it.
				StorageLocations.StorageLocation location = AppPrefs.storageLocations.get(0);
				AppPrefs.setStorageLocation(MainActivity.this, location);
				AppPrefs.downloadPath = AppPrefs.buildStoragePath(location.path, getString(R.string.app_name), "MangaChinese_DL");
				AppPrefs.coverPath =AppPrefs.buildStoragePath(location.path, getString(R.string.app_name), "MangaChinese_CV");
			}
		}
		else
		{
			String []storagePath = AppPrefs.getStoragePath(MainActivity.this);
			AppPrefs.downloadPath = AppPrefs.buildStoragePath(storagePath[1], getString(R.string.app_name), "MangaChinese_DL");
			AppPrefs.coverPath = AppPrefs.buildStoragePath(storagePath[1], getString(R.string.app_name), "MangaChinese_CV");

			// A saved path that no longer checks out only shows a warning; the paths built from it
			// are still used.
			if(!AppPrefs.checkPath("", storagePath[1]))
			{
				Toast.makeText(MainActivity.this, storagePath[0] + " not available. Please check!", Toast.LENGTH_LONG).show();
			}

			// Re-scans the available locations on a low-priority thread so that
			// AppPrefs.storageLocations is refreshed without delaying startup.
			Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					AppPrefs.storageLocations = StorageLocations.getStorageLocations(MainActivity.this);
				}
			});

			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
		
		// Runs after the download and cover paths have been assigned above.
		MangaStore.init();
		
		drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
		title = getTitle();

		// setUp needs the drawer layout, so it has to run after setContentView.
		drawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
	}
	
	@Override
	protected void onResume()
	{
        // Reset on every resume so the static reference points to the activity currently in the
        // foreground.
        AppPrefs.currentActivity = this;
		super.onResume();

		checkRemoveAdsByEmail();

		// Interstitial flow: the first resume leaves adStage at 0 until the end of this method, so
		// no ad is shown then. On a later resume at stage 1, a ready MoPub interstitial is shown,
		// or a pending one gets a listener that shows it once it loads. Presage is then asked for
		// an ad, and if it finds none a MoPub interstitial is loaded for a later resume. Stage 2
		// stops all further interstitials.
		if(!AppPrefs.removeAdsPurchased && adStage == 1)
		{
			if(interstitial != null)
			{
				if(interstitial.isReady())
				{
					interstitial.show();
					interstitial = null;
					adStage = 2;
				}
				else
				{
					interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener()
					{
						@Override
						public void onInterstitialLoaded(MoPubInterstitial interstitial)
						{
							// The field may already be null if the ad was shown or replaced before
							// this load callback arrives.
							if(MainActivity.this.interstitial != null)
							{
								MainActivity.this.interstitial.show();
							}

							MainActivity.this.interstitial = null;
							adStage = 2;
						}

						@Override
						public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {

						}

						@Override
						public void onInterstitialShown(MoPubInterstitial interstitial) {

						}

						@Override
						public void onInterstitialClicked(MoPubInterstitial interstitial) {

						}

						@Override
						public void onInterstitialDismissed(MoPubInterstitial interstitial) {

						}
					});
				}
			}

			try
			{
				// Presage is tried first; a displayed ad ends the flow, and "not found" falls back
				// to MoPub using the alternate or default ad unit id.
				Presage.getInstance().adToServe(new IADHandler()
				{
					@Override
					public void onAdNotFound()
					{
						if(AppPrefs.useAltAdUnit(getApplicationContext()))
						{
							MainActivity.this.interstitial = new MoPubInterstitial(MainActivity.this, AppPrefs.altAdUnitId);
						}
						else
						{
							MainActivity.this.interstitial = new MoPubInterstitial(MainActivity.this, AppPrefs.adUnitId);
						}

						// Loading is asynchronous; the ad is shown on a later resume, either
						// directly or through the listener attached there.
						MainActivity.this.interstitial.load();
					}

					@Override
					public void onAdFound() { }

					@Override
					public void onAdClosed() { }

					@Override
					public void onAdError(int errorCode) { }

					@Override
					public void onAdDisplayed() { adStage = 2; }
				});
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}

		// Applied on every resume so that an orientation changed in settings takes effect when the
		// user returns.
		this.setRequestedOrientation(AppPrefs.getScreenOrientation(MainActivity.this));

		// Moving from 0 to 1 only after the ad logic above is what makes the first resume skip
		// interstitials.
		if(adStage == 0)
		{
			adStage = 1;
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Positions 0 to 4 are the fixed pages. Any other position is a genre, where genre[0] is the
	 * title and genre[1] the list filter. The filter is cleared first so the fixed pages show
	 * unfiltered lists. A higher position with a null genre changes nothing.
	 */
	@Override
	public void onDrawerItemSelected(int position, String[] genre)
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		AppPrefs.listFilter = "";
		contentFragment = null;

		if(position == 0)
		{
			fragmentManager.beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
		}
		else if(position == 1)
		{
			fragmentManager.beginTransaction().replace(R.id.container, FavoritesFragment.newInstance()).commit();
		}
		else if(position == 2)
		{
			fragmentManager.beginTransaction().replace(R.id.container, DownloadListFragment.newInstance()).commit();
		}
		else if(position == 3)
		{
			fragmentManager.beginTransaction().replace(R.id.container, RecentFragment.newInstance()).commit();
		}
		else if(position == 4)
		{
			contentFragment = SettingFragment.newInstance();
			fragmentManager.beginTransaction().replace(R.id.container, contentFragment).commit();
		}
		else if(genre != null)
		{
			title = genre[0];
			AppPrefs.listFilter = genre[1];
			fragmentManager.beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
		}
	}

	/**
	 * Maps section numbers 1 to 5 to their title strings; any other number leaves the title
	 * unchanged. The new title appears only after updateActionBar runs.
	 */
	public void setSectionTitle(int number)
	{
		switch(number)
		{
			case 1:
				title = getString(R.string.title_section1);
				break;

			case 2:
				title = getString(R.string.title_section2);
				break;

			case 3:
				title = getString(R.string.title_section3);
				break;

			case 4:
				title = getString(R.string.title_section4);
				break;

			case 5:
				title = getString(R.string.title_section5);
				break;
		}
	}

	public void updateActionBar()
	{
		ActionBar actionBar = getSupportActionBar();

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// While the drawer is open, no items are added and only the favorites badge is refreshed.
		// Otherwise the title picks the menu: recent, favorites, downloads, or the main menu with
		// search. The settings title and genre titles get no items.
		if(!drawerFragment.isDrawerOpen())
		{
			if(getString(R.string.title_section4).contentEquals(title))
			{
				getMenuInflater().inflate(R.menu.recent, menu);
			}
			else if(getString(R.string.title_section2).contentEquals(title))
			{
				getMenuInflater().inflate(R.menu.favorites, menu);
				setupEditActions(menu);

				SharedPreferences appSettings = getSharedPreferences("MangaChineseInfo", MODE_PRIVATE);
				// OTHER_SORT is shared by favorites and downloads; 1 is A to Z, 2 is by time, 3 is
				// recent, and any unknown value also checks "recent".
				int sortIndex = appSettings.getInt("OTHER_SORT", 3);

				switch(sortIndex)
				{
					case 1:
						menu.findItem(R.id.sortAZ).setChecked(true);
						break;

					case 2:
						menu.findItem(R.id.sortTime).setChecked(true);
						break;

					case 3:
						menu.findItem(R.id.sortRecent).setChecked(true);
						break;

					default:
						menu.findItem(R.id.sortRecent).setChecked(true);
						break;
				}
			}
			else if(getString(R.string.title_section3).contentEquals(title))
			{
				getMenuInflater().inflate(R.menu.download, menu);
				setupEditActions(menu);

				SharedPreferences appSettings = getSharedPreferences("MangaChineseInfo", MODE_PRIVATE);
				int sortIndex = appSettings.getInt("OTHER_SORT", 3);

				switch(sortIndex)
				{
					case 1:
						menu.findItem(R.id.sortAZ).setChecked(true);
						break;

					case 2:
						menu.findItem(R.id.sortTime).setChecked(true);
						break;

					case 3:
						menu.findItem(R.id.sortRecent).setChecked(true);
						break;

					default:
						menu.findItem(R.id.sortRecent).setChecked(true);
						break;
				}
			}
			else if(!getString(R.string.title_section5).contentEquals(title))
			{
				if(getString(R.string.title_section1).contentEquals(title))
				{
					getMenuInflater().inflate(R.menu.main_zh, menu);

					MenuItem search = menu.findItem(R.id.action_search);
					searchView = (SearchView) search.getActionView();
					setupSearchView(search);

					SharedPreferences appSettings = getSharedPreferences("MangaChineseInfo", MODE_PRIVATE);
					String sortValue = appSettings.getString("MANGA_SORT",
							AppPrefs.sortValues[0]);

					// MANGA_SORT defaults to sortValues[0], which checks "by time"; any stored
					// value that does not end with it checks "popular".
					if(sortValue.endsWith(AppPrefs.sortValues[0]))
					{
						menu.findItem(R.id.sortTime).setChecked(true);
					}
					else
					{
						menu.findItem(R.id.sortPopular).setChecked(true);
					}
				}
			}
			updateActionBar();
			return true;
		}
		else
		{
			refreshFavoriteCount();
			return super.onCreateOptionsMenu(menu);
		}
	}

    /**
     * Toggles edit mode by showing OK and Cancel in place of Edit and back. Returning false lets
     * the click still reach onOptionsItemSelected.
     */
    private void setupEditActions(final Menu menu)
    {
        menu.findItem(R.id.action_edit).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                menu.findItem(R.id.action_ok).setVisible(true);
                menu.findItem(R.id.action_cancel).setVisible(true);
                menu.findItem(R.id.action_edit).setVisible(false);
                return false;
            }
        });

        menu.findItem(R.id.action_ok).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                menu.findItem(R.id.action_ok).setVisible(false);
                menu.findItem(R.id.action_cancel).setVisible(false);
                menu.findItem(R.id.action_edit).setVisible(true);
                return false;
            }
        });

        menu.findItem(R.id.action_cancel).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                menu.findItem(R.id.action_ok).setVisible(false);
                menu.findItem(R.id.action_cancel).setVisible(false);
                menu.findItem(R.id.action_edit).setVisible(true);
                return false;
            }
        });
    }

	private void setupSearchView(MenuItem searchItem)
	{
		// Closing the search view clears AppPrefs.searchTitle and reloads the unfiltered home
		// list.
		searchView.setIconifiedByDefault(true);
		searchView.setOnQueryTextListener(this);
		
		searchView.setOnCloseListener(new SearchView.OnCloseListener()
		{
			@Override
			public boolean onClose()
			{
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					searchView.onActionViewCollapsed();
				}
				AppPrefs.searchTitle = "";
				getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
				return true;
			}
		});

		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener()
		{
                	@Override
            		public void onFocusChange(View v, boolean hasFocus)
			{
				// Hides the soft keyboard whenever the search view is no longer focused, which
				// also covers clearFocus after a submit.
				if(!searchView.isFocused())
		    		{
			    		InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
			    		imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
		    		}
           		}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if(id == R.id.action_search)
		{
			// Tapping the search action starts from an empty query.
			searchView.setQuery("", false);
		}
		
		// On the favorites and downloads pages, the three sort items map to 1, 2 and 3 and are
		// stored in OTHER_SORT. For example, choosing "by time" on favorites stores 2. The page
		// fragment is then recreated so it reloads in the new order.
		if(title.equals(getString(R.string.title_section2)) || title.equals(getString(R.string.title_section3)))
		{
			int sortValue = 0;
			
			if(id == R.id.sortAZ)
			{
				sortValue = 1;
			}
			
			if(id == R.id.sortTime)
			{
				sortValue = 2;
			}
			
			if(id == R.id.sortRecent)
			{
				sortValue = 3;
			}
			
			if(sortValue > 0)
			{
				item.setChecked(true);
				SharedPreferences.Editor editor = getSharedPreferences("MangaChineseInfo", MODE_PRIVATE).edit();
				editor.putInt("OTHER_SORT", sortValue);
				editor.apply();
				
				if(title.equals(getString(R.string.title_section2)))
				{
					getSupportFragmentManager().beginTransaction().replace(R.id.container, FavoritesFragment.newInstance()).commit();
				}
				else if(title.equals(getString(R.string.title_section3)))
				{
					getSupportFragmentManager().beginTransaction().replace(R.id.container, DownloadListFragment.newInstance()).commit();
				}
			}
		}
		else
		{
			// On other pages, the home list order is stored as a string value from
			// AppPrefs.sortValues and the home fragment is recreated.
			if(id == R.id.sortTime) 
			{
				item.setChecked(true);
				SharedPreferences.Editor editor = getSharedPreferences("MangaChineseInfo", MODE_PRIVATE).edit();
				editor.putString("MANGA_SORT", AppPrefs.sortValues[0]);
				editor.apply();
				getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
			}
			
			if(id == R.id.sortPopular)
			{
				item.setChecked(true);
				SharedPreferences.Editor editor = getSharedPreferences("MangaChineseInfo", MODE_PRIVATE).edit();
				editor.putString("MANGA_SORT", AppPrefs.sortValues[1]);
				editor.apply();
				getSupportFragmentManager().beginTransaction().replace(R.id.container, HomeFragment.newInstance()).commit();
			}
		}
		
		// Super's result is returned for every item, including the ones handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onQueryTextChange(String newText)
	{
		// Returning false leaves typing to the search view's default handling; results are loaded
		// only on submit.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{
		// An empty submit does nothing. The query is stored in AppPrefs.searchTitle before the
		// result fragment is created, and clearFocus then lets the focus listener hide the
		// keyboard.
		if(!query.isEmpty())
		{
			FragmentManager fragmentManager = getSupportFragmentManager();
			AppPrefs.searchTitle = query;
			fragmentManager.beginTransaction().replace(R.id.container, SearchResultFragment.newInstance()).commit();
			searchView.clearFocus();
		}
		
		return false;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Unbinds only while the connection callback has left a service in AppPrefs.
		if(AppPrefs.billingService != null)
		{
			unbindService(billingConnection);
		}
	}
		
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
		
		// Forwards results only while the settings page is showing, then re-checks the ad state in
		// case the ad-removal flag changed.
		if(contentFragment != null)
		{
			contentFragment.onActivityResult(requestCode, resultCode, data);
		}
		
		refreshAdState();
    }
	
	/**
	 * Does nothing unless ad removal is set. Otherwise it turns off return ads, hides the banner
	 * and tells the current container fragment, chosen by type, to drop its ads. Other fragment
	 * types are left alone, and errors are only logged.
	 */
	public void refreshAdState()
	{
		if(AppPrefs.removeAdsPurchased)
		{
			StartAppSDK.enableReturnAds(false);
			findViewById(R.id.adView).setVisibility(View.GONE);
			
			try
			{
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);

				if(fragment instanceof  HomeFragment)
				{
					((HomeFragment)fragment).resetAds();
				}
                else if(fragment instanceof DownloadListFragment)
				{
					((DownloadListFragment)fragment).hideAds();
				}
				else if(fragment instanceof RecentFragment)
				{
					((RecentFragment)fragment).resetAds();
				}
                else if(fragment instanceof FavoritesFragment)
                {
                    ((FavoritesFragment)fragment).resetAds();
                }
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

    public void refreshFavoriteCount()
    {
        // Counts the saved favorite keys that MangaStore still marks as favorites; the count runs
        // off the UI thread and the badge is set through runOnUiThread.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    ArrayList<String> mangaList = AppPrefs.getAppPreferences(MainActivity.this).getStringList("FAVORITES");
                    int count = 0;

                    for(String key : mangaList)
                    {
                        // Adds one for each key still marked as a favorite; other keys leave the
                        // count unchanged.
                        count = (MangaStore.isFavorite(key)) ? ++count : count;
                    }

                    final int badgeValue = count;
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            drawerFragment.setBadge(badgeValue);
                        }
                    });
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

		thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

	private void refreshDownloads()
	{
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Walks the saved download keys in reverse order, skipping any manga that
				// MangaStore does not report as downloaded or cannot find.
				ArrayList<String> downloads = AppPrefs.getAppPreferences(MainActivity.this).getStringList("DOWNLOAD");
				Collections.reverse(downloads);
				
				for(String key : downloads)
				{
					if(MangaStore.isDownloaded(key))
					{
						MangaInfo mangaInfo = MangaStore.findManga(key);

						if(mangaInfo != null)
						{
							for(MangaInfo.Chapter chapter : mangaInfo.chapters)
							{
								// A complete chapter is first demoted to 1, so it keeps state 2
								// only if every page file is found again; chapters in other states
								// keep their state unless all pages are present.
								if(chapter.downloadState == 2)
								{
									chapter.downloadState = 1;
								}
								int downloadedCount = 0;
								
								for(MangaInfo.MangaPage page : chapter.pages)
								{
									// A page counts when AppPrefs.getLocalFile finds its file
									// under downloadPath.
									downloadedCount = (AppPrefs.getLocalFile(page.fileName, AppPrefs.downloadPath) != null) ? ++downloadedCount : downloadedCount;
								}
								
								// Example: 7 of 10 page files found gives downloadedPages 7 with
								// no completion mark, and 10 of 10 gives state 2; a chapter with
								// no pages is never marked complete.
								chapter.downloadedPages = downloadedCount;
								
								// A chapter counts as fully downloaded once every page file exists
								if(downloadedCount > 0 && downloadedCount == chapter.pages.size())
								{
									chapter.downloadState = 2;
								}
							}
							
							// The size is taken from the manga's folder, named by its key, under
							// the download path.
							mangaInfo.storageSize = AppPrefs.getFolderSize(AppPrefs.downloadPath + "/" + key);
							MangaStore.saveManga(mangaInfo);
							
							// The manga is saved with its refreshed states before any pending
							// delete runs.
							if(mangaInfo.pendingDelete)
							{
								AppPrefs.deleteDownload(key);
							}
						}
					}
				}
			}
		});
		
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	private void checkForUpdate()
	{
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String message = "";
				String url = "";
				
				try
				{
					// The notice is plain text: line one is the message, line two the link, and an
					// optional line three is the minimum version. For example, "Update ready /
					// app.id / 2.5" shows the dialog on version 2.4 but not on 2.5. A one-line
					// notice leaves the message empty, so nothing is shown.
					String message_pattern = AppPrefs.fetchText("http://appserver.example/Data/Manga_Android/" + getPackageName() + ".msg");
					String[] updateInfo = message_pattern.split("\n");
					
					if(updateInfo.length > 1)
					{
						message = updateInfo[0];
						url = updateInfo[1];
					}
					
					if(updateInfo.length > 2)
					{
						String requiredVersion = updateInfo[2];
						PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
						double curVersion = AppPrefs.parseVersion(packageInfo.versionName);
						double reqVersion = AppPrefs.parseVersion(requiredVersion);
						
						if(curVersion >= reqVersion)
						{
							return;
						}
					}
				}
				catch(Exception ex)
				{
					// A failure after the message was read, such as during version parsing, is
					// logged and the dialog is still shown.
					ex.printStackTrace();
				}
				
				// The dialog has to be built and shown on the UI thread, so it is posted with
				// runOnUiThread.
				if(!message.isEmpty())
				{
					final String dialogMessage = message;
					final String dialogLink = url;
					
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
							dialog.setMessage(dialogMessage);

							dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// A link without a scheme is treated as a store package id
									if (!dialogLink.startsWith("http")) {
										try {
											// The market scheme opens the store app; when no app
											// handles it, the same id is opened as a web store
											// page.
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + dialogLink)));
										} catch (ActivityNotFoundException anfe) {
											startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + dialogLink)));
										}
									} else {
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(dialogLink)));
									}
								}
							});

							dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							dialog.show();
						}
					});
				}
			}
		});
		
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	// Removes ads when the saved e-mail address is on the server's list
	private void checkRemoveAdsByEmail()
    {
        // Runs on every resume until ad removal is set. Each entry on the fetched list must match
        // the saved e-mail exactly after that e-mail is lowercased and trimmed, and an empty saved
        // e-mail never matches.
        if(!AppPrefs.removeAdsPurchased)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        List<String> emailList = Arrays.asList(AppPrefs.fetchText("http://appserver.example/Setting/Email/" + getPackageName() + ".vtt").split("\n"));
                        String email = getSharedPreferences("MangaChineseInfo", MODE_PRIVATE).getString("Email", "").toLowerCase().trim();

                        if(!email.isEmpty() && emailList.contains(email))
                        {
                            AppPrefs.getInstance().putBoolean2("removeads", true);
                            AppPrefs.removeAdsPurchased = true;
                            refreshAdState();
                        }
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
    }

    // 0 before the first resume, 1 when an interstitial may be shown, 2 once one was shown
    private int adStage = 0;
}
