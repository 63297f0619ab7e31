/*
 * Full-screen dialog that owns a stack of PromotionView children inside the "promotion_dialog"
 * container, with a spinner drawn above them. The first view is built in the constructor but added
 * and loaded only in show, and later views come from needToShowNewFullScreen. Each view is
 * registered with PromotionImpl while on screen and removed when it closes or the dialog stops,
 * and the stop sends CLOSE to the listener. Closing the last view dismisses the whole dialog.
 */
package com.daldavel.module.hivepromotion.impl.promotion;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.daldavel.module.hivepromotion.Configuration;
import com.daldavel.module.hivepromotion.Promotion;
import com.daldavel.module.hivepromotion.ResultAPI;
import com.daldavel.module.hivepromotion.base.Property;
import com.daldavel.module.hivepromotion.base.Resource;
import com.daldavel.module.hivepromotion.impl.ConfigurationImpl;
import com.daldavel.module.hivepromotion.impl.PromotionImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen dialog that hosts promotion views and answers what they ask for: closing a view,
 * opening a new full-screen one, hiding the spinner once a page has loaded, closing them all.
 */
public class PromotionDialog extends Dialog implements PromotionView.PromotionViewRequirementListener {

	private final Activity activity;
	private final Promotion.PromotionViewListener listener;
	private final ViewGroup container;
	private final View spinner;
	private final List<PromotionView> views = new ArrayList<>();
	private PromotionView firstView;

	public PromotionDialog(Activity activity, PromotionNetwork.ResponseInit.WebviewInfo webviewInfo, String modes, Promotion.PromotionViewListener listener) {
		super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.activity = activity;
		this.listener = listener;
		setContentView(Resource.getLayoutId(activity, "promotion_dialog"));
		container = (ViewGroup) findViewById(Resource.getViewId(activity, "promotion_dialog"));
		spinner = findViewById(Resource.getViewId(activity, "promotion_view_spinner"));
		firstView = new PromotionViewFullscreen(activity, webviewInfo, modes, this);
	}

	/**
	 * Shows the dialog and starts loading its first view.
	 */
	@Override
	public void show() {
		super.show();
		// Clearing firstView after use keeps a second show call from adding the same view again or
		// repeating OPEN.
		if (firstView != null) {
			showView(firstView);
			firstView = null;
			if (listener != null) {
				listener.onPromotionView(new ResultAPI(), Promotion.PromotionViewResultType.OPEN);
			}
		}
	}

	private void showView(PromotionView view) {
		views.add(view);
		container.addView(view);
		// Each new view brings the spinner back over everything until that view calls
		// shouldViewLoadNext to hide it.
		spinner.setVisibility(View.VISIBLE);
		spinner.bringToFront();
		PromotionImpl.getInstance().addPromotionView(view);
		view.show(ConfigurationImpl.getInstance().getHttpReadTimeout());
	}

	@Override
	protected void onStop() {
		super.onStop();
		// onStop runs on every dismiss, so views closed through shouldAllViewClosed are
		// unregistered here as well, and the listener hears CLOSE once per stop.
		for (PromotionView view : views) {
			PromotionImpl.getInstance().removePromotionView(view);
		}
		views.clear();
		if (listener != null) {
			listener.onPromotionView(new ResultAPI(), Promotion.PromotionViewResultType.CLOSE);
		}
	}

	/**
	 * Remembers that the promotion pid was switched to the given auto-show mode.
	 */
	public static void memorizeOffAutoParams(String mode, int pid) {
		Context context = Configuration.getContext();
		// Loads stored values first if nothing has loaded them, because the write below replaces
		// the whole file. A pid of 5 and mode "off" store promotion.offauto_5=off.
		if (!Property.getInstance().isLoaded()) {
			Property.getInstance().loadProperties(context);
		}
		Property.getInstance().setValue("promotion.offauto_" + pid, mode);
		Property.getInstance().writeProperties(context);
	}

	@Override
	public void onPlaybackStart() {
		// While a video plays, every web view in the dialog is paused, and onPlaybackFinish
		// resumes them whatever the result.
		for (PromotionView view : views) {
			view.getWebView().onPause();
		}
	}

	@Override
	public void onPlaybackFinish(ResultAPI result) {
		for (PromotionView view : views) {
			view.getWebView().onResume();
		}
	}

	@Override
	public void shouldViewClosed(PromotionView view) {
		views.remove(view);
		container.removeView(view);
		PromotionImpl.getInstance().removePromotionView(view);
		if (views.isEmpty()) {
			dismiss();
		}
	}

	@Override
	public void shouldViewLoadNext(PromotionView view) {
		spinner.setVisibility(View.GONE);
	}

	@Override
	public void shouldAllViewClosed() {
		dismiss();
	}

	@Override
	public void needToShowNewFullScreen(PromotionView view, String url) {
		showView(new PromotionViewFullscreen(activity, url, this));
	}
}
