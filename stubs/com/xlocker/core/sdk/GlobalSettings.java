// Stand-in for the lock-screen host's SDK, which is not published: the host's sound settings,
// read from its shared preferences.
package com.xlocker.core.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class GlobalSettings {
    public static final String PREFS = "global_settings";
    public static final String KEY_SOUND_ENABLED = "sound_enabled";
    public static final String KEY_SOUND_VOLUME = "sound_volume";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isSoundEnabled(Context context) {
        return prefs(context).getBoolean(KEY_SOUND_ENABLED, true);
    }

    public static float getSoundVolume(Context context) {
        return prefs(context).getFloat(KEY_SOUND_VOLUME, 1.0f);
    }
}
