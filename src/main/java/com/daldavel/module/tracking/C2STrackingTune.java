/*
 * Connects the Tune attribution SDK to the C2STracking interface. Callers supply keys through
 * SetProperty, and optionally the Facebook flag, before Initialize, which starts Tune only when
 * both keys are non-empty. SendEvent and the named SendRevenueEvent turn an input name into a Tune
 * event name through eventTable, attach the id from C2STrackingManager.GetVid when one exists, and
 * measure the event. Each send and each forwarded lifecycle call first checks Tune.getInstance()
 * and isEnable, which are shared with the base class along with context, activity and isDebugMode.
 */
package com.daldavel.module.tracking;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.tune.Tune;
import com.tune.TuneEvent;
import com.tune.TuneEventItem;
import com.tune.ma.application.TuneActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class C2STrackingTune extends C2STracking {
	
    /**
     * Both keys stay null until SetProperty runs, and Initialize refuses to start Tune while
     * either is null or empty.
     */
    private String advertiserId = null;
    private String conversionKey = null;
    /**
     * Read only inside Initialize, so changing it afterwards does not reach Tune.
     */
    private boolean isFacebookEventLogging = true;
	
	public C2STrackingTune(Activity activity) {
		super(activity);
		moduleName = "MAT";
	}
	
	public C2STrackingTune(Activity activity, JSONObject biTable) {
		super(activity, biTable);
		moduleName = "MAT";
	}
	
	@Override
	public void Initialize() {
		LogD("["+ moduleName + "] Initiaize.");
		LogD("["+ moduleName + "] debugMode : " + isDebugMode);
		LogD("["+ moduleName + "] advertiserId : " + advertiserId);
		LogD("["+ moduleName + "] conversionKey : " + conversionKey);
		
		// If either key is missing or empty, Initialize logs an error and returns without calling
		// Tune.init.
		if(advertiserId == null || advertiserId.isEmpty() || advertiserId .equals("") || conversionKey == null || conversionKey.isEmpty() || conversionKey.equals("")) {
			LogE("["+ moduleName + "] : Cannot initialize. (reason:invaild key.)");
			return;
		}
        Tune.init(context, advertiserId, conversionKey);
		// Reports the current activity as started to Tune straight after init, using the same call
		// as onStart.
		TuneActivity.onStart(activity);

        // Facebook event logging is forced off below Android 4.1 (API 16).
        if(Build.VERSION.SDK_INT < 16) isFacebookEventLogging = false;
        if(isFacebookEventLogging) {
        	// Only the true case calls Tune; when the flag is false the SDK's Facebook setting is
        	// left as it is.
        	Tune.getInstance().setFacebookEventLogging(true, context, false);
        	LogD("["+ moduleName + "] setFacebookEventLogging : true");
        } else {
        	LogD("["+ moduleName + "] setFacebookEventLogging : false");
        }
        
        // The debug flag is pushed to Tune only here, so SetDebugMode after Initialize changes
        // just the field.
        Tune.getInstance().setDebugMode(isDebugMode);
	}

	@Override
	public void SendEvent(String inputName) {
		
		// While disabled, or while Tune was never initialized, events are dropped without any log.
		if(!isEnable || Tune.getInstance() == null)
			return;
		
		try {
			// getString throws JSONException when inputName has no mapping, so the catch below
			// logs an error and no event is sent.
			String name = eventTable.getString(inputName);
			
			LogD("["+ moduleName + "] SendEvent");
			LogD("["+ moduleName + "] input name : " + inputName);						
			LogD("["+ moduleName + "] event name : " + name);
			
            // The user id is set again before each event so it carries the current vid.
            if(C2STrackingManager.GetVid() != null) {
            	Tune.getInstance().setUserId(C2STrackingManager.GetVid());
            }
            Tune.getInstance().measureEvent(name);
            
		} catch (JSONException e) {
			e.printStackTrace();
			LogE("["+ moduleName + "] SendEvent no match event name.");
		}
	}

	@Override
	public void SendRevenueEvent(C2SRevenueInfo revenueInfo) {
		
		if(!isEnable || Tune.getInstance() == null)
			return;
		if(revenueInfo == null)
			return;

		LogD("["+ moduleName + "] SendRevenueEvent");
		LogD("["+ moduleName + "] description : " + revenueInfo.description);
		LogD("["+ moduleName + "] price : " + revenueInfo.getPriceDouble());
		LogD("["+ moduleName + "] currency : " + revenueInfo.currency);
		LogD("["+ moduleName + "] refId : " + revenueInfo.refId);
		
        // The item name is the title, or the description when the title is empty, plus gamePid in
        // parentheses when present. For example, title "Gems" and gamePid "p1" give "Gems(p1)".
        StringBuilder builder = new StringBuilder();
        String itemName = TextUtils.isEmpty(revenueInfo.title)? revenueInfo.description : revenueInfo.title;
        builder.append(itemName);
        if (!TextUtils.isEmpty(revenueInfo.gamePid)) {
            builder.append("("); builder.append(revenueInfo.gamePid); builder.append(")");
        }
        	
		LogD("["+ moduleName + "] itemName : " + builder.toString());
		
		TuneEventItem item = new TuneEventItem(builder.toString()).withQuantity(revenueInfo.itemCount);
		List<TuneEventItem> itemsList = new ArrayList<TuneEventItem>();
		itemsList.add(item);
		
		if(C2STrackingManager.GetVid() != null) {
			LogD("["+ moduleName + "] vid : " + C2STrackingManager.GetVid());
			Tune.getInstance().setUserId(C2STrackingManager.GetVid());
        }
		
        // This overload always uses the fixed name "purchase" with no eventTable lookup, and it
        // takes the ref id from revenueInfo.
        Tune.getInstance().measureEvent(new TuneEvent("purchase")
        					.withEventItems(itemsList)
        					.withRevenue(revenueInfo.getPriceDouble())
        					.withCurrencyCode(revenueInfo.currency)
        					.withAdvertiserRefId(revenueInfo.refId));

	}

	@Override
	public void SendRevenueEvent(String inputEventName, C2SRevenueInfo revenueInfo) {
		
		if(!isEnable || Tune.getInstance() == null)
			return;
		if(revenueInfo == null)
			return;

		LogD("["+ moduleName + "] description : " + revenueInfo.description);
		LogD("["+ moduleName + "] price : " + revenueInfo.getPriceDouble());
		LogD("["+ moduleName + "] currency : " + revenueInfo.currency);
		LogD("["+ moduleName + "] refId : " + revenueInfo.refId);
		
		try {
			String name = eventTable.getString(inputEventName);
			
			LogD("["+ moduleName + "] SendRevenueEvent eventName : " + name);

            // Unlike the one-argument overload, no gamePid suffix is added here.
            String itemName = "";
            if (!TextUtils.isEmpty(revenueInfo.title)) {
                itemName = revenueInfo.title;
            } else {
                itemName = revenueInfo.description;
            }        					
			
			TuneEventItem item = new TuneEventItem(itemName).withQuantity(revenueInfo.itemCount);
			List<TuneEventItem> itemsList = new ArrayList<TuneEventItem>();
			itemsList.add(item);
	
			if(C2STrackingManager.GetVid() != null) {
				LogD("["+ moduleName + "] vid : " + C2STrackingManager.GetVid());
	        	Tune.getInstance().setUserId(C2STrackingManager.GetVid());
			}
			
			// The event name comes from eventTable, while the ref id comes from
			// C2STrackingManager.GetRefId() and not from revenueInfo.refId.
			Tune.getInstance().measureEvent(new TuneEvent(name)
			        					.withEventItems(itemsList)
			        					.withRevenue(revenueInfo.getPriceDouble())
			        					.withCurrencyCode(revenueInfo.currency)
			        					.withAdvertiserRefId(C2STrackingManager.GetRefId()));
			
		} catch (JSONException e) {
            e.printStackTrace();
            // An unmapped name is logged at debug level here, while SendEvent uses the error
            // level.
            LogD("["+ moduleName + "] SendRevenueEvent no match event name : [" + inputEventName + "]");
        }
	}

	@Override
	public void SetDebugMode(boolean bEnable) {
		this.isDebugMode = bEnable;
	}

	@Override
	public void SetShowLog(boolean bEnable) {
		this.isShowLog = bEnable;
	}

	@Override
	public void SetEnable(boolean bEnable) {
		LogD("["+ moduleName + "] isEnable : " + bEnable);
		// While false, both send methods return without logging, but lifecycle calls are still
		// forwarded.
		this.isEnable = bEnable;
	}

	@Override
	public void SetKeyMatchTable(JSONObject eventTable) {
		// Replaces the lookup table used by SendEvent and by the named SendRevenueEvent.
		this.eventTable = eventTable;
	}	
	
    public void setFacebookEventLogging(boolean isEnable) {
        this.isFacebookEventLogging = isEnable;
    }

	/**
	 * Must run before Initialize to have any effect, because the keys are read only there.
	 */
	public void SetProperty(String advertiserId, String conversionKey) {
		this.advertiserId = advertiserId;
		this.conversionKey = conversionKey;
	}

	@Override
	public void onStart() {
		// Lifecycle calls reach Tune only once an instance exists.
		if(Tune.getInstance() != null)
			TuneActivity.onStart(activity);
	}

	@Override
	public void onStop() {
		if(Tune.getInstance() != null)
			TuneActivity.onStop(activity);
	}
	
	@Override
	public void onResume() {
		LogD("[" + moduleName + "] onResume");
		if(Tune.getInstance() != null)
			TuneActivity.onResume(activity);
		else 
			LogD("[" + moduleName + "] onResume null");
	}

	@Override
	public void onPause() {
		// Only logs; nothing is forwarded to Tune on pause.
		LogD("[" + moduleName + "] onPause");
	}
}
