/*
 * Builds the reader's settings screen. The screen has three parts: a list of option rows drawn by
 * a cached-view adapter, a remove-ads purchase made through the billing service, and an account
 * panel that signs in with Google, syncs data and signs out. Row clicks and the switches, spinners
 * and segments inside the rows write straight to AppSettings. StatsTask is the shared refresh
 * path: it clears dataLoaded, measures storage off the UI thread, writes the sizes into rows 8 and
 * 9, clears the adapter cache and redraws. Storage moves, syncs and deletions all end by starting
 * a new StatsTask. Sign-in leads to promptSyncMode and a SyncTask. Sign-out runs a SyncTask that
 * uploads first, then clears the account and the local data.
 */
package com.quavilia.spanish.activity;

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
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.kyleduo.switchbutton.SwitchButton;
import com.quavilia.RootActivity;
import com.quavilia.all.segmented.SegmentedRadioGroup;
import com.quavilia.manga_reader.R;
import com.quavilia.spanish.common.AppSettings;
import com.quavilia.spanish.common.DeviceUtil;
import com.quavilia.spanish.common.MangaInfo;
import com.quavilia.spanish.common.MangaStorage;
import com.quavilia.spanish.common.MangaUpdateService;
import com.quavilia.spanish.common.StorageUtil;
import com.quavilia.spanish.notifications.NotificationEventReceiver;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is also the connection-failure listener for the Google API client it builds in
 * buildGoogleClient.
 */
public class SettingFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Host activity used for every preference read, dialog and UI-thread hop below. It is set in
     * onCreateView and falls back to AppSettings.currentActivity when getActivity() returns null.
     */
    Activity activity;
    private View rootView;

    private static final String TAG = "SettingFragment.SignIn";
    /**
     * Request code for the interactive sign-in intent. onActivityResult matches it to send the
     * result to handleSignInResult.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Created lazily by buildGoogleClient. It stays null until the user starts a sign-in, or until
     * a sign-out completes its sync, so onDestroy checks it before disconnecting.
     */
    private GoogleApiClient googleApiClient;


    /**
     * Factory with no arguments. All state is built in onCreateView and onStart rather than from a
     * Bundle.
     */
    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.settings, container, false);

        activity = getActivity() == null ? AppSettings.currentActivity : getActivity();

        // Both buttons only start flows. Sign-in goes through buildGoogleClient and a silent
        // attempt first; sign-out asks for confirmation before anything is synced or cleared.
        rootView.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        rootView.findViewById(R.id.sign_out_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOut();
            }
        });

        // These header views show counts for the signed-in account and are filled by
        // StatsTask.onPreExecute. They must be assigned before the StatsTask started at the end of
        // this method, or that task would hit null views.
        favoritesText = (TextView) rootView.findViewById(R.id.txtFavorites);
        downloadText = (TextView) rootView.findViewById(R.id.txtDownload);
        recentText = (TextView) rootView.findViewById(R.id.txtRecent);
        syncDateText = (TextView) rootView.findViewById(R.id.txtSyncDate);
        syncButton = (ImageButton) rootView.findViewById(R.id.btnSync);

        // sync data
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                YoYo.with(Techniques.Wave).duration(500).playOn(view);
                // The sync button always merges. SyncTask(false) takes the non-sign-out path, and
                // the true parameter selects download, import and upload without wiping local
                // data.
                new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            }
        });


        // remove-ads price
        SharedPreferences preference = activity.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
        // Starts from the price cached by the last successful store query, or a fixed fallback, so
        // the row has text even when billing or the network is unavailable.
        String rPrice = preference.getString("removeads", "$4.99");
        try {
            // The storage list is filled once here because getView for the storage row calls
            // AppSettings.storageList.size() and would throw on null.
            if (AppSettings.storageList == null)
                AppSettings.storageList = StorageUtil.getStorageList(activity);

            // The price is queried only when billing is bound and ads are not yet removed. When
            // ads are removed the row shows a check mark, so the price is never displayed.
            if (AppSettings.billingService != null && !AppSettings.adsRemoved) {
                ArrayList<String> skuList = new ArrayList<String>();
                skuList.add("removeads");
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                // Uses in-app billing API version 3 with product type "inapp". A RESPONSE_CODE of
                // 0 means success, and DETAILS_LIST then holds one JSON string per requested
                // product id.
                Bundle skuDetails = AppSettings.billingService.getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);

                if (skuDetails.getInt("RESPONSE_CODE") == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");
                        String price = object.getString("price");
                        // Only the remove-ads entry updates the shown price. It is written back to
                        // preferences so the next screen opening starts with the store price even
                        // offline.
                        if (sku.equals("removeads")) {
                            rPrice = price;

                            SharedPreferences.Editor editor = preference.edit();
                            editor.putString("removeads", rPrice);
                            editor.apply();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here (no connection, bad JSON, a missing list) leaves rPrice at the
            // cached or fallback value, and the screen still builds.
            e.printStackTrace();
        }

        // items
        settingList = (ListView)rootView.findViewById(R.id.listSetting);
        SharedPreferences prefs = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // Two trailing spaces pad the upper-cased source name. An unset source gives only the
        // padding.
        String source = prefs.getString("MANGA-SOURCE", "").toUpperCase() + "  ";

        // Row order matters because positions 8 (data size), 9 (storage) and 12 (remove ads) are
        // read and written by index in StatsTask, onItemSelected, onActivityResult and the
        // sign-out paths. Rows with icon 0 are blank spacers that isEnabled makes unclickable.
        // Click handling and getView match rows on iconRes, so each non-zero icon must stay unique
        // in the list.
        settingItems.add(new SettingItem(R.mipmap.ic_launcher, getString(R.string.setting_mangasource), source));
        settingItems.add(new SettingItem(0, "", ""));
        settingItems.add(new SettingItem(R.drawable.orientation, getString(R.string.setting_orientation), ""));
        settingItems.add(new SettingItem(R.drawable.default_screen, getString(R.string.setting_screen), ""));
        settingItems.add(new SettingItem(R.drawable.adult, getString(R.string.setting_adult), ""));
        settingItems.add(new SettingItem(R.drawable.notification, getString(R.string.setting_notification), ""));
        settingItems.add(new SettingItem(android.R.drawable.ic_menu_zoom, getString(R.string.setting_zoom), ""));
        settingItems.add(new SettingItem(0, "", ""));
        // Placeholder until StatsTask.showStats replaces row 8's value with the measured folder
        // size.
        settingItems.add(new SettingItem(R.drawable.db, getString(R.string.setting_db), "...KB"));
        settingItems.add(new SettingItem(R.drawable.storage, getString(R.string.setting_storage), ""));
        settingItems.add(new SettingItem(R.drawable.auto_delete, getString(R.string.setting_delete), ""));
        settingItems.add(new SettingItem(0, "", ""));
        // When ads are already removed, the row shows a check mark instead of a price, and the
        // click handler ignores the row while adsRemoved stays true.
        if (AppSettings.adsRemoved)
            settingItems.add(new SettingItem(R.drawable.ads, getString(R.string.setting_ads), "\u2714"));
        else
            settingItems.add(new SettingItem(R.drawable.ads, getString(R.string.setting_ads), rPrice));
        settingItems.add(new SettingItem(R.drawable.donate, getString(R.string.setting_donate), ""));
        settingItems.add(new SettingItem(R.drawable.rating, getString(R.string.setting_rating), ""));
        settingItems.add(new SettingItem(R.drawable.share, getString(R.string.setting_share), ""));
        settingItems.add(new SettingItem(R.drawable.more, getString(R.string.setting_more), ""));
        settingItems.add(new SettingItem(0, "", ""));
        settingItems.add(new SettingItem(R.drawable.mail, getString(R.string.setting_mail), ""));
        settingItems.add(new SettingItem(R.drawable.info, getString(R.string.setting_info), "1.1.3"));

        settingAdapter = new SettingAdapter(activity, R.layout.cell_setting, settingItems);
        settingList.setAdapter(settingAdapter);
        settingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int index, long l) {

                // Delete Local DB
                if (settingItems.get(index).iconRes == R.drawable.db) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    // false means only downloads are wiped after the user confirms. Stored
                    // settings and lists other than DOWNLOAD are kept.
                    deleteData(false);
                }

                // Change manga source
                if (settingItems.get(index).iconRes == R.mipmap.ic_launcher) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setMessage(getString(R.string.change_source_msg));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();


                            SharedPreferences prefs = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                            // Removing the saved source and restarting RootActivity with a cleared
                            // task sends the user back through source selection. finish() drops
                            // this activity so back does not return to it.
                            prefs.edit().remove("MANGA-SOURCE").apply();

                            Intent intent = new Intent(activity, RootActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            activity.finish();
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }

                // Rating
                if (settingItems.get(index).iconRes == R.drawable.rating) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    // The store app's URI scheme is tried first. ActivityNotFoundException means
                    // no app handles it, so the web page for the same listing opens instead.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id="
                                        + activity.getPackageName())));
                    }
                }

                // Share
                if (settingItems.get(index).iconRes == R.drawable.share) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);

                    // Shares the store listing link for this package as plain text, with the app
                    // name as subject, through a chooser so the user picks the target app.
                    Intent txtIntent = new Intent(android.content.Intent.ACTION_SEND);
                    txtIntent.setType("text/plain");
                    txtIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                    txtIntent.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                    startActivity(Intent.createChooser(txtIntent, "Share..."));
                }

                // More
                if (settingItems.get(index).iconRes == R.drawable.more) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample+Studio")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/search?q=pub:Sample+Studio")));
                    }
                }

                // Remove Ads
                if (settingItems.get(index).iconRes == R.drawable.ads && !AppSettings.adsRemoved) {
                    // Purchase flow: a buy intent is fetched for the remove-ads product. When
                    // RESPONSE_CODE is 0, its PendingIntent is launched from the host activity
                    // with request code 1001, which onActivityResult matches. Any failure,
                    // including a null bundle or intent, is only logged.
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);

                    if (AppSettings.billingService != null) {
                        try {
                            Bundle buyIntentBundle = AppSettings.billingService.getBuyIntent(3, activity.getPackageName(),
                                    "removeads", "inapp", "Sample-Payload");

                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
                                activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                        1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                        Integer.valueOf(0));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Donate
                if (settingItems.get(index).iconRes == R.drawable.donate) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);

                    // A failure to open the page, such as no browser being installed, is logged
                    // and the click has no other effect.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.me/sampledev")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Email
                if (settingItems.get(index).iconRes == R.drawable.mail) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);

                    // ACTION_SENDTO with a mailto URI limits the chooser to email apps. The
                    // subject is prefilled with the app name.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto","support@sample.example", null));
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    startActivity(Intent.createChooser(intent, "Choose an Email client :"));
                }

                // Checkboxes
                if (settingItems.get(index).iconRes == R.drawable.adult ||
                        settingItems.get(index).iconRes == R.drawable.notification ||
                        settingItems.get(index).iconRes == android.R.drawable.ic_menu_zoom ||
                        settingItems.get(index).iconRes == R.drawable.auto_delete) {

                    // Tapping anywhere on a switch row clicks its switch. That fires the switch's
                    // own listener set in getView, so the setting is saved in one place. The
                    // ViewHolder comes from the tag that getView sets on every row it builds.
                    SettingAdapter.ViewHolder holder = (SettingAdapter.ViewHolder) view.getTag();
                    holder.toggle.performClick();
                }
            }
        });

        // load storage stats
        new StatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request code used when launching the purchase intent. On RESULT_OK with a
        // remove-ads productId, the flag is saved, AppSettings.adsRemoved is set and row 12 shows
        // a check mark. The success dialog is then shown.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Unparseable purchase data throws JSONException, which shows the failure
                    // dialog instead of the success one and leaves the flag unchanged.
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");

                    if (sku.equalsIgnoreCase("removeads")) {
                        AppSettings.getInstance().setBoolean("removeads", true);
                        AppSettings.adsRemoved = true;
                        settingItems.get(12).value = "\u2714";
                        settingAdapter.notifyDataSetChanged();
                    }

                    // success
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setMessage("You have bought the \"RemoveAds\". Excellent choice!");
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                } catch (JSONException e) {
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setMessage("Failed to parse purchase data.");
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();

                    e.printStackTrace();
                }
            }
        }

        // Result of the interactive sign-in started in signIn. Silent results go straight to
        // handleSignInResult without passing through here.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }


    /**
     * Row models in display order, shared with the adapter. Changing a value and calling
     * notifyDataSetChanged redraws the row with the new text.
     */
    ArrayList<SettingItem> settingItems = new ArrayList<SettingItem>();
    ListView settingList;
    SettingAdapter settingAdapter;
    /**
     * False while StatsTask is running. onItemSelected ignores spinner events until showStats sets
     * it, so selections fired while rows are rebuilt do not start a storage move.
     */
    Boolean dataLoaded = false;

    /**
     * One settings row. iconRes identifies the row and 0 marks a spacer; value is the right-hand
     * text; extra is used only by the storage row for its second line.
     */
    public class SettingItem {
        public int iconRes;
        public String title;
        public String value;
        public String extra;

        public SettingItem(int iconRes, String title, String value) {
            this.iconRes = iconRes;
            this.title = title;
            this.value = value;
            this.extra = "";
        }
    }

    /**
     * Keeps one view per position instead of recycling, so each row's widgets and listeners are
     * built once and survive scrolling. clearCache forces a full rebuild on the next draw. The
     * adapter is also the storage spinner's selection listener.
     */
    private class SettingAdapter extends ArrayAdapter<SettingItem> implements AdapterView.OnItemSelectedListener {
        private Context context;
        /**
         * selectedIndex is the spinner position of the storage in use. getView sets it from the
         * stored path, and onItemSelected compares against it to skip re-selecting the same
         * location.
         */
        private int layoutRes, selectedIndex = 0;
        private List<SettingItem> items;
        private List<View> cachedViews;

        public SettingAdapter(Context context, int layoutRes, List<SettingItem> items) {
            super(context, layoutRes, items);
            this.items = items;
            this.layoutRes = layoutRes;
            this.context = context;

            cachedViews = new ArrayList<>();
        }

        @Override
        public boolean isEnabled(int position) {
            // Spacer rows (icon 0) cannot be clicked, so the item-click handler only sees real
            // options.
            return items.get(position).iconRes != 0;
        }

        public void clearCache() {
            cachedViews.clear();
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final SettingItem item = items.get(position);
            View view = convertView;

            // A new view is built when the position has no cached view; cachedViews can be shorter
            // than the list or hold null gaps. Otherwise the cached view is reused and only its
            // texts are refreshed, so widget state and listeners stay as first built.
            if (cachedViews.size() <= position || cachedViews.get(position) == null) {
                final ViewHolder holder = new ViewHolder();

                try {
                    // convertView is not used for new rows. Every row is inflated fresh so that
                    // the cache below owns exactly one view per position.
                    view = LayoutInflater.from(context).inflate(layoutRes, null);

                    holder.icon = (ImageView) view.findViewById(R.id.item_icon);
                    holder.titleText = (TextView) view.findViewById(R.id.item_title);
                    holder.valueText = (TextView) view.findViewById(R.id.item_value);
                    holder.extraText = (TextView) view.findViewById(R.id.storageInfo);
                    holder.spinner = (Spinner) view.findViewById(R.id.spinner);
                    holder.segmentGroup = (SegmentedRadioGroup) view.findViewById(R.id.segmentControl);
                    holder.toggle = (SwitchButton) view.findViewById(R.id.switchButton);
                    holder.imageButton = (ImageButton) view.findViewById(R.id.btnImage);

                    // Resets to the common visible state before the per-row branches below reveal
                    // only the widgets each row needs.
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.titleText.setVisibility(View.VISIBLE);
                    holder.valueText.setVisibility(View.VISIBLE);
                    holder.imageButton.setVisibility(View.GONE);
                    holder.spinner.setVisibility(View.GONE);
                    holder.extraText.setVisibility(View.GONE);

                    // transparent or color
                    if (item.iconRes == 0) {
                        view.setBackgroundResource(R.drawable.transparent);
                        holder.icon.setVisibility(View.GONE);
                        holder.titleText.setVisibility(View.GONE);
                        holder.valueText.setVisibility(View.GONE);
                        holder.segmentGroup.setVisibility(View.GONE);
                        holder.toggle.setVisibility(View.GONE);
                    } else {
                        view.setBackgroundColor(Color.WHITE);
                        holder.icon.setImageResource(item.iconRes);
                        holder.titleText.setText(item.title);
                        holder.valueText.setText(item.value);
                        // INVISIBLE rather than GONE keeps the space of the right-hand controls,
                        // so titles line up. Rows that need a control make it visible further
                        // down.
                        holder.segmentGroup.setVisibility(View.INVISIBLE);
                        holder.toggle.setVisibility(View.INVISIBLE);
                    }

                    // Storage location
                    if (item.iconRes == R.drawable.storage) {
                        holder.extraText.setText(item.extra);
                        holder.extraText.setVisibility(View.VISIBLE);
                        holder.spinner.setVisibility(View.VISIBLE);
                        // The listener is removed while the adapter and selection are set and
                        // reattached at the end, so loading the current location does not count as
                        // a user choice.
                        holder.spinner.setOnItemSelectedListener(null);

                        // An empty list is fetched again here. A null list was already filled in
                        // onCreateView.
                        if (AppSettings.storageList.size() == 0)
                            AppSettings.storageList = StorageUtil.getStorageList(context);

                        // list the known storage locations
                        String[] dirs = new String[AppSettings.storageList.size()];
                        String mangaInfoDirPath = AppSettings.getStoragePath(context, true);
                        int i = 0;
                        // Default selected dir
                        int dirPathIndex = -1;
                        // Each entry's display path is compared with the current storage path to
                        // find which position to preselect.
                        for (StorageUtil.StorageInfo storageInfo : AppSettings.storageList) {
                            dirs[i] = storageInfo.getDisplayPath();
                            if (mangaInfoDirPath != null && mangaInfoDirPath.contentEquals(dirs[i])) {
                                dirPathIndex = i;
                            }
                            i++;
                        }
                        // A stored path that matches no known location is added as an extra last
                        // entry so the spinner can still show it. Example: two known locations and
                        // an unknown current path give three entries with index 2 selected.
                        // Because 2 is not below storageList.size(), picking it later is answered
                        // with "Not Available!" in onItemSelected.
                        if (dirPathIndex == -1 && mangaInfoDirPath != null) {
                            String[] newDirs = new String[dirs.length + 1];
                            for (int d = 0; d < dirs.length; ++d) {
                                newDirs[d] = dirs[d];
                            }
                            dirPathIndex = dirs.length;
                            newDirs[dirs.length] = mangaInfoDirPath;
                            dirs = newDirs;
                        }

                        // When there is no stored path at all, the spinner falls back to the first
                        // entry.
                        if (dirPathIndex < 0)
                            dirPathIndex = 0;

                        ArrayAdapter adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, dirs);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        holder.spinner.setAdapter(adapter);

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.titleText.getLayoutParams();
                        // Keeps the title to the left of the spinner so a long title does not run
                        // underneath it. The same rule is used for the switch and segment rows
                        // below.
                        params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                        //default value
                        holder.spinner.setSelection(dirPathIndex, false);
                        // selectedIndex is recorded before the listener is attached. Any callback
                        // for this initial position then matches selectedIndex and is ignored by
                        // onItemSelected.
                        selectedIndex = dirPathIndex;
                        holder.spinner.setOnItemSelectedListener(this);
                    }

                    // Default start section
                    if (item.iconRes == R.drawable.default_screen) {
                        holder.spinner.setVisibility(View.VISIBLE);
                        holder.spinner.setOnItemSelectedListener(null);

                        // Four section titles. The selected position is the number passed to
                        // setDefaultSection, so this order must match the sections that number
                        // indexes.
                        String[] dirs = {getString(R.string.title_section1),
                                getString(R.string.title_section2),
                                getString(R.string.title_section3),
                                getString(R.string.title_section4)};

                        ArrayAdapter adapter = new ArrayAdapter<String>(context, R.layout.spinner_item, dirs);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        holder.spinner.setAdapter(adapter);

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.titleText.getLayoutParams();
                        params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                        // load current section
                        holder.spinner.setSelection(AppSettings.getDefaultSection(context), false);
                        // Attached after the stored section is selected. Each later choice saves
                        // its position at once.
                        holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(view);
                                AppSettings.setDefaultSection(context, i);
                            }

                            public void onNothingSelected(AdapterView<?> adapterView) {
                            }
                        });
                    }

                    // Notification
                    if (item.iconRes == R.drawable.notification) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.titleText.getLayoutParams();
                        params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                        holder.toggle.setVisibility(View.VISIBLE);
                        // The checked state is set before the listener is attached, so loading the
                        // stored value does not run setupAlarm or cancelAlarm.
                        holder.toggle.setChecked(AppSettings.isNotificationEnabled(activity));
                        holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(buttonView);
                                // Turning the switch on schedules the notification alarm and
                                // turning it off cancels it. The flag is stored after either call.
                                if (isChecked)
                                    NotificationEventReceiver.setupAlarm(activity);
                                else
                                    NotificationEventReceiver.cancelAlarm(activity);
                                AppSettings.setNotificationEnabled(activity, isChecked);
                            }
                        });
                    }

                    // Zoom
                    if (item.iconRes == android.R.drawable.ic_menu_zoom) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.titleText.getLayoutParams();
                        params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                        holder.toggle.setVisibility(View.VISIBLE);
                        // Same pattern as the notification row: load the stored value, then attach
                        // a listener that saves each change.
                        holder.toggle.setChecked(AppSettings.isZoomEnabled(activity));
                        holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(buttonView);
                                AppSettings.setZoomEnabled(activity, isChecked);
                            }
                        });
                    }

                    // Auto delete
                    if (item.iconRes == R.drawable.auto_delete) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.titleText.getLayoutParams();
                        params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                        holder.toggle.setVisibility(View.VISIBLE);
                        holder.toggle.setChecked(AppSettings.isAutoDelete(activity));
                        holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(buttonView);
                                AppSettings.setAutoDelete(activity, isChecked);
                            }
                        });
                    }

                    // Adult
                    if (item.iconRes == R.drawable.adult) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.titleText.getLayoutParams();
                        params.addRule(RelativeLayout.LEFT_OF, R.id.switchButton);

                        holder.toggle.setVisibility(View.VISIBLE);
                        holder.toggle.setChecked(AppSettings.isAdultEnabled(activity));
                        holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(buttonView);
                                AppSettings.setAdultEnabled(activity, isChecked);
                            }
                        });
                    }

                    // Orientation
                    if (item.iconRes == R.drawable.orientation) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.titleText.getLayoutParams();
                        params.addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);

                        // Stored lock values map to segments: sensor landscape and sensor portrait
                        // select their own buttons, and any other value selects both.
                        int orientation = AppSettings.getOrientationLock(activity);
                        switch (orientation) {
                            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                                holder.segmentGroup.check(R.id.btnLandscape);
                                break;

                            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                                holder.segmentGroup.check(R.id.btnPortrait);
                                break;

                            default:
                                holder.segmentGroup.check(R.id.btnBoth);
                                break;
                        }

                        // The segment is checked before its listener is set, so the initial check
                        // writes nothing.
                        holder.segmentGroup.setVisibility(View.VISIBLE);
                        holder.segmentGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(group);

                                // Each segment stores the matching ActivityInfo constant. The
                                // value is then read back and applied to the host activity, so the
                                // screen turns at once without a restart.
                                if (checkedId == R.id.btnLandscape) {
                                    AppSettings.setOrientationLock(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                                }
                                else if (checkedId == R.id.btnPortrait) {
                                    AppSettings.setOrientationLock(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                                }
                                else if (checkedId == R.id.btnBoth) {
                                    AppSettings.setOrientationLock(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                }

                                activity.setRequestedOrientation(AppSettings.getOrientationLock(activity));
                            }
                        });
                    }

                    // Donate
                    if (item.iconRes == R.drawable.donate) {
                        // The donate row also gets an inline image button that opens the same page
                        // as a click on the row.
                        holder.imageButton.setVisibility(View.VISIBLE);
                        holder.imageButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(v);
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://www.paypal.me/sampledev")));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure while binding, for instance a missing view id, is logged. The
                    // partly bound view is still cached and returned.
                    e.printStackTrace();
                }

                // The holder is stored as the tag for the reuse branch and for the switch-row
                // click handler. The list is padded with nulls up to the position. Example: a list
                // of size 3 and position 9 adds seven nulls, then index 9 gets this view.
                view.setTag(holder);
                while (cachedViews.size() <= position)
                    cachedViews.add(null);
                cachedViews.set(position, view);
            } else {
                // Cached rows only get title, value and extra refreshed. Switches, spinners and
                // segments keep their first-bound state until clearCache.
                view = cachedViews.get(position); // reuse view
                // update
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.titleText.setText(item.title);
                holder.valueText.setText(item.value);
                holder.extraText.setText(item.extra);
            }

            return view;
        }

        // Spinner change storage location

        public void onItemSelected(AdapterView<?> adapterView, View view, final int i, long l) {
            // Ignored while stats are loading, and when the user picks the location already in
            // use.
            if (!dataLoaded || i == selectedIndex) return;

            // The old paths are captured before AppSettings is switched, because the transfer
            // copies from them to the new paths.
            final String downloadDir = AppSettings.downloadDir;
            final String coverDir = AppSettings.coverDir;

            // Positions past the known locations, such as the extra entry for an unknown path, are
            // rejected with a message on the storage row, and the setting stays as it was.
            if (i >= AppSettings.storageList.size() || i < 0) {
                settingItems.get(9).extra = "Not Available!";
                settingAdapter.notifyDataSetChanged();
                return;
            }

            StorageUtil.StorageInfo storageInfo = AppSettings.storageList.get(i);
            // storage that cannot be selected
            if (storageInfo.readOnly) {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setMessage(getString(R.string.sdcard_msg));
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
                settingAdapter.notifyDataSetChanged();
                return;
            }

            // Kept so the setting can be restored if the move is refused for lack of space. It is
            // null when the old position was the extra entry.
            final StorageUtil.StorageInfo previousStorage = selectedIndex < AppSettings.storageList.size() ? AppSettings.storageList.get(selectedIndex) : null;
            // change download path
            AppSettings.setStorage(context, storageInfo);

            // Both folders sit in an app-named folder under the chosen storage, so the two paths
            // move together.
            AppSettings.downloadDir = AppSettings.joinPath(new String[] { storageInfo.path, getString(R.string.app_name), "MangaSpanish_DL" });
            AppSettings.coverDir = AppSettings.joinPath(new String[] { storageInfo.path, getString(R.string.app_name), "MangaSpanish_CV" });

            // transfer data only if something is stored
            if (settingItems.get(8).value.startsWith("0")) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        new StatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setMessage(getString(R.string.change_storage_msg));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // check total size
                        File fullDownloadDir = new File(downloadDir);
                        // Only the download folder's size is compared with the free space on the
                        // new location.
                        long downloadSize = fullDownloadDir.exists() ? FileUtils.sizeOfDirectory(fullDownloadDir) : 0;

                        if (AppSettings.hasEnoughSpace(downloadSize)) {
                            ProgressDialog progressDialog = ProgressDialog.show(activity,
                                    getString(R.string.tranfer_msg), getString(R.string.wait_msg), false, false);


                            final ProgressDialog progress = progressDialog;
                            // Copying runs on a plain thread so the UI stays responsive. Each
                            // folder moves only when it exists and its old path differs from the
                            // new one, ignoring case. The copy finishes before the old folder is
                            // deleted, so an exception during the copy leaves the source folder in
                            // place.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Transfer download folder
                                        File downloadFile = new File(downloadDir);
                                        if (!downloadDir.equalsIgnoreCase(AppSettings.downloadDir) && downloadFile.exists()) {
                                            FileUtils.copyDirectory(downloadFile, new File(AppSettings.downloadDir));
                                            FileUtils.deleteDirectory(downloadFile);
                                        }
                                        // Transfer cover folder
                                        File coverFile = new File(coverDir);
                                        if (!coverDir.equalsIgnoreCase(AppSettings.coverDir) && coverFile.exists()) {
                                            FileUtils.copyDirectory(coverFile, new File(AppSettings.coverDir));
                                            FileUtils.deleteDirectory(coverFile);
                                        }
                                    } catch (final Exception e) {
                                        // The error toast is shown only when the exception has a
                                        // message. The stack trace is always logged.
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                if (e.getLocalizedMessage() != null) {
                                                    Toast.makeText(context, "ERROR: " + e.getLocalizedMessage(),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });

                                        e.printStackTrace();
                                    } finally {
                                        // Runs in every case: the dialog closes, stats reload and
                                        // selectedIndex moves to the new position, even after a
                                        // failed copy.
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                progress.dismiss();
                                                new StatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                selectedIndex = i;
                                            }
                                        });
                                    }
                                }
                            }).start();

                        } else {
                            // the files stay where they are, and so does the storage setting
                            if (previousStorage != null)
                                AppSettings.setStorage(context, previousStorage);
                            // Restored together with the storage setting, so the data stays
                            // reachable. After the user dismisses the message, stats reload and
                            // the spinner is rebuilt on the old location.
                            AppSettings.downloadDir = downloadDir;
                            AppSettings.coverDir = coverDir;
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                    alertDialog.setTitle(getString(R.string.transfer_fail_msg));
                                    alertDialog.setMessage(getString(R.string.not_enough_sd_msg));
                                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    new StatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                }
                                            });
                                        }
                                    });
                                    alertDialog.show();
                                }
                            });
                        }
                    }
                });
                // Declining the move keeps the new storage setting, with the data left at the old
                // location. Stats reload and selectedIndex moves to the new position.
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                new StatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                selectedIndex = i;
                            }
                        });

                    }
                });
                alertDialog.show();
            }
        }

        public void onNothingSelected(AdapterView<?> adapterView) {
        }

        private class ViewHolder {
            ImageView icon;
            TextView titleText;
            TextView valueText;
            TextView extraText;
            SwitchButton toggle;
            Spinner spinner;
            SegmentedRadioGroup segmentGroup;
            ImageButton imageButton;
        }
    }


    // sync data with the signed-in account
    public class SyncTask extends AsyncTask<Boolean, Integer, Void> {
        /**
         * Fixed at construction. true selects the sign-out flow and changes what onPostExecute
         * does afterwards.
         */
        boolean signOut = false;
        /**
         * Set by any exception in doInBackground. onPostExecute reads it on the UI thread after
         * the background work ends.
         */
        boolean syncFailed = false;
        ProgressDialog progressDialog;

        public SyncTask(boolean signOut) {
            this.signOut = signOut;
        }

        @Override
        protected void onPreExecute() {
            // Horizontal bar with a maximum of 100. Values published below and through
            // reportProgress are percentages.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setMessage(getString(R.string.wait_msg));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        /**
         * Runs one of three flows. Sign-out: download and import the remote data, then upload the
         * local data with device details. Merge (parameter true): the same three steps. Overwrite
         * (parameter false): download, empty the local folders, clear all stored settings, then
         * import. The sign-out flow never reads the parameter, so it is started with none.
         */
        @Override
        protected Void doInBackground(Boolean... params) {
            try {

                if (signOut) {
                    SharedPreferences preference = activity.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
                    InputStream inputStream = AppSettings.downloadSyncData(preference.getString("Email", ""));
                    publishProgress(20);
                    // The import receives this task so it can report progress through
                    // reportProgress while it works.
                    AppSettings.importSyncData(inputStream, false, this);
                    publishProgress(80);
                    AppSettings.uploadSyncData(preference.getString("Email", ""), DeviceUtil.collectData(activity));
                } else {
                    publishProgress(10);
                    SharedPreferences preference = activity.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
                    // Overwrite 0 or merge 1
                    if (params[0]) {
                        InputStream inputStream = AppSettings.downloadSyncData(preference.getString("Email", ""));
                        publishProgress(30);
                        AppSettings.importSyncData(inputStream, false, this);
                        publishProgress(80);
                        AppSettings.uploadSyncData(preference.getString("Email", ""), DeviceUtil.collectData(activity));
                    } else {
                        // Remote data is fetched before anything local is removed. If the download
                        // throws, the wipe below never runs.
                        InputStream inputStream = AppSettings.downloadSyncData(preference.getString("Email", ""));

                        // Overwrite: remove local data once the remote data is fetched
                        // Delete download folder
                        File downloadFile = new File(AppSettings.downloadDir);
                        if (downloadFile.exists()) {
                            FileUtils.cleanDirectory(downloadFile);
                        }

                        // Delete cover folder
                        File coverFile = new File(AppSettings.coverDir);
                        if (coverFile.exists()) {
                            FileUtils.cleanDirectory(coverFile);
                        }
                        //Remove local
                        AppSettings.getInstance(activity).clear();
                        publishProgress(30);
                        AppSettings.importSyncData(inputStream, false, this);
                        publishProgress(90);
                    }
                }
                // Reached only when no step threw. After an exception, syncFailed is true and the
                // bar stops where it was.
                publishProgress(100);
            } catch (Exception e) {
                syncFailed = true;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is a percentage that matches setMax(100).
            progressDialog.setProgress(values[0]);
        }

        /**
         * Public wrapper so code outside the task, such as importSyncData, can publish progress;
         * publishProgress itself is protected.
         */
        public void reportProgress(int progress) {
            publishProgress(progress);
        }


        /**
         * A failed sign-out sync shows the toast and keeps the account. A successful one clears
         * the stored account and ad flag, offers to delete local data, updates the panel and then
         * signs out of Google. A regular sync reloads stats and starts the update service.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (syncFailed)
                Toast.makeText(activity, "Sync failed.", Toast.LENGTH_LONG).show();
            if (signOut && syncFailed) {
                progressDialog.dismiss();
                return;
            }
            if (signOut) {
                try {
                    SharedPreferences preference = activity.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = preference.edit();
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();

                    // Ad removal is tied to the account here. It is reset on sign-out, and row 12
                    // goes back to the cached price.
                    AppSettings.getInstance().setBoolean("removeads", false);
                    AppSettings.adsRemoved = false;
                    settingItems.get(12).value = preference.getString("removeads", "$4.99");

                    // true means that, after the user confirms, all stored settings are cleared as
                    // well as the downloads.
                    deleteData(true);
                    updateSignInViews(false);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        progressDialog.dismiss();
                        // The client may not exist when the session came only from the stored
                        // email, so it is built before the Google sign-out is requested.
                        buildGoogleClient();
                        Auth.GoogleSignInApi.signOut(googleApiClient);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else {
                progressDialog.dismiss();

                new StatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // start download manga
                try {
                    // Starts the update service with the favorites list so it can fetch updates
                    // for the synced favorites. Failures, including a detached fragment, are
                    // logged.
                    Intent svc = new Intent(getActivity(), MangaUpdateService.class);
                    svc.putStringArrayListExtra("FAVORITES", AppSettings.getInstance(getActivity()).getStringList("FAVORITES"));
                    getActivity().startService(svc);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // reload download
    private class StatsTask extends AsyncTask<Void, Void, String[]> {
        /**
         * Spinner dialog shown from onPreExecute until showStats dismisses it.
         */
        ProgressDialog progressDialog;

        /**
         * Runs on the UI thread. It clears dataLoaded so the storage spinner ignores events during
         * the rebuild. When an email is stored, it also fills the favorites, downloads and recent
         * counts and the last sync date.
         */
        protected void onPreExecute() {
            dataLoaded = false;

            SharedPreferences preference = activity.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
            if (!preference.getString("Email", "").isEmpty()) {
                favoritesText.setText(String.valueOf(AppSettings.getInstance(activity).getStringList("FAVORITES").size()));
                downloadText.setText(String.valueOf(AppSettings.getInstance(activity).getStringList("DOWNLOAD").size()));
                recentText.setText(String.valueOf(AppSettings.getInstance(activity).getStringList("RECENT").size()));

                syncDateText.setText(getString(R.string.setting_sync) + ": " + preference.getString("SyncDate", "none"));
                syncDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
            }

            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(getString(R.string.reload_msg));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        /**
         * Runs off the UI thread. stats[0] is the display size of the app folder under the storage
         * path; a folder of 2,500,000 bytes gives "2 MB" because byteCountToDisplaySize rounds
         * down to whole 1024-based units. stats[1] is the storage description or "Not Available!".
         * An exception leaves the entries that were not yet set as null.
         */
        protected String[] loadStats(Void... args) {
            String[] stats = new String[2];

            try {
                // Get dir size
                File targetDir = new File(AppSettings.joinPath(new String[] {AppSettings.getStoragePath(activity, false), getString(R.string.app_name)}));
                stats[0] = FileUtils.byteCountToDisplaySize(targetDir.exists() ? FileUtils.sizeOfDirectory(targetDir) : 0);

                // storage info
                String infoSize = AppSettings.describeStorage(AppSettings.getStoragePath(activity, false));
                stats[1] = infoSize == null ? "Not Available!" : infoSize;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return stats;
        }

        /**
         * Runs on the UI thread after the background work. dataLoaded is set before the rows are
         * rebuilt, and the rebuilt storage spinner reports its current position, which the
         * selectedIndex check then skips.
         */
        protected void showStats(String[] stats) {
            try {
                dataLoaded = true;
                settingItems.get(8).value = stats[0];
                settingItems.get(9).value = stats[1];

                // notify to load data
                progressDialog.dismiss();
                // The cache is cleared because cached rows only refresh their text. The storage
                // row must rebuild its spinner for a location that may have changed.
                settingAdapter.clearCache();
                settingAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void onPostExecute(String[] stats) {
            showStats(stats);
        }

        protected String[] doInBackground(Void... args) {
            // Delegates to loadStats so the measuring code lives in one named method.
            return  loadStats(args);
        }
    }


    /**
     * Account-panel views, assigned in onCreateView and filled by StatsTask.
     */
    private TextView favoritesText;
    private TextView downloadText;
    private TextView recentText;
    private TextView syncDateText;
    private ImageButton syncButton;

    /// delete all downloaded data
    public void deleteData(boolean autoDel) {
        // Copied to a final for use in the inner runnable. When true, all AppSettings data is
        // cleared after the downloads, as on sign-out.
        final boolean clearAds = autoDel;

        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(getString(R.string.delete_msg));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Non-cancelable, so it stays until the worker thread posts back to the UI thread.
                final ProgressDialog progressDialog = ProgressDialog.show(activity,null, getString(R.string.wait_msg), false, false);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // get database
                            List<String> downloads = AppSettings.getInstance(activity).getStringList("DOWNLOAD");
                            for (String s : downloads) {
                                AppSettings.removeDownload(s);

                                // reset download state of the manga
                                MangaInfo mangaInfo = MangaStorage.load(s);
                                if (mangaInfo != null) {
                                    mangaInfo.downloaded = false;
                                    for (MangaInfo.ChapterEntry chapter : mangaInfo.chapters) {
                                        chapter.downloadedPages = 0;
                                        chapter.totalPages = 0;
                                        chapter.pages.clear();
                                    }
                                    mangaInfo.cacheSignature = "";

                                    MangaStorage.save(mangaInfo);
                                }
                            }

                            // delete download folder
                            File dir = new File(AppSettings.downloadDir);
                            // The folders are emptied but kept, so later downloads can write into
                            // them.
                            if (dir.exists())
                                FileUtils.cleanDirectory(dir);

                            // delete cover folder
                            File cover = new File(AppSettings.coverDir);
                            if (cover.exists())
                                FileUtils.cleanDirectory(cover);
                        } catch (Exception e){
                            e.printStackTrace();
                        } finally {
                            // Runs on the UI thread in every case. The download list is emptied
                            // even if deletion failed partway, then stats reload.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppSettings.getInstance(activity).putStringList("DOWNLOAD", new ArrayList<String>());

                                    if (clearAds) {
                                        AppSettings.getInstance(activity).clear();
                                    }
                                    progressDialog.dismiss();
                                    new StatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                        }
                    }
                }).start();

            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }


    @Override
    public void onAttach(Activity activity) {
        // The host must be MainActivity, since any other host makes the cast throw. The section
        // number 5 is reported to it.
        super.onAttach(activity);

        ((MainActivity)activity).onSectionAttached(5);
    }

    @Override
    public void onDestroy() {
        // The client exists only after buildGoogleClient has run, so it may still be null here.
        if (googleApiClient != null)
            googleApiClient.disconnect();
        super.onDestroy();
    }


    //Email Integration
    public void onStart() {
        // Sign-in state comes from the stored email rather than the Google client, so the panel
        // shows the account after a restart without connecting.
        super.onStart();

        // update email
        String email = activity.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE)
                .getString("Email", "");
        if (email.isEmpty()) {
            updateSignInViews(false);
        } else {
            TextView statusText = (TextView)rootView.findViewById(R.id.status);
            statusText.setText(email);

            updateSignInViews(true);
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        // There are three outcomes. Success with an account stores the email and name, checks the
        // remote list and asks for a sync mode. Success without an account, or a failure, revokes
        // access and signs out. That path then clears the stored account, resets the ad flag and
        // row 12, and offers to delete local data.
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            // Signed in successfully, show authenticated UI.
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                TextView statusText = (TextView)rootView.findViewById(R.id.status);
                statusText.setText(acct.getDisplayName());

                SharedPreferences preference = activity.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preference.edit();
                editor.putString("Email", acct.getEmail());
                editor.putString("EmailName", acct.getDisplayName());
                editor.apply();

                // check betaEmail
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs on a background thread. It reads a newline-separated list from
                            // a remote config file. If the stored email, lower-cased and trimmed,
                            // equals one of its lines, ads are marked removed and row 12 is
                            // updated on the UI thread. Network or read errors are only logged.
                            final String urlString = "http://config.example/Setting/Email/" + activity.getPackageName() + ".vtt";
                            List<String> emails = Arrays.asList(AppSettings.readUrl(urlString).split("\n"));
                            String iEmail = activity.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE)
                                    .getString("Email", "").toLowerCase().trim();
                            if (!iEmail.isEmpty() && emails.contains(iEmail)) {
                                AppSettings.getInstance().setBoolean("removeads", true);
                                AppSettings.adsRemoved = true;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        settingItems.get(12).value = "\u2714";
                                        settingAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

                // ask how to sync data
                promptSyncMode();

                // The panel switches to signed-in while the list check and the sync-mode dialog
                // are still pending.
                updateSignInViews(true);
            } else {
                updateSignInViews(false);
                try {
                    // remove signin
                    revokeAccess();
                    // Access is revoked and a sign-out is requested. The stored account is cleared
                    // only in the sign-out callback, after which deleteData(true) asks before
                    // removing data.
                    Auth.GoogleSignInApi.signOut(googleApiClient)
                            .setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(Status status) {
                                    SharedPreferences preference = activity.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);

                                    SharedPreferences.Editor editor = preference.edit();
                                    editor.remove("Email");
                                    editor.remove("EmailName");
                                    editor.apply();

                                    AppSettings.getInstance().setBoolean("removeads", false);
                                    AppSettings.adsRemoved = false;
                                    settingItems.get(12).value = preference.getString("removeads", "$4.99");

                                    updateSignInViews(false);
                                    deleteData(true);
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Sign-in failed
            updateSignInViews(false);
            try {
                // remove signin
                revokeAccess();
                // Same clean-up as an account-less success. The stored account, ad flag and row 12
                // are reset once the sign-out completes.
                Auth.GoogleSignInApi.signOut(googleApiClient)
                        .setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                SharedPreferences preference = activity.getSharedPreferences("MangaSpanishInfo", Context.MODE_PRIVATE);

                                SharedPreferences.Editor editor = preference.edit();
                                editor.remove("Email");
                                editor.remove("EmailName");
                                editor.apply();

                                AppSettings.getInstance().setBoolean("removeads", false);
                                AppSettings.adsRemoved = false;
                                settingItems.get(12).value = preference.getString("removeads", "$4.99");

                                updateSignInViews(false);
                                deleteData(true);
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * true hides the sign-in button and shows the status and sign-out group; false does the
     * reverse.
     */
    private void updateSignInViews(boolean signInMode) {
        if (signInMode) {
            rootView.findViewById(R.id.sign_in_button).setVisibility(View.GONE);
            rootView.findViewById(R.id.status_info).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.sign_out_and_disconnect).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.status_info).setVisibility(View.GONE);
            rootView.findViewById(R.id.sign_out_and_disconnect).setVisibility(View.GONE);
        }
    }

    private void promptSyncMode() {
        // Positive runs overwrite (SyncTask with false), negative runs merge (true). Closing the
        // dialog any other way runs no sync, and the account stays signed in.
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(getString(R.string.data_signin_msg));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.overwrite_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.merge_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            }
        });
        alertDialog.show();
    }

    private void buildGoogleClient() {
        // Built once per fragment. It requests an ID token for the web client id plus the email
        // scope and address. connect() starts asynchronously, and a failure reaches only
        // onConnectionFailed.
        if (googleApiClient == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestScopes(new Scope ("email"))
                    .requestEmail()
                    .build();
            // Build a GoogleApiClient with access to the Google Sign-In API and the
            // options specified by gso.
            googleApiClient = new GoogleApiClient.Builder(activity)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addOnConnectionFailedListener(this)
                    .build();
            googleApiClient.connect();
        }
    }

    private void signIn() {
        buildGoogleClient();

        // Completes immediately when a cached sign-in result exists. Otherwise the interactive
        // flow below is used.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
        if (opr.isDone()) {
            // Cached sign-in result is available immediately.
            Log.d(TAG, "Got cached sign-in");
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {
            // Start the interactive sign-in; fall back to waiting for the pending result.
            try {
                // The interactive result returns through onActivityResult with RC_SIGN_IN. If
                // starting it throws, the code waits on the silent result instead, showing a wait
                // dialog.
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            } catch (Exception e) {
                final ProgressDialog progressDialog = ProgressDialog.show(activity, null, getString(R.string.wait_msg), false, false);
                opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(GoogleSignInResult googleSignInResult) {
                        progressDialog.dismiss();

                        handleSignInResult(googleSignInResult);
                    }
                });
                e.printStackTrace();
            }
        }
    }

    private void signOut() {
        // Confirming runs SyncTask(true), which uploads local data before the account is cleared.
        // Declining changes nothing.
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(getString(R.string.data_signout_msg));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Sync data, then sign out
                new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void revokeAccess() {
        try {
            // Revoking removes the app's grant for the account. The callback resets the panel.
            // Exceptions, such as an uninitialised client, are logged.
            Auth.GoogleSignInApi.revokeAccess(googleApiClient)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            updateSignInViews(false);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logged. No retry is made and the user sees no message.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }
}
