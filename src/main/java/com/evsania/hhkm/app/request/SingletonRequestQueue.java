/*
 * Keeps one Volley request queue for the whole process, so every caller of getInstance shares its
 * worker threads.
 */
package com.evsania.hhkm.app.request;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue, made on first use from the application context.
 */
public class SingletonRequestQueue {
    private static SingletonRequestQueue mInstance;
    private final RequestQueue mRequestQueue;

    private SingletonRequestQueue(Context context) {
        // The application context outlives any activity, so the queue keeps no activity passed in
        // by the first caller alive.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so two threads cannot both see null and build two queues; later callers'
     * contexts are ignored.
     */
    public static synchronized SingletonRequestQueue getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SingletonRequestQueue(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
