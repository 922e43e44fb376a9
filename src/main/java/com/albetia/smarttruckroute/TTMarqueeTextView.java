/*
 * Displays a TextView that always reports focus and marks itself selected after each text change,
 * the two conditions TextView's marquee ellipsize depends on, and skips setText when the new text
 * has the same characters.
 */
package com.albetia.smarttruckroute;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class TTMarqueeTextView extends TextView {
	
	public TTMarqueeTextView(Context context) {
		super(context);
	}
	
	public TTMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TTMarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@SuppressLint("NewApi")
	public TTMarqueeTextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}
	
	@Override
	public boolean isFocused() {
		// Reporting focus unconditionally keeps focus-dependent behavior, such as marquee
		// scrolling, running without real focus.
		return true;
	}
	
	@Override
	public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Focus loss is swallowed, so super only ever sees a gain.
		if (focused) {
			super.onFocusChanged(true, direction, previouslyFocusedRect);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (hasWindowFocus) {
			super.onWindowFocusChanged(true);
		}
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		final CharSequence oldText = getText();
		// The check compares characters, so a Spanned and a String with the same characters count
		// as equal. Empty or null text always goes through to super, and setSelected re-arms the
		// marquee.
		if (oldText != null && text != null && oldText.length() == text.length() && oldText.length() > 0) {
			boolean same = true;
			for (int i=0; i<oldText.length(); ++i) {
				if (oldText.charAt(i) != text.charAt(i)) {
					same = false;
					break;
				}
			}
			if (same) {
				return;
			}
		}
		super.setText(text, type);
		setSelected(true);
	}
	
}
