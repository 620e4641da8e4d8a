/*
 * Sends the merchant server's form POSTs through one lazily created instance that holds a single
 * AsyncHttpClient and the base URL. Each public method names a server path and hands off to post.
 * post shows the optional progress view, posts the params to the base URL joined with that path,
 * and relays the outcome to the caller's HttpPostCallback. Paths are appended with no separator,
 * so base_url must end with a slash.
 */
package com.tordeza.merchantapp.shang.support;

import android.content.Context;
import android.view.View;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.tordeza.merchantapp.ImSinger.R;

import cz.msebera.android.httpclient.Header;

/** The merchant server's calls; its base address is the string resource base_url. */
public class ShangAPI {
    /**
     * Created on the first getInstance call and reused after that; the synchronized getter keeps
     * two threads from creating two instances.
     */
    private static ShangAPI instance;
    private final AsyncHttpClient client = new AsyncHttpClient();
    private final String baseUrl;

    public interface HttpPostCallback {
        void onSuccess(int statusCode, Header[] headers, String responseString, Object obj);

        /** throwable is null when the server answered, with its body in responseString. */
        void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable);
    }

    private ShangAPI(Context context) {
        baseUrl = context.getString(R.string.base_url);
    }

    public static synchronized ShangAPI getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is read, and only for the base URL. Later calls
            // return the same instance whatever context they pass.
            instance = new ShangAPI(context.getApplicationContext());
        }
        return instance;
    }

    public void getAddNewProductAPI(View progress, RequestParams params, HttpPostCallback callback) {
        post("add_product", progress, params, callback);
    }

    public void getAddNewCategoryAPI(View progress, RequestParams params, HttpPostCallback callback) {
        post("add_category", progress, params, callback);
    }

    public void getUpdateProductAPI(View progress, RequestParams params, HttpPostCallback callback) {
        post("update_product", progress, params, callback);
    }

    public void getUpdateCategoryAPI(View progress, RequestParams params, HttpPostCallback callback) {
        post("update_category", progress, params, callback);
    }

    public void getRemoveCategoryAPI(String categoryID, View progress, RequestParams params, HttpPostCallback callback) {
        // The category id goes into the path itself, for example "remove_category/7", as well as
        // into whatever params the caller supplies.
        post("remove_category/" + categoryID, progress, params, callback);
    }

    public void getRemoveProductAPI(RequestParams params, HttpPostCallback callback) {
        // Product removal passes no progress view, so post shows nothing for this call.
        post("remove_product", null, params, callback);
    }

    private void post(String path, View progress, RequestParams params, final HttpPostCallback callback) {
        // post only ever makes the progress view visible and never hides it. Hiding it is left to
        // the caller's callback.
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        client.post(baseUrl + path, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // The extra object is always null on this path.
                callback.onSuccess(statusCode, headers, responseString, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // The throwable is passed on only when the status is 0, meaning no HTTP answer
                // came back, such as a refused connection. For an HTTP error such as 400 the
                // callback gets null and must read the server's body in responseString.
                callback.onFailure(statusCode, headers, responseString, statusCode == 0 ? throwable : null);
            }
        });
    }
}
