/*
 * Wraps one shared DiskLruCache that holds raw image bytes, one value per entry, keyed by the md5
 * of the URL in hex. open creates the cache in a folder from ToolUntils.getCacheDir and does
 * nothing while an open cache exists. get decodes the stored bytes back into a Bitmap, and put
 * writes bytes through an editor and commits them. get and put are not synchronized, but each
 * copies the volatile field into a local so that one call works on a single cache object.
 */
package libcore.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;
import com.zaldanix.custom.ToolUntils;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The app's disk cache of downloaded images, one for the whole app. Entries are keyed by the md5
 * of their URL. Until open() has run, get finds nothing and put keeps nothing.
 */
public class LruCacheUtils {
    private static final LruCacheUtils instance = new LruCacheUtils();
    private volatile DiskLruCache diskLruCache;

    public static LruCacheUtils getInstance() {
        return instance;
    }

    //打开缓存，已打开时不做任何事
    public synchronized void open(Context context, String dirName, int maxBytes) {
        if (diskLruCache != null && !diskLruCache.isClosed()) {
            return;
        }
        try {
            // Uses app version 1 and one value per key. A failed open leaves the field unchanged,
            // so get and put go on seeing null or the previous cache.
            diskLruCache = DiskLruCache.open(ToolUntils.getCacheDir(dirName, context), 1, 1, maxBytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //写入日志
    public synchronized void flush() {
        if (diskLruCache == null) {
            return;
        }
        try {
            diskLruCache.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Bitmap get(String url) {
        DiskLruCache cache = diskLruCache;
        if (cache == null) {
            return null;
        }
        try {
            DiskLruCache.Snapshot snapshot = cache.get(hashKey(url));
            if (snapshot == null) {
                return null;
            }
            try {
                // The finally block closes the snapshot even when decoding throws. Bytes that do
                // not decode give null, the same as a miss.
                return BitmapFactory.decodeStream(snapshot.getInputStream(0));
            } finally {
                snapshot.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public void put(String url, byte[] data) {
        DiskLruCache cache = diskLruCache;
        if (cache == null) {
            return;
        }
        try {
            DiskLruCache.Editor editor = cache.edit(hashKey(url));
            // null while another thread writes the same entry
            if (editor == null) {
                return;
            }
            OutputStream out = editor.newOutputStream(0);
            out.write(data);
            out.close();
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String hashKey(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes());
            // BigInteger(1, ...) reads the 16 digest bytes as a positive number, and %032x pads it
            // to 32 lowercase hex digits, so a digest with leading zero bytes still gives a key of
            // fixed length.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(url.hashCode());
        }
    }
}
