/*
 * Drives every screen of ExampleGameActivity in order inside one Robolectric test and prints the
 * visible text of the newest dialog after each. A local PromotionServer starts first and its
 * address goes into the launch Intent, because onCreate reads it and the offerwall request needs
 * it. The server stops only after the offerwall answer has come back. Dialogs are read through
 * ShadowDialog.getLatestDialog, so each print must follow its own show call before the next screen
 * opens.
 */
package com.daldavel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.daldavel.module.hivepromotion.Promotion;
import com.daldavel.module.hivepromotion.ResultAPI;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionReviewDialog;
import com.daldavel.module.testing.ShadowPostingWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import promotionserver.PromotionServer;

/**
 * Runs ExampleGameActivity under Robolectric, its host here, and prints what each screen shows.
 * Run it with: mvn -q -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	@Test
	public void run() throws Exception {
		JSONObject offerwall = new JSONObject().put("url", "https://promo.example/offerwall")
				.put("content_key", "offerwall").put("pid", 2).put("type_webview", "offerwall");
		PromotionServer server = new PromotionServer(new JSONObject()
				.put("com.prirotor.dungeonlink.android.google.global.normal", offerwall));
		// Whatever server.start() returns becomes the stored promotion server address, since
		// setup() runs onCreate with this Intent.
		Intent start = new Intent().putExtra("promotionServer", server.start());
		ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class, start).setup().get();

		game.showPopup();
		print("Popup", ShadowDialog.getLatestDialog());

		game.showReview(new PromotionReviewDialog.PromotionReviewDialogListener() {
			@Override
			public void onDialogShow() {
				System.out.println("Review prompt: shown");
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onReview() {
			}

			@Override
			public void onNext() {
			}
		});
		// Runs the main looper's queued tasks so anything the review dialog posted has run before
		// its text is read.
		idle();
		print("Review prompt", ShadowDialog.getLatestDialog());

		game.showBlock();
		print("Block dialog", ShadowDialog.getLatestDialog());

		game.showPromotionPage("https://promo.example/weekend");
		print("Promotion page", ShadowDialog.getLatestDialog());

		final List<String> heard = new ArrayList<>();
		game.showOfferwall(new Promotion.PromotionViewListener() {
			@Override
			public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType type) {
				heard.add(type + " " + result.code + " " + result.message);
			}
		});
		// The offerwall request runs on its own thread and posts back to the main looper. The loop
		// therefore sleeps and drains the looper until the listener has heard something, giving up
		// after 300 rounds of 10 ms, about three seconds.
		for (int i = 0; i < 300 && heard.isEmpty(); i++) {
			Thread.sleep(10);
			idle();
		}
		System.out.println("Offerwall: " + heard);
		print("Offerwall", ShadowDialog.getLatestDialog());
		server.stop();

		System.out.println("Engagement: interwork URI handed on: " + game.handEngagement("interwork://promotion/show?pid=1"));
		game.onLoggedIn();
		// Prints every log line Robolectric captured under the "ModuleManager" tag during the run.
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("ModuleManager")) {
			System.out.println("Engagement: " + log.msg);
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void print(String screen, Dialog dialog) {
		List<String> shown = new ArrayList<>();
		collect(dialog.getWindow().getDecorView(), shown);
		System.out.println(screen + (dialog.isShowing() ? " shows: " : " (not showing): ") + String.join(" | ", shown));
	}

	/**
	 * Walks the view tree depth first. A hidden view and everything under it is skipped, a WebView
	 * reports the URLs and post data its shadow recorded, a non-empty TextView gives its text, and
	 * other groups are searched child by child.
	 */
	private static void collect(View view, List<String> shown) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof WebView) {
			ShadowPostingWebView web = Shadow.extract(view);
			shown.add("web page " + web.getPostedUrls() + " POST " + web.getLastPostData());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			shown.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), shown);
			}
		}
	}
}
