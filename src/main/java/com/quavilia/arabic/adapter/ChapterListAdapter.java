package com.quavilia.arabic.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.quavilia.arabic.activity.ChapterActivity;
import com.quavilia.arabic.activity.DetailActivity;
import com.quavilia.arabic.common.AppPrefs;
import com.quavilia.arabic.common.MangaItem;
import com.quavilia.arabic.common.MangaStorage;
import com.quavilia.arabic.common.OnTouchClickListener;
import com.quavilia.manga_reader.R;

import java.io.File;
import java.util.ArrayList;

public class ChapterListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private MangaItem manga;
	private int position;

	public ChapterListAdapter(Context context, MangaItem manga, int position) {
		this.context = context;
		this.manga = manga;
		this.inflater = LayoutInflater.from(this.context);
		this.position = position;
	}

	@Override
	public int getCount() {
		return manga.chapters.size();
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}
	
	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		ChapterViewHolder holder = null;
		if (view == null) {
			view = inflater.inflate(R.layout.detail_cell_ar, null);
			holder = new ChapterViewHolder();
			holder.title = (TextView) view
					.findViewById(R.id.txtChapterName);
			holder.count = (TextView) view.findViewById(R.id.txtDownload);
			
			view.setTag(holder);
		} else {
			holder = (ChapterViewHolder) view.getTag();
		}

		final View currentView = view;
		
		final SwipeLayout swipeLayout = (SwipeLayout)view.findViewById(R.id.swipe);
	    swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
	    swipeLayout.setClickToClose(true);
	    swipeLayout.addDrag(SwipeLayout.DragEdge.Left, view.findViewById(R.id.bottom_wrapper));
	    swipeLayout.addDrag(SwipeLayout.DragEdge.Right, view.findViewById(R.id.bottom_wrapper2));

	    ImageButton deleteButton = (ImageButton)swipeLayout.findViewById(R.id.btnDelete);
	    final ImageButton readButton = (ImageButton)swipeLayout.findViewById(R.id.btnRead);
	    
	    swipeLayout.removeAllSwipeListener();
	    swipeLayout.addSwipeListener(new SimpleSwipeListener() {
	        @Override
	        public void onOpen(SwipeLayout layout) {
	        	YoYo.with(Techniques.Tada)
	    			.duration(500)
				    .playOn(layout.findViewById(R.id.btnDelete));
	        	YoYo.with(Techniques.Tada)
					.duration(500)
				    .playOn(layout.findViewById(R.id.btnRead));
	        }
	    });
	    
	    MangaItem.ChapterInfo xChapter = manga.chapters.get(position);
	    if (xChapter.read) {
	    	readButton.setImageResource(R.drawable.read);
			readButton.setTag(1);
	    } else {
	    	readButton.setImageResource(R.drawable.unread);
			readButton.setTag(0);
	    }

		String chapterName = xChapter.name;
		if (chapterName.length() < 4) {
			chapterName = chapterName + " : فصل";
		}
		holder.title.setText(chapterName);
		
		if (xChapter.downloadedCount > 0) {
			if (xChapter.downloadState == 2)
				holder.count.setTextColor(Color.parseColor("#2F5A87"));
			else
				holder.count.setTextColor(Color.GRAY);

			holder.count.setText(xChapter.downloadedCount + "/" + xChapter.pages.size());
		} else {
			holder.count.setText("");
		}

	    if (xChapter.read) {
			holder.title.setAlpha(0.6f);
			holder.count.setAlpha(0.6f);
		} else {
			holder.title.setAlpha(1f);
			holder.count.setAlpha(1f);
		}
		
		if (position == this.position)
			view.setBackgroundColor(Color.LTGRAY);
		else
			view.setBackgroundColor(Color.TRANSPARENT);
			
		readButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	YoYo.with(Techniques.Shake)
				    .duration(500)
				    .playOn(v);
	        	
	        	swipeLayout.close(true);
				
				ImageButton button = (ImageButton)v;
				int status = (int)button.getTag();
	            if (status == 0) {
	            	button.setImageResource(R.drawable.read);
	    			button.setTag(1);
	    			manga.chapters.get(position).read = true;

	    			MangaStorage.updateManga(manga);
				} else {
					button.setImageResource(R.drawable.unread);
	    			button.setTag(0);
					MangaItem manga = AppPrefs.reloadManga(ChapterListAdapter.this.manga);
					manga.chapters.get(position).read = false;
					MangaStorage.updateManga(manga);
				}
	            
	            ChapterListAdapter.this.notifyDataSetChanged();
	        }
	    });
	    
	    deleteButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	YoYo.with(Techniques.Shake)
				    .duration(500)
				    .playOn(v);
	        	
	        	swipeLayout.close(true);
	            
	            try {
	            	MangaItem manga =  MangaStorage.load(ChapterListAdapter.this.manga.name);
	    			MangaItem.ChapterInfo info = manga.chapters.get(position);
	    			
	    			info.downloadState = 0;
	    			info.downloadedCount = 0;
	    			info.pages.clear();
	    			
	    			// strip characters that are not allowed in the folder name
	    			String destination = (AppPrefs.storePath + "/" + manga.name + "/" + info.name)
	    				.replaceAll("[^\\w\u0430-\u044f\u0410-\u042f\u0600-\u06ff0-9_/.-]+","");
	    			File destDir = new File(destination);
	    			try {
	    				org.apache.commons.io.FileUtils.cleanDirectory(destDir);
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    			}
	    			
	    			boolean hasActive = true;
	    			for (MangaItem.ChapterInfo chapter : manga.chapters) {
	    				if (chapter.downloadState > 0) {
	    					hasActive = false;
	    					break;
	    				}
	    			}
	    			
	    			if (hasActive) {
	    				AppPrefs.cancelDownload(manga.name);
	    				
	    	        	ArrayList<String> list = AppPrefs.getInstance(context).getList("DOWNLOAD");
	    	        	list.remove(manga.name);
	    	    		AppPrefs.getInstance(context).putList("DOWNLOAD", list);
	    			}
	    			
	    			MangaStorage.updateManga(manga);
	    			
	    			((DetailActivity)context).refreshData();
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }
	    });
	    
	    swipeLayout.findViewById(R.id.contentLayout).setOnTouchListener(new OnTouchClickListener(context) 
	    {
			@Override
			public void onSingleClick() {
				YoYo.with(Techniques.Shake)
				    .duration(200)
				    .playOn(currentView);
				
				ChapterListAdapter.this.position = position;
				currentView.setBackgroundColor(Color.LTGRAY);
	        	
	        	ArrayList<String> list = AppPrefs.getInstance(context).getList("RECENT");
	        	list.remove(manga.name);
	        	list.add(0, manga.name);
	    		AppPrefs.getInstance(context).putList("RECENT", list);
	    		
	    		MangaStorage.updateManga(manga);
	        	
	        	ChapterActivity.mangaInfo = manga;
				Intent intent = new Intent(context, ChapterActivity.class);
				intent.putExtra("iPosChapter", position);
				context.startActivity(intent);
			}
		});
		
		return view;
	}

	private class ChapterViewHolder {
		TextView title;
		TextView count;
	}
}
