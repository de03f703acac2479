/*
 * Sends one OkHttp request with caller-given headers and an optional url-encoded form body on the
 * AsyncTask background thread. It then reports the reply text to onDataReady, or a failure message
 * to onError, on the main thread. The isGet flag and the body array given to the constructor
 * decide the HTTP method. doInBackground returns a Pair of body and exception, and onPostExecute
 * picks the callback from it.
 */
package com.prilano.radio.library.util;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import com.prilano.library.util.Logs;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class HttpWithHeaderBodyTask extends AsyncTask<Object, Void, Pair<String, Exception>> {

    public static final String NAME = HttpWithHeaderBodyTask.class.getSimpleName();
    protected final String url;
    protected final String[] headers;
    protected final String[] body;
    protected final boolean isGet;

    public HttpWithHeaderBodyTask(String url, boolean isGet, String[] headers, String[] body) {
        this.url = url != null ? url : "";
        // Null arrays become empty ones, so the pair loops below run zero times instead of
        // failing.
        this.headers = headers != null ? headers : new String[0];
        this.body = body != null ? body : new String[0];
        this.isGet = isGet;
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

            Request.Builder request = new Request.Builder();
            request.url(url);

            // headers are given as name/value pairs
            for(int i = 0; i < headers.length; i += 2) {
                // For example, {"Accept", "application/json"} adds one Accept header; addHeader
                // keeps any earlier headers of the same name.
                request.addHeader(headers[i], headers[i + 1]);
            }

            FormBody.Builder bodyBuilder = new FormBody.Builder();
            Response response;
            // A non-empty body always forces a POST, even when isGet is true. With no body, isGet
            // picks a GET, and otherwise a POST with an empty form is sent.
            if(body.length != 0) {
                // body fields are given as name/value pairs
                for(int i = 0; i < body.length; i += 2) {
                    bodyBuilder.add(body[i], body[i + 1]);
                }
                response = client.newCall(request.post(bodyBuilder.build()).build()).execute();
            } else if(isGet) {
                // Setting the url again keeps the value set above, so this is a plain GET.
                response = client.newCall(request.url(url).build()).execute();
            } else {
                response = client.newCall(request.url(url).post(bodyBuilder.build()).build()).execute();
            }

            // Success needs a 2xx status and a non-empty body; every other case becomes an
            // IOException that describes it.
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

        } catch (IOException | NullPointerException | IllegalArgumentException e) {
            // The IllegalArgumentException comes from OkHttp rejecting an empty or malformed url.
            Logs.printStackTrace(e);
            exception = e;
        }
        return new Pair<>(result, exception);
    }

    @Override
    protected void onPostExecute(Pair<String, Exception> data) {
        super.onPostExecute(data);

        // onDataReady runs only when there is no exception and the body is non-null; otherwise the
        // exception's message goes to onError.
        if(data.second == null && data.first != null) {
            onDataReady(data.first);
        } else {
            onError(data.second.getMessage());
        }
    }

    public abstract void onDataReady(String data);

    public abstract void onError(String error);
}
