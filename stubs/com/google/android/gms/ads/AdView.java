// Stand-in for Google Mobile Ads (com.google.android.gms.ads): no ad is fetched; requests are written to the log.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.d("AdView", "loadAd " + request);
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
