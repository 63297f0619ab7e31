/*
 * Routes in-app purchase calls to one of several store backends, kept as a lazily created
 * singleton. initialize asks the server for the market list, creates and initializes a backend for
 * each listed id, waits for every backend's callback and reports the ids that succeeded. The
 * static selectedMarket decides which backend serves later calls. It is set from a single-entry
 * list, from the saved "selected_market" property, or from the choice made in the web view dialog
 * that showPayment opens. shopInfo, purchase, restore, balance, badge and showCharge validate
 * through checkParams and then delegate to markets.get(selectedMarket). Most results reach
 * listeners through a Handler on the main looper, and lifecycle and activity-result calls are
 * forwarded to every registered backend.
 */
package com.daldavel.module.hiveiap;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.Toast;

import com.daldavel.module.hiveiap.google.PlayStore;
import com.daldavel.module.hiveiap.google.PlayStoreBroadcastReceiver;
import com.daldavel.module.hiveiap.lebi.LebiStore;
import com.daldavel.module.hiveiap.onestore.OneStore;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HiveIAP extends BaseMarketAPI {
    private static final Logger logger = LoggerGroup.createLogger(HiveIAP.class.getSimpleName());
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed instance to another thread.
     */
    private static volatile HiveIAP mHiveIAP = null;

    /**
     * Market ids. They serve as the keys of markets and as the values stored in selectedMarket,
     * where 0 means no market is chosen.
     */
    public static final int MARKET_ID_APPLE_APPSTORE = 1;
    public static final int MARKET_ID_GOOGLE_PLAYSTORE = 2;
    public static final int MARKET_ID_DALDAVEL_LEBI = 3;
    public static final int MARKET_ID_LOCAL_ONESTORE = 4;

    /**
     * Mirrors the int ids above. The constructor walks it to seed markets, and showPayment maps a
     * web view result name to one of its values.
     */
    public enum MARKET_ID {
        APPLE_APPSTORE(MARKET_ID_APPLE_APPSTORE),
        GOOGLE_PLAYSTORE(MARKET_ID_GOOGLE_PLAYSTORE),
        DALDAVEL_LEBI(MARKET_ID_DALDAVEL_LEBI),
        LOCAL_ONESTORE(MARKET_ID_LOCAL_ONESTORE);

        int number;

        MARKET_ID(int n) {
            setValue(n);
        }

        public int getValue() {
            return number;
        }

        public String getStringValue() {
            return String.valueOf(number);
        }

        private void setValue(int n) {
            this.number = n;
        }
    }

    /**
     * Static and shared by every caller. It is 0 until initialize or showPayment picks a market,
     * and destroy resets it to 0; the delegating APIs read it on each call.
     */
    static int selectedMarket = 0;

    /**
     * Codes carried in HiveIAPResult. Most failures are negative, and listeners receive the same
     * values.
     */
    public static final int HIVEIAP_RESULT_OK                           = 0;
    public static final int HIVEIAP_RESTORE_NOT_OWNED                   = 10;
    public static final int HIVEIAP_RESULT_FAIL                         = -1000;
    public static final int HIVEIAP_INVALID_ARGUMENT                    = -1001;
    public static final int HIVEIAP_INVALID_JSON_FORMAT                 = -1002;
    public static final int HIVEIAP_NEED_LOGIN                          = -1003;
    public static final int HIVEIAP_NEED_RESTORE                        = -1004;
    public static final int HIVEIAP_NOT_SUPPORTED                       = -1005;
    public static final int HIVEIAP_USER_CANCELED                       = -1006;
    public static final int HIVEIAP_NETWORK_NOT_AVAILABLE               = -1007;
    public static final int HIVEIAP_BAD_RESPONSE                        = -1008;
    public static final int HIVEIAP_RESPONSE_FAIL                       = -1009;
    public static final int HIVEIAP_PURCHASE_STATE_UNAVAILABLE          = -1010;
    public static final int HIVEIAP_PURCHASE_TRANSACTION_ERROR          = -1011;
    public static final int HIVEIAP_NEED_INITIALIZE                     = -1012;
    public static final int HIVEIAP_UNKNOWN_ERROR                       = -2000;

    /**
     * Static holder for the Play Store broadcast listener, read and written only through the
     * static accessors below.
     */
    static PlayStoreBroadcastReceiver.GooglePlayBroadcastListener googlePlayBroadcastListener = null;
    /**
     * Backends keyed by market id. Every enum id starts with the NotSupportMarket placeholder, and
     * initialize replaces the entries for the markets the server lists.
     */
    SparseArray<BaseMarketAPI> markets = new SparseArray<BaseMarketAPI>();
    /**
     * Web view address for choosing a market, taken from the market response. When it is empty and
     * a market is already selected, showPayment skips the dialog.
     */
    String marketSelectUrl = null;
    /**
     * Tracks the pause state set by pause and cleared by resume.
     */
    boolean isPause = false;

    /**
     * Seeds every known id with the placeholder, so markets.get for any enum id returns an object
     * even before initialize has run.
     */
    private HiveIAP(Activity activity) {
        logger.v("[HiveIAP] create HiveIAP: " + Constants.Version);
        this.activity = activity;

        // Init markets
        MARKET_ID ids[] = MARKET_ID.values();
        for(MARKET_ID id : ids) {
            this.markets.put(id.getValue(), NotSupportMarket.getInstance());
        }
    }

    /**
     * The activity is used only on the first call, which creates the instance; later calls return
     * the existing instance and ignore their argument.
     */
    public static HiveIAP getInstance(Activity activity) {
        logger.v("[HiveIAP] getInstance");
        if (mHiveIAP == null) {
            synchronized (HiveIAP.class) {
                if (mHiveIAP == null) {
                    mHiveIAP = new HiveIAP(activity);
                }
            }
        }
        return mHiveIAP;
    }
    
    /**
     * Switches this class's logger output on or off.
     */
    public static void setLogged(boolean isLogged) {
        logger.setLogged(isLogged);
    }

    public static String getVersion() {
        return Constants.Version;
    }

    /**
     * Fetches the market list, sets up each backend and reports once every backend has answered.
     * isInitialized is true only when at least one market initialized successfully.
     */
    @Override
    public void initialize(final HiveIAPInterface.OnMarketListener listener) {

        // The server state chooses the staging or live endpoints below and whether a notice toast
        // is shown.
        final ModuleManager.SERVER_STATE serverState = ModuleManager.getInstance().getServerState();
        logger.v("[HiveIAP] initialize server state: " + serverState);

        final Handler handler = new Handler(Looper.getMainLooper());

        // A null listener ends the call before any network request, so there is no way to report a
        // result.
        if( listener == null) {
            logger.e("[HiveIAP] OnMarketListener is null");
            return;
        }

        // Set staging server url
        HiveIAPNetwork.setStaging(serverState);
        // The properties store is switched along with the network layer before the market request,
        // so later property reads and writes use the matching configuration.
        HiveIAPProperties.setStaging(serverState);

        // Staging and sandbox states show a long toast on the main thread so the active server is
        // visible on screen.
        switch (serverState) {
            case STAGING_SERVER:
            case SANDBOX_SERVER: {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "[HiveIAP] " + serverState + " enabled.", Toast.LENGTH_LONG).show();
                    }
                });
                break;
            }
            default:
                break;
        }

        // request market list
        HiveIAPNetwork.requestNetworkTask(activity, Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_MARKET,
                null, null, new HiveIAPNetwork.OnRequestNetworkTaskListener() {
                    // Handles the market response. Each failure branch clears isInitialized and
                    // reports BAD_RESPONSE or the server's own result through the main-looper
                    // handler.
                    @Override
                    public void onRequestNetworkTaskListener(final Constants.Network.Gateway.REQUEST_NETWORK_API requestCmd, final HiveIAPNetwork.Response response) {
                        logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_MARKET: " + response );
                        // With no response at all, the result is BAD_RESPONSE with no market ids.
                        if( response == null  ) {
                            isInitialized = false;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    logger.w("[HiveIAP] onMarketListener: initialize response error");
                                    listener.onMarketListener(new HiveIAPResult(HIVEIAP_BAD_RESPONSE, "[HiveIAP] initialize response error"), null);
                                }
                            });
                            return;
                        } else if ( response.isSuccess() ) {
                            // An empty market list is a bad response too: no market would report.
                            if( response instanceof HiveIAPNetwork.ResponseMarket && ((HiveIAPNetwork.ResponseMarket) response).mMarket_list.length > 0) {
                                final HiveIAPNetwork.ResponseMarket responseMarket = (HiveIAPNetwork.ResponseMarket) response;
                                // With exactly one market it is selected directly, without
                                // consulting the saved property.
                                if( responseMarket.mMarket_list.length == 1 ) {
                                    logger.i("[HiveIAP] Market list length: 1");
                                    selectedMarket = responseMarket.mMarket_list[0].getMarketId();
                                } else {
                                    // restore the market chosen earlier, if the server still offers it
                                    HiveIAPProperties.getInstance(activity).loadProperties();
                                    // Reads the id that showPayment saved after the user last
                                    // chose a market.
                                    String marketId = HiveIAPProperties.getInstance(activity).getProperty("selected_market");

                                    // An absent or unparseable property leaves 0, which stands for
                                    // "nothing saved".
                                    int marketIdNum = 0;
                                    if( !TextUtils.isEmpty(marketId) ) {
                                        try {
                                            marketIdNum = Integer.parseInt(marketId);
                                        } catch (NumberFormatException e) {}
                                    }

                                    // A miss resets selectedMarket to 0 and a hit breaks out of
                                    // the loop. For example, with list ids [2, 4] and saved "4",
                                    // the first pass sets 0 and the second sets 4 and stops.
                                    for (Market market : responseMarket.mMarket_list ) {
                                        if(market.mMarketId == marketIdNum) {
                                            selectedMarket = marketIdNum;
                                            logger.d("[HiveIAP] match with selected market property.");
                                            break;
                                        } else {
                                            selectedMarket = 0;
                                        }
                                    }

                                    // With no match, selectedMarket stays 0 and the choice is left
                                    // to showPayment.
                                    if( selectedMarket == 0 ) {
                                        logger.d("[HiveIAP] mismatch between response market ids and selected market property.");
                                    }
                                }

                                logger.i("[HiveIAP] selectedMarket: " + selectedMarket);
                                // Replaced on every successful initialize, possibly with null or
                                // empty, which showPayment treats as "no selection page".
                                marketSelectUrl = responseMarket.mMarketSelectUrl;
                                logger.i("[HiveIAP] marketSelectUrl: " + marketSelectUrl);

                                // Aggregates backend callbacks: each one raises the count whether
                                // it succeeded or not, and successful ids are collected. The final
                                // report fires only when the count reaches the list length, so
                                // each listed market must call back exactly once. The method is
                                // synchronized so that the count and the list stay consistent if
                                // callbacks arrive on different threads.
                                HiveIAPInterface.OnMarketListener innerMarketListener = new HiveIAPInterface.OnMarketListener() {
                                    ArrayList<Integer> marketIds = new ArrayList<Integer>();
                                    int initializedMarketCount = 0;
                                    @Override
                                    public synchronized void onMarketListener(HiveIAPResult result, int... market) {
                                        // Only the first vararg is read, since each backend
                                        // reports its own single id.
                                        logger.i("[HiveIAP] onMarketListener: " + result + ", market: " + market[0]);
                                        initializedMarketCount++;
                                        if (result.isSuccess()) {
                                            marketIds.add(market[0]);
                                        }

                                        // For example, with three listed markets where one is
                                        // unsupported, the third callback makes the count 3 and
                                        // marketIds holds two ids, which leads to the default
                                        // branch.
                                        if( initializedMarketCount == responseMarket.mMarket_list.length) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    final int[] resultMarkets = new int[marketIds.size()];

                                                    // No backend succeeded, so initialization fails with
                                                    // BAD_RESPONSE and null market ids.
                                                    switch (marketIds.size()) {
                                                        case 0: {
                                                            isInitialized = false;
                                                            logger.d("[HiveIAP] onMarketListener: initialize response: market initialize error");
                                                            listener.onMarketListener(new HiveIAPResult(HIVEIAP_BAD_RESPONSE, "[HiveIAP] ResponseMarket market initialize error"),null);
                                                            break;
                                                        }
                                                        // One success overrides the earlier choice. For
                                                        // example, if the saved id was 4 but only the Play
                                                        // Store (2) initialized, selectedMarket becomes 2.
                                                        case 1: {
                                                            selectedMarket = marketIds.get(0);
                                                            resultMarkets[0] = selectedMarket;

                                                            isInitialized = true;
                                                            logger.d("[HiveIAP] onMarketListener: initialize response: success, market: " + selectedMarket);
                                                            listener.onMarketListener(new HiveIAPResult(HIVEIAP_RESULT_OK, "success"), resultMarkets);
                                                            break;
                                                        }
                                                        // With several successes, selectedMarket keeps the
                                                        // value picked above, possibly 0, and all successful
                                                        // ids are returned in callback order.
                                                        default: {
                                                            int idx = 0;
                                                            for (int id : marketIds) {
                                                                resultMarkets[idx++] = id;
                                                            }

                                                            isInitialized = true;
                                                            logger.d("[HiveIAP] onMarketListener: initialize response: success");
                                                            listener.onMarketListener(new HiveIAPResult(HIVEIAP_RESULT_OK, "success"), resultMarkets);
                                                            break;
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                };

                                // initialize Markets
                                for (Market market_element : responseMarket.mMarket_list) {
                                    logger.i("[HiveIAP] Market: " + market_element);
                                    // Each known store backend is obtained with its server market
                                    // entry and stored in markets before its initialize call,
                                    // which later reports through innerMarketListener.
                                    switch (market_element.mMarketId) {
                                        case MARKET_ID_GOOGLE_PLAYSTORE: {
                                            PlayStore mPlayStore = PlayStore.getInstance(activity, market_element);
                                            markets.put(MARKET_ID_GOOGLE_PLAYSTORE, mPlayStore);
                                            mPlayStore.initialize(innerMarketListener);
                                            break;
                                        }
                                        case MARKET_ID_DALDAVEL_LEBI: {
                                            LebiStore mLebiStore = LebiStore.getInstance(activity, market_element);
                                            markets.put(MARKET_ID_DALDAVEL_LEBI, mLebiStore);
                                            mLebiStore.initialize(innerMarketListener);
                                            break;
                                        }
                                        case MARKET_ID_LOCAL_ONESTORE: {
                                            OneStore mOneStore = OneStore.getInstance(activity, market_element);
                                            markets.put(MARKET_ID_LOCAL_ONESTORE, mOneStore);
                                            mOneStore.initialize(innerMarketListener);
                                            break;
                                        }
                                        // Any other id, including the App Store id 1, gets the
                                        // placeholder and an immediate NOT_SUPPORTED callback so
                                        // that the count still reaches the list length.
                                        default: {
                                            markets.put(market_element.mMarketId, NotSupportMarket.getInstance());
                                            
                                            innerMarketListener.onMarketListener(new HiveIAPResult(HIVEIAP_NOT_SUPPORTED, "[HiveIAP] initialize not supported market"), market_element.mMarketId);

                                            break;
                                        }
                                    }
                                }
                            } else {
                                // The response succeeded but was not a market response or held an
                                // empty list, so no backend is set up.
                                isInitialized = false;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        logger.w("[HiveIAP] onMarketListener: ResponseMarket instance error");
                                        listener.onMarketListener(new HiveIAPResult(HIVEIAP_BAD_RESPONSE, "[HiveIAP] ResponseMarket instance error"), null);
                                    }
                                });
                            }
                        } else {
                            // The server reported failure, and its own result object is passed
                            // through to the listener.
                            isInitialized = false;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    logger.w("[HiveIAP] onMarketListener: ResponseMarket instance error " + response.mResult);
                                    listener.onMarketListener(response.mResult, null);
                                }
                            });
                        }
                    }
                }
        );
    }

    /**
     * Validates the call, upper-cases the location code, and if no market is chosen yet runs
     * showPayment first and delegates after a successful choice.
     */
    @Override
    public void shopInfo(final HiveIAPUser user, String locationCode, final HiveIAPInterface.OnShopInfoListener listener) {
        logger.v("[HiveIAP] shopInfo HiveIAPUser: " + user + ", locationCode: " + locationCode);

        final Handler handler = new Handler(Looper.getMainLooper());

        // A failed check is reported only when a listener exists, with no products and 0.
        final HiveIAPResult result = checkParams("shopInfo", user, listener);
        if ( result.isFailure() ) {
            if( listener != null ) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onShopInfoListener(result, null, 0);
                    }
                });
            }
            return;
        }

        // checkParams has already rejected a null listener, so listener is non-null from here on.
        if( TextUtils.isEmpty(locationCode) ) {
            logger.e("[HiveIAP] shopInfo locationCode is empty");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onShopInfoListener(new HiveIAPResult(HIVEIAP_INVALID_ARGUMENT, "[HiveIAP] shopInfo need locationCode"), null, 0);
                }
            });
            return;
        }

        // Locale.US keeps the upper-casing independent of the device locale.
        final String fLocationCode = locationCode.toUpperCase(Locale.US);

        // With no market chosen, the shop request waits for the market choice and is then sent to
        // the market showPayment set in selectedMarket, on the main looper.
        if( selectedMarket == 0) {
            logger.v("[HiveIAP] no selected market");
            showPayment(new HiveIAPInterface.OnMarketListener() {
                @Override
                public void onMarketListener(final HiveIAPResult result, int... scheme_market) {
                    if (result.isSuccess()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                markets.get(selectedMarket).shopInfo(user, fLocationCode, listener);
                            }
                        });
                    }
                    else {
                        logger.e("[HiveIAP] shopInfo showPayment failed");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onShopInfoListener(result, null, 0);
                            }
                        });
                    }
                }
            });
        } else {
            // With a market already chosen, the call is delegated directly on the caller's thread.
            markets.get(selectedMarket).shopInfo(user, fLocationCode, listener);
        }
    }

    /**
     * Checks the product and the server state, then refuses to buy while a saved transaction is
     * still pending; otherwise it delegates to the selected backend.
     */
    @Override
    public synchronized void purchase(final HiveIAPUser user, final String pid, final String developerPayload, final HiveIAPInterface.OnPurchaseListener listener) {
        logger.v("[HiveIAP] purchase HiveIAPUser: " + user + ", pid: " + pid);

        // Failures before the network request go through onPurchaseFinish, so the listener is
        // always called on the main looper.
        HiveIAPResult result = checkParams("purchase", user, listener);
        if ( result.isFailure() ) {
            if( listener != null ) {
                onPurchaseFinish(result, null, listener);
            }
            return;
        }

        if(TextUtils.isEmpty(pid)){
            logger.e("[HiveIAP] purchase pid is empty");
            onPurchaseFinish(new HiveIAPResult(HIVEIAP_INVALID_ARGUMENT, "[HiveIAP] purchase need pid"), null, listener);
            return;
        }

        // Unlike shopInfo, purchase does not open the market choice, so a market must already be
        // selected.
        if( selectedMarket == 0) {
            logger.w("[HiveIAP] purchase no selected market");
            onPurchaseFinish(new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] purchase need initialize, shop or showPayment API"), null, listener);
            return ;
        }

        // A null product means the product details are not known yet; per the error text, shop
        // info has to be fetched first.
        Product gameProduct = markets.get(selectedMarket).getProductInfo(pid);

        if( gameProduct == null ) {
            logger.e("[HiveIAP] purchase check error: need shop info for pid: " + pid);
            onPurchaseFinish(new HiveIAPResult(HIVEIAP_INVALID_ARGUMENT, "[HiveIAP] purchase check error: need shop info for pid: " + pid), null, listener);
            return ;
        }

        // The purchase-check request body carries the pid plus the price and currency taken from
        // the cached product.
        JSONObject jsonPurchaseCheckData = new JSONObject();
        try {
            jsonPurchaseCheckData.put("pid", pid);
            jsonPurchaseCheckData.put("price", gameProduct.getPrice());
            jsonPurchaseCheckData.put("currency", gameProduct.getCurrency());
        } catch (JSONException e) {
            logger.e("[HiveIAP] purchase pid error");
            onPurchaseFinish(new HiveIAPResult(HIVEIAP_INVALID_ARGUMENT, "[HiveIAP] purchase pid error: " + pid), null, listener);
            return ;
        }

        // The check runs asynchronously, and this method's lock is released on return, so it does
        // not cover the callback if that runs later.
        HiveIAPNetwork.requestNetworkTask(activity,
                Constants.Network.Gateway.REQUEST_NETWORK_API.REQUEST_PURCHASE_CHECK, user,
                jsonPurchaseCheckData, new HiveIAPNetwork.OnRequestNetworkTaskListener() {
                    @Override
                    public void onRequestNetworkTaskListener(Constants.Network.Gateway.REQUEST_NETWORK_API requestCmd, HiveIAPNetwork.Response response) {
                        logger.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_PURCHASE_CHECK: " + response);
                        if( response == null  ) {
                            onPurchaseFinish(new HiveIAPResult(HIVEIAP_BAD_RESPONSE, "[HiveIAP] purchase state response error"), null, listener);
                        } else if( response.isSuccess() ) {
                            if( response instanceof HiveIAPNetwork.ResponsePurchaseCheck) {
                                HiveIAPNetwork.ResponsePurchaseCheck responsePurchaseCheck = (HiveIAPNetwork.ResponsePurchaseCheck) response;
                                logger.d("[HiveIAP] purchase REQUEST_PURCHASE_CHECK was successful. " + responsePurchaseCheck.mResult);
                                // a market id saved here means an unfinished transaction that must be restored first
                                HiveIAPProperties.getInstance(activity).loadProperties();
                                // "purchase_transaction" holds a market id while a transaction is
                                // unfinished; empty or the none marker means nothing is pending.
                                String marketId = HiveIAPProperties.getInstance(activity).getProperty("purchase_transaction");
                                String TRANSACTION_NONE = "purchase_transaction_none";

                                // Only with no pending transaction is the purchase sent to the
                                // selected backend, which then reports to the caller's listener.
                                if( TextUtils.isEmpty(marketId) || TextUtils.equals(marketId, TRANSACTION_NONE)  ) {
                                    markets.get(selectedMarket).purchase(user, pid, developerPayload, listener);
                                } else {
                                    logger.i("[HiveIAP] purchase transaction market id: " + marketId);
                                    // A pending transaction blocks the purchase with NEED_RESTORE,
                                    // quoting the stored market id.
                                    onPurchaseFinish(new HiveIAPResult(HIVEIAP_NEED_RESTORE, "[HiveIAP] purchase need restore, market id: " + marketId), null, listener);
                                }
                            } else {
                                logger.w("[HiveIAP] REQUEST_PURCHASE_CHECK ResponsePurchaseCheck instance error");
                                onPurchaseFinish(new HiveIAPResult(HIVEIAP_BAD_RESPONSE, "[HiveIAP] ResponsePurchaseCheck instance error"), null, listener);
                            }
                        } else {
                            logger.w("[HiveIAP] REQUEST_PURCHASE_CHECK error: " + response.mResult);
                            // Server-side rejections are passed through with the server's own
                            // result.
                            onPurchaseFinish(response.mResult, null, listener);
                        }
                    }
                });

        return;
    }

    /**
     * Restores from the market recorded in a pending transaction if there is one; otherwise it
     * restores from the selected market.
     */
    @Override
    public synchronized void restore(final HiveIAPUser user, final HiveIAPInterface.OnRestoreListener listener) {
        logger.v("[HiveIAP] restore HiveIAPUser: " + user);

        HiveIAPResult result = checkParams("restore", user, listener);
        if ( result.isFailure() ) {
            if( listener != null ) {
                onRestoreFinish(result, null, listener);
            }
            return ;
        }

        if( selectedMarket == 0) {
            logger.w("[HiveIAP] purchase no selected market");
            onRestoreFinish(new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] restore need initialize, shop or showPayment API"), null, listener);
            return ;
        }

        // restore from the market of a saved unfinished transaction, if any
        HiveIAPProperties.getInstance(activity).loadProperties();
        String marketId = HiveIAPProperties.getInstance(activity).getProperty("purchase_transaction");
        String TRANSACTION_NONE = "purchase_transaction_none";

        // With no pending transaction, the restore goes to the currently selected backend.
        if( TextUtils.isEmpty(marketId) || TextUtils.equals(marketId, TRANSACTION_NONE)  ) {
            logger.i("[HiveIAP] restore no saved transaction market id. selected market: " + selectedMarket);
            markets.get(selectedMarket).restore(user, listener);
        } else {
            logger.i("[HiveIAP] restore transaction market id: " + marketId);
            // An unparseable stored id stays 0 and leads to the failure branch.
            int marketIdNum = 0;
            try {
                marketIdNum = Integer.parseInt(marketId);
            } catch (NumberFormatException e) {}

            if( marketIdNum != 0 ) {
                // The stored id can differ from selectedMarket. For example, a stored "2" while
                // OneStore (4) is selected restores from the Play Store backend.
                markets.get(marketIdNum).restore(user, listener);
            } else {
                logger.w("[HiveIAP] restore not supported market id: " + marketId );
                onRestoreFinish(new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] restore not supported market id: " + marketId), null, listener);
            }
        }
    }

    /**
     * Unlike shopInfo and purchase, every result here is given to the listener synchronously on
     * the caller's thread.
     */
    @Override
    public void balance(final HiveIAPUser user, final HiveIAPInterface.OnBalanceListener listener) {
        logger.v("[HiveIAP] balance HiveIAPUser: " + user);

        HiveIAPResult result = checkParams("balance", user, listener);
        if ( result.isFailure() ) {
            if( listener != null ) {
                listener.onBalanceListener(result, 0);
            }
            return;
        }

        // Requires a market that was already selected; no choice dialog is opened.
        if(selectedMarket == 0) {
            logger.w("[HiveIAP] balance no selected market");
            listener.onBalanceListener(new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] badge need initialize, shop or showPayment API"), 0);
            return ;
        }

        markets.get(selectedMarket).balance(user, listener);

        return;
    }

    /**
     * The location code is passed on as given and is not upper-cased as in shopInfo. As in
     * balance, results are given synchronously.
     */
    @Override
    public void badge(final HiveIAPUser user, String locationCode, final HiveIAPInterface.OnBadgeListener listener) {
        logger.v("[HiveIAP] badge HiveIAPUser: " + user + ", locationCode: " + locationCode);

        HiveIAPResult result = checkParams("badge", user, listener);
        if ( result.isFailure() ) {
            if( listener != null ) {
                listener.onBadgeListener(result, null);
            }
            return;
        }

        if( TextUtils.isEmpty(locationCode) ) {
            logger.e("[HiveIAP] badge locationCode is empty");
            listener.onBadgeListener(new HiveIAPResult(HIVEIAP_INVALID_ARGUMENT, "[HiveIAP] badge need locationCode"), null);
            return;
        }

        if(selectedMarket == 0) {
            logger.w("[HiveIAP] badge no selected market");
            listener.onBadgeListener(new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] badge need initialize, shop or showPayment API"), null);
            return ;
        }

        markets.get(selectedMarket).badge(user, locationCode, listener);

        return;
    }

    /**
     * Lets the user pick a market in a web view unless a market is already selected and there is
     * no selection page. The choice is reported through the listener and saved as a property.
     */
    @Override
    public void showPayment(final HiveIAPInterface.OnMarketListener listener) {
        logger.v("[HiveIAP] showPayment");

        if( listener == null ) {
            logger.e("[HiveIAP] showPayment listener is null");
            return;
        }

        // Before initialize succeeds, the listener is called synchronously with NEED_INITIALIZE
        // and market 0.
        if( !isInitialized() ) {
            logger.e("[HiveIAP] showPayment need initialize");
            listener.onMarketListener(new HiveIAPResult(HIVEIAP_NEED_INITIALIZE, "[HiveIAP] showPayment need initialize"), 0);
            return;
        }

        // Auto-selection applies only when both conditions hold; with a selection page present,
        // the dialog is shown even if a market is already chosen.
        if( selectedMarket != 0 && TextUtils.isEmpty(marketSelectUrl) ) {
            logger.i("[HiveIAP] showPayment auto selected: " + selectedMarket);
            listener.onMarketListener(new HiveIAPResult(HIVEIAP_RESULT_OK, "success"), selectedMarket);
            return ;
        }

        final HiveIAPInterface.OnMarketListener finalListener = listener;

        // Missing languages are sent as empty strings so that both keys are always present in the
        // parameters.
        String language = ModuleManager.getDatas(activity).getLanguage();
        String gameLanguage = ModuleManager.getDatas(activity).getGameLanguage();

        JSONObject params = new JSONObject();
        try {
            if (TextUtils.isEmpty(gameLanguage)) {
                gameLanguage = "";
            }
            params.put("game_language", gameLanguage);

            if (TextUtils.isEmpty(language)) {
                language = "";
            }
            params.put("language", language);
        } catch (JSONException e) {
            logger.w("[HiveIAP] showPayment create param failed, json exception. : " + e.toString());
        }

        // ModuleManager adds its data to the same object before it is serialized to the dialog
        // parameter below.
        ModuleManager.getDatas(activity).addNetworkDataFromJson(params);

        final String param = params.toString();
        final Handler handlerToWebViewDialog = new Handler(Looper.getMainLooper());

        // The dialog loads marketSelectUrl with the JSON parameters and reports the address it
        // finished on through onWebViewFinish.
        HiveIAPWebViewDialog mHiveIAPWebViewDialog = new HiveIAPWebViewDialog(activity, HiveIAPWebViewDialog.ACTION_TYPE.ACTION_PAYMENT, marketSelectUrl, param,
            new HiveIAPWebViewDialog.HiveIAPWebViewDialogListener() {
                @Override
                public void onWebViewFinish(String scheme) {
                    // A null finish address is reported as RESPONSE_FAIL with no market.
                    if (scheme != null) {
                        try {
                            Uri myUrl = Uri.parse(scheme);
                            if (TextUtils.equals("c2s", myUrl.getScheme())
                                    && TextUtils.equals("marketSelectResult", myUrl.getHost())) {

                                String param = myUrl.getQueryParameter("result");
                                logger.d("[HiveIAP] HiveIAPActivity queryParameterName : " + param);

                                HiveIAPResult result = null;
                                MARKET_ID market = null;

                                if (TextUtils.equals("apple", param)) {
                                    result = new HiveIAPResult(HIVEIAP_RESULT_OK, "[HiveIAP] showPayment scheme success: apple");
                                    market = MARKET_ID.APPLE_APPSTORE;
                                } else if (TextUtils.equals("google", param)) {
                                    result = new HiveIAPResult(HIVEIAP_RESULT_OK, "[HiveIAP] showPayment scheme success: google");
                                    market = MARKET_ID.GOOGLE_PLAYSTORE;
                                } else if (TextUtils.equals("lebi", param)) {
                                    result = new HiveIAPResult(HIVEIAP_RESULT_OK, "[HiveIAP] showPayment scheme success: lebi");
                                    market = MARKET_ID.DALDAVEL_LEBI;
                                } else if (TextUtils.equals("onestore", param)) {
                                    result = new HiveIAPResult(HIVEIAP_RESULT_OK, "[HiveIAP] showPayment scheme success: onestore");
                                    market = MARKET_ID.LOCAL_ONESTORE;
                                } else { // etc schema
                                    result = new HiveIAPResult(HIVEIAP_RESPONSE_FAIL, "[HiveIAP] showPayment scheme fail: " + param);
                                }

                                // Only a successful mapping changes selectedMarket and saves it.
                                // On failure, the previous selectedMarket, possibly 0, is passed
                                // along with the failing result.
                                if (result.isSuccess() && market != null) {
                                    selectedMarket = market.getValue();

                                    /* properties */
                                    HiveIAPProperties.getInstance(activity).setProperty("selected_market", String.valueOf(selectedMarket));
                                    // Saving lets a later initialize with several markets restore
                                    // this choice from "selected_market".
                                    HiveIAPProperties.getInstance(activity).storeProperties();
                                }

                                final HiveIAPResult resultToDialog = result;

                                handlerToWebViewDialog.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finalListener.onMarketListener(resultToDialog, selectedMarket);
                                    }
                                });
                            }
                        } catch (final Exception e) {
                            // Any exception while parsing or saving is reported as RESPONSE_FAIL
                            // with null market ids.
                            logger.w("[HiveIAP] HiveIAPActivity url scheme error: " + e.toString());
                            handlerToWebViewDialog.post(new Runnable() {
                                @Override
                                public void run() {
                                    finalListener.onMarketListener(new HiveIAPResult(HIVEIAP_RESPONSE_FAIL, "[HiveIAP] showPayment scheme fail: " + e.toString()), null);
                                }
                            });
                        }
                    } else {
                        handlerToWebViewDialog.post(new Runnable() {
                            @Override
                            public void run() {
                                finalListener.onMarketListener(new HiveIAPResult(HIVEIAP_RESPONSE_FAIL, "[HiveIAP] showPayment scheme is null"), null);
                            }
                        });
                    }
                }
            }
        );
        // Showing the dialog starts the flow; the result always arrives later through the dialog
        // listener, never from this method.
        mHiveIAPWebViewDialog.show();

        return;
    }

    @Override
    public void showCharge(final HiveIAPUser user, final HiveIAPInterface.OnBalanceListener listener) {
        logger.v("[HiveIAP] showCharge HiveIAPUser: " + user);

        HiveIAPResult result = checkParams("showCharge", user, listener);
        if ( result.isFailure() ) {
            if( listener != null ) {
                listener.onBalanceListener(result, 0);
            }
            return;
        }

        if(selectedMarket == 0) {
            logger.w("[HiveIAP] showCharge no selected market");
            listener.onBalanceListener(new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] showCharge need initialize, shop or showPayment API"), 0);
            return ;
        }

        markets.get(selectedMarket).showCharge(user, listener);

        return;
    }

    /**
     * Convenience form for results without a developer payload or server purchase response.
     */
    public void onPurchaseFinish(HiveIAPResult result, MarketProduct product, HiveIAPInterface.OnPurchaseListener listener) {
        onPurchaseFinish(result, product, null, null, listener);
    }
    /**
     * Posts to the main looper. When the server response asks for a dialog, the listener is called
     * only after the dialog is dismissed, with the response's product and transaction id.
     */
    public void onPurchaseFinish(final HiveIAPResult result, MarketProduct product, String developerPayload, final HiveIAPNetwork.ResponsePurchase response, final HiveIAPInterface.OnPurchaseListener listener) {
        final MarketProduct purchaseProduct = product;
        final String additional = developerPayload;
        
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null response, or one without the dialog flag, skips the dialog and passes
                // null product and transaction id where the response is missing.
                if (response != null && response.isShowDialog) {
                    HiveIAPDialog dialog = new HiveIAPDialog(HiveIAP.this.activity, response, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (listener != null)
                                listener.onPurchaseListener(result, purchaseProduct, response.mProduct, response.mIapTransactionId, additional);
                        }
                    });
                    dialog.show();
                } else {
                    if (listener != null) {
                        listener.onPurchaseListener(result, purchaseProduct, (response != null)? response.mProduct : null, (response != null)? response.mIapTransactionId : null, additional);
                    }
                }
            }
        });
    }
    /**
     * Convenience form that reports no game products, transaction ids or payloads.
     */
    public void onRestoreFinish(HiveIAPResult result, MarketProduct[] products, HiveIAPInterface.OnRestoreListener listener) {
        onRestoreFinish(result, products, null, null, null, listener);
    }

    /**
     * Delivers the restore result on the main looper, skipping it if the listener is null.
     */
    public void onRestoreFinish(final HiveIAPResult result, final MarketProduct[] purchaseProductList,
                                final Product[] gameProductList, final String[] iapTransactionIdList, final String[] developerPayloadList, final HiveIAPInterface.OnRestoreListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onRestoreListener(result, purchaseProductList, gameProductList, iapTransactionIdList, developerPayloadList);
            }
        });
    }

    /**
     * The base class resumes first, then every backend resumes, but only once initialization has
     * succeeded.
     */
    @Override
    public void resume() {
        super.resume();

        logger.v("[HiveIAP] resume");
        isPause = false;

        if(isInitialized()) {
            for (int i = 0; i < markets.size(); i++) {
                BaseMarketAPI market = markets.valueAt(i);
                if (market != null)
                    market.resume();
            }
        } else {
            logger.w("[HiveIAP] resume, not initialized");
        }
    }

    /**
     * Backends pause before the base class, the reverse of the order used in resume.
     */
    @Override
    public void pause() {
        logger.v ("[HiveIAP] pause");
        isPause = true;

        if(isInitialized()) {
            for (int i = 0; i < markets.size(); i++) {
                BaseMarketAPI market = markets.valueAt(i);
                if (market != null)
                    market.pause();
            }
        } else {
            logger.w("[HiveIAP] pause, not initialized");
        }
        super.pause();
    }

    /**
     * Forwards destroy to every stored backend regardless of the initialized state, then clears
     * the shared selection and the flag. The singleton itself and the markets map are kept, so
     * getInstance returns this same object afterwards.
     */
    @Override
    public void destroy() {
        logger.v("[HiveIAP] destroy");

        for (int i = 0; i < markets.size(); i++) {
            BaseMarketAPI market = markets.valueAt(i);
            if( market != null )
                market.destroy();
        }

        selectedMarket = 0;
        isInitialized = false;

        super.destroy();
    }

    /**
     * Activity results go to every stored backend once initialized, and then to the base class.
     */
    @Override
    public void activityResult(int requestCode, int resultCode, Intent data) {
        logger.v("[HiveIAP] onActivityResult");
        if (isInitialized()) {
            for (int i = 0; i < markets.size(); i++) {
                BaseMarketAPI market = markets.valueAt(i);
                if (market != null) {
                    market.activityResult(requestCode, resultCode, data);
                }
            }
        } else {
            logger.w("[HiveIAP] onActivityResult, not initialized");
        }

        super.activityResult(requestCode, resultCode, data);
    }

    /**
     * Static, so the listener outlives any one instance and is shared by all callers.
     */
    public static void setGooglePlayBroadcastListener(PlayStoreBroadcastReceiver.GooglePlayBroadcastListener listener) {
        googlePlayBroadcastListener = listener;
    }

    public static PlayStoreBroadcastReceiver.GooglePlayBroadcastListener getGooglePlayBroadcastListener() {
        return googlePlayBroadcastListener;
    }

    /**
     * Checks in a fixed order: listener, initialization, user validity, then the selected
     * backend's own initialization. It returns OK when no market is selected, leaving that case to
     * the caller, and never returns null.
     */
    private HiveIAPResult checkParams(String apiName, HiveIAPUser user, Object listener) {
        logger.i("[HiveIAP] checkParams: " + apiName);

        HiveIAPResult result = null;
        if( listener == null ) {
            logger.e("[HiveIAP] " + apiName + " listener is null");
            result = new HiveIAPResult(HIVEIAP_RESULT_FAIL, "[HiveIAP] " + apiName + " listener is null");
        } else if( !isInitialized() ) {
            logger.e("[HiveIAP] " + apiName + " need initialize");
            result = new HiveIAPResult(HIVEIAP_NEED_INITIALIZE, "[HiveIAP] " + apiName + " need initialize");
        } else if( user == null || !user.isValid()) {
            logger.e("[HiveIAP] " + apiName  + " need login");
            result = new HiveIAPResult(HIVEIAP_NEED_LOGIN, "[HiveIAP] " + apiName  + " need login");
        } else if ( selectedMarket != 0 ) {
            BaseMarketAPI market = markets.get(selectedMarket);
            if( market == null || !market.isInitialized()) {
                logger.e("[HiveIAP] " + apiName + " need market initialize");
                result = new HiveIAPResult(HIVEIAP_NEED_INITIALIZE, "[HiveIAP] " + apiName + " need initialize");
            } else {
                result = new HiveIAPResult(HIVEIAP_RESULT_OK, "[HiveIAP] success");
            }
        } else {
            result = new HiveIAPResult(HIVEIAP_RESULT_OK, "[HiveIAP] success");
        }

        return result;
    }
}
