/*
 * Binds MangaInfo search results to rows that show title, latest chapter and cover. The cover
 * comes from the file cache, or CoverImageTask loads it on the AsyncTask thread pool. Clicking a
 * row saves the manga through MangaStorage if no copy is stored, highlights it, hands it to
 * DetailActivity through a static field and starts that activity.
 */
package com.quavilia.german.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavilia.german.activity.DetailActivity;
import com.quavilia.german.common.AppStorage;
import com.quavilia.german.common.CoverImageTask;
import com.quavilia.german.common.MangaInfo;
import com.quavilia.german.common.MangaStorage;
import com.quavilia.manga_reader.R;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends BaseAdapter {
	private Context context;
	private List<MangaInfo> items;
	private LayoutInflater inflater;
	/**
	 * Row highlighted on redraw; a click sets it to the clicked position.
	 */
	private int selectedPosition;
	
	public SearchResultAdapter(Context _context, ArrayList<MangaInfo> _items, int _selectedPosition) {
		this.context = _context;
		this.items = _items;
		this.inflater = LayoutInflater.from(this.context);
		this.selectedPosition = _selectedPosition;
	}
	@Override
	public int getCount() {
		return this.items.size();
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
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.search_cell_de, null);
			
			holder = new ViewHolder();
			
			holder.titleView = (TextView) convertView.findViewById(R.id.txtManga);
			holder.chaptersView = (TextView) convertView.findViewById(R.id.txtChapters);
			holder.coverView = (ImageView) convertView.findViewById(R.id.imgManga);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		MangaInfo manga = this.items.get(position);
		
		// &amp; in titles is shown as &.
		holder.titleView.setText(manga.title.replaceAll("&amp;", "&"));
		holder.chaptersView.setText(manga.latestChapter);
		// The cover's cache file name is the title plus ".jpg" in coverPath, the same scheme the
		// download task uses for its file argument.
		String cover = manga.title + ".jpg";
		
		Bitmap coverBitmap = AppStorage.loadBitmap(cover, AppStorage.coverPath);
		if (coverBitmap != null) {
			holder.coverView.setImageBitmap(coverBitmap);
		} else {
			// The cover is fetched on the shared AsyncTask thread pool, and CoverImageTask is
			// handed the target image view.
			new CoverImageTask(holder.coverView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, manga.coverUrl, cover, AppStorage.coverPath);
		}
		
		// Replaced on every bind; the final position ties the click to this bind's item.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedPosition = position;
				
				MangaInfo item = items.get(position);
				// Only titles not already stored are saved, so an existing stored copy is not
				// overwritten.
				if (! MangaStorage.contains(item.title)) {
					MangaStorage.saveManga(item);
				}
				
				v.setBackgroundColor(0xFFCCCCCC);
				DetailActivity.manga = item;
				Intent intent = new Intent(context, DetailActivity.class);
				context.startActivity(intent);
			}
		});
		// Set on every bind because a recycled view may still carry another row's highlight.
		if (position == selectedPosition) {
			convertView.setBackgroundColor(0xFFCCCCCC);
		} else {
			convertView.setBackgroundColor(0x00000000);
		}
		return convertView;
	}
	
	private class ViewHolder {
		TextView titleView, chaptersView;
		ImageView coverView;
	}
}
