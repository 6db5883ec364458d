/*
 * Wraps a private preferences file, named by a string resource, that holds one boolean setting for
 * tag display. The constructor registers a preference listener, so any write to that key in this
 * file is reported to the callback with the new value. This includes writes made through other
 * code using the same file.
 */
package com.calvitia.ui.utils.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvitia.ui.R;

public class MapSettingsPrefUtils {
    public static final String TAG_DISPLAY_PREF_KEY = "tag_display_pref";

    private SharedPreferences preferences;
    private MapSettingsChangeListener changeListener;

    /**
     * Kept in a field because SharedPreferences holds its registered listeners only weakly, and a
     * listener not stored here could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            (sharedPreferences, key) -> {
                // Changes to other keys are ignored. A removed key reports false, the default.
                if (changeListener != null && TAG_DISPLAY_PREF_KEY.equals(key)) {
                    changeListener.onTagDisplayPrefChanged(sharedPreferences.getBoolean(TAG_DISPLAY_PREF_KEY, false));
                }
            };

    public interface MapSettingsChangeListener {
        void onTagDisplayPrefChanged(boolean value);
    }

    public MapSettingsPrefUtils(Context context, MapSettingsChangeListener changeListener) {
        this.preferences = context.getSharedPreferences(
            context.getString(R.string.map_setting_preferences), Context.MODE_PRIVATE);
        this.changeListener = changeListener;

        if ( this.preferences != null ) {
            this.preferences.registerOnSharedPreferenceChangeListener(this.preferenceListener);
        }
    }

    public void saveTagDisplaySetting(boolean value) {
        // The write is asynchronous, but the registered listener above is what reports the change
        // to the callback.
        this.preferences.edit().putBoolean(TAG_DISPLAY_PREF_KEY, value).apply();
    }

    public boolean getTagDisplaySetting() {
        return this.preferences.getBoolean(TAG_DISPLAY_PREF_KEY, false);
    }
}
