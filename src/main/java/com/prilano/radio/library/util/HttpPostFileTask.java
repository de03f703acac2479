/*
 * Uploads one local file as a multipart form POST with OkHttp on the AsyncTask background thread
 * and reports the text reply. doInBackground packs the reply and any failure into a Pair.
 * onPostExecute then runs on the main thread and calls onDataReady with the body when there is no
 * exception, and otherwise onError with the exception's message.
 */
package com.prilano.radio.library.util;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.prilano.library.util.Logs;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The Pair's first element is the response body and its second is the failure; doInBackground sets
 * at most one of them.
 */
public abstract class HttpPostFileTask extends AsyncTask<Object, Void, Pair<String, Exception>> {

    public static final String NAME = HttpPostFileTask.class.getSimpleName();
    protected final String url;
    protected final String file;

    public HttpPostFileTask(String url, String file) {
        // The file path is stored as given, so a null path only fails later, inside
        // doInBackground.
        this.url = url != null ? url : "";
        this.file = file;
    }

    @Override
    protected Pair<String, Exception> doInBackground(Object... params) {
        String result = null;
        Exception exception = null;
        try {
            // A fresh client and connection pool is built for each task. Connecting, reading and
            // writing each get a 12-second timeout, and OkHttp may retry a failed connection.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectionPool(new ConnectionPool())
                    .connectTimeout(12, TimeUnit.SECONDS)
                    .readTimeout(12, TimeUnit.SECONDS)
                    .writeTimeout(12, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();

            File sourceFile = new File(file);

            // The MIME type is looked up from the path's extension. Without an extension or a
            // mapping for it, the file goes as application/octet-stream.
            String fileExt = MimeTypeMap.getFileExtensionFromUrl(file);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);

            // The form part is named file and carries the file's base name. For example,
            // /sdcard/a/photo.jpg is sent as photo.jpg with type image/jpeg.
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", sourceFile.getName(), RequestBody.create(MediaType.parse(mimeType != null ? mimeType : "application/octet-stream"), sourceFile))
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            // execute() runs the call synchronously, so it has to stay on the background thread.
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {

                // A 2xx reply with an empty body is turned into an IOException, so onError
                // receives it rather than onDataReady.
                String responseBody = response.body().string();

                if(!TextUtils.isEmpty(responseBody)) {
                    result = responseBody;
                } else {
                    exception = new IOException(NAME + ".doInBackground() :: JSON result is null or empty");
                }

                response.body().close();

            } else {
                // A non-2xx reply becomes an IOException whose message holds the status code and
                // reason, e.g. code=404 : message=Not Found.
                exception = new IOException(NAME + ".doInBackground() :: code=" + response.code() + " : message=" + response.message());
                response.body().close();
            }

        } catch (IOException | NullPointerException | IllegalArgumentException e) {
            // NullPointerException is caught as well, for example from a null file path, and
            // IllegalArgumentException from an empty or malformed url. Its message is then handed
            // to onError.
            Logs.printStackTrace(e);
            exception = e;
        }
        return new Pair<>(result, exception);
    }

    @Override
    protected void onPostExecute(Pair<String, Exception> data) {
        super.onPostExecute(data);

        // onDataReady needs both no exception and a non-null body; every other Pair goes to
        // onError with the exception's message.
        if(data.second == null && data.first != null) {
            onDataReady(data.first);
        } else {
            onError(data.second.getMessage());
        }
    }

    public abstract void onDataReady(String data);

    public abstract void onError(String error);
}
