/*
 * Loads remote images into ImageViews and caches decoded bitmaps in LRU caches that callers create
 * and remove by a random long id. loadImage serves a cache hit at once. Otherwise it tags the view
 * with the path, fetches the bytes through the client and decodes them in an AsyncTask. The bitmap
 * is then saved in the cache if that cache still exists, and set only if the view is alive and
 * still tagged with the same path. The view tag lets a newer request for a view override an older
 * one still in flight, and every access to CACHES holds the class lock.
 */
package ata.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import ata.core.cache.LruBitmapCache;
import ata.core.clients.Client;
import ata.core.clients.RemoteClient;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ImageLoadingUtils {

    /**
     * 4 * 1024 * 1024 = 4194304, passed to LruBitmapCache as its size when no size is given.
     */
    private static final int DEFAULT_SIZE = 4 * 1024 * 1024;

    private static final Map<Long, LruBitmapCache<String>> CACHES;

    static {
        CACHES = new HashMap<Long, LruBitmapCache<String>>();
    }

    private static final String TAG = "ImageLoadingUtils";

    private ImageLoadingUtils() {
        // Nothing to initialize
    }

    public synchronized static long createCache() {
        return createCache(DEFAULT_SIZE);
    }

    /**
     * Evicts the bitmaps before dropping the map entry; an unknown id is ignored. Later loads with
     * this id return at once, and pending decodes skip caching.
     */
    public synchronized static void removeCache(long cacheId) {
        Log.w(TAG, "removeCache, id=" + cacheId);
        LruBitmapCache<String> cache = CACHES.get(cacheId);
        if (cache == null) {
            return;
        }
        cache.evictAll();
        CACHES.remove(cacheId);
    }

    public static void loadImage(final ImageView view, final String path, Client client, long cacheId) {
        loadImage(view, path, client, cacheId, null);
    }

    public static void loadImage(final ImageView view, final String path, Client client, final long cacheId, final OnLoadedListener listener) {
        Log.d(TAG, "loadImage, path=" + path);
        LruBitmapCache<String> cache;
        synchronized (ImageLoadingUtils.class) {
            cache = CACHES.get(cacheId);
        }
        // An unknown or removed cache id makes the call a no-op: the view is untouched and the
        // listener is not called.
        if (cache == null) {
            return;
        }
        final Bitmap cached = cache.get(path);
        if (cached != null) {
            Log.d(TAG, "Cache hit, path=" + path);
            // The tag is set on a hit too, so any slower request still pending for this view is
            // discarded when it finishes.
            view.setTag(path);
            view.setImageBitmap(cached);
            if (listener != null) {
                listener.onLoaded();
            }
            return;
        }
        // Prepare the post-load view setter
        view.setTag(path);
        // The callback holds the view only weakly, so a pending request does not keep a discarded
        // view alive.
        final WeakReference<ImageView> viewRef = new WeakReference<ImageView>(view);
        client.performBinaryRemoteCall(path, new RemoteClient.Callback<InputStream>() {

            @Override
            public void onSuccess(InputStream result) throws RemoteClient.FriendlyException {
                Log.d(TAG, "Stream loaded, path=" + path);
                // For a stale result the stream is closed here, because no decode task will take
                // ownership of it.
                if (!validateViewRef(viewRef, path)) {
                    closeQuietly(result);
                    return;
                }
                Log.d(TAG, "Start decoding, path=" + path);
                // Decode in background
                AsyncTask<InputStream, Void, Bitmap> task = new AsyncTask<InputStream, Void, Bitmap>() {
                    @Override
                    public Bitmap doInBackground(InputStream... params) {
                        Log.d(TAG, "Decoding..., path=" + path);
                        try {
                            return BitmapFactory.decodeStream(params[0]);
                        } finally {
                            closeQuietly(params[0]);
                        }
                    }
                    @Override
                    public void onPostExecute(Bitmap result) {
                        Log.d(TAG, "Image is ready, path=" + path);
                        // decodeStream returns null for data it cannot decode; nothing is then
                        // cached, set or reported.
                        if (result == null) {
                            // Something went wrong while decoding
                            return;
                        }
                        LruBitmapCache<String> cache;
                        // Looked up again because removeCache may have run while the image was
                        // loading.
                        synchronized (ImageLoadingUtils.class) {
                            cache = CACHES.get(cacheId);
                        }
                        if (cache != null) {
                            // Cached even when the view has since moved on, so a later request for
                            // this path is a hit.
                            cache.put(path, result); // Save decoded version in cache
                        }
                        if (!validateViewRef(viewRef, path)) {
                            return;
                        }
                        viewRef.get().setImageBitmap(result);
                        if (listener != null) {
                            listener.onLoaded();
                        }
                    }
                };
                task.execute(result);
            }

            @Override
            public void onFailure(RemoteClient.Failure failure) {
                // Ignore
            }
        });
    }

    /**
     * @param viewRef reference to the target view
     * @param path the path the view is expected to be tagged with
     * @return whether the async load request should be processed
     */
    private static boolean validateViewRef(WeakReference<ImageView> viewRef, String path) {
        ImageView view = viewRef.get();
        if (view == null) {
            return false; // View has been garbage-collected
        }
        Object tag = view.getTag();
        if (!path.equals(tag)) {
            return false; // Another load request has been submitted
        }
        return true;
    }

    private static void closeQuietly(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException e) {
            Log.w(TAG, "Failed to close stream", e);
        }
    }

    /**
     * Draws random ids until one is unused; the id is the only handle for loadImage and
     * removeCache.
     */
    public synchronized static long createCache(int cacheSize) {
        long id;
        Random rand = new Random();
        do {
            id = rand.nextLong();
        } while (CACHES.containsKey(id));
        Log.w(TAG, "createCache, id=" + id);
        CACHES.put(id, new LruBitmapCache<String>(cacheSize));
        return id;
    }

    public interface OnLoadedListener {
        /**
         * Called when the image has been loaded. Not called if the load fails.
         */
        void onLoaded();
    }

}
