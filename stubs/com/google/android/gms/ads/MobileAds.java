// Stand-in for Google Mobile Ads (com.google.android.gms.ads): no ad is fetched; requests are written to the log.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context) {
        Log.d("MobileAds", "initialize");
    }
}
