/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics from play-services-analytics).
 * A tracker keeps every hit it is given, with the values set on it, in the static list `hits`; it sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    public static final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final Map<String, String> values = new HashMap<>();

    Tracker() {
    }

    public void set(String key, String value) {
        values.put(key, value);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(values);
        hit.putAll(params);
        hits.add(hit);
    }
}
