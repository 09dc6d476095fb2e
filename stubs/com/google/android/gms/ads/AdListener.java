// Stand-in for Google Mobile Ads (com.google.android.gms.ads): no ad is fetched; requests are written to the log.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }
}
