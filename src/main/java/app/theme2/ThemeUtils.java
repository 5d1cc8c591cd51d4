/*
 * Builds a themed Context for a view from its XML attributes. wrapWithStyle reads a theme overlay
 * style id, wraps the context in a ContextThemeWrapper for that style, and then forces any
 * android:theme or app theme attribute on top. Each private helper reads one attribute set and
 * recycles its TypedArray before returning.
 */
package app.theme2;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import app.resources.ThemeAttributes;

public abstract class ThemeUtils
{
    private static final int[] themeAttrs = { android.R.attr.theme, ThemeAttributes.theme };
    private static final int[] styleAttrs = { ThemeAttributes.themeOverlay };

    private static int resolveThemeStyle(final Context context, final AttributeSet attributeSet)
    {
        final TypedArray a = context.obtainStyledAttributes(attributeSet, themeAttrs);
        final int theme = a.getResourceId(0, 0);
        final int appTheme = a.getResourceId(1, 0);
        a.recycle();

        // The platform android:theme attribute takes precedence; the app-defined attribute is used
        // only when that one is unset.
        return theme != 0 ? theme : appTheme;
    }

    private static int readStyleId(final Context context, final AttributeSet attributeSet, int defStyleAttr,
            final int defStyleRes)
    {
        final TypedArray a = context.obtainStyledAttributes(attributeSet, styleAttrs, defStyleAttr, defStyleRes);
        int styleId = a.getResourceId(0, 0);
        a.recycle();

        return styleId;
    }

    public static Context wrapWithStyle(final Context context, final AttributeSet attributeSet, int defStyleAttr, final int defStyleRes)
    {
        final int styleId = readStyleId(context, attributeSet, defStyleAttr, defStyleRes);

        // Skips rewrapping when the context is already an appcompat ContextThemeWrapper built from
        // the same style.
        final boolean alreadyWrapped = context instanceof ContextThemeWrapper
                && ((ContextThemeWrapper) context).getThemeResId() == styleId;

        if (styleId != 0 && !alreadyWrapped)
        {
            Context themedContext = new ContextThemeWrapper(context, styleId);

            int themeId = resolveThemeStyle(context, attributeSet);

            if (themeId != 0)
            {
                // Applied with force set to true, so the view's own theme attribute overrides
                // matching values from the overlay.
                themedContext.getTheme().applyStyle(themeId, true);
            }

            return themedContext;
        }
        else
        {
            return context;
        }
    }
}
