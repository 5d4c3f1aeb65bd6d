/*
 * Holds the views of one code card and its live-preview state as plain package-visible fields,
 * with no behavior of its own.
 */
package com.fennono;

import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

class CodeCard {
	LinearLayout card;
	TextView codeTv;
	ScrollView codeVScroll;
	ImageView expandIcon;
	ImageView codeIcon;
	ImageView previewIcon;
	// Live-preview state.
	boolean previewable;
	boolean canPreview;
	WebView webView;
	boolean ready;
}
