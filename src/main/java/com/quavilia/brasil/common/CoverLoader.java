/*
 * Shows a manga cover in an ImageView: from the cover folder when it was saved before, else downloaded
 * from the site and saved there as <dir>/<fileName>; the placeholder when there is none. Executed with
 * (imageUrl, fileName, dir).
 */
package com.quavilia.brasil.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.quavilia.manga_reader.R;

import org.apache.commons.io.FileUtils;

import java.io.File;

public class CoverLoader extends AsyncTask<String, Void, Bitmap> {
    private final ImageView imageView;

    public CoverLoader(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        String imageUrl = params[0], fileName = params[1], dir = params[2];
        Bitmap bitmap = MangaUtils.loadCover(fileName, dir);
        if (bitmap != null || imageUrl == null || imageUrl.isEmpty())
            return bitmap;
        try {
            byte[] data = MangaUtils.fetchBytes(imageUrl);
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null && dir != null && !dir.isEmpty())
                FileUtils.writeByteArrayToFile(new File(dir, fileName), data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
        else
            imageView.setImageResource(R.drawable.placeholder);
    }
}
