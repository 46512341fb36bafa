/*
 * Lists search results as title-only rows. Tapping a row stores the manga with MangaStore if it is
 * not already stored, highlights the row and opens DetailActivity with that entry. The tapped
 * position becomes selectedPosition and the list is redrawn, so only that row stays gray.
 */
package com.quavilia.english.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavilia.english.activity.DetailActivity;
import com.quavilia.english.common.MangaInfo;
import com.quavilia.english.common.MangaStore;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Kept by reference from the constructor argument; getCount reads its size on each call.
	 */
	private List<MangaInfo> mangas;
	private LayoutInflater inflater;
	private int selectedPosition;
	
	public SearchAdapter(Context context, ArrayList<MangaInfo> mangas, int selectedPosition)
	{
		this.context = context;
		this.mangas = mangas;
		inflater = LayoutInflater.from(this.context);
		this.selectedPosition = selectedPosition;
	}
	
	@Override
	public int getCount() {
		return mangas.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SearchViewHolder holder;

		// A row is inflated only when no recycled view is offered; otherwise the holder cached in
		// its tag is reused.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.search_cell, null);
			holder = new SearchViewHolder();

			holder.titleView = (TextView) convertView.findViewById(R.id.txtManga);
			convertView.setTag(holder);

		} else {

			holder = (SearchViewHolder) convertView.getTag();
		}

		MangaInfo manga = mangas.get(position);
		// Turns the HTML entity &amp; back into a plain ampersand.
		holder.titleView.setText(manga.title.replaceAll("&amp;", "&"));

		// A new listener is set on each bind, replacing the recycled row's old one, so the
		// captured position is always current.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				selectedPosition = position;
				// Redraws every row so the previously highlighted one turns transparent.
				SearchAdapter.this.notifyDataSetChanged();
				MangaInfo manga = mangas.get(position);

				// Store Manga Info
				if (!MangaStore.isStored(manga.title)) {

					// Only titles not yet stored are saved; an entry already in MangaStore is left
					// unchanged.
					MangaStore.saveManga(manga);
				}

				// Goto Manga Detail
				v.setBackgroundColor(Color.LTGRAY);
				// DetailActivity reads the entry from this static field, so it must be set before
				// the activity starts.
				DetailActivity.mangaInfo = manga;
				Intent intent = new Intent(context, DetailActivity.class);
				context.startActivity(intent);
			}
		});

		// Because views are recycled, the background is set on every bind, including back to
		// transparent.
		if (position == selectedPosition) {
			
			convertView.setBackgroundColor(Color.LTGRAY);
			
		} else {
			
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}

		return convertView;
	}
	
	// Holds the views of one search row
	private class SearchViewHolder {

		TextView titleView;
	}

}
