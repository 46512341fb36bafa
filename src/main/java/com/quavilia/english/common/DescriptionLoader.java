/*
 * Loads a list row's summary and last update from the manga's detail page (executed with its URL),
 * keeps them in the manga and in "MangaDesc" (a string set under the title: "0-<summary>" and
 * "1-<last update>", so that their sorted order is the read order) and shows them in the row.
 */
package com.quavilia.english.common;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

public class DescriptionLoader extends AsyncTask<String, Void, MangaInfo> {
    private final Context context;
    private final MangaInfo manga;
    private final TextView descView;
    private final TextView updateView;
    private final ImageButton showButton;

    public DescriptionLoader(Context context, MangaInfo manga, TextView descView, TextView updateView, ImageButton showButton) {
        this.context = context;
        this.manga = manga;
        this.descView = descView;
        this.updateView = updateView;
        this.showButton = showButton;
    }

    @Override
    protected MangaInfo doInBackground(String... params) {
        try {
            return MangaUtils.fetchDetails(params[0]);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(MangaInfo details) {
        if (details == null) {
            descView.setText("");
            return;
        }
        manga.description = details.description;
        manga.lastUpdate = details.lastUpdate;
        context.getSharedPreferences("MangaDesc", Context.MODE_PRIVATE).edit().putStringSet(manga.title,
                new HashSet<>(Arrays.asList("0-" + manga.description, "1-" + manga.lastUpdate))).apply();

        descView.setText(manga.description);
        updateView.setText(manga.lastUpdate);
        updateView.setVisibility(manga.lastUpdate.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        if (manga.description.length() < 100) {
            showButton.setVisibility(View.INVISIBLE);
        } else {
            showButton.setVisibility(View.VISIBLE);
            showButton.setTag(manga.description);
        }
    }
}
