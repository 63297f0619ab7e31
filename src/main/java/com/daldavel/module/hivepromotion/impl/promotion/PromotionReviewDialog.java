package com.daldavel.module.hivepromotion.impl.promotion;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

/**
 * Three-button review prompt. "No" calls onCancel, "next" calls onNext, and "ok" opens the review
 * URL and then calls onReview.
 */
public class PromotionReviewDialog {

	private final PromotionPopupDialog reviewDialog;
	/**
	 * Static, so it is shared by every instance: while one review dialog is showing, show() on any
	 * other is ignored until a dismiss, or a show that fails, clears it.
	 */
	private static boolean bShowing = false;

	/**
	 * PromotionReviewDialog
	 *
	 * @param context
	 * @param responseApiReview
	 * @param listener
	 */
	public PromotionReviewDialog(final Context context, final PromotionNetwork.ResponseReview responseApiReview, final PromotionReviewDialogListener listener) {
		PromotionPopupDialog.Builder builder = new PromotionPopupDialog.Builder(context);

		builder.setTitle(responseApiReview.label_title);	// title
		builder.setMessage(responseApiReview.label_msg);	// message
		builder.setButton1(responseApiReview.label_no, new View.OnClickListener() {		// button 1
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onCancel();
				}
			}
		});
		builder.setButton2(responseApiReview.label_next, new View.OnClickListener() {	// button 2
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onNext();
				}
			}
		});
		// Set as button 3. If label_ok is empty the popup falls back to a layout without this
		// button.
		builder.setButton3(responseApiReview.label_ok, new View.OnClickListener() {		// button 3
			@Override
			public void onClick(View v) {
				// open the review url
				if (!TextUtils.isEmpty(responseApiReview.url)) {
					final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(responseApiReview.url));
					// NEW_TASK lets the start work when context is not an Activity.
					marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// If the start fails, for example when nothing handles the URL, onReview is
					// still called below.
					try {
						context.startActivity(marketIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Listener
				if (listener != null) {
					listener.onReview();
				}
			}
		});

		reviewDialog = builder.create();
		reviewDialog.setCancelable(true);
		// This replaces any cancel listener set through the builder. Back counts as "next", not as
		// "no".
		reviewDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null) {
					listener.onNext();	// app's backbutton
				}
			}
		});
		// This replaces any dismiss listener from the builder. It also runs after every button
		// click, since each click dismisses.
		reviewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				bShowing = false;
			}
		});
		// Listener
		reviewDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				if (listener != null) {
					listener.onDialogShow();
				}
			}
		});
	}

	/**
	 * show
	 */
	public void show() {
		if(!bShowing) {
			// The flag is set before posting, so repeated calls made before the post runs do not
			// queue a second show.
			bShowing = true;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// A window that can't be added (its activity is gone) never dismisses, so the
					// flag is cleared here.
					try {
						reviewDialog.show();
					} catch (WindowManager.BadTokenException e) {
						bShowing = false;
					}
				}
			});
		}
	}

	public interface PromotionReviewDialogListener {
		void onDialogShow();
		void onCancel();
		void onReview();
		void onNext();
	}
}
