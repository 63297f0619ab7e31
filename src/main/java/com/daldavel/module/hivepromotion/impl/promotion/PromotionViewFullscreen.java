/*
 * Builds a full-screen promotion page from its own inflated layout and passes the page URL, plus
 * an optional form-encoded body, to showWebView with FillType.FULLSCREEN. It supplies the
 * PromotionView hooks: the WebView to use, the current size, and a new size that always equals the
 * display in pixels, which applyNewRootViewSize sets as exact layout params. Closing goes through
 * the requirement listener, which receives mRoot.
 */
package com.daldavel.module.hivepromotion.impl.promotion;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.daldavel.module.hivepromotion.base.Resource;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * A promotion page over the whole screen (layout promotion_view_full), with a loading bar and a
 * close button. Its params, when it has them, are POSTed as a form with the page's URL.
 */
public class PromotionViewFullscreen extends PromotionView {

	public PromotionViewFullscreen(Context context, PromotionNetwork.ResponseInit.WebviewInfo webviewInfo, String modes, PromotionViewRequirementListener listener) {
		super(context, webviewInfo, modes, listener);
	}

	public PromotionViewFullscreen(Context context, String url, PromotionViewRequirementListener listener) {
		super(context, url, listener);
	}

	@Override
	void onCreateView(String url, JSONObject params) {
		// mRoot has to be set before the close listener can run, because the click passes mRoot to
		// shouldViewClosed.
		mRoot = this;
		// With attachToRoot true, the layout's views become children of this view, so the
		// findViewById calls below can reach them. Ids are resolved by name at run time through
		// Resource.
		LayoutInflater.from(mContext).inflate(Resource.getLayoutId(mContext, "promotion_view_full"), this, true);
		promotion_view_full_loadingbar = (ProgressBar) findViewById(Resource.getViewId(mContext, "promotion_view_full_loadingbar"));
		findViewById(Resource.getViewId(mContext, "promotion_view_full_close_button")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mRequirementListener.shouldViewClosed(mRoot);
			}
		});

		// Stays null when there are no params, so showWebView gets no body. Otherwise each key is
		// encoded with optString in keys() order; for example, content_key "ck" and pid 7 become
		// content_key=ck&pid=7, with the values escaped by Uri.Builder.
		String postdata = null;
		if (params != null) {
			Uri.Builder form = new Uri.Builder();
			for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
				String key = keys.next();
				form.appendQueryParameter(key, params.optString(key));
			}
			postdata = form.build().getEncodedQuery();
		}
		showWebView(FillType.FULLSCREEN, url, postdata);
	}

	@Override
	WebView onCreateWebView(WebView webView) {
		// Prefers a WebView passed in. Otherwise it takes the layout's
		// promotion_view_full_webview, which findViewById can only return after onCreateView has
		// inflated it.
		return webView != null ? webView : (WebView) findViewById(Resource.getViewId(mContext, "promotion_view_full_webview"));
	}

	@Override
	Point getRootViewSize() {
		// Gives the measured size, which is 0 by 0 until the view has been laid out.
		return new Point(getWidth(), getHeight());
	}

	/**
	 * A full-screen view takes the whole display, whatever its size was.
	 */
	@Override
	Point getNewRootViewSize(Point point) {
		// The point passed in is ignored. The display metrics are in pixels and follow the current
		// configuration.
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	@Override
	void applyNewRootViewSize(Point point) {
		// Replaces any earlier layout params with exact pixel sizes, so the view no longer follows
		// its parent's size.
		setLayoutParams(new FrameLayout.LayoutParams(point.x, point.y));
	}
}
