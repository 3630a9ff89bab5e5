/*
 * Lazily builds one process-wide wrapper around a Google Analytics tracker and sends category and
 * action event hits through it, so callers first call getInstance with any context, then
 * trackEvent.
 */
package net.talvoza.ball;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Sends the app's events to Google Analytics. There is one instance for the app.
 */
public class GAnalistics {

    private static GAnalistics instance;
    private final Tracker tracker;

    private GAnalistics(Context context) {
        // Placeholder tracking id, like the ad unit id in MainActivity.requestNewInterstitial
        tracker = GoogleAnalytics.getInstance(context.getApplicationContext())
                .newTracker("UA-00000000-0");
    }

    /**
     * Synchronized so two threads cannot both see null and build two trackers; only the first
     * caller's application context is used, and later contexts are ignored.
     */
    public static synchronized GAnalistics getInstance(Context context) {
        if (instance == null) {
            instance = new GAnalistics(context);
        }
        return instance;
    }

    public void trackEvent(String category, String action) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .build());
    }
}
