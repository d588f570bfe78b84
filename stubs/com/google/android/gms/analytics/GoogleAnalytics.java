// Stand-in for Google Analytics' GoogleAnalytics (com.google.android.gms.analytics): one per
// application; hands out Trackers that keep their hits locally, and lists them so they can be read.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Context application;
    private final List<Tracker> trackers = new ArrayList<>();

    private GoogleAnalytics(Context application) {
        this.application = application;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.application != application) {
            instance = new GoogleAnalytics(application);
        }
        return instance;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker();
        trackers.add(tracker);
        return tracker;
    }

    /** The trackers handed out, each keeping the hits sent through it. */
    public synchronized List<Tracker> getTrackers() {
        return new ArrayList<>(trackers);
    }
}
