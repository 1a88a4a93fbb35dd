/*
 * Wraps one private preferences file named "jalvilio" that every Prefs instance shares, so any
 * screen or test that creates its own Prefs sees the same values. Writes use apply(), which
 * updates memory at once and saves to disk later.
 */
package com.jalvilio.d;

import android.content.Context;
import android.content.SharedPreferences;

import com.quickblox.videochat.webrtc.User;

/**
 * The signed-in worker's values, and the video-chat user saved at login.
 */
public class Prefs {
    private final SharedPreferences preferences;

    public Prefs(Context context) {
        preferences = context.getSharedPreferences("jalvilio", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }

    public void saveUser(User user) {
        preferences.edit().putInt("qb_user_id", user.getId()).apply();
    }

    public boolean hasUser() {
        return preferences.contains("qb_user_id");
    }

    public User getUser() {
        // Gives id 0 when nothing was saved, so check hasUser first.
        return new User(preferences.getInt("qb_user_id", 0));
    }
}
