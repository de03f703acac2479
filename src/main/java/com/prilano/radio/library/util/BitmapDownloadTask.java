/*
 * Loads one image through Glide on the AsyncTask background thread and hands the decoded Bitmap to
 * a subclass on the main thread. doInBackground blocks on the Glide request, and onPostExecute
 * passes its result to onBitmapLoaded; that result is null when the load is skipped or fails.
 */
package com.prilano.radio.library.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.prilano.library.util.Logs;

import java.util.concurrent.ExecutionException;

/**
 * Common class to download images
 */

public abstract class BitmapDownloadTask extends AsyncTask<Void, Void, Bitmap> {

    public static final String NAME = BitmapDownloadTask.class.getSimpleName();

    protected final Context context;
    protected final String url;

    public BitmapDownloadTask(Context context, String url) {
        this.context = context;
        // A null url becomes empty, which doInBackground treats like a missing context: no request
        // is made and null is returned.
        this.url = url != null ? url : "";
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap result = null;

        if (context != null && !TextUtils.isEmpty(url)) {
            try {
                // The url is percent-decoded first, and get() blocks until Glide delivers a bitmap
                // for a 600 by 600 target or fails.
                result = Glide.with(this.context).load(Uri.decode(url)).asBitmap().into(600, 600).get();
            } catch (InterruptedException e) {
                Logs.e(NAME, "Could not fetch image - thread interrupted", e);
            } catch (ExecutionException e) {
                Logs.e(NAME, "Could not fetch image - execution failed", e);
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        onBitmapLoaded(bitmap);
    }

    public abstract void onBitmapLoaded(Bitmap bitmap);
}
