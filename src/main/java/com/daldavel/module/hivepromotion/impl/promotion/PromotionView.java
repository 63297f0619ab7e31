/*
 * Hosts a promotion page in a WebView inside a FrameLayout, and leaves it to concrete subclasses
 * to build the view tree, create the WebView and size the root. Each constructor calls
 * onCreateView. showWebView then configures the WebView and stores the URL and optional POST body,
 * and show() starts the load once and arms a timeout on the handler. The WebViewClient intercepts
 * custom schemes to close views, open fullscreen pages, launch the browser or a video activity,
 * and lets http and https through. Page finish and the timeout both feed measured load times into
 * the shared static NetworkTimeChecker, and errors or timeouts swap in a bundled error page.
 */
package com.daldavel.module.hivepromotion.impl.promotion;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.daldavel.module.hivepromotion.Configuration;
import com.daldavel.module.hivepromotion.Promotion;
import com.daldavel.module.hivepromotion.ResultAPI;
import com.daldavel.module.hivepromotion.base.Logger;
import com.daldavel.module.hivepromotion.base.Property;
import com.daldavel.module.hivepromotion.impl.ConfigurationImpl;
import com.daldavel.module.hivepromotion.impl.PromotionImpl;
import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.ModuleEngagement;
import com.daldavel.module.manager.NetworkTimeChecker;
import com.daldavel.module.manager.NetworkTimeoutProperties;

import java.util.Set;

import org.json.JSONObject;

public abstract class PromotionView extends FrameLayout {

	/**
	 * Static, so each construction replaces it for every instance; onPageFinished and timeoutEvent
	 * always report to whichever checker was created last.
	 */
	public static NetworkTimeChecker networkTimeChecker;

	/**
	 * Carries the lowercase string form of each fill mode through getValue.
	 */
	public enum FillType {
		FULLSCREEN("fullscreen"),
		BANNER("banner");

		String mValue = null;
		FillType(String value) { mValue = value; }
        public String getValue() { return mValue; }
	}

	Context mContext = null;
	boolean isLandscape = false;
	/**
	 * Tested with instanceof in reload and passed to every listener callback; nothing in this
	 * class assigns it, so those uses see null until something else sets it.
	 */
	PromotionView  mRoot = null;
	PromotionNetwork.ResponseInit.WebviewInfo mWebviewInfo = null;
	private WebView mWebView = null;
	PromotionViewRequirementListener mRequirementListener = null;
	String mUrl = null;
	String mPostdata = null;

	/**
	 * Guards show(): while true, show() does nothing, and only reload() clears it.
	 */
	boolean isRequest = false;
	boolean isLoading = false;
	/**
	 * Set from System.nanoTime in onPageStarted; both the finish handler and the timeout measure
	 * elapsed time from here.
	 */
	long startTime = 0;
	long finishTime = 0;
	long lastUpdateTime = 0;
	/**
	 * Milliseconds for the pending timeout; zero or negative means no timer is posted.
	 */
	long targetTimeout = 0;

	protected ProgressBar promotion_view_spinner = null;
	protected ProgressBar promotion_view_full_loadingbar = null;
	protected ProgressBar promotion_customview_loading_progress = null;

	protected PromotionWebviewHistoryListener mWebviewHistoryListener = null;
	
	/**
	 * Bound to the looper of the constructing thread; the JavaScript bridge posts its work here,
	 * and timeoutEvent runs here.
	 */
	Handler myHandler = new android.os.Handler(Looper.myLooper());
	boolean isMultiWindow_beforeShow = false;

	/**
	 * Set by onReceivedError so the onPageFinished that follows a failed load skips recording its
	 * time; cleared on every page start and finish.
	 */
	boolean isOriginalReceivedError = false;

    /**
     * Callbacks from the view to its owner: playback start when the video activity is launched,
     * closing this view, loading the next view after each page finish, and opening a new
     * fullscreen view for a given URL.
     */
    public interface PromotionViewRequirementListener {
    	void onPlaybackStart();
    	void onPlaybackFinish(ResultAPI result);

		void shouldViewClosed(PromotionView view);
    	void shouldViewLoadNext(PromotionView view);
    	void shouldAllViewClosed();
    	void needToShowNewFullScreen(PromotionView view, String url);
    }

    public interface PromotionWebviewHistoryListener {
    	void checkHistoryAndUpdateButtons();
	}

	/**
	 * Interface to invoke abstract various functions
	 */

	abstract Point getRootViewSize();
	/**
	 * Receives the result of getRootViewSize; resizeRootView chains the three abstract size
	 * methods.
	 */
	abstract Point getNewRootViewSize(Point point);
	abstract void applyNewRootViewSize(Point point);

	/**
	 * Called from the constructors, so when it runs the subclass field initializers and
	 * constructor body have not run yet, while this class's own fields such as myHandler and the
	 * two clients are already set.
	 */
	abstract void onCreateView(String url, JSONObject params);
	/**
	 * Receives the current mWebView, which is null on the first call, and returns the WebView that
	 * this class then configures and stores.
	 */
	abstract WebView onCreateWebView(WebView webView);	
	
	/**
	 * constructor
	 */
	public PromotionView(Context context, PromotionNetwork.ResponseInit.WebviewInfo webviewInfo, String modes, PromotionViewRequirementListener listener) {
		super(context);
		
		mContext = context;
		mWebviewInfo = webviewInfo;
		mRequirementListener = listener;

		// The cast throws ClassCastException unless the context is an Activity.
		NetworkTimeoutProperties.setContext((Activity)context);

		networkTimeChecker = new NetworkTimeChecker();

		JSONObject params = new JSONObject();
		try {

			params.put("content_key", webviewInfo.content_key);
			params.put("pid", webviewInfo.pid);
			params.put("type_webview", webviewInfo.type_webview);
			// "on" and "off" pass through unchanged and any other mode becomes "off", so "auto" is
			// sent as "off"; a null modes throws NullPointerException here.
			params.put("forced", !(modes.equals("on") || modes.equals("off")) ? "off" : modes);
		} catch (org.json.JSONException e) {
			// On failure the partly filled params still reach onCreateView.
			e.printStackTrace();
		}
		onCreateView(webviewInfo.url, params);

	}

	/**
	 *  customview constructor
	 */
	public PromotionView(Context context, String url, PromotionViewRequirementListener listener) {
		super(context);
		mContext = context;
		mRequirementListener = listener;

		NetworkTimeoutProperties.setContext((Activity)context);

		networkTimeChecker = new NetworkTimeChecker();

		// Custom-view path: params are null and mWebviewInfo stays null.
		onCreateView(url, null);
	}

	
	/**
	 * getter, setter
	 */
	public WebView getWebView() {
		return mWebView;
	}

	public void resizeRootView() {
		applyNewRootViewSize(getNewRootViewSize(getRootViewSize()));
	}

	/**
	 * set up the webview and remember the url (and post data) to load on show()
	 */
	protected void showWebView(FillType fillType, String url, String postdata) {

		// The subclass may return a new WebView, so the clients and settings are applied to the
		// returned one.
		mWebView = onCreateWebView(mWebView);

		mWebView.setWebViewClient(mWebViewClient);
		mWebView.setWebChromeClient(mWebChromeClient);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");

		// Methods of a JavascriptInterface run on a WebView background thread, so both retry
		// overloads post reload() to myHandler instead of touching the WebView directly.
		mWebView.addJavascriptInterface(new Object() {
			@JavascriptInterface
	        public void retry() {
				myHandler.post(new Runnable() {
					public void run() {
						reload();
					}
				});
	        }
			
			@JavascriptInterface
	        public void retry(String js) {
				myHandler.post(new Runnable() {
					public void run() {
						reload();
					}
				});
	        }
		}, "Android");

		// Both branches set mUrl, but mPostdata is only written when postdata is non-null, so a
		// null call keeps any earlier POST body.
		if (postdata == null) {
			mUrl = url;
		} else {
			mUrl = url;
			mPostdata = postdata;
		}
	}

	@MainThread
	private void reload() {
		Log.d("HIVEPromotion", "reload()");
		long timeout = ConfigurationImpl.getInstance().getHttpReadTimeout();
		if (mRoot instanceof PromotionCustomViewBanner || mRoot instanceof PromotionCustomViewFullscreen || mRoot instanceof PromotionViewFullscreen) {
			if (mWebView.canGoBack()) {
				mWebView.goBackOrForward(-1);
				isRequest = true;
				updateTimeout(timeout);
			} else {
				isRequest = false;
				show(timeout);
			}
		} else {
			isRequest = false;
			show(timeout);
		}
	}
	
	@MainThread
	public void show(long timeoutMillis) {
		if(!isRequest) {
			if (mPostdata == null)
				mWebView.loadUrl(mUrl);
			else
				mWebView.postUrl(mUrl, mPostdata.getBytes());
			isRequest = true;
			updateTimeout(timeoutMillis);
		}
	}

	/**
	 * Removing the pending callback first keeps at most one timeoutEvent queued; with 10000,
	 * timeoutEvent runs 10 s later unless a page finish or an error removes it first.
	 */
	private void updateTimeout(long timeoutMillis) {
		targetTimeout = timeoutMillis;
		myHandler.removeCallbacks(timeoutEvent);
		if(targetTimeout > 0)
			myHandler.postDelayed(timeoutEvent, targetTimeout);
	}
	
	private void removeTimeout() {
		myHandler.removeCallbacks(timeoutEvent);
	}
	
	@MainThread
	public void showErrorPage() {
		// Stops the current load first so it cannot finish over the error page; the language falls
		// back from the game language to ModuleData's language and then to "en".
		mWebView.stopLoading();
		String lang = ModuleData.getInstance(mContext).getGameLanguage();
		if ( TextUtils.isEmpty ( lang ) ) {
			lang = ModuleData.getInstance(mContext).getLanguage();
			if ( TextUtils.isEmpty ( lang ) )
				lang = "en";
		}
        // This load fires onPageStarted and onPageFinished again, and the finish skips timing
        // because the URL contains hive_error_embed.html.
        mWebView.loadUrl("file:///android_res/raw/hive_error_embed.html?lang="+lang);
	}

	protected void showWebView(FillType fillType, String url) {
		showWebView(fillType, url, null);
	}


	@Override
	public int getSystemUiVisibility() {
		// Returns the hosting activity's decor-view flags, which the video launch passes on as
		// "uiFlags", and returns 0 when the context is not an Activity.
		if ( mContext instanceof Activity ) {
			return ((Activity)mContext).getWindow().getDecorView().getSystemUiVisibility();
		}
		return 0;
	}


	@Override
	protected void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.d(Promotion.TAG, "onConfigurationChanged");
		// Resizing goes through the PromotionImpl singleton rather than resizeRootView on this
		// view.
		PromotionImpl.getInstance().resizePromotionView();
	}

	protected int getBackUrlIndex() {
		// Walks back over the run of error-page entries just behind the current one. For history
		// [A, err, err, current] at index 3, i=2 and i=1 each lower the index to -3 and i=0 stops
		// the walk, so the result is -3, which lands on A. A result of 0 means no valid step,
		// including when every earlier entry is an error page.
		int index = -1;

		WebBackForwardList list = mWebView.copyBackForwardList();
		if ( list != null ) {
			int current_index = list.getCurrentIndex() - 1;
			for (int i = current_index; i >=0;  i--) {
				WebHistoryItem item = list.getItemAtIndex(i);
				if (!item.getUrl().contains("hive_error_embed.html"))
					break;
				else index -= 1;
			}

			if(mWebView.canGoBackOrForward(index)) {
				return index;
			}
			return 0;
		}
		return 0;
	}

	protected int getForwardUrlIndex() {
		// Mirror of getBackUrlIndex: for [current, err, B], i=1 raises the index to 2 and i=2
		// stops the walk, so the result is 2, which lands on B.
		int index = 1;

		WebBackForwardList list = mWebView.copyBackForwardList();
		if ( list != null ) {
			int current_index = list.getCurrentIndex() + 1;
			for (int i = current_index; i < list.getSize();  i++) {
				WebHistoryItem item = list.getItemAtIndex(i);
				if (!item.getUrl().contains("hive_error_embed.html"))
					break;
				else index += 1;
			}

			if(mWebView.canGoBackOrForward(index)) {
				return index;
			}
			return 0;
		}
		return 0;
	}
	
/////////////////////////////////////////////////////////_____ Events _____////////////////////////////////////////////////////

	WebViewClient mWebViewClient = new WebViewClient() {
        // Returning true keeps the WebView from loading the URL itself; false lets it load
        // normally.
        @Override
        @Deprecated
        /// Warning! this function is deprecated in android-N
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	Logger.w(Promotion.TAG, "[shouldOverrideUrlLoading] url : " + url);

        	boolean ret = false;

			// url parser
        	Uri uri = Uri.parse(url);
        	String scheme = uri.getScheme();
        	String host = uri.getHost();
        	String path = uri.getPath();
        	String query = uri.getQuery();
        	
        	/////////////////////////////////////////////////////////////////////_____ Interwork _____////////////////////////
        	if ( scheme.equals ( "interwork" ) || scheme.equals ( "intent" ) ) {

        		Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : scheme is [interwork]");

        		/// check engagement
				mRequirementListener.shouldViewClosed(mRoot);

        		// The view is closed before the engagement is processed; the engagement result is
        		// only logged, and the URL is always consumed.
        		if ( ModuleEngagement.processHiveEngagement("hivePromotion", url) == true ) {
        			Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : engagement hivePromotion");
				}

				return true;
        	}
        	/////////////////////////////////////////////////////////////////////_____ HIVEPomotion ______////////////////////////
			else if ( scheme.equals ( "hivepromotion" ) ) {

				Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : scheme is [hivepromotion]");

				String [] args = null;
				if ( query != null ) {
					args = query.split("\\|");
				}

				switch(host) {
					case "showOfferwall":
						Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : host is [" + host + "]");
						mRequirementListener.shouldViewClosed(mRoot);
						// The offerwall is shown with a listener that ignores its result.
						PromotionImpl.getInstance().showOfferwall(
										new Promotion.PromotionViewListener() {
											@Override
											public void onPromotionView(ResultAPI result, Promotion.PromotionViewResultType type) {
											}
										});
						ret = true;
						break;
					case "close":
						Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : host is [" + host + "]");
						mRequirementListener.shouldViewClosed(mRoot);
						ret = true;
						break;
					case "offauto":
						Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : host is [" + host + "]");
						/// processing args
						/// args:[mode] & pid
						if ( args != null && args.length >= 2 ) {
							Logger.i(Promotion.TAG, "[" + host + "] query is " + args[0] + " & " + args[1]);
							try {
								int pid = Integer.valueOf(args[1]);
								PromotionDialog.memorizeOffAutoParams(args[0], pid);
								mRequirementListener.shouldViewClosed(mRoot);
								ret = true;
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
						break;
					case "fullscreen":
						Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : host is [" + host + "]");
						// The raw query string is handed over as the URL of the new fullscreen
						// view.
						mRequirementListener.needToShowNewFullScreen(mRoot, query);
						ret = true;
						break;
					case "gobrowser":
						Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : host is [" + host + "]");
						ret = true;
						// The URL is consumed even without arguments; a first argument of "1" also
						// closes the view after the browser is launched.
						if ( args != null && args.length >= 2 ) {
							Logger.i(Promotion.TAG, "[" + host + "] query is " + args[0] + " & " + args[1]);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(args[1]));
							mContext.startActivity(intent);
							if ( args[0].equals("1") ) {
								mRequirementListener.shouldViewClosed(mRoot);
							}
						}
						break;
					case "videoplay":
						/// processing args
						/// args:[PID] | [ShowAfter] | [HideAfter] | [Url]
						Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : host is [" + host + "]");
						if ( args != null && args.length >= 2 ) {
							try {
								Logger.i(Promotion.TAG, "[" + host + "] query is " + args[0] + " & " + args[1]);
								String pid = args[0];
							    String showAfter = args[1];
							    String hideAfter = args[2];
							    String url_value = args[3];
							    
							    Uri uriYoutube = Uri.parse(url_value);
							    String schemeYoutube = uriYoutube.getScheme();
							    String hostYoutube = uriYoutube.getHost();
							    String pathYoutube = uriYoutube.getPath();
							    final String developerId = Configuration.getYoutubeDeveloperId();
							    
							    String videoId = null;
							    if ( "https".equals(schemeYoutube) ) {
							    	if ( "youtube.com".equals(hostYoutube) || "www.youtube.com".equals(hostYoutube) ) {
							    		if ( "/watch".equals(pathYoutube) ) {
											Set<String> paramNames = uriYoutube.getQueryParameterNames();
											for ( String name : paramNames ) {
												if ( "v".equals(name) ) {
													videoId = uriYoutube.getQueryParameter("v");
													break;
												}
											}
							    		} else {
							    			/// no-op, support watch only
							    		}
							    	} else if ("youtu.be".equals(hostYoutube)) {
							    		videoId = pathYoutube;
							    		if ( videoId.startsWith("/") ) {
							    			videoId = videoId.substring(1);
							    		}
							    	} else {
							    		/// no-op
						    		}
							    } else {
							    	/// no-op
							    }
							    
							    /// create Intent & start activity
							    Context context = Configuration.getContext();
								
							    Intent intent = new Intent(context, PromotionVideoActivity.class);
							    intent.putExtra("videoId", videoId);
							    intent.putExtra("showAfter", showAfter);
							    intent.putExtra("hideAfter", hideAfter);
							    intent.putExtra("developerId", developerId);
							    intent.putExtra("pid", pid);
							    
								intent.putExtra("uiFlags", getSystemUiVisibility());

							    // The activity is started only when the Configuration context is
							    // an Activity, and only then are onPlaybackStart called and the
							    // listener stored in PromotionVideoActivity's static
							    // pausedListener.
							    if ( context instanceof Activity ) {
							    	((Activity)context).startActivityForResult(intent, 1000000);
							    	mRequirementListener.onPlaybackStart();
							    	PromotionVideoActivity.pausedListener = mRequirementListener;

							    }

								/// memorizing the pid to property.
								if ( Property.getInstance().isLoaded() == false ) {
									Property.getInstance().loadProperties(Configuration.getContext());
								}
								Property.getInstance().setValue("promotion.video_promotion_pid", pid);
								Property.getInstance().setValue("promotion.video_promotion_start_at", String.valueOf(System.currentTimeMillis()));
								/// store it.
								Property.getInstance().writeProperties(Configuration.getContext());
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
						ret = true;
						break;
					// Unknown hivepromotion hosts are consumed without any action.
					default:
						ret = true;
				}
			}
        	/////////////////////////////////////////////////////////////////////_____ WebView ______/////////////////////////
			else if ( scheme.equals ( "http" ) || scheme.equals ( "https" ) ) {
        		Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : scheme is [http or https]");
				///> Basement for any case: So do not override any function.
			}
        	/////////////////////////////////////////////////////////////////////_____ else ____________///////////////////////
			else {

				Logger.i(Promotion.TAG, "shouldOverrideUrlLoading : scheme is [not defined scheme...]");
				// Every other scheme is blocked.
				ret = true;
			}

        	return ret;
        }

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
			// The request-based overload delegates to the string version, so both API paths share
			// one set of rules.
			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		}

    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.i(Promotion.TAG, "onPageStarted() in HIVEPromotion, url : " + url);

    		if ( promotion_view_spinner != null ) {
				// bringToFront keeps the spinner above the WebView child; startTime then restarts
				// for every page, the error page included.
				promotion_view_spinner.bringToFront();
    			promotion_view_spinner.setVisibility(View.VISIBLE);
    		}

			if ( promotion_view_full_loadingbar != null ) {
				promotion_view_full_loadingbar.bringToFront();
				promotion_view_full_loadingbar.setVisibility(View.VISIBLE);
			}

            startTime = System.nanoTime();

			isOriginalReceivedError = false;
    	}

		@Override
    	public void onPageFinished(WebView view, String url) {
	    	finishTime = System.nanoTime();
			// Converts nanoseconds to milliseconds: 2,500,000,000 ns gives 2500.
			long recordTime = (finishTime - startTime) / 1_000_000;

            Logger.i(Promotion.TAG, "onPageFinished() in HIVEPromotion, url : "
					+ url + ", recordTime : " + recordTime);

			if ( mWebviewHistoryListener != null ) {
				mWebviewHistoryListener.checkHistoryAndUpdateButtons();
			}

			// Cancels the timer so it cannot fire after the page has finished.
			removeTimeout();
			// Only a real page that did not just report an error updates the checker and persists
			// its wait time under the "mercury_wb" key.
			if (url != null && !url.contains("hive_error_embed.html") && !isOriginalReceivedError) {
				networkTimeChecker.setTimeToWait(recordTime);
				NetworkTimeoutProperties.setProperty("mercury_wb", String.valueOf(networkTimeChecker.getTimeToWait()));
				NetworkTimeoutProperties.storeProperties();
			}

			isOriginalReceivedError = false;
			
			if ( promotion_view_spinner != null )
				promotion_view_spinner.setVisibility(View.GONE);

			if ( promotion_view_full_loadingbar != null ) {
				promotion_view_full_loadingbar.setVisibility(View.GONE);
			}

			// Called after every finish, including the error page.
			mRequirementListener.shouldViewLoadNext(mRoot);
    	}
    	
    	@Override
    	public void onLoadResource(WebView view, String url) {
            Logger.d(Promotion.TAG, "onLoadResource : loaded url is " + url);
    	}

    	@Override
		@Deprecated
    	/// Warning! this function is deprecated in android-M
    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    	Logger.w(Promotion.TAG, "onReceivedError : code(" + errorCode + "):" + description + "\n fail url is " + failingUrl);

			// Keeps the error page's own onPageFinished, and the finish of the failing load, from
			// recording a load time.
			isOriginalReceivedError = true;

			removeTimeout();

			showErrorPage();
    	}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			Logger.w(Promotion.TAG, "onReceivedSslError : " + error);

			// Default handling cancels the load on any SSL error.
			super.onReceivedSslError(view, handler, error);
		}
    };
    
    WebChromeClient mWebChromeClient = new WebChromeClient() {
    	@Override
    	public void onProgressChanged(WebView view, int progress) {
    		Logger.d("LoadingProgress = " + progress);
			// isLoading is true for progress 1 to 99 and false at 100, and it is left unchanged at
			// 0.
			if(progress == 100)
				isLoading = false;
			else if(progress > 0)
				isLoading = true;

			if (promotion_view_spinner != null)
				promotion_view_spinner.setProgress(progress);

			if (promotion_view_full_loadingbar != null) {
				promotion_view_full_loadingbar.setProgress(progress);
			}

			if (promotion_customview_loading_progress != null) {
				promotion_customview_loading_progress.setProgress(progress);
				// The custom-view bar hides once progress reaches 100 and shows again for any
				// lower value.
				if (progress >= 100) {
					promotion_customview_loading_progress.setVisibility(View.INVISIBLE);
				} else {
					promotion_customview_loading_progress.setVisibility(View.VISIBLE);
				}
			}

			lastUpdateTime = System.nanoTime();
    	}
    };

    /**
     * Runs targetTimeout ms after arming unless a page finish or an error cancels it. It records
     * the time since the last page start as the wait time, then shows the error page, whose own
     * start resets startTime; isRequest stays true, so only reload() clears it.
     */
    Runnable timeoutEvent = new Runnable() {
    	@Override
    	public void run() {
			long now_time = System.nanoTime();
			long recordTime = (now_time - startTime) / 1_000_000;

			if(recordTime < targetTimeout){
				Logger.d(Promotion.TAG, "TimeoutEvent in = " + recordTime + "/ " + targetTimeout);
			}
			networkTimeChecker.setTimeToWait(recordTime);
			NetworkTimeoutProperties.setProperty("mercury_wb", String.valueOf(networkTimeChecker.getTimeToWait()));
			NetworkTimeoutProperties.storeProperties();
    		showErrorPage();
    	}
    };
}
