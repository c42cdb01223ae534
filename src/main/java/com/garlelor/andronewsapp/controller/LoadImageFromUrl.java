/*
 * Fetches one image from a URL on an AsyncTask worker thread and then, on the UI thread, shows it
 * in the given ImageView. Only urls[0] is used, and mFormat only labels the log line. If the
 * download fails or the bytes do not decode, the view is left untouched.
 */
package com.garlelor.andronewsapp.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an image off the UI thread and sets it on the ImageView; on failure the view keeps
 * the placeholder it has.
 */
public class LoadImageFromUrl extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = LoadImageFromUrl.class.getCanonicalName();

    private final String mFormat;
    private final ImageView mImageView;
    private Bitmap mBitmap;

    public LoadImageFromUrl(String format, ImageView imageView, Bitmap bitmap) {
        mFormat = format;
        mImageView = imageView;
        mBitmap = bitmap;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            InputStream in = new URL(urls[0]).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                // Closing the stream in finally releases the connection whether decoding returns
                // or throws.
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot load " + mFormat + " image " + urls[0], e);
            // null tells onPostExecute that loading failed, so it leaves the view as it was.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            mBitmap = bitmap;
            mImageView.setImageBitmap(mBitmap);
        }
    }
}
