package com.obsabex.landrule;

/**
 * Non-build specific configuration such as constants. 
 * 
 *
 */
public class Config
{
	public static final boolean DEBUG = false;
	
	// Whether to point to a local web server.
	public static final boolean LOCAL_WEB = false;
	
	public static final boolean USE_GOOGLE_APIS = true;
	
	// Whether to delete cached contents from the SD card at app startup.
	public static final boolean WIPE_SD_CARD_CONTENTS_ON_BOOT = false;
	
	// Whether to just persist singple player games on Activity pause or after ever turn.
	public static boolean SINGLE_PLAYER_PERSIST_ONLY_ON_ACTIVITY_PAUSE = true;
	
	public static final boolean ALLOW_GAME_INVITATIONS = false;
	
	// Maximum invitations per user.
	public static final int NUM_INVITATIONS_PER_USER = 3;
	
	// Maximum invitations per hour to all users.
	public static final int NUM_INVITATIONS_PER_HOUR = 20;
	
	// Maximum invitations per day to all users.
	public static final int NUM_INVITATIONS_PER_DAY = 20;
	
	// Expected to match the application package in AndroidManifest.xml
	public static final String PACKAGE_NAME = "com.obsabex.landrule";
	
	/**
	 * Market identifier string used by the app.
	 */
	public static final String MARKET_NAME = "android-marketplace";
	
	public static final boolean USE_GOOGLE_MARKETPLACE = true;
	
	// ADMOB settings.
	public static final boolean SHOW_ADMOB_ADS = true;
	
	// Email address to use in the app.
	public static final String EMAIL_ADDRESS_CONTACT = "contact@site.example";
	
	// Website addresses.
	public static final String URL_PASSWORD_RESET = "https://accounts.site.example/passwordreset/";
	public static final String URL_TERMS_OF_SERVICE = "http://www.site.example/tos/";
	public static final String URL_MULTIPLAYER_INFO = "http://www.site.example/info/multiplayer/android/";
	public static final String URL_PRIVACY_POLICY = "http://www.site.example/privacy/";
	public static final String URL_LANDRULE_BLOG = "http://blog.site.example";
	
	// In milliseconds. 
	public static final long TIME_FETCH_CLIENT_STARTUP = 1000 * 60 * 60 * 6;
	
	// Preferences disk key names.
	public static final String PREFS_DISK_VERSION = "version";
	public static final String PREFS_DISK_ADS = "ads";
	
	// Maximum number of multiplayer games to cache.
	public static final int MAX_MULTIPLAYER_GAMES_TO_CACHE = 5;
	
	// Maximum number of persisted chat messages per conversation.
	public static final int MAX_CHAT_MESSAGES_PER_CONVERSATION = 30;
	
	// Maximum age of any chat message in the disk cache. This is to prevent the cache from growing too large.
	public static final long MAX_CHAT_CACHE_AGE = 1000L * 60 * 60 * 25; // 25 hours 
	
	// Maximum number of players for singleplayer/multiplayer geme.
	public static final int MAX_PLAYERS_PER_GAME_SINGLEPLAYER = 10;
	/**
	 * Multiplayer allows fewer players than singleplayer's 10.
	 */
	public static final int MAX_PLAYERS_PER_GAME_MULTIPLAYER = 8;
	

	
	/**
	 * Constants only; never instantiated.
	 */
	private Config() {}
}
