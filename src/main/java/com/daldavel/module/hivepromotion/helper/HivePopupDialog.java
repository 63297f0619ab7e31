/*
 * Base class for title-less, transparent-window popups driven by a HivePopupDialogParams bag. The
 * Builder fills that bag through chained setters, and a subclass's create turns it into a dialog.
 * The subclass lays out its content and wires buttons through the two abstract hooks, which this
 * class never calls itself. The params keep up to three button texts with their click listeners,
 * plus cancel and dismiss listeners.
 */
package com.daldavel.module.hivepromotion.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;

/**
 * A popup made from HivePopupDialogParams. A subclass loads its layout and sets up its buttons;
 * its Builder collects the params and creates it.
 */
public abstract class HivePopupDialog extends Dialog {

	public HivePopupDialog(@NonNull HivePopupDialogParams params) {
		super(params.context);
		// requestWindowFeature has to run before any content view is set, so it sits in the
		// constructor ahead of the subclass's layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background lets the popup's own layout draw its shape without the
		// default dialog frame behind it.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public abstract void hivePopupDialogLoadLayout(@NonNull HivePopupDialogParams params);

	public abstract void hivePopupDialogButtonSetting(@NonNull HivePopupDialogParams params);

	/**
	 * What a popup shows and does.
	 */
	public static class HivePopupDialogParams {
		public Context context;
		public String title;
		public String message;
		public String button1Text;
		public String button2Text;
		public String button3Text;
		public View.OnClickListener button1Listener;
		public View.OnClickListener button2Listener;
		public View.OnClickListener button3Listener;
		public DialogInterface.OnCancelListener cancelListener;
		public DialogInterface.OnDismissListener dismissListener;

		public HivePopupDialogParams(Context context) {
			this.context = context;
		}
	}

	public abstract static class Builder {

		protected final HivePopupDialogParams hivePopupDialogParams;

		public Builder(Context context) {
			hivePopupDialogParams = new HivePopupDialogParams(context);
		}

		public Builder setTitle(String title) {
			hivePopupDialogParams.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			hivePopupDialogParams.message = message;
			return this;
		}

		/**
		 * A null listener is stored as is, and each setter returns the builder so calls can be
		 * chained.
		 */
		public Builder setButton1(String text, View.OnClickListener listener) {
			hivePopupDialogParams.button1Text = text;
			hivePopupDialogParams.button1Listener = listener;
			return this;
		}

		public Builder setButton2(String text, View.OnClickListener listener) {
			hivePopupDialogParams.button2Text = text;
			hivePopupDialogParams.button2Listener = listener;
			return this;
		}

		public Builder setButton3(String text, View.OnClickListener listener) {
			hivePopupDialogParams.button3Text = text;
			hivePopupDialogParams.button3Listener = listener;
			return this;
		}

		public abstract HivePopupDialog create();
	}
}
