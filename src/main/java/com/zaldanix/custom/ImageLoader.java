/*
 * Shows list images by URL from a process-wide memory cache, downloading misses on a plain thread
 * or on the AsyncTask thread pool and decoding them into that cache. Every delivery goes through
 * show, which sets the bitmap only when the view's tag still equals the URL, so callers must tag
 * each ImageView with its URL before asking for it. Tasks started through start stay in mTasks
 * until they finish or cancelAllTasks cancels them. loadImages prefetches rows that have no view;
 * when a ListView is given, the finished task finds the row by its tag.
 */
package com.zaldanix.custom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads list images by URL into a memory cache shared by all loaders. A loaded bitmap is shown only
 * on a view whose tag is still its URL, so recycled rows do not get another row's image.
 */
public class ImageLoader {
    /**
     * Sized in bytes at one eighth of the heap limit, so a 64 MB limit gives 8 MB, and sizeOf
     * charges each bitmap its byte count against that.
     */
    private static LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private ListView mListView;
    /**
     * Changed by start, onPostExecute and cancelAllTasks.
     */
    private Set<LoadTask> mTasks = new HashSet<LoadTask>();

    public ImageLoader() {
    }

    public ImageLoader(ListView listView) {
        mListView = listView;
    }

    //线程加载
    public void showImageByThread(final ImageView imageView, final String url) {
        Bitmap bitmap = getBitmap(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        // This thread is not put in mTasks, so cancelAllTasks does not reach it. The result is
        // posted to the main looper because views may only be changed on that thread.
        new Thread() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(url);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        show(imageView, url, bitmap);
                    }
                });
            }
        }.start();
    }

    //缓存中有则直接显示，否则先显示默认图再异步加载
    public void showImageByAsyncTask(ImageView imageView, String url, int defaultResId) {
        Bitmap bitmap = getBitmap(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(defaultResId);
            // The default image goes in first so a recycled row does not keep showing the previous
            // URL's bitmap while this one loads.
            start(new LoadTask(url, imageView));
        }
    }

    //加载start到end-1行中未缓存的图片
    public void loadImages(int start, int end, List<String> urls) {
        // end is exclusive, and urls must hold at least end entries or get throws.
        for (int i = start; i < end; i++) {
            String url = urls.get(i);
            if (getBitmap(url) == null) {
                start(new LoadTask(url, null));
            }
        }
    }

    public void cancelAllTasks() {
        for (LoadTask task : mTasks) {
            // cancel(false) lets a running download finish, but onPostExecute is then skipped. The
            // bitmap still enters the cache through loadBitmap, but no view is updated.
            task.cancel(false);
        }
        mTasks.clear();
    }

    private void start(LoadTask task) {
        mTasks.add(task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static Bitmap getBitmap(String url) {
        return url == null ? null : mCache.get(url);
    }

    //缓存或下载
    private static Bitmap loadBitmap(String url) {
        Bitmap bitmap = getBitmap(url);
        if (bitmap == null) {
            byte[] data = HttpUtils.download(url);
            if (data != null) {
                // decodeByteArray gives null for bytes that are not an image, so nothing is cached
                // and the caller receives null.
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            if (bitmap != null) {
                mCache.put(url, bitmap);
            }
        }
        return bitmap;
    }

    private static void show(ImageView imageView, String url, Bitmap bitmap) {
        // A null bitmap leaves whatever the view already shows, such as the default image.
        if (imageView != null && bitmap != null && url.equals(imageView.getTag())) {
            imageView.setImageBitmap(bitmap);
        }
    }

    class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        private String url;
        private ImageView imageView;

        LoadTask(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            return loadBitmap(url);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Without a view of its own the row is looked up by its URL tag.
            if (imageView == null && mListView != null) {
                imageView = (ImageView) mListView.findViewWithTag(url);
            }
            show(imageView, url, bitmap);
            // Removal runs on the main thread after delivery, so mTasks holds only tasks that have
            // not finished.
            mTasks.remove(this);
        }
    }
}
