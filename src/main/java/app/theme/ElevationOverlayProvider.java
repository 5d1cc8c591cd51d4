/*
 * Tints theme surface colors with an overlay color whose strength grows with elevation, and
 * returns any other color unchanged. The overlay switch, both colors and the screen density are
 * read once in the constructor into final fields.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;

import attrs.FeatureFlags;
import colors.ColorUtils;
import styles.ThemeAttributes;

public class ElevationOverlayProvider {
    private final int overlayColor;
    private final float density;
    private final int surfaceColor;
    private final boolean enabled;

    public ElevationOverlayProvider(Context context) {
        enabled =
                FeatureFlags.getBoolean(context, ThemeAttributes.elevationOverlayEnabled, false);
        overlayColor = ColorUtils.getColor(context,  ThemeAttributes.elevationOverlayColor, 0);
        surfaceColor =
                ColorUtils.getColor(context, ThemeAttributes.colorSurface, 0);
        density = context.getResources().getDisplayMetrics().density;
    }

    private boolean isSurfaceColor(int color) {
        // The background's alpha is forced to 255 before comparing, so a translucent color with
        // the surface's RGB still counts as a surface.
        return androidx.core.graphics.ColorUtils.setAlphaComponent(color, 255) == surfaceColor;
    }

    /**
     * Elevation arrives in pixels and is divided by density to get dp. For example, 8 px at
     * density 2 is 4 dp: log1p(4) ≈ 1.609, times 4.5 gives 7.24, plus 2 gives 9.24, so the alpha
     * is about 0.092. A zero or negative elevation or density gives 0, meaning no tint.
     */
    public float calculateOverlayAlpha(float elevation) {
        if (density <= 0 || elevation <= 0) {
            return 0;
        }

        // Grows logarithmically with the elevation in dp, capped at full opacity.
        float overlayAlphaProportion = ((float) Math.log1p(elevation / density) * 4.5f + 2) / 100f;
        overlayAlphaProportion = Math.min(overlayAlphaProportion, 1);
        return overlayAlphaProportion;
    }

    public int compositeOverlay(int backgroundColor, float elevation) {
        float overlayAlphaProportion = calculateOverlayAlpha(elevation);
        int backgroundAlpha = Color.alpha(backgroundColor);
        // The blend is done on an opaque copy, and the original alpha is put back afterwards. A
        // background with alpha 128 therefore comes back tinted with alpha still 128.
        int opaqueBackgroundColor = androidx.core.graphics.ColorUtils.setAlphaComponent(backgroundColor, 255);
        int overlaidBackgroundColor =
                ColorUtils.blendColors(
                        opaqueBackgroundColor, overlayColor, overlayAlphaProportion);
        return androidx.core.graphics.ColorUtils.setAlphaComponent(overlaidBackgroundColor, backgroundAlpha);
    }

    /** Returns the color with an overlay applied if surface with an elevation. */
    public int overlay(int backgroundColor, float elevation) {
        // The tint applies only when the theme enables it and the color matches the surface. Every
        // other color passes through untouched.
        if (enabled && isSurfaceColor(backgroundColor)) {
            return compositeOverlay(backgroundColor, elevation);
        } else {
            return backgroundColor;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}
