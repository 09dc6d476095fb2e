// Stand-in for Google Analytics (com.google.android.gms.analytics): no hit is sent; hits are written to the log.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    private static class Builder {

        protected final Map<String, String> fields = new HashMap<String, String>();

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }

    public static class EventBuilder extends Builder {

        public EventBuilder() {
            fields.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            fields.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("&ea", action);
            return this;
        }
    }

    public static class ScreenViewBuilder extends Builder {

        public ScreenViewBuilder() {
            fields.put("&t", "screenview");
        }
    }
}
