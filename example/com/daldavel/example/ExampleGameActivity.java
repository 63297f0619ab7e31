/*
 * Plays the part of a game's Activity. onCreate hands the library this Activity as its context, a
 * developer id, the game language and the promotion server address taken from the starting Intent.
 * The other methods each build one screen's data by hand and show it. These settings must be in
 * place before showOfferwall, because its request reads the server address and language and its
 * dialog is built on the stored context. showPopup's second button leads into showPromotionPage,
 * so one popup can open a full promotion page, and the engagement methods only forward to
 * ModuleEngagement.
 */
package com.daldavel.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.daldavel.module.C2SModuleNetwork;
import com.daldavel.module.hivepromotion.Configuration;
import com.daldavel.module.hivepromotion.Promotion;
import com.daldavel.module.hivepromotion.impl.ConfigurationImpl;
import com.daldavel.module.hivepromotion.impl.PromotionImpl;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionDialog;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionNetwork;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionPopupDialog;
import com.daldavel.module.hivepromotion.impl.promotion.PromotionReviewDialog;
import com.daldavel.module.internal.sns.hub.C2SModuleSnsHubDialog;
import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.ModuleEngagement;

/**
 * What a game's own Activity writes to use the library: it sets what the library needs from the
 * game, then opens each screen from its public entry.
 */
public class ExampleGameActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Configuration.setContext(this);
		Configuration.setYoutubeDeveloperId("example-developer-key");
		ModuleData.getInstance(this).setGameLanguage("en");
		// A missing "promotionServer" extra leaves the address null. The offerwall request then
		// throws an IOException, which reaches the listener as a NETWORK_ERROR CLOSE.
		ConfigurationImpl.getInstance().setServerUrl(getIntent().getStringExtra("promotionServer"));
	}

	public void showPopup() {
		PromotionPopupDialog.Builder builder = new PromotionPopupDialog.Builder(this);
		builder.setTitle("Weekend event");
		builder.setMessage("Double rewards until Sunday.");
		builder.setButton1("Close", null);
		builder.setButton2("Go", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPromotionPage("https://promo.example/weekend");
			}
		});
		builder.create().show();
	}

	public void showReview(PromotionReviewDialog.PromotionReviewDialogListener listener) {
		PromotionNetwork.ResponseReview review = new PromotionNetwork.ResponseReview();
		review.label_title = "Enjoying the game?";
		review.label_msg = "Tell others what you think.";
		review.label_no = "No";
		review.label_next = "Later";
		review.label_ok = "Review";
		// The review link points at this app's own store page by joining the package name onto the
		// market scheme.
		review.url = "market://details?id=" + getPackageName();
		new PromotionReviewDialog(this, review, listener).show();
	}

	public void showBlock() {
		C2SModuleNetwork.ResponseLoginData login = new C2SModuleNetwork.ResponseLoginData();
		login.block_title = "Account suspended";
		login.block_message = "This account broke the terms of service.";
		login.block_button = "Quit";
		login.block_customerButton = "Support";
		login.block_customerLink = "https://support.example/";
		login.block_action = 1;
		new C2SModuleSnsHubDialog(this, login).show();
	}

	public void showPromotionPage(String url) {
		PromotionNetwork.ResponseInit.WebviewInfo page = new PromotionNetwork.ResponseInit.WebviewInfo();
		page.url = url;
		page.content_key = "weekend";
		page.pid = 1;
		page.type_webview = "full";
		// Mode "on" with a null listener means nothing hears this page open or close. The
		// offerwall differs: PromotionImpl opens it with mode "off" and the caller's listener.
		new PromotionDialog(this, page, "on", null).show();
	}

	public void showOfferwall(Promotion.PromotionViewListener listener) {
		PromotionImpl.getInstance().showOfferwall(listener);
	}

	public boolean handEngagement(String uri) {
		return ModuleEngagement.processHiveEngagement("game", uri);
	}

	public void onLoggedIn() {
		ModuleEngagement.setIsLoggedIn(true);
	}
}
