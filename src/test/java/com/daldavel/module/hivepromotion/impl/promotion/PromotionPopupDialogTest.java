/*
 * Robolectric tests of PromotionPopupDialog, built through its Builder or from
 * HivePopupDialogParams, and of PromotionReviewDialog. Clicks and callbacks are recorded in heard,
 * and a click also records whether the dialog was still showing when its listener ran. Views are
 * found by resource name, and a null lookup shows which of the one-, two- or three-button layouts
 * was chosen. After each test the latest dialog is dismissed so that the next test starts clean.
 */
package com.daldavel.module.hivepromotion.impl.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.daldavel.module.hivepromotion.Configuration;
import com.daldavel.module.hivepromotion.helper.HivePopupDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PromotionPopupDialogTest {

	private Activity activity;
	/**
	 * Shared by the button listeners and the review callbacks. Tests compare the full list.
	 */
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Configuration.setContext(activity);
	}

	@After
	public void dismissTheLatestDialog() {
		// PromotionReviewDialog keeps "one is showing" in a static flag, cleared on dismiss
		Dialog latest = ShadowDialog.getLatestDialog();
		// getLatestDialog is null when a test showed no dialog.
		if (latest != null) {
			latest.dismiss();
		}
		// Runs posted work, such as dismiss callbacks, before the next test starts.
		idle();
	}

	private View.OnClickListener hear(final String what) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reading isShowing inside the listener shows whether the listener ran before or
				// after the dismiss.
				heard.add(what + (ShadowDialog.getLatestDialog().isShowing() ? " while showing" : " after dismiss"));
			}
		};
	}

	private View view(Dialog dialog, String name) {
		// Resolves the id by name at run time. findViewById returns null when the chosen layout
		// has no view with that name.
		return dialog.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	private String text(Dialog dialog, String name) {
		return ((TextView) view(dialog, name)).getText().toString();
	}

	private PromotionPopupDialog popup(String title, String message, String... buttons) {
		PromotionPopupDialog.Builder builder = new PromotionPopupDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		// Missing texts are passed as null but still get a listener, so the number of texts alone
		// decides the layout.
		builder.setButton1(buttons.length > 0 ? buttons[0] : null, hear("1"));
		builder.setButton2(buttons.length > 1 ? buttons[1] : null, hear("2"));
		builder.setButton3(buttons.length > 2 ? buttons[2] : null, hear("3"));
		PromotionPopupDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	private static void idle() {
		// Runs posted main-looper work, such as the dismiss that follows a click.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void popupShowsItsTextsAndAClickRunsTheListenerThenDismisses() {
		PromotionPopupDialog dialog = popup("Event", "A new event", "No", "Later", "Go");

		assertEquals("Event", text(dialog, "promotion_popup_dialog_title"));
		assertEquals("A new event", text(dialog, "promotion_popup_dialog_message"));
		assertEquals("No", text(dialog, "promotion_popup_dialog_3button_1_left"));
		assertEquals("Later", text(dialog, "promotion_popup_dialog_3button_2_center"));
		assertEquals("Go", text(dialog, "promotion_popup_dialog_3button_3_right"));

		// The listener runs while the dialog is still showing, and the dismiss comes after it.
		view(dialog, "promotion_popup_dialog_3button_3_right").performClick();
		idle();
		assertEquals(List.of("3 while showing"), heard);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void layoutFollowsTheButtonTexts() {
		// Two texts pick a layout without the right button, and the one-text dialog below has no
		// center button.
		PromotionPopupDialog two = popup("t", "m", "No", "Later");
		assertEquals("Later", text(two, "promotion_popup_dialog_3button_2_center"));
		assertNull(view(two, "promotion_popup_dialog_3button_3_right"));
		view(two, "promotion_popup_dialog_3button_2_center").performClick();
		idle();

		PromotionPopupDialog one = popup("t", "m", "OK");
		assertEquals("OK", text(one, "promotion_popup_dialog_3button_1_left"));
		assertNull(view(one, "promotion_popup_dialog_3button_2_center"));
		view(one, "promotion_popup_dialog_3button_1_left").performClick();
		idle();

		// a third text picks the three-button layout even without a second one
		PromotionPopupDialog skipped = popup("t", "m", "No", "", "Go");
		assertEquals("Go", text(skipped, "promotion_popup_dialog_3button_3_right"));
		// Only the clicked buttons are heard, each while its dialog was still showing. The skipped
		// dialog is never clicked.
		assertEquals(List.of("2 while showing", "1 while showing"), heard);
	}

	@Test
	public void emptyTitleAndMessageAreHiddenAndTheArticlesShrink() {
		// Empty title and message count as absent.
		PromotionPopupDialog dialog = popup("", "", "OK");
		float density = activity.getResources().getDisplayMetrics().density;

		assertEquals(View.GONE, view(dialog, "promotion_popup_dialog_title").getVisibility());
		assertEquals(View.GONE, view(dialog, "promotion_popup_dialog_message_scrollview").getVisibility());
		// The spacers are expected at 17 and 32 times the density, cast to int.
		assertEquals((int) (17 * density), view(dialog, "promotion_popup_dialog_article_bottom").getLayoutParams().height);
		assertEquals((int) (32 * density), view(dialog, "promotion_popup_dialog_article_top").getLayoutParams().height);
	}

	@Test
	public void touchingAButtonShowsItsPressedImageUntilReleased() {
		PromotionPopupDialog dialog = popup("t", "m", "No", "Later", "Go");
		View center = view(dialog, "promotion_popup_dialog_3button_2_center");
		View pressed = view(dialog, "promotion_popup_dialog_3touch_2_center");
		assertEquals(View.INVISIBLE, pressed.getVisibility());

		// Arguments are downTime, eventTime, action, x, y and metaState. A press on the center
		// button shows its own 3touch image only.
		center.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idle();
		assertEquals(View.VISIBLE, pressed.getVisibility());
		assertEquals(View.INVISIBLE, view(dialog, "promotion_popup_dialog_3touch_1_left").getVisibility());

		// Release hides the pressed image again.
		center.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
		idle();
		assertEquals(View.INVISIBLE, pressed.getVisibility());
	}

	@Test
	public void cancelAndDismissListenersOfTheParamsAreSet() {
		// Builds the dialog from params directly, loading the layout before setting the buttons,
		// so the params' own cancel and dismiss listeners are used.
		HivePopupDialog.HivePopupDialogParams params = new HivePopupDialog.HivePopupDialogParams(activity);
		params.title = "t";
		params.message = "m";
		params.button1Text = "OK";
		params.cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				heard.add("cancel");
			}
		};
		params.dismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				heard.add("dismiss");
			}
		};
		PromotionPopupDialog dialog = new PromotionPopupDialog(params);
		dialog.hivePopupDialogLoadLayout(params);
		dialog.hivePopupDialogButtonSetting(params);
		dialog.show();

		// Dialog.cancel runs the cancel listener and then dismisses, so the dismiss listener
		// follows.
		dialog.cancel();
		idle();
		assertEquals(List.of("cancel", "dismiss"), heard);
	}

	/* ---------------------------------------------------------------- review prompt */

	private PromotionNetwork.ResponseReview review(String ok) {
		// All labels are set; the OK label comes from the caller so a test can pass an empty one.
		PromotionNetwork.ResponseReview review = new PromotionNetwork.ResponseReview();
		review.label_title = "Enjoying it?";
		review.label_msg = "Rate us";
		review.label_no = "No";
		review.label_next = "Next";
		review.label_ok = ok;
		// The URL that OK is expected to open with ACTION_VIEW.
		review.url = "market://details?id=game";
		return review;
	}

	private PromotionReviewDialog.PromotionReviewDialogListener reviewListener() {
		// Each callback records its own name in heard.
		return new PromotionReviewDialog.PromotionReviewDialogListener() {
			@Override
			public void onDialogShow() {
				heard.add("show");
			}

			@Override
			public void onCancel() {
				heard.add("cancel");
			}

			@Override
			public void onReview() {
				heard.add("review");
			}

			@Override
			public void onNext() {
				heard.add("next");
			}
		};
	}

	private Dialog showReview(String ok) {
		// When a review dialog is already showing, show opens no new one, so the dialog is read
		// back from ShadowDialog rather than taken from this object.
		new PromotionReviewDialog(activity, review(ok), reviewListener()).show();
		idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void reviewOkOpensTheReviewUrlThenCallsOnReview() {
		Dialog dialog = showReview("Rate");
		assertEquals("Enjoying it?", text(dialog, "promotion_popup_dialog_title"));
		assertEquals("Rate us", text(dialog, "promotion_popup_dialog_message"));
		assertEquals("Rate", text(dialog, "promotion_popup_dialog_3button_3_right"));

		// OK opens the review URL, then calls onReview, then dismisses.
		view(dialog, "promotion_popup_dialog_3button_3_right").performClick();
		idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=game", started.getDataString());
		assertEquals(List.of("show", "review"), heard);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void reviewNoNextAndBackCallTheirListeners() {
		// Left is No and calls onCancel, center is Next and calls onNext, and a cancel such as
		// Back is also reported as onNext.
		view(showReview("Rate"), "promotion_popup_dialog_3button_1_left").performClick();
		idle();
		view(showReview("Rate"), "promotion_popup_dialog_3button_2_center").performClick();
		idle();
		showReview("Rate").cancel();
		idle();
		assertEquals(List.of("show", "cancel", "show", "next", "show", "next"), heard);
		// None of these paths starts an activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void reviewShowsOnceAtATimeAndFallsBackToTwoButtonsWithoutOk() {
		// With an empty OK label, the dialog falls back to two buttons, with Next in the center.
		Dialog first = showReview("");
		assertNull(view(first, "promotion_popup_dialog_3button_3_right"));
		assertEquals("Next", text(first, "promotion_popup_dialog_3button_2_center"));

		// While the first dialog is showing, a second show opens nothing: the latest dialog is
		// still the first, and onDialogShow is not called again.
		Dialog second = showReview("Rate");
		assertTrue(first == second);
		assertEquals(List.of("show"), heard);

		// Dismissing clears the one-at-a-time state, so the next show opens a new dialog and calls
		// onDialogShow.
		first.dismiss();
		idle();
		assertTrue(showReview("Rate") != first);
		assertEquals(List.of("show", "show"), heard);
	}
}
