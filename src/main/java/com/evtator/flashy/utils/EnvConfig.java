/*
 * Stores typed settings as JSON strings in a per-user Java Preferences node. get deserializes the
 * stored value into the given class, put serializes any value under a key, and clear empties the
 * whole node.
 */
package com.evtator.flashy.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class EnvConfig {
    private static final Preferences preferenceInstance = Preferences.userRoot().node("evtator/dv/flashy");
    private static final Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();

    public static <T> T get(String key, T def, Class<T> clazz) {
        String json = preferenceInstance.get(key, null);

        if (json == null) {
            // Writing the default back means later reads return the stored JSON copy even when
            // called with a different default.
            put(key, def);
            return def;
        }

        return gson.fromJson(json, clazz);
    }

    public static <T> void put(String key, T data) {
        preferenceInstance.put(key, gson.toJson(data));
    }

    /**
     * Clear all keys.
     */
    public static void clear() {
        try {
            preferenceInstance.clear();
        }
        catch (final BackingStoreException e) {
            throw new RuntimeException("Could not clear backing java prefs store", e);
        }
    }
}
