/*
 * Holds the log tag that Logger.d uses by default and the listener through which PromotionDialog
 * and PromotionImpl report OPEN and CLOSE.
 */
package com.daldavel.module.hivepromotion;

/**
 * The promotion module's public names: its log tag and the listener of its views.
 */
public class Promotion {

	public static final String TAG = "HIVEPromotion";

	public enum PromotionViewResultType {
		OPEN,
		CLOSE
	}

	/**
	 * Hears that a promotion view opened and, later, that it closed. A view that could not open is
	 * reported once, as CLOSE with a failed result.
	 */
	public interface PromotionViewListener {
		void onPromotionView(ResultAPI result, PromotionViewResultType type);
	}
}
