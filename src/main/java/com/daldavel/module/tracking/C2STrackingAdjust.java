/*
 * Drives the Adjust SDK as one tracking backend. SetProperty, SetAppSecret, SetDebugMode and
 * SetKeyMatchTable only store values. Initialize reads those values to build an AdjustConfig and
 * start the SDK with Adjust.onCreate. Events are sent only while isEnable holds. Project event
 * names are turned into Adjust event tokens through the eventTable JSON. onResume and onPause are
 * passed straight to the SDK.
 */
package com.daldavel.module.tracking;

import android.app.Activity;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class C2STrackingAdjust extends C2STracking {
	/**
	 * Stays null until SetProperty is called. Without it Initialize logs an error and the SDK is
	 * never started.
	 */
	private String appToken 			= null;	
	/**
	 * Optional. When set, it must hold the five string keys read in Initialize for an app secret
	 * to be applied.
	 */
	private JSONObject appSecretInfo 	= null;	

	public C2STrackingAdjust(Activity act) {
		super(act);
		moduleName = "Adjust";
	}
	
	public C2STrackingAdjust(Activity act,  JSONObject jsonArg) {
		super(act, jsonArg);
		moduleName = "Adjust";
	}
	
	/**
	 * Must run after SetProperty and SetDebugMode, because the token and the debug flag are read
	 * only at this point.
	 */
	public void Initialize()
	{
		LogD("[" + moduleName + "] Initiaize.");
		LogD("[" + moduleName + "] debugMode : " + isDebugMode);
		LogD("[" + moduleName + "] appToken : " + appToken);

		
		if(appToken == null || appToken.isEmpty() || appToken.equals(""))
		{
			LogE("[" + moduleName + "] : Cannot initialize. (reason:invaild key.)");
			return;
		}
		
		String environment; 
		// Debug mode selects the sandbox environment, and otherwise production is used, so events
		// land in separate Adjust environments.
		if (isDebugMode){
			environment = AdjustConfig.ENVIRONMENT_SANDBOX; 
		}
		else{
			environment = AdjustConfig.ENVIRONMENT_PRODUCTION; 
		}
		
		// Initialization adjust.
		AdjustConfig config = new AdjustConfig(context, appToken, environment);
				
		// Initialization adjust by AppSecret info.
		if(appSecretInfo != null)
		{
			try {
				// getString throws JSONException if any of the five keys is missing. That is
				// caught below, and the SDK still starts, but without a secret.
				String secretId = appSecretInfo.getString("secretId");
				String info1    = appSecretInfo.getString("info1");
				String info2    = appSecretInfo.getString("info2");
				String info3    = appSecretInfo.getString("info3");
				String info4    = appSecretInfo.getString("info4");
				
				// Secret values are masked in the log output.
				LogD("[" + moduleName + "] secretId : " + (TextUtils.isEmpty(secretId) ? "empty" : "****"));
				LogD("[" + moduleName + "] info1 : "    + (TextUtils.isEmpty(info1) ? "empty" : "****"));
				LogD("[" + moduleName + "] info2 : "    + (TextUtils.isEmpty(info2) ? "empty" : "****"));
				LogD("[" + moduleName + "] info3 : "    + (TextUtils.isEmpty(info3) ? "empty" : "****"));
				LogD("[" + moduleName + "] info4 : "    + (TextUtils.isEmpty(info4) ? "empty" : "****"));
				
				// All five values must be non-empty. If even one is empty, the config keeps no app
				// secret.
				if(TextUtils.isEmpty(secretId) || TextUtils.isEmpty(info1) || TextUtils.isEmpty(info2) || TextUtils.isEmpty(info3) || TextUtils.isEmpty(info4))
				{
					LogD("[" + moduleName + "] AppSecretInfo data is empty.");
				}
				else
				{
					LogD("[" + moduleName + "] AppSecretInfo setAppSecret.");
					// Long.valueOf throws NumberFormatException for non-numeric text such as
					// "12a". The generic catch takes it, so setAppSecret is skipped and startup
					// continues.
					config.setAppSecret(Long.valueOf(secretId), Long.valueOf(info1), Long.valueOf(info2), Long.valueOf(info3), Long.valueOf(info4));	    	
				}	
				
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		LogD("[" + moduleName + "] onCreate.");
		// Reached whether or not a secret was applied. Only a missing token prevents it.
		Adjust.onCreate(config);
	}
	
	public void SetShowLog(boolean _isShowLog)
	{
		isShowLog = _isShowLog;
	}
	
	public void SetDebugMode(boolean _isDebugMode)
	{
		isDebugMode = _isDebugMode;
	}

	public void SetEnable(boolean _isEnable)
	{
		LogD("[" + moduleName + "] isEnable : " + _isEnable);
		isEnable = _isEnable;
	}

	/**
	 * Takes effect only at the next Initialize.
	 */
	public void SetProperty(String appToken)
	{
		this.appToken = appToken;
	}
	
	public void SetKeyMatchTable(JSONObject jsonArg)
	{
		// JSON is ["Event project name" : "Adjust event token"]
		eventTable = jsonArg;
	}
	
	/**
	 * Looks up name in eventTable. For a table {"Login": "t1"}, SendEvent("Login") tracks the
	 * token "t1". An unmapped name throws JSONException, which is logged, and nothing is tracked.
	 */
	public void SendEvent(String name)
	{
		if(!isEnable)
			return;

		try {
			String eventName =  eventTable.getString(name);
			LogD("[" + moduleName + "] SendEvent");
			LogD("[" + moduleName + "] input name : " + name);
			LogD("[" + moduleName + "] event name : " + eventName);
			AdjustEvent event = new AdjustEvent(eventName);
			Adjust.trackEvent(event);
		} catch (JSONException e) {
			e.printStackTrace();			
			LogE("[" + moduleName + "] SendEvent no match event name.");
		}
	}
	
	public void SendRevenueEvent(C2SRevenueInfo info)
	{
		// Returns silently when disabled or when info is null.
		if(isEnable == false || info == null)
			return;
		
		try {
			LogD("[" + moduleName + "] SendRevenueEvent");
			LogD("[" + moduleName + "] description : " + info.description);
			LogD("[" + moduleName + "] price : " + info.getPriceDouble());
			LogD("[" + moduleName + "] currency : " + info.currency);
			LogD("[" + moduleName + "] refId : " + info.refId);
			
			// Always uses the token under the fixed key "Purchase". The revenue is
			// getPriceDouble() in info.currency.
			String eventName =  eventTable.getString("Purchase");
			AdjustEvent event = new AdjustEvent(eventName);
			event.setRevenue(info.getPriceDouble(), info.currency);				
			Adjust.trackEvent(event);
		} catch (JSONException e) {
			e.printStackTrace();
			LogD("[" + moduleName + "] SendRevenueEvent(info) no match event name.");
		}
	}
	
	public void SendRevenueEvent(String name, C2SRevenueInfo info)
	{
		if(isEnable == false || info == null)
			return;

		try {
			LogD("[" + moduleName + "] SendRevenueEvent name : " + name);
			LogD("[" + moduleName + "] description : " + info.description);
			LogD("[" + moduleName + "] price : " + info.getPriceDouble());
			LogD("[" + moduleName + "] currency : " + info.currency);
			LogD("[" + moduleName + "] refId : " + info.refId);
			
			// Same as the version above, but the token comes from the name the caller passes, not
			// from "Purchase".
			String eventToken =  eventTable.getString(name);
			LogD("[" + moduleName + "] event name : " + name);
			LogD("[" + moduleName + "] event token : " + eventToken);
			
			AdjustEvent event = new AdjustEvent(eventToken);
			event.setRevenue(info.getPriceDouble(), info.currency);			
			Adjust.trackEvent(event);
		} catch (JSONException e) {
			e.printStackTrace();
			LogD("[" + moduleName + "] SendRevenueEvent no match event name : [" + name+"]");
		}		
	}
	
	public void SetAppSecret(JSONObject jsonSecretInfo)
	{
		appSecretInfo = jsonSecretInfo;
	}

	public void onResume(){
		LogD("[" + moduleName + "] onResume");
		Adjust.onResume();
	}
	
	public void onPause(){
		LogD("[" + moduleName + "] onPause");
		Adjust.onPause();
	}
	/**
	 * Empty so the manager's lifecycle loops can call every backend the same way.
	 */
	public void onStart(){}
	public void onStop(){}

}
