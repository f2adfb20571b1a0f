/*
 * A WebView that, when inflated from layout attributes, turns on JavaScript and DOM storage.
 */
package com.ZensaRix.Deluxe.util;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WVX extends WebView {
	public WVX(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setDomStorageEnabled(true);
	}
}
