/*
 * Builds and shows a modal, non-cancelable popup for a block response from either a guest login or
 * a regular login. Each constructor sizes and dims the window, records the display size, then
 * builds the content. Content building first computes a font scale from the screen size and device
 * class (phone or tablet). It then picks a layout by orientation and device class and fills the
 * title, message and two buttons from the response. The left button opens a customer link in
 * another app; the right button closes the dialog, and for action 1 also finishes the host
 * activity.
 */
package com.daldavel.module.internal.sns.hub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldavel.module.C2SModuleNetwork;
import com.daldavel.module.C2SModuleNetwork.ResponseGuestloginData;
import com.daldavel.module.C2SModuleNetwork.ResponseLoginData;

import java.util.HashMap;

public class C2SModuleSnsHubDialog extends Dialog {

	/**
	 * Static, so every instance shares these fields, and each new dialog overwrites
	 * currentActivity with its own activity.
	 */
	private static Context context = null;
	private static Activity currentActivity = null;
	
	//// baseRatioValue
	public static int originBlockDialogWidthForPhone 	= 560;
	/**
	 * Reference box sizes in pixels that the usable screen width is divided by to get the font
	 * scale. They are public static and mutable, so changing them alters the text size of every
	 * dialog created afterwards.
	 */
	public static int originBlockDialogHeightForPhone 	= 440;
	public static int originBlockDialogWidthForTablet 	= 716;
	public static int originBlockDialogHeightForTablet 	= 566;

	/**
	 * Called by the right button only when the response action is 2, just before the dialog is
	 * dismissed.
	 */
	public interface OnFinishListener {
		void onFinish();
	}

	/**
	 * Guest-login variant; it passes null for the login data, so each later lookup reads only the
	 * guest fields.
	 */
	public C2SModuleSnsHubDialog(Activity activity, C2SModuleNetwork.ResponseGuestloginData recvBlockData) {
		super(activity);
		currentActivity = activity;

		// Asks for no title bar; this must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Not cancelable, so the back key and outside touches do not close it; only the right
		// button's actions 1 and 2 dismiss it.
		setCancelable(false);

		// A transparent window background lets the inflated layout draw its own box, while
		// FLAG_DIM_BEHIND with dimAmount 0.8 darkens the activity behind it.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		LayoutParams lpWindow = getWindow().getAttributes();
		lpWindow.dimAmount = 0.8f;
		getWindow().setAttributes(lpWindow);

		// The device size must be recorded before createUI, because setLayoutScale reads
		// device_width and device_height to compute the font scale.
		DisplayMetrics dm= new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		device_width= dm.widthPixels;
		device_height= dm.heightPixels;

		setContentView(createUI(activity, recvBlockData, null));
	}

	/**
	 * Login variant; it matches the guest constructor step for step but passes the response as the
	 * third createUI argument.
	 */
	public C2SModuleSnsHubDialog(Activity activity, C2SModuleNetwork.ResponseLoginData recvBlockData) {
		super(activity);
		currentActivity = activity;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		LayoutParams lpWindow = getWindow().getAttributes();
		lpWindow.dimAmount = 0.8f;
		getWindow().setAttributes(lpWindow);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		device_width = displayMetrics.widthPixels;
		device_height = displayMetrics.heightPixels;

		setContentView(createUI(activity, null, recvBlockData));
	}
	
    /**
     * Read only when the right button is touched, not while the UI is built, so a listener set
     * after construction still takes effect.
     */
    private OnFinishListener mlistener = null;
    public void setOnFinishListener(OnFinishListener listener) {
        mlistener = listener;
    }
 		
	/**
	 * Pixel size of the default display, filled in by the constructors.
	 */
	public int device_width = 0;
	public int device_height = 0;

	/**
	 * Fraction of the screen side kept as margin on each side, so twice this value is taken off
	 * before scaling. setLayoutScale reads only the two portrait values, for both orientations.
	 */
	private float marginRatioWidthPortrait			= 0.078125f;
	private float marginRatioWidthLandscape			= 0.21875f;
	private float marginRatioWidthPortrait_Tablet	= 0.265625f;
	private float marginRatioWidthLandscape_Tablet	= 0.32421875f;

	/**
	 * Divides the shorter screen side in pixels by densityDpi using integer division, so the
	 * result is truncated. For example, 1080 / 480 = 2 gives a phone, while 1600 / 320 = 5 gives a
	 * tablet; a tablet needs a short side of at least three times the dpi.
	 */
	public boolean isTablet(Activity activity) {
		Point screenSize = getScreenSize(activity);
		int portrait_width_pixel = Math.min(screenSize.x, screenSize.y);
		int dots_per_virtual_inch = activity.getResources().getDisplayMetrics().densityDpi;
		if (portrait_width_pixel / dots_per_virtual_inch > 2) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * On API 11 and 12 this returns the decor view's measured size, which is 0 until the view has
	 * been laid out; on other levels it returns the resource display metrics.
	 */
	public Point getScreenSize(Activity activity) {
		Point retVal	= new Point();
		View curView	= activity.getWindow().getDecorView();
		int screenWidth;
		int screenHeight;
				
		int widthPixels = activity.getResources().getDisplayMetrics().widthPixels;
		int heightPixels = activity.getResources().getDisplayMetrics().heightPixels;
		// API 11 and 12 take the size from the decor view
		if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 12) {
			screenWidth = curView.getWidth();
			screenHeight = curView.getHeight();
		} else {
			screenWidth = widthPixels;
			screenHeight = heightPixels;
		}		

		retVal.x = screenWidth;
		retVal.y = screenHeight;
		
		return retVal;
	}

	/**
	 * Multiplier for all text sizes; setLayoutScale sets it before getLayoutTextSize reads it.
	 */
	private float scale = 1.0f;
	
	/**
	 * Exactly one of the two response arguments is non-null, as the constructors show. If any step
	 * throws, for example a missing resource id or a null map value unboxed to a size, the stack
	 * trace is printed and an empty LinearLayout is returned, so the dialog still shows but has no
	 * content.
	 */
	private View createUI(final Activity activity, ResponseGuestloginData recvGuestBlockData, ResponseLoginData recvLoginBlockData) {
		LinearLayout popupLayoutRoot = null;
		
		try {
			// Must run before getLayoutTextSize, because the text sizes are multiplied by the
			// scale computed here.
			setLayoutScale(activity);

			final HashMap<String, Integer>	layoutNumData	=	getLayoutNumData(recvGuestBlockData, recvLoginBlockData);
			final HashMap<String, String>	layoutText		=	getLayoutText(recvGuestBlockData, recvLoginBlockData);
			HashMap<String, Integer>		layoutTextSize	=	getLayoutTextSize(activity);
			final HashMap<String, String>	layoutLink		=	getLayoutLink(recvGuestBlockData, recvLoginBlockData);
			HashMap<String, String>			layoutId		=	getLayoutId(activity);

			// Layout and view ids are looked up by name at runtime against the application
			// package, so renaming a resource breaks the lookup without a compile error.
			int baseLayoutId = activity.getApplicationContext().getResources().getIdentifier(layoutId.get("baseLayout"), "layout", activity.getApplicationContext().getPackageName());

			popupLayoutRoot = (LinearLayout)getLayoutInflater().inflate(baseLayoutId, null);

			LinearLayout popupRootLayout = (LinearLayout)popupLayoutRoot.findViewById(activity.getApplicationContext().getResources().getIdentifier(layoutId.get("rootLayout"), "id", activity.getApplicationContext().getPackageName()));
			LinearLayout.LayoutParams popupLayoutParams = (LinearLayout.LayoutParams)popupRootLayout.getLayoutParams();

			// Stretches the root to the full screen size, so the transparent area around the inner
			// box covers the whole display.
			Point screenSize = getScreenSize(activity);
			popupLayoutParams.width = screenSize.x;
			popupLayoutParams.height = screenSize.y;

			TextView tvTitle = (TextView)popupLayoutRoot.findViewById(activity.getApplicationContext().getResources().getIdentifier("popup_title_text", "id", activity.getApplicationContext().getPackageName()));
			tvTitle.setText(layoutText.get("title"));			
			// Sizes are given in raw pixels (COMPLEX_UNIT_PX), because the scaled values are
			// already in pixels.
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutTextSize.get("title"));

			TextView tvContent = (TextView)popupLayoutRoot.findViewById(activity.getApplicationContext().getResources().getIdentifier("popup_content_text", "id", activity.getApplicationContext().getPackageName()));
			tvContent.setText(layoutText.get("message"));
			tvContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutTextSize.get("message"));
		
			Button popupLeftButton = (Button)popupLayoutRoot.findViewById(activity.getApplicationContext().getResources().getIdentifier("popup_left_button", "id", activity.getApplicationContext().getPackageName()));
			popupLeftButton.setText(layoutText.get("customerBtn"));
			popupLeftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutTextSize.get("btn"));
			// Fires on ACTION_DOWN, so merely touching the button opens the link. Returning false
			// still passes the event on to the button's own handling.
			popupLeftButton.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// An ACTION_VIEW intent with the customer link lets the system choose an
						// app to open it, such as a browser; the dialog stays open.
						Intent i = new Intent(Intent.ACTION_VIEW);
						Uri u = Uri.parse(layoutLink.get("customerLink"));
						i.setData(u);
						activity.startActivity(i);
						break;
					}
					return false;
				}
			});

			Button popupRightButton = (Button)popupLayoutRoot.findViewById(activity.getApplicationContext().getResources().getIdentifier("popup_right_button", "id", activity.getApplicationContext().getPackageName()));
			popupRightButton.setText(layoutText.get("btn"));
			popupRightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutTextSize.get("btn"));
			popupRightButton.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// Action 1 dismisses the dialog and finishes the host activity. Action
							// 2 calls the listener, if one is set, then dismisses. Any other value
							// leaves the dialog open.
							switch (layoutNumData.get("action")) {
								case 1:
									dismiss();
									activity.finish();
									return false;
									
								case 2:
									if (mlistener != null)
										mlistener.onFinish();
									dismiss();
									return false;
									
								default:
									return false;
							}
					}
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			popupLayoutRoot = new LinearLayout(activity);
		}
		return popupLayoutRoot;
	}
	
	/**
	 * For locked landscape or portrait, the requested orientation picks the layout directly. For a
	 * sensor-driven or any other orientation, the current screen size decides: width less than
	 * height picks portrait, otherwise landscape, so a square screen counts as landscape.
	 */
	private HashMap<String, String> getLayoutId(Activity activity) {
		HashMap<String, String> retVal = new HashMap<>();
		switch (activity.getRequestedOrientation()) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:		/// 0
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:	/// 6
			{
				if(!isTablet(activity)){
					retVal.put("baseLayout", "@layout/hive_popup_sanctions_phone_landscape");
					retVal.put("rootLayout", "popup_sanctions_phone_landscape_root");
				}else{
					retVal.put("baseLayout", "@layout/hive_popup_sanctions_pad_landscape");
					retVal.put("rootLayout", "popup_sanctions_pad_landscape_root");
				}
			} break;

			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:		/// 1
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:	/// 7
			{			
				if(!isTablet(activity)){
					retVal.put("baseLayout", "@layout/hive_popup_sanctions_phone_portrait");
					retVal.put("rootLayout", "popup_sanctions_phone_portrait_root");
				}else{
					retVal.put("baseLayout", "@layout/hive_popup_sanctions_pad_portrait");
					retVal.put("rootLayout", "popup_sanctions_pad_portrait_root");
				}
			} break;

			case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
			default:
			{
				Point screenSize = getScreenSize(activity);
				if (screenSize.x < screenSize.y) {
					if(!isTablet(activity)){
						retVal.put("baseLayout", "@layout/hive_popup_sanctions_phone_portrait");
						retVal.put("rootLayout", "popup_sanctions_phone_portrait_root");
					}else{
						retVal.put("baseLayout", "@layout/hive_popup_sanctions_pad_portrait");
						retVal.put("rootLayout", "popup_sanctions_pad_portrait_root");
					}
				} else {
					if(!isTablet(activity)){
						retVal.put("baseLayout", "@layout/hive_popup_sanctions_phone_landscape");
						retVal.put("rootLayout", "popup_sanctions_phone_landscape_root");
					}else{
						retVal.put("baseLayout", "@layout/hive_popup_sanctions_pad_landscape");
						retVal.put("rootLayout", "popup_sanctions_pad_landscape_root");
					}
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Checks the guest data for null first, whereas the number and link helpers check the login
	 * data first; with one argument always null, both orders pick the same source. If both
	 * arguments were non-null, the map would stay empty.
	 */
	private HashMap<String, String> getLayoutText(ResponseGuestloginData recvGuestBlockData, ResponseLoginData recvLoginBlockData) {
		HashMap<String, String> retVal = new HashMap<>();
		
		if (recvGuestBlockData == null) {
			retVal.put("title", recvLoginBlockData.block_title);
			retVal.put("message", recvLoginBlockData.block_message);
			retVal.put("btn", recvLoginBlockData.block_button);
			retVal.put("customerBtn", recvLoginBlockData.block_customerButton);
		} else if (recvLoginBlockData == null) {
			retVal.put("title", recvGuestBlockData.block_title);
			retVal.put("message", recvGuestBlockData.block_message);
			retVal.put("btn", recvGuestBlockData.block_button);
			retVal.put("customerBtn", recvGuestBlockData.block_customerButton);
		}

		return retVal;
	}
		
	/**
	 * Base pixel sizes are multiplied by scale and truncated. For example, a phone with scale
	 * 1.627 gets a title size of (int)(30 * 1.627) = 48 px.
	 */
	private HashMap<String, Integer> getLayoutTextSize(Activity activity) {
		HashMap<String, Integer> retVal = new HashMap<>();

		if(isTablet(activity)) {
			retVal.put("title", (int)(36 * scale));	
			retVal.put("message", (int)(28 * scale));	
			retVal.put("btn", (int)(34 * scale));		
			retVal.put("spacing", (int)(10 * scale));
		} else {
			retVal.put("title", (int)(30 * scale));
			retVal.put("message", (int)(22 * scale));
			retVal.put("btn", (int)(28 * scale));
			retVal.put("spacing", (int)(8 * scale));
		}
		
		return retVal;
	}
	
	/**
	 * The action code that the right button's switch reads.
	 */
	private HashMap<String, Integer> getLayoutNumData(ResponseGuestloginData recvGuestBlockData, ResponseLoginData recvLoginBlockData) {
		HashMap<String, Integer> retVal = new HashMap<>();

		if (recvLoginBlockData == null)
			retVal.put("action", recvGuestBlockData.block_action);
		else if (recvGuestBlockData == null)
			retVal.put("action", recvLoginBlockData.block_action);
		
		return retVal;
	}
		
	/**
	 * Link opened by the left button through an ACTION_VIEW intent.
	 */
	private HashMap<String, String> getLayoutLink(ResponseGuestloginData recvGuestBlockData, ResponseLoginData recvLoginBlockData) {
		HashMap<String, String> retVal = new HashMap<>();

		if (recvLoginBlockData == null)
			retVal.put("customerLink", recvGuestBlockData.block_customerLink);
		else if(recvGuestBlockData == null)
			retVal.put("customerLink", recvLoginBlockData.block_customerLink);

		return retVal;
	}
	
	/**
	 * Subtracts twice the margin fraction from a screen side and divides the result by the
	 * reference box width. For example, a portrait phone 1080 px wide gives (1080 - 1080 *
	 * 0.078125 * 2) / 560 = 911.25 / 560, about 1.627.
	 */
	private void setLayoutScale(Activity activity) {
		float ratio;
		int boxWidth;
		int boxHeight;
		
		if(isTablet(activity)) {
			boxWidth = originBlockDialogWidthForTablet;
			boxHeight = originBlockDialogHeightForTablet;
		} else {
			boxWidth = originBlockDialogWidthForPhone;
			boxHeight = originBlockDialogHeightForPhone;
		}
		
		// Uses the orientation of the current configuration rather than the requested one, so it
		// can pick a different case from getLayoutId.
		if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if(isTablet(activity)){
				/// ratio = (width - (width * marginratio * 2)) / boxWidth;
				ratio = (device_width - device_width * marginRatioWidthPortrait_Tablet * 2) / boxWidth;
			}else{
				/// ratio = (width - (width * marginratio * 2)) / boxWidth;
				ratio = (device_width - device_width * marginRatioWidthPortrait * 2) / boxWidth;
			}
		} else {
			// In landscape the height is used as the side, with the portrait margin fraction and
			// the box width as divisor. A phone 1080 px high therefore gets the same scale as the
			// portrait example.
			if(isTablet(activity)) {
				/// ratio = (height - (height * marginratio * 2)) / boxWidth;
				ratio = (device_height - device_height * marginRatioWidthPortrait_Tablet * 2) / boxWidth;		
			}else{
				/// ratio = (height - (height * marginratio * 2)) / boxWidth;
				ratio = (device_height - device_height * marginRatioWidthPortrait * 2) / boxWidth;		
			}
		}
		
		// Not clamped, so a small screen can give a scale below 1 and shrink the text.
		this.scale = ratio;
	}
}
