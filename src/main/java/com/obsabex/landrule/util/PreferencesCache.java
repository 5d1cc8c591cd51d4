/*
 * Copies the screen rotation and animation speed preferences from the default SharedPreferences
 * into a singleton so that getters need no preference lookup. init stores a "Portrait" default for
 * rotation when none exists and then fills the singleton. Call init before the getters: an
 * instance made only by get() holds a null rotation and a speed of 0.
 */
package com.obsabex.landrule.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Caches preference values for quick access.
 */
public class PreferencesCache {

    private String mLockScreenRotation;
    private float mAnimationSpeed;

    private PreferencesCache() {
    }

    static public void init(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = preferences.edit();

        // The default is written only when the key is absent, so a user's choice is kept.
        if(!preferences.contains("lock_screen_rotation")) {
            prefsEditor.putString("lock_screen_rotation", "Portrait");
            prefsEditor.commit();
        }
        
        PreferencesCache cache = get();
        cache.mLockScreenRotation = preferences.getString("lock_screen_rotation", "Portrait");
        // The speed is stored as a string; a value that is not a number makes init throw
        // NumberFormatException.
        cache.mAnimationSpeed = Float.parseFloat(preferences.getString("animation_speed", "0.4"));
    }
    
    static private PreferencesCache mInstance = null;
    static public PreferencesCache get() {
    	if(mInstance == null) {
    		mInstance = new PreferencesCache();
    	}
    	return mInstance;
    }

    /**
     * Gets the animation speed preference setting.
     */
    public float getAnimationSpeed() {
    	return mAnimationSpeed;
    }
    
    /**
     * Returns an int that has been multiplied times the animation speed, in accordance with the user's preference setting.
     */
    public int getAnimationSpeedRounded(int base) {
    	// The product is truncated toward zero: a base of 1000 at speed 0.4 gives 400, and 333
    	// gives 133.
    	return (int)(base * mAnimationSpeed);
    }
    
    public boolean getLockScreenRotationPortrait() {
        // Exact, case-sensitive match; any other stored value makes both this and the landscape
        // check false.
        return mLockScreenRotation.equals("Portrait");
    }

    public boolean getLockScreenRotationLandscape() {
        return mLockScreenRotation.equals("Landscape");
    }
}
