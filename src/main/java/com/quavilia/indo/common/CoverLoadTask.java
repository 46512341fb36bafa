/*
 * Shows a manga cover in an ImageView: downloaded from the site and saved as <dir>/<fileName> for the next
 * time. Executed with (coverUrl, fileName, dir); the placeholder shows when there is no cover.
 */
package com.quavilia.indo.common;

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
        Bitmap bitmap = AppSettings.loadCover(params[1], params[2]);
        if (bitmap != null || params[0] == null || params[0].isEmpty())
            return bitmap;
        try {
            byte[] data = AppSettings.fetchBytes(params[0]);
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null)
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
