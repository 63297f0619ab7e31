/*
 * Connects the HiveIAP market layer to the OneStore IapPlugin. initialize loads the store's
 * product list and caches it as OneStoreProduct objects, purchase sends a payment request, and
 * restore replays a OneStore response saved on the device. Payment outcomes and restore replays
 * both go through finishPurchaseTransaction. It reports the outcome to the HiveIAP server with
 * REQUEST_PURCHASE, then notifies the purchase or restore listener on the main thread. A
 * successful store payment is saved in HiveIAPProperties before server verification and cleared
 * when the server accepts it, so restore can resend it. isPurchasing keeps one purchase or restore
 * in flight at a time.
 */
package com.daldavel.module.hiveiap.onestore;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.daldavel.module.hiveiap.BaseMarketAPI;
import com.daldavel.module.hiveiap.Constants;
import com.daldavel.module.hiveiap.HiveIAP;
import com.daldavel.module.hiveiap.HiveIAPInterface;
import com.daldavel.module.hiveiap.HiveIAPNetwork;
import com.daldavel.module.hiveiap.HiveIAPProperties;
import com.daldavel.module.hiveiap.HiveIAPResult;
import com.daldavel.module.hiveiap.HiveIAPUser;
import com.daldavel.module.hiveiap.Market;
import com.daldavel.module.hiveiap.MarketProduct;
import com.daldavel.module.hiveiap.Product;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.ProcessType;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single shared instance; activity, market and isInitialized are inherited from BaseMarketAPI
 * and set by the constructor and the callbacks below.
 */
public class OneStore extends BaseMarketAPI {
	
	protected static final Logger logger = LoggerGroup.createLogger("HiveIAP");
	
	/**
	 * Created lazily by getInstance and never reset in this class.
	 */
	private static OneStore mOneStore = null;
	/**
	 * Filled only when the product info request succeeds, and null until then. shopInfo reads it,
	 * and finishPurchaseTransaction searches it for the product that receives the receipt.
	 */
	OneStoreProduct[] oneStoreProducts;
	/**
	 * Chooses the plugin mode for every request: true gives "development" and false gives
	 * "release".
	 */
	boolean isSdkDevelop = false;
	/**
	 * Set before a payment request or restore replay starts, and cleared when
	 * finishPurchaseTransaction hands a result to a listener, or by destroy. While it is true,
	 * purchase and restore fail at once.
	 */
	boolean isPurchasing = false;
	
	private OneStore(Activity activity, Market market) {
		logger.v("[HiveIAP] create OneStore");
		this.activity = activity;
		this.market = market;
	}
	
	/**
	 * Only the first call's activity and market are kept; later calls return that instance and
	 * ignore their arguments. The lazy check has no synchronization.
	 */
	public static OneStore getInstance(Activity activity, Market market){
		logger.v("[HiveIAP] OneStore getInstance");
		if(mOneStore == null){
			mOneStore = new OneStore(activity, market);
		}
		return mOneStore;
	}
	
	@Override
	public void initialize(final HiveIAPInterface.OnMarketListener listener){
		logger.v("[HiveIAP] OneStore initialize");
		
		// Staging and sandbox servers use the store's development mode; every other server state
		// uses release mode.
		switch (ModuleManager.getInstance().getServerState()) {
		case STAGING_SERVER:
		case SANDBOX_SERVER:
			isSdkDevelop = true;
			break;
		default:
			isSdkDevelop = false;
			break;
		}
		
		// Without market data no store request can be built, so initialize reports BAD_RESPONSE
		// directly. It passes 4 as the second argument, the same value every initialize callback
		// in this class uses.
		if(market != null){
			for(String pid : market.getMarketPidList()){
				logger.i("[HiveIAP] OneStore pid : " + pid);
			}
			
			oneStoreSendProductInfoRequest(
					market.getMarketAppId(), 
					isSdkDevelop, 
					listener
					);
		}else{
			logger.e("[HiveIAP] OneStore market data is nothing.");
			isInitialized = false;
			listener.onMarketListener(new HiveIAPResult(
					HiveIAP.HIVEIAP_BAD_RESPONSE, 
					"[HiveIAP] OneStore market data is nothing."
				),
				4
			);
		}
	}
	
	@Override
	public void shopInfo(final HiveIAPUser user, final String locationCode, final HiveIAPInterface.OnShopInfoListener listener) {
		logger.v("[HiveIAP] OneStore shopInfo");
		// Before initialize succeeds, oneStoreProducts is null and is passed on as such.
		internalShopInfo(logger, "OneStore", oneStoreProducts, user, locationCode, listener);
	}
	
	@Override
	public void purchase(final HiveIAPUser user, final String pid, final String additionalInfo, final HiveIAPInterface.OnPurchaseListener listener) {
		logger.v("[HiveIAP] OneStore purchase");
		
		// A second purchase while one is pending is rejected with RESULT_FAIL; the pending
		// purchase keeps running.
		if(isPurchasing){
			logger.e("[HiveIAP] OneStore purchase error: now Purchasing!");
			HiveIAP.getInstance(activity).onPurchaseFinish(
					new HiveIAPResult(
							HiveIAP.HIVEIAP_RESULT_FAIL, 
							"[HiveIAP] OneStore purchase error: now Purchasing!"
							), 
					null, 
					listener
					);
		}else{
			// The game pid is resolved to the store's product id through getProductInfo. An
			// unknown pid or an empty market pid ends in INVALID_ARGUMENT before any store call,
			// because shop info must be loaded first.
			String marketPid = null;
			Product product = getProductInfo(pid);
			if(product != null){
				marketPid = product.getMarketPid();	
			}
			logger.i("[HiveIAP] OneStore purchase marketPid: " + marketPid);
			
			if(TextUtils.isEmpty(marketPid)){
				logger.w("[HiveIAP] OneStore purchase error: need shop info for market pid: " + marketPid);
				HiveIAP.getInstance(activity).onPurchaseFinish(
						new HiveIAPResult(
								HiveIAP.HIVEIAP_INVALID_ARGUMENT, 
								"[HiveIAP] OneStore purchase error: need shop info for market pid"
								), 
						null, 
						listener
						);
			}else{
				logger.i("[HiveIAP] OneStore purchase");
				// Set before the request so that calls to purchase or restore made meanwhile are
				// rejected until finishPurchaseTransaction clears it.
				isPurchasing = true;
				oneStoreSendPaymentRequest(
						user,
						market.getMarketAppId(),
						pid,
						marketPid,
						isSdkDevelop,
						additionalInfo,
						listener
						);
			}
		}
	}

	@Override
	public void restore(final HiveIAPUser user, final HiveIAPInterface.OnRestoreListener listener) {
		logger.v("[HiveIAP] OneStore restore");
		
		if(isPurchasing){
			logger.e("[HiveIAP] OneStore restore error: now Purchasing!");
			HiveIAP.getInstance(activity).onRestoreFinish(
					new HiveIAPResult(
							HiveIAP.HIVEIAP_RESULT_FAIL, 
							"[HiveIAP] OneStore restore error: now Purchasing!"
							), 
					null, 
					listener
					);
		}else{
			// Reloads the stored properties so that a transaction saved in an earlier session is
			// seen.
			HiveIAPProperties.getInstance(activity).loadProperties();
			final String purchase_transaction = 
					HiveIAPProperties.getInstance(activity).getProperty("purchase_transaction");
			// No record, or the "none" marker written after a verified purchase, means there is
			// nothing to restore.
			if(TextUtils.isEmpty(purchase_transaction) || TextUtils.equals(purchase_transaction, "purchase_transaction_none")){
				logger.i("[HiveIAP] OneStore restore transaction is nothing");
				HiveIAP.getInstance(activity).onRestoreFinish(
						new HiveIAPResult(
								HiveIAP.HIVEIAP_RESTORE_NOT_OWNED,
								"[HiveIAP] restore HIVEIAP_RESTORE_NOT_OWNED"
								), 
						null, 
						listener
						);
			}else if(TextUtils.equals(purchase_transaction, HiveIAPProperties.PURCHASE_TRANSACTION_VALUE_LOCAL_ONESTORE)){
				logger.i("[HiveIAP] OneStore try restore transaction");
				final String pid = HiveIAPProperties.getInstance(activity).getProperty("purchase_transaction_game_pid");
				final String oneStoreResponse = HiveIAPProperties.getInstance(activity).getProperty("purchase_transaction_onestore_response");
				final String developerPayload = HiveIAPProperties.getInstance(activity).getProperty("purchase_transaction_onestore_additional_info");
				// A marker without the saved response cannot be replayed. The record is reset to
				// "none" and saved so the same broken entry does not fail every later restore.
				if(TextUtils.isEmpty(oneStoreResponse)){
					logger.w("[HiveIAP] OneStore transaction data error");
					HiveIAPProperties.getInstance(activity).setProperty("purchase_transaction", "purchase_transaction_none");
					HiveIAPProperties.getInstance(activity).setProperty("purchase_transaction_onestore_response","");
					HiveIAPProperties.getInstance(activity).setProperty("purchase_transaction_onestore_additional_info", "");
					HiveIAPProperties.getInstance(activity).storeProperties();
					
					HiveIAP.getInstance(activity).onRestoreFinish(
							new HiveIAPResult(
									HiveIAP.HIVEIAP_RESULT_FAIL, 
									"[HiveIAP] OneStore transaction data error"
									), 
							null, 
							listener
							);
				}else{
					// Replays the saved raw response as an OK result, with a null market pid and a
					// null purchase listener. finishPurchaseTransaction therefore sends
					// request_type 2, takes market_pid from the response and reports through
					// onRestoreFinish.
					isPurchasing = true;
					finishPurchaseTransaction(
							new HiveIAPResult(
									HiveIAP.HIVEIAP_RESULT_OK, 
									"[HiveIAP] OneStore purchase success"
									), 
							user, 
							pid, 
							null,
							oneStoreResponse, 
							developerPayload, 
							null,
							listener
					);
				}
			}else{
				// A pending transaction from another market is left stored and untouched; restore
				// just fails.
				logger.w("[HiveIAP] OneStore restore transaction other market: " + purchase_transaction);
				HiveIAP.getInstance(activity).onRestoreFinish(
						new HiveIAPResult(
								HiveIAP.HIVEIAP_RESULT_FAIL,
								"[HiveIAP] restore transaction other market: " + purchase_transaction),
						null, 
						listener
						);
			}
		}
	}
	
	@Override
	public void balance(HiveIAPUser user, HiveIAPInterface.OnBalanceListener listener) {
		logger.v("[HiveIAP] OneStore balance");
		final String msg = "[HiveIAP] OneStore balance not supported api";
		logger.w(msg);
		// Unsupported here; the listener gets NOT_SUPPORTED with a balance of 0.
		listener.onBalanceListener(new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED, msg), 0);
	}

	@Override
	public void badge(final HiveIAPUser user, final String locationCode, final HiveIAPInterface.OnBadgeListener listener) {
		logger.v("[HiveIAP] OneStore badge");
		internalBadge(logger, "OneStore", user, locationCode, listener);
	}
	
	@Override
	public void showPayment(HiveIAPInterface.OnMarketListener listener) {
		logger.v("[HiveIAP] OneStore showPayment");
		final String msg = "[HiveIAP] OneStore showPayment not supported api";
		logger.w(msg);
		listener.onMarketListener(new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED, msg), 0);
	}
	
	@Override
	public void showCharge(final HiveIAPUser user, final HiveIAPInterface.OnBalanceListener listener){
		logger.v("[HiveIAP] OneStore showCharge");
		final String msg = "[HiveIAP] OneStore showCharge not supported api";
		logger.w(msg);
		listener.onBalanceListener(new HiveIAPResult(HiveIAP.HIVEIAP_NOT_SUPPORTED, msg), 0);
	}
	
	@Override
	public void destroy() {
		logger.v("[HiveIAP] OneStore destroy");
		// Clears both flags so that a purchase left pending by an interrupted flow cannot block
		// calls after the instance is set up again.
		isInitialized = false;
		isPurchasing = false;
		super.destroy();
	}
	
	/**
	 * Sends the store's product info command with a fresh plugin. Every outcome (response, error
	 * callback, or rejected send) reaches the listener once, on the main thread, with 4 as the
	 * second argument, and the plugin is exited afterwards.
	 */
	private void oneStoreSendProductInfoRequest(String appId, boolean bSdkDevelop, final HiveIAPInterface.OnMarketListener listener) {

		logger.i("[HiveIAP] OneStoreActivity " 
				+ "oneStoreSendProductInfoRequest - marketAppId: " 
				+ appId + ", isStaging: " 
				+ bSdkDevelop);
		
		// The plugin is created per request and exited in each outcome branch below.
		final IapPlugin oneStoreIapPlugin = IapPlugin.getPlugin(activity, 
				(bSdkDevelop == true ? 
						"development" : "release")
				);
		
		IapPlugin.RequestCallback requestProductInfoCallback = new IapPlugin.RequestCallback() {
			
			@Override
			public void onResponse(IapResponse data) {
				logger.i("[HiveIAP] OneStore requestCommand - request_product_info : onResponse()");
				
				HiveIAPResult hiveiapResult;
				Response productInfoResponse = null;
				
				// A missing or zero-length body cannot be parsed, so it is reported as
				// BAD_RESPONSE.
				if(data == null || data.getContentLength() == 0){
					String msg = "[HiveIAP] OneStore onResponse() response data is null.";
					logger.w(msg);
					
					hiveiapResult = new HiveIAPResult(
							HiveIAP.HIVEIAP_BAD_RESPONSE,
							msg
							);
					
				}else{
					// The SDK converter turns the JSON body into a Response; null means the text
					// could not be converted.
					productInfoResponse = ConverterFactory.getConverter().fromJson(data.getContentToString());
					
					if(productInfoResponse == null){
						String msg = "[HiveIAP] OneStore response is null.";
						logger.w(msg);
						
						hiveiapResult = new HiveIAPResult(
								HiveIAP.HIVEIAP_BAD_RESPONSE,
								msg
						);
					}else {
						StringBuffer sb = new StringBuffer();
						sb.append("requestProductInfo - onResponse() From: \n----------\n");
						sb.append(data.getContentToString()).append("\n----------\n");
						sb.append("To:" + productInfoResponse.toString()).append("\n----------");
						logger.i("[HiveIAP] OneStore " + sb.toString());
						
						// Only code "0000" counts as success, and even then a missing product list
						// is a failure (RESPONSE_FAIL).
						if(TextUtils.equals("0000", productInfoResponse.result.code)){
							
							if(productInfoResponse.result.product != null){
								String msg = "[HiveIAP] OneStore initialize success";
								logger.d(msg);
								
								hiveiapResult = new HiveIAPResult(
										HiveIAP.HIVEIAP_RESULT_OK,
										msg
										);
								
							}else{
								String msg = "[HiveIAP] OneStore productList is null";
								logger.w(msg);
								
								hiveiapResult = new HiveIAPResult(
										HiveIAP.HIVEIAP_RESPONSE_FAIL,
										msg
										);
							}
							
						}else{
							String msg = "[HiveIAP] OneStore requestProductInfo error: " 
									+ productInfoResponse.result.code
									+ ", msg: " + productInfoResponse.result.message;
							logger.w(msg);
							
							hiveiapResult = new HiveIAPResult(
									HiveIAP.HIVEIAP_RESPONSE_FAIL,
									msg
									);
						}
					}
				}
				
				// Only a successful result marks the market initialized and replaces the cache; a
				// failed attempt leaves any earlier cache in place. Example: a response with 3
				// products gives an array of length 3, filled at indexes 0, 1 and 2 in response
				// order.
				if(hiveiapResult.isSuccess()){
					isInitialized = true;
					if(productInfoResponse.result.product != null) {
						oneStoreProducts = new OneStoreProduct[productInfoResponse.result.product.size()];
						int i = 0;
						for (Response.Product product : productInfoResponse.result.product) {
							oneStoreProducts[i++] = new OneStoreProduct(product);
						}
					}
				}
				final HiveIAPResult result = hiveiapResult;
				
				// The listener always runs on the main thread, whichever thread the plugin
				// callback arrives on.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						listener.onMarketListener(result, 4);
					}
				});
				
				// Exiting the plugin after the listener is posted releases it; exit failures are
				// only printed, so the result already posted still stands.
				try {
					oneStoreIapPlugin.exit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
			// The SDK's request id, error code and message are all copied into a RESPONSE_FAIL
			// result for the caller.
			@Override
			public void onError(final String reqId, final String errcode, final String errmsg) {
				logger.w("[HiveIAP] OneStore requestProductInfo : onError() "
							+ "identifier: " + reqId
							+ " code: " + errcode
							+ " msg: " + errmsg);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						listener.onMarketListener(new HiveIAPResult(
									HiveIAP.HIVEIAP_RESPONSE_FAIL,
									"[HiveIAP] OneStore requestProductInfo : onError() "
									+ "identifier: " + reqId
									+ " code: " + errcode
									+ " msg: " + errmsg
									),
								4
								);
					}
				});
				
				try {
					oneStoreIapPlugin.exit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		};
		
		// FOREGROUND_IF_NEEDED is passed to the SDK as the process type for this command.
		String requestId = oneStoreIapPlugin.sendCommandProductInfo(
				requestProductInfoCallback, 
				ProcessType.FOREGROUND_IF_NEEDED, 
				appId);
		
		// An empty request id is treated as a send that failed: the listener gets BAD_RESPONSE and
		// the plugin is exited here.
		if(TextUtils.isEmpty(requestId)){
			logger.w("[HiveIAP] OneStore requestProductInfo : request failure : RequestId is invalid");
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onMarketListener(new HiveIAPResult(
								HiveIAP.HIVEIAP_BAD_RESPONSE,
								"[HiveIAP] OneStore requestProductInfo : request failure : RequestId is invalid"
								),
							4
							);
				}
			});
			
			try {
				oneStoreIapPlugin.exit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}else {
			logger.i("[HiveIAP] OneStore requestProductInfo - requestId : " + requestId);
		}
	}
	
	/**
	 * Sends one payment request for marketPid. Every outcome (response, error callback, or
	 * rejected send) goes to finishPurchaseTransaction with the purchase listener, so failures are
	 * also reported to the server and isPurchasing is cleared.
	 */
	private void oneStoreSendPaymentRequest(
			final HiveIAPUser user,
			String appId,
			final String pid,
			final String marketPid,
			boolean bSdkDevelop,
			final String developerPayload,
			final HiveIAPInterface.OnPurchaseListener purchaseListener) {

		logger.i("[HiveIAP] OneStoreActivity " 
				+ "oneStoreSendPaymentRequest - marketAppId: " + appId 
				+ ", pid: " + pid 
				+ ", marketPid: " + marketPid 
				+ ", isStaging: " + bSdkDevelop);
		
		// Only the app id and the store product id go to the store; developerPayload is kept
		// locally and sent to the HiveIAP server.
		PaymentParams paymentParams = new PaymentParams.Builder(
				appId, 
				marketPid
				).build();
		
		final IapPlugin oneStoreIapPlugin = IapPlugin.getPlugin(activity, (bSdkDevelop == true ? 
				"development" : "release")
				);

		IapPlugin.RequestCallback requestPaymentCallback = new IapPlugin.RequestCallback() {

			@Override
			public void onResponse(final IapResponse data) {
				logger.i("[HiveIAP] OneStore requestPurchaseItem : onResponse");
				
				final String oneStoreTransaction;
				HiveIAPResult hiveiapResult;
				
				// An empty body is a BAD_RESPONSE with no transaction text, so
				// finishPurchaseTransaction takes its failure branch.
				if (data == null || data.getContentLength() <= 0) {
					final String msg = "[HiveIAP] OneStore onResponse() response data is null.";
					logger.w(msg);
					
					oneStoreTransaction = null;
					hiveiapResult = new HiveIAPResult(
							HiveIAP.HIVEIAP_BAD_RESPONSE,
							msg
					);
				} else {
					final Response purchaseResponse = ConverterFactory.getConverter().fromJson(data.getContentToString());
					
					if (purchaseResponse == null) {
						final String msg = "[HiveIAP] OneStore onResponse() invalid response data";
						logger.w(msg);
						
						oneStoreTransaction = null;
						hiveiapResult = new HiveIAPResult(
								HiveIAP.HIVEIAP_BAD_RESPONSE,
								msg
						);
					}else {
						StringBuffer sb = new StringBuffer();
						sb.append("requestPurchaseItem - onResponse() From: \n----------\n");
						sb.append(data.getContentToString()).append("\n----------\n");
						sb.append("To:" + purchaseResponse.toString()).append("\n----------");
						logger.i("[HiveIAP] OneStore " + sb.toString());
						
						// On "0000" the raw response, game pid and payload are saved before server
						// verification. If the app stops before the server answers, restore finds
						// this record and resends it.
						if (TextUtils.equals("0000", purchaseResponse.result.code)) {
							logger.i("[HiveIAP] OneStore onResponse() response code success");
							
							// Stored so restore() can resend the purchase if verification does not complete
							HiveIAPProperties.getInstance(activity).loadProperties();
							HiveIAPProperties.getInstance(activity).setProperty(
									"purchase_transaction", 
									HiveIAPProperties.PURCHASE_TRANSACTION_VALUE_LOCAL_ONESTORE
							);
							HiveIAPProperties.getInstance(activity).setProperty(
									"purchase_transaction_game_pid", 
									pid
							);
							HiveIAPProperties.getInstance(activity).setProperty(
									"purchase_transaction_onestore_response", 
									data.getContentToString()
							);
							HiveIAPProperties.getInstance(activity).setProperty(
									"purchase_transaction_onestore_additional_info", 
									developerPayload
							);
							HiveIAPProperties.getInstance(activity).storeProperties();
							
							// The raw JSON text, not the parsed object, is passed on;
							// finishPurchaseTransaction parses it again, as it does for a restore
							// replay.
							oneStoreTransaction = data.getContentToString();
							hiveiapResult = new HiveIAPResult(
									HiveIAP.HIVEIAP_RESULT_OK,
									"[HiveIAP] OneStore purchase success"
								);
							
						} else if (TextUtils.equals("9100", purchaseResponse.result.code) 
								|| TextUtils.equals("9200", purchaseResponse.result.code) 
								|| TextUtils.equals("9300", purchaseResponse.result.code)) {
							final String msg = "[HiveIAP] OneStore Failed to request to purchase a item - user cancel";
							logger.d(msg);
							
							oneStoreTransaction = null;
							hiveiapResult = new HiveIAPResult(
									HiveIAP.HIVEIAP_USER_CANCELED,
									msg
							);
						} else {
							logger.w("[HiveIAP] OneStore Failed to request to purchase a item");
							
							oneStoreTransaction = null;
							hiveiapResult = new HiveIAPResult(
									HiveIAP.HIVEIAP_RESPONSE_FAIL,
									"[HiveIAP] OneStore Failed to request to purchase a item: " + purchaseResponse.result.code
									+ ", " + purchaseResponse.result.message
							);
						}
					}
				}
				
				// The plugin is exited only after this call returns. In the success branch that
				// happens while the server request is still pending.
				finishPurchaseTransaction(
						hiveiapResult, 
						user, 
						pid, 
						marketPid,
						oneStoreTransaction,
						developerPayload,
						purchaseListener,
						null
				);
				
				try {
					oneStoreIapPlugin.exit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void onError(final String reqId, final String errcode, final String errmsg) {
				logger.w("[HiveIAP] OneStore requestPurchaseItem : onError() "
									+ "identifier: " + reqId
									+ " code: " + errcode
									+ " msg: " + errmsg);
				
				HiveIAPResult hiveiapResult;
				// Error code "-101" is mapped to USER_CANCELED; every other error becomes
				// RESPONSE_FAIL with the request id, code and message.
				if(TextUtils.equals("-101", errcode)) {
					hiveiapResult = new HiveIAPResult(
							HiveIAP.HIVEIAP_USER_CANCELED,
							"[HiveIAP] OneStore requestPurchaseItem - user cancel");
				}else {
					hiveiapResult = new HiveIAPResult(
								HiveIAP.HIVEIAP_RESPONSE_FAIL,
								"[HiveIAP] OneStore requestPurchaseItem : onError() "
									+ "identifier: " + reqId
									+ " code: " + errcode
									+ " msg: " + errmsg
									);
				}
				finishPurchaseTransaction(
						hiveiapResult, 
						user, 
						pid, 
						marketPid,
						null,
						developerPayload,
						purchaseListener,
						null
				);
				
				try {
					oneStoreIapPlugin.exit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		String requestId = oneStoreIapPlugin.sendPaymentRequest(requestPaymentCallback, paymentParams);
		
		// An empty request id is handled like a failed payment, so isPurchasing is cleared through
		// finishPurchaseTransaction and the plugin is exited.
		if (TextUtils.isEmpty(requestId)) {
			logger.w("[HiveIAP] OneStore requestPurchaseItem : request failure : RequestId is invalid");
			finishPurchaseTransaction(
					new HiveIAPResult(
							HiveIAP.HIVEIAP_BAD_RESPONSE, 
							"[HiveIAP] OneStore requestPurchaseItem : request failure : "
							+"RequestId is invalid"
							), 
					user, 
					pid, 
					marketPid, 
					null,
					developerPayload,
					purchaseListener,
					null
			);
			
			try {
				oneStoreIapPlugin.exit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else {
			logger.i("[HiveIAP] OneStore requestPurchaseItem - requestId : " + requestId);
		}
	}

	/**
	 * Reports a purchase or restore outcome. On failure it sends a fire-and-forget failure log to
	 * the server and notifies the caller at once. On success it rebuilds the receipt from the
	 * stored or fresh store response and waits for the server's verdict before notifying.
	 * purchaseListener non-null means a purchase (request_type 1); otherwise the restore listener
	 * is used (request_type 2). A non-null hiveiapResult at the end means nothing else will notify
	 * the caller.
	 */
	private void finishPurchaseTransaction(
			HiveIAPResult finishResult, 
			final HiveIAPUser user,
			final String pid,
			final String marketPid,
			final String oneStoreTransaction,
			final String developerPayload,
			final HiveIAPInterface.OnPurchaseListener purchaseListener,
			final HiveIAPInterface.OnRestoreListener restoreListener
			){
		logger.d("[HiveIAP] OneStore finish purchase transaction: " + finishResult);
		
		// Created here so the network callback can post the final notification to the main thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		HiveIAPResult hiveiapResult = null;
		
		// Failure branch: the server still receives a record with no receipt and
		// market_purchase_status 0, plus the failure message.
		if(finishResult.isFailure()){
			hiveiapResult = finishResult;
			
			try{
				final JSONObject jsonPurchaseData = new JSONObject();
				jsonPurchaseData.put("receipt", JSONObject.NULL);
				jsonPurchaseData.put("pid", pid);
				jsonPurchaseData.put("market_pid", marketPid);
				jsonPurchaseData.put("market_purchase_status", 0);
				jsonPurchaseData.put("market_fail_msg", finishResult.getResultMsg());
				if(purchaseListener != null){
					jsonPurchaseData.put("request_type", 1);
				}else{
					jsonPurchaseData.put("request_type", 2);
				}
				// An empty or null payload is sent as JSON null rather than an empty string.
				jsonPurchaseData.put("additionalinfo", TextUtils.isEmpty(developerPayload) ? JSONObject.NULL : developerPayload);
				// The server's answer to the failure log is only logged; the caller is notified at
				// the end of this method without waiting for it.
				HiveIAPNetwork.requestNetworkTask(
						activity, 
						Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE,
						user, 
						jsonPurchaseData, 
						new HiveIAPNetwork.OnRequestNetworkTaskListener(){
							@Override
							public void onRequestNetworkTaskListener(
									Constants.Network.Gateway.REQUEST_NETWORK_API requestCmd,
									HiveIAPNetwork.Response response) {
								logger.i("[HiveIAP] OneStore onRequestNetworkTaskListener REQUEST_PURCHASE(Fail log): " + response);
							}
						});
				
			}catch(JSONException e){
				logger.w("[HiveIAP] OneStore REQUEST_PURCHASE(Fail log) error: " + e.toString());
			}
			
		}else{
			// A restore replays text read from storage, so a failed parse is reported as
			// BAD_RESPONSE instead of being sent.
			final Response purchaseResponse = ConverterFactory.getConverter().fromJson(oneStoreTransaction);
			
			if(purchaseResponse == null){
				logger.w("[HiveIAP] OneStore invalid response data");
				hiveiapResult = new HiveIAPResult(
						HiveIAP.HIVEIAP_BAD_RESPONSE,
						"[HiveIAP] OneStore onResponse() invalid response data"
					);
			}else{
				JSONObject jsonPurchaseData = new JSONObject();
				try{
					// The receipt is rebuilt from selected Response fields, and only the first
					// product in the response is included.
					JSONObject jsonOneStoreReceipt = new JSONObject();
					jsonOneStoreReceipt.put("api_version", purchaseResponse.api_version);
					jsonOneStoreReceipt.put("identifier", purchaseResponse.identifier);
					jsonOneStoreReceipt.put("method", purchaseResponse.method);
					
					final JSONObject jsonOneStoreResult = new JSONObject();
					jsonOneStoreResult.put("code", purchaseResponse.result.code);					
					jsonOneStoreResult.put("message", purchaseResponse.result.message);					
					jsonOneStoreResult.put("txid", purchaseResponse.result.txid);					
					jsonOneStoreResult.put("receipt", purchaseResponse.result.receipt);					
					jsonOneStoreResult.put("count", purchaseResponse.result.count);
					jsonOneStoreResult.put("product", new OneStoreProduct(purchaseResponse.result.product.get(0)).toJSONObject());
				
					jsonOneStoreReceipt.put("result", jsonOneStoreResult);
					
					jsonPurchaseData.put("receipt", jsonOneStoreReceipt);
					jsonPurchaseData.put("pid", pid);
					// market_pid comes from the response rather than the parameter, so a restore
					// (whose marketPid is null) still sends the bought product's id.
					jsonPurchaseData.put("market_pid", purchaseResponse.result.product.get(0).id);
					jsonPurchaseData.put("market_purchase_status", 1);
					
					if(purchaseListener != null){
						jsonPurchaseData.put("request_type", 1);
					}else{
						jsonPurchaseData.put("request_type", 2);
					}
					jsonPurchaseData.put("additionalinfo", TextUtils.isEmpty(developerPayload) ? JSONObject.NULL : developerPayload);
					
					HiveIAPNetwork.requestNetworkTask(
							activity, 
							Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE,
							user, 
							jsonPurchaseData, 
							new HiveIAPNetwork.OnRequestNetworkTaskListener(){
								@Override
								public void onRequestNetworkTaskListener(
										Constants.Network.Gateway.REQUEST_NETWORK_API requestCmd,
										HiveIAPNetwork.Response response) {
									logger.i("[HiveIAP] OneStore onRequestNetworkTaskListener REQUEST_PURCHASE: " + response);
									
									HiveIAPResult requestPurchaseResult = null;
									
									HiveIAPNetwork.ResponsePurchase responsePurchase = null;
									
									// A null response yields PURCHASE_TRANSACTION_ERROR; the
									// stored transaction is not cleared, so a later restore can
									// try again.
									if(response == null){
										logger.w("[HiveIAP] OneStore purchase onRequestNetworkTaskListener response null");
										
										requestPurchaseResult = new HiveIAPResult(
												HiveIAP.HIVEIAP_PURCHASE_TRANSACTION_ERROR,
												"[HiveIAP] OneStore purchase response error");
										
									}else{
										if(response.isSuccess()){
											// A successful response that is not a ResponsePurchase
											// is treated as a transaction error, because the
											// purchase data used below would be missing.
											if(response instanceof HiveIAPNetwork.ResponsePurchase){
												responsePurchase = (HiveIAPNetwork.ResponsePurchase) response;
												logger.d("[HiveIAP] OneStore purchase REQUEST_PURCHASE was successful. "+responsePurchase.mResult);
												
												// Only after the server accepts the purchase is the
												// pending record reset, so a later restore answers
												// RESTORE_NOT_OWNED.
												HiveIAPProperties.getInstance(activity).loadProperties();
												HiveIAPProperties.getInstance(activity).setProperty(
														"purchase_transaction", 
														"purchase_transaction_none"
												);
												HiveIAPProperties.getInstance(activity).setProperty(
														"purchase_transaction_game_pid", 
														""
												);
												HiveIAPProperties.getInstance(activity).setProperty(
														"purchase_transaction_onestore_response", 
														""
												);
												HiveIAPProperties.getInstance(activity).storeProperties();
												
												requestPurchaseResult = new HiveIAPResult(
														HiveIAP.HIVEIAP_RESULT_OK,
														"[HiveIAP] OneStore purchase REQUEST_PURCHASE was successful.");
												
											}else{
												logger.w("[HiveIAP] OneStore REQUEST_PURCHASE ResponsePurchase instance error");
												
												requestPurchaseResult = new HiveIAPResult(
														HiveIAP.HIVEIAP_PURCHASE_TRANSACTION_ERROR,
														"[HiveIAP] OneStore ResponsePurchase instance error");
											}
											
										}else{
											logger.w("[HiveIAP] OneStore REQUEST_PURCHASE error: "+response.mResult);
											
											// The server's own failure result is passed to the
											// caller unchanged, and the stored transaction is kept
											// for a later restore.
											requestPurchaseResult = response.mResult;
										}
									}
									
									final HiveIAPResult result = requestPurchaseResult;
									final HiveIAPNetwork.ResponsePurchase purchase = responsePurchase;
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											// The receipt is attached to the cached product whose
											// market pid equals the bought product's id, the
											// market_pid sent above (restore has no marketPid).
											// If none matches, product stays null.
											MarketProduct product = null;
											// The receipt is attached to the cached product whose
											// market pid equals the bought product's id, the
											// market_pid sent above (restore has no marketPid). If
											// none matches, product stays null.
											if(result.isSuccess()){
												for(OneStoreProduct oneStoreProduct : oneStoreProducts){
													if(TextUtils.equals(purchaseResponse.result.product.get(0).id, oneStoreProduct.getMarketPid())){
														product = oneStoreProduct;
														product.setReceipt(jsonOneStoreResult.toString());
														break;
													}
												}
											}
											// Cleared before the listener runs, so the listener
											// can start another purchase straight away.
											isPurchasing = false;
											if(purchaseListener != null){
												HiveIAP.getInstance(activity).onPurchaseFinish(
														result, 
														product,
														developerPayload,
														purchase,
														purchaseListener
												);
											}else{
												// A restore reports at most one item: each array has
												// one element, or is null when there is no matching
												// product or no purchase data.
												HiveIAP.getInstance(activity).onRestoreFinish(
														result, 
														product == null ? null : new MarketProduct[]{product}, 
														purchase == null ? null : new Product[]{purchase.mProduct}, 
														purchase == null ? null : new String[]{purchase.mIapTransactionId}, 
														purchase == null ? null : new String[]{developerPayload}, 
														restoreListener
												);
											}
										}
									});
								}
							});
					
				}catch(JSONException e){
					// A JSON build failure sends nothing to the server and sets hiveiapResult, so
					// the caller is notified below with PURCHASE_TRANSACTION_ERROR.
					logger.e("[HiveIAP] OneStore HIVEIAP_PURCHASE_TRANSACTION_ERROR: " + e.toString());
					
					hiveiapResult = new HiveIAPResult(
							HiveIAP.HIVEIAP_PURCHASE_TRANSACTION_ERROR,
							"[HiveIAP] OneStore purchase Error : " + e.toString());
				}
			}
		}

		// Null here means a server request is pending and its callback will notify the caller;
		// otherwise the result is delivered now, on the calling thread, with no product.
		if(hiveiapResult != null){
			isPurchasing = false;
			if(purchaseListener != null){
				HiveIAP.getInstance(activity).onPurchaseFinish(
						hiveiapResult, 
						null, 
						purchaseListener
				);
			}else{
				HiveIAP.getInstance(activity).onRestoreFinish(
						hiveiapResult, 
						null, 
						restoreListener
				);
			}
		}
	}
}
