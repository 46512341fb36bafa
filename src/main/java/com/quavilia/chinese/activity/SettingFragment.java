/*
 * Settings screen for the reader app. It builds a fixed list of setting rows, and SettingAdapter
 * renders each row with its own control. A row's icon resource decides what a tap on it does. The
 * screen also covers the ad-removal purchase, Google sign-in with cloud sync, and moving the
 * download storage. State lives in the items list, which code reads by position (8 for the
 * database size, 9 for storage, 12 for remove-ads), and in static AppPrefs fields. onCreateView
 * fills the list and then starts StatsTask. StatsTask fills in the sizes and sets statsLoaded,
 * which the storage spinner waits for.
 */
package com.quavilia.chinese.activity;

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
import com.quavilia.chinese.common.AppPrefs;
import com.quavilia.chinese.common.AppPreferences;
import com.quavilia.chinese.common.MangaInfo;
import com.quavilia.chinese.common.MangaStore;
import com.quavilia.chinese.common.MangaUpdateService;
import com.quavilia.chinese.common.StorageLocations;
import com.quavilia.chinese.notifications.NotificationEventReceiver;
import com.quavilia.manga_reader.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the connection-failure callback because buildApiClient registers this fragment as the
 * client's failure listener.
 */
public class SettingFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "SettingFragment.SignIn";
    /**
     * Request code passed to startActivityForResult in signIn and matched again in
     * onActivityResult to route the sign-in result.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Created lazily by buildApiClient on the first sign-in or sign-out, so it stays null until
     * then; onDestroy disconnects it only when it exists.
     */
    private GoogleApiClient apiClient;
    private View rootView;
    /**
     * List view that shows the items rows through SettingAdapter.
     */
    ListView settingList;
    private TextView favoritesText;
    private TextView downloadText;
    private TextView recentText;
    private TextView syncDateText;
    private ImageButton syncButton;
    SettingAdapter adapter;
    /**
     * False while a StatsTask is running. The storage spinner's onItemSelected ignores every event
     * until it turns true, so programmatic selections made while rows are being built cannot start
     * a storage move.
     */
    Boolean statsLoaded = false;
    /**
     * Row order is fixed by onCreateView. Several methods index into it directly (8 is the
     * database size, 9 is storage, 12 is remove-ads), so inserting or removing a row ahead of
     * these shifts what those indices hit.
     */
    ArrayList<SettingItem> items = new ArrayList<>();
    /**
     * Host activity, captured once in onCreateView and used for every preference, dialog and
     * runOnUiThread call in this class.
     */
    Activity activity;

    /**
     * Creates the fragment with no arguments; all setup happens in onCreateView.
     */
    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept because onStart, updateSignInView and handleSignInResult look
        // up the sign-in views on it later.
        rootView = inflater.inflate(R.layout.settings, container, false);
        // Falls back to the activity stored in AppPrefs when the fragment is not yet attached, so
        // the preference and dialog calls below have a context.
        activity = getActivity() == null ? AppPrefs.appActivity : getActivity();
        // Sign-in starts with a silent attempt and may open the interactive sign-in screen; see
        // signIn.
        rootView.findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        // Sign-out first asks for confirmation, then uploads data before clearing the account; see
        // confirmSignOut.
        rootView.findViewById(R.id.sign_out_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSignOut();
            }
        });
        favoritesText = (TextView) rootView.findViewById(R.id.txtFavorites);
        downloadText = (TextView) rootView.findViewById(R.id.txtDownload);
        recentText = (TextView) rootView.findViewById(R.id.txtRecent);
        syncDateText = (TextView) rootView.findViewById(R.id.txtSyncDate);
        syncButton = (ImageButton) rootView.findViewById(R.id.btnSync);
        // Manual sync always runs in merge mode: SyncTask(false) is not sign-out mode, and the
        // true parameter selects import-then-upload rather than overwrite.
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoYo.with(Techniques.Wave).duration(500).playOn(v);
                SyncTask syncTask = new SyncTask(false);
                syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            }
        });
        // Uses the price cached by an earlier query so the row shows something even when the
        // billing query below fails or is skipped.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
        String removeAdsPrice = sharedPreferences.getString("removeads", "$4.99");
        try {
            // Storage locations are probed at most once here; the storage row in SettingAdapter
            // reads this list and needs it non-null.
            if (AppPrefs.storageLocations == null) { // Check storage locations if need to
                AppPrefs.storageLocations = StorageLocations.getStorageLocations(activity);
            }
            // The price query runs only when a billing service is bound and the item has not been
            // bought; otherwise the cached or default price stands.
            if (AppPrefs.billingService != null && !AppPrefs.removeAdsPurchased) {
                ArrayList<String> skuList = new ArrayList();
                skuList.add("removeads");
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

                // Asks the billing service (API version 3, in-app type) for details of the single
                // listed product; the reply is a Bundle with a response code and a list of JSON
                // strings.
                Bundle skuDetails = AppPrefs.billingService.getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);

                int response = skuDetails.getInt("RESPONSE_CODE");
                // A response code of 0 means success; any other code leaves the cached price in
                // place.
                if (response == 0) {
                    ArrayList responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                    // Each entry is a JSON product description. When its productId matches, the
                    // localized price replaces the default and is written to preferences, so the
                    // next opening shows it without waiting for a query.
                    for (Object thisResponse : responseList) {
                        JSONObject object = new JSONObject((String) thisResponse);
                        String sku = object.getString("productId");
                        String price = object.getString("price");
                        if (sku.equals("removeads")) {
                            removeAdsPrice = price;
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("removeads", removeAdsPrice);
                            editor.apply();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        settingList = (ListView) rootView.findViewById(R.id.listSetting);
        SharedPreferences rootPreferences = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
        // An unset source becomes two spaces; the trailing spaces pad the value text on the right
        // of the row.
        String source = rootPreferences.getString("MANGA-SOURCE", "") + "  ";
        source = source.toUpperCase();

        // Rows with icon resource 0 are separators that the adapter disables and draws
        // transparent. The launcher-icon row is the one that changes the manga source.
        items.add(new SettingItem(R.mipmap.ic_launcher, getString(R.string.setting_mangasource), source));
        items.add(new SettingItem(0, "", ""));
        items.add(new SettingItem(R.drawable.orientation, getString(R.string.setting_orientation), ""));
        items.add(new SettingItem(R.drawable.default_screen, getString(R.string.setting_screen), ""));
        items.add(new SettingItem(R.drawable.adult, getString(R.string.setting_adult), ""));
        items.add(new SettingItem(R.drawable.notification, getString(R.string.setting_notification), ""));
        items.add(new SettingItem(android.R.drawable.ic_menu_zoom, getString(R.string.setting_zoom), ""));
        items.add(new SettingItem(0, "", ""));
        // Placeholder until StatsTask writes the formatted size of the app's storage folder into
        // this row (index 8).
        items.add(new SettingItem(R.drawable.db, getString(R.string.setting_db), "...KB"));
        items.add(new SettingItem(R.drawable.storage, getString(R.string.setting_storage), ""));
        items.add(new SettingItem(R.drawable.auto_delete, getString(R.string.setting_delete), ""));
        items.add(new SettingItem(0, "", ""));
        // Row index 12: it shows a check mark once ad removal is owned; otherwise it shows the
        // price fetched above.
        if (AppPrefs.removeAdsPurchased) {
            items.add(new SettingItem(R.drawable.ads, getString(R.string.setting_ads), "✔"));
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

        // The adapter wraps this same list, so changing an item's fields and then calling
        // notifyDataSetChanged is enough to refresh the screen.
        adapter = new SettingAdapter(activity, R.layout.cell_setting, items);
        settingList.setAdapter(adapter);
        // Taps are matched on the row's icon resource rather than its position, and several
        // branches below can run for one tap only if two rows shared an icon, which the list above
        // avoids.
        settingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // The database row asks to delete every download. Passing false keeps the other
                // preferences, unlike the sign-out path.
                if (items.get(position).iconRes == R.drawable.db) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    clearDownloads(false);
                }
                // Changing the source removes the saved source and restarts RootActivity with the
                // task cleared. The restarted activity then finds no source set, and this activity
                // finishes so the user cannot return to the old source.
                if (items.get(position).iconRes == R.mipmap.ic_launcher) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    AlertDialog dialog = new AlertDialog.Builder(activity).create();
                    dialog.setMessage(getString(R.string.change_source_msg));
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            SharedPreferences prefs = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                            prefs.edit().remove("MANGA-SOURCE").apply();
                            Intent intent = new Intent(activity, RootActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            activity.finish();
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                // Opens the app's store page through the store app's market URI, and falls back to
                // the web page when no activity handles that URI.
                if (items.get(position).iconRes == R.drawable.rating) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                    }
                }
                // Shares a plain-text store link through the system chooser, with the app name as
                // subject.
                if (items.get(position).iconRes == R.drawable.share) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                    share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                    startActivity(Intent.createChooser(share, "Share..."));
                }
                // Same market-then-web fallback as the rating row, but for the publisher search
                // page.
                if (items.get(position).iconRes == R.drawable.more) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://search?q=pub:Example+Publisher")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/search?q=pub:Example+Publisher")));
                    }
                }
                // Starts the purchase only when the item is not owned. The buy-intent Bundle
                // carries a PendingIntent and a response code. Only code 0 launches the purchase
                // screen, with request code 1001, which onActivityResult below matches. Every
                // failure is logged and nothing is shown to the user.
                if (items.get(position).iconRes == R.drawable.ads) {
                    if (!AppPrefs.removeAdsPurchased) {
                        YoYo.with(Techniques.Wave).duration(500).playOn(view);
                        if (AppPrefs.billingService != null) {
                            try {
                                Bundle buyIntentBundle = AppPrefs.billingService.getBuyIntent(3, activity.getPackageName(),
                                        "removeads", "inapp", "Example-Store");
                                PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                                int ResponseCode = buyIntentBundle.getInt("RESPONSE_CODE");
                                if (ResponseCode == 0) {
                                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                            1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                            Integer.valueOf(0));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Opens the donation web page in a browser; a failure to resolve the intent is
                // only logged.
                if (items.get(position).iconRes == R.drawable.donate) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.me/example")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A mailto SENDTO intent limits the chooser to email apps; the subject is preset
                // to the app name.
                if (items.get(position).iconRes == R.drawable.mail) {
                    YoYo.with(Techniques.Wave).duration(500).playOn(view);
                    Intent r = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", "contact@support.example", null));
                    r.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    startActivity(Intent.createChooser(r, "Choose an Email client :"));
                }
                // For the four switch rows, a tap anywhere on the row clicks the row's switch.
                // That fires the switch's own listener set in getView, so the setting is saved
                // along the same path as a direct toggle. The ViewHolder is found through the
                // cell's tag.
                if (items.get(position).iconRes == R.drawable.adult || items.get(position).iconRes == R.drawable.notification
                        || items.get(position).iconRes == android.R.drawable.ic_menu_zoom || items.get(position).iconRes == R.drawable.auto_delete) {
                    ((SettingAdapter.ViewHolder) view.getTag()).switchView.performClick();
                }
            }
        });
        // The first stats load fills the size rows and, when it finishes, sets statsLoaded so the
        // storage spinner becomes live.
        StatsTask statsTask = new StatsTask();
        statsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    if (sku.equalsIgnoreCase("removeads")) {
                        AppPrefs.getInstance().putBoolean2("removeads", true);
                        AppPrefs.removeAdsPurchased = true;
                        items.get(12).value = "✔";
                        adapter.notifyDataSetChanged();
                    }
                    AlertDialog dialog = new AlertDialog.Builder(activity).create();
                    dialog.setMessage("You have bought the \"RemoveAds\". Excellent choice!");
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } catch (JSONException e) {
                    AlertDialog dialog = new AlertDialog.Builder(activity).create();
                    dialog.setMessage("Failed to parse purchase data.");
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    e.printStackTrace();
                }
            }
        }
        // Passes the sign-in result to the same handler that signIn uses for a cached silent
        // result.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    /**
     * Asks for confirmation and then, on a worker thread, cancels each download listed under
     * DOWNLOAD, resets its manga's chapter progress and saves it, and empties the download and
     * cover folders. The folders themselves remain. The finally block runs on the UI thread even
     * after an error. It always empties the DOWNLOAD list, wipes all app preferences when onExit
     * is true, and restarts StatsTask.
     */
    public void clearDownloads(final boolean onExit) {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setMessage(getString(R.string.delete_msg));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Not cancellable and without a title; it stays up until the finally block below
                // dismisses it.
                final ProgressDialog progressDialog = ProgressDialog.show(activity, null,
                        getString(R.string.wait_msg), false, false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Iterates the saved DOWNLOAD id list; ids with no stored manga are
                            // only cancelled.
                            for (String id : AppPrefs.getAppPreferences(activity).getStringList("DOWNLOAD")) {
                                AppPrefs.cancelDownload(id);
                                MangaInfo manga = MangaStore.findManga(id);
                                if (manga != null) {
                                    manga.downloading = false;
                                    // Zeroing both counters and clearing the page list marks every
                                    // chapter as not downloaded, to match the files deleted below.
                                    for (MangaInfo.Chapter chapter : manga.chapters) {
                                        chapter.downloadedPages = 0;
                                        chapter.downloadTotal = 0;
                                        chapter.pages.clear();
                                    }
                                    manga.downloadPath = "";
                                    MangaStore.saveManga(manga);
                                }
                            }
                            // cleanDirectory removes the contents but keeps the folder, so the
                            // paths stay valid for later downloads.
                            File file = new File(AppPrefs.downloadPath);
                            if (file.exists()) {
                                org.apache.commons.io.FileUtils.cleanDirectory(file);
                            }
                            File file2 = new File(AppPrefs.coverPath);
                            if (file2.exists()) {
                                org.apache.commons.io.FileUtils.cleanDirectory(file2);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Preference changes and the stats refresh must run on the UI thread
                            // because StatsTask touches views in onPreExecute.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppPrefs.getAppPreferences(activity).putStringList("DOWNLOAD", new ArrayList<String>());
                                    if (onExit) {
                                        // The sign-out path passes true so that the signed-in
                                        // user's lists are removed from the device as well.
                                        AppPrefs.getAppPreferences(activity).clear2();
                                    }
                                    progressDialog.dismiss();
                                    StatsTask statsTask = new StatsTask();
                                    statsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                        }
                    }
                }).start();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).setSectionTitle(5);
    }

    @Override
    public void onDestroy() {
        if (apiClient != null)
            apiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences sharedPreferences = activity.getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
        if (sharedPreferences.getString("Email", "").isEmpty()) {
            updateSignInView(false);
        } else {
            ((TextView) rootView.findViewById(R.id.status)).setText(sharedPreferences.getString("Email", ""));
            updateSignInView(true);
        }
    }

    /**
     * Three outcomes. A success with an account stores the identity, checks a remote email list
     * for free ad removal, offers sync, and shows the signed-in view. A success without an
     * account, or a failure, revokes access and signs out. Its callback then clears the stored
     * identity, resets ad removal, restores the cached price into row 12 and asks to clear
     * downloads with onExit true.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                ((TextView) rootView.findViewById(R.id.status)).setText(acct.getDisplayName());
                SharedPreferences sharedPreferences = activity.getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Email and EmailName are the keys onStart, StatsTask and SyncTask read to decide
                // whether a user is signed in.
                editor.putString("Email", acct.getEmail());
                editor.putString("EmailName", acct.getDisplayName());
                editor.apply();
                // The remote check runs off the UI thread because it is a network fetch; any
                // failure is only logged and grants nothing.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String input = AppPrefs.fetchText("http://settings.example/Setting/Email/" +
                                    activity.getPackageName() + ".vtt");
                            // The fetched text is split on newlines into one entry per line. The
                            // stored email is lowercased and trimmed before an exact list match,
                            // so entries must be lowercase and carry no surrounding whitespace to
                            // match.
                            List<String> emails = Arrays.asList(input.split("\n"));
                            String email = activity.getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE).
                                    getString("Email", "").toLowerCase().trim();
                            if (!email.isEmpty() && emails.contains(email)) {
                                AppPrefs.getInstance().putBoolean2("removeads", true);
                                AppPrefs.removeAdsPurchased = true;
                                // Row 12 is updated on the UI thread because the adapter and its
                                // views belong to it.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        items.get(12).value = "✔";
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
                // The sync choice dialog appears right away, while the email check may still be
                // running.
                showSyncChoice();
                updateSignInView(true);
            } else {
                updateSignInView(false);
                try {
                    revokeAccess();
                    // The result callback is untyped, so the Result is cast to Status. The status
                    // itself is not inspected, so cleanup runs whether sign-out succeeded or not.
                    Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback() {
                        @Override
                        public void onResult(Result r) {
                            this.handleStatus((Status) r);
                        }

                        public void handleStatus(Status status) {
                            SharedPreferences sharedPreferences = activity.getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.remove("Email");
                            editor.remove("EmailName");
                            editor.apply();
                            AppPrefs.getInstance().putBoolean2("removeads", false);
                            AppPrefs.removeAdsPurchased = false;
                            // Restores the price shown before purchase, from the cache written in
                            // onCreateView, or the default.
                            items.get(12).value = sharedPreferences.getString("removeads", "$4.99");
                            updateSignInView(false);
                            // onExit true means the confirmed deletion also wipes all app
                            // preferences.
                            clearDownloads(true);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A failed sign-in goes through the same revoke, sign-out and cleanup as a success
            // without an account.
            updateSignInView(false);
            try {
                revokeAccess();
                Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(Result r) {
                        this.handleStatus((Status) r);
                    }

                    public void handleStatus(Status status) {
                        SharedPreferences sharedPreferences = activity.getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.remove("Email");
                        editor.remove("EmailName");
                        editor.apply();
                        AppPrefs.getInstance().putBoolean2("removeads", false);
                        AppPrefs.removeAdsPurchased = false;
                        items.get(12).value = sharedPreferences.getString("removeads", "$4.99");
                        updateSignInView(false);
                        clearDownloads(true);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Switches between the sign-in button and the status plus sign-out group; only one of the two
     * is ever visible.
     */
    private void updateSignInView(boolean signedIn) {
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
     * Offered right after sign-in. Overwrite runs SyncTask with false, which wipes local files and
     * preferences and imports the remote data. Merge runs it with true, which imports and then
     * uploads. Dismissing the dialog without choosing runs neither.
     */
    private void showSyncChoice() {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setMessage(getString(R.string.data_signin_msg));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.overwrite_msg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SyncTask syncTask = new SyncTask(false);
                syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.merge_msg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SyncTask syncTask = new SyncTask(false);
                syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
            }
        });
        dialog.show();
    }

    /**
     * Builds and connects the client only once. It requests an ID token for the configured web
     * client id plus the email scope and the email address. connect() is asynchronous, so callers
     * may use the client before it is connected.
     */
    private void buildApiClient() {
        if (apiClient == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestScopes(new Scope("email"))
                    .requestEmail()
                    .build();
            apiClient = new GoogleApiClient.Builder(activity)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addOnConnectionFailedListener(this)
                    .build();
            apiClient.connect();
        }
    }

    private void signIn() {
        buildApiClient();
        // The silent attempt completes at once when a cached sign-in is available; otherwise the
        // interactive screen is tried.
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(apiClient);
        if (opr.isDone()) {
            Log.d(TAG, "Got cached sign-in");
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {
            try {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
                // The result comes back through onActivityResult with RC_SIGN_IN.
                startActivityForResult(signInIntent, RC_SIGN_IN);
            } catch (Exception e) {
                // If the interactive screen cannot be started, this waits instead for the pending
                // silent attempt, with a blocking progress dialog that its callback dismisses.
                final ProgressDialog pd = ProgressDialog.show(activity, null,
                        getString(R.string.wait_msg), false, false);
                opr.setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(Result r) {
                        this.handleResult((GoogleSignInResult) r);
                    }

                    public void handleResult(GoogleSignInResult result) {
                        pd.dismiss();
                        handleSignInResult(result);
                    }
                });
                e.printStackTrace();
            }
        }
    }

    /**
     * On confirmation, runs SyncTask in sign-out mode, which uploads local data before the
     * identity is cleared. No parameter is passed because that mode never reads params.
     */
    private void confirmSignOut() {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setMessage(getString(R.string.data_signout_msg));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                SyncTask syncTask = new SyncTask(true);
                syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Revokes the app's access for the account; the callback only hides the signed-in views, and
     * exceptions such as a missing client are logged.
     */
    private void revokeAccess() {
        try {
            Auth.GoogleSignInApi.revokeAccess(apiClient).setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Result r) {
                    this.handleStatus((Status) r);
                }

                public void handleStatus(Status status) {
                    updateSignInView(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    /**
     * One settings row. iconRes doubles as the row's identity for taps and control setup, and 0
     * marks a separator. value is the right-hand text. detail is shown only by the storage row.
     */
    public class SettingItem {

        public int iconRes;
        public String title;
        public String value;
        public String detail;

        public SettingItem(int iconRes, String title, String value) {
            super();
            this.iconRes = iconRes;
            this.title = title;
            this.value = value;
            this.detail = "";
        }
    }

    /**
     * Keeps exactly one view per position in viewCache and ignores the recycled convertView. Each
     * row is built once with its own controls and listeners, and later calls only refresh its
     * texts. clearViewCache forces a full rebuild, which StatsTask triggers. The adapter also
     * serves as the storage spinner's selection listener.
     */
    private class SettingAdapter extends ArrayAdapter<SettingItem> implements AdapterView.OnItemSelectedListener {
        private Context context;
        private int itemLayout;
        /**
         * The same list object as the fragment's items, so fragment-side edits are visible here.
         */
        private List<SettingItem> items;
        private List<View> viewCache;
        /**
         * Spinner index of the storage location currently applied. getView resets it when the
         * storage row is rebuilt, and onItemSelected compares against it to ignore reselection of
         * the current location.
         */
        private int selectedStorage = 0;

        public SettingAdapter(Context context, int itemLayout,
                              List<SettingItem> settingItems) {
            super(context, itemLayout, settingItems);
            this.items = settingItems;
            this.itemLayout = itemLayout;
            this.context = context;
            viewCache = new ArrayList<>();
        }

        @Override
        public boolean isEnabled(int position) {
            // Separator rows (icon 0) cannot be tapped or highlighted.
            return items.get(position).iconRes != 0;
        }

        public void clearViewCache() {
            viewCache.clear();
        }

        @Override
        public View getView(int position, View cView, ViewGroup parent) {
            View cellView = cView;
            final SettingItem item = items.get(position);
            // Builds the view when the cache is too short or holds null at this position;
            // otherwise the cached view is reused whatever convertView was passed.
            if (viewCache.size() <= position || viewCache.get(position) == null) {
                ViewHolder holder = new ViewHolder();
                try {
                    // Inflated without a parent, so each cell uses the layout's own sizes.
                    cellView = LayoutInflater.from(context).inflate(itemLayout, null);
                    holder.iconView = (ImageView) cellView.findViewById(R.id.item_icon);
                    holder.titleView = (TextView) cellView.findViewById(R.id.item_title);
                    holder.valueView = (TextView) cellView.findViewById(R.id.item_value);
                    holder.storageView = (TextView) cellView.findViewById(R.id.storageInfo);
                    holder.spinner = (Spinner) cellView.findViewById(R.id.spinner);
                    holder.segmentGroup = (SegmentedRadioGroup) cellView.findViewById(R.id.segmentControl);
                    holder.switchView = (SwitchButton) cellView.findViewById(R.id.switchButton);
                    holder.donateButton = (ImageButton) cellView.findViewById(R.id.btnImage);
                    // Defaults for every row; the per-row blocks below show only the controls that
                    // row needs.
                    holder.iconView.setVisibility(View.VISIBLE);
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.valueView.setVisibility(View.VISIBLE);
                    holder.donateButton.setVisibility(View.GONE);
                    holder.spinner.setVisibility(View.GONE);
                    holder.storageView.setVisibility(View.GONE);

                    // Separators hide all content and get a transparent background, so they read
                    // as gaps between groups.
                    if (item.iconRes == 0) {
                        cellView.setBackgroundResource(R.drawable.transparent);
                        holder.iconView.setVisibility(View.GONE);
                        holder.titleView.setVisibility(View.GONE);
                        holder.valueView.setVisibility(View.GONE);
                        holder.segmentGroup.setVisibility(View.GONE);
                        holder.switchView.setVisibility(View.GONE);
                    } else {
                        cellView.setBackgroundColor(Color.WHITE);
                        holder.iconView.setImageResource(item.iconRes);
                        holder.titleView.setText(item.title);
                        holder.valueView.setText(item.value);
                        // INVISIBLE rather than GONE keeps the controls' space in the layout; the
                        // rows that use a control set it to VISIBLE below.
                        holder.segmentGroup.setVisibility(View.INVISIBLE);
                        holder.switchView.setVisibility(View.INVISIBLE);
                    }

                    // Storage row. The spinner's listener is removed while its entries and
                    // selection are set and re-attached only afterwards, so setup does not count
                    // as a user choice. The entries are the location labels, and the current
                    // storage root is matched against those labels.
                    if (item.iconRes == R.drawable.storage) {
                        holder.storageView.setText(item.detail);
                        holder.storageView.setVisibility(View.VISIBLE);
                        holder.spinner.setVisibility(View.VISIBLE);
                        holder.spinner.setOnItemSelectedListener(null);
                        // Probes the locations again if the list came back empty, so the spinner
                        // has entries to show.
                        if (AppPrefs.storageLocations.size() == 0) {
                            AppPrefs.storageLocations = StorageLocations.getStorageLocations(context);
                        }
                        String[] values = new String[AppPrefs.storageLocations.size()];
                        String curDirectory = AppPrefs.getStorageRoot(context, true);
                        int index = 0;
                        int selectedIndex = -1;
                        for (StorageLocations.StorageLocation loc : AppPrefs.storageLocations) {
                            values[index] = loc.getLabel();
                            if (curDirectory != null && curDirectory.contentEquals(values[index])) {
                                selectedIndex = index;
                            }
                            index++;
                        }
                        // When the current root matches no label, it is appended as an extra entry
                        // and selected. Example: with two locations whose labels differ from the
                        // root, the entries are [label0, label1, root] and index 2 is selected.
                        // onItemSelected treats that index (not below the list size) as not
                        // available.
                        if (selectedIndex == -1 && curDirectory != null) {
                            String[] newValues = new String[values.length + 1];
                            for (int k = 0; k < values.length; k++) {
                                newValues[k] = values[k];
                            }
                            selectedIndex = values.length;
                            newValues[values.length] = curDirectory;
                            values = newValues;
                        }
                        // With no current root and no match, the first location is selected.
                        if (selectedIndex < 0) {
                            selectedIndex = 0;
                        }
                        ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_item, values);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        holder.spinner.setAdapter(adapter);
                        ((RelativeLayout.LayoutParams) holder.titleView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                        // Passing false sets the selection without animation; selectedStorage is
                        // synced so onItemSelected sees no change for this index.
                        holder.spinner.setSelection(selectedIndex, false);
                        selectedStorage = selectedIndex;
                        holder.spinner.setOnItemSelectedListener(this);
                    }

                    // Default-screen row: the spinner index (0 to 3) for the four section titles
                    // is saved directly as the default section.
                    if (item.iconRes == R.drawable.default_screen) {
                        holder.spinner.setVisibility(View.VISIBLE);
                        holder.spinner.setOnItemSelectedListener(null);
                        String[] values = {
                                getString(R.string.title_section1),
                                getString(R.string.title_section2),
                                getString(R.string.title_section3),
                                getString(R.string.title_section4)
                        };
                        ArrayAdapter adapter = new ArrayAdapter(context, R.layout.spinner_item, values);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        holder.spinner.setAdapter(adapter);
                        ((RelativeLayout.LayoutParams) holder.titleView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                        holder.spinner.setSelection(AppPrefs.getDefaultSection(context), false);
                        holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(view);
                                AppPrefs.setDefaultSection(context, position);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }

                    // Auto-delete row: the switch starts from the saved value and writes each
                    // change back.
                    if (item.iconRes == R.drawable.auto_delete) {
                        ((RelativeLayout.LayoutParams) holder.titleView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        holder.switchView.setVisibility(View.VISIBLE);
                        holder.switchView.setChecked(AppPrefs.autoDeleteRead(activity));
                        holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(buttonView);
                                AppPrefs.setAutoDelete(activity, isChecked);
                            }
                        });
                    }

                    // Adult-content row: same pattern, backed by the adult setting.
                    if (item.iconRes == R.drawable.adult) {
                        ((RelativeLayout.LayoutParams) holder.titleView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        holder.switchView.setVisibility(View.VISIBLE);
                        holder.switchView.setChecked(AppPrefs.isAdultEnabled(activity));
                        holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(buttonView);
                                AppPrefs.setAdult(activity, isChecked);
                            }
                        });
                    }

                    // Maps the saved orientation to a segment: sensor landscape and sensor
                    // portrait get their buttons, and any other value checks Both.
                    if (item.iconRes == R.drawable.orientation) {
                        ((RelativeLayout.LayoutParams) holder.titleView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.segmentControl);
                        switch (AppPrefs.getScreenOrientation(activity)) {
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
                        holder.segmentGroup.setVisibility(View.VISIBLE);
                        // Saves the chosen orientation and then applies the saved value to the
                        // host activity, so the screen rotates immediately.
                        holder.segmentGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(group);
                                if (checkedId == R.id.btnLandscape) {
                                    AppPrefs.setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                                } else if (checkedId == R.id.btnPortrait) {
                                    AppPrefs.setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                                } else if (checkedId == R.id.btnBoth) {
                                    AppPrefs.setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                }
                                activity.setRequestedOrientation(AppPrefs.getScreenOrientation(activity));
                            }
                        });
                    }

                    // Zoom-controls row: the switch state is saved as the zoom preference.
                    if (item.iconRes == android.R.drawable.ic_menu_zoom) {
                        ((RelativeLayout.LayoutParams) holder.titleView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        holder.switchView.setVisibility(View.VISIBLE);
                        holder.switchView.setChecked(AppPrefs.showZoomControls(activity));
                        holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(buttonView);
                                AppPrefs.setZoom(activity, isChecked);
                            }
                        });
                    }

                    // Notification row: the alarm is scheduled or cancelled before the preference
                    // is saved, so the alarm follows the switch.
                    if (item.iconRes == R.drawable.notification) {
                        ((RelativeLayout.LayoutParams) holder.titleView.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.switchButton);
                        holder.switchView.setVisibility(View.VISIBLE);
                        holder.switchView.setChecked(AppPrefs.isNotificationAlarmEnabled(activity));
                        holder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(buttonView);
                                if (isChecked) {
                                    NotificationEventReceiver.scheduleAlarm(activity);
                                } else {
                                    NotificationEventReceiver.cancelAlarm(activity);
                                }
                                AppPrefs.setNotification(activity, isChecked);
                            }
                        });
                    }

                    // Donate row: the extra image button opens the same donation page as tapping
                    // the row.
                    if (item.iconRes == R.drawable.donate) {
                        holder.donateButton.setVisibility(View.VISIBLE);
                        holder.donateButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                YoYo.with(Techniques.Tada).duration(500).playOn(v);
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.me/example")));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The ViewHolder tag is what the row-tap handler uses to reach the switch.
                cellView.setTag(holder);
                // Pads the cache with nulls so set() can store at this position even when it is
                // beyond the current size.
                while (viewCache.size() <= position) {
                    viewCache.add(null);
                }
                viewCache.set(position, cellView);
            } else {
                // The cached path refreshes only the three texts. Switches, spinners and segments
                // keep the state they were built with until clearViewCache forces a rebuild.
                cellView = viewCache.get(position);
                ViewHolder holder = (ViewHolder) cellView.getTag();
                holder.titleView.setText(item.title);
                holder.valueView.setText(item.value);
                holder.storageView.setText(item.detail);
            }
            return cellView;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
            if (statsLoaded && position != selectedStorage) {
                final String downloadDir = AppPrefs.downloadPath;
                final String coverDir = AppPrefs.coverPath;
                if (position >= AppPrefs.storageLocations.size() || position < 0) {
                    items.get(9).detail = "Not Available!";
                    adapter.notifyDataSetChanged();
                } else {
                    final StorageLocations.StorageLocation location = AppPrefs.storageLocations.get(position);
                    // Removable storage is refused with a message, and selectedStorage and the
                    // stored location stay unchanged.
                    if (location.removable) {
                        AlertDialog dialog = new AlertDialog.Builder(context).create();
                        dialog.setMessage(getString(R.string.sdcard_msg));
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        adapter.notifyDataSetChanged();
                    } else {
                        // Remembers the old location so it can be restored if the move turns out
                        // not to fit.
                        final StorageLocations.StorageLocation previousLocation = selectedStorage < AppPrefs.storageLocations.size() ? AppPrefs.storageLocations.get(selectedStorage) : null;
                        // The new location and both paths are applied before asking about the
                        // move. Choosing No therefore keeps the new location for future downloads
                        // while the old files stay where they were.
                        AppPrefs.setStorageLocation(context, location);
                        AppPrefs.downloadPath = AppPrefs.buildStoragePath(location.path,
                                getString(R.string.app_name), "MangaChinese_DL");
                        AppPrefs.coverPath = AppPrefs.buildStoragePath(location.path,
                                getString(R.string.app_name), "MangaChinese_CV");
                        // Check size and move if needed
                        String newSize = items.get(8).value;
                        if (!newSize.startsWith("0")) {
                            AlertDialog dialog = new AlertDialog.Builder(context).create();
                            dialog.setMessage(getString(R.string.change_storage_msg));
                            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    File file = new File(downloadDir);
                                    // Space is checked for the old download folder's size only, or
                                    // for 0 when that folder is missing.
                                    boolean hasSpace = AppPrefs.hasEnoughSpace(file.exists() ? org.apache.commons.io.FileUtils.sizeOfDirectory(file) : 0L);
                                    if (hasSpace) { // Do the move
                                        final ProgressDialog progressDialog = ProgressDialog.show(activity,
                                                getString(R.string.tranfer_msg),
                                                getString(R.string.wait_msg),
                                                false, false);
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    File dir = new File(downloadDir);
                                                    // Copies each folder and then deletes the old one,
                                                    // skipping it when the old and new paths are equal
                                                    // ignoring case or the old folder is missing.
                                                    if (!downloadDir.equalsIgnoreCase(AppPrefs.downloadPath)
                                                            && dir.exists()) {
                                                        org.apache.commons.io.FileUtils.copyDirectory(dir, new File(AppPrefs.downloadPath));
                                                        org.apache.commons.io.FileUtils.deleteDirectory(dir);
                                                    }
                                                    dir = new File(coverDir);
                                                    if (!coverDir.equalsIgnoreCase(AppPrefs.coverPath)
                                                            && dir.exists()) {
                                                        org.apache.commons.io.FileUtils.copyDirectory(dir, new File(AppPrefs.coverPath));
                                                        org.apache.commons.io.FileUtils.deleteDirectory(dir);
                                                    }
                                                } catch (final Exception e) {
                                                    // Copy or delete errors are shown as a toast on the
                                                    // UI thread; the finally block below still runs.
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (e.getLocalizedMessage() != null) {
                                                                Toast.makeText(
                                                                        context,
                                                                        "ERROR: " + e.getLocalizedMessage(),
                                                                        Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    });
                                                    e.printStackTrace();
                                                } finally {
                                                    // After the move, successful or not, the stats
                                                    // refresh and the new index becomes the applied one.
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progressDialog.dismiss();
                                                            StatsTask statsTask = new StatsTask();
                                                            statsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                            selectedStorage = position;
                                                        }
                                                    });
                                                }
                                            }
                                        }).start();
                                    } else {
                                        // the files stay where they are, and so does the storage setting
                                        if (previousLocation != null)
                                            AppPrefs.setStorageLocation(context, previousLocation);
                                        // Restores both paths to their pre-move values; a failed
                                        // space check leaves files and settings as they were.
                                        AppPrefs.downloadPath = downloadDir;
                                        AppPrefs.coverPath = coverDir;
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AlertDialog dialog = new AlertDialog.Builder(context).create();
                                                dialog.setTitle(getString(R.string.transfer_fail_msg));
                                                dialog.setMessage(getString(R.string.not_enough_sd_msg));
                                                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Refreshing the stats also rebuilds the storage
                                                                // row, which re-selects the location that is
                                                                // actually in effect.
                                                                StatsTask statsTask = new StatsTask();
                                                                statsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                            }
                                                        });
                                                    }
                                                });
                                                dialog.show();
                                            }
                                        });
                                    }
                                }
                            });
                            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_msg), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            StatsTask statsTask = new StatsTask();
                                            statsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            // The No choice still records the new index because
                                            // the new location was applied above.
                                            selectedStorage = position;
                                        }
                                    });
                                }
                            });
                            dialog.show();
                        } else {
                            // Nothing to move: only a stats refresh. The rebuilt storage row then
                            // resets selectedStorage from the current storage root.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    StatsTask statsTask = new StatsTask();
                                    statsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                        }
                    }
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing, just another required interface callback
        }

        private class ViewHolder {
            ImageView iconView;
            TextView titleView;
            TextView valueView;
            TextView storageView;
            Spinner spinner;
            SegmentedRadioGroup segmentGroup;
            SwitchButton switchView;
            ImageButton donateButton;
        }
    }

    /**
     * Recomputes the storage figures. onPreExecute clears statsLoaded, fills the favorites,
     * download, recent and sync-date counters when a user is signed in, and shows a spinner
     * dialog. The background step measures the app folder and the cache. onPostExecute writes rows
     * 8 and 9, sets statsLoaded, and rebuilds every cached cell.
     */
    private class StatsTask extends AsyncTask<Void, Void, String[]> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            statsLoaded = false;
            SharedPreferences sharedPreferences = activity.getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
            // Counters are filled only when an Email is stored; for signed-out users they keep
            // their previous text.
            if (!sharedPreferences.getString("Email", "").isEmpty()) {
                favoritesText.setText(String.valueOf(AppPrefs.getAppPreferences(activity).
                        getStringList("FAVORITES").size()));
                downloadText.setText(String.valueOf(AppPrefs.getAppPreferences(activity).
                        getStringList("DOWNLOAD").size()));
                recentText.setText(String.valueOf(AppPrefs.getAppPreferences(activity).
                        getStringList("RECENT").size()));
                syncDateText.setText(getString(R.string.setting_sync) +
                        ": " + sharedPreferences.getString("SyncDate", "none"));
                syncDateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            }
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(getString(R.string.reload_msg));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected String[] doInBackground(Void... params) {
            String[] result = new String[2];
            long size = 0;
            try {
                // The measured folder is the app-name folder under the storage root, so downloads
                // and covers stored beneath it are counted together.
                String storageRoot = AppPrefs.buildPath(new String[]{AppPrefs.getStorageRoot(activity, false), getString(R.string.app_name)});
                File file = new File(storageRoot);
                if (file.exists()) {
                    size = org.apache.commons.io.FileUtils.sizeOfDirectory(file);
                }
                // byteCountToDisplaySize rounds down to whole units. Example: 1536 bytes shows as
                // "1 KB", and an empty or missing folder shows as "0 bytes".
                result[0] = org.apache.commons.io.FileUtils.byteCountToDisplaySize(size); // gets the total size and format it
                storageRoot = AppPrefs.getStorageRoot(
                        activity, false);
                String cache = AppPrefs.getCacheSize(storageRoot);
                // A null cache size is shown as "Not Available!" instead of null.
                if (cache == null)
                    cache = "Not Available!";
                result[1] = cache;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String[] result) {
            try {
                // statsLoaded turns true before the rebuild so the storage spinner's listener is
                // live once the new cells exist.
                statsLoaded = true;
                items.get(8).value = result[0];
                items.get(9).value = result[1];
                progressDialog.dismiss();
                // Clearing the cache forces getView to rebuild every row, re-reading switch,
                // spinner and orientation states.
                adapter.clearViewCache();
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Syncs the user's data with the remote store. In sign-out mode it imports remote data and
     * uploads the local preferences file, then clears the identity. Otherwise params[0] chooses:
     * true imports and then uploads (merge); false wipes local folders and preferences, then
     * imports (overwrite). Progress runs from 0 to 100 in a horizontal dialog.
     */
    public class SyncTask extends AsyncTask<Boolean, Integer, Void> {
        @Override
        protected Void doInBackground(Boolean... params) {
            // doInBackground, onPostExecute and onProgressUpdate only forward to the named methods
            // below.
            return runSync(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishSync(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        ProgressDialog progressDialog;
        /**
         * Set once by the constructor; it decides both the work done in runSync and the cleanup in
         * finishSync.
         */
        boolean signOutMode = false;
        /**
         * Set by runSync on any exception and read by finishSync to report the failure and skip
         * sign-out cleanup.
         */
        boolean syncFailed = false;

        public SyncTask(boolean onExit) {
            signOutMode = onExit;
        }

        @Override
        protected void onPreExecute() {
            // Created in onPreExecute on the UI thread and dismissed on every path through
            // finishSync.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setMessage(getString(R.string.wait_msg));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }

        protected Void runSync(Boolean... params) {
            try {
                if (signOutMode) {
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
                    // The remote stream is opened for the stored email before the import reads it.
                    InputStream inputStream = AppPrefs.openEmailStream(sharedPreferences.getString("Email", ""));
                    this.publishProgress(20);
                    // importData receives this task so it can report progress while importing; the
                    // steps around it publish fixed marks 20, 80 and 100.
                    AppPrefs.importData(inputStream, false, this);
                    this.publishProgress(80);
                    AppPrefs.uploadBackup(sharedPreferences.getString("Email", ""), AppPreferences.getPrefsFilePath(activity));
                } else {
                    // Non-sign-out runs require a Boolean argument; true is merge and false is
                    // overwrite.
                    boolean value = params[0];
                    this.publishProgress(10);
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
                    if (value) { // sync option
                        InputStream inputStream = AppPrefs.openEmailStream(sharedPreferences.getString("Email", ""));
                        this.publishProgress(30);
                        AppPrefs.importData(inputStream, false, this);
                        this.publishProgress(80);
                        AppPrefs.uploadBackup(sharedPreferences.getString("Email", ""), AppPreferences.getPrefsFilePath(activity));
                    } else { // overwrite option
                        InputStream inputStream = AppPrefs.openEmailStream(sharedPreferences.getString("Email", ""));
                        // Overwrite empties the download and cover folders and wipes preferences
                        // before importing, so a failure in the import leaves local data cleared.
                        File file = new File(AppPrefs.downloadPath);
                        if (file.exists()) {
                            org.apache.commons.io.FileUtils.cleanDirectory(file);
                        }
                        File file2 = new File(AppPrefs.coverPath);
                        if (file2.exists()) {
                            org.apache.commons.io.FileUtils.cleanDirectory(file2);
                        }
                        AppPrefs.getAppPreferences(activity).clear2();
                        this.publishProgress(30);
                        AppPrefs.importData(inputStream, false, this);
                        this.publishProgress(90);
                    }
                }
                this.publishProgress(100);
            } catch (Exception e) {
                // Any exception marks the sync as failed; the method still returns null so
                // onPostExecute runs.
                syncFailed = true;
                e.printStackTrace();
            }
            return null;
        }

        protected void updateProgress(Integer... progress) {
            // Only the first value is used; each publishProgress call here carries one number.
            progressDialog.setProgress(progress[0]);
        }

        /**
         * AsyncTask.publishProgress is protected, so this public method lets code outside the
         * task, such as importData, publish progress.
         */
        public void reportProgress(int value) {
            publishProgress(value);
        }

        /**
         * A failed sign-out sync only dismisses the dialog, leaving the user signed in. A
         * successful one clears the identity and ad removal, restores the cached price, asks to
         * clear downloads with onExit true, and signs out of the client. Other runs refresh the
         * stats and start the update service with the favorites list.
         */
        protected void finishSync(Void result) {
            if (syncFailed)
                Toast.makeText(activity, "Sync failed.", Toast.LENGTH_LONG).show();
            if (signOutMode && syncFailed) {
                progressDialog.dismiss();
                return;
            }
            if (signOutMode) {
                try {
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("MangaChineseInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("Email");
                    editor.remove("EmailName");
                    editor.apply();
                    AppPrefs.getInstance().putBoolean2("removeads", false);
                    AppPrefs.removeAdsPurchased = false;
                    items.get(12).value = sharedPreferences.getString("removeads", "$4.99");
                    clearDownloads(true);
                    updateSignInView(false);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        progressDialog.dismiss();
                        buildApiClient();
                        // Builds the client first if this screen has not created one yet, since
                        // signOut needs a client.
                        Auth.GoogleSignInApi.signOut(apiClient);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                progressDialog.dismiss();
                StatsTask statsTask = new StatsTask();
                statsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                try {
                    // getActivity() returns null if the fragment has been detached; the resulting
                    // exception is caught and logged, and the update service is not started.
                    Intent intent = new Intent(getActivity(), MangaUpdateService.class);
                    intent.putStringArrayListExtra("FAVORITES", AppPrefs.getAppPreferences(getActivity()).
                            getStringList("FAVORITES"));
                    getActivity().startService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
