/*
 * Loads the page list of one chapter for the reader: fetches the chapter page from the site,
 * reads its page images (`#pages img.page`, in reading order), fills the reader's page list,
 * stores it with the manga and redraws the reader. fetchPages() is also the download worker's
 * parser, so that both name the page files alike.
 */
package com.quavilia.chinese.common;

import android.os.AsyncTask;
import android.widget.TextView;
import android.widget.Toast;

import com.quavilia.chinese.activity.ChapterActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.List;

public class PageLoader extends AsyncTask<Void, Integer, List<MangaInfo.MangaPage>> {
    private final ChapterActivity activity;
    private final MangaInfo manga;
    private final int chapterIndex;
    private final TextView pageNumText;
    private final List<MangaInfo.MangaPage> pages;
    private final Runnable onLoaded;

    public PageLoader(ChapterActivity activity, MangaInfo manga, int chapterIndex, TextView pageNumText,
                      List<MangaInfo.MangaPage> pages, Runnable onLoaded) {
        this.activity = activity;
        this.manga = manga;
        this.chapterIndex = chapterIndex;
        this.pageNumText = pageNumText;
        this.pages = pages;
        this.onLoaded = onLoaded;
    }

    public static ArrayList<MangaInfo.MangaPage> fetchPages(String mangaTitle, MangaInfo.Chapter chapter) throws Exception {
        Document doc = Jsoup.connect(chapter.url)
                .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_12_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/57.0.2987.133 Safari/537.36")
                .cookie("isAdult", "1").timeout(60000).get();

        // a page file sits in the chapter's download folder: <title>/<chapter>/<n>.png
        String folder = AppPrefs.sanitizePath(mangaTitle + "/" + chapter.title);
        ArrayList<MangaInfo.MangaPage> result = new ArrayList<>();
        for (Element img : doc.select("#pages img.page")) {
            MangaInfo.MangaPage page = new MangaInfo.MangaPage();
            page.url = img.attr("abs:src");
            page.fileName = folder + "/" + (result.size() + 1) + ".png";
            result.add(page);
        }
        return result;
    }

    @Override
    protected List<MangaInfo.MangaPage> doInBackground(Void... params) {
        MangaInfo.Chapter chapter = manga.chapters.get(chapterIndex);
        try {
            ArrayList<MangaInfo.MangaPage> result = fetchPages(manga.title, chapter);
            if (result.isEmpty())
                return null;

            synchronized (MangaStore.class) {
                MangaInfo stored = MangaStore.findManga(manga.title);
                if (stored != null) {
                    for (MangaInfo.Chapter storedChapter : stored.chapters) {
                        if (storedChapter.url.equals(chapter.url)) {
                            storedChapter.pages = new ArrayList<>(result);
                            storedChapter.downloadTotal = result.size();
                        }
                    }
                    MangaStore.saveManga(stored);
                }
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<MangaInfo.MangaPage> result) {
        if (result == null) {
            Toast.makeText(activity, "Failed to load the chapter!", Toast.LENGTH_SHORT).show();
            result = new ArrayList<>();
        }
        pages.clear();
        pages.addAll(result);
        manga.chapters.get(chapterIndex).downloadTotal = result.size();
        pageNumText.setText(result.size() + "/" + result.size());

        if (!activity.isFinishing())
            activity.reloadContent();

        if (onLoaded != null)
            onLoaded.run();
    }
}
