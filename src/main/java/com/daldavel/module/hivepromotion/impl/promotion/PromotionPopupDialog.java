/*
 * Builds a promotion popup with one, two or three buttons, choosing the layout by which button
 * texts are set, then fills in the title, message and button texts and wires up the buttons.
 * Builder.create constructs the dialog, loads the layout and then sets up the buttons, in that
 * order, because the button setup looks up views in the content view the layout step installs. A
 * touch listener shows a pressed image under the touched button. A click listener runs the
 * matching listener from the params on the main thread and then dismisses the dialog.
 */
package com.daldavel.module.hivepromotion.impl.promotion;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daldavel.module.hivepromotion.Configuration;
import com.daldavel.module.hivepromotion.base.Resource;
import com.daldavel.module.hivepromotion.helper.HivePopupDialog;

/**
 * The two hooks below do the work and must run in order. hivePopupDialogLoadLayout sets the
 * content view, and hivePopupDialogButtonSetting then finds views in it.
 */
public class PromotionPopupDialog extends HivePopupDialog {

	/**
	 * Constructor
	 *
	 * @param param
     */
	public PromotionPopupDialog(@NonNull HivePopupDialogParams param) {
		// Only passes the params on; no layout is loaded until hivePopupDialogLoadLayout runs.
		super(param);
	}

	/*----------------------------------------------------------------------------------
	 * < stub function >
	 * ---------------------------------------------------------------------------------*/
	/**
	 * hivePopupDialogLoadLayout
	 *
	 * @param params
	 */
	@Override
	public void hivePopupDialogLoadLayout(@NonNull HivePopupDialogParams params) {
		// The highest non-empty button text picks the layout, and TextUtils.isEmpty treats null
		// and "" alike. For example, if only button1Text and button3Text are set, the three-button
		// layout is still chosen.
		if (!TextUtils.isEmpty(params.button3Text)) {
			setContentView(Resource.getLayoutId(params.context, "promotion_popup_3btn_dialog"));
		} else if (!TextUtils.isEmpty(params.button2Text)) {
			setContentView(Resource.getLayoutId(params.context, "promotion_popup_2btn_dialog"));
		} else {
			setContentView(Resource.getLayoutId(params.context, "promotion_popup_1btn_dialog"));
		}
    }
	/*----------------------------------------------------------------------------------
	 * </ stub function >
	 * ---------------------------------------------------------------------------------*/


	/*----------------------------------------------------------------------------------
	 * < Override function >
	 * ---------------------------------------------------------------------------------*/
    /**
     * hivePopupDialogButtonSetting
     *
     * @param params
     */
	@Override
    public void hivePopupDialogButtonSetting(@NonNull HivePopupDialogParams params) {

		// These lookups read the content view set by hivePopupDialogLoadLayout. Center and right
		// are null-checked below; left, title and message are used directly, so every layout must
		// contain them.
		final TextView title = (TextView) findViewById(Resource.getViewId(params.context, "promotion_popup_dialog_title"));
		final TextView message = (TextView) findViewById(Resource.getViewId(params.context, "promotion_popup_dialog_message"));
		final TextView tv_btnLeft = (TextView) findViewById(Resource.getViewId(params.context, "promotion_popup_dialog_3button_1_left"));
		final ImageView iv_btnLeft = (ImageView) findViewById(Resource.getViewId(params.context, "promotion_popup_dialog_3touch_1_left"));
		final TextView tv_btnCenter = (TextView) findViewById(Resource.getViewId(params.context, "promotion_popup_dialog_3button_2_center"));
		final ImageView iv_btnCenter = (ImageView) findViewById(Resource.getViewId(params.context, "promotion_popup_dialog_3touch_2_center"));
		final TextView tv_btnRight = (TextView) findViewById(Resource.getViewId(params.context, "promotion_popup_dialog_3button_3_right"));
		final ImageView iv_btnRight = (ImageView) findViewById(Resource.getViewId(params.context, "promotion_popup_dialog_3touch_3_right"));


		if (TextUtils.isEmpty(params.title)) {
			// title
			title.setVisibility(View.GONE);
		} else {
			// title
			title.setText(params.title);
			// OR-ing adds fake bold and keeps any paint flags the view already had.
			title.setPaintFlags(title.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		}


		// With no message, the scroll view is hidden and the two article images get fixed heights
		// instead.
		if (TextUtils.isEmpty(params.message)) {
			// Message가 없을 경우

			// message & scrollview
			ScrollView tv_message_scrollview = (ScrollView) findViewById(Resource.getViewId(params.context, "promotion_popup_dialog_message_scrollview"));
			tv_message_scrollview.setVisibility(View.GONE);

			// dialog_article
			final float scale = Configuration.getContext().getResources().getDisplayMetrics().density;
			// The heights are given in dp and multiplied by the screen density. At density 2.0 the
			// bottom image becomes 34 px and the top 64 px.
			ImageView iv_dialog_article_bottom = (ImageView) findViewById(Resource.getViewId(params.context, "promotion_popup_dialog_article_bottom"));
			LinearLayout.LayoutParams article_bottom = (LinearLayout.LayoutParams) iv_dialog_article_bottom.getLayoutParams();
			// The cast truncates. At density 1.5, 17 × 1.5 = 25.5 becomes 25 px.
			article_bottom.height = (int)(17 * scale);
			ImageView iv_dialog_article_top = (ImageView) findViewById(Resource.getViewId(params.context, "promotion_popup_dialog_article_top"));
			RelativeLayout.LayoutParams article_top = (RelativeLayout.LayoutParams) iv_dialog_article_top.getLayoutParams();
			article_top.height = (int)(32 * scale);

		} else { // Message가 있을 경우
			// message
			message.setText(params.message);
		}


		// The same test order as the layout choice, so each text goes to a view that layout is
		// expected to have: three texts fill left, center and right, and two fill left and center.
		if (!TextUtils.isEmpty(params.button3Text)) {
			// button text
			tv_btnLeft.setText(params.button1Text);
			// button2Text may be empty here even though button3Text is set, which leaves the
			// center button blank.
			tv_btnCenter.setText(params.button2Text);
			tv_btnRight.setText(params.button3Text);

		} else if (!TextUtils.isEmpty(params.button2Text)) {
			// button text
			tv_btnLeft.setText(params.button1Text);
			tv_btnCenter.setText(params.button2Text);

		} else {
			// button text
			tv_btnLeft.setText(params.button1Text);
		}


		// Show the pressed image of a button while it is touched.
		View.OnTouchListener touchListener = new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {

				// The image change is posted, so it runs after this event returns and the event
				// may be recycled: its action is read now. Only DOWN and UP toggle the pressed
				// image; other actions leave it as it is.
				final int action = event.getAction();
				// Touch events already arrive on the main thread, so posting only delays the image
				// change until after the current event has been dispatched.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (action == MotionEvent.ACTION_DOWN) {
							// Buttons are told apart by view id, and the first matching branch
							// wins.
							if (v.getId() == tv_btnLeft.getId()) {
								iv_btnLeft.setVisibility(View.VISIBLE);
							} else if (tv_btnCenter != null && v.getId() == tv_btnCenter.getId()) {
								iv_btnCenter.setVisibility(View.VISIBLE);
							} else if (tv_btnRight != null && v.getId() == tv_btnRight.getId()) {
								iv_btnRight.setVisibility(View.VISIBLE);
							}
						} else if (action == MotionEvent.ACTION_UP) {
							if (v.getId() == tv_btnLeft.getId()) {
								iv_btnLeft.setVisibility(View.INVISIBLE);
							} else if (tv_btnCenter != null && v.getId() == tv_btnCenter.getId()) {
								iv_btnCenter.setVisibility(View.INVISIBLE);
							} else if (tv_btnRight != null && v.getId() == tv_btnRight.getId()) {
								iv_btnRight.setVisibility(View.INVISIBLE);
							}
						}
					}
				});

				// Returning false leaves the touch to the view's own handling, so the click still
				// fires. Returning true would consume the touch and suppress onClick.
				return false;
			}
		};

		// Create the Button View OnClickListener.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Posting runs the button's listener and the dismiss after the click dispatch
				// finishes; the listener always runs before dismiss.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (v.getId() == tv_btnLeft.getId()) {
							if (params.button1Listener != null) {
								params.button1Listener.onClick(v);
							}
						} else if (tv_btnCenter != null && v.getId() == tv_btnCenter.getId()) {
							if (params.button2Listener != null) {
								params.button2Listener.onClick(v);
							}
						} else if (tv_btnRight != null && v.getId() == tv_btnRight.getId()) {
							if (params.button3Listener != null) {
								params.button3Listener.onClick(v);
							}
						}
						// Every button click closes the dialog, whether or not a listener was set
						// for it. Any dismiss listener set on the dialog fires after the button's
						// own listener.
						dismiss();
					}
				});
			}
		};

		// Set the View OnTouchListener & OnClickListener.
		tv_btnLeft.setOnTouchListener(touchListener);
		// The left button is wired unconditionally, since every layout is expected to have it.
		tv_btnLeft.setOnClickListener(clickListener);
		// Center and right may be missing from smaller layouts, so they are wired only when found.
		if (tv_btnCenter != null) {
			tv_btnCenter.setOnTouchListener(touchListener);
			tv_btnCenter.setOnClickListener(clickListener);
		}
		if (tv_btnRight != null) {
			tv_btnRight.setOnTouchListener(touchListener);
			tv_btnRight.setOnClickListener(clickListener);
		}

		// Skipping null keeps a listener already on the dialog from being replaced. Callers can
		// still set their own cancel or dismiss listener after create, and it replaces these.
		if (params.cancelListener != null) {
			setOnCancelListener(params.cancelListener);
		}
		if (params.dismissListener != null) {
			setOnDismissListener(params.dismissListener);
		}
	}
	/*----------------------------------------------------------------------------------
	 * </ Override function >
	 * ---------------------------------------------------------------------------------*/


	/*----------------------------------------------------------------------------------
	 * < class Builder extends HivePopupDialog.Builder>
	 * ---------------------------------------------------------------------------------*/
	/**
	 * Builder
	 */
	@TargetApi(24)
	public static class Builder extends HivePopupDialog.Builder {

		/**
		 * Builder
		 *
		 * @param context
		 */
		public Builder(Context context) {
			// The button and text setters inherited from the base Builder fill
			// hivePopupDialogParams, which create passes to the dialog.
			super(context);
		}

		/**
		 * create
		 */
		@Override
		public PromotionPopupDialog create() {

			// create the popup.
			PromotionPopupDialog popupDialog = new PromotionPopupDialog(hivePopupDialogParams);

			// Load Layout
			popupDialog.hivePopupDialogLoadLayout(hivePopupDialogParams);

			// Button Setting
			popupDialog.hivePopupDialogButtonSetting(hivePopupDialogParams);

			// The returned dialog already has its layout, texts and listeners but is not shown;
			// the caller decides when to call show.
			return popupDialog;
		}
	}
	/*----------------------------------------------------------------------------------
	 * </ class Builder extends HivePopupDialog.Builder>
	 * ---------------------------------------------------------------------------------*/
}
