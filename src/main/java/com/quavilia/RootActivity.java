/*
 * Shows a language picker that lists manga sources, each with its flag and its count of saved
 * favorites, and sends the chosen source to that source's own main activity. The chosen code is
 * saved under MANGA-SOURCE in the RootInfo preferences, so onResume reopens it on later launches.
 * When that child activity returns a cancel result, this activity closes too. On a first run,
 * verifyVersion checks the installed version against a store page or a server file and records
 * success as ValidData, so the check does not run again.
 */
package com.quavilia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.quavilia.english.common.MangaUtils;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class RootActivity extends AppCompatActivity {

    private ListView listView;
    /**
     * List order is display order, and the click position indexes straight into this list. Each
     * code must match a branch in openSource and in SourceAdapter.getView; otherwise it opens the
     * English activity and its row gets no favorite count of its own.
     */
    ArrayList<SourceInfo> sources = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passes the saved source to AppExecutors before any view is built. With nothing saved the
        // default is an empty string, so setSource gets empty text rather than null.
        SharedPreferences preferences = getSharedPreferences("RootInfo", MODE_PRIVATE);
        AppExecutors.setSource(this, preferences.getString("MANGA-SOURCE", "").toLowerCase());

        setContentView(R.layout.activity_root);

        // ValidData is only written true by verifyVersion, so this block runs on each launch until
        // one check succeeds.
        if(!preferences.getBoolean("ValidData", false))
        {
            // With no connection the check cannot run, so the user gets a dialog that cannot be
            // dismissed and whose only button closes the activity.
            if (!MangaUtils.isNetworkConnected(this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Please connect to the internet and try again!")
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                RootActivity.this.finish();
                            }
                        });
                builder.show();
            }
            else
            {
                // Permits all operations on this thread so that the blocking network reads inside
                // verifyVersion, which runs synchronously here, are not rejected by the default
                // thread policy.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
                // A false result closes the activity, but finish does not return early, so the
                // rest of onCreate still runs.
                if(!verifyVersion(this))
                {
                    this.finish();
                }
            }
        }

        listView = (ListView)findViewById(R.id.lstManga);

        sources.add(new SourceInfo("عرب مانجا", R.drawable.flag_ar, "AR"));
        sources.add(new SourceInfo("Manga auf Deutsch", R.drawable.flag_de, "DE"));
        sources.add(new SourceInfo("Manga Online", R.drawable.flag_en, "EN"));
        sources.add(new SourceInfo("Manga Español", R.drawable.flag_es, "ES"));
        sources.add(new SourceInfo("Manga Français", R.drawable.flag_fr, "FR"));
        sources.add(new SourceInfo("Manga Indonesia", R.drawable.flag_id, "ID"));
        sources.add(new SourceInfo("Manga Italiano", R.drawable.flag_it, "IT"));
        sources.add(new SourceInfo("Mangi po Polsku", R.drawable.flag_pl, "PL"));
        sources.add(new SourceInfo("Brasil Mangás", R.drawable.flag_pt, "PT"));
        sources.add(new SourceInfo("\u0e21\u0e31\u0e07\u0e07\u0e30\u0e2d\u0e2d\u0e19\u0e44\u0e25\u0e19\u0e4c", R.drawable.flag_th, "TH"));
        sources.add(new SourceInfo("Manga Türkçe", R.drawable.flag_tr, "TR"));
        sources.add(new SourceInfo("P\u0443\u0441\u0441\u043a\u0438\u0439 \u043c\u0430\u043d\u0433\u0430", R.drawable.flag_ru, "RU"));
        sources.add(new SourceInfo("Manga Việt", R.drawable.flag_vi, "VI"));
        sources.add(new SourceInfo("漫画在线", R.drawable.flag_zh, "ZH"));

        SourceAdapter adapter = new SourceAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The shake plays on the tapped row while the source activity launches right
                // after, so the animation is not awaited.
                YoYo.with(Techniques.Shake)
                        .duration(500)
                        .playOn(view);

                // Saving the code before opening makes onResume reopen this source on the next
                // resume or launch; apply writes the change in the background.
                final String source = sources.get(i).code;

                final SharedPreferences.Editor editor = getSharedPreferences("RootInfo", MODE_PRIVATE).edit();
                editor.putString("MANGA-SOURCE", source);
                editor.apply();

                openSource(source);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences preferences = getSharedPreferences("RootInfo", MODE_PRIVATE);

        // Any saved code sends the user straight into that source on each resume. This includes
        // the resume after a child activity returns a non-cancel result.
        if(!preferences.getString("MANGA-SOURCE","").isEmpty())
        {
            openSource(preferences.getString("MANGA-SOURCE",""));
        }
    }

    private void openSource(String source)
    {
        // Starts from the English activity as the fallback, so a code that matches no branch below
        // still opens something. Each matching branch replaces the intent, and the comparisons
        // ignore case, so "en" and "EN" pick the same target.
        Intent intent = new Intent(getApplicationContext(), com.quavilia.english.activity.MainActivity.class);
        AppExecutors.setSource(this, source.toLowerCase());

        if(source.equalsIgnoreCase("AR"))
        {
            intent = new Intent(getApplicationContext(), com.quavilia.arabic.activity.MainActivity.class);
        }
        if(source.equalsIgnoreCase("DE"))
        {
            intent = new Intent(getApplicationContext(), com.quavilia.german.activity.MainActivity.class);
        }
        if(source.equalsIgnoreCase("EN"))
        {
            intent = new Intent(getApplicationContext(), com.quavilia.english.activity.MainActivity.class);
        }
        if(source.equalsIgnoreCase("ES"))
        {
            intent = new Intent(getApplicationContext(), com.quavilia.spanish.activity.MainActivity.class);
        }
        if(source.equalsIgnoreCase("FR"))
        {
            intent = new Intent(getApplicationContext(), com.quavilia.french.activity.MainActivity.class);
        }
        if(source.equalsIgnoreCase("ID"))
        {
            intent = new Intent(getApplicationContext(), com.quavilia.indo.activity.MainActivity.class);
        }
        if(source.equalsIgnoreCase("IT"))
        {
            intent = new Intent(getApplicationContext(), com.quavilia.italian.activity.MainActivity.class);
        }
        if(source.equalsIgnoreCase("PL"))
        {
            intent = new Intent(getApplicationContext(), com.quavilia.polish.activity.MainActivity.class);
        }
        if(source.equalsIgnoreCase("PT"))
        {
            intent = new Intent(getApplicationContext(), com.quavilia.brasil.activity.MainActivity.class);
        }
        if(source.equalsIgnoreCase("TH"))
        {
            intent = new Intent(getApplicationContext(), com.quavilia.thai.activity.MainActivity.class);
        }
        if(source.equalsIgnoreCase("TR"))
        {
            intent = new Intent(getApplicationContext(), com.quavilia.turkish.activity.MainActivity.class);
        }
        if(source.equalsIgnoreCase("RU"))
        {
            intent = new Intent(getApplicationContext(), com.quavilia.russian.activity.MainActivity.class);
        }
        if(source.equalsIgnoreCase("VI"))
        {
            intent = new Intent(getApplicationContext(), com.quavilia.viet.activity.MainActivity.class);
        }
        if(source.equalsIgnoreCase("ZH"))
        {
            intent = new Intent(getApplicationContext(), com.quavilia.chinese.activity.MainActivity.class);
        }

        // onActivityResult reads only the result code, never this request code of 1.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 0 is the platform's cancel value, which a child activity returns by default
        // when the user backs out. Leaving a source this way also closes this picker instead of
        // showing the list again.
        if(resultCode == 0)
        {
            this.finish();
        }
    }

    // Valid if the installed version is not newer than the store version, or the server file confirms it
    public static boolean verifyVersion(Context context)
    {
        // Starts false, so an exception in either check leaves the result invalid unless a later
        // step succeeds.
        boolean isValid = false;

        SharedPreferences preferences = context.getSharedPreferences("RootInfo", MODE_PRIVATE);

        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // Fetches the English store listing with a 3000 ms timeout, a desktop browser user
            // agent and a referrer. A network or parse failure throws and is caught below. If the
            // selector finds nothing, first() returns null, and the resulting NullPointerException
            // is also caught.
            Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id=" + context.getPackageName()+"&hl=en").timeout(3000).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6").referrer("http://www.google.com").get();

            String onlineVer = doc.select("div[itemprop=softwareVersion]").first().ownText();

            // Equal versions count as valid. For example, installed 1.2.3 gives 10203 and store
            // 1.2.4 gives 10204, so the check passes; installed 1.3.0 gives 10300 and fails.
            if(parseVersion(info.versionName) <= parseVersion(onlineVer)) isValid = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        if(!isValid)
        {
            try
            {
                // Runs only when the store check threw or reported an older version. It fetches a
                // text file named after the package and accepts only an exact match with a fixed
                // string.
                String result = MangaUtils.fetchText("https://manga-data.example/Data/Manga_Android/" + context.getPackageName() + ".tvt");

                if(result.equals("ExampleOwner")) isValid = true;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        // Only success is saved; a failure leaves ValidData unset, so the check repeats on the
        // next launch.
        if(isValid)
        {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("ValidData", true);
            editor.apply();
        }

        return isValid;
    }

    public static long parseVersion(String version)
    {
        // Splits at the last dot and recurses on the left part, multiplying it by 100 at each
        // level. "1.2.3" becomes parseVersion("1.2") * 100 + 3, and "1.2" becomes 1 * 100 + 2 =
        // 102, so the result is 10203. Whitespace around each piece is trimmed, and an empty or
        // non-numeric piece, such as the one a trailing dot leaves, throws NumberFormatException.
        version = version.trim();
        if(version.contains("."))
        {
            int index = version.lastIndexOf(".");

            return (parseVersion(version.substring(0, index)) * 100)  + parseVersion(version.substring(index + 1));
        }
        return Long.valueOf(version);
    }

    /**
     * Holds one row: the display name, the flag drawable id and the code that openSource and
     * getView compare against.
     */
    private class SourceInfo
    {
        String name;
        int flagRes;
        String code;

        public SourceInfo(String name, int flagRes, String code)
        {
            this.name = name;
            this.flagRes = flagRes;
            this.code = code;
        }
    }

    /**
     * Renders the shared sources list as rows. The click listener reads sources by position
     * directly rather than through getItem.
     */
    private class SourceAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        private Context context;

        public SourceAdapter(Context context)
        {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            return sources.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Reuses a recycled row when one is given, so every field set below has to be written
            // again for each position.
            if (view == null)
            {
                view = inflater.inflate(R.layout.root_cell, null);
            }

            TextView txtName = (TextView)view.findViewById(R.id.txtName);
            ImageView imgFlag = (ImageView)view.findViewById(R.id.imgFlag);
            TextView txtFavorites = (TextView)view.findViewById(R.id.txtFavorites);

            SourceInfo info = sources.get(position);

            txtName.setText(info.name);
            imgFlag.setImageResource(info.flagRes);

            String source = info.code;

            // Each source keeps its favorites in its own preferences file as one string joined by
            // a fixed separator. Splitting that string and taking the size gives the count; an
            // absent or empty value splits into an empty array and shows 0. Every code in sources
            // has a branch here, so a recycled row's count is always replaced.
            if(source.equalsIgnoreCase("AR"))
            {
                SharedPreferences preferences = getSharedPreferences("MangaArab_preferences", MODE_PRIVATE);
                List<String> favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));

                txtFavorites.setText(String.valueOf(favorites.size()));
            }

            if(source.equalsIgnoreCase("DE"))
            {
                SharedPreferences preferences = getSharedPreferences("MangaDeutsch_preferences", MODE_PRIVATE);
                List<String> favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));

                txtFavorites.setText(String.valueOf(favorites.size()));
            }

            if(source.equalsIgnoreCase("EN"))
            {
                SharedPreferences preferences = getSharedPreferences("MangaOnline_preferences", MODE_PRIVATE);
                List<String> favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));

                txtFavorites.setText(String.valueOf(favorites.size()));
            }

            if(source.equalsIgnoreCase("ES"))
            {
                SharedPreferences preferences = getSharedPreferences("MangaSpanish_preferences", MODE_PRIVATE);
                List<String> favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));

                txtFavorites.setText(String.valueOf(favorites.size()));
            }

            if(source.equalsIgnoreCase("FR"))
            {
                SharedPreferences preferences = getSharedPreferences("MangaFrench_preferences", MODE_PRIVATE);
                List<String> favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));

                txtFavorites.setText(String.valueOf(favorites.size()));
            }

            if(source.equalsIgnoreCase("ID"))
            {
                SharedPreferences preferences = getSharedPreferences("MangaIndo_preferences", MODE_PRIVATE);
                List<String> favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));

                txtFavorites.setText(String.valueOf(favorites.size()));
            }

            if(source.equalsIgnoreCase("IT"))
            {
                SharedPreferences preferences = getSharedPreferences("MangaItaliano_preferences", MODE_PRIVATE);
                List<String> favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));

                txtFavorites.setText(String.valueOf(favorites.size()));
            }

            if(source.equalsIgnoreCase("PL"))
            {
                SharedPreferences preferences = getSharedPreferences("MangaPolish_preferences", MODE_PRIVATE);
                List<String> favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));

                txtFavorites.setText(String.valueOf(favorites.size()));
            }

            if(source.equalsIgnoreCase("PT"))
            {
                SharedPreferences preferences = getSharedPreferences("MangaBrasil_preferences", MODE_PRIVATE);
                List<String> favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));

                txtFavorites.setText(String.valueOf(favorites.size()));
            }

            if(source.equalsIgnoreCase("TH"))
            {
                SharedPreferences preferences = getSharedPreferences("MangaThai_preferences", MODE_PRIVATE);
                List<String> favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));

                txtFavorites.setText(String.valueOf(favorites.size()));
            }

            if(source.equalsIgnoreCase("TR"))
            {
                SharedPreferences preferences = getSharedPreferences("MangaTurkish_preferences", MODE_PRIVATE);
                List<String> favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));

                txtFavorites.setText(String.valueOf(favorites.size()));
            }

            if(source.equalsIgnoreCase("RU"))
            {
                SharedPreferences preferences = getSharedPreferences("MangaRussian_preferences", MODE_PRIVATE);
                List<String> favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));

                txtFavorites.setText(String.valueOf(favorites.size()));
            }

            if(source.equalsIgnoreCase("VI"))
            {
                SharedPreferences preferences = getSharedPreferences("MangaViet_preferences", MODE_PRIVATE);
                List<String> favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));

                txtFavorites.setText(String.valueOf(favorites.size()));
            }

            if(source.equalsIgnoreCase("ZH"))
            {
                SharedPreferences preferences = getSharedPreferences("MangaChinese_preferences", MODE_PRIVATE);
                List<String> favorites = Arrays.asList(TextUtils.split(preferences.getString("FAVORITES", ""), "\u201a\u2017\u201a"));

                txtFavorites.setText(String.valueOf(favorites.size()));
            }

            // Alternates row backgrounds by position: even rows are transparent and odd rows get a
            // fixed colour. Both branches set a colour, so a recycled row never keeps its old one.
            if(position % 2 == 0)
                view.setBackgroundColor(0x00000000); // Transparent
            else
                view.setBackgroundColor(Color.parseColor("#CAE1FF"));
            return view;
        }
    }
}
