/*
 * Loads one image URL as a Bitmap off the main thread and hands it to an ImageView. doInBackground
 * tries, in order, the shared memory cache, a file in the asset directory named after the URL's
 * hash code, and an HTTP GET through a shared client. Downloaded bytes are written back to that
 * file on a worker pool, and decoded bitmaps go into the memory cache. A lock per URL makes tasks
 * for the same URL run one after another, so later ones find the bitmap already cached.
 * onPostExecute applies the result only if the view still carries this URL in the matching tag.
 */
package ata.squid.core.stores;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.Toast;

import ata.common.ActivityUtils;
import ata.core.ATAApplication;
import ata.core.cache.LruBitmapCache;
import ata.core.task.AsyncTask;
import ata.core.util.DebugLog;
import ata.squid.pimd.R;

import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

class MediaStoreTask extends AsyncTask<HttpUriRequest, Void, Bitmap> {
    private final String TAG = getClass().getCanonicalName();
    private final ImageView imageView;
    private final LruBitmapCache<String> cache;
    private final String url;
    private final Context context;
    /**
     * Selects both the tag that onPostExecute checks and whether the image or the background is
     * set.
     */
    private final boolean background;
    private final MediaStore.ImageSetterCallbacks callbacks;

    /**
     * Shared by all tasks and built once in the static block below.
     */
    private final static HttpClient defaultClient;

    /*
     * Protects from loading the same image more than once
     */
    private static Map<String, Object> loadLocking = new HashMap<String, Object>();

    private final File assetDirectory;

    public MediaStoreTask(ImageView imageView, LruBitmapCache<String> cache, String url, Context context, boolean background, MediaStore.ImageSetterCallbacks callbacks, File assetDirectory) {
        this.imageView = imageView;
        this.cache = cache;
        this.url = url;
        this.context = context;
        this.background = background;
        this.callbacks = callbacks;
        this.assetDirectory = assetDirectory;
    }

    /**
     * Decodes with default options; an OutOfMemoryError is caught, a toast is shown and null is
     * returned, so callers treat it like an image that would not decode.
     */
    private Bitmap decodeBitmapWithOptions(byte[] buffer) {
        // TODO: figure out how to avoid out of memory (throwable?)
        Bitmap res = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            res = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, options);
        } catch (OutOfMemoryError e) {
            displayOOM();
        }
        return res;
    }

    private void displayOOM() {
        // Toasts must be shown from the main thread, so the message is posted to the context's
        // main looper.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, ActivityUtils.tr(R.string.error_out_of_mem_image), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Copies the stream into memory in 16 KB chunks and returns null on any read error; the stream
     * is left open for the caller to close.
     */
    private byte[] readBytes(InputStream in) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[0x4000];
        int n;
        try {
            while((n = in.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, n);
            }
            bos.flush();
        } catch (IOException e) {
            DebugLog.e(TAG, "IOException: " + e.getMessage());
            return null;
        }
        return bos.toByteArray();
    }

    @Override
    public Bitmap doInBackground(HttpUriRequest... requests) {
        Object lock;
        // The lookup and insert happen under the map's lock, so two tasks for one URL always get
        // the same lock object.
        synchronized(loadLocking) {
            if(!loadLocking.containsKey(url)) {
                lock = new Object();
                loadLocking.put(url, lock);
            } else {
                lock = loadLocking.get(url);
            }
        }

        // Everything below holds the lock for this URL: a second task for the same URL waits here,
        // then finds the first task's bitmap in the cache.
        synchronized(lock) {
            // Check in memory cache
            Bitmap selected = null;
            synchronized(cache) {
                if(cache.get(url) != null) {
                    return cache.get(url);
                }
            }

            byte[] bytes = null;
            try {
                // The file name is the decimal hash code of the URL, so the same URL always maps
                // to the same file.
                File asset = new File(assetDirectory, "" + url.hashCode());

                // Check asset directory
                if(asset.exists()) {
                    try {
                        InputStream fileIn = new BufferedInputStream(new FileInputStream(new File(assetDirectory, "" + url.hashCode())));
                        try {
                            bytes = readBytes(fileIn);
                        } finally {
                            try {
                                fileIn.close();
                            } catch(IOException e) {
                                DebugLog.e(TAG, "IOException: " + e.getMessage());
                            }
                        }
                        // A read error on the cached file ends the task with null; the network is
                        // not tried in that case.
                        if(bytes == null) {
                            return selected;
                        }

                        selected = decodeBitmapWithOptions(bytes);

                        if(selected != null) {
                            synchronized(cache) {
                                cache.put(url, selected);
                            }
                            return selected;
                        }

                        // The file held bytes that would not decode, so it is deleted and the
                        // download below replaces it.
                        asset.delete();
                    } catch(FileNotFoundException e) {
                        DebugLog.e(TAG, "FileNotFoundException: " + e.getMessage());
                    }
                }
            } catch(OutOfMemoryError e) {
                // An OutOfMemoryError while loading from the file returns null at once, without
                // trying the network.
                DebugLog.e("Ran out of memory loading from cache: " + url, e);
                return null;
            }

            // Get from web server
            try {
                ResponseHandler<byte[]> handler = new ResponseHandler<byte[]>() {
                    @Override
                    public byte[] handleResponse(HttpResponse response) throws IOException {
                        // Any status other than 200 yields null bytes, so nothing is saved or
                        // decoded.
                        if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            return readBytes(response.getEntity().getContent());
                        }
                        return null;
                    }
                };

                // Only the first request is used; FirebasePerfHttpClient runs it through the
                // shared client and records it for Firebase Performance Monitoring.
                bytes = FirebasePerfHttpClient.execute(defaultClient, requests[0], handler);
            } catch(IOException e) {
                DebugLog.e(TAG, "IOException: " + e.getMessage());
            } catch(IllegalArgumentException e) {
                DebugLog.e(TAG, "Uri empty or malformatted: " + requests[0].getURI(), e);
            }

            // Save to asset directory
            if(bytes != null) {
                try {
                    final byte[] finalBitmap = bytes;
                    // Writing on the worker pool lets decoding and returning go ahead without
                    // waiting for the disk; a rejected submission only skips the save.
                    ATAApplication.WORKERS.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                FileOutputStream out = new FileOutputStream(new File(assetDirectory, "" + url.hashCode()));
                                try {
                                    out.write(finalBitmap);
                                } finally {
                                    out.close();
                                }
                            } catch(FileNotFoundException e) {
                                DebugLog.e(TAG, e.getMessage());
                            } catch(IOException e) {
                                DebugLog.e(TAG, e.getMessage());
                            }
                        }
                    });
                } catch(RejectedExecutionException e) {
                    DebugLog.e(TAG, "RejectedExecutionException: " + e.getMessage());
                }
            }

            // Attempt to decode to Bitmap
            if(bytes != null) {
                // Decodes the same bytes that are being saved, so bytes that will not decode still
                // reach the file, where a later task deletes them and downloads again.
                selected = decodeBitmapWithOptions(bytes);

                // Save to in memory cache if successfully decoded
                if(selected != null) {
                    synchronized(cache) {
                        cache.put(url, selected);
                    }
                }
            }

            return selected;
        }
    }

    @Override
    public void onPostExecute(Bitmap result) {
        if(result != null) {
            // The tag check skips views that have since been given another URL, such as recycled
            // list rows, so a late result never overwrites a newer image.
            if(!background && this.url.equals(imageView.getTag(R.string.MEDIASTORE_URL))) {
                // TODO: check orientation before creating drawable from result
                BitmapDrawable resultDrawable = new BitmapDrawable(context.getResources(), result);
                callbacks.setImage(imageView, resultDrawable);
            }
            else if(background && this.url.equals(imageView.getTag(R.string.MEDIASTORE_BG_URL))){
                BitmapDrawable resultDrawable = new BitmapDrawable(context.getResources(), result);
                callbacks.setBackground(imageView, resultDrawable);
            }
        }
    }

    static {
        // One client serves all tasks: HTTP on port 80 and HTTPS on port 443, HTTP/1.1, and up to
        // 30 connections in total and per route. It uses 20-second connect and read timeouts, 8 KB
        // socket buffers, no stale-connection check and TCP_NODELAY. ThreadSafeClientConnManager
        // lets concurrent tasks share it.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        ConnManagerParams.setMaxTotalConnections(params, 30);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(30));

        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setTcpNoDelay(params, true);
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        defaultClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
    }
}
