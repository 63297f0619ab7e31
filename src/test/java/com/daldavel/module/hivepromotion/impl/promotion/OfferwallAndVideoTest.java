/*
 * Robolectric tests of the offerwall and video links of a promotion page. setUp points the
 * configuration at a local PromotionServer that has one offerwall entry keyed by this app's
 * package name. The listener records each call as "TYPE CODE", and awaitAnswer drains the main
 * looper until that answer or a new dialog arrives. The videoplay helper follows a link and
 * returns the intent it starts. The tests then build PromotionVideoActivity from that intent and
 * advance main-looper time to check the close button, the finish and the result.
 */
package com.daldavel.module.hivepromotion.impl.promotion;

import static com.daldavel.module.hivepromotion.impl.promotion.PromotionViewTest.find;
import static com.daldavel.module.hivepromotion.impl.promotion.PromotionViewTest.idle;
import static com.daldavel.module.hivepromotion.impl.promotion.PromotionViewTest.link;
import static com.daldavel.module.hivepromotion.impl.promotion.PromotionViewTest.shadowWeb;
import static com.daldavel.module.hivepromotion.impl.promotion.PromotionViewTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.daldavel.module.hivepromotion.Configuration;
import com.daldavel.module.hivepromotion.Promotion;
import com.daldavel.module.hivepromotion.ResultAPI;
import com.daldavel.module.hivepromotion.base.Property;
import com.daldavel.module.hivepromotion.impl.ConfigurationImpl;
import com.daldavel.module.hivepromotion.impl.PromotionImpl;
import com.daldavel.module.manager.ModuleData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import promotionserver.PromotionServer;

@RunWith(RobolectricTestRunner.class)
public class OfferwallAndVideoTest {

	private Activity activity;
	private PromotionServer server;
	/**
	 * Each listener call adds its type and result code, for example "OPEN SUCCESS". Tests compare
	 * the whole list, so both order and count matter.
	 */
	private final List<String> heard = new ArrayList<>();
	private final Promotion.PromotionViewListener listener = new Promotion.PromotionViewListener() {
		@Override
		public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType type) {
			heard.add(type + " " + result.code);
		}
	};

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The context must be set before anything else reads the configuration.
		Configuration.setContext(activity);
		Configuration.setYoutubeDeveloperId("developer-key");
		// The game language "ja" is what later shows up as lang=ja on the offerwall URL.
		ModuleData.getInstance(activity).setGameLanguage("ja");
		JSONObject offerwall = new JSONObject().put("url", "https://promo.example/offerwall")
				.put("content_key", "ow").put("pid", 11).put("type_webview", "offerwall");
		// The server answers only for this package name. The listener test uses a server keyed by
		// another name to get RESPONSE_FAIL.
		server = new PromotionServer(new JSONObject().put(activity.getPackageName(), offerwall));
		// start gives the URL the module will call.
		ConfigurationImpl.getInstance().setServerUrl(server.start());
	}

	@After
	public void tearDown() {
		// Stops the server from setUp. The listener test stops its own second server.
		server.stop();
	}

	/** Runs the main looper until the offerwall's answer has come back, or two seconds have passed. */
	private void awaitAnswer(Dialog before) throws InterruptedException {
		// The loop ends at the first of three events: the listener has heard something, a dialog
		// other than before has become the latest, or 200 rounds of a 10 ms sleep plus an idle
		// pass have run. Passing null waits for any dialog; passing the latest dialog waits for a
		// newer one or a listener call.
		for (int i = 0; i < 200 && heard.isEmpty() && ShadowDialog.getLatestDialog() == before; i++) {
			Thread.sleep(10);
			idle();
		}
	}

	private PromotionViewFullscreen openPage() {
		// Opens the page with no listener, so these checks rely on dialogs, posted data and
		// started intents.
		return PromotionViewTest.openPage(activity, null);
	}

	@Test
	public void offerwallLinkOpensTheServersOfferwall() throws Exception {
		PromotionViewFullscreen page = openPage();
		Dialog pageDialog = ShadowDialog.getLatestDialog();
		// true means the view took the link itself. The page's dialog is expected to close at
		// once, before the offerwall answer arrives.
		assertTrue(link(page, "hivepromotion://showOfferwall"));
		assertFalse(pageDialog.isShowing());

		// Waits until a dialog other than pageDialog is the latest one.
		awaitAnswer(pageDialog);
		Dialog offerwall = ShadowDialog.getLatestDialog();
		assertTrue(offerwall instanceof PromotionDialog);
		assertTrue(offerwall.isShowing());
		View view = offerwall.getWindow().getDecorView();
		// The server's URL gets lang=ja from the game language. Its fields become the post body,
		// with forced=off at the end.
		assertEquals(List.of("https://promo.example/offerwall?lang=ja"), shadowWeb(view).getPostedUrls());
		assertEquals("content_key=ow&pid=11&type_webview=offerwall&forced=off", shadowWeb(view).getLastPostData());
	}

	@Test
	public void offerwallListenerHearsItOpenAndCloseOrFail() throws Exception {
		// Through PromotionImpl, the listener hears OPEN when the offerwall shows.
		PromotionImpl.getInstance().showOfferwall(listener);
		awaitAnswer(null);
		assertEquals(List.of("OPEN SUCCESS"), heard);
		// The click acts at once: CLOSE is heard without an idle pass.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "promotion_view_full_close_button").performClick();
		assertEquals(List.of("OPEN SUCCESS", "CLOSE SUCCESS"), heard);

		heard.clear();
		ModuleData.getInstance(activity).setGameLanguage(null);
		// This server has an entry only for other.app, so the request for this package reaches the
		// listener as a single CLOSE RESPONSE_FAIL, with no OPEN before it.
		PromotionServer otherApp = new PromotionServer(new JSONObject().put("other.app", new JSONObject()));
		ConfigurationImpl.getInstance().setServerUrl(otherApp.start());
		PromotionImpl.getInstance().showOfferwall(listener);
		// No new dialog appears here, so the wait ends on the listener call.
		awaitAnswer(ShadowDialog.getLatestDialog());
		assertEquals(List.of("CLOSE RESPONSE_FAIL"), heard);

		heard.clear();
		// After this, the configured URL points at a stopped server, so the request ends as CLOSE
		// NETWORK_ERROR.
		otherApp.stop();
		PromotionImpl.getInstance().showOfferwall(listener);
		awaitAnswer(ShadowDialog.getLatestDialog());
		assertEquals(List.of("CLOSE NETWORK_ERROR"), heard);
	}

	/**
	 * Opens a fresh page and follows a videoplay link built from the given |-separated fields. It
	 * returns the intent started for a result, which must carry request code 1000000.
	 */
	private Intent videoplay(String query) {
		PromotionViewFullscreen page = openPage();
		assertTrue(link(page, "hivepromotion://videoplay?" + query));
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1000000, started.requestCode);
		return started.intent;
	}

	@Test
	public void videoplayLinkPlaysTheVideoAndReturnsItsPid() throws Exception {
		// The video activity is expected to copy this system UI flag, which the check after setup
		// confirms.
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		PromotionViewFullscreen page = openPage();
		// Time taken before the link, used as a lower bound for the stored start time.
		long before = System.currentTimeMillis();
		assertTrue(link(page, "hivepromotion://videoplay?7|5|0|https://www.youtube.com/watch?v=abc123"));
		// Following the link pauses the page's WebView. It is resumed only when the video activity
		// finishes on its own.
		assertTrue(shadowWeb(page).wasOnPauseCalled());
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(PromotionVideoActivity.class.getName(), intent.getComponent().getClassName());
		// The v value of a watch URL becomes videoId, and the developer id is copied from
		// Configuration.
		assertEquals("abc123", intent.getStringExtra("videoId"));
		assertEquals("developer-key", intent.getStringExtra("developerId"));
		// The pid from the first field and a start time are written to the Property file when the
		// link is followed.
		assertEquals("7", stored(activity, Property.FILE_NAME).getProperty("promotion.video_promotion_pid"));
		assertTrue(Long.parseLong(stored(activity, Property.FILE_NAME).getProperty("promotion.video_promotion_start_at")) >= before);

		// Builds the video activity from the started intent, as the system would.
		PromotionVideoActivity video = Robolectric.buildActivity(PromotionVideoActivity.class, intent).setup().get();
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, video.getWindow().getDecorView().getSystemUiVisibility());
		View close = find(video.getWindow().getDecorView(), "iv_close_button");
		assertEquals(View.GONE, close.getVisibility());
		// For this link, the close button stays GONE until five seconds of looper time have
		// passed. The activity keeps running and the page stays paused.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.VISIBLE, close.getVisibility());
		assertFalse(video.isFinishing());
		assertFalse(shadowWeb(page).wasOnResumeCalled());

		// A further minute of looper time makes the activity finish by itself with RESULT_OK and
		// the pid, and the page's WebView is resumed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(video.isFinishing());
		assertTrue(shadowWeb(page).wasOnResumeCalled());
		assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
		assertEquals("7", shadowOf(video).getResultIntent().getStringExtra("pid"));
	}

	@Test
	public void videoIdsAreTakenFromWatchOrShortLinksOnly() {
		// A short link takes its path as the id. An embed URL gives no id, and neither does a
		// watch URL over plain http.
		assertEquals("xyz", videoplay("8|0|0|https://youtu.be/xyz").getStringExtra("videoId"));
		assertNull(videoplay("8|0|0|https://www.youtube.com/embed/xyz").getStringExtra("videoId"));
		Intent noId = videoplay("9|0|0|http://www.youtube.com/watch?v=abc");
		assertNull(noId.getStringExtra("videoId"));

		// Without a videoId, the activity finishes during setup with RESULT_CANCELED but still
		// returns the pid.
		PromotionVideoActivity video = Robolectric.buildActivity(PromotionVideoActivity.class, noId).setup().get();
		assertTrue(video.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(video).getResultCode());
		assertEquals("9", shadowOf(video).getResultIntent().getStringExtra("pid"));
	}

	@Test
	public void videoClosesWhenHiddenOrClosedByTheUser() {
		// This link makes the activity finish by itself after ten seconds, with RESULT_OK.
		Intent hiding = videoplay("5|0|10|https://youtu.be/abc");
		PromotionVideoActivity hidden = Robolectric.buildActivity(PromotionVideoActivity.class, hiding).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(hidden.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(hidden).getResultCode());

		Intent closing = videoplay("6|0|0|https://youtu.be/abc");
		PromotionVideoActivity closed = Robolectric.buildActivity(PromotionVideoActivity.class, closing).setup().get();
		// The close button can be clicked straight after setup here. It cancels, and the result
		// still carries the pid.
		find(closed.getWindow().getDecorView(), "iv_close_button").performClick();
		assertTrue(closed.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
		assertEquals("6", shadowOf(closed).getResultIntent().getStringExtra("pid"));

		Intent back = videoplay("3|0|0|https://youtu.be/abc");
		PromotionVideoActivity backed = Robolectric.buildActivity(PromotionVideoActivity.class, back).setup().get();
		// Back returns the pid the same way close does; the result code is not checked here.
		backed.onBackPressed();
		assertTrue(backed.isFinishing());
		assertEquals("3", shadowOf(backed).getResultIntent().getStringExtra("pid"));

		// Without a developer id, the activity finishes during setup as cancelled, but it still
		// sets a result intent.
		Configuration.setYoutubeDeveloperId(null);
		Intent keyless = videoplay("4|0|0|https://youtu.be/abc");
		PromotionVideoActivity failed = Robolectric.buildActivity(PromotionVideoActivity.class, keyless).setup().get();
		assertTrue(failed.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
		assertNotNull(shadowOf(failed).getResultIntent());
	}
}
