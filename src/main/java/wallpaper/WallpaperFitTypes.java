/*
 * The outer class is abstract and has no member except FitMode, so it serves only as the enum's
 * enclosing scope.
 */
package wallpaper;

/**
 * How a map image is fitted to the wallpaper.
 */
public abstract class WallpaperFitTypes {

    public enum FitMode {
        /** Scaled to cover the whole wallpaper; what falls outside is cropped. */
        fill,
        /** Scaled to fit inside the wallpaper, centred, with a border around it. */
        inset
    }
}
