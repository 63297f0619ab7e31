/*
 * Single shared manager that forwards tracking calls to the PartyTrack, Adjust and Singular
 * backends. Start builds the instance once from a JSON config whose optional sections are keyed by
 * the three module-name constants. A backend joins moduleMap only when every required key in its
 * section parses. Initialize then passes the debug and log flags to each registered backend,
 * initializes it and resumes it. Every send and lifecycle method loops over moduleMap, so backends
 * left out never receive calls. Revenue by pid depends on a list given earlier to SetItemList. vid
 * and refId are static values shared by all callers.
 */
package com.daldavel.module.tracking;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class C2STrackingManager {
	public static final String ModuleName_PartyTrack = "Partytrack";
	public static final String ModuleName_Adjust = "Adjust";
	public static final String ModuleName_Singular = "Singular";
	
	private Activity activity;
	
	private JSONObject jsonArg;	
	private ArrayList<C2SRevenueInfo> items;	
	private JSONObject jsonArgPartyTrack = null;
	private JSONObject jsonArgAdjust	 = null;
	private JSONObject jsonArgSingular	 = null;
	
	private C2STrackingPartyTrack modulePartyTrack;
	private C2STrackingAdjust moduleAdjust;
	private C2STrackingSingular moduleSingular;
	/**
	 * Contains only backends whose config section parsed completely. Because it is a HashMap, the
	 * order in which backends are called is unspecified.
	 */
	private Map<String, C2STracking> moduleMap = new HashMap<String, C2STracking>();
	
	private static C2STrackingManager _instance;
	private static String vid = null;
	private static String refId;
	
	/**
	 * Returns null until Start has run.
	 */
	static public C2STrackingManager getInstance() {
		return _instance;
	}
	
	/**
	 * Only the first call builds and initializes the manager. Later calls ignore act and ja and
	 * return the existing instance.
	 */
	static public C2STrackingManager Start(Activity act, JSONObject ja) {
		if(_instance == null)
		{
			_instance = new C2STrackingManager();
			_instance.activity = act;
			_instance.jsonArg = ja;
			_instance.Initialize();
		}

		return _instance;
	}

	private String TAG = "C2STrackingManager";
	private boolean isShowLog = false;
	private void Initialize()
	{
		// Version info.
		Log.i(TAG, "C2STrackingManager Intialize. " + C2STrackingConstants.getVersion());
		
		// With no config, moduleMap stays empty, so every send and lifecycle call does nothing,
		// and logging stays off.
		if(jsonArg == null)
		{
			return;
		}
		
		boolean isDebugMode = false;
		try {
			// If the "debugMode" key is missing, the exception is caught and debug stays false.
			// Module setup still continues.
			isDebugMode = jsonArg.getBoolean("debugMode");
			if(isDebugMode)
			{
				isShowLog = true;				
			}				
			LogD("C2STrackingModule debug mode : " + isDebugMode);
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
		/**
		 * note : Init JSONObject
		 */
		// PartyTrack
		try {
			// The first missing key in this section jumps to the catch and skips moduleMap.put.
			// The backend object may still exist if the failure came after it was constructed.
			jsonArgPartyTrack = jsonArg.getJSONObject(ModuleName_PartyTrack);
			LogD("argPartyTrack");
			modulePartyTrack = new C2STrackingPartyTrack(activity);
			int appId   		= jsonArgPartyTrack.getInt("appID");
			String appKey	 	= jsonArgPartyTrack.getString("appKey");
			modulePartyTrack.SetProperty(appId, appKey);	
			
			// Event Key Match Table Init.
			JSONObject table = jsonArgPartyTrack.getJSONObject("Matching");
			modulePartyTrack.SetKeyMatchTable(table);
			LogD("argPartyTrack Table : " + table.toString());
			
			moduleMap.put(ModuleName_PartyTrack, modulePartyTrack);

		} catch (JSONException e) {
			e.printStackTrace();
		}	
		// PartyTrack -Ads Optimize Setting.
		if(modulePartyTrack != null){
			try {
				boolean optimizeFacebookAd = jsonArgPartyTrack.getBoolean("optimizeFacebookAd");
				modulePartyTrack.SetOptimizeFacebookAd(optimizeFacebookAd);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Adjust
		try {
			jsonArgAdjust = jsonArg.getJSONObject(ModuleName_Adjust);
			LogD("argAdjust");
			moduleAdjust = new C2STrackingAdjust(activity);
			String appToken   	 = jsonArgAdjust.getString("appToken");
			moduleAdjust.SetProperty(appToken);
			
			// Adjust AppSecretInfo.
			if(jsonArgAdjust.has("AppSecretInfo"))
			{
				JSONObject secretInfo = jsonArgAdjust.getJSONObject("AppSecretInfo");
				moduleAdjust.SetAppSecret(secretInfo);  // if secretInfo is null, default initialize 
				if(secretInfo == null)
					LogD("argAdjust secretInfo is null.");
				else
					LogD("argAdjust secretInfo is set.");
			}
			
			// Event Key Match Table Init.
			JSONObject table = jsonArgAdjust.getJSONObject("Matching");
			moduleAdjust.SetKeyMatchTable(table);
			LogD("argAdjust Table : " + table.toString());
			
			moduleMap.put(ModuleName_Adjust, moduleAdjust);
		} catch (JSONException e) {
			e.printStackTrace();
		}
				
		// Singular
		try {
			jsonArgSingular = jsonArg.getJSONObject(ModuleName_Singular);
			LogD("argSingular");
			moduleSingular = new C2STrackingSingular(activity);
			String apiKey   	 = jsonArgSingular.getString("apiKey");
			String secretKey   	 = jsonArgSingular.getString("secretKey");
			moduleSingular.SetProperty(apiKey, secretKey);		
			
			// Event Key Match Table Init.
			JSONObject table = jsonArgSingular.getJSONObject("Matching");
			moduleSingular.SetKeyMatchTable(table);
			LogD("argSingular Table : " + table.toString());
			
			moduleMap.put(ModuleName_Singular, moduleSingular);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		if(isDebugMode)
			showDebugToast();
		
		if(moduleMap != null)
		{
			// The flags are set before Initialize because the Adjust backend reads the debug flag
			// there to choose its environment. Each backend is resumed right after it is
			// initialized, without waiting for an onResume call.
			for (C2STracking tracking : moduleMap.values()) {
				tracking.SetShowLog(isShowLog);
				tracking.SetDebugMode(isDebugMode);
				tracking.Initialize();
				tracking.onResume();
			}								
		}
	}	
	
	public void SendEvent(String name)
	{
		for (C2STracking tracking : moduleMap.values()) {
			tracking.SendEvent(name);
		}
	}
	
	/**
	 * The pid is resolved against the list stored by SetItemList. A null pid, or a pid not found,
	 * is logged and nothing is sent.
	 */
	public void SendRevenueEventFromPid(String pid)
	{
		if(pid == null){
			LogD("SendRevenueEventFromPid param [pid] is null. Check your pid.");
			return;
		}
		
		C2SRevenueInfo info = getItemInfoFromPid(pid);
		if(info == null){
			LogD("SendRevenueEventFromPid revenue info is null. Check revenue info.");
			return;
		}
		
		for (C2STracking tracking : moduleMap.values()) {
			tracking.SendRevenueEvent(info);
		}
	}
	
	public void SendRevenueEvent(C2SRevenueInfo info)
	{
		if(info == null){
			LogD("SendRevenuEvent param [info] is null. Check your Revenue info.");
			return;
		}
		
		for (C2STracking tracking : moduleMap.values()) {
			tracking.SendRevenueEvent(info);
		}
	}
	
	/**
	 * Each backend resolves name through its own match table, so a name missing from one table
	 * affects only that backend.
	 */
	public void SendRevenueEvent(String name, C2SRevenueInfo info)
	{
		if(info == null){
			LogD("SendRevenuEvent param [info] is null. Check your Revenue info.");
			return;
		}
		
		for (C2STracking tracking : moduleMap.values()) {
			tracking.SendRevenueEvent(name, info);
		}
	}

	/**
	 * note : Other methods
	 */
	public void SetKeyMatchTable(JSONObject jsonArg)
	{
	}
	
	/**
	 * The list is kept by reference and searched later by getItemInfoFromPid, so later changes to
	 * it are seen there.
	 */
	public void SetItemList(ArrayList<C2SRevenueInfo> items)
	{		
		this.items = items;
		
		for (C2SRevenueInfo iteminfo : items) {
			LogD("============================");
			LogD("pid " + iteminfo.pid);
			LogD("currency " + iteminfo.currency);
			LogD("amountMicros " + iteminfo.amountMicros);
			LogD("description " + iteminfo.description);
			LogD("title " + iteminfo.title);
			LogD("formattedString " + iteminfo.formattedString);
		}
		
	}
	
	
	public C2SRevenueInfo getItemInfoFromPid(String _pid)
	{
		LogD("getItemInfoFromPid call.");
		if(items != null)
		{
			LogD("getItemInfoFromPid pid : " + _pid);
			for(C2SRevenueInfo info : items){
				// Linear scan that returns the first entry whose pid matches exactly. Before
				// SetItemList is called, the result is null.
				if(info.pid.equals(_pid))
				{
					LogD("getItemInfoFromPid items has pid.");
					return info;
				}
			}
		}
		
		LogD("getItemInfoFromPid is null.");
		
		return null;
	}
	
	/**
	 * moduleName must match one of the module-name constants exactly, case included, and the
	 * backend must have been registered.
	 */
	public void SetEnable(String moduleName, boolean isEnable)
	{
		if(moduleMap != null)
		{
			LogD("C2STrackingManager SetEnable moduleName : " + moduleName);
			if(moduleMap.containsKey(moduleName))
			{
				moduleMap.get(moduleName).SetEnable(isEnable);
			}
			else
			{
				LogD("Cannot found moduleName.");
			}			
		}
		else
		{
			LogD("Cannot found module..");
		}
	}
	
	/**
	 * Static, so the value is shared by all callers and kept until it is replaced or reset runs.
	 */
	static public void SetVid(String _vid) {
		vid = _vid;
	}
	
	static public String GetVid() {
		return vid;
	}
	
	static public void SetRefId(String id)
	{
		refId = id;
	}
	
	public static String GetRefId()
	{	
		return refId;
	}
	
	public void showDebugToast()
	{		
	    // Posted to the main looper so the Toast is shown on the UI thread, whichever thread
	    // Initialize runs on.
	    new Handler(activity.getMainLooper()).post(new Runnable() {
	        @Override
	        public void run() {
	        	Toast tst = Toast.makeText(activity, "Daldavel Tracking Module Debug Mode", Toast.LENGTH_LONG);
	        		        	
	            tst.show();
	        }
	    });
	}

	/**
	 * Clears only vid. refId keeps its value.
	 */
	public void reset() {
		vid = null;
	}
	
	public void onResume() 
	{
		if(moduleMap != null)
		{
			LogI("onResume");
			for (C2STracking tracking : moduleMap.values()) {
				tracking.onResume();
			}					
		}
	};
	
	public void onPause()
	{
		if(moduleMap != null)
		{
			LogI("onPause");
			for (C2STracking tracking : moduleMap.values()) {
				tracking.onPause();
			}	
		}
	}
	
	public void onStart()
	{
		if(moduleMap != null)
		{
			LogI("onStart");
			for (C2STracking tracking : moduleMap.values()) {
				tracking.onStart();
			}				
		}
	}
	
	public void onStop()
	{
		if(moduleMap != null)
		{
			LogI("onStop");
			for (C2STracking tracking : moduleMap.values()) {
				tracking.onStop();
			}				
		}
	}

	/**
	 * Prints only when isShowLog is true, which is set only when the config's debugMode is true.
	 * Messages logged before that flag is read are dropped.
	 */
	private void LogD(String msg)
	{
		if(isShowLog)
			Log.d(TAG, msg);
	}	
	
	private void LogI(String msg)
	{
		if(isShowLog)
			Log.i(TAG, msg);
	}	
	
	private void LogE(String msg)
	{
		if(isShowLog)
			Log.e(TAG,  msg);
	}
}
