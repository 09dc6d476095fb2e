// Stand-in for Google Mobile Ads (com.google.android.gms.ads): no ad is fetched; requests are written to the log.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        // Nothing here can fail to load, so the listener is never called.
    }

    public void loadAd(AdRequest request) {
        Log.d("InterstitialAd", "loadAd unit=" + adUnitId + " " + request);
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.d("InterstitialAd", "show unit=" + adUnitId);
    }
}
