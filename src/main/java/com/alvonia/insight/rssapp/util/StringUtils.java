/*
 * Small string helpers: a null-or-empty test, and replacing a substring with an inline image span.
 */
package com.alvonia.insight.rssapp.util;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

public final class StringUtils {

	
	public static boolean isNullOrEmpty(String toCheck) {
		return (toCheck == null || toCheck.isEmpty());
	}
	
	/**
	 * Replaces a search String with a drawable.
	 */
	public static SpannableString replaceSequenceWithDrawable(String text, String searchString, Drawable drawable){
		
		// Only the first occurrence is replaced, and searchString must occur in text. For example,
		// "Tap X now" with "X" spans 4 to 5.
		int startIndex = text.indexOf(searchString);
		int endIndex = startIndex + searchString.length();
		
		SpannableString ss = new SpannableString(text);
		
		// ImageSpan draws the drawable at these bounds, here its intrinsic size.
		drawable.setBounds(
				0, 0, 
				drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()
		);
		
		ImageSpan imgSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
		
		ss.setSpan(imgSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return ss;
		
	}
}
