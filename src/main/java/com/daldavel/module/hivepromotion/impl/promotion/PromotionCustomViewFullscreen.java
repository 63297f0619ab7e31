/*
 * Adds nothing to PromotionView. Its constructor forwards the context, the page URL and the
 * listener that will receive the view's requests.
 */
package com.daldavel.module.hivepromotion.impl.promotion;

import android.content.Context;

/**
 * A promotion view that the game places itself. Nothing in this library creates one yet.
 */
public abstract class PromotionCustomViewFullscreen extends PromotionView {

	public PromotionCustomViewFullscreen(Context context, String url, PromotionViewRequirementListener listener) {
		super(context, url, listener);
	}
}
