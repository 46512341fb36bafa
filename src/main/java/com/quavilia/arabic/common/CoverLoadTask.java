/*
 * Shows a manga cover in an ImageView: from the cover folder when it was saved before, else
 * downloaded from the site and saved there as <dir>/<fileName>. Executed with
 * (coverUrl, fileName, dir).
 */
package com.quavilia.arabic.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.quavilia.manga_reader.R;

import org.apache.commons.io.FileUtils;

import java.io.File;

public class CoverLoadTask extends AsyncTask<String, Void, Bitmap> {
    private final ImageView imageView;

    public CoverLoadTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap = AppPrefs.getCachedCover(params[1], params[2]);
        if (bitmap != null || params[0] == null || params[0].isEmpty())
            return bitmap;

        try {
            byte[] data = AppPrefs.fetchBytes(params[0]);
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null && params[2] != null && !params[2].isEmpty())
                FileUtils.writeByteArrayToFile(new File(params[2], params[1]), data);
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
