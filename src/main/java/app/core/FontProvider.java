package app.core;

import android.content.Context;
import android.graphics.Typeface;

public class FontProvider {

	private static FontProvider instance;

	private Context context;
	private Typeface typeface;

	private FontProvider(Context context) {
		this.context = context;
	}

	public static FontProvider getInstance() {
		if (instance == null) {
			throw new IllegalStateException();
		}

		return instance;
	}

	/**
	 * Ready it.
	 * @param context Caller's context.
	 */
	public static void init(Context context) {
		instance = new FontProvider(context);
	}

	/**
	 * Create on first use and return the font to use in-app.
	 * @return Typeface.
	 */
	public Typeface getTypeface() {
		if (typeface == null) {
			// Loaded once and cached; a missing asset throws here on every call, because the field
			// stays null.
			typeface = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
		}

		return typeface;
	}
}
