package com.zenlevik.imageloader;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import com.zenlevik.appstore.hualong.R;
import com.zenlevik.launcher.LauncherImageLoadListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads icons over HTTP on a few background threads and hands them to listeners on the UI thread,
 * keeping the bitmaps in a memory cache keyed by URL and update time (a new update time loads the
 * icon again).
 *
 * A listener that needs a drawable (the launcher's) gets it from LauncherImageLoadListener:
 * makeDrawable() for the built-in hotseat tabs, which come from resources, and
 * makeDrawable(Bitmap) for a downloaded icon. Other listeners get the bitmap. While an icon is
 * loading, and when it fails, listeners get the default icon through onImageLoaded(int).
 */
public class ImageLoader {

    private static final String TAG = "ImageLoader";

    private static final int DEFAULT_ICON = R.drawable.ic_launcher;
    private static final int THREAD_COUNT = 3;
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 20000;

    private static ImageLoader gInstance;

    /**
     * Callbacks of one image request. They are called on the UI thread (or on the caller's thread
     * when the answer is at hand).
     */
    public interface OnImageLoadListener {
        void onImageLoaded(Drawable drawable);

        void onProgressChanged(int currentSize, int totalSize);

        void onImageLoaded(Bitmap bitmap, boolean allowFadeImage);

        void onImageLoaded(int resourceId);

        /** The view the image goes to; only its latest request is answered. May be null. */
        Object getImageHost();

        /** True for a LauncherImageLoadListener, which takes a drawable it builds itself. */
        boolean needDrawable();
    }

    private final LruCache<String, Bitmap> mCache;
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(THREAD_COUNT);
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // The key each host last asked for, so a reused view does not get an older request's image.
    private final Map<Object, String> mHostKeys = Collections
            .synchronizedMap(new WeakHashMap<Object, String>());
    // Listeners waiting for a download in progress, by key; one download per key.
    private final Map<String, List<OnImageLoadListener>> mPending = new HashMap<String, List<OnImageLoadListener>>();

    /**
     * @param cache the memory cache to use, or null for one of an eighth of the app's memory class
     */
    public static void init(Context context, LruCache<String, Bitmap> cache) {
        if (gInstance == null) {
            gInstance = new ImageLoader(context, cache);
        }
    }

    public static ImageLoader getInstances() {
        return gInstance;
    }

    private ImageLoader(Context context, LruCache<String, Bitmap> cache) {
        if (cache == null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            int cacheKb = am.getMemoryClass() * 1024 / 8;
            cache = new LruCache<String, Bitmap>(cacheKb) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
        mCache = cache;
    }

    public void loadImage(String url, OnImageLoadListener listener, String updateTime) {
        loadImage(url, listener, false, updateTime);
    }

    /**
     * @param scrolling true while a list is flung: only a cached image is given, nothing is
     *            downloaded (the list asks again when it stops)
     */
    public void loadImage(String url, OnImageLoadListener listener, boolean scrolling,
            String updateTime) {
        final String key = url + "#" + updateTime;

        Object host = listener.getImageHost();
        if (host != null) {
            mHostKeys.put(host, key);
        }

        // Built-in hotseat tabs are drawn from resources; makeDrawable() gives null for others.
        if (listener.needDrawable() && listener instanceof LauncherImageLoadListener) {
            Drawable drawable = ((LauncherImageLoadListener) listener).makeDrawable();
            if (drawable != null) {
                listener.onImageLoaded(drawable);
                return;
            }
        }

        Bitmap bitmap = mCache.get(key);
        if (bitmap != null) {
            deliver(listener, bitmap, false);
            return;
        }

        listener.onImageLoaded(DEFAULT_ICON);
        if (scrolling || url == null) {
            return;
        }

        synchronized (mPending) {
            List<OnImageLoadListener> waiting = mPending.get(key);
            if (waiting != null) {
                waiting.add(listener);
                return;
            }
            waiting = new ArrayList<OnImageLoadListener>();
            waiting.add(listener);
            mPending.put(key, waiting);
        }

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap loaded = download(url);
                if (loaded != null) {
                    mCache.put(key, loaded);
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        List<OnImageLoadListener> waiting;
                        synchronized (mPending) {
                            waiting = mPending.remove(key);
                        }
                        for (OnImageLoadListener l : waiting) {
                            if (!isLatest(l, key)) {
                                continue;
                            }
                            if (loaded != null) {
                                deliver(l, loaded, true);
                            } else {
                                l.onImageLoaded(DEFAULT_ICON);
                            }
                        }
                    }
                });
            }
        });
    }

    private boolean isLatest(OnImageLoadListener listener, String key) {
        Object host = listener.getImageHost();
        return host == null || key.equals(mHostKeys.get(host));
    }

    private void deliver(OnImageLoadListener listener, Bitmap bitmap, boolean downloaded) {
        if (listener.needDrawable() && listener instanceof LauncherImageLoadListener) {
            // This also puts the drawable into DrawablesForLauncher.
            listener.onImageLoaded(((LauncherImageLoadListener) listener).makeDrawable(bitmap));
        } else {
            // Only a freshly downloaded image fades in.
            listener.onImageLoaded(bitmap, downloaded);
        }
    }

    private Bitmap download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);

            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "load " + url + ": HTTP " + status);
                return null;
            }

            InputStream in = conn.getInputStream();
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    Log.e(TAG, "load " + url + ": not an image");
                }
                return bitmap;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "load " + url + ": " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
