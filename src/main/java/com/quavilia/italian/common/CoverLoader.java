/*
 * Shows a manga cover in an ImageView: from the cover folder when it was saved before, else downloaded
 * from the site and saved there as <dir>/<fileName>. Executed with (imageUrl, fileName, dir).
 */
package com.quavilia.italian.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.quavilia.manga_reader.R;

import java.io.File;
import java.io.FileOutputStream;

public class CoverLoader extends AsyncTask<String, Void, Bitmap> {
    private final ImageView imageView;

    public CoverLoader(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        String imageUrl = params[0];
        String fileName = AppConfig.sanitizePath(params[1]);
        String dir = params[2];

        Bitmap bitmap = AppConfig.loadBitmap(fileName, dir);
        if (bitmap != null || imageUrl == null || imageUrl.isEmpty())
            return bitmap;

        try {
            byte[] data = AppConfig.fetchBytes(imageUrl);
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            if (bitmap != null && dir != null && !dir.isEmpty()) {
                File file = new File(dir, fileName);
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }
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
