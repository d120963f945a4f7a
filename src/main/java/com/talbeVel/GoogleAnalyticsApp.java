/*
 * Application subclass holding a map of analytics trackers keyed by TrackerName; getTracker only
 * reads that map and returns null for any name not already stored.
 */
package com.talbeVel;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class GoogleAnalyticsApp extends Application {
	GoogleAnalytics analyticsInstance;
	
   	Tracker tracker;
   	public HashMap mTrackers = new HashMap();

	public synchronized Tracker getTracker(TrackerName appTracker) {
	
		Tracker t = null;
		try {
			if (!mTrackers.containsKey(appTracker)) {
			}
			// A failed cast is caught and printed, and null is returned.
			t = (Tracker) mTrackers.get(appTracker);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return t;
	}
	
	
	

	public enum TrackerName {
		
		APP_TRACKER,

		GLOBAL_TRACKER,

		
		ECOMMERCE_TRACKER,
	}

}
