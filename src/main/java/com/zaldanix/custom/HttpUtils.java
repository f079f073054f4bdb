/*
 * Holds the network helpers the screens share, with no state of its own. postRequest sends a form
 * POST that blocks until the answer and always adds appid and appkey from Config. loadBitmap fills
 * an ImageView off the main thread: it checks the caller's cache first, otherwise fetches the
 * bytes through download, stores them in that cache and decodes them. download turns any I/O
 * failure into null, which loadBitmap treats as nothing to show.
 */
package com.zaldanix.custom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zaldanix.common.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import cz.msebera.android.httpclient.Header;
import libcore.io.LruCacheUtils;

/**
 * Requests shared by the screens.
 */
public class HttpUtils {

    /**
     * Synchronous POST of appid, appkey and every entry of map; returns the body, or "" on
     * failure. SyncHttpClient runs on the calling thread, so call it from doInBackground.
     */
    public static String postRequest(String url, Map<String, Object> map) {
        // SyncHttpClient runs the request and its handler on this thread, so the method returns
        // only after one of the callbacks has run.
        AsyncHttpClient client = new SyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appid", Config.appid);
        params.put("appkey", Config.appkey);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            params.put(e.getKey(), e.getValue());
        }
        // A one-element array, because the anonymous handler can only capture an effectively final
        // local; it stays empty when the request fails.
        final String[] result = {""};
        client.post(url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                result[0] = responseString;
            }

            // Failure leaves the result empty, so a caller cannot tell an error from an empty
            // body.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        });
        return result[0];
    }

    /**
     * Shows the image at url in imageView: from the disk cache when it is there, else downloaded
     * and cached. Call it on the main thread.
     */
    public static void loadBitmap(final String url, final ImageView imageView, final LruCacheUtils cache) {
        // The bitmap is read or fetched in doInBackground and set in onPostExecute on the main
        // thread; THREAD_POOL_EXECUTOR lets several loads run at once instead of queueing on the
        // serial default.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap bitmap = cache.get(url);
                if (bitmap == null) {
                    byte[] data = download(url);
                    if (data != null) {
                        // Raw bytes are cached before decoding; if they are not an image,
                        // decodeByteArray returns null and the view is left as it was.
                        cache.put(url, data);
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // On any failure the view keeps its current image.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //下载，失败时返回null
    static byte[] download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // getInputStream throws for an HTTP error status such as 404, which ends in the null
            // return below.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 8 KB chunks until end of stream, holding the whole body in memory.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on success and failure alike, releasing the connection.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
