/*
 * A WebView that calls its ScrollCallback at most once, the first time a scroll brings the bottom
 * of the content into view.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public final class ObservableWebView extends WebView {

	private ScrollCallback scrollCallback;
	private boolean didReachBottom = false;

	public interface ScrollCallback
	{
		void onBottomReached();
	}
	
	public ObservableWebView(Context context) {
		super(context);
	}

	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}	

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {

		// Content height is in CSS pixels and is scaled to view pixels; for example, content 1000
		// at scale 2.0 in a 600 px view reaches the bottom at scrollY 1400.
		int webViewContent = (int) Math.floor(getContentHeight() * getScale());
		int webViewCurHeight = getMeasuredHeight();

		if (getScrollY() + webViewCurHeight >= webViewContent) {

			setDidReachBottom(true);
		}

		super.onScrollChanged(l, t, oldl, oldt);
	}

	private void setDidReachBottom(boolean didReachBottom) {

		// The callback fires only on the first arrival; the flag is never cleared, so later
		// arrivals, or a callback set after the first one, stay silent.
		if (!this.didReachBottom && scrollCallback != null)
			scrollCallback.onBottomReached();

		this.didReachBottom = didReachBottom;
	}

	public void setScrollCallback(ScrollCallback callback) {
		scrollCallback = callback;
	}
}
