/*
 * Wraps one private preferences file with a getter and setter per setting. Unset values read as
 * defaults: strings as empty rather than null, numbers as zero, booleans as false. Every setter
 * uses apply(), which updates the in-memory values at once and writes the file in the background.
 * A read right after a write therefore sees the new value.
 */
package com.calraro.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings kept in SharedPreferences: the sync server login, the last sync result, the
 * dropped-upload counters and the map's snap-to-road switch. Java getters and setters, so Kotlin
 * callers may use either the property or the accessor form.
 */
public class PreferenceManager {
    private static final String PREFS_NAME = "footprint_prefs";

    /**
     * Taken from the application context, so holding this object never keeps an Activity alive.
     */
    private final SharedPreferences prefs;

    public PreferenceManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getServerUrl() { return prefs.getString("server_url", ""); }
    /**
     * Each key string is written twice, once in the getter and once in the setter. Renaming only
     * one side makes the stored value unreachable.
     */
    public void setServerUrl(String value) { prefs.edit().putString("server_url", value).apply(); }

    public String getServerToken() { return prefs.getString("server_token", ""); }
    public void setServerToken(String value) { prefs.edit().putString("server_token", value).apply(); }

    public String getServerUsername() { return prefs.getString("server_username", ""); }
    public void setServerUsername(String value) { prefs.edit().putString("server_username", value).apply(); }

    /**
     * Stays 0 until a setter stores a time. Callers comparing against it must treat 0 as "never".
     */
    public long getSessionExpiredAt() { return prefs.getLong("session_expired_at", 0L); }
    public void setSessionExpiredAt(long value) { prefs.edit().putLong("session_expired_at", value).apply(); }

    public boolean getSessionExpiredNotified() { return prefs.getBoolean("session_expired_notified", false); }
    public void setSessionExpiredNotified(boolean value) { prefs.edit().putBoolean("session_expired_notified", value).apply(); }

    public long getLastSyncAt() { return prefs.getLong("last_sync_at", 0L); }
    public void setLastSyncAt(long value) { prefs.edit().putLong("last_sync_at", value).apply(); }

    public boolean getLastSyncOk() { return prefs.getBoolean("last_sync_ok", false); }
    public void setLastSyncOk(boolean value) { prefs.edit().putBoolean("last_sync_ok", value).apply(); }

    public String getLastSyncError() { return prefs.getString("last_sync_error", ""); }
    public void setLastSyncError(String value) { prefs.edit().putString("last_sync_error", value).apply(); }

    /**
     * These counters have no increment method. Raising one means a get followed by a set, and two
     * such updates running at the same time can lose one.
     */
    public int getDroppedPoints() { return prefs.getInt("dropped_points", 0); }
    public void setDroppedPoints(int value) { prefs.edit().putInt("dropped_points", value).apply(); }

    public int getDroppedFootprints() { return prefs.getInt("dropped_footprints", 0); }
    public void setDroppedFootprints(int value) { prefs.edit().putInt("dropped_footprints", value).apply(); }

    public boolean getDroppedNoticePending() { return prefs.getBoolean("dropped_notice_pending", false); }
    public void setDroppedNoticePending(boolean value) { prefs.edit().putBoolean("dropped_notice_pending", value).apply(); }

    /**
     * Snap-to-road stays off until it is switched on explicitly.
     */
    public boolean getMapSnapToRoadEnabled() { return prefs.getBoolean("map_snap_to_road", false); }
    public void setMapSnapToRoadEnabled(boolean value) { prefs.edit().putBoolean("map_snap_to_road", value).apply(); }
}
