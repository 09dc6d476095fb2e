/*
 * Decides how often an interstitial ad is loaded, shows it, and builds ad requests, doing no ad
 * work when Util.isProVersion is true. The constructor initializes MobileAds, opens a private
 * preference file holding the usage counter and last shown date, and reads the last known
 * location, GPS first and then network, to attach to requests. configurarAdsInterstitial counts
 * launches within one day and loads an ad on a new day or once the count reaches NUMERO_DE_VEZES;
 * showInterstitial displays it if loaded and records the date. As the interstitial's AdListener it
 * requests again after a failed load.
 */
package com.bravaren.h2oAlarm.lib.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bravaren.h2oAlarm.lib.AnalyticsTrackers;
import com.bravaren.h2oAlarm.lib.util.Util;

import java.util.Calendar;

/**
 * Gerenciador das chamadas de propagandas
 */
public class Propaganda extends AdListener {

    private Activity activity;

    // flag APP VISITS
    private SharedPreferences prefs;
    public static final int NUMERO_DE_VEZES = 5;// usos no mesmo dia antes de exibir nova propaganda
    /**
     * Stays null when the location permission is missing (SecurityException) or no provider has a
     * fix; requests are then built without a location.
     */
    private Location location;

    /**
     * Created only when configurarAdsInterstitial decides to load; otherwise null, and
     * showInterstitial then shows nothing.
     */
    private InterstitialAd mInterstitial;

    public Propaganda(Activity activity) {
        MobileAds.initialize(activity.getBaseContext());

        this.activity=activity;
        prefs = activity.getSharedPreferences("H2oAlarmMyPrefsFilePropaganda", Context.MODE_PRIVATE);
        LocationManager locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            this.location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (this.location == null) {
                this.location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            this.location = null;
        }

    }

    /**
     * Object to manage Google AdView
     *  @param adId id da AdView no layout
     */
    public void configurarAds(final int adId) {
        if (!Util.isProVersion(activity)) {
            // The layout must contain an AdView with the given id.
            AdView adView = this.activity.findViewById(adId);
            adView.bringToFront();
            AdRequest adRequest = montarRequest();
            adView.loadAd(adRequest);
        }
    }
    private AdRequest montarRequest(){
        AdRequest adRequest = null;
        if (this.location == null) {
            adRequest = new AdRequest.Builder().build();
        } else {
            adRequest = new AdRequest.Builder().setLocation(this.location).build();
        }
        return adRequest;
    }

    /**
     *
     * @param interstitialId que será a chave da API do google ad
     */
    public void configurarAdsInterstitial(final String interstitialId) {
        if (!Util.isProVersion(activity)) {
            SharedPreferences.Editor ed = prefs.edit();

            boolean save = false;
            // The stored date is written only by showInterstitial, so it is the day the last ad
            // was shown; with no stored date, now is used, so a first launch counts as the same
            // day.
            long appDate = prefs.getLong("prefAppDateUsed", Calendar.getInstance().getTimeInMillis());
            int appQtde = prefs.getInt("prefAppQtdeUsed", 1);

            Calendar cApp = Calendar.getInstance();
            cApp.setTimeInMillis(appDate);
            // Both calendars are truncated to midnight so that the comparison below is by calendar
            // day only.
            cApp.set(Calendar.HOUR_OF_DAY, 0);
            cApp.set(Calendar.MINUTE, 0);
            cApp.set(Calendar.SECOND, 0);
            cApp.set(Calendar.MILLISECOND, 0);
            Calendar cNow = Calendar.getInstance();
            cNow.set(Calendar.HOUR_OF_DAY, 0);
            cNow.set(Calendar.MINUTE, 0);
            cNow.set(Calendar.SECOND, 0);
            cNow.set(Calendar.MILLISECOND, 0);

            // Example: last ad shown today and count 3 gives count 4 and no ad; count 5 resets to
            // 1 and loads an ad; a different day also resets to 1 and loads. On a first launch the
            // default count 1 becomes 2 and no ad is loaded.
            if (!cNow.equals(cApp) || appQtde >= Propaganda.NUMERO_DE_VEZES) {
                appQtde = 1;
                save = true;
            } else {
                appQtde++;
            }

            ed.putInt("prefAppQtdeUsed", appQtde);
            // commit writes synchronously, so the new count is stored before an ad request starts.
            ed.commit();

            if (save) {
                mInterstitial = new InterstitialAd(this.activity);
                mInterstitial.setAdUnitId(interstitialId);
                AdRequest adRequest = montarRequest();
                mInterstitial.loadAd(adRequest);
                mInterstitial.setAdListener(this);
            }
        }

    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // Log that our Ad failed
        Log.d(this.getClass().getName(), "failed to receive ad (" + errorCode + ")");
        // Each failed load requests a new ad for the same interstitial, as long as the app is not
        // the pro version.
        if (!Util.isProVersion(activity)) {
            //Request a new advert
            AdRequest adRequest = montarRequest();
            mInterstitial.loadAd(adRequest);
        }
    }

    /**
     * showing ad
     */
    public void showInterstitial() {
        if (!Util.isProVersion(activity)) {
            if (mInterstitial != null ) {
                if( mInterstitial.isLoaded() ) {
                    // The date is stored only when an ad is actually shown, which restarts the
                    // daily counting in configurarAdsInterstitial.
                    SharedPreferences.Editor ed = prefs.edit();
                    long appDate = Calendar.getInstance().getTimeInMillis();
                    ed.putLong("prefAppDateUsed", appDate);
                    ed.commit();
                    //Report the open screen.
                    try {
                        // Analytics errors are caught so the ad is still shown.
                        Tracker mTracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
                        mTracker.setScreenName("showInterstitial~" + getClass().getSimpleName());
                        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mInterstitial.show();
                }
            }
        }
    }
}
