package com.alvonia.insight.rssapp;

import android.content.Context;
import android.graphics.Typeface;

public final class TYPEFACE  {
	
	/**
	 * Returns the typeface "Tilde Light" from the assets directory. 
	 */
	public static final Typeface RobotoLight(Context context) {
		// The method names say Roboto but the fonts loaded are Tilde. A new Typeface is created on
		// every call, so cache the result if it is called often.
		return Typeface.createFromAsset(context.getAssets(), "fonts/Tilde-Light.otf");
	}
	
	/**
	 * Returns the typeface "Tilde Bold" from the assets directory. 
	 */
	public static final Typeface RobotoBold(Context context) {
		return Typeface.createFromAsset(context.getAssets(), "fonts/Tilde-Bold.otf");
	}

}
