/*
 * Builds the settings screen: a list of setting rows, an account panel with favorites, download
 * and recent counts, and a sync button. onCreateView fills the shared items list in a fixed order.
 * Later code reaches rows by position (8 for database size, 9 for storage, 12 for ad removal), so
 * inserting a row shifts those indices. LoadSettingsTask recomputes the storage figures, then
 * clears the adapter's per-position view cache so every row is rebuilt; most data-changing actions
 * end by starting it again. Sign-in, sign-out and SyncTask all treat the "Email" entry in the
 * MangaVietInfo preferences as the signed-in marker, while SyncTask and clearData act on
 * downloaded files and stored lists.
 */
package com.quavilia.viet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.kyleduo.switchbutton.SwitchButton;
import com.quavilia.RootActivity;
import com.quavilia.all.segmented.SegmentedRadioGroup;
import com.quavilia.manga_reader.R;
import com.quavilia.viet.common.AppConfig;
import com.quavilia.viet.common.DeviceUtil;
import com.quavilia.viet.common.Manga;
import com.quavilia.viet.common.MangaStore;
import com.quavilia.viet.common.MangaUpdateService;
import com.quavilia.viet.common.StorageUtil;
import com.quavilia.viet.notifications.NotificationEventReceiver;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connection-failure callback below only logs; a failed connection changes no state on this
 * screen.
 */
public class SettingFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {
    ListView listSetting;
    /**
     * Host activity, set in onCreateView. Dialogs, preference reads and runOnUiThread calls in
     * this class go through it rather than getActivity(); the one exception is the service start
     * at the end of SyncTask.
     */
    Activity activity;
    private View rootView;
    /**
     * Rows in display order. The adapter holds this same list, and the click handler, the tasks
     * and the purchase and sign-in code all index into it.
     */
    ArrayList<SettingItem> items = new ArrayList<>();
    SettingsAdapter adapter;
    private GoogleApiClient googleApiClient;
    private TextView favoritesCount, downloadCount, recentCount, syncDate;
    private ImageButton syncButton;
    /**
     * False while LoadSettingsTask is running and true once its results are written.
     * SettingsAdapter.onItemSelected ignores storage selections while it is false, so spinner
     * events that arrive during a reload cannot start a move.
     */
    Boolean dataLoaded = false;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.settings, container, false);
        // Falls back to AppConfig.mainActivity when getActivity() returns null, so the code below
        // can still reach preferences and dialogs.
        activity = getActivity() == null ? AppConfig.mainActivity : getActivity();

        rootView.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
        rootView.findViewById(R.id.sign_out_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmSignOut();
            }
        });
        favoritesCount = (TextView) rootView.findViewById(R.id.txtFavorites);
        downloadCount = (TextView) rootView.findViewById(R.id.txtDownload);
        recentCount = (TextView) rootView.findViewById(R.id.txtRecent);
        syncDate = (TextView) rootView.findViewById(R.id.txtSyncDate);
        syncButton = (ImageButton) rootView.findViewById(R.id.btnSync);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Boolean argument true selects merge mode in SyncTask.doInBackground. This
                // button therefore restores the server backup on top of local data instead of
                // wiping local data first.
                YoYo.with(Techniques.Wave).duration(500).playOn(v);
                new SettingFragment.SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            }
        });

        // The last known store price is cached under "removeads" in MangaVietInfo. "$4.99" is
        // shown until a store query has succeeded at least once.
        final SharedPreferences prefs = activity.getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE);
        String removeAdsPrice = prefs.getString("removeads", "$4.99");
        try {
            // Volumes are listed once and kept in AppConfig; the storage spinner in getView reuses
            // them and lists them again only if the list is empty.
            if (AppConfig.storageVolumes == null)
                AppConfig.storageVolumes = StorageUtil.getStorageVolumes(activity);

            // The price is only queried while ads are still shown. The In-app Billing v3 query
            // (API version 3, item type "inapp") runs synchronously during view creation. Any
            // failure, JSON errors included, lands in the catch below and leaves the cached price
            // in place.
            if (AppConfig.billingService != null && !AppConfig.adsRemoved) {
                ArrayList<String> skuList = new ArrayList<String>();
                skuList.add("removeads");
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                Bundle skuDetails = AppConfig.billingService.getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);
                int response = skuDetails.getInt("RESPONSE_CODE");
                // A RESPONSE_CODE of 0 means the query succeeded. Each DETAILS_LIST entry is a
                // JSON object, and only the one whose productId is "removeads" updates both the
                // cache and the label used for row 12.
                if (response == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        final String sku = object.getString("productId");
                        final String price = object.getString("price");
                        if (sku.equals("removeads")) {
                            final SharedPreferences.Editor edit = prefs.edit();
                            edit.putString("removeads", price);
                            edit.apply();
                            removeAdsPrice = price;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        listSetting = (ListView) rootView.findViewById(R.id.listSetting);
        final SharedPreferences rootPrefs = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // A missing source gives an empty name. The two trailing spaces pad the value text: a
        // stored "abc" shows as "ABC  ".
        final String source = rootPrefs.getString("MANGA-SOURCE", "").toUpperCase()+"  ";
        // onCreateView can run again for the same fragment instance, which keeps this list.
        // Clearing it first stops a second pass from appending a duplicate set of rows.
        items.clear();
        // Row positions: 0 source, 1 separator, 2 orientation, 3 default screen, 4 adult, 5
        // notification, 6 zoom, 7 separator, 8 database size, 9 storage, 10 auto delete, 11
        // separator, 12 ad removal, 13 donate, 14 rating, 15 share, 16 more apps, 17 separator, 18
        // mail, 19 version. Positions 8, 9 and 12 are used directly elsewhere.
        items.add(new SettingItem(R.mipmap.ic_launcher, getString(R.string.setting_mangasource), source));
        // An icon of 0 marks a separator: getView hides everything in the row and isEnabled makes
        // it unclickable.
        items.add(new SettingItem(0, "", ""));
        items.add(new SettingItem(R.drawable.orientation, getString(R.string.setting_orientation), ""));
        items.add(new SettingItem(R.drawable.default_screen, getString(R.string.setting_screen), ""));
        items.add(new SettingItem(R.drawable.adult, getString(R.string.setting_adult), ""));
        items.add(new SettingItem(R.drawable.notification, getString(R.string.setting_notification), ""));
        items.add(new SettingItem(android.R.drawable.ic_menu_zoom, getString(R.string.setting_zoom), ""));
        items.add(new SettingItem(0, "", ""));
        // The placeholder stays until LoadSettingsTask.onPostExecute writes the measured folder
        // size into position 8.
        items.add(new SettingItem(R.drawable.db, getString(R.string.setting_db), "...KB"));
        items.add(new SettingItem(R.drawable.storage, getString(R.string.setting_storage), ""));
        items.add(new SettingItem(R.drawable.auto_delete, getString(R.string.setting_delete), ""));
        items.add(new SettingItem(0, "", ""));
        // A check mark means the purchase is owned. The same mark is written into position 12
        // after a purchase or when the signed-in email is found on the server list.
        if (AppConfig.adsRemoved) {
            items.add(new SettingItem(R.drawable.ads, getString(R.string.setting_ads), "\u2714"));
        } else {
            items.add(new SettingItem(R.drawable.ads, getString(R.string.setting_ads), removeAdsPrice));
        }
        items.add(new SettingItem(R.drawable.donate, getString(R.string.setting_donate), ""));
        items.add(new SettingItem(R.drawable.rating, getString(R.string.setting_rating), ""));

        items.add(new SettingItem(R.drawable.share, getString(R.string.setting_share), ""));
        items.add(new SettingItem(R.drawable.more, getString(R.string.setting_more), ""));
        items.add(new SettingItem(0, "", ""));
        items.add(new SettingItem(R.drawable.mail, getString(R.string.setting_mail), ""));
        items.add(new SettingItem(R.drawable.info, getString(R.string.setting_info), "1.1.3"));

        adapter = new SettingsAdapter(activity, R.layout.cell_setting, items);
        listSetting.setAdapter(adapter);
        listSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, final View view, int position, long arg3) {
                // Clicks are matched by icon resource, not by position, so each icon must belong
                // to only one row. Every block below is tested in turn, but at most one matches a
                // given row.
                if (items.get(position).iconRes == R.drawable.db) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    // Passing false keeps the stored lists other than DOWNLOAD. clearData shows
                    // its own confirmation before deleting anything.
                    clearData(false);
                }

                // Confirming removes the stored source and starts RootActivity with the clear-top
                // and clear-task flags, then finishes the current activity.
                if (items.get(position).iconRes == R.mipmap.ic_launcher) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    AlertDialog alert = new AlertDialog.Builder(activity).create();
                    alert.setMessage(getString(R.string.change_source_msg));

                    alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            SharedPreferences prefs = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                            prefs.edit().remove("MANGA-SOURCE").apply();
                            Intent intent = new Intent(activity, RootActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            activity.finish();
                        }
                    });
                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                }

                if (items.get(position).iconRes == R.drawable.rating) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                    }
                }
                // The shared text is the app's store page, with the app name as subject; the
                // chooser lets the user pick the target app.
                if (items.get(position).iconRes == R.drawable.share) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                    startActivity(Intent.createChooser(sharingIntent, "Share..."));
                }
                // Uses the same fallback as the rating row: the store app first, then a web
                // search, both listing the publisher's apps.
                if (items.get(position).iconRes == R.drawable.more) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Vendor")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:Example+Vendor")));
                    }
                }
                // Skipped once ads are removed, so tapping the checked row does nothing.
                if (items.get(position).iconRes == R.drawable.ads && !AppConfig.adsRemoved) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);

                    if (AppConfig.billingService != null) {
                        try {
                            // Asks the billing service for a purchase intent for "removeads"; the
                            // last argument is the developer payload. When the response code is
                            // not 0, nothing happens and no message is shown.
                            Bundle buyIntentBundle = AppConfig.billingService.getBuyIntent(3, activity.getPackageName(), "removeads", "inapp", "Example-Vendor");
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                            if (responseCode == 0) {
                                // Request code 1001 is the one onActivityResult checks. Because
                                // the intent is started from the activity, its result reaches the
                                // activity's onActivityResult first.
                                activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                        1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                        Integer.valueOf(0));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // A failure to open the donation page is only printed, with no message shown to
                // the user.
                if (items.get(position).iconRes == R.drawable.donate) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.me/examplevendor")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Builds a mailto message to the support address with the app name as subject and
                // offers a chooser of mail apps.
                if (items.get(position).iconRes == R.drawable.mail) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@vendor.example", null));
                    email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    startActivity(Intent.createChooser(email, "Choose an Email client :"));
                }

                // A tap anywhere on a toggle row clicks that row's switch. The switch flips and
                // runs the listener set in getView, so the preference is saved exactly as it would
                // be by a direct tap on the switch.
                if (items.get(position).iconRes == R.drawable.adult ||
                        items.get(position).iconRes == R.drawable.notification ||
                        items.get(position).iconRes == android.R.drawable.ic_menu_zoom ||
                        items.get(position).iconRes == R.drawable.auto_delete) {
                    ((SettingsAdapter.ViewHolder) view.getTag()).switchButton.performClick();
                }
            }
        });
        // Runs after the list is attached. Its progress dialog appears at once, and rows 8 and 9
        // are filled when it finishes.
        new LoadSettingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Matches the request code passed to startIntentSenderForResult in the ad-removal click
        // handler.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Only a successful result is parsed. INAPP_PURCHASE_DATA is JSON whose productId
            // names the bought item. For "removeads", the flag is saved through AppConfig,
            // mirrored in the static field, and row 12 shows a check mark. The thank-you dialog
            // appears for any product that parses.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    if (sku.equalsIgnoreCase("removeads")) {
                        AppConfig.getInstance().putBoolean("removeads", true);
                        AppConfig.adsRemoved = true;
                        items.get(12).value = "\u2714";
                        adapter.notifyDataSetChanged();
                    }
                    AlertDialog alert = new AlertDialog.Builder(activity).create();
                    alert.setMessage("You have bought the \"RemoveAds\". Excellent choice!");
                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                } catch (JSONException e) {
                    AlertDialog alert = new AlertDialog.Builder(activity).create();
                    alert.setMessage("Failed to parse purchase data.");
                    alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                    e.printStackTrace();
                }
            }
        }
        // The sign-in activity started by signIn returns here. Its intent is decoded into a result
        // and passed to the same handler as a completed silent sign-in.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * One list row. iconRes identifies the row for clicks and layout and is 0 for separators;
     * value is the right-hand text; detail is shown only by the storage row.
     */
    public class SettingItem {
        public String title, value, detail;
        public int iconRes;

        public SettingItem(int resid, String title, String value) {
            this.iconRes = resid;
            this.title = title;
            this.value = value;
            this.detail = "";
        }
    }

    /**
     * Refreshes the figures on the screen. onPreExecute fills the account counters on the UI
     * thread, doInBackground measures storage, and onPostExecute writes rows 8 and 9 and forces
     * every row to be rebuilt.
     */
    private class LoadSettingsTask extends AsyncTask<Void, Void, String[]> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            dataLoaded = false;
            final SharedPreferences prefs = activity.getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE);
            // Counts are filled in only when an account is stored; otherwise the counter texts are
            // left unchanged.
            if (!prefs.getString("Email", "").isEmpty()) {
                favoritesCount.setText(String.valueOf(AppConfig.getInstance(activity).getStringList("FAVORITES").size()));
                downloadCount.setText(String.valueOf(AppConfig.getInstance(activity).getStringList("DOWNLOAD").size()));
                recentCount.setText(String.valueOf(AppConfig.getInstance(activity).getStringList("RECENT").size()));
                // A missing sync date shows as "none".
                syncDate.setText(getString(R.string.setting_sync) + ": " + prefs.getString("SyncDate", "none"));
                syncDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
            }

            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(getString(R.string.reload_msg));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected String[] doInBackground(Void... params) {
            // stats[0] holds the app folder's size and stats[1] the free space. If anything
            // throws, the remaining entries stay null. When the folder does not exist, size stays
            // 0 and stats[0] reads "0 bytes"; onItemSelected relies on that leading "0".
            String stats[] = new String[2];
            long size = 0;
            try {
                String path = AppConfig.joinPaths(AppConfig.getStoragePath(activity, false), getString(R.string.app_name));
                File dir = new File(path);
                if (dir.exists())
                    size = org.apache.commons.io.FileUtils.sizeOfDirectory(dir);
                stats[0] = org.apache.commons.io.FileUtils.byteCountToDisplaySize(size);
                String freeSpace = AppConfig.getFreeSpace(AppConfig.getStoragePath(activity, false));
                // getFreeSpace can return null, which is shown as "Not Available!".
                stats[1] = freeSpace == null ? "Not Available!" : freeSpace;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return stats;
        }

        @Override
        protected void onPostExecute(String[] result) {
            try {
                // Set before the rows are rebuilt, so the storage spinner's listener accepts
                // changes again from this point.
                dataLoaded = true;
                items.get(8).value = result[0];
                items.get(9).value = result[1];

                progressDialog.dismiss();
                // Clearing the cache makes the next getView inflate fresh rows, which reloads the
                // switches and spinners from AppConfig. notifyDataSetChanged alone would only
                // update the texts of cached rows.
                adapter.clearViewCache();
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds each row once and keeps it by position, and also acts as the storage spinner's
     * listener. Row controls read and write their settings through AppConfig directly.
     */
    private class SettingsAdapter extends ArrayAdapter<SettingItem> implements AdapterView.OnItemSelectedListener {

        /**
         * Index of the storage entry currently in use. It is set when the storage row is built and
         * again after a location change completes, and onItemSelected compares against it so that
         * reselecting the current entry does nothing.
         */
        private int selectedIndex = 0;
        private Context context;
        private int layoutRes;
        private List<SettingItem> items;
        /**
         * One inflated view per list position, or null. convertView is not used, so a row keeps
         * its controls and listeners until clearViewCache is called.
         */
        private List<View> cachedViews;

        public SettingsAdapter(final Context context, final int layoutRes, final List<SettingItem> objects) {
            super(context, layoutRes, objects);
            this.items = objects;
            this.layoutRes = layoutRes;
            this.context = context;
            cachedViews = new ArrayList<View>();
        }

        // Rows with no icon are blank separators
        @Override
        public boolean isEnabled(int position) {
            if (items.get(position).iconRes == 0)
                return false;
            return super.isEnabled(position);
        }

        /**
         * Only empties the cache. The caller must also call notifyDataSetChanged before the rows
         * are actually rebuilt.
         */
        public void clearViewCache() {
            cachedViews.clear();
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View itemView = convertView;
            SettingItem item = items.get(position);

            // Builds a new row when this position has no cached view yet. For example, the first
            // request for position 3 on an empty cache inflates a row, pads the cache to four
            // slots and stores the row in the last one.
            if (cachedViews.size() <= position || cachedViews.get(position) == null) {
                ViewHolder holder = new ViewHolder();
                try {
                    // Inflated without a parent, so layout params on the cell's root element are
                    // not applied.
                    itemView = LayoutInflater.from(context).inflate(layoutRes, null);

                    holder.icon = (ImageView) itemView.findViewById(R.id.item_icon);
                    holder.title = (TextView) itemView.findViewById(R.id.item_title);
                    holder.value = (TextView) itemView.findViewById(R.id.item_value);
                    holder.storageInfo = (TextView) itemView.findViewById(R.id.storageInfo);
                    holder.spinner = (Spinner) itemView.findViewById(R.id.spinner);
                    holder.segmentControl = (SegmentedRadioGroup) itemView.findViewById(R.id.segmentControl);
                    holder.switchButton = (SwitchButton) itemView.findViewById(R.id.switchButton);
                    holder.imageButton = (ImageButton) itemView.findViewById(R.id.btnImage);

                    // Every row starts with the optional controls hidden or invisible. The icon
                    // checks below switch on only the controls that row uses.
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.title.setVisibility(View.VISIBLE);
                    holder.value.setVisibility(View.VISIBLE);
                    holder.imageButton.setVisibility(View.GONE);
                    holder.spinner.setVisibility(View.GONE);
                    holder.storageInfo.setVisibility(View.GONE);

                    if (item.iconRes == 0) {
                        itemView.setBackgroundResource(R.drawable.transparent);
                        holder.icon.setVisibility(View.GONE);
                        holder.title.setVisibility(View.GONE);
                        holder.value.setVisibility(View.GONE);
                        holder.segmentControl.setVisibility(View.GONE);
                        holder.switchButton.setVisibility(View.GONE);

                    } else {
                        itemView.setBackgroundColor(Color.WHITE);
                        holder.icon.setImageResource(item.iconRes);
                        holder.title.setText(item.title);
                        holder.value.setText(item.value);
                        // INVISIBLE rather than GONE keeps these controls' space in the layout for
                        // ordinary rows.
                        holder.segmentControl.setVisibility(View.INVISIBLE);
                        holder.switchButton.setVisibility(View.INVISIBLE);
                    }

                    if (item.iconRes == R.drawable.storage) {
                        holder.storageInfo.setText(item.detail);
                        holder.storageInfo.setVisibility(View.VISIBLE);
                        holder.spinner.setVisibility(View.VISIBLE);
                        // The listener is detached while the entries and selection are set up,
                        // then attached again at the end of this block.
                        holder.spinner.setOnItemSelectedListener(null);

                        if (AppConfig.storageVolumes.size() == 0)
                            AppConfig.storageVolumes = StorageUtil.getStorageVolumes(context);

                        // This local array of display names shadows the adapter's items list
                        // within this block.
                        String[] items = new String[AppConfig.storageVolumes.size()];
                        String storagePath = AppConfig.getStoragePath(context, true);
                        // index becomes the position whose display name equals the current storage
                        // path, or stays -1 when none matches.
                        int index = -1, count = 0;
                        for (StorageUtil.StorageVolume volume : AppConfig.storageVolumes) {
                            items[count] = volume.getDisplayName();
                            if (storagePath != null && storagePath.contentEquals(items[count]))
                                index = count;
                            count++;
                        }
                        // A current path that matches no known volume is appended as an extra entry
                        if (index == -1 && storagePath != null) {
                            final String[] tempItems = new String[items.length + 1];
                            for (int i = 0; i < items.length; ++i) {
                                tempItems[i] = items[i];
                            }
                            index = items.length;
                            tempItems[items.length] = storagePath;
                            items = tempItems;
                        }
                        // With no stored path and no match, the first volume is selected. For
                        // example, volumes A and B with path "X" give entries A, B, X and index 2;
                        // the same volumes with a null path give A, B and index 0.
                        if (index < 0)
                            index = 0;

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, items);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        holder.spinner.setAdapter(adapter);
                        ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                        holder.spinner.setSelection(index, false);
                        // Records the entry in use, which onItemSelected compares against.
                        selectedIndex = index;

                        holder.spinner.setOnItemSelectedListener(this);
                    }
                    // Default-screen row: four section titles with the selection taken from
                    // AppConfig.getDefaultScreen. Every selection the spinner reports is saved
                    // directly, without comparing it to the current value.
                    if (item.iconRes == R.drawable.default_screen) {
                        holder.spinner.setVisibility(View.VISIBLE);
                        holder.spinner.setOnItemSelectedListener(null);

                        List<String> items = new ArrayList<String>();
                        items.add(getString(R.string.title_section1));
                        items.add(getString(R.string.title_section2));
                        items.add(getString(R.string.title_section3));
                        items.add(getString(R.string.title_section4));
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, items);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        holder.spinner.setAdapter(adapter);
                        ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                        holder.spinner.setSelection(AppConfig.getDefaultScreen(context), false);

                        holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, final View view, int i, long l) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(view);
                                AppConfig.setDefaultScreen(context, i);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });
                    }
                    if (item.iconRes == R.drawable.auto_delete) {
                        ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        holder.switchButton.setVisibility(View.VISIBLE);
                        // Each toggle row reads its current value from AppConfig when the row is
                        // built and writes every change back. The row click handler reaches the
                        // same listener through performClick.
                        holder.switchButton.setChecked(AppConfig.isAutoDelete(activity));
                        holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(compoundButton);
                                AppConfig.setAutoDelete(activity, isChecked);
                            }
                        });
                    }
                    if (item.iconRes == R.drawable.adult) {
                        ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        holder.switchButton.setVisibility(View.VISIBLE);
                        holder.switchButton.setChecked(AppConfig.isAdultMode(activity));
                        holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(compoundButton);
                                AppConfig.setAdultMode(activity, isChecked);
                            }
                        });
                    }
                    if (item.iconRes == R.drawable.orientation) {
                        ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
                        // The stored orientation selects one of three segments. Any value other
                        // than sensor landscape or sensor portrait shows as "both".
                        switch (AppConfig.getOrientation(activity)) {
                            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE: {
                                holder.segmentControl.check(R.id.btnLandscape);
                                break;
                            }
                            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT: {
                                holder.segmentControl.check(R.id.btnPortrait);
                                break;
                            }
                            default: {
                                holder.segmentControl.check(R.id.btnBoth);
                                break;
                            }
                        }

                        holder.segmentControl.setVisibility(View.VISIBLE);
                        holder.segmentControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(group);
                                if (checkedId == R.id.btnLandscape)
                                    AppConfig.setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                                else if (checkedId == R.id.btnPortrait)
                                    AppConfig.setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                                else if (checkedId == R.id.btnBoth)
                                    AppConfig.setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                                // The saved value is read back from AppConfig and applied to the
                                // host activity at once, so the new orientation takes effect
                                // without a restart.
                                activity.setRequestedOrientation(AppConfig.getOrientation(activity));
                            }
                        });
                    }

                    if (item.iconRes == android.R.drawable.ic_menu_zoom) {
                        ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        holder.switchButton.setVisibility(View.VISIBLE);
                        holder.switchButton.setChecked(AppConfig.isZoomEnabled(activity));
                        holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(compoundButton);
                                AppConfig.setZoomEnabled(activity, isChecked);
                            }
                        });
                    }
                    if (item.iconRes == R.drawable.notification) {
                        ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        holder.switchButton.setVisibility(View.VISIBLE);
                        holder.switchButton.setChecked(AppConfig.isNotificationEnabled(activity));
                        holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(compoundButton);
                                // Switching notifications on schedules the alarm through
                                // NotificationEventReceiver and switching them off cancels it; the
                                // flag is stored afterwards.
                                if (isChecked)
                                    NotificationEventReceiver.schedule(activity);
                                else
                                    NotificationEventReceiver.cancelAlarm(activity);
                                AppConfig.setNotificationEnabled(activity, isChecked);

                            }
                        });
                    }

                    // The donate row also gets an image button that opens the same page as tapping
                    // the row.
                    if (item.iconRes == R.drawable.donate) {
                        holder.imageButton.setVisibility(View.VISIBLE);
                        holder.imageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(view);
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.me/examplevendor")));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // A failure while building the row is only printed; the partly built row is
                    // still tagged and cached below.
                    e.printStackTrace();
                }
                itemView.setTag(holder);
                // Pads the cache with nulls up to this position so that set() has a slot to fill.
                while (cachedViews.size() <= position) {
                    cachedViews.add(null);
                }
                cachedViews.set(position, itemView);
            } else {
                // Cached rows only get their title, value and detail refreshed; their controls and
                // control states stay as first built.
                itemView = cachedViews.get(position);
                ViewHolder holder = (ViewHolder) itemView.getTag();
                holder.title.setText(item.title);
                holder.value.setText(item.value);
                holder.storageInfo.setText(item.detail);
            }

            return itemView;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, final View view, final int position, long l) {
            if (dataLoaded && position != selectedIndex) {
                final String oldPath = AppConfig.downloadPath;
                final String oldCVPath = AppConfig.coverPath;

                if (position < AppConfig.storageVolumes.size() && position >= 0) {
                    final StorageUtil.StorageVolume volume = AppConfig.storageVolumes.get(position);
                    // Volumes flagged as SD cards are refused with a message, and no setting is
                    // saved.
                    if (volume.isSdCard) {
                        AlertDialog alert = new AlertDialog.Builder(context).create();
                        alert.setMessage(getString(R.string.sdcard_msg));
                        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.show();
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    // The previous volume is kept so that a move that cannot fit can be undone. It
                    // is null when selectedIndex points past the volume list, for example at an
                    // appended path entry.
                    final StorageUtil.StorageVolume previousVolume = selectedIndex < AppConfig.storageVolumes.size() ? AppConfig.storageVolumes.get(selectedIndex) : null;
                    // The new volume and both folder paths are switched before the user is asked
                    // about existing files. Answering No therefore keeps the new location and
                    // leaves the old files where they were.
                    AppConfig.saveStorageVolume(context, volume);
                    AppConfig.downloadPath = AppConfig.buildPath(volume.path, getString(R.string.app_name), "MangaViet_DL");
                    AppConfig.coverPath = AppConfig.buildPath(volume.path, getString(R.string.app_name), "MangaViet_CV");

                    // Only offer to move data when something has been downloaded
                    if (!items.get(8).value.startsWith("0")) {
                        AlertDialog alert = new AlertDialog.Builder(context).create();
                        alert.setMessage(getString(R.string.change_storage_msg));
                        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                File dir = new File(oldPath);
                                long downloadSize = 0;
                                if (dir.exists())
                                    downloadSize = org.apache.commons.io.FileUtils.sizeOfDirectory(dir);
                                // Only the old download folder is measured against the free space;
                                // cover files are not counted.
                                if (!AppConfig.hasEnoughSpace(downloadSize)) {
                                    // the files stay where they are, and so does the storage setting
                                    if (previousVolume != null)
                                        AppConfig.saveStorageVolume(context, previousVolume);
                                    AppConfig.downloadPath = oldPath;
                                    AppConfig.coverPath = oldCVPath;
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog alert = new AlertDialog.Builder(context).create();
                                            alert.setTitle(getString(R.string.transfer_fail_msg));
                                            alert.setMessage(getString(R.string.not_enough_sd_msg));
                                            alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            new LoadSettingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                        }
                                                    });
                                                }
                                            });
                                            alert.show();
                                        }
                                    });
                                    return;
                                }
                                // Copying runs on a separate thread behind a progress dialog that
                                // cannot be cancelled. Each folder is copied and then deleted only
                                // when it exists and its old path differs from the new one,
                                // ignoring case. Any exception skips the remaining steps and shows
                                // its message in a toast.
                                final ProgressDialog progressTrans = ProgressDialog.show(activity, getString(R.string.tranfer_msg), getString(R.string.wait_msg), false, false);
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            File olddir = new File(oldPath);
                                            if (!oldPath.equalsIgnoreCase(AppConfig.downloadPath)) {
                                                if (olddir.exists()) {
                                                    org.apache.commons.io.FileUtils.copyDirectory(olddir, new File(AppConfig.downloadPath));
                                                    org.apache.commons.io.FileUtils.deleteDirectory(olddir);
                                                }
                                            }
                                            olddir = new File(oldCVPath);
                                            if (!oldCVPath.equalsIgnoreCase(AppConfig.coverPath)) {
                                                if (olddir.exists()) {
                                                    org.apache.commons.io.FileUtils.copyDirectory(olddir, new File(AppConfig.coverPath));
                                                    org.apache.commons.io.FileUtils.deleteDirectory(olddir);
                                                }
                                            }
                                        } catch (final Exception e) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (e.getLocalizedMessage() != null)
                                                        Toast.makeText(context, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                            e.printStackTrace();
                                        } finally {
                                            // Runs after success or failure: the dialog closes,
                                            // the figures reload, and selectedIndex moves to the
                                            // chosen entry in either case.
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressTrans.dismiss();
                                                    new LoadSettingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                    selectedIndex = position;
                                                }
                                            });
                                        }
                                    }
                                });
                                t.start();
                            }
                        });
                        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new LoadSettingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        // Declining the move still marks the chosen entry as
                                        // current, so choosing it again does nothing.
                                        selectedIndex = position;
                                    }
                                });
                            }
                        });
                        alert.show();
                    } else {
                        // With nothing downloaded there are no files to move, so only the figures
                        // are reloaded.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new LoadSettingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
                    }
                } else {
                    items.get(9).detail = "Not Available!";
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }

        private class ViewHolder {
            ImageView icon;
            TextView title, value;
            Spinner spinner;
            TextView storageInfo;
            SwitchButton switchButton;
            ImageButton imageButton;
            SegmentedRadioGroup segmentControl;
        }
    }

    /**
     * The cast means this fragment can only be attached to a MainActivity, which is told to select
     * tab index 5.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).selectTab(5);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A stored email marks the user as signed in, so the account panel is shown with that
        // email without contacting the sign-in service.
        SharedPreferences prefs = activity.getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE);
        String loginStatus = prefs.getString("Email", "");
        if (loginStatus.isEmpty())
            updateSignInViews(false);
        else {
            ((TextView) rootView.findViewById(R.id.status)).setText(prefs.getString("Email", ""));
            updateSignInViews(true);
        }
    }

    /**
     * Request code for the sign-in activity, checked in onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("SettingFragment.SignIn", "onConnectionFailed:" + connectionResult);
    }

    /**
     * Handles three outcomes. A success with an account stores the email and name, starts the
     * ad-free check and offers a sync. A success without an account and a failure both revoke
     * access and sign out; once signed out, the stored account and ad flag are removed, row 12
     * shows the price again, and the user is asked whether to clear data.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d("SettingFragment.SignIn", "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            GoogleSignInAccount account = result.getSignInAccount();
            if (account != null) {
                ((TextView) rootView.findViewById(R.id.status)).setText(account.getDisplayName());

                final SharedPreferences prefs = activity.getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE);
                final SharedPreferences.Editor edit = prefs.edit();
                edit.putString("Email", account.getEmail());
                edit.putString("EmailName", account.getDisplayName());
                edit.apply();

                // Accounts listed on the server get the ad-free upgrade
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The server list is fetched on a background thread and split into one
                            // entry per line. The stored email is lowercased and trimmed before
                            // the exact match, so a mixed-case stored address only matches a
                            // lowercase line.
                            String result[] = AppConfig.fetchText("http://vendor.example/Setting/Email/" + activity.getPackageName() + ".vtt").split("\n");
                            List<String> emails = Arrays.asList(result);

                            final SharedPreferences prefs = activity.getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE);
                            String email = prefs.getString("Email", "").toLowerCase().trim();
                            if (!email.isEmpty() && emails.contains(email)) {
                                AppConfig.getInstance().putBoolean("removeads", true);
                                AppConfig.adsRemoved = (true);
                                // Only the row's text changes here; it appears the next time the
                                // adapter refreshes its rows.
                                items.get(12).value = "\u2714";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                t.start();
                // Signed in successfully, show authenticated UI.
                showSyncDialog();
                updateSignInViews(true);
            } else {
                updateSignInViews(false);
                try {
                    // Both revoking and signing out are requested; the sign-out callback then
                    // removes the stored account.
                    revokeAccess();
                    Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback() {
                        @Override
                        public void onResult(Result result) {
                            handleStatus((Status) result);
                        }

                        public void handleStatus(Status status) {
                            SharedPreferences prefs = activity.getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.remove("Email");
                            edit.remove("EmailName");
                            edit.apply();
                            AppConfig.getInstance().putBoolean("removeads", false);
                            AppConfig.adsRemoved = (false);
                            // The price shown again is the cached store price, or "$4.99" when
                            // none was cached.
                            items.get(12).value = prefs.getString("removeads", "$4.99");

                            updateSignInViews(false);
                            // true makes clearData also call clearAll on the stored lists after
                            // removing downloads, but only once the user confirms.
                            clearData(true);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            updateSignInViews(false);
            try {
                revokeAccess();
                Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(Result result) {
                        handleStatus((Status) result);
                    }

                    public void handleStatus(Status status) {
                        SharedPreferences prefs = activity.getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.remove("Email");
                        edit.remove("EmailName");
                        edit.apply();
                        AppConfig.getInstance().putBoolean("removeads", false);
                        AppConfig.adsRemoved = (false);
                        items.get(12).value = prefs.getString("removeads", "$4.99");

                        updateSignInViews(false);
                        clearData(true);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches between the sign-in button and the account panel with its sign-out controls.
     */
    private void updateSignInViews(boolean signedIn) {
        if (signedIn) {
            rootView.findViewById(R.id.sign_in_button).setVisibility(View.GONE);
            rootView.findViewById(R.id.status_info).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.sign_out_and_disconnect).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.status_info).setVisibility(View.GONE);
            rootView.findViewById(R.id.sign_out_and_disconnect).setVisibility(View.GONE);
        }
    }

    /**
     * The positive button overwrites: SyncTask receives false and wipes the download and cover
     * folders and the stored lists before restoring the backup. The negative button merges:
     * SyncTask receives true, restores on top of local data and then uploads the settings.
     */
    private void showSyncDialog() {
        final AlertDialog alert = new AlertDialog.Builder(activity).create();
        alert.setMessage(getString(R.string.data_signin_msg));
        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.overwrite_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new SettingFragment.SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
            }
        });

        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.merge_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new SettingFragment.SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            }
        });
        alert.show();
    }

    /**
     * Built once and reused afterwards. It requests an ID token for the web client ID stored in
     * resources, plus the email address, and connects at once so that silentSignIn and the sign-in
     * intent can use it.
     */
    private void buildApiClient() {
        if (googleApiClient == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestScopes(new Scope("email"))
                    .requestEmail()
                    .build();
            googleApiClient = new GoogleApiClient.Builder(activity)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
            googleApiClient.connect();
        }
    }

    private void signIn() {
        buildApiClient();
        // A cached sign-in completes immediately and is handled without any UI; otherwise the
        // interactive sign-in activity is started.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
        if (opr.isDone()) {
            Log.d("SettingFragment.SignIn", "Got cached sign-in");
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {
            try {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            } catch (Exception e) {
                // If starting the sign-in activity throws, the pending silent result is awaited
                // instead behind a progress dialog and handled the same way.
                final ProgressDialog progressDialog = ProgressDialog.show(activity, null, getString(R.string.wait_msg), false, false);
                opr.setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(Result result) {
                        handleResult((GoogleSignInResult) result);
                    }

                    public void handleResult(GoogleSignInResult result) {
                        progressDialog.dismiss();
                        handleSignInResult(result);
                    }
                });

                e.printStackTrace();
            }
        }
    }

    /**
     * Confirming runs SyncTask in sign-out mode, which restores and uploads settings before the
     * account is cleared. No Boolean argument is passed because that mode never reads one.
     */
    private void confirmSignOut() {
        AlertDialog alert = new AlertDialog.Builder(activity).create();
        alert.setMessage(getString(R.string.data_signout_msg));
        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new SettingFragment.SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Revokes the app's access for the account. The callback only switches the panel back to the
     * sign-in button, and exceptions are printed.
     */
    private void revokeAccess() {
        try {
            Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Result result) {
                    handleStatus((Status) result);
                }

                public void handleStatus(Status status) {
                    updateSignInViews(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the account's backup and restores it while a 0–100 progress dialog is shown.
     * signOut selects the sign-out flow; otherwise the first execute argument chooses merge (true)
     * or overwrite (false) and must be supplied. Any exception sets failed, which onPostExecute
     * checks first.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Void> {
        ProgressDialog progressDialog;
        boolean signOut = false;
        boolean failed = false;

        public SyncTask(boolean signOut) {
            this.signOut = signOut;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setMessage(getString(R.string.wait_msg));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(final Boolean... params) {
            try {
                // Sign-out flow: restores the server backup into local data, then uploads the
                // settings with this device's ID; progress goes 20, 80, 100.
                if (signOut) {
                    final SharedPreferences prefs = activity.getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE);
                    InputStream stream = AppConfig.downloadBackup(prefs.getString("Email", ""));
                    publishProgress(20);
                    // The task itself is passed along, which gives restoreFromStream access to
                    // reportProgress.
                    AppConfig.restoreFromStream(stream, false, this);
                    publishProgress(80);
                    AppConfig.uploadSettings(prefs.getString("Email", ""), DeviceUtil.getDeviceId(activity));
                }
                else {
                    // synchronize
                    boolean merge = params[0].booleanValue();
                    final SharedPreferences prefs = activity.getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE);
                    InputStream stream = AppConfig.downloadBackup(prefs.getString("Email", ""));
                    // The backup is downloaded before anything is wiped, so if the download
                    // throws, local data is untouched. Overwrite then cleans both folders and
                    // calls clearAll, with progress 10, 30, 90, 100. Merge skips the wipe, steps
                    // 10, 30, 80, 100 and also uploads the settings.
                    if ((!merge)) {
                        File dir = new File(AppConfig.downloadPath);
                        if (dir.exists()) {
                            org.apache.commons.io.FileUtils.cleanDirectory(dir);
                        }
                        dir = new File(AppConfig.coverPath);
                        if (dir.exists()) {
                            org.apache.commons.io.FileUtils.cleanDirectory(dir);
                        }
                        AppConfig.getInstance(activity).clearAll();
                    }
                    publishProgress(10);
                    if(merge) {
                        publishProgress(30);
                        AppConfig.restoreFromStream(stream, false, this);
                        publishProgress(80);
                        AppConfig.uploadSettings(prefs.getString("Email", ""), DeviceUtil.getDeviceId(activity));
                    }else {
                        publishProgress(30);
                        AppConfig.restoreFromStream(stream, false, this);
                        publishProgress(90);
                    }
                }
                publishProgress(100);
            } catch (Exception e) {
                failed = true;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Values are percentages, matching setMax(100).
            progressDialog.setProgress(progress[0]);
        }

        /**
         * Public wrapper so code outside the task can publish progress, since publishProgress
         * itself is protected.
         */
        public void reportProgress(int progress) {
            publishProgress(progress);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A failure only shows a toast and reloads the figures; in sign-out mode the stored
            // account is kept.
            if (failed) {
                progressDialog.dismiss();
                Toast.makeText(activity, "Failed to sync data!", Toast.LENGTH_LONG).show();
                new LoadSettingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                return;
            }
            // After a sign-out sync, the stored account and ad flag are removed, clearData(true)
            // asks whether to clear data, and the panel is reset. The finally block closes the
            // dialog and signs out of the sign-in client, building the client first if needed.
            if(signOut) {
                try {
                    final SharedPreferences prefs = activity.getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.remove("Email");
                    edit.remove("EmailName");
                    edit.apply();
                    AppConfig.getInstance().putBoolean("removeads", false);
                    AppConfig.adsRemoved = (false);
                    items.get(12).value = prefs.getString("removeads", "$4.99");

                    clearData(true);
                    updateSignInViews(false);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        progressDialog.dismiss();
                        buildApiClient();
                        Auth.GoogleSignInApi.signOut(googleApiClient);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                progressDialog.dismiss();
                new LoadSettingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                try {
                    // After a normal sync, the update service is started with the restored
                    // favorites list.
                    Intent intent = new Intent(getActivity(), MangaUpdateService.class);
                    intent.putStringArrayListExtra("FAVORITES", AppConfig.getInstance(getActivity()).getStringList("FAVORITES"));
                    getActivity().startService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks for confirmation first. A background thread then stops each download in the DOWNLOAD
     * list, resets each manga's downloaded flag, chapter page counts and local path, and empties
     * both folders. Back on the UI thread it empties DOWNLOAD, calls clearAll when clearFavorites
     * is true, and reloads the figures.
     */
    public void clearData(final boolean clearFavorites) {
        AlertDialog alert = new AlertDialog.Builder(activity).create();
        alert.setMessage(getString(R.string.delete_msg));
        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final ProgressDialog progress = ProgressDialog.show(activity, null, getString(R.string.wait_msg), false, false);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for (String item : AppConfig.getInstance(activity).getStringList("DOWNLOAD")) {
                                AppConfig.stopDownload(item);
                                // Entries not found in MangaStore only have their download
                                // stopped.
                                Manga manga = MangaStore.getManga(item);
                                if (manga != null) {
                                    manga.downloaded = false;
                                    for (Manga.Chapter chapter : manga.chapters) {
                                        chapter.downloadedPages = 0;
                                        chapter.totalPages = 0;
                                        chapter.pages.clear();
                                    }
                                    manga.localPath = "";
                                    MangaStore.saveManga(manga);
                                }
                            }
                            File dir = new File(AppConfig.downloadPath);
                            if (dir.exists()) {
                                org.apache.commons.io.FileUtils.cleanDirectory(dir);
                            }
                            dir = new File(AppConfig.coverPath);
                            if (dir.exists()) {
                                org.apache.commons.io.FileUtils.cleanDirectory(dir);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Runs even when cleaning throws, so DOWNLOAD is always emptied and
                            // the progress dialog closed.
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    AppConfig.getInstance(activity).putStringList("DOWNLOAD", new ArrayList<String>());
                                    if(clearFavorites)
                                        AppConfig.getInstance(activity).clearAll();
                                    progress.dismiss();
                                    new LoadSettingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                        }
                    }
                });
                t.start();
            }
        });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }
}
