/*
 * Fetches one URL with a plain OkHttp GET on the AsyncTask background thread. On the main thread
 * it hands the body text to onDataReady or a failure message to onError. The flow matches the
 * other Http tasks: doInBackground returns a Pair of body and exception, and onPostExecute picks
 * the callback by which side is set.
 */
package com.prilano.radio.library.util;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import com.prilano.library.util.Logs;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class HttpTask extends AsyncTask<Object, Void, Pair<String, Exception>> {

    public static final String NAME = HttpTask.class.getSimpleName();
    protected final String url;

    public HttpTask(String url) {
        // Storing empty instead of null lets doInBackground catch a missing url with isEmpty and
        // report a readable message.
        this.url = url != null ? url : "";
    }

    @Override
    protected Pair<String, Exception> doInBackground(Object... params) {
        String result = null;
        Exception exception = null;
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectionPool(new ConnectionPool())
                    .connectTimeout(12, TimeUnit.SECONDS)
                    .readTimeout(12, TimeUnit.SECONDS)
                    .writeTimeout(12, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();

            // This check runs after the client is built but before any request. Its early return
            // skips the stack-trace logging in the catch block and sends user-facing text to
            // onError.
            if(url.isEmpty()){
                Logs.e(NAME, " : the url to fetch data is empty");
                return new Pair<>(null, new Exception("There was an error connecting to the service, please try again later."));
            }

            // A Request.Builder with no method set sends a GET.
            Request request = new Request.Builder().url(url).build();

            Response response = client.newCall(request).execute();
            // Only a 2xx status with a non-empty body yields a result. An empty body or any other
            // status becomes an IOException that names the case.
            if (response.isSuccessful()) {

                String responseBody = response.body().string();

                if(!TextUtils.isEmpty(responseBody)) {
                    result = responseBody;
                } else {
                    exception = new IOException(NAME + ".doInBackground() :: JSON result is null or empty");
                }

                response.body().close();

            } else {
                exception = new IOException(NAME + ".doInBackground() :: code=" + response.code() + " : message=" + response.message());
                response.body().close();
            }

        } catch (IOException | NullPointerException e) {
            Logs.printStackTrace(e);
            exception = e;
        }
        return new Pair<>(result, exception);
    }

    @Override
    protected void onPostExecute(Pair<String, Exception> data) {
        super.onPostExecute(data);

        // A body with no exception goes to onDataReady; anything else passes the exception's
        // message to onError.
        if(data.second == null && data.first != null) {
            onDataReady(data.first);
        } else {
            onError(data.second.getMessage());
        }
    }

    public abstract void onDataReady(String data);

    public abstract void onError(String error);
}
