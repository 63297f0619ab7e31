/*
 * Robolectric tests that show C2SModuleSnsHubDialog over a plain Activity, built from the block
 * fields of a login or guest-login response, then find its views by id name and tap them. They
 * check the texts and their screen-scaled sizes, the support link on the left button, what the
 * right button does for each block_action, and which layout each screen size and orientation
 * picks. Unless a test changes it, the screen is a 360x640 dp xhdpi phone.
 */
package com.daldavel.module.internal.sns.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.daldavel.module.C2SModuleNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class C2SModuleSnsHubDialogTest {

	/**
	 * Resolves the id from its name at run time in the application's package, then searches the
	 * dialog's view tree.
	 */
	private static View find(C2SModuleSnsHubDialog dialog, String name) {
		return dialog.findViewById(RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName()));
	}

	/**
	 * A single ACTION_DOWN at (1, 1) with no ACTION_UP is enough for these buttons. Idling the
	 * main looper afterwards runs whatever the tap posted, such as a dismiss or an activity start,
	 * before the test asserts.
	 */
	private static void touch(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each call builds a new, fully set-up Activity, so a case that finishes its activity leaves
	 * the others alone.
	 */
	private static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Guest block data with fixed texts; only block_action varies, and the tests use it to choose
	 * what the right button does.
	 */
	private static C2SModuleNetwork.ResponseGuestloginData guest(int action) {
		C2SModuleNetwork.ResponseGuestloginData data = new C2SModuleNetwork.ResponseGuestloginData();
		data.block_title = "Guest blocked";
		data.block_message = "Guest message";
		data.block_button = "Quit";
		data.block_customerButton = "Help";
		data.block_customerLink = "https://support.example/guest";
		data.block_action = action;
		return data;
	}

	@Test
	public void blockDialogShowsTheLoginResponseScaledAndOpensTheSupportLink() {
		Activity activity = activity();
		C2SModuleNetwork.ResponseLoginData data = new C2SModuleNetwork.ResponseLoginData();
		data.block_title = "Account blocked";
		data.block_message = "Your account is suspended.";
		data.block_button = "Close";
		data.block_customerButton = "Support";
		data.block_customerLink = "https://support.example/block";
		data.block_action = 3;
		C2SModuleSnsHubDialog dialog = new C2SModuleSnsHubDialog(activity, data);
		dialog.show();

		// 720 px wide phone in portrait: scale (720 - 720 * 0.078125 * 2) / 560, about 1.085
		TextView title = (TextView) find(dialog, "popup_title_text");
		TextView message = (TextView) find(dialog, "popup_content_text");
		TextView left = (TextView) find(dialog, "popup_left_button");
		TextView right = (TextView) find(dialog, "popup_right_button");
		assertEquals("Account blocked", title.getText().toString());
		assertEquals("Your account is suspended.", message.getText().toString());
		assertEquals("Support", left.getText().toString());
		assertEquals("Close", right.getText().toString());
		// Zero tolerance: a change to the scale formula or to the layout's base sizes must update
		// these three numbers.
		assertEquals(32f, title.getTextSize(), 0f);
		assertEquals(23f, message.getTextSize(), 0f);
		assertEquals(30f, right.getTextSize(), 0f);

		touch(left);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://support.example/block", started.getDataString());
		assertTrue(dialog.isShowing());

		// another action code leaves the dialog open
		touch(right);
		assertTrue(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void rightButtonFinishesTheActivityOrTellsTheListener() {
		// block_action 1 closes the dialog and finishes the host activity; 2 closes it and calls
		// the finish listener instead, and the activity keeps running.
		Activity first = activity();
		C2SModuleSnsHubDialog finishing = new C2SModuleSnsHubDialog(first, guest(1));
		finishing.show();
		assertEquals("Guest blocked", ((TextView) find(finishing, "popup_title_text")).getText().toString());
		touch(find(finishing, "popup_right_button"));
		assertFalse(finishing.isShowing());
		assertTrue(first.isFinishing());

		Activity second = activity();
		final List<String> heard = new ArrayList<>();
		C2SModuleSnsHubDialog telling = new C2SModuleSnsHubDialog(second, guest(2));
		telling.setOnFinishListener(new C2SModuleSnsHubDialog.OnFinishListener() {
			@Override
			public void onFinish() {
				heard.add("finish");
			}
		});
		telling.show();
		touch(find(telling, "popup_right_button"));
		assertEquals(List.of("finish"), heard);
		assertFalse(telling.isShowing());
		assertFalse(second.isFinishing());
	}

	@Test
	public void phonesAndTabletsGetTheirLayoutInEachOrientation() {
		// Each pair is the screen qualifiers and a root view id that the chosen layout must
		// contain. A 360 dp short side gives a phone layout and an 800 dp one a pad layout, while
		// the longer side sets the orientation.
		String[][] cases = {
				{ "w360dp-h640dp-port", "popup_sanctions_phone_portrait_root" },
				{ "w640dp-h360dp-land", "popup_sanctions_phone_landscape_root" },
				{ "w800dp-h1280dp-port", "popup_sanctions_pad_portrait_root" },
				{ "w1280dp-h800dp-land", "popup_sanctions_pad_landscape_root" },
		};
		for (String[] c : cases) {
			// The qualifiers are set before the activity is built inside the loop, so each new
			// activity and dialog inflate under that configuration.
			RuntimeEnvironment.setQualifiers(c[0]);
			C2SModuleSnsHubDialog dialog = new C2SModuleSnsHubDialog(activity(), guest(1));
			assertNotNull(c[0], find(dialog, c[1]));
			assertNotNull(c[0], find(dialog, "popup_right_button"));
		}

		// a requested orientation wins over the screen's shape
		Activity activity = activity();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		C2SModuleSnsHubDialog dialog = new C2SModuleSnsHubDialog(activity, guest(1));
		assertNotNull(find(dialog, "popup_sanctions_pad_portrait_root"));
		assertNull(find(dialog, "popup_sanctions_pad_landscape_root"));
	}
}
