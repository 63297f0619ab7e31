/*
 * Robolectric tests of a full-screen promotion page opened in a PromotionDialog, and the static
 * helpers that OfferwallAndVideoTest reuses. Page events are driven by calling the shadow
 * WebView's clients directly, and results are read from what the shadow records and from the
 * properties files in private storage. The tests cover the POST and loading indicators, the load
 * time kept under mercury_wb, the error page on error or timeout, retry through the JavaScript
 * interface, back and forward indexes that skip error pages, link routing by scheme, closing, and
 * resizing on a configuration change.
 */
package com.daldavel.module.hivepromotion.impl.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.daldavel.module.hivepromotion.Promotion;
import com.daldavel.module.hivepromotion.ResultAPI;
import com.daldavel.module.hivepromotion.base.Property;
import com.daldavel.module.hivepromotion.impl.ConfigurationImpl;
import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.ModuleEngagement;
import com.daldavel.module.manager.NetworkTimeoutProperties;
import com.daldavel.module.testing.ShadowPostingWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class PromotionViewTest {

	/**
	 * A language code is appended to this prefix: the game's language when one is set, otherwise
	 * the device's.
	 */
	static final String ERROR_PAGE = "file:///android_res/raw/hive_error_embed.html?lang=";

	private ActivityController<Activity> controller;
	private Activity activity;
	private final List<String> heard = new ArrayList<>();
	private PromotionDialog dialog;

	@Before
	public void setUp() {
		controller = Robolectric.buildActivity(Activity.class).setup();
		activity = controller.get();
		com.daldavel.module.hivepromotion.Configuration.setContext(activity);
		// ModuleData is a singleton that outlives each test, so a language set by another test is
		// cleared here.
		ModuleData.getInstance(activity).setGameLanguage(null);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View find(View root, String name) {
		Context context = root.getContext();
		// Resolves the id by name in the package of the view's context, and returns null when no
		// view with that name exists.
		return root.findViewById(context.getResources().getIdentifier(name, "id", context.getPackageName()));
	}

	static WebView webViewOf(View view) {
		return (WebView) find(view, "promotion_view_full_webview");
	}

	static ShadowPostingWebView shadowWeb(View view) {
		// Gives the ShadowPostingWebView behind the page's WebView. It records posted URLs, post
		// data, loaded URLs, clients and history.
		return Shadow.extract(webViewOf(view));
	}

	static Properties stored(Context context, String file) throws IOException {
		Properties properties = new Properties();
		// Reads the file from the app's private storage. A missing file gives an empty set, so
		// getProperty returns null.
		try (InputStream in = context.openFileInput(file)) {
			properties.load(in);
		} catch (FileNotFoundException e) {
			// nothing stored
		}
		return properties;
	}

	/** Opens a PromotionDialog on a page and gives its PromotionViewFullscreen. */
	static PromotionViewFullscreen openPage(Activity activity, Promotion.PromotionViewListener listener) {
		// These fields come back as the post body content_key=ck&pid=7&type_webview=full, followed
		// by forced=on.
		PromotionNetwork.ResponseInit.WebviewInfo info = new PromotionNetwork.ResponseInit.WebviewInfo();
		info.url = "https://promo.example/page";
		info.content_key = "ck";
		info.pid = 7;
		info.type_webview = "full";
		PromotionDialog dialog = new PromotionDialog(activity, info, "on", listener);
		dialog.show();
		// The WebView sits two levels below the PromotionViewFullscreen, so two getParent calls
		// reach the view.
		return (PromotionViewFullscreen) webViewOf(dialog.getWindow().getDecorView()).getParent().getParent();
	}

	private PromotionViewFullscreen openPage() {
		PromotionViewFullscreen view = openPage(activity, new Promotion.PromotionViewListener() {
			@Override
			public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType type) {
				heard.add(type + " " + result.isSuccess());
			}
		});
		// The static helper does not return the dialog, but it is the latest one shown.
		dialog = (PromotionDialog) ShadowDialog.getLatestDialog();
		return view;
	}

	static boolean link(PromotionView view, String url) {
		// Calls the WebViewClient directly, as the WebView would on a navigation. true means the
		// view took the URL itself, and false lets the WebView load it.
		return shadowWeb(view).getWebViewClient().shouldOverrideUrlLoading(webViewOf(view), url);
	}

	@Test
	public void pageIsPostedShowsItsLoadingBarAndRecordsItsLoadTime() throws IOException {
		PromotionViewFullscreen view = openPage();
		ShadowPostingWebView web = shadowWeb(view);
		View spinner = find(dialog.getWindow().getDecorView(), "promotion_view_spinner");
		View loadingBar = find(view, "promotion_view_full_loadingbar");

		// OPEN is reported as soon as the dialog shows, before any page event.
		assertEquals(List.of("OPEN true"), heard);
		assertEquals(List.of("https://promo.example/page"), web.getPostedUrls());
		assertEquals("content_key=ck&pid=7&type_webview=full&forced=on", web.getLastPostData());

		// On page start, both the view's loading bar and the dialog's spinner become visible.
		web.getWebViewClient().onPageStarted(webViewOf(view), "https://promo.example/page", null);
		assertEquals(View.VISIBLE, loadingBar.getVisibility());
		assertEquals(View.VISIBLE, spinner.getVisibility());
		web.getWebChromeClient().onProgressChanged(webViewOf(view), 40);
		// Progress from the chrome client is copied straight to the bar.
		assertEquals(40, ((android.widget.ProgressBar) loadingBar).getProgress());

		web.getWebViewClient().onPageFinished(webViewOf(view), "https://promo.example/page");
		assertEquals(View.GONE, loadingBar.getVisibility());
		assertEquals(View.GONE, spinner.getVisibility());
		// A finished load stores its duration, in ms, under mercury_wb in
		// network_timeout.properties.
		long recorded = Long.parseLong(stored(activity, NetworkTimeoutProperties.FILE_NAME).getProperty("mercury_wb"));
		assertTrue(recorded >= 0);

		// the timeout was disarmed by the finished load
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConfigurationImpl.getInstance().getHttpReadTimeout()));
		// A whole read timeout later, no error page has been loaded.
		assertNull(web.getLastLoadedUrl());
	}

	@Test
	public void errorOrTimeoutShowsTheErrorPageInTheGamesElseTheDevicesLanguage() throws IOException {
		ModuleData.getInstance(activity).setGameLanguage("ko");
		PromotionViewFullscreen view = openPage();
		WebViewClient client = shadowWeb(view).getWebViewClient();
		client.onPageStarted(webViewOf(view), "https://promo.example/page", null);
		// A host lookup error replaces the page with the error page in the game's language, ko.
		client.onReceivedError(webViewOf(view), WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://promo.example/page");
		assertEquals(ERROR_PAGE + "ko", shadowWeb(view).getLastLoadedUrl());
		// neither the failed load nor the error page counts as a load time
		client.onPageFinished(webViewOf(view), ERROR_PAGE + "ko");
		// The file has no mercury_wb yet, so getProperty returns null.
		assertNull(stored(activity, NetworkTimeoutProperties.FILE_NAME).getProperty("mercury_wb"));

		ModuleData.getInstance(activity).setGameLanguage(null);
		// With no game language set, the device locale is used, and setQualifiers makes it fr.
		RuntimeEnvironment.setQualifiers("fr");
		PromotionViewFullscreen stalled = openPage();
		shadowWeb(stalled).getWebViewClient().onPageStarted(webViewOf(stalled), "https://promo.example/page", null);
		// The timeout fires exactly getHttpReadTimeout ms after the start: 1 ms short, nothing is
		// loaded; at the full time, the error page is loaded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConfigurationImpl.getInstance().getHttpReadTimeout() - 1));
		assertNull(shadowWeb(stalled).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(ERROR_PAGE + "fr", shadowWeb(stalled).getLastLoadedUrl());
		// Unlike the error case, a timeout does store a load time.
		assertTrue(stored(activity, NetworkTimeoutProperties.FILE_NAME).getProperty("mercury_wb") != null);
	}

	@Test
	public void retryFromTheErrorPageGoesBackOrReloads() throws Exception {
		PromotionViewFullscreen view = openPage();
		ShadowPostingWebView web = shadowWeb(view);
		// The page exposes a JavaScript interface named Android. Its retry methods are called by
		// reflection, as the page's script would call them.
		Object android = web.getJavascriptInterface("Android");

		// nothing to go back to: the page is requested again
		android.getClass().getMethod("retry").invoke(android);
		idle();
		// The page URL has been posted a second time.
		assertEquals(2, web.getPostedUrls().size());

		// back to the page before the error page, with the timeout armed again
		web.pushEntryToHistory("https://promo.example/page");
		web.pushEntryToHistory(ERROR_PAGE + "en");
		// retry with a string, here empty, steps back over the error page to index 0 without
		// posting again.
		android.getClass().getMethod("retry", String.class).invoke(android, "");
		idle();
		assertEquals(0, webViewOf(view).copyBackForwardList().getCurrentIndex());
		assertEquals(2, web.getPostedUrls().size());
		// No finished load arrives within one read timeout, so the error page appears again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConfigurationImpl.getInstance().getHttpReadTimeout()));
		assertEquals(ERROR_PAGE + "en", web.getLastLoadedUrl());
	}

	@Test
	public void backAndForwardIndexesSkipErrorPages() {
		PromotionViewFullscreen view = openPage();
		ShadowPostingWebView web = shadowWeb(view);
		web.pushEntryToHistory("https://promo.example/a");
		web.pushEntryToHistory(ERROR_PAGE + "en");
		web.pushEntryToHistory(ERROR_PAGE + "en");
		web.pushEntryToHistory("https://promo.example/b");

		// The history is a, error, error, b, with b current. The nearest non-error page behind is
		// three steps back, so the index is -3; from a, b is 3 ahead and nothing is behind, so the
		// back index is 0.
		assertEquals(-3, view.getBackUrlIndex());
		webViewOf(view).goBackOrForward(-3);
		assertEquals(3, view.getForwardUrlIndex());
		assertEquals(0, view.getBackUrlIndex());

		PromotionViewFullscreen onlyErrorsBehind = openPage();
		shadowWeb(onlyErrorsBehind).pushEntryToHistory(ERROR_PAGE + "en");
		shadowWeb(onlyErrorsBehind).pushEntryToHistory("https://promo.example/a");
		// 0 means no non-error page behind, even though an error entry exists.
		assertEquals(0, onlyErrorsBehind.getBackUrlIndex());
	}

	@Test
	public void linksAreRoutedByTheirScheme() throws IOException {
		PromotionViewFullscreen view = openPage();
		// http and https links are left to the WebView. Market links are taken over, and the
		// dialog stays open.
		assertFalse(link(view, "https://promo.example/next"));
		assertTrue(link(view, "market://details?id=game"));
		assertTrue(dialog.isShowing());

		// The fullscreen scheme opens a second PromotionViewFullscreen in the same
		// promotion_dialog container and loads the URL after the question mark.
		assertTrue(link(view, "hivepromotion://fullscreen?https://promo.example/more"));
		PromotionViewFullscreen more = null;
		android.view.ViewGroup container = (android.view.ViewGroup) find(dialog.getWindow().getDecorView(), "promotion_dialog");
		// The new view is the PromotionViewFullscreen child that is not the first page.
		for (int i = 0; i < container.getChildCount(); i++) {
			if (container.getChildAt(i) instanceof PromotionViewFullscreen && container.getChildAt(i) != view) {
				more = (PromotionViewFullscreen) container.getChildAt(i);
			}
		}
		assertEquals("https://promo.example/more", shadowWeb(more).getLastLoadedUrl());

		// gobrowser with 0 opens the browser and keeps the view. With 1, it also removes that view
		// from its parent, while the dialog stays open.
		assertTrue(link(more, "hivepromotion://gobrowser?0|https://site.example/"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://site.example/", browser.getDataString());
		assertTrue(more.getParent() != null);
		assertTrue(link(more, "hivepromotion://gobrowser?1|https://site.example/"));
		assertNull(more.getParent());
		assertTrue(dialog.isShowing());

		// offauto with 1|7 stores 1 under promotion.offauto_7 in the Property file and closes the
		// dialog, which reports CLOSE.
		assertTrue(link(view, "hivepromotion://offauto?1|7"));
		idle();
		assertEquals("1", stored(activity, Property.FILE_NAME).getProperty("promotion.offauto_7"));
		assertFalse(dialog.isShowing());
		assertEquals(List.of("OPEN true", "CLOSE true"), heard);
	}

	@Test
	public void closeAndEngagementLinksCloseTheView() {
		PromotionViewFullscreen view = openPage();
		assertTrue(link(view, "hivepromotion://close"));
		assertFalse(dialog.isShowing());

		// While logged in, an interwork link goes to ModuleEngagement, which logs its callback
		// once under ModuleManager, and the view closes.
		ModuleEngagement.setIsLoggedIn(true);
		ShadowLog.clear();
		PromotionViewFullscreen engaging = openPage();
		assertTrue(link(engaging, "interwork://promotion/show?pid=7"));
		assertFalse(dialog.isShowing());
		assertEquals(1, ShadowLog.getLogsForTag("ModuleManager").stream()
				.filter(log -> log.msg.equals("ModuleEngagement interwork processScheme callback.")).count());

		PromotionViewFullscreen closing = openPage();
		// The layout's close button closes the dialog through shouldViewClosed.
		find(closing, "promotion_view_full_close_button").performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aConfigurationChangeResizesTheViewsThatAreShowing() {
		// A page closed before the change is kept so the test can check that only showing views
		// are resized.
		PromotionViewFullscreen closed = openPage();
		link(closed, "hivepromotion://close");
		PromotionViewFullscreen showing = openPage();
		int before = showing.getLayoutParams().width;

		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.screenWidthDp = 800;
		landscape.screenHeightDp = 400;
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The qualifiers change the display metrics Robolectric reports. The new configuration is
		// then given to the activity and to the showing view.
		RuntimeEnvironment.setQualifiers("w800dp-h400dp-land");
		controller.configurationChange(landscape);
		showing.dispatchConfigurationChanged(landscape);

		// The showing view now has the display size in pixels, as getNewRootViewSize returns it.
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, showing.getLayoutParams().width);
		assertEquals(activity.getResources().getDisplayMetrics().heightPixels, showing.getLayoutParams().height);
		assertNotEquals(before, showing.getLayoutParams().width);
		// The closed view's width, or -1 when it has no params, differs from the new width, so it
		// was not resized.
		assertNotEquals(showing.getLayoutParams().width, closed.getLayoutParams() == null ? -1 : closed.getLayoutParams().width);
	}
}
