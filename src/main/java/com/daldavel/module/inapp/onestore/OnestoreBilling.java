/*
 * Runs in-app billing on top of PurchaseClient. Every outcome goes back through resultPostInApp,
 * and BillingDatabase holds each purchase between steps. Setup runs on a worker thread: a server
 * call returns a license key, the client connects, billing support is checked (with an optional
 * login prompt), and the product query sets isSuccessInitialize and caches prices in allItemList.
 * A purchase is launched, consumed and stored as an "onConsumed" row; processPurchasedDataEx then
 * verifies it, and iapBuyFinish later turns it into a log entry that sendLogEx uploads. Restore
 * consumes each owned purchase through the same path, and stored rows are resumed on store start,
 * on buy and on resume.
 */
package com.daldavel.module.inapp.onestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.daldavel.module.inapp.DefaultBilling;
import com.daldavel.module.inapp.InApp;
import com.daldavel.module.inapp.InAppCallback;
import com.daldavel.module.manager.ModuleManager;
import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OnestoreBilling extends DefaultBilling {
	/**
	 * Assigned to VERSION in the constructor and sent as "libver" in every server payload built by
	 * strPostDataBuilder.
	 */
	public static final String Ver = "2.15.0";
	/**
	 * API version passed to every PurchaseClient call and sent to the server as "apiver" for all
	 * payload types.
	 */
	private static final int IAP_API_VERSION = 5;
	/**
	 * These request codes are handed to PurchaseClient when the login and purchase flows start,
	 * and activityResult uses them to tell the results apart.
	 */
	private static final int LOGIN_REQUEST_CODE = 171001;
	private static final int PURCHASE_REQUEST_CODE = 172001;
	/**
	 * Static, so the product cache is shared by all instances. The product query listener fills
	 * it, and getPriceInItemList reads it to put a price into the developer payload.
	 */
	private static InAppCallback.ItemList[] allItemList;
	/**
	 * Product IDs kept from iapInitialize so the billing-supported and login listeners can query
	 * the catalogue later; cleared in iapUninitialize.
	 */
	private static String[] pids;
	private PurchaseClient mPurchaseClient;

	/**
	 * Set only by a successful product query; iapRestoreItem reports an initialize error until
	 * then.
	 */
	private boolean isSuccessInitialize = false;
	/**
	 * Raised by setDB each time a consumed purchase is written, so resume reprocesses the stored
	 * rows once and then clears it.
	 */
	private boolean isCBSuccess = false;		
	/**
	 * True between iapStoreStart and iapStoreEnd; restore requests outside that window are
	 * ignored.
	 */
	private boolean isStore = false;
	
	/**
	 * Shared by ProgressDialogShow and ProgressDialogDismiss; each show creates a new dialog on
	 * the UI thread and stores it here.
	 */
	private static ProgressDialog progressDialog = null;
	/**
	 * The send and log threads also act as run-once guards: a new run is skipped while the
	 * previous thread is still alive.
	 */
	private static Thread initThread = null;
	private static Thread sendThread = null;
	private static Thread logThread = null;

	public OnestoreBilling(Activity _activity) {
		super(_activity);
		VERSION = Ver;
	}

	@Override
	protected int iapInitialize(final String[] pids, String _appid, boolean _autoVerify, int cbRef) {
		LogI("iapInitialize");
		
		appid = _appid;
		autoVerify = _autoVerify;
		CallBackRef= cbRef;
		
		OnestoreBilling.pids = pids;
		
		initThread = new Thread(new Runnable() { 
			public void run() {
				
				String S_INIT = null;
				
				// Chooses the init endpoint by server state; the three branches differ only in
				// which Utility string goes to sendToServer.
				if (InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
					S_INIT = Utility.getString(27);
				} else if (InApp.getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER) {
					S_INIT = Utility.getString(26);
				} else {
					S_INIT = Utility.getString(25);
				}

				// Type 0 with null datas builds the common device payload plus "apiver" only, with
				// no uid, transaction or additionalInfo.
				String p = strPostDataBuilder(0, null);
				String responseStr = sendToServer(p, S_INIT);
																
				if (!TextUtils.isEmpty(responseStr)) {
					try {
						LogI("iapInitialize init network responseStr : " + responseStr);
						
						JSONObject jsonData = new JSONObject(responseStr);
						
						// Without a non-empty license key no PurchaseClient is created, so every
						// later call finds mPurchaseClient null and logs or reports "not
						// initialized".
						if (jsonData.has("onestore_license_key") && !TextUtils.isEmpty(jsonData.optString("onestore_license_key"))) {												
							String key = jsonData.optString("onestore_license_key");
							
							mPurchaseClient = new PurchaseClient(activity , key);
							// Connecting starts the listener chain: onConnected checks billing
							// support, which then queries the products.
							mPurchaseClient.connect(mServiceConnectionListener);
						}
					} catch (JSONException e) {
						LogI("iapInitialize init network JSONException");
						e.printStackTrace();
					} catch (Exception e) {
						LogI("iapInitialize init network Exception");
						e.printStackTrace();
					}
				} else {
					LogI("iapInitialize init network responseStr is null");
				}
			}
		});
		
		initThread.start();
		
		return 1;
	}

	@Override
	protected void iapUninitialize() {
		LogI("uninitialize");
			
		isStore = false;
		isSuccessInitialize = false;
		pids = null;
		allItemList = null;
		CallBackRef = 0;
		appid = "";

		if (mPurchaseClient != null) {
			mPurchaseClient.terminate();
		}
	}

	@Override
	protected void iapStoreStart() {
		LogI("StoreStart");
		
		isStore = true;
		
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String[][] purchasedData = db.getPurchaseData();
		String[][] logData = db.getLogData();				
		db.close();
		
		if (purchasedData != null && purchasedData.length > 0) {
			LogI("StoreStart - Found previous progress.");
			
			showPreviousProgressInfoDialog(activity, new Runnable() {					
				@Override
				public void run() {
					processPurchasedDataEx();
				}
			});
		} else if (logData != null && logData.length > 0) {
			sendLogEx();
		}
	}

	@Override
	protected void iapStoreEnd() {
		LogI("StoreEnd");
		
		isStore = false;
		
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String[][] logData = db.getLogData();
		db.close();
		
		if (logData != null && logData.length > 0) {
			sendLogEx();
		}	
	}

	@Override
	protected void iapRestoreItem(final String uid) {
		LogI("RestoreItem");

		if(!isStore) {
			LogI("not in Store");
			return;
		}

		if(!isSuccessInitialize) {
			LogI("initialize failed");
			
			InAppCallback.ErrorStateValue errorReturn = new InAppCallback.ErrorStateValue("c2s", "15", "Initialize setup error.");
			resultPostInApp(3, "", 0, uid, "", errorReturn);
		} else {
			// The query runs on the UI thread; results arrive in mQueryPurchaseListener, which
			// consumes each owned purchase.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						loadPurchase();
					} catch(Exception e) {
						e.printStackTrace();
				        		
						InAppCallback.ErrorStateValue errorReturn = new InAppCallback.ErrorStateValue("c2s", "11", "Wrong request data.");
						resultPostInApp(3, "", 0, uid, "", errorReturn);
					}
				}
			});
		}
	}

	@Override
	protected void iapBuyItem(final String pid, final int quantity, final String uid, final String additionalInfo) {
		LogI("BuyItem");
		
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String[][] purchasedData = db.getPurchaseData();
		db.close();
		
		if (purchasedData != null && purchasedData.length > 0) {
			LogI("Found previous progress.");
			
			showPreviousProgressInfoDialog(activity, new Runnable() { 
				@Override
				public void run() {
					processPurchasedDataEx();
				}
			});
		} else {							
			ProgressDialogShow();
			
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Quantity travels as a string in the Bundle and is parsed back with
					// Integer.valueOf when results are posted, so 3 becomes "3" and returns as 3.
					Bundle selectedItem = new Bundle();
					selectedItem.putString("pid", pid);
					selectedItem.putString("quantity", String.valueOf(quantity));
					selectedItem.putString("uid", uid);
					// A null additionalInfo becomes "", which checkValidation then rejects as
					// wrong request data.
					selectedItem.putString("additionalInfo", TextUtils.isEmpty(additionalInfo) ? "" : additionalInfo);

					requestPurchaseItemEx(selectedItem);
				}
			});
		}
	}
	
	/**
	 * Runs on the UI thread. It checks the client, then validates, then launches the purchase flow
	 * with a JSON developer payload; every failure path posts code 3 with the request's pid,
	 * quantity, uid and additionalInfo.
	 */
	private void requestPurchaseItemEx(final Bundle selectedItem) {
		LogI("requestPurchaseItemEx");
		InAppCallback.ErrorStateValue errorReturn = null;
		
		if (mPurchaseClient == null) {
			LogI("PurchaseClient is not initialized");
			
			errorReturn = new InAppCallback.ErrorStateValue("c2s", "15", "Initialize setup error.");
			resultPostInApp(3, selectedItem.getString("pid"), selectedItem.containsKey("quantity") ? Integer.valueOf(selectedItem.getString("quantity")) : 0, selectedItem.getString("uid"), selectedItem.getString("additionalInfo"), errorReturn);
		} else if(!checkValidation(selectedItem)) {
			ProgressDialogDismiss();
			
			errorReturn = new InAppCallback.ErrorStateValue("c2s", "11", "Wrong request data.");
			resultPostInApp(3, selectedItem.getString("pid"), selectedItem.containsKey("quantity") ? Integer.valueOf(selectedItem.getString("quantity")) : 0, selectedItem.getString("uid"), selectedItem.getString("additionalInfo"), errorReturn);
		} else {
			ProgressDialogShow();
			
			// The developer payload carries price, uid and additionalInfo. It comes back inside
			// PurchaseData, and the restore path reads it to recover uid and additionalInfo.
			mPurchaseClient.launchPurchaseFlowAsync(IAP_API_VERSION, activity, PURCHASE_REQUEST_CODE, selectedItem.getString("pid"), "", IapEnum.ProductType.IN_APP.getType(), getDeveloperPayload(selectedItem), "", false, new PurchaseClient.PurchaseFlowListener() {
				
				@Override
				public void onSuccess(PurchaseData paramPurchaseData) {
					ProgressDialogDismiss();
					
					LogI("launchPurchaseFlowAsync onSuccess, paramPurchaseData : " + paramPurchaseData.toString());
					
					// The purchase is consumed before anything is stored, so a row is written only
					// after the consume succeeds.
					consumeItem(paramPurchaseData, selectedItem);
				}
				
				@Override
				public void onErrorSecurityException() {
					LogI("launchPurchaseFlowAsync onErrorSecurityException, 비정상 앱에서 결제가 요청되었습니다");
					ProgressDialogDismiss();
					
					InAppCallback.ErrorStateValue errorReturn = new InAppCallback.ErrorStateValue("c2s", "11", "Error while purchasing");
					resultPostInApp(3, selectedItem.getString("pid"), selectedItem.containsKey("quantity") ? Integer.valueOf(selectedItem.getString("quantity")) : 0, selectedItem.getString("uid"), selectedItem.getString("additionalInfo"), errorReturn);
				}
				
				@Override
				public void onErrorRemoteException() {
					LogI("launchPurchaseFlowAsync onErrorRemoteException, 원스토어 서비스와 연결을 할 수 없습니다");
					ProgressDialogDismiss();
					
					InAppCallback.ErrorStateValue errorReturn = new InAppCallback.ErrorStateValue("c2s", "11", "Error while purchasing");
					resultPostInApp(3, selectedItem.getString("pid"), selectedItem.containsKey("quantity") ? Integer.valueOf(selectedItem.getString("quantity")) : 0, selectedItem.getString("uid"), selectedItem.getString("additionalInfo"), errorReturn);
				}
				
				@Override
				public void onErrorNeedUpdateException() {
					LogI("launchPurchaseFlowAsync onErrorNeedUpdateException");
					ProgressDialogDismiss();
	
					InAppCallback.ErrorStateValue errorReturn = new InAppCallback.ErrorStateValue("c2s", "11", "Error while purchasing");
					resultPostInApp(3, selectedItem.getString("pid"), selectedItem.containsKey("quantity") ? Integer.valueOf(selectedItem.getString("quantity")) : 0, selectedItem.getString("uid"), selectedItem.getString("additionalInfo"), errorReturn);
				}
										
				@Override
				public void onError(IapResult paramIapResult) {
					LogI("launchPurchaseFlowAsync onError, paramIapResult : " + paramIapResult.toString());
					ProgressDialogDismiss();
	
					InAppCallback.ErrorStateValue errorReturn = new InAppCallback.ErrorStateValue("c2s", "11", "Error while purchasing");
					resultPostInApp(3, selectedItem.getString("pid"), selectedItem.containsKey("quantity") ? Integer.valueOf(selectedItem.getString("quantity")) : 0, selectedItem.getString("uid"), selectedItem.getString("additionalInfo"), errorReturn);
				}
			});	
		}		
	}
	
	/**
	 * selectedItem is the original request for a fresh purchase and null for a restored one; the
	 * two onSuccess branches differ in where uid, quantity and additionalInfo come from.
	 */
	private void consumeItem(final PurchaseData purchaseData, final Bundle selectedItem) {
		LogI("consumeItem() :: getProductId - " + purchaseData.getProductId() + " getPurchaseId -" + purchaseData.getPurchaseId());
		
		if (mPurchaseClient == null) {
			LogI("PurchaseClient is not initialized");
		} else {
			mPurchaseClient.consumeAsync(IAP_API_VERSION, purchaseData, new PurchaseClient.ConsumeListener() {
				
				@Override
				public void onError(IapResult result) {
					LogI("consumeAsync onError, " + result.toString());
					
					InAppCallback.ErrorStateValue errorReturn = new InAppCallback.ErrorStateValue("c2s", "11", "Error while consuming.");				
					resultPostInApp(3, selectedItem.getString("pid"), selectedItem.containsKey("quantity") ? Integer.valueOf(selectedItem.getString("quantity")) : 0, selectedItem.getString("uid"), selectedItem.getString("additionalInfo"), errorReturn);
				}
				
				@Override
				public void onSuccess(PurchaseData paramPurchaseData) {
					// Fresh purchase: pid comes from the store's PurchaseData and the rest from
					// the request, then processing starts at once.
					if (selectedItem != null) {
						LogI("consumeItem selectedItem is not null, paramPurchaseData : " + paramPurchaseData.toString());
						
						Bundle successItem = new Bundle();
						successItem.putString("pid", paramPurchaseData.getProductId());
						successItem.putString("quantity", selectedItem.getString("quantity"));
						successItem.putString("uid", selectedItem.getString("uid"));
						successItem.putString("additionalInfo", selectedItem.getString("additionalInfo"));
						
						setDB("onConsumed", successItem, getTransactionData(paramPurchaseData, successItem), "", "", "");
						
						processPurchasedDataEx();
					} else if (selectedItem == null) {
						LogI("consumeItem selectedItem is null, paramPurchaseData : " + paramPurchaseData.toString());
						
						// Restored purchase: recover uid and additionalInfo from the developer payload
						Bundle successItem = new Bundle();
						successItem.putString("pid", paramPurchaseData.getProductId());
						// Restored purchases are always recorded with quantity 1.
						successItem.putString("quantity", "1");
						
						try{
							JSONObject jsonDeveloperPayload = new JSONObject(paramPurchaseData.getDeveloperPayload());
							// Keys missing from the payload are stored as null. A payload that is
							// not JSON lands in the catch blocks and also yields null uid and
							// additionalInfo.
							successItem.putString("uid", jsonDeveloperPayload.has("uid") ? jsonDeveloperPayload.optString("uid") : null);
							successItem.putString("additionalInfo", jsonDeveloperPayload.has("additionalInfo") ? jsonDeveloperPayload.optString("additionalInfo") : null);
						} catch (JSONException e) {
							e.printStackTrace();
							LogI("ConsumeListener onSuccess JSONException");															
							successItem.putString("uid", null);
							successItem.putString("additionalInfo", null);
						} catch (Exception e) {
							e.printStackTrace();
							LogI("ConsumeListener onSuccess Exception");
							successItem.putString("uid", null);
							successItem.putString("additionalInfo", null);
						}
						
						// Unlike the fresh-purchase branch, this does not start processing;
						// onLoadPurchaseInApp and resume (through the isCBSuccess flag set by
						// setDB) pick the rows up.
						setDB("onConsumed", successItem, getTransactionData(paramPurchaseData, successItem), "", "", "");
					}
				}
				
				@Override
				public void onErrorSecurityException() {
					LogI("consumeAsync onErrorSecurityException, 비정상 앱에서 결제가 요청되었습니다");
					
					InAppCallback.ErrorStateValue errorReturn = new InAppCallback.ErrorStateValue("c2s", "11", "Error while consuming.");				
					resultPostInApp(3, selectedItem.getString("pid"), selectedItem.containsKey("quantity") ? Integer.valueOf(selectedItem.getString("quantity")) : 0, selectedItem.getString("uid"), selectedItem.getString("additionalInfo"), errorReturn);
				}
				
				@Override
				public void onErrorRemoteException() {
					LogI("consumeAsync onErrorRemoteException, 원스토어 서비스와 연결을 할 수 없습니다");
					
					InAppCallback.ErrorStateValue errorReturn = new InAppCallback.ErrorStateValue("c2s", "11", "Error while consuming.");				
					resultPostInApp(3, selectedItem.getString("pid"), selectedItem.containsKey("quantity") ? Integer.valueOf(selectedItem.getString("quantity")) : 0, selectedItem.getString("uid"), selectedItem.getString("additionalInfo"), errorReturn);
				}
				
				@Override
				public void onErrorNeedUpdateException() {
					LogI("consumeAsync onErrorNeedUpdateException, 원스토어 서비스앱의 업데이트가 필요합니다");
					
					InAppCallback.ErrorStateValue errorReturn = new InAppCallback.ErrorStateValue("c2s", "11", "Error while consuming.");				
					resultPostInApp(3, selectedItem.getString("pid"), selectedItem.containsKey("quantity") ? Integer.valueOf(selectedItem.getString("quantity")) : 0, selectedItem.getString("uid"), selectedItem.getString("additionalInfo"), errorReturn);
					
					// Besides reporting the error, this sends the user to the update or install
					// flow.
					updateOrInstallOneStoreService();
				}			
			});
		}
	}
	
	/**
	 * Processes only the first stored purchase row per run. Columns follow the order setDB writes:
	 * 0 id, 1 pid, 2 quantity, 3 uid, 4 transaction JSON, 5 status, 6 to 8 error fields, 9 cached
	 * verification response, 10 additionalInfo.
	 */
	private void processPurchasedDataEx() {
		LogI("processPurchasedDataEx");
		
		// A call made while a run is active is dropped, not queued.
		if (sendThread != null && sendThread.isAlive()) {
		 	LogI("processPurchasedData - sendThread is Alive, return");
		
		 	return;
		}
		
		sendThread = new Thread(new Runnable() { 
			public void run() {		
				BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
				try
				{
					ProgressDialogShow();
						
					String[][] purchasedData =  db.getPurchaseData();
							
					// Returning here still goes through the finally block, which closes the
					// database and dismisses the spinner shown above.
					if (purchasedData == null) {
						LogI("purchasedData is nothing");

						return;
					}
							
					LogI("processPurchasedData(buy) - autoVerify : " + autoVerify);
							
					for (int y = 0; y < purchasedData.length; y++) {
						LogI("purchasedData[" + y + "][0] : " + purchasedData[y][0]);
					 	LogI("purchasedData[" + y + "][1] : " + purchasedData[y][1]);
					 	LogI("purchasedData[" + y + "][2] : " + purchasedData[y][2]);
					 	LogI("purchasedData[" + y + "][3] : " + purchasedData[y][3]);
					 	LogI("purchasedData[" + y + "][4] : " + purchasedData[y][4]);
					 	LogI("purchasedData[" + y + "][5] : " + purchasedData[y][5]);
					 	LogI("purchasedData[" + y + "][6] : " + purchasedData[y][6]);
					 	LogI("purchasedData[" + y + "][7] : " + purchasedData[y][7]);
					 	LogI("purchasedData[" + y + "][8] : " + purchasedData[y][8]);
					 	LogI("purchasedData[" + y + "][9] : " + purchasedData[y][9]);
					 	LogI("purchasedData[" + y + "][10] : " + purchasedData[y][10]);
					}
					
					// Only rows with status "onConsumed" go to verification; a row with any other
					// status is deleted and reported with code 3.
					if ("onConsumed".compareTo(purchasedData[0][5]) == 0) {
						LogI("onConsumed");

						// With autoVerify off, the row is reported as a success immediately,
						// without contacting the server.
						if (autoVerify) {
							int resultBill;
							String S_BILL = null;
							String responseStr = null;
							String errormsg = null;

							try {									
								// Column 9 caches the verification response so it is only requested once
								if (purchasedData[0][9] == null) {
									if (InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
										S_BILL = Utility.getString(23);
									} else if (InApp.getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER) {
										S_BILL = Utility.getString(4);
									} else {
										S_BILL = Utility.getString(3);
									}
										
									// A type 1 payload adds tstore_appid and the transaction
									// parsed from column 4 to the common fields. The raw response,
									// even an error, is cached in column 9 before it is parsed.
									responseStr = sendToServer(strPostDataBuilder(1, purchasedData[0]), S_BILL);
									db.updatePurchase(purchasedData[0][0], purchasedData[0][1], purchasedData[0][2], purchasedData[0][3], purchasedData[0][4], purchasedData[0][5], purchasedData[0][6], purchasedData[0][7], purchasedData[0][8], responseStr,purchasedData[0][10]);
								} else {
									responseStr = purchasedData[0][9];
								}
									
								// A null response becomes an empty string, which is not valid
								// JSON, so it falls into the retry path below.
								JSONObject toBeParsed = new JSONObject((responseStr == null ? "" : responseStr));									
								
								resultBill = toBeParsed.getInt("result");
								errormsg = toBeParsed.optString("errormsg");
								LogI("ErrorMsg : " + errormsg);
							} catch (JSONException e) {
								// On a parse failure the cached response is cleared so the next
								// run asks the server again, and error 8 is reported.
								e.printStackTrace();
								db.updatePurchase(purchasedData[0][0], purchasedData[0][1], purchasedData[0][2], purchasedData[0][3], purchasedData[0][4], purchasedData[0][5], purchasedData[0][6], purchasedData[0][7], purchasedData[0][8], null, purchasedData[0][10]);															
								db.close();
								    	
								LogI("JSONObject Parse Failed : " + responseStr);

								ProgressDialogDismiss();

								InAppCallback.ErrorStateValue errorReturn = new InAppCallback.ErrorStateValue("c2s", "8", "Wrong receive data. Please try again.");												
								resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], errorReturn);

								return;
							}
							
							// Server result 0 is success and 1 is rejection; 2 and any other value
							// mean try again. Only result 1 removes the row, and every result
							// except 0 clears column 9 so verification is repeated.
							switch(resultBill) {
								case 0 :
									// The verified row stays in the database; iapBuyFinish later
									// removes it and queues its log.
									db.close();
									ProgressDialogDismiss();
									
									// makeSuccessStateValue passes the transaction from column 4
									// back to the caller.
									resultPostInApp(2, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], makeSuccessStateValue(purchasedData[0]));
									return;
								case 1 :
									db.deletePurchase(purchasedData[0][0]);														    	
									db.close();
										
									ProgressDialogDismiss();
										
									InAppCallback.ErrorStateValue errorReturn = new InAppCallback.ErrorStateValue("c2s", "1", "검증 실패");												
									resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], errorReturn);

									return;
								case 2 :
									db.updatePurchase(purchasedData[0][0], purchasedData[0][1], purchasedData[0][2], purchasedData[0][3], purchasedData[0][4], purchasedData[0][5], purchasedData[0][6], purchasedData[0][7], purchasedData[0][8], null, purchasedData[0][10]);													    	
									db.close();
										
									ProgressDialogDismiss();

									errorReturn = new InAppCallback.ErrorStateValue("c2s", "2", "검증 요청이 원활하지 않습니다, 잠시 후 다시 시도해 주세요.");										
									resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], errorReturn);

									return;
								default:
									db.updatePurchase(purchasedData[0][0], purchasedData[0][1], purchasedData[0][2], purchasedData[0][3], purchasedData[0][4], purchasedData[0][5], purchasedData[0][6], purchasedData[0][7], purchasedData[0][8], null, purchasedData[0][10]);									    	
									db.close();
										
									ProgressDialogDismiss();
																	
									errorReturn = new InAppCallback.ErrorStateValue("c2s", "3", "서버 응답이 원활하지 않습니다, 잠시 후 다시 시도해 주세요.");										
									resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], errorReturn);
										
									return;
							}
						} else {								    	
							db.close();
							
							ProgressDialogDismiss();

							resultPostInApp(2, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], makeSuccessStateValue(purchasedData[0]));
							return;
						}
					} else {
						db.deletePurchase(purchasedData[0][0]);										    	
						db.close();
						
						ProgressDialogDismiss();
	
						resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], makeSuccessStateValue(purchasedData[0]));
						return;
					}
				} finally {
					// Runs on every exit, including the early returns above, so the spinner shown
					// at the start of the run is always dismissed.
					db.close();
					
					ProgressDialogDismiss();
				}
			}
		});
				
		sendThread.start();
	}
	
	@Override
	protected void iapBuyFinish() {
		LogI("BuyFinish");
		
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String[][] purchasedData = db.getPurchaseData();
		
		try	{
			if (purchasedData != null) {
				if(purchasedData.length > 0){
					String logData = strPostDataBuilder(2, purchasedData[0]);
					db.updateLogData(logData);
					db.deletePurchase(purchasedData[0][0]);
					db.close();
					sendLogEx();
				}
			}
		} finally {						
			db.close();
		}			
	}

	@Override
	protected void pause() {
		LogI("pause");
	}

	@Override
	protected void resume() {
		LogI("resume");

		// Reprocesses only if setDB has written a consumed purchase since the last resume; the
		// flag is cleared even when no rows remain.
		if (isCBSuccess) {
			BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
			String[][] purchasedData = db.getPurchaseData();
			db.close();
				
			if (purchasedData != null && purchasedData.length > 0) {
				processPurchasedDataEx();
			}
			
			isCBSuccess = false;
		}		
	}
	
	@Override
	protected void iapUseTestServer() {
		super.iapUseTestServer();
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	}
	
	/**
	 * Requires a non-empty appid (set in iapInitialize), pid and additionalInfo; uid and quantity
	 * are not checked.
	 */
	private boolean checkValidation(Bundle selectedItem) {
		String aid = appid;
		String pid = selectedItem.getString("pid");
		String additionalInfo = selectedItem.getString("additionalInfo");
			
		if (TextUtils.isEmpty(aid) || TextUtils.isEmpty(pid) || TextUtils.isEmpty(additionalInfo)) {
			LogI("checkValidation false");
			
			return false;
		}
		
		LogI("checkValidation true");
		
		return true;
	}
	
	/**
	 * Each call stores a new row keyed by a hash of the current time in milliseconds, with column
	 * 9 null so verification will be requested. The argument order here sets the column layout
	 * that processPurchasedDataEx reads.
	 */
	private void setDB(String result, Bundle reqData, String transaction, String errValue, String errCode, String errMsg) {
		isCBSuccess = true;
		
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		
		db.updatePurchase( 	DefaultBilling.makeHash(String.valueOf(System.currentTimeMillis())),
							reqData.getString("pid"),
							reqData.getString("quantity"),
							reqData.getString("uid"),
							transaction,
							result,
							errValue,
							errCode,
							errMsg,
							null,
							reqData.getString("additionalInfo") );
		db.close();
		
		ProgressDialogDismiss();
	}

	/**
	 * Uploads every stored log entry in one background run; column 0 of each log row is the full
	 * JSON body, sent unchanged.
	 */
	private void sendLogEx() {
		LogI("sendLogEx");
		
		if (logThread != null && logThread.isAlive()) {
			return;
		}
		
		logThread = new Thread(new Runnable() {
			public void run() {
				BillingDatabase db = new BillingDatabase(activity.getApplicationContext());							
				try{
					String responseStr = null;					
					String[][] logData = db.getLogData();
					
					for (int y = 0; y < logData.length; y++) {
						LogI("logData[" + y + "][0] : " + logData[y][0]);
					}
					
					if (logData != null) {
						int resultLog;
						String S_LOG = null;						
						// Chooses the log endpoint by server state, in the same way as the init
						// and verification calls.
						if (InApp.getServerState() == ModuleManager.SERVER_STATE.SANDBOX_SERVER) {
							S_LOG = Utility.getString(24);
						} else if (InApp.getServerState() == ModuleManager.SERVER_STATE.STAGING_SERVER) {
							S_LOG = Utility.getString(6);
						} else {
							S_LOG = Utility.getString(5);
						}
						
						for (int i = 0; i < logData.length; i++) {										
							// Each entry is sent on its own; a null or unparsable response leaves
							// resultLog at -1, which keeps the entry.
							responseStr = sendToServer(logData[i][0], S_LOG);
							resultLog = -1;
			
							if (responseStr != null) {
								try {									
									JSONObject toBeParsed = new JSONObject(responseStr);
									
									resultLog = toBeParsed.getInt("result");
									String errormsg = toBeParsed.optString("errormsg");
									LogI("ErrorMsg : " + errormsg);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								LogI("responseStr is null");
							}
							
							// Only results 0 and 2 remove the log entry; anything else is retried later
							switch(resultLog) {
								case 0 :
									db.deleteLogData(logData[i][0]);									
									break;

								case 1 :									
									break;	

								case 2 :
									db.deleteLogData(logData[i][0]);									
									break;

								default: 
									break;
							}
						}
					}
				} catch (Exception e) {
					LogI("sendLogEx exception");
					e.printStackTrace();
				} finally {
					db.close();
				}
			}
		});
		
		logThread.start();
	}

	/**
	 * Cancelable, so the user can close the spinner while a request is still running.
	 */
	private ProgressDialog onCreateProgressDialog() {
		ProgressDialog pDialog = new ProgressDialog(activity);
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);			
		pDialog.setMessage("결제 정보를 확인하고 있습니다...");
		pDialog.setCancelable(true);
		
		return pDialog;
	}

	/**
	 * Only the isShowing check runs on the calling thread; creation and show are posted to the UI
	 * thread, so this can be called from worker threads.
	 */
	private synchronized void ProgressDialogShow() {
		LogI("Show Dialog");
		
		if (progressDialog == null || !progressDialog.isShowing()) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						progressDialog = onCreateProgressDialog();
						progressDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}		
			});
		}
	}

	/**
	 * Always posted to the UI thread; it does nothing if no dialog has been created yet.
	 */
	private synchronized void ProgressDialogDismiss() {
		LogI("Dismiss Dialog");

		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (progressDialog != null)
					{
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}		
		});
	}
	
	/**
	 * Builds the JSON body for server calls. All types share the device fields, and datas, when
	 * given, is a purchase row whose columns 3 and 10 supply uid and additionalInfo. Type 0 adds
	 * apiver only; types 1 and 2 also add tstore_appid and the transaction parsed from column 4.
	 */
	private String strPostDataBuilder(int type, String[] datas) {
		LogI("strPostDataBuilder");
				
		JSONObject jsonObjectPostData = new JSONObject();
		
		String mdn = moduleData.getMobileDeviceNumber();
    	String mac = moduleData.getMacAddress();
    	
		try {
			jsonObjectPostData.put("market", "tstore");
			jsonObjectPostData.put("appid", moduleData.getAppID());
			jsonObjectPostData.put("appversion", moduleData.getAppVersion());
			jsonObjectPostData.put("device", moduleData.getDeviceModel());
			jsonObjectPostData.put("udid", GetUDID());													    
			jsonObjectPostData.put("osversion", moduleData.getOSVersion());
			jsonObjectPostData.put("country", moduleData.getCountry());
			jsonObjectPostData.put("language", moduleData.getLanguage());
			
			// mac and mdn are left out when null rather than sent as null.
			if(mac != null) {
				jsonObjectPostData.put("mac", mac);
			}
			
			if(mdn != null) {
				jsonObjectPostData.put("mdn", mdn);
			}

			jsonObjectPostData.put("androidid", moduleData.getAndroidID());
			
			if (datas != null) {
				jsonObjectPostData.put("uid", datas[3]);
			}
			
			jsonObjectPostData.put("did", moduleData.getDID());
			jsonObjectPostData.put("libver", VERSION);
			jsonObjectPostData.put("vid", getVID());
			
			if (datas != null) {
				jsonObjectPostData.put("additionalInfo", datas[10]);
			}
			
			// The object returned by addNetworkDataFromJson replaces the local one, so the
			// type-specific fields are added to that result.
			jsonObjectPostData = moduleData.addNetworkDataFromJson(jsonObjectPostData);
			
			switch(type) {
				case 0 :
					jsonObjectPostData.put("apiver", IAP_API_VERSION);
					
					break;
					
				case 1 :
				case 2 :
					jsonObjectPostData.put("apiver", IAP_API_VERSION);
					jsonObjectPostData.put("tstore_appid", appid);
						
					// If column 4 is not valid JSON, the exception is caught below and the body is
					// returned without "transaction".
					JSONObject datas_4 = new JSONObject(datas[4]);
					jsonObjectPostData.put("transaction", datas_4);
					
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		LogI("jsonObjectPostData : " + jsonObjectPostData.toString());
		
		return jsonObjectPostData.toString();
	}

	/**
	 * Fills only indices 0, 1 and 4 of a 42-slot array; all the others stay null. Index 4 carries
	 * the stored transaction JSON.
	 */
	private String[] makeSuccessStateValue(String[] data) {
		String[] ret = new String[42];
		ret[0] = String.valueOf(2);
		ret[1] = "Tstore";
		ret[4] = data[4];
					
		return ret;
	}
	
	private void updateOrInstallOneStoreService() {	
		if (activity != null) {
			LogI("launchUpdateOrInstallFlow");
			
			PurchaseClient.launchUpdateOrInstallFlow(activity);
		} else {
			LogI("updateOrInstallOneStoreService activity is null");
		}
	}
	
	
	PurchaseClient.ConsumeListener mConsumeListener = null;
	
	/**
	 * Called from onConnected; the chain continues in mBillingSupportedListener.
	 */
	private void checkBillingSupportedAndLoadProducts() {
		LogI("checkBillingSupportedAndLoadProducts()");
		
		if (mPurchaseClient == null) {	
			LogI("PurchaseClient is not initialized");
		} else {
			mPurchaseClient.isBillingSupportedAsync(IAP_API_VERSION, mBillingSupportedListener);
		}
	}
	
	/**
	 * Connection events: a connect triggers the billing-support check, a needed update sends the
	 * user to the update flow, and a disconnect is only logged.
	 */
	PurchaseClient.ServiceConnectionListener mServiceConnectionListener = new PurchaseClient.ServiceConnectionListener() {	
		@Override
		public void onErrorNeedUpdateException() {
			LogI("ServiceConnectionListener onErrorNeedUpdateException");
		
			updateOrInstallOneStoreService();
		}
		
		@Override
		public void onDisconnected() {
			LogI("ServiceConnectionListener onDisconnected");
		}
		
		@Override
		public void onConnected() {
			LogI("ServiceConnectionListener onConnected");
		
			checkBillingSupportedAndLoadProducts();
		}
	};
	
	/**
	 * The last step before the product query; every outcome dismisses the spinner.
	 */
	PurchaseClient.BillingSupportedListener mBillingSupportedListener = new PurchaseClient.BillingSupportedListener() {		
		
		@Override
		public void onSuccess() {
			ProgressDialogDismiss();
			
			LogI("isBillingSupportedAsync onSuccess");
			
			// Billing is supported, so the catalogue is queried with the IDs kept from
			// iapInitialize.
			loadAllProducts(pids);
		}
		
		@Override
		public void onErrorSecurityException() {
			ProgressDialogDismiss();
			LogI("isBillingSupportedAsync onErrorSecurityException, 비정상 앱에서 결제가 요청되었습니다");
		}
		
		@Override
		public void onErrorRemoteException() {
			ProgressDialogDismiss();
			LogI("isBillingSupportedAsync onErrorRemoteException, 원스토어 서비스와 연결을 할 수 없습니다");
		}
		
		@Override
		public void onErrorNeedUpdateException() {
			ProgressDialogDismiss();
			LogI("isBillingSupportedAsync onErrorNeedUpdateException, 원스토어 서비스앱의 업데이트가 필요합니다");
		}
		
		@Override
		public void onError(IapResult result) {
			ProgressDialogDismiss();
			
			LogI("isBillingSupportedAsync onError, " + result.toString());
			
			// Only the need-login result leads anywhere; other errors end setup without
			// isSuccessInitialize ever being set.
			if (IapResult.RESULT_NEED_LOGIN == result) {
				loadLoginFlow();
			}
		}
	};
	
	private void loadLoginFlow() {
		LogI("loadLoginFlow()");
		
		if (mPurchaseClient == null) {
			LogI("PurchaseClient is not initialized");
		} else {
			// The login flow starts only if the user picks "yes"; "no" ends setup here.
			alertDecision("원스토어 계정 정보를 확인 할 수 없습니다. 로그인 하시겠습니까?", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mPurchaseClient.launchLoginFlowAsync(IAP_API_VERSION, activity, LOGIN_REQUEST_CODE, mLoginFlowListener);
				}
			});
		}
	}

	/**
	 * Posts to the UI thread so listener callbacks on any thread can call it.
	 */
	public void alertDecision(final String message, final DialogInterface.OnClickListener posListener) {
		activity.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				AlertDialog.Builder bld = new AlertDialog.Builder(activity);
				bld.setMessage(message).setPositiveButton("yes", posListener).setNegativeButton("no", null).create().show();
			}
		});			
	}
	
	PurchaseClient.LoginFlowListener mLoginFlowListener = new PurchaseClient.LoginFlowListener() {
		
		@Override
		public void onSuccess() {
			LogI("launchLoginFlowAsync onSuccess");
			ProgressDialogDismiss();
			// After login the product query runs directly, without the billing-support check.
			loadAllProducts(pids);
		}
		
		@Override
		public void onErrorSecurityException() {
			LogI("launchLoginFlowAsync onError, 비정상 앱에서 결제가 요청되었습니다");
			ProgressDialogDismiss();			
		}
		
		@Override
		public void onErrorRemoteException() {
			LogI("launchLoginFlowAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
			ProgressDialogDismiss();
		}
		
		@Override
		public void onErrorNeedUpdateException() {
			LogI("launchLoginFlowAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
			ProgressDialogDismiss();
			updateOrInstallOneStoreService();
		}
		
		@Override
		public void onError(IapResult paramIapResult) {
			LogI("launchLoginFlowAsync onError, " + paramIapResult.toString());
			ProgressDialogDismiss();
		}
	};
	
	/**
	 * Copies the IDs into a list and queries them as in-app products.
	 */
	private void loadAllProducts(final String[] pids) {
		ArrayList<String> inapp = new ArrayList<String>();
		int pidCount = 0;
		
		for (String pid : pids) {
			inapp.add(pids[pidCount]);
			
			pidCount++;
		}

		loadProducts(IapEnum.ProductType.IN_APP, inapp);
	}
	
	/**
	 * Turns the store's product details into InAppCallback.ItemList entries, posts them and caches
	 * them.
	 */
	PurchaseClient.QueryProductsListener mQueryProductsListener = new PurchaseClient.QueryProductsListener() {		
		@Override
		public void onSuccess(List<ProductDetail> productDetails) {
			LogI("queryProductsAsync onSuccess, productDetails : " + productDetails.toString());
			
			// Set before the null check, so setup counts as done even when the product list is
			// null.
			isSuccessInitialize = true;
	
			if (productDetails != null) {
				try {
					InAppCallback.ItemList[] itemList = new InAppCallback.ItemList[productDetails.size()];
					int i = 0;
					
					for (ProductDetail product : productDetails) {
						itemList[i] = new InAppCallback.ItemList();
						itemList[i].productID = product.getProductId();
						itemList[i].formattedString = product.getPrice();
						itemList[i].localizedTitle = product.getTitle();
						// localizedDescription receives the product type, not a description.
						itemList[i].localizedDescription = product.getType();
						
						i++; 
					}
					
					// Code 1 posts the item list with its size as the quantity argument; three
					// products give an array of three entries and 3.
					resultPostInApp(1, "", productDetails.size(), "", "", itemList);
					
					// Cached after posting, so getDeveloperPayload can find prices for later
					// purchases.
					allItemList = itemList;
				} catch (Exception e) {
					e.printStackTrace();
					LogI("itemListData Exception : " + e.toString());
				}
			} else {
				LogI("productList is null");
			}
			
			ProgressDialogDismiss();
		}
		
		@Override
		public void onErrorSecurityException() {
			LogI("queryProductsAsync onError, 비정상 앱에서 결제가 요청되었습니다");
			ProgressDialogDismiss();
		}
		
		@Override
		public void onErrorRemoteException() {
			LogI("queryProductsAsync onError, 원스토어 서비스와 연결을 할 수 없습니다");
			ProgressDialogDismiss();
		}
		
		@Override
		public void onErrorNeedUpdateException() {
			LogI("queryProductsAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다");
			ProgressDialogDismiss();
			
			updateOrInstallOneStoreService();
		}
		
		@Override
		public void onError(IapResult result) {
			LogI("queryProductsAsync onError, " + result.toString());
			ProgressDialogDismiss();
		}
	};
	
	private void loadProducts(IapEnum.ProductType productType, ArrayList<String> products) {
		LogI("loadProducts");
		
		if(mPurchaseClient == null) {
			LogI("PurchaseClient is not initialized");
		} else {
			mPurchaseClient.queryProductsAsync(IAP_API_VERSION, products, productType.getType(), mQueryProductsListener);
		}
	}
	
	private void loadPurchase() {
		LogI("loadPurchases()");
		
		loadPurchase(IapEnum.ProductType.IN_APP);
	}
	
	private void loadPurchase(final IapEnum.ProductType productType) {
		LogI("loadPurchase() :: productType - " + productType.getType());
		
		if (mPurchaseClient == null) {
			LogI("PurchaseClient is not initialized");
		} else {
			ProgressDialogShow();
			
			// The spinner shown here is dismissed by each callback of mQueryPurchaseListener.
			mPurchaseClient.queryPurchasesAsync(IAP_API_VERSION, productType.getType(), mQueryPurchaseListener);
		}
	}
	
	PurchaseClient.QueryPurchaseListener mQueryPurchaseListener = new PurchaseClient.QueryPurchaseListener() {		
		@Override
		public void onSuccess(List<PurchaseData> purchaseDataList, String productType) {
			LogI("queryPurchasesAsync onSuccess, " + purchaseDataList.toString());
			
			ProgressDialogDismiss();
			
			// Only in-app results go on to consumption; other product types only dismiss the
			// spinner.
			if (IapEnum.ProductType.IN_APP.getType().equalsIgnoreCase(productType)) {
				onLoadPurchaseInApp(purchaseDataList);
			}
		}
		
		@Override
		public void onErrorSecurityException() {
			LogI("queryPurchasesAsync onErrorSecurityException, 비정상 앱에서 결제가 요청되었습니다");				
			ProgressDialogDismiss();
		}
		
		@Override
		public void onErrorRemoteException() {
			LogI("queryPurchasesAsync onErrorRemoteException, 원스토어 서비스와 연결을 할 수 없습니다");
			ProgressDialogDismiss();
		}
		
		@Override
		public void onErrorNeedUpdateException() {
			LogI("queryPurchasesAsync onErrorNeedUpdateException, 원스토어 서비스앱의 업데이트가 필요합니다");
			ProgressDialogDismiss();
			updateOrInstallOneStoreService();
		}
		
		@Override
		public void onError(IapResult result) {
			LogI("queryPurchasesAsync onError, " + result.toString());
			ProgressDialogDismiss();
		}
	};
	
	/**
	 * Starts an asynchronous consume for each owned purchase, then starts processing straight
	 * away; rows written by consumes that finish later are picked up on a later processing run.
	 */
	private void onLoadPurchaseInApp(List<PurchaseData> purchaseDataList) {
		LogI("onLoadPurchaseInApp() :: purchaseDataList - " + purchaseDataList.toString());
		
		for(PurchaseData purchase : purchaseDataList) {
			consumeItem(purchase, null);
		}
		
		processPurchasedDataEx();
	}
		
	@Override
	protected void activityResult(int requestCode, int resultCode, Intent data) {
		super.activityResult(requestCode, resultCode, data);
		
		LogI("OneStore activityResult, resultCode : " + requestCode);
		
		ProgressDialogDismiss();
		
		switch(requestCode) {
			case LOGIN_REQUEST_CODE:
				LogI("OneStore activityResult user login");
				break;
					
			case PURCHASE_REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK) {
					if(!mPurchaseClient.handlePurchaseData(data)) {
						LogI("OneStore activityResult handlePurchaseData false");
					}
				} else {
					LogI("OneStore activityResult user cancled");
				}
				
				break;
		}
	}
	
	/**
	 * Builds the transaction stored in column 4: an object with "purchase_data" and "signature".
	 * purchase_data is itself serialized JSON holding the order fields and a rebuilt
	 * developerPayload string; the method returns "" on any exception.
	 */
	private String getTransactionData(PurchaseData purchaseData, Bundle bundle) {
		LogI("getTransactionData");		
		
		JSONObject transaction = new JSONObject();		
		JSONObject purchase_data = new JSONObject();		
		JSONObject developerPayload = new JSONObject();		
		JSONObject jsonDeveloperPayload = null;
		
		try {
			if (purchaseData.getDeveloperPayload() != null) {
				jsonDeveloperPayload = new JSONObject(purchaseData.getDeveloperPayload());
			} else {
            	LogI("jsonDeveloperPayload is null");
                
            	jsonDeveloperPayload = new JSONObject();
            }
			
			purchase_data.put("orderId", purchaseData.getOrderId());
			purchase_data.put("packageName", purchaseData.getPackageName());
			purchase_data.put("productId", purchaseData.getProductId());
			purchase_data.put("purchaseTime", purchaseData.getPurchaseTime());
			purchase_data.put("purchaseId", purchaseData.getPurchaseId());
			
			// A non-null bundle takes priority over the original payload for uid and
			// additionalInfo; empty values are left out.
			if (bundle != null) {
				if (!TextUtils.isEmpty(bundle.getString("uid"))) {
					developerPayload.put("uid", bundle.getString("uid"));
				}
			} else {
				if (!TextUtils.isEmpty(jsonDeveloperPayload.optString("uid"))) {
					developerPayload.put("uid", jsonDeveloperPayload.optString("uid"));
				}
			}
			
			// price is copied from the original payload, and optInt gives 0 when it is missing.
			// Example: original {"price":1100} with bundle uid "u1" yields a developerPayload
			// holding uid "u1" and price 1100.
			developerPayload.put("price", jsonDeveloperPayload.optInt("price"));
			
			if (bundle != null) {
				if (!TextUtils.isEmpty(bundle.getString("additionalInfo"))) {
					developerPayload.put("additionalInfo", bundle.getString("additionalInfo"));
				}
			} else {
				if (!TextUtils.isEmpty(jsonDeveloperPayload.optString("additionalInfo"))) {
					developerPayload.put("additionalInfo", jsonDeveloperPayload.optString("additionalInfo"));
				}
			}
			
			// The byte count is only logged.
			byte[] payloadSize = developerPayload.toString().getBytes();
			
			LogI("getTransactionData developerPayload : " + developerPayload.toString() +  ", payloadSize : " + payloadSize.length);
			
			purchase_data.put("developerPayload", developerPayload.toString());		
			
			LogI("getTransactionData purchase_data : " + purchase_data.toString());
			
			transaction.put("purchase_data", purchase_data.toString());
			transaction.put("signature", purchaseData.getSignature());
			
			LogI("getTransactionData transaction : " + transaction.toString());
			
			return transaction.toString();
		} catch (JSONException e) {
			LogI("getTransactionData JSONException");
			e.printStackTrace();
		} catch (Exception e) {
			LogI("getTransactionData Exception");
			e.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Builds the payload sent with the purchase: the cached price for the pid parsed as an
	 * integer, plus uid and additionalInfo only when they are non-empty.
	 */
	private String getDeveloperPayload(Bundle item) {
		LogI("getDeveloperPayload");
		
		JSONObject jsonData = new JSONObject();
		
		try {
			// If the price is not cached or is not a plain integer, Integer.valueOf throws, the
			// catch below logs it, and the whole payload becomes "".
			jsonData.put("price", Integer.valueOf(getPriceInItemList(item.getString("pid"))));	
			
			if (!TextUtils.isEmpty(item.getString("uid"))) {
				jsonData.put("uid", item.getString("uid"));
			}
			
			if (!TextUtils.isEmpty(item.getString("additionalInfo"))) {
				jsonData.put("additionalInfo", item.getString("additionalInfo"));
			}
			
			LogI("getDeveloperPayload data : " + jsonData.toString());
			
			return jsonData.toString();
		} catch (JSONException e) {
			LogI("getDeveloperPayload JSONException");
			e.printStackTrace();
		} catch (Exception e) {
			LogI("getDeveloperPayload exception");
			e.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Searches the cached product list in order and returns the first matching price string, or ""
	 * when nothing is cached or the pid is not listed.
	 */
	private String getPriceInItemList(String pid) {
		if (allItemList != null) {
			for (int i = 0; i < allItemList.length; i++) {
				if (allItemList[i].productID.equals(pid)) {
					return allItemList[i].formattedString;
				}
			}
		}
		
		return "";
	}
}
