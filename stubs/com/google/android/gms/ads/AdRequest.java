// Stand-in for Google Mobile Ads (com.google.android.gms.ads): no ad is fetched; requests are written to the log.
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {

    private final Location location;

    private AdRequest(Location location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return "AdRequest{location=" + location + "}";
    }

    public static class Builder {

        private Location location;

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(location);
        }
    }
}
