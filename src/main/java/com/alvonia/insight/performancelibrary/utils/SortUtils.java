/*
 * Each public method copies the map's entries into a list, sorts it in descending order with a
 * comparator, and rebuilds a LinkedHashMap whose iteration follows the new order. The input map is
 * left untouched. Collections.sort is stable, which is why ties keep the input's iteration order.
 */
package com.alvonia.insight.performancelibrary.utils;

import com.alvonia.insight.performancelibrary.data.AppUsageData;
import com.alvonia.insight.performancelibrary.enums.AppUsageType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sorts maps by their values, largest first; equal values keep the map's order.
 */
public class SortUtils {

    public static Map<Integer, Double> sortByValueIntergerDouble(Map<Integer, Double> map) {
        return sort(map, new Comparator<Map.Entry<Integer, Double>>() {
            @Override
            public int compare(Map.Entry<Integer, Double> a, Map.Entry<Integer, Double> b) {
                // The arguments are swapped for descending order. Double.compare ranks NaN above
                // every number, so NaN values come first; values must not be null, since they are
                // unboxed.
                return Double.compare(b.getValue(), a.getValue());
            }
        });
    }

    /** By traffic, usage time or speed, as the type says. */
    public static Map<String, AppUsageData> sortByValueStringAppUsageDataTraffic(Map<String, AppUsageData> map, final AppUsageType type) {
        return sort(map, new Comparator<Map.Entry<String, AppUsageData>>() {
            @Override
            public int compare(Map.Entry<String, AppUsageData> a, Map.Entry<String, AppUsageData> b) {
                // Comparing b before a puts the largest first. The type stays the same for the
                // whole sort.
                return Long.compare(value(b.getValue(), type), value(a.getValue(), type));
            }
        });
    }

    private static long value(AppUsageData usage, AppUsageType type) {
        switch (type) {
            case APP_USAGE_TIME:
                return usage.usageTime;
            case APP_USAGE_SPEED:
                return usage.speedBytesInSec;
            // APP_USAGE_TRAFFIC and any other type rank by traffic.
            default:
                return usage.trafficBytes;
        }
    }

    private static <K, V> Map<K, V> sort(Map<K, V> map, Comparator<Map.Entry<K, V>> comparator) {
        // Sorting a copy leaves the caller's map unchanged.
        List<Map.Entry<K, V>> entries = new ArrayList<>(map.entrySet());
        Collections.sort(entries, comparator);
        // Insertion order carries the sorted order back to the caller.
        Map<K, V> sorted = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : entries) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }
}
