/*
 * Builds the app's settings screen: a signed-in header with sync counts, and a list of setting
 * rows that read and write preferences through MangaUtils. onCreateView fills the shared items
 * list and hands it to SettingAdapter, which caches one row view per position and attaches
 * spinners, switches and segmented controls by icon resource. LoadStatsTask measures the download
 * folder and free space in the background, writes them into rows 8 and 9, and rebuilds the rows;
 * its loaded flag gates the storage spinner. Google sign-in, backup sync through SyncTask, storage
 * moves, download deletion and ad-removal purchases each run from dialogs, and all of them end by
 * reloading the stats.
 */
package com.quavilia.brasil.activity;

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
import com.quavilia.brasil.common.DeviceUtils;
import com.quavilia.brasil.common.Manga;
import com.quavilia.brasil.common.MangaRepository;
import com.quavilia.brasil.common.MangaUpdateService;
import com.quavilia.brasil.common.MangaUtils;
import com.quavilia.brasil.common.StorageUtils;
import com.quavilia.brasil.notifications.NotificationEventReceiver;
import com.quavilia.manga_reader.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {

    private GoogleApiClient googleApiClient;
    private View rootView;
    private TextView favoritesText;
    private TextView downloadText;
    private TextView recentText;
    private TextView syncDateText;
    private ImageButton syncButton;
    /**
     * False from LoadStatsTask.onPreExecute until its onPostExecute, so storage spinner selections
     * made while the list is being rebuilt are ignored by SettingAdapter.onItemSelected.
     */
    Boolean loaded = false;

    public SettingFragment() {
    }

    public static SettingFragment newInstance(){
        return new SettingFragment();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.settings, container, false);
        // Falls back to MangaUtils.currentActivity when the fragment is not attached, because
        // every later step (preferences, dialogs, the adapter) goes through this field rather than
        // getActivity().
        activity = getActivity() == null ? MangaUtils.currentActivity : getActivity();

        rootView.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                signIn();
            }
        });
        rootView.findViewById(R.id.sign_out_button).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                confirmSignOut();
            }
        });

        favoritesText = (TextView) rootView.findViewById(R.id.txtFavorites);
        downloadText = (TextView) rootView.findViewById(R.id.txtDownload);
        recentText = (TextView) rootView.findViewById(R.id.txtRecent);
        syncDateText = (TextView) rootView.findViewById(R.id.txtSyncDate);
        syncButton = (ImageButton) rootView.findViewById(R.id.btnSync);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The sync button always passes true, which SyncTask reads as merge: download the
                // backup, restore it over local data, then upload the result.
                YoYo.with(Techniques.Wave).duration(500).playOn(v);
                new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            }
        });

        SharedPreferences prefs = activity.getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE);
        // The cached price from the last successful store query is shown, or the fixed default
        // when none has been stored yet; the query below overwrites it when it succeeds.
        String adsRemovalPrice = prefs.getString("removeads", "$4.99");

        // Store query errors are only logged, so the screen still opens with the cached price when
        // billing is unavailable or the response cannot be parsed.
        try{
            if (MangaUtils.storageInfos == null){
                // Storage options are looked up once and kept in the static
                // MangaUtils.storageInfos; the storage spinner looks them up again only if that
                // list is empty.
                MangaUtils.storageInfos = StorageUtils.getStorageOptions(activity);
            }

            if (MangaUtils.appClient != null && !MangaUtils.adsRemoved){
                ArrayList<String> skuList = new ArrayList<String> ();
                skuList.add("removeads");
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                // Queries the in-app billing service (API version 3, item type inapp) for the
                // single removeads product; a RESPONSE_CODE of 0 is treated as success and
                // anything else leaves the cached price.
                Bundle skuDetails = MangaUtils.appClient.getSkuDetails(3, activity.getPackageName(), "inapp",querySkus);

                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        String sku = object.getString("productId");
                        String price = object.getString("price");
                        // Only the removeads entry updates the price, which is saved both to
                        // preferences, for the next visit, and to the local variable, for the row
                        // built below.
                        if (sku.equals("removeads")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("removeads", price);
                            editor.apply();
                            adsRemovalPrice = price;
                        }
                    }
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        listView = (ListView) rootView.findViewById(R.id.listSetting);
        // The stored source name is upper-cased and padded with two spaces for display; with no
        // stored source the row value is just the two spaces.
        String manga_source = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString("MANGA-SOURCE", "").toUpperCase() + "  ";
        items.add(new SettingItem(R.mipmap.ic_launcher, getString(R.string.setting_mangasource), manga_source));
        // Rows with icon 0 are spacers: SettingAdapter draws them transparent with nothing in them
        // and isEnabled makes them unclickable. The order of this list matters, since index 8
        // (database size), index 9 (storage) and index 12 (ads) are written by index elsewhere in
        // this class.
        items.add(new SettingItem(0, "", ""));
        items.add(new SettingItem(R.drawable.orientation, getString(R.string.setting_orientation), ""));
        items.add(new SettingItem(R.drawable.default_screen, getString(R.string.setting_screen), ""));
        items.add(new SettingItem(R.drawable.adult, getString(R.string.setting_adult), ""));
        items.add(new SettingItem(R.drawable.notification, getString(R.string.setting_notification), ""));
        items.add(new SettingItem(android.R.drawable.ic_menu_zoom, getString(R.string.setting_zoom), ""));
        items.add(new SettingItem(0, "", ""));
        items.add(new SettingItem(R.drawable.db, getString(R.string.setting_db), "...KB"));
        items.add(new SettingItem(R.drawable.storage, getString(R.string.setting_storage), ""));
        items.add(new SettingItem(R.drawable.auto_delete, getString(R.string.setting_delete), ""));
        items.add(new SettingItem(0, "", ""));

        // When ads are already removed the row shows a check mark instead of the price; the
        // purchase and e-mail unlock paths later set the same mark into item 12.
        if(MangaUtils.adsRemoved)
            items.add(new SettingItem(R.drawable.ads, getString(R.string.setting_ads), "\u2714"));
        else
            items.add(new SettingItem(R.drawable.ads, getString(R.string.setting_ads), adsRemovalPrice));

        items.add(new SettingItem(R.drawable.donate, getString(R.string.setting_donate), ""));
        items.add(new SettingItem(R.drawable.rating, getString(R.string.setting_rating), ""));
        items.add(new SettingItem(R.drawable.share, getString(R.string.setting_share), ""));
        items.add(new SettingItem(R.drawable.more, getString(R.string.setting_more), ""));
        items.add(new SettingItem(0, "", ""));
        items.add(new SettingItem(R.drawable.mail, getString(R.string.setting_mail), ""));
        items.add(new SettingItem(R.drawable.info, getString(R.string.setting_info), "1.1.3"));

        adapter = new SettingAdapter(activity, R.layout.cell_setting, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Clicks are dispatched by the row's icon resource, not by position, so each if
                // below matches at most one row and rows without a branch do nothing.
                if (items.get(position).iconRes == R.drawable.db){
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    // Passing false only deletes downloads and reloads stats; it does not clear
                    // all stored data as sign-out does.
                    confirmDelete(false);
                }

                if (items.get(position).iconRes == R.mipmap.ic_launcher){
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);

                    final AlertDialog dialog = new AlertDialog.Builder(activity).create();
                    dialog.setMessage(getString(R.string.change_source_msg));
                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
                        @Override public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Removing the source key and restarting RootActivity with clear-top
                            // and clear-task flags drops this activity stack and starts fresh
                            // without a chosen source; finish() closes the current activity as
                            // well.
                            activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("MANGA-SOURCE").apply();
                            Intent loginIntent = new Intent(activity, RootActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(loginIntent);
                            activity.finish();
                        }
                    });
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
                        @Override public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }

                if (items.get(position).iconRes == R.drawable.rating){
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);

                    try {
                        // Tries the store app's details URI first; if no activity handles it, the
                        // same app id is opened through the web store page instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ activity.getPackageName())));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+ activity.getPackageName())));
                    }
                }

                if (items.get(position).iconRes == R.drawable.share){
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);

                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="+ activity.getPackageName());
                    startActivity(Intent.createChooser(sharingIntent, "Share..."));
                }

                if (items.get(position).iconRes == R.drawable.more){
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);

                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Publisher")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:Example+Publisher")));
                    }
                }

                // The ads row does nothing once ads are removed. The buy flow needs a bound
                // billing client; request code 1001 is the one onActivityResult checks for a
                // purchase result.
                if (items.get(position).iconRes == R.drawable.ads && !MangaUtils.adsRemoved) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);

                    if(MangaUtils.appClient != null){
                        try {
                            Bundle buyIntentBundle = MangaUtils.appClient.getBuyIntent(3, activity.getPackageName(), "removeads", "inapp", "Sample-Studio");
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            int response = buyIntentBundle.getInt("RESPONSE_CODE");
                            // Only a RESPONSE_CODE of 0 launches the purchase screen; any other
                            // code, or an exception from the billing call, is logged and the click
                            // has no visible effect.
                            if (response == 0){
                                activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                        1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }

                if (items.get(position).iconRes == R.drawable.donate) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);

                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.me/readerdonations")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (items.get(position).iconRes == R.drawable.mail) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "contact@reader.example", null));
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    startActivity(Intent.createChooser(intent, "Choose an Email client :"));
                }

                // For the four switch rows, a tap anywhere on the row clicks that row's switch, so
                // the same change listener that getView attached persists the new value.
                if (items.get(position).iconRes == R.drawable.adult ||
                        items.get(position).iconRes == R.drawable.notification ||
                        items.get(position).iconRes == android.R.drawable.ic_menu_zoom ||
                        items.get(position).iconRes == R.drawable.auto_delete){
                    // The tag is the ViewHolder that getView set on the cached row view, so the
                    // switch here is the same widget shown on screen.
                    SettingAdapter.ViewHolder holder = (SettingAdapter.ViewHolder)view.getTag();
                    holder.switchButton.performClick();
                }
            }
        });

        // Fills the database-size and storage-space values (items 8 and 9) and sets loaded to true
        // once done, which enables the storage spinner.
        new LoadStatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return rootView;
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the purchase request code. Only RESULT_OK is handled: on a removeads product the
        // flag is saved, the static MangaUtils.adsRemoved is set and row 12 shows a check mark.
        // The thank-you dialog appears for any product id in the data.
        if(requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");

                    if (sku.equalsIgnoreCase("removeads")) {
                        MangaUtils.getInstance(activity).putBoolean("removeads", true);
                        MangaUtils.adsRemoved = true;
                        // Index 12 is the ads row in the order built in onCreateView;
                        // notifyDataSetChanged makes getView copy the new value into the cached
                        // row.
                        items.get(12).value = "\u2714";
                        adapter.notifyDataSetChanged();
                    }

                    AlertDialog dialog = new AlertDialog.Builder(activity).create();
                    dialog.setMessage("You have bought the \"RemoveAds\". Excellent choice!");
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                        @Override public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                }
                catch (JSONException e) {
                    AlertDialog dialog = new AlertDialog.Builder(activity).create();
                    dialog.setMessage("Failed to parse purchase data.");
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                        @Override public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                    e.printStackTrace();
                }
            }
        }

        // RC_SIGN_IN is the code used when signIn starts the interactive Google sign-in screen;
        // the result is passed on to handleSignInResult.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * Asks before deleting every downloaded manga; on yes, clears each manga's download state and
     * the two download folders on a worker thread. logout also clears all stored data afterwards,
     * which the sign-out paths use.
     */
    public void confirmDelete(final boolean logout){
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setMessage(getString(R.string.delete_msg));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
            @Override public void onClick(final DialogInterface dialog, int which) {
                final ProgressDialog progressDialog= ProgressDialog.show(activity, null, getString(R.string.wait_msg), false, false);
                new Thread(new Runnable() {
                    @Override public void run() {
                        try{
                            // For each slug in the DOWNLOAD list the download entry is removed
                            // and, if the manga is still in the repository, its flags, page counts
                            // and page file lists are reset and saved, so it no longer appears
                            // downloaded.
                            for(String slug : MangaUtils.getInstance(activity).getStringList("DOWNLOAD")){
                                MangaUtils.removeDownload(slug);
                                Manga manga = MangaRepository.getManga(slug);
                                if (manga != null){
                                    manga.downloaded = false;
                                    for(Manga.Chapter c : manga.chapters) {
                                        c.downloadedPages = 0;
                                        c.totalPages = 0;
                                        c.pageFiles.clear();
                                    }
                                    manga.downloadStatus = "";
                                    MangaRepository.saveManga(manga);
                                }
                            }

                            File storage = new File(MangaUtils.downloadPath);
                            // cleanDirectory empties each folder but keeps the folder itself; a
                            // folder that does not exist is skipped rather than throwing.
                            if (storage.exists()) FileUtils.cleanDirectory(storage);

                            File errorRoot = new File(MangaUtils.lastError);
                            if (errorRoot.exists()) FileUtils.cleanDirectory(errorRoot);
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                        finally {
                            // The finally block always runs, even after an error, so the DOWNLOAD
                            // list is emptied and the progress dialog dismissed whatever happened.
                            // It runs on the UI thread because it dismisses a dialog and starts an
                            // AsyncTask.
                            activity.runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    MangaUtils.getInstance(activity).putStringList("DOWNLOAD", new ArrayList<String>());
                                    if(logout)
                                        MangaUtils.getInstance(activity).clearAll();

                                    progressDialog.dismiss();
                                    // Reloading the stats remeasures the now-empty folder, so row
                                    // 8 shows the new size.
                                    new LoadStatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
            @Override public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * One list row: iconRes identifies the row (0 marks a spacer), value is the right-hand text
     * and storageInfo is an extra line used only by the storage row.
     */
    public class SettingItem {
        public int iconRes;
        public String title;
        public String value;
        public String storageInfo;

        public SettingItem(int iconRes, String title, String value)
        {
            this.iconRes = iconRes;
            this.title = title;
            this.value = value;
            this.storageInfo = "";
        }
    }

    ListView listView;
    /**
     * The fragment's adapter and item list; SettingAdapter keeps the same list object, so changes
     * made here through items.get(i) appear after notifyDataSetChanged.
     */
    SettingAdapter adapter;
    Activity activity;
    ArrayList<SettingItem> items = new ArrayList<>();

    /**
     * Builds each row once and keeps it in views, indexed by position; it also acts as the storage
     * spinner's selection listener, with selectedIndex tracking the storage option currently in
     * use.
     */
    private class SettingAdapter extends ArrayAdapter<SettingItem> implements AdapterView.OnItemSelectedListener
    {
        private class ViewHolder {
            ImageView icon;
            TextView title;
            TextView value;
            TextView storageInfo;
            Spinner spinner;
            SegmentedRadioGroup segmentControl;
            SwitchButton switchButton;
            ImageButton imageButton;
        }

        private List<View> views;
        private Context context;
        private List<SettingItem> items;
        private int layoutRes;
        /**
         * Set each time the storage row is built, from the saved storage path, and updated after a
         * move or a confirmed choice; onItemSelected ignores picks equal to it.
         */
        private int selectedIndex = 0;   // Selected index of spinner

        public SettingAdapter(Context context, int layoutResource, List<SettingItem> objects) {
            super(context, layoutResource, objects);
            items = objects;
            layoutRes = layoutResource;
            this.context = context;
            views = new ArrayList<>();
        }

        @Override public boolean isEnabled(int position) {
            // Spacer rows (iconRes 0) report disabled, so the list view does not send clicks for
            // them.
            return items.get(position).iconRes != 0;
        }

        /**
         * Emptying the cache makes the next getView call rebuild every row, which reloads the
         * spinners, switches and the storage selection from current settings.
         */
        public void clearViews(){views.clear();}
        /**
         * convertView is not reused. The views list is padded with nulls up to position (for
         * position 9 on an empty list, ten nulls are added), and a cached row only has its three
         * texts refreshed, so listeners attached when the row was built stay in place.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            SettingItem item = items.get(position);
            while(views.size() <= position)
                views.add(null);
            if(views.get(position) != null) {
                rowView = views.get(position);
                ViewHolder holder = (ViewHolder) rowView.getTag();
                holder.title.setText(item.title);
                holder.value.setText(item.value);
                holder.storageInfo.setText(item.storageInfo);
                return rowView;
            }

            ViewHolder holder = new ViewHolder();
            try {
                // Inflating with a null parent gives a fresh row each time, since every row is
                // kept for its position and must not be shared with another position.
                rowView = LayoutInflater.from(context).inflate(layoutRes, null);
                holder.icon = (ImageView) rowView.findViewById(R.id.item_icon);
                holder.title = (TextView) rowView.findViewById(R.id.item_title);
                holder.value = (TextView) rowView.findViewById(R.id.item_value);
                holder.storageInfo = (TextView) rowView.findViewById(R.id.storageInfo);
                holder.spinner = (android.widget.Spinner) rowView.findViewById(R.id.spinner);
                holder.segmentControl = (SegmentedRadioGroup) rowView.findViewById(R.id.segmentControl);
                holder.switchButton = (SwitchButton) rowView.findViewById(R.id.switchButton);
                holder.imageButton = (ImageButton)rowView.findViewById(R.id.btnImage);

                // Defaults for every row: icon, title and value shown; the image button, spinner
                // and storage line hidden until a branch below turns them on.
                holder.icon.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.VISIBLE);
                holder.value.setVisibility(View.VISIBLE);
                holder.imageButton.setVisibility(View.GONE);
                holder.spinner.setVisibility(View.GONE);
                holder.storageInfo.setVisibility(View.GONE);

                if (item.iconRes == 0){
                    rowView.setBackgroundResource(R.drawable.transparent);
                    holder.icon.setVisibility(View.GONE);
                    holder.title.setVisibility(View.GONE);
                    holder.value.setVisibility(View.GONE);
                    holder.segmentControl.setVisibility(View.GONE);
                    holder.switchButton.setVisibility(View.GONE);
                }
                else{
                    rowView.setBackgroundColor(Color.WHITE);
                    holder.icon.setImageResource(item.iconRes);
                    holder.title.setText(item.title);
                    holder.value.setText(item.value);
                    // INVISIBLE rather than GONE keeps the space of the hidden controls in the
                    // layout, so titles line up across rows whether or not a row has a control.
                    holder.segmentControl.setVisibility(View.INVISIBLE);
                    holder.switchButton.setVisibility(View.INVISIBLE);
                }

                if (item.iconRes == R.drawable.storage){
                    holder.storageInfo.setText(item.storageInfo);
                    holder.storageInfo.setVisibility(View.VISIBLE);
                    holder.spinner.setVisibility(View.VISIBLE);
                    // The listener is removed before the adapter and selection are set, so filling
                    // the spinner cannot trigger onItemSelected and start a storage change.
                    holder.spinner.setOnItemSelectedListener(null);

                    if (MangaUtils.storageInfos.size() == 0){
                        MangaUtils.storageInfos = StorageUtils.getStorageOptions(context);
                    }

                    // Option labels are compared with the saved storage path. For example, with
                    // two options and a saved path that matches neither, the loop leaves the index
                    // at -1 and the block below appends the path as a third entry at index 2.
                    String[] mStrings = new String[MangaUtils.storageInfos.size()];
                    int currentStorageIndex = -1;
                    String currentStoragePath = MangaUtils.getStoragePath(context, true);

                    int index = 0;
                    for(StorageUtils.StorageOption info : MangaUtils.storageInfos)
                    {
                        mStrings[index] = info.getLabel();
                        if (currentStoragePath != null && currentStoragePath.contentEquals(mStrings[index])){
                            currentStorageIndex = index;
                        }
                        ++index;
                    }

                    // A current path that is not among the options is appended as an extra entry
                    if (currentStorageIndex == -1 && currentStoragePath != null){
                        String[] newStrings = new String[mStrings.length + 1];
                        for(int i = 0; i < mStrings.length; ++i)
                            newStrings[i] = mStrings[i];

                        // The appended entry's index equals the old array length, which is also
                        // MangaUtils.storageInfos.size(), so picking it later falls into the
                        // not-available branch of onItemSelected.
                        currentStorageIndex = mStrings.length;
                        newStrings[mStrings.length] = currentStoragePath;
                        mStrings = newStrings;
                    }


                    // With no saved path and no match the first option is shown as selected.
                    if (currentStorageIndex < 0){
                        currentStorageIndex = 0;
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_item, mStrings);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    holder.spinner.setAdapter(adapter);
                    ((RelativeLayout.LayoutParams)holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                    // Passing false for animate sets the selection without a visible change; the
                    // listener is attached only afterwards, so this selection is not treated as a
                    // user choice.
                    holder.spinner.setSelection(currentStorageIndex, false);

                    selectedIndex = currentStorageIndex;
                    holder.spinner.setOnItemSelectedListener(this);
                }

                if (item.iconRes == R.drawable.default_screen) {
                    holder.spinner.setVisibility(View.VISIBLE);
                    holder.spinner.setOnItemSelectedListener(null);

                    // Four section titles; the chosen position is stored as the default screen
                    // index and read back with MangaUtils.getDefaultScreen when the row is built.
                    String[] mStrings = new String[]{
                            getString(R.string.title_section1),
                            getString(R.string.title_section2),
                            getString(R.string.title_section3),
                            getString(R.string.title_section4)
                    };
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_item, mStrings);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    holder.spinner.setAdapter(adapter);
                    ((RelativeLayout.LayoutParams)holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                    holder.spinner.setSelection(MangaUtils.getDefaultScreen(context), false);

                    holder.spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                        @Override public void onItemSelected(AdapterView<?> parentView, final View view, int position, long id) {
                            YoYo.with(Techniques.Tada).duration(500).playOn(view);
                            MangaUtils.setDefaultScreen(context, position);
                        }

                        @Override public void onNothingSelected(AdapterView<?> parentView) {
                        }
                    });
                }

                if (item.iconRes == R.drawable.auto_delete){
                    ((RelativeLayout.LayoutParams)holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                    holder.switchButton.setVisibility(View.VISIBLE);
                    // The switch is set to the stored value before its listener is attached, so
                    // building the row does not write the setting back.
                    holder.switchButton.setChecked(MangaUtils.isAutoDeleteEnabled(activity));
                    holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            YoYo.with(Techniques.Tada).duration(500).playOn(buttonView);
                            MangaUtils.setAutoDelete(activity, isChecked);
                        }
                    });
                }

                if (item.iconRes == R.drawable.adult){
                    ((RelativeLayout.LayoutParams)holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                    holder.switchButton.setVisibility(View.VISIBLE);
                    holder.switchButton.setChecked(MangaUtils.isAdultContentEnabled(activity));
                    holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            YoYo.with(Techniques.Tada).duration(500).playOn(buttonView);
                            MangaUtils.setAdultContent(activity, isChecked);
                        }
                    });
                }

                if (item.iconRes == R.drawable.orientation){
                    ((RelativeLayout.LayoutParams)holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
                    // Stored landscape and portrait values map to their buttons; any other value,
                    // including the plain sensor setting, checks the both button.
                    switch(MangaUtils.getScreenOrientation(activity)){
                        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                            holder.segmentControl.check(R.id.btnLandscape);
                            break;

                        case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                            holder.segmentControl.check(R.id.btnPortrait);
                            break;

                        default:
                            holder.segmentControl.check(R.id.btnBoth);
                            break;
                    }
                    holder.segmentControl.setVisibility(View.VISIBLE);
                    holder.segmentControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                            YoYo.with(Techniques.Tada).duration(500).playOn(group);
                            if (checkedId == R.id.btnLandscape)
                                MangaUtils.setScreenOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            else if (checkedId == R.id.btnPortrait)
                                MangaUtils.setScreenOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                            else if (checkedId == R.id.btnBoth)
                                MangaUtils.setScreenOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                            // The orientation is applied to the current activity at once, reading
                            // back the value just stored rather than the checked id.
                            activity.setRequestedOrientation(MangaUtils.getScreenOrientation(activity));
                        }
                    });
                }

                if (item.iconRes == android.R.drawable.ic_menu_zoom) {
                    ((RelativeLayout.LayoutParams)holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                    holder.switchButton.setVisibility(View.VISIBLE);
                    holder.switchButton.setChecked(MangaUtils.isZoomControlsEnabled(activity));
                    holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            YoYo.with(Techniques.Tada).duration(500).playOn(buttonView);
                            MangaUtils.setZoomControls(activity, isChecked);
                        }
                    });
                }

                if (item.iconRes == R.drawable.notification){
                    ((RelativeLayout.LayoutParams)holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                    holder.switchButton.setVisibility(View.VISIBLE);
                    holder.switchButton.setChecked(MangaUtils.isNotificationEnabled(activity));
                    holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            YoYo.with(Techniques.Tada).duration(500).playOn(buttonView);
                            // Scheduled notifications are set up or cancelled before the flag is
                            // saved, so a failure while scheduling leaves the previous flag in
                            // preferences.
                            if (isChecked)
                                NotificationEventReceiver.scheduleNotifications(activity);
                            else
                                NotificationEventReceiver.cancelNotifications(activity);
                            MangaUtils.setNotification(activity, isChecked);
                        }
                    });
                }

                // The donate row also gets a visible image button that opens the same donation
                // page as tapping the row.
                if (item.iconRes == R.drawable.donate) {
                    holder.imageButton.setVisibility(View.VISIBLE);
                    holder.imageButton.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            YoYo.with(Techniques.Tada).duration(500).playOn(v);

                            try{
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.me/readerdonations")));
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }

            rowView.setTag(holder);
            views.set(position, rowView);
            return rowView;
        }


        /**
         * Handles a storage spinner pick. Picks are ignored while stats are loading or when they
         * equal the option in use. A restricted option is refused with a message; an allowed one
         * is saved at once, with an offer to move existing data; an index past the option list
         * marks the storage row as not available.
         */
        @Override public void onItemSelected(android.widget.AdapterView<?> parentView, final View view, final int position, long id) {
            if(!loaded)
                return;

            if (position == selectedIndex)
                return;

            // The current paths are captured before they change, so the move can copy from them
            // and the not-enough-space case can put them back.
            final String storageRootPath = MangaUtils.downloadPath;
            final String lastErrorPath = MangaUtils.lastError;

            if (position >= 0  && position < MangaUtils.storageInfos.size()) {
                final StorageUtils.StorageOption option = MangaUtils.storageInfos.get(position);
                if (option.restricted) {
                    AlertDialog dialog = new AlertDialog.Builder(context).create();
                    dialog.setMessage(getString(R.string.sdcard_msg));
                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                        @Override public void onClick(final DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                    // This refers to the fragment's adapter; refreshing it copies the row texts
                    // again while the spinner keeps the restricted pick until the rows are
                    // rebuilt.
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    // The previous option is null when selectedIndex points past the option list,
                    // for example at the appended saved-path entry; then only the two paths are
                    // restored if the move is refused.
                    final StorageUtils.StorageOption previousOption = selectedIndex < MangaUtils.storageInfos.size() ? MangaUtils.storageInfos.get(selectedIndex) : null;
                    MangaUtils.saveStorageInfo(context, option);
                    // Both folders sit under the chosen root and the app name, so a change of root
                    // moves the download folder and the error folder together.
                    MangaUtils.downloadPath = MangaUtils.joinPath(option.path, getString(R.string.app_name), "MangaBrasil_DL");
                    MangaUtils.lastError = MangaUtils.joinPath(option.path, getString(R.string.app_name), "MangaBrasil_CV");

                    // Item 8 holds the display size of the data; a value starting with 0 (as for
                    // an empty folder) skips the move prompt and only reloads the stats.
                    if (!items.get(8).value.startsWith("0")) {
                        AlertDialog dialog = new AlertDialog.Builder(context).create();
                        dialog.setMessage(getString(R.string.change_storage_msg));
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
                            @Override public void onClick(final DialogInterface dialog, int which) {
                                dialog.dismiss();

                                File sourceDir = new File(storageRootPath);
                                // The size to move is the old download folder alone; the error
                                // folder is not counted in the free-space check.
                                long totalSize = sourceDir.exists()? FileUtils.sizeOfDirectory(sourceDir): 0;

                                // When there is not enough free space for that size, the saved
                                // option and both static paths are put back, a failure message is
                                // shown, and the stats are reloaded after it is dismissed.
                                if (!MangaUtils.hasFreeSpaceAbove(totalSize))
                                {
                                    // the files stay where they are, and so does the storage setting
                                    if (previousOption != null)
                                        MangaUtils.saveStorageInfo(context, previousOption);
                                    MangaUtils.downloadPath = storageRootPath;
                                    MangaUtils.lastError = lastErrorPath;
                                    activity.runOnUiThread(new Runnable() {
                                        @Override public void run() {
                                            AlertDialog dialog = new AlertDialog.Builder(context).create();
                                            dialog.setTitle(getString(R.string.transfer_fail_msg));
                                            dialog.setMessage(getString(R.string.not_enough_sd_msg));
                                            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                                                @Override public void onClick(final DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override public void run() {
                                                            new LoadStatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                        }
                                                    });
                                                }
                                            });
                                            dialog.show();
                                        }
                                    });
                                    return;
                                }

                                // The copy runs on a worker thread behind a non-cancelable
                                // progress dialog; selectedIndex changes only in its finally
                                // block.
                                final ProgressDialog progressDialog = ProgressDialog.show(activity, getString(R.string.tranfer_msg), getString(R.string.wait_msg), false, false);
                                new Thread(new Runnable() {
                                    @Override public void run() {
                                        try {
                                            // This file holds the previous root, captured before
                                            // the paths changed. The copy is skipped when old and
                                            // new paths match ignoring case or the old folder does
                                            // not exist.
                                            File newRootFile = new File(storageRootPath);
                                            if (!storageRootPath.equalsIgnoreCase(MangaUtils.downloadPath) && newRootFile.exists()) {
                                                FileUtils.copyDirectory(newRootFile, new File(MangaUtils.downloadPath));
                                                // The old folder is deleted only after copyDirectory
                                                // returns; if the copy throws, the delete is skipped
                                                // and the files stay at the old location.
                                                FileUtils.deleteDirectory(newRootFile);
                                            }

                                            File newErrorFile = new File(lastErrorPath);
                                            if (!lastErrorPath.equalsIgnoreCase(MangaUtils.lastError) && newErrorFile.exists()) {
                                                FileUtils.copyDirectory(newErrorFile, new File(MangaUtils.lastError));
                                                FileUtils.deleteDirectory(newErrorFile);
                                            }
                                        }
                                        catch(final Exception e){
                                            activity.runOnUiThread(new Runnable() {
                                                @Override public void run() {
                                                    // The error toast is shown only when the exception
                                                    // has a message; the exception is always logged.
                                                    if (e.getLocalizedMessage() != null)
                                                        Toast.makeText(context, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                }
                                            });

                                            e.printStackTrace();
                                        }
                                        finally {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override public void run() {
                                                    progressDialog.dismiss();
                                                    new LoadStatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                    // After a move, successful or not, the new index
                                                    // becomes current and the stats reload shows the
                                                    // size at the new location.
                                                    selectedIndex = position;
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }
                        });
                        // Choosing no keeps the new storage setting but leaves existing files at
                        // the old location; the stats reload then measures the new, possibly
                        // empty, location.
                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
                            @Override public void onClick(final DialogInterface dialog, int which) {
                                dialog.dismiss();
                                activity.runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        new LoadStatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        selectedIndex = position;
                                    }
                                });
                            }
                        });
                        dialog.show();
                    }
                    else {
                        // No data to move; the reload clears the cached rows, so the storage row
                        // is rebuilt and selectedIndex is set again from the saved path.
                        activity.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                new LoadStatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
                    }
                }
            }
            else
            {
                // Index 9 is the storage row; its extra line reports the appended entry, which has
                // no matching storage option.
                items.get(9).storageInfo = "Not Available!";
                adapter.notifyDataSetChanged();
            }
        }

        @Override public void onNothingSelected(android.widget.AdapterView<?> parentView) {
        }
    }

    private class LoadStatsTask extends AsyncTask<Void, Void, String[]> {
        ProgressDialog progressDialog;

        @Override protected void onPreExecute() {
            // Clearing loaded here blocks storage spinner picks until onPostExecute has rebuilt
            // the rows.
            loaded = false;

            SharedPreferences prefs = activity.getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE);
            String email = prefs.getString("Email", "");
            // The header counts and last sync date are filled only when an e-mail is stored, that
            // is, when the user is signed in.
            if (!email.isEmpty()){
                favoritesText.setText(String.valueOf(MangaUtils.getInstance(activity).getStringList("FAVORITES").size()));
                downloadText.setText(String.valueOf(MangaUtils.getInstance(activity).getStringList("DOWNLOAD").size()));
                recentText.setText(String.valueOf(MangaUtils.getInstance(activity).getStringList("RECENT").size()));
                syncDateText.setText(getString(R.string.setting_sync) + ": " + prefs.getString("SyncDate", "none"));
                syncDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            }

            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(getString(R.string.reload_msg));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override protected String[] doInBackground(Void... data) {
            String[] values = new String[2];
            try
            {
                // Measures the app-name folder under the current storage root, which contains both
                // the download folder and the error folder.
                final String storageRoot = MangaUtils.joinPath(MangaUtils.getStoragePath(activity, false), getString(R.string.app_name));

                long totalSize = 0;
                File dir = new File(storageRoot); totalSize += dir.exists() ? FileUtils.sizeOfDirectory(dir) : 0;
                // byteCountToDisplaySize rounds down to whole units, so for example 1,500,000
                // bytes shows as "1 MB".
                values[0] = FileUtils.byteCountToDisplaySize(totalSize);

                String info = MangaUtils.getStorageSpaceInfo(MangaUtils.getStoragePath(activity, false));
                // If anything above throws, both entries stay null and onPostExecute puts null
                // into rows 8 and 9.
                values[1] = info != null ? info : "Not Available!";
            }
            catch (Exception e){
                e.printStackTrace();
            }

            return values;
        }

        @Override protected void onPostExecute(String[] result) {
            try
            {
                // Rows are rebuilt from scratch after the new values are set, so the storage
                // spinner and switches reflect current settings; any failure here is only logged.
                loaded = true;
                items.get(8).value = result[0];
                items.get(9).value = result[1];

                progressDialog.dismiss();
                adapter.clearViews();
                adapter.notifyDataSetChanged();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(5);
    }

    @Override public void onDestroy() {
        // The Google client is built lazily in buildGoogleClient, so it may not exist yet.
        if (googleApiClient != null)
            googleApiClient.disconnect();
        super.onDestroy();
    }

    @Override public void onStart() {
        super.onStart();

        // Sign-in state is taken from the stored e-mail, not from the Google client, so the header
        // is right even before the client is built.
        SharedPreferences prefs = activity.getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE);
        if (prefs.getString("Email", "").isEmpty())
            updateSignInView(false);

        else
        {
            TextView textView = (TextView) rootView.findViewById(R.id.status);
            textView.setText(prefs.getString("Email", ""));

            updateSignInView(true);
        }
    }

    private static final int RC_SIGN_IN = 9001;
    private static final String TAG = "SettingFragment.SignIn";

    /**
     * A successful result with an account stores the e-mail and name, checks the e-mail against a
     * server list on a worker thread, and offers to sync. A failure, or success without an
     * account, revokes access, signs out and then clears the stored identity, the ad flag and all
     * downloads.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {

                TextView textView = (TextView) rootView.findViewById(R.id.status);
                textView.setText(acct.getDisplayName());

                final SharedPreferences prefs = activity.getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("Email", acct.getEmail());
                editor.putString("EmailName", acct.getDisplayName());
                editor.apply();

                // Unlock ad removal for e-mails listed on the server
                new Thread(new Runnable() {
                    @Override public void run() {
                        try{
                            // The fetched text is split on newlines and the stored e-mail is
                            // lower-cased and trimmed before the exact match; when it matches, ad
                            // removal is saved and row 12 is updated on the UI thread.
                            String emails = MangaUtils.fetchText("http://config.example/Setting/Email/" + activity.getPackageName() + ".vtt");
                            List<String> emailList = Arrays.asList(emails.split("\n"));
                            String email = activity.getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE).getString("Email", "").toLowerCase().trim();
                            if (!email.isEmpty() && emailList.contains(email)){
                                MangaUtils.getInstance(activity).putBoolean("removeads", true);
                                MangaUtils.adsRemoved = true;
                                activity.runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        items.get(12).value = "\u2714";
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }).start();

                // The sync dialog appears right after the account is saved, while the e-mail check
                // above may still be running.
                confirmDataSync();
                updateSignInView(true);
            }
            else
            {
                updateSignInView(false);
                try {
                    revokeAccess();
                    // The stored identity is cleared only in the sign-out callback; until then the
                    // view already shows signed out. The ads row falls back to the cached price,
                    // and confirmDelete(true) asks whether to delete downloads and all local data.
                    Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                        @Override public void onResult(Status result) {
                            SharedPreferences prefs = activity.getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove("Email");
                            editor.remove("EmailName");
                            editor.apply();
                            MangaUtils.getInstance(activity).putBoolean("removeads", false);
                            MangaUtils.adsRemoved = false;
                            items.get(12).value = prefs.getString("removeads", "$4.99");
                            updateSignInView(false);
                            confirmDelete(true);
                        }
                    });
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        else
        {
            updateSignInView(false);
            try {
                revokeAccess();
                Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                    @Override public void onResult(Status result) {
                        SharedPreferences prefs = activity.getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove("Email");
                        editor.remove("EmailName");
                        editor.apply();
                        MangaUtils.getInstance(activity).putBoolean("removeads", false);
                        MangaUtils.adsRemoved = false;
                        items.get(12).value = prefs.getString("removeads", "$4.99");
                        updateSignInView(false);
                        confirmDelete(true);
                    }
                });
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows either the sign-in button or the status block with the sign-out controls, never both.
     */
    private void updateSignInView(boolean signedIn) {

        if (signedIn) {
            rootView.findViewById(R.id.sign_in_button).setVisibility(View.GONE);
            rootView.findViewById(R.id.status_info).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.sign_out_and_disconnect).setVisibility(View.VISIBLE);

        } else{
            rootView.findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.status_info).setVisibility(View.GONE);
            rootView.findViewById(R.id.sign_out_and_disconnect).setVisibility(View.GONE);
        }
    }

    /**
     * Overwrite passes false to SyncTask, which replaces local data with the backup; merge passes
     * true, which restores the backup over local data and uploads the result.
     */
    private void confirmDataSync() {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setMessage(getString(R.string.data_signin_msg));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.overwrite_msg), new DialogInterface.OnClickListener() {
            @Override public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.merge_msg), new DialogInterface.OnClickListener() {
            @Override public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                new SyncTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            }
        });

        dialog.show();
    }

    @Override public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    /**
     * The client is created and connected once and then reused; it asks for an ID token for the
     * web client id and for the e-mail scope.
     */
    private void buildGoogleClient() {
        if (googleApiClient == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                 .requestIdToken(getString(R.string.default_web_client_id))
                 .requestScopes(new Scope("email"))
                 .requestEmail()
                 .build();

            googleApiClient = new GoogleApiClient.Builder(activity)
                 .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                 .addOnConnectionFailedListener(this)
                 .build();
            googleApiClient.connect();
        }
    }

    private void signIn() {
        buildGoogleClient();

        // A cached sign-in is handled at once; otherwise the interactive sign-in screen is started
        // and its result comes back through onActivityResult with RC_SIGN_IN.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
        if (opr.isDone()) {
            Log.d(TAG, "Got cached sign-in");
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);

        } else {
            try{
                Intent intent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                startActivityForResult(intent, RC_SIGN_IN);
            }
            catch (Exception e){
                // If the sign-in screen cannot be started, the pending silent result is awaited
                // behind a progress dialog and handled when it arrives.
                final ProgressDialog progressDialog= ProgressDialog.show(activity, null, getString(R.string.wait_msg), false, false);
                opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(GoogleSignInResult result) {
                        progressDialog.dismiss();
                        handleSignInResult(result);
                    }
                });
                e.printStackTrace();
            }
        }
    }

    private void confirmSignOut() {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setMessage(getString(R.string.data_signout_msg));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
            @Override public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                // Sign-out first syncs: SyncTask(true) ignores its parameters, so none are passed,
                // and the stored identity is cleared only if the sync reports no error.
                new SyncTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
            @Override public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void revokeAccess() {
        try {
            // The callback only updates the view; clearing stored data is left to the sign-out
            // callback in handleSignInResult.
            Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override public void onResult(Status result) {
                    updateSignInView(false);
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs backup sync off the UI thread with a 0 to 100 progress bar. signOut chooses the
     * sign-out path; otherwise the first parameter chooses merge (true) or overwrite (false).
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Void> {
        ProgressDialog progressDialog;
        boolean signOut = false;
        String error = null;

        public SyncTask(boolean doSignOut){
            signOut = doSignOut;
        }

        @Override protected Void doInBackground(Boolean... data) {
            try{
                if(signOut){
                    SharedPreferences prefs = activity.getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE);
                    InputStream response = MangaUtils.downloadBackup(prefs.getString("Email", ""));
                    // On sign-out the progress steps are 20, 80 and then 100; the backup is
                    // restored, then uploaded with this device's id.
                    publishProgress(20);
                    MangaUtils.restoreBackup(response, false, this);
                    publishProgress(80);
                    MangaUtils.uploadBackup(prefs.getString("Email", ""), DeviceUtils.getDeviceId(activity));
                }
                else{
                    boolean merge = data[0];
                    publishProgress(10);

                    SharedPreferences prefs = activity.getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE);
                    if(merge){
                        // On merge the progress steps are 10, 30, 80 and 100; the download,
                        // restore and upload order matches the sign-out path.
                        InputStream response = MangaUtils.downloadBackup(prefs.getString("Email", ""));
                        publishProgress(30);
                        MangaUtils.restoreBackup(response, false, this);
                        publishProgress(80);
                        MangaUtils.uploadBackup(prefs.getString("Email", ""), DeviceUtils.getDeviceId(activity));
                    }
                    else{
                        InputStream response = MangaUtils.downloadBackup(prefs.getString("Email", ""));
                        // Local data is deleted only once the backup is in
                        File dir = new File(MangaUtils.downloadPath);
                        if (dir.exists()) FileUtils.cleanDirectory(dir);
                        File errors = new File(MangaUtils.lastError);
                        if (errors.exists()) FileUtils.cleanDirectory(errors);
                        MangaUtils.getInstance(activity).clearAll();
                        publishProgress(30);
                        // On overwrite nothing is uploaded, so the downloaded backup becomes the
                        // local data; the steps are 10, 30, 90 and 100.
                        MangaUtils.restoreBackup(response, false, this);
                        publishProgress(90);
                    }
                }

                publishProgress(100);
            }
            catch (Exception e){
                // Any failure stops the remaining steps; String.valueOf turns a null message into
                // the text "null", so error is never null after an exception.
                error = String.valueOf(e.getLocalizedMessage());
                e.printStackTrace();
            }

            return null;
        }

        @Override protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setMessage(getString(R.string.wait_msg));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        @Override protected void onPostExecute(Void aVoid) {
            // A failed sign-out sync stops here and leaves the user signed in. A failed merge or
            // overwrite shows the toast and continues to the normal reload below.
            if(error != null){
                Toast.makeText(activity, "ERROR: " + error, Toast.LENGTH_LONG).show();
                if(signOut){
                    progressDialog.dismiss();
                    return;
                }
            }
            if(signOut){
                try{
                    try{
                        SharedPreferences prefs = activity.getSharedPreferences("MangaBrasilInfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove("Email");
                        editor.remove("EmailName");
                        editor.apply();
                        MangaUtils.getInstance(activity).putBoolean("removeads", false);
                        MangaUtils.adsRemoved = false;
                        items.get(12).value = prefs.getString("removeads", "$4.99");
                        // confirmDelete(true) only asks; the downloads and all local data are
                        // cleared if the user answers yes.
                        confirmDelete(true);
                        updateSignInView(false);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    finally {
                        progressDialog.dismiss();
                        // The Google client may not exist if sign-in happened in an earlier
                        // session, so it is built before signing out of it.
                        buildGoogleClient();
                        Auth.GoogleSignInApi.signOut(googleApiClient);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            else
            {
                progressDialog.dismiss();
                new LoadStatsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                try
                {
                    // After a sync the update service is started with the favorites list, which
                    // the restore may have changed.
                    Intent service = new Intent(getActivity(), MangaUpdateService.class);
                    service.putStringArrayListExtra("FAVORITES", MangaUtils.getInstance(getActivity()).getStringList("FAVORITES"));
                    getActivity().startService(service);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        @Override protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        /**
         * publishProgress is protected in AsyncTask; this public method lets
         * MangaUtils.restoreBackup, which receives this task, move the progress bar during a
         * restore.
         */
        public void reportProgress(int completed){
            publishProgress(completed);
        }
    }
}
