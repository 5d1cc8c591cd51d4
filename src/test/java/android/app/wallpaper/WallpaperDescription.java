package android.app.wallpaper;

/**
 * Test class path only: Robolectric 4.18's ShadowWallpaperManager names this SDK 36 class in a
 * signature, and android-all 35 lacks it, so WallpaperManager could not load (robolectric#11520).
 */
public final class WallpaperDescription {
}
