/*
 * postUrl loads nothing here. Tests read back the posted URLs in call order and the last body
 * through the two getters, and back/forward checks use the copied history.
 */
package com.daldavel.module.testing;

import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's WebView, plus what a web view does that it leaves out: postUrl is recorded as a
 * load, and canGoBackOrForward answers from the history.
 */
@Implements(WebView.class)
public class ShadowPostingWebView extends ShadowWebView {

	private final List<String> postedUrls = new ArrayList<>();
	/**
	 * Each post overwrites this, so only the latest body is kept.
	 */
	private byte[] lastPostData = null;

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		postedUrls.add(url);
		lastPostData = postData;
	}

	@Implementation
	protected boolean canGoBackOrForward(int steps) {
		WebBackForwardList list = copyBackForwardList();
		// Example: at index 2 of 3 entries, steps -2 reaches 0 and is allowed, while steps 1
		// reaches 3, past the end, so the answer is false.
		int target = list.getCurrentIndex() + steps;
		return target >= 0 && target < list.getSize();
	}

	public List<String> getPostedUrls() {
		return postedUrls;
	}

	public String getLastPostData() {
		// Decoded with the platform default charset; null before any post.
		return lastPostData == null ? null : new String(lastPostData);
	}
}
