/*
 * Keeps one process-wide instance, which initialize must create before getInstance is called, and
 * hands out one Google Analytics Tracker per Target. Each tracker is built on first request from
 * the ga_trackingId string and then reused.
 */
package com.bravaren.h2oAlarm.lib;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Guarda os Trackers do Google Analytics da aplicacao, um por alvo, criados na primeira vez que
 * sao pedidos.
 */
public final class AnalyticsTrackers {

	public enum Target {
		APP
	}

	private static AnalyticsTrackers sInstance;

	private final Context mContext;
	private final Map<Target, Tracker> mTrackers = new HashMap<Target, Tracker>();

	private AnalyticsTrackers(Context context) {
		// The application context is kept instead of the caller's, so the long-lived instance
		// holds no Activity.
		mContext = context.getApplicationContext();
	}

	/**
	 * Calling this again replaces the instance and drops any trackers it had already built.
	 */
	public static synchronized void initialize(Context context) {
		sInstance = new AnalyticsTrackers(context);
	}

	public static synchronized AnalyticsTrackers getInstance() {
		if (sInstance == null) {
			throw new IllegalStateException("Call initialize() before getInstance()");
		}
		return sInstance;
	}

	public synchronized Tracker get(Target target) {
		// The check and the put run under the instance lock, so concurrent first calls for one
		// target build a single tracker.
		if (!mTrackers.containsKey(target)) {
			mTrackers.put(target, GoogleAnalytics.getInstance(mContext).newTracker(mContext.getString(R.string.ga_trackingId)));
		}
		return mTrackers.get(target);
	}
}
