/*
 * Singleton that starts the offerwall and keeps the list of promotion views currently on screen.
 * showOfferwall fetches the page on a new thread, then switches back to the main looper to build
 * the dialog or to report failure there. PromotionDialog adds and removes its views here, and
 * resizePromotionView walks that list. The list methods share the instance lock.
 */
package com.daldavel.module.hivepromotion.impl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.daldavel.module.hivepromotion.Configuration;
import com.daldavel.module.hivepromotion.Promotion;
import com.daldavel.module.hivepromotion.ResultAPI;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionDialog;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionNetwork;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionView;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The promotion module's work: the offerwall, and the promotion views that are showing.
 */
public class PromotionImpl {

	private static final PromotionImpl instance = new PromotionImpl();

	private final List<PromotionView> showingViews = new ArrayList<>();

	public static PromotionImpl getInstance() {
		return instance;
	}

	/**
	 * Gets the offerwall's web view info from the promotion server, off the main thread, and shows
	 * it in a PromotionDialog. A network error or a bad answer reaches the listener as a failed
	 * ResultAPI.
	 */
	public void showOfferwall(final Promotion.PromotionViewListener listener) {
		// The stored context is cast to an Activity, so Configuration.setContext must have been
		// given one before this call.
		final Activity activity = (Activity) Configuration.getContext();
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				ResultAPI failure;
				try {
					final PromotionNetwork.ResponseInit.WebviewInfo webviewInfo = PromotionNetwork.requestOfferwall(activity);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							new PromotionDialog(activity, webviewInfo, "off", listener).show();
						}
					});
					// Returning here skips the failure report. The listener therefore hears either
					// the dialog's OPEN and CLOSE or one failed CLOSE, never both.
					return;
				} catch (IOException e) {
					failure = new ResultAPI(ResultAPI.Code.NETWORK_ERROR, e.toString());
				} catch (JSONException e) {
					failure = new ResultAPI(ResultAPI.Code.RESPONSE_FAIL, e.toString());
				}
				final ResultAPI result = failure;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onPromotionView(result, Promotion.PromotionViewResultType.CLOSE);
					}
				});
			}
		}).start();
	}

	public synchronized void addPromotionView(PromotionView view) {
		showingViews.add(view);
	}

	public synchronized void removePromotionView(PromotionView view) {
		showingViews.remove(view);
	}

	/**
	 * Resizes each promotion view that is showing, as after a configuration change.
	 */
	public synchronized void resizePromotionView() {
		// Holding the lock while iterating keeps add and remove calls from other threads from
		// changing the list mid-loop.
		for (PromotionView view : showingViews) {
			view.resizeRootView();
		}
	}
}
