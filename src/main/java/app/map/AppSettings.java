/*
 * Keeps one shared instance that caches the user's preferences as plain fields. loadSettings must
 * run first: it writes defaults for missing keys, moves the old rendering flag to the render and
 * interaction keys, commits, and then copies every value into the instance. Until that call, the
 * orientation field is null, so isLandscape and isPortrait throw. The two setters write the
 * preference asynchronously and update the cached field at once.
 */
package app.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** This class is a singleton for application preferences. Make sure to call loadSettings before trying to access any preferences!
 * 
 */
public class AppSettings {
	/**
	 * Render type and interaction type are stored as strings and parsed to int in loadSettings.
	 */
	private static String renderTypeKey = "render_type";
	private static String uiInteractionTypeKey = "ui_interaction_type";
	private static String fancyRenderingKey = "use_fancy_rendering";
	
	private String screenOrientation;
	private float animationSpeed;
	private boolean doneButtonOnLeft;
	/**
	 * This is the only setting not read from preferences, so it always starts at 2.
	 */
	private float zoomFactor = 2f;
	private long appVersionTime;
	private boolean recordGameReplays;
	private int renderType;
	private int uiInteractionType;
	
	
	private static AppSettings instance;
	private AppSettings() {
	}
	
	/** Get an instance of the AppSettings */
	public static AppSettings getInstance() {
		// Creation is lazy and not synchronized, so the first call is expected from one thread.
		if(instance == null)
			instance = new AppSettings();
		return instance;
	}
	
	public static void loadSettings(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		// The editor is committed only when at least one default was added, which avoids a disk
		// write on ordinary launches.
		boolean commit = false;
		if(!prefs.contains("lock_screen_rotation")) {
			edit.putString("lock_screen_rotation", "Portrait");
			commit = true;
		}
		if(!prefs.contains(renderTypeKey)) {
			// migrate from the old fancy rendering preference
			if(prefs.contains(fancyRenderingKey)){ 
				edit.remove(fancyRenderingKey);
				edit.putString(renderTypeKey, String.valueOf(1));
				edit.putString(uiInteractionTypeKey, String.valueOf(0));
			} else {
				edit.putString(renderTypeKey, String.valueOf(2));
				edit.putString(uiInteractionTypeKey, String.valueOf(BitFlags.getDefaultFlags()));
			}
			commit = true;
		}
		if(!prefs.contains("animation_speed")) {
			edit.putString("animation_speed", "0.5");
			commit = true;
		}
		// commit() writes synchronously, so the reads below see the defaults just added.
		if(commit)
			edit.commit();
		
		AppSettings as = AppSettings.getInstance();
		as.screenOrientation = prefs.getString("lock_screen_rotation","Portrait");
		// The "1.0" fallback only applies if the stored default is missing. A stored value that is
		// not a number throws NumberFormatException.
		as.animationSpeed = Float.parseFloat(prefs.getString("animation_speed", "1.0"));
		as.doneButtonOnLeft = ("left".equals(prefs.getString("done_button_placement", "left")));
		as.recordGameReplays = prefs.getBoolean("record_game_replays", false);
		as.appVersionTime = prefs.getLong("app-version-time", 0);
		// A null fallback is acceptable here because the migration above guarantees the key
		// exists. Without it, Integer.parseInt(null) would throw.
		as.renderType = Integer.parseInt(prefs.getString(renderTypeKey,null));
		as.uiInteractionType = Integer.parseInt(prefs.getString(uiInteractionTypeKey,null));
	}
	
	public static final void migrateDoneButtonPlacement(SharedPreferences.Editor editor,int versionCode) {
		// Installs whose version code is below this threshold get the done button forced to the
		// right, committed immediately.
		if(versionCode < 2013050900) {
			editor.putString("done_button_placement", "right").commit();
		}
	}

	/**
	 * @return the animationSpeed
	 */
	public float getAnimationSpeed() {
		return animationSpeed;
	}
	
	/** @return true if done button should be drawn on left, false for right side */
	public boolean isDoneButtonOnLeft() {
		return doneButtonOnLeft;
	}
	
	/** @return the default zoom factor */
	public float getZoomFactor() {
		return zoomFactor;
	}
	
	/** @return The stored application version time */
	public long getAppVersionTime() {
		return appVersionTime;
	}
	
	/** @return True if landscape mode according to user settings */
	public boolean isLandscape() {
		return screenOrientation.equals("Landscape");
	}
	
	/** @return True if the user preferences state to use portrait mode */
	public boolean isPortrait() {
		return screenOrientation.equals("Portrait");
	}
	
	public boolean isRecordGameReplays() {
		return recordGameReplays;
	}
	
	public int getRenderType() {
		return renderType;
	}
	
	public int getUiInteractionType() {
		return uiInteractionType;
	}
	
	public void setRenderType(Context c,int renderType) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(renderTypeKey,String.valueOf(renderType));
		// apply() persists in the background, while the field assignment makes the new value
		// visible through the getter immediately.
		edit.apply();
		this.renderType = renderType;
	}
	
	public void setUiInteractionType(Context c,int uiInteractionType) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(uiInteractionTypeKey,String.valueOf(uiInteractionType));
		edit.apply();
		this.uiInteractionType = uiInteractionType;
	}
}
