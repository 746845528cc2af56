/*
 * Serves launcher icons from an in-memory map keyed by icon URL, falling back to the shared
 * ImageLoader when the map has no entry. The single instance is created on the first getInstance
 * call, and its synchronized map wrapper runs each put, get and clear under one lock.
 */
package com.zenlevik.launcher;

import android.graphics.drawable.Drawable;

import com.zenlevik.appstore.AppInfo;
import com.zenlevik.imageloader.ImageLoader;
import com.zenlevik.utils.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DrawablesForLauncher {

    private static DrawablesForLauncher gInstance;


    private Map<String, Drawable> mDrawables;

    public static DrawablesForLauncher getInstance() {
        if (gInstance == null) {
            gInstance = new DrawablesForLauncher();
        }
        return gInstance;
    }

    private DrawablesForLauncher() {
        mDrawables = Collections.synchronizedMap(new HashMap<String, Drawable>());
    }

    public void put(String key, Drawable drawable){
        mDrawables.put(key, drawable);
    }

    /**
     * Nothing is delivered when the listener has no app or the app has no icon URL. A hit calls
     * onImageLoaded on the calling thread; a miss passes the URL and the app's update time to
     * ImageLoader, and this method does not store the result in the map.
     */
    public void loadImage(LauncherImageLoadListener onImageLoadListener) {
        AppInfo app = onImageLoadListener.getApp();
        if (app != null) {
            String iconUrl = app.getIconUrl();
            if (!TextUtils.isEmpty(iconUrl)) {
                Drawable d = mDrawables.get(iconUrl);
                if (d != null) {
                    if (onImageLoadListener != null) {
                        onImageLoadListener.onImageLoaded(d);
                    }
                } else {
                    if (d == null) {
                        ImageLoader.getInstances().loadImage(iconUrl, onImageLoadListener, app.getUpdateTime());
                    }

                }
            }
        }

    }

    public void clear(){
        mDrawables.clear();
    }

}
