/*
 * Fills manga list rows and handles their taps, swipes and toggles. A row whose manga has an empty
 * url shows a loading state and starts one DetailLoadTask per title, tracked in loadingTitles.
 * Once the detail is merged into the list's own object, the task asks the hosting fragment to
 * refresh that position, so getView runs again on the full path. The full path wires a swipe
 * layout with read and favorite buttons, a cached cover with a CoverLoader fallback, and a
 * description tooltip. It also sets a touch handler that either opens DetailActivity through its
 * static currentManga field or, in selection mode, toggles the row in selectedTitles.
 */
package com.quavilia.chinese.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.quavilia.AppExecutors;
import com.quavilia.chinese.activity.DetailActivity;
import com.quavilia.chinese.activity.DownloadListFragment;
import com.quavilia.chinese.activity.FavoritesFragment;
import com.quavilia.chinese.activity.HomeFragment;
import com.quavilia.chinese.activity.RecentFragment;
import com.quavilia.chinese.common.AppPrefs;
import com.quavilia.chinese.common.ClickTouchListener;
import com.quavilia.chinese.common.CoverLoader;
import com.quavilia.chinese.common.MangaInfo;
import com.quavilia.chinese.common.MangaInfo.Chapter;
import com.quavilia.chinese.common.MangaStore;
import com.quavilia.manga_reader.R;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class MangaAdapter extends BaseAdapter {

    private Context context;
    private List<MangaInfo> mangas;
    private LayoutInflater inflater;

    /**
     * Index highlighted outside selection mode; a tap updates it, so the next redraw highlights
     * the opened row.
     */
    private int selectedPosition;
    /**
     * May be null; in that case the show-description button stays hidden and taps clear no
     * tooltip.
     */
    private ToolTipRelativeLayout tooltipLayout;

    /**
     * Titles checked in selection mode. Rows restore their checkbox from this list when redrawn,
     * so the selection survives view recycling.
     */
    public List<String> selectedTitles;
    /**
     * Titles whose detail load has started. In this file entries are only added, so a title starts
     * at most one DetailLoadTask however often its row is drawn.
     */
    public List<String> loadingTitles;

    /**
     * When true, rows show a checkbox and taps toggle selection instead of opening details. It is
     * read on every bind and every tap, so a change shows after notifyDataSetChanged.
     */
    public boolean selectionMode = false;
    /**
     * When true, the favorite button drops the row from mangas before the list redraws.
     */
    public boolean removeOnUnfavorite = false;
    private MangaAdapter self = this;

    // Constructor
    public MangaAdapter(Context c, ArrayList<MangaInfo> mangas, int selectedPosition,
                        ToolTipRelativeLayout tooltipLayout) {
        this.context = c;
        this.mangas = mangas;
        inflater = LayoutInflater.from(context);
        this.selectedPosition = selectedPosition;
        this.tooltipLayout = tooltipLayout;

        this.selectedTitles = new ArrayList<>();
        this.loadingTitles = new ArrayList<>();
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
        MangaViewHolder holder = null;
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(R.layout.manga_cell_zh, null);

            holder = new MangaViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.txtManga);
            holder.updateView = (TextView) view.findViewById(R.id.txtUpdate);
            holder.chaptersView = (TextView) view.findViewById(R.id.txtChapters);
            holder.genresView = (TextView) view.findViewById(R.id.txtGenres);
            holder.descView = (TextView) view.findViewById(R.id.txtDesc);
            holder.viewsView = (TextView) view.findViewById(R.id.txtViews);
            holder.rateOnView = (ImageView) view.findViewById(R.id.imgRateOn);
            holder.rateOffView = (ImageView) view.findViewById(R.id.imgRateOff);
            holder.coverView = (ImageView) view.findViewById(R.id.imgManga);
            holder.newBadge = (ImageView) view.findViewById(R.id.imgNew);
            holder.favoritesBadge = (ImageView) view.findViewById(R.id.imgFavorites);
            holder.checkBox = (CheckBox) view.findViewById(R.id.cbxManga);
            holder.descButton = (ImageButton) view.findViewById(R.id.btnShow);
            // Captured once at inflation as the full-scale width, because the full path later
            // overwrites this same layout width with a scaled value.
            holder.rateWidth = holder.rateOnView.getLayoutParams().width;

            view.setTag(holder);
        } else {
            holder = (MangaViewHolder) view.getTag();
        }
        // Must be stored before any DetailLoadTask is built, because the task's constructor reads
        // the position from the holder.
        holder.position = position;
        // A recycled view may still have a cover load running for its previous manga; cancelling
        // it keeps that image from landing on this row.
        if (holder.coverLoader != null) {
            holder.coverLoader.cancel(true);
            holder.coverLoader = null;
        }

        final MangaInfo manga = mangas.get(position);
        final View finalView = view;
        holder.titleView.setText(manga.title.replaceAll("&amp;", "&"));

        // 如若详情数据没有下载完
        if(manga.url.isEmpty())
        {
            // 显示加载中图片
            holder.coverView.setImageResource(R.drawable.loading);
            holder.chaptersView.setText("");
            holder.descView.setText(context.getString(R.string.loading_name));
            holder.viewsView.setText("");

            // Guards against repeated redraws of the same row starting a second fetch for the same
            // title.
            if(!loadingTitles.contains(manga.title))
            {
                // 下载详情
                DetailLoadTask detailLoadTask = new DetailLoadTask(view, manga);
                detailLoadTask.executeOnExecutor(AppExecutors.executor);

                // 将对应的名字加入，表示已开始下载
                loadingTitles.add(manga.title);
            }
        }
        // 如若详情数据已经下载完
        else
        {
            // 设置滑动活动的一些参数
            final SwipeLayout layout = (SwipeLayout) view.findViewById(R.id.swipe);
            layout.setShowMode(SwipeLayout.ShowMode.PullOut); // 设置滑动活动显示格式
            layout.setClickToClose(true); // 设置点击状态下关闭滑动
            // Recycled layouts keep their old drag edges, so they are cleared before this row's
            // edges are added. The left edge is added only when the manga has chapters.
            layout.clearDragEdge();
            if(manga.chapters.size() > 0) // 如若章节数量大于0
            {
                // 则设置左侧滑动活动
                layout.addDrag(SwipeLayout.DragEdge.Left, view.findViewById(R.id.bottom_wrapper));
            }
            // 设置右侧滑动活动
            layout.addDrag(SwipeLayout.DragEdge.Right, view.findViewById(R.id.bottom_wrapper2));

            // 获取收藏与已读按钮
            final ImageButton favoriteButton = (ImageButton) layout.findViewById(R.id.btnFavorites);
            final ImageButton readButton = (ImageButton) layout.findViewById(R.id.btnRead);

            // 滑动打开时播放按钮动画
            layout.removeAllSwipeListener();
            layout.addSwipeListener(new SimpleSwipeListener() {
                @Override
                public void onOpen(SwipeLayout layout)
                {
                    // 设置动画的类型和播放
                    YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnFavorites));
                    YoYo.with(Techniques.Tada).duration(500).playOn(layout.findViewById(R.id.btnRead));
                }
            });

            // 检查是否所有章节都已阅读
            boolean allChaptersRead = true;
            for(Chapter chapter : manga.chapters)
            {
                allChaptersRead = !chapter.read ? false : allChaptersRead;
            }
            // 不通状态按钮视图显示不通
            if (allChaptersRead)
            {
                readButton.setImageResource(R.drawable.read);
                // The tag holds the button's state, 1 for read and 0 for unread, and the click
                // handler reads it to decide which way to toggle.
                readButton.setTag(1);
            }
            else
            {
                readButton.setImageResource(R.drawable.unread);
                readButton.setTag(0);
            }

            // 不同的收藏标记不通
            List<String> favorites = AppPrefs.getAppPreferences(context).getStringList("FAVORITES");
            if (favorites.contains(manga.title))
            {
                favoriteButton.setImageResource(R.drawable.favorites_icon);
                favoriteButton.setTag(1);
                manga.isFavorite = true;
            }
            else
            {
                favoriteButton.setImageResource(R.drawable.unfavorites_icon);
                favoriteButton.setTag(0);
                manga.isFavorite = false;
            }

            // 需要根据选择模式以及参数进行动作
            if (selectionMode)
            {
                // 设置显示check box
                holder.checkBox.setVisibility(View.VISIBLE);
                // 根据选择状态
                holder.checkBox.setChecked(selectedTitles.contains(manga.title));
            }
            else
            {
                holder.checkBox.setVisibility(View.GONE);
            }

            // 设置相应的显示内容
            holder.titleView.setText(manga.title.replaceAll("&amp;", "&")); // 标题
            // 最后更新时间
            if(manga.updateTime == null || manga.updateTime.isEmpty())
            {
                holder.updateView.setVisibility(View.INVISIBLE);
            }
            else
            {
                holder.updateView.setVisibility(View.VISIBLE);
                // Keeps only the text before the first space; for example, "abc def" becomes
                // "abc".
                holder.updateView.setText(manga.updateTime.replaceAll(" .*", ""));
            }
            holder.chaptersView.setText(manga.latestChapter); // 章节信息
            holder.genresView.setText(manga.genres); // 类型
            holder.descView.setText(manga.description); // manga简单介绍
            // 介绍较长时显示查看全文按钮
            if(tooltipLayout != null && manga.description.length() >= 100)
            {
                holder.descButton.setVisibility(View.VISIBLE);
                holder.descButton.setTag(manga.description);
                // 设置按键点击响应事件
                holder.descButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDescription(view);
                    }
                });
            }
            else
            {
                holder.descButton.setVisibility(View.INVISIBLE);
            }
            // 设置评分显示视图
            if(manga.views != null && !manga.views.isEmpty())
            {
                holder.rateOnView.setVisibility(View.INVISIBLE);
                holder.rateOffView.setVisibility(View.INVISIBLE);
                holder.viewsView.setVisibility(View.VISIBLE);
                holder.viewsView.setText(manga.views);
            }
            else
            {
                // The rating string is parsed and treated as a percentage of the full width; for
                // example, rateWidth 200 and rating "75" give 200 * 75 / 100 = 150 pixels.
                int newWidth = (int) (holder.rateWidth * Float.valueOf(manga.rating) / 100);
                holder.rateOnView.getLayoutParams().width = newWidth;
            }
            // 设置cover单位，首先得的有个imagename，此处即是manga的名字，最后从AppPrefs中获取bitmap对象
            String imageName = manga.title + ".jpg";
            Bitmap image = AppPrefs.loadBitmap(imageName, AppPrefs.coverPath);
            if(image != null)
            {
                holder.coverView.setImageBitmap(image);
            }
            else
            {
                // Blanked first so the recycled row does not show the previous manga's cover
                // during the load. The loader is kept in the holder so the next bind can cancel
                // it.
                holder.coverView.setImageDrawable(null);
                CoverLoader coverLoader = new CoverLoader(holder.coverView);
                holder.coverLoader = coverLoader;
                coverLoader.executeOnExecutor(AppExecutors.executor, manga.coverUrl, imageName, AppPrefs.coverPath);
            }

            // 根据不同状态以及图层的不同图片选择状态
            if (!selectionMode)
            {
                // Outside selection mode, the highlight follows selectedPosition.
                if(position == selectedPosition)
                    view.setBackgroundColor(Color.LTGRAY);
                else
                    view.setBackgroundColor(Color.TRANSPARENT);
            }
            else
            {
                // 按键响应事件
                holder.checkBox.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        MangaInfo manga = mangas.get(position);

                        // By the time onClick runs, the CheckBox has already flipped its checked
                        // state, so isChecked gives the new value. The parent row is coloured to
                        // match.
                        if (((CheckBox) view).isChecked())
                        {
                            selectedTitles.add(manga.title);
                            ((View) view.getParent()).setBackgroundColor(Color.LTGRAY);
                        }
                        else
                        {
                            selectedTitles.remove(manga.title);
                            ((View) view.getParent()).setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                });

                // The checkbox was just set from selectedTitles, so the background matches the
                // stored selection.
                if (holder.checkBox.isChecked())
                    view.setBackgroundColor(Color.LTGRAY);
                else
                    view.setBackgroundColor(Color.TRANSPARENT);
            }

            // 根据特定情况，确定新的badge与favoritebadge是否设置显示或隐藏
            if (manga.isNew)
            {
                holder.newBadge.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.newBadge.setVisibility(View.INVISIBLE);
            }
            if (manga.isFavorite)
            {
                holder.favoritesBadge.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.favoritesBadge.setVisibility(View.INVISIBLE);
            }

            // 按钮点击事件响应
            readButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button)
                {
                    // 首先设置动画
                    YoYo.with(Techniques.Shake).duration(500).playOn(button);

                    // 再关闭layout
                    layout.close(true);

                    // Reads the manga by position at click time and passes it through
                    // AppPrefs.refreshManga before changing and saving it.
                    MangaInfo manga = mangas.get(position);
                    manga = AppPrefs.refreshManga(manga);

                    ImageButton readButton = (ImageButton) button;
                    // The holder is taken from the row view itself, so the badge change reaches
                    // the views this row currently owns.
                    MangaViewHolder holder = (MangaViewHolder) finalView.getTag();

                    // 根据不同状态设置不同的显示
                    if ((int) readButton.getTag() == 0)
                    {
                        // 设置图片为特定图片
                        readButton.setImageResource(R.drawable.read);
                        // 设置已读标志
                        readButton.setTag(1);
                        holder.newBadge.setVisibility(View.INVISIBLE);
                        manga.isNew = false; // false表示已读
                        for(Chapter chapter : manga.chapters)
                        {
                            chapter.read = true; // 如若一个manga已经读完，则其下章节也需要标注为已读
                        }
                        // 从新全部存储下来
                        MangaStore.saveManga(manga);
                    }
                    else
                    {
                        readButton.setImageResource(R.drawable.unread);
                        readButton.setTag(0);
                        holder.newBadge.setVisibility(View.VISIBLE);
                        manga.isNew = true; // true表示是新的需要阅读的
                        for(Chapter chapter : manga.chapters)
                        {
                            chapter.read = false; // 章节全部标注为未读
                        }
                        // 从新全部存储下来
                        MangaStore.saveManga(manga);
                    }
                }
            });

            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    YoYo.with(Techniques.Shake).duration(500).playOn(button);

                    layout.close(true);

                    MangaInfo manga = mangas.get(position);
                    ImageButton favoriteButton = (ImageButton) button;
                    MangaViewHolder holder = (MangaViewHolder) finalView.getTag();

                    // Favoriting removes the title and reinserts it at index 0, so it appears once
                    // and at the front; unfavoriting only removes it.
                    if ((int) favoriteButton.getTag() == 0)
                    {
                        ArrayList<String> favorites = AppPrefs.getAppPreferences(context).getStringList("FAVORITES");
                        favorites.remove(manga.title);
                        favorites.add(0, manga.title);
                        AppPrefs.getAppPreferences(context).putStringList("FAVORITES", favorites);
                        favoriteButton.setImageResource(R.drawable.favorites_icon);
                        favoriteButton.setTag(1);
                        holder.favoritesBadge.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        ArrayList<String> favorites = AppPrefs.getAppPreferences(context).getStringList("FAVORITES");
                        favorites.remove(manga.title);
                        AppPrefs.getAppPreferences(context).putStringList("FAVORITES", favorites);
                        favoriteButton.setImageResource(R.drawable.unfavorites_icon);
                        favoriteButton.setTag(0);
                        holder.favoritesBadge.setVisibility(View.INVISIBLE);
                    }

                    // With removeOnUnfavorite set, the row at this position is removed after
                    // either toggle. notifyDataSetChanged then redraws the remaining rows.
                    if (removeOnUnfavorite)
                    {
                        mangas.remove(position);
                    }
                    notifyDataSetChanged();
                }
            });

            // 设置响应事件
            ClickTouchListener touchListener = new ClickTouchListener(context) {
                @Override
                public void onClicked() {
                    YoYo.with(Techniques.Shake).duration(200).playOn(finalView);
                    final MangaInfo manga = mangas.get(position);
                    if (!selectionMode)
                    {
                        selectedPosition = position;
                        finalView.setBackgroundColor(Color.LTGRAY);
                        // 从新设置当前对象为请求对应的数据对象
                        DetailActivity.currentManga = manga;
                        Intent intent = new Intent(context, DetailActivity.class);
                        context.startActivity(intent);
                    }
                    else
                    {
                        MangaViewHolder holder = (MangaViewHolder) finalView.getTag();
                        // In selection mode, a tap flips the checkbox in code and keeps
                        // selectedTitles and the row background in step with it.
                        holder.checkBox.setChecked(!holder.checkBox.isChecked());
                        if (holder.checkBox.isChecked())
                        {
                            selectedTitles.add(manga.title);
                            finalView.setBackgroundColor(Color.LTGRAY);
                        }
                        else
                        {
                            selectedTitles.remove(manga.title);
                            finalView.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }
                    // Any open description tooltip is closed on tap.
                    if (tooltipLayout != null) tooltipLayout.removeAllViews();
                }
            };
            layout.findViewById(R.id.contentLayout).setOnTouchListener(touchListener);
        }

        return view;
    }

    /**
     * Fetches a manga's detail by title on a background executor. After merging, it asks the
     * hosting fragment to redraw the row position captured at construction.
     */
    private class DetailLoadTask extends AsyncTask<Void, Void, MangaInfo>
    {
        View itemView;
        MangaViewHolder holder;
        MangaInfo manga;
        int position;

        public DetailLoadTask(View itemView, MangaInfo manga)
        {
            this.itemView = itemView;
            // The view's tag must already hold a holder whose position was set for the current
            // bind.
            this.holder = (MangaViewHolder) this.itemView.getTag();
            this.position = holder.position;
            this.manga = manga;
        }

        @Override
        protected void onPreExecute()
        {
            holder.descView.setText(context.getString(R.string.loading_name));
        }

        @Override
        protected MangaInfo doInBackground(Void... params) {
            // Runs on AppExecutors.executor, the executor passed to executeOnExecutor.
            return AppPrefs.fetchManga(manga.title);
        }

        @Override
        protected void onPostExecute(MangaInfo newManga) {
            // An empty url in the result means no detail came back, so nothing is merged.
            if(!newManga.url.isEmpty())
                AppPrefs.mergeDetails(manga, newManga); // on the UI thread: the row's manga is shown
            refreshFragment(null);
        }

        /**
         * Checks the row's own manga. If its url is now filled, the fragment in R.id.container
         * refreshes the position; otherwise the row clears its loading text and shows the
         * placeholder cover. Exceptions, including a context that is not a FragmentActivity, are
         * caught and printed.
         */
        protected void refreshFragment(Void aVoid)
        {
            try
            {
                if(!manga.url.isEmpty())
                {
                    // 当前容器中的fragment
                    Fragment fragment = ((FragmentActivity) context).getSupportFragmentManager().findFragmentById(R.id.container);
                    if(fragment instanceof HomeFragment)
                        ((HomeFragment) fragment).refreshItem(position);
                    else if(fragment instanceof FavoritesFragment)
                        ((FavoritesFragment) fragment).refreshItem(position);
                    else if(fragment instanceof RecentFragment)
                        ((RecentFragment) fragment).refreshItem(position);
                    else if(fragment instanceof DownloadListFragment)
                        ((DownloadListFragment) fragment).refreshItemView(position);
                }
                else
                {
                    holder.descView.setText("");
                    holder.coverView.setImageResource(R.drawable.placeholder);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the description held in the button's tag as a tooltip anchored to the button. The
     * layout is cleared first so only one tooltip is open, and errors are printed rather than
     * thrown.
     */
    private void showDescription(View button)
    {
        try
        {
            YoYo.with(Techniques.Wave).duration(500).playOn(button);
            if(tooltipLayout != null)
            {
                tooltipLayout.removeAllViews();

                String desc = (String) button.getTag();
                ToolTip toolTip = new ToolTip().withText(desc)
                        .withColor(0xFF444444).withShadow()
                        .withAnimationType(ToolTip.AnimationType.FROM_TOP);
                tooltipLayout.showToolTipForView(toolTip, button);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // MangaViewHolder - View holder for manga cells
    private class MangaViewHolder {
        TextView titleView;
        TextView updateView;
        TextView chaptersView;
        TextView genresView;
        TextView descView;
        TextView viewsView;
        ImageView rateOnView;
        ImageView rateOffView;
        ImageView coverView;
        ImageView newBadge;
        ImageView favoritesBadge;
        CheckBox checkBox;
        ImageButton descButton;
        /**
         * Full rating-bar width recorded at inflation and used as the base for scaling.
         */
        int rateWidth;
        /**
         * Position of the current bind, read by DetailLoadTask.
         */
        int position;
        /**
         * Running cover load for this row, cancelled when the view is rebound.
         */
        CoverLoader coverLoader;
    }
}
