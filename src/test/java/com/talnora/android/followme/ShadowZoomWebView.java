package com.talnora.android.followme;

import android.view.View;
import android.webkit.WebView;
import android.widget.ZoomControls;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView answers getZoomControls() with null (the WebView of recent Android versions dropped it);
 * the app's Android versions gave the zoom buttons, which Photo places under the picture.
 * Registered for all tests in robolectric.properties.
 */
@Implements(WebView.class)
public class ShadowZoomWebView extends ShadowWebView {
	@RealObject
	WebView webView;

	@Implementation
	protected View getZoomControls() {
		return new ZoomControls(webView.getContext());
	}
}
