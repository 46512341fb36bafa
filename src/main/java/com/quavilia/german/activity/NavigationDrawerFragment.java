package com.quavilia.german.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quavilia.german.adapter.DrawerListAdapter;
import com.quavilia.german.common.AppStorage;
import com.quavilia.german.common.PageFetcher;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */

public class NavigationDrawerFragment extends Fragment
{

	/**
	 * Per the design guidelines, you should show the drawer on launch until the user manually
	 * expands it. This shared preference tracks this.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	private ListView drawerListView;
	private View fragmentContainerView;
	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationCallbacks callbacks;
	private DrawerListAdapter drawerAdapter;

	private int currentPosition = 0;
	private int[] checkedPositions;
	private boolean loadingGenres = false;
	private boolean userLearnedDrawer;
	private boolean fromSavedInstanceState;

	private String[] sectionTitles;
	private String[] subtitles;
	private List<String> items;
	private int icons[];

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Read in the flag indicating whether or not the user has demonstrated awareness of the
		// drawer. See PREF_USER_LEARNED_DRAWER for details.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		userLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER,false);

		if (savedInstanceState != null)
		{
			currentPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
			fromSavedInstanceState = true;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Indicate that this fragment would like to influence the set of actions in the action bar.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		drawerListView = (ListView)inflater.inflate(R.layout.fragment_navigation_drawer,container,false);
		drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (position == 0)
				{
					icons[0] = R.drawable.home_icon;
					icons[1] = R.drawable.favorites_icon;
					icons[2] = R.drawable.download_green;
					icons[3] = R.drawable.recent_icon;
					icons[4] = R.drawable.setting;
				}
				else if (position == 1)
				{
					icons[0] = R.drawable.home_icon;
					icons[1] = R.drawable.favorites_icon;
					icons[2] = R.drawable.download_green;
					icons[3] = R.drawable.recent_icon;
					icons[4] = R.drawable.setting;
				}
				else if (position == 2)
				{
					icons[0] = R.drawable.home_icon;
					icons[1] = R.drawable.favorites_icon;
					icons[2] = R.drawable.download_green;
					icons[3] = R.drawable.recent_icon;
					icons[4] = R.drawable.setting;
				}
				else if (position == 3)
				{
					icons[0] = R.drawable.home_icon;
					icons[1] = R.drawable.favorites_icon;
					icons[2] = R.drawable.download_green;
					icons[3] = R.drawable.recent_icon;
					icons[4] = R.drawable.setting;
				}

				// Section headers are not selectable
				if (items.size() > position && (items.get(position).equalsIgnoreCase(getString(R.string.status_name)) || items.get(position).equalsIgnoreCase(getString(R.string.genres_name)) || items.get(position).equalsIgnoreCase(getString(R.string.alphabet_name))))
					return;

				checkedPositions[0] = position;
				drawerAdapter.notifyDataSetChanged();

				selectItem(position);
			}
		});
		sectionTitles = new String[] { getString(R.string.title_section1), getString(R.string.title_section2), getString(R.string.title_section3), getString(R.string.title_section4), getString(R.string.title_section5), getString(R.string.status_name), getString(R.string.status_name_completed), getString(R.string.status_name_ongoing), getString(R.string.genres_name) };
		icons = new int[] { R.drawable.home_icon,R.drawable.favorites_icon,R.drawable.download_green,R.drawable.recent_icon,R.drawable.setting };

		if (getActivity().getIntent().getBooleanExtra("Notification",false))
			currentPosition = 1;
		else if (AppStorage.isOnline(getContext()))
			currentPosition = AppStorage.getSavedPosition(getContext());
		else
			currentPosition = 2;

		checkedPositions = new int[] { currentPosition };
		subtitles = new String[] { null,null,null,null,null };

		items = new ArrayList<>(Arrays.asList(sectionTitles));
		drawerAdapter = new DrawerListAdapter(getActivity(),items,subtitles,icons,checkedPositions);
		drawerListView.setAdapter(drawerAdapter);

		drawerListView.setItemChecked(currentPosition,true);

		if (AppStorage.isOnline(getContext()) && !loadingGenres)
			new GenresLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		selectItem(currentPosition);
		return drawerListView;
	}

	public void setBadgeCount(int value)
	{
		if (value > 0)
			subtitles[1] = String.valueOf(value);
		else
			subtitles[1] = null;

		drawerAdapter.notifyDataSetChanged();
	}

	public boolean isDrawerOpen()
	{
		return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 *
	 * @param fragmentId   The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout)
	{
		fragmentContainerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;

		// Set up the drawer.
		this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,GravityCompat.START);

		ActionBar bar = getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setHomeButtonEnabled(true);
		bar.setHomeAsUpIndicator(R.mipmap.ic_drawer);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the navigation drawer and the action bar app icon.
		drawerToggle = new ActionBarDrawerToggle(getActivity(),drawerLayout,R.mipmap.ic_drawer,R.string.navigation_drawer_open,R.string.navigation_drawer_close)
		{
			@Override
			public void onDrawerClosed(View drawerView)
			{
				super.onDrawerClosed(drawerView);
				if (!isAdded())
					return;

				getActivity().supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView)
			{
				super.onDrawerOpened(drawerView);
				if (!isAdded())
					return;

				if (!userLearnedDrawer)
				{
					// The user manually opened the drawer; store this flag to prevent auto-showing
					// the navigation drawer automatically in the future.
					userLearnedDrawer = true;
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER,true).commit();
				}

				getActivity().supportInvalidateOptionsMenu();
			}
		};

		// If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer,
		// per the navigation drawer design guidelines.
		if (!userLearnedDrawer && !fromSavedInstanceState)
			this.drawerLayout.openDrawer(fragmentContainerView);

		// Defer code dependent on restoration of previous instance state.
		this.drawerLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				drawerToggle.syncState();
			}
		});

		this.drawerLayout.setDrawerListener(drawerToggle);
	}

	private void selectItem(int position)
	{
		currentPosition = position;
		if (drawerListView != null)
			drawerListView.setItemChecked(position,true);
		if (drawerLayout != null)
			drawerLayout.closeDrawer(fragmentContainerView);
		if (callbacks != null)
		{
			if (items != null && items.size() > position)
				callbacks.onNavigationDrawerItemSelected(position,items.get(position));
			else
				callbacks.onNavigationDrawerItemSelected(position,"");
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			callbacks = (NavigationCallbacks)activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		callbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("selected_navigation_drawer_position",currentPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// If the drawer is open, show the global app actions in the action bar.
		if (drawerLayout != null && isDrawerOpen())
		{
			inflater.inflate(R.menu.global,menu);
			restoreActionBar();

			if (items.size() <= 9 && AppStorage.isOnline(getContext()) && !loadingGenres)
				new GenresLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		super.onCreateOptionsMenu(menu,inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (drawerToggle.onOptionsItemSelected(item))
			return true;

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Per the navigation drawer design guidelines, updates the action bar to show the global app
	 * 'context', rather than just what's in the current screen.
	 */
	private void restoreActionBar()
	{
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setTitle(R.string.app_name);
	}

	private ActionBar getActionBar()
	{
		AppCompatActivity activity = (AppCompatActivity)getActivity();
		return activity.getSupportActionBar();
	}

	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public static interface NavigationCallbacks
	{
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationDrawerItemSelected(int position, String item);
	}

	private class GenresLoadTask extends AsyncTask<String,Void,List<String>>
	{
		protected List<String> loadGenres(String... params)
		{
			List<String> results = new ArrayList<>();

			try
			{
				PageFetcher fetch = new PageFetcher("http://de.ninemanga.com/list/Hot-Book/");
				Document page = Jsoup.parse(fetch.fetch(true));
				for (Element el:page.body().getElementsByClass("genreidex").first().getElementsByTag("li"))
				{
					String genre = el.getElementsByTag("a").first().text();
					if (!AppStorage.isValidGenre(genre) || genre.contains("Title="))
						continue;

					results.add(genre);
				}

				results.add(getString(R.string.alphabet_name));
				results.addAll(AppStorage.extraGenres);
			}
			catch (Exception ex) {ex.printStackTrace(); return null;}

			return results;
		}

		protected void applyGenres(List<String> genres)
		{
			loadingGenres = false;

			if (genres != null && items.size() <= 9)
				items.addAll(genres);
			if (drawerAdapter != null)
				drawerAdapter.notifyDataSetChanged();
		}

		@Override protected void onPreExecute()
		{
			loadingGenres = true;
			super.onPreExecute();
		}
		@Override protected List<String> doInBackground(String... params) { return loadGenres(params); }
		@Override protected void onPostExecute(List<String> val) { applyGenres(val); }
	}
}
