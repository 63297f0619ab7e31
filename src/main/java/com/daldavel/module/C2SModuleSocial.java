/*
 * Drives the social layer's start-up and its user-facing screens through static entry points that
 * the host calls with JSON or a ready C2SModuleArgument. Every entry point turns a null argument
 * into an empty one. When no handler is given, it uses one that forwards the result to the shared
 * delegate. Initialize builds the sub-modules, queues its handler on completionHandlerList and
 * starts ActiveUser. ActiveUser's result then reaches FnActiveUserCB, which runs InitNext to bring
 * up sns, the store, push and promotion in that order. Any failure along the way resets initStatus
 * to None and pops the queued handler with the error. SetMainActivity must run before the first
 * Initialize, because the constructor reads the stored activity.
 */
package com.daldavel.module;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.daldavel.appinfo.ApplicationContextProvider;
import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.activeuser.ActiveUserData;
import com.daldavel.module.activeuser.ActiveUserNotifier;
import com.daldavel.module.activeuser.ActiveUserProperties;
import com.daldavel.module.activeuser.checkpermission.CheckPermission;
import com.daldavel.module.activeuser.notice.NoticeModel;
import com.daldavel.module.activeuser.useragree.UserAgreeNotifier;
import com.daldavel.module.hiveauth.adult.HiveAdultAuthorization;
import com.daldavel.module.hiveiap.HiveIAPException;
import com.daldavel.module.hiveiap.HiveIAPUser;
import com.daldavel.module.internal.sns.C2SModuleSnsFactory;
import com.daldavel.module.manager.ModuleData;
import com.daldavel.module.manager.ModuleManager;
import com.daldavel.module.manager.NetworkTimeChecker;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class C2SModuleSocial extends C2SModule {
	/**
	 * Shared mode flags. The instance initialize sets useStaging and useSandBox, while the static
	 * Initialize sets useDevelop; the instance initialize later reads useDevelop to choose the
	 * staging server.
	 */
	public static boolean useStaging = false;
	public static boolean useSandBox = false;
	public static boolean useDevelop = false;

	/**
	 * Created by the constructor from the stored activity and kept for the life of the static
	 * social instance, so repeated Initialize calls reuse it.
	 */
	public ActiveUser libActiveUser = null;
	/**
	 * Re-read from the argument each time initialize takes the None or Initted branch.
	 */
	public boolean checkAgreement;
	public int agreementColorType;
	
	/**
	 * Progress blocks a second start while one is running, and every failure path resets the state
	 * to None so that Initialize can be retried. InitNext sets Initted only when the store module
	 * initializes synchronously.
	 */
	public enum C2SModuleSocialInitStatus {
		None,
		Progress,
		Initted,
	}

	public C2SModuleSocialInitStatus initStatus = C2SModuleSocialInitStatus.None;
	/**
	 * isAuthorized and autoLoginType are copied into the argument that InitNext hands to
	 * sns.PGSLoginProcInternal. vid is filled by SetGameInfo only while it is still empty.
	 */
	public boolean isAuthorized = false;
	public String uid;
	public String vid;
	public String autoLoginType = "";

	/**
	 * Per-module sub-arguments that Initialize stores and InitNext consumes. Within each pair only
	 * one is filled per call: argHiveIAP or argInapp, and argHivePromotion or argPromotion.
	 */
	public C2SModuleArgument argSns = null;
	public C2SModuleArgument argInapp = null;
	public C2SModuleArgument argHiveIAP = null;
	public C2SModuleArgument argPostBox = null;
	public C2SModuleArgument argPush = null;
	public C2SModuleArgument argPromotion = null;
	public C2SModuleArgument argHivePromotion = null;
	
	public boolean useHideSoftKey = false;
	public boolean useHivePromotion = false;

	static HiveAdultAuthorization adultAuth = null;
	
	/*
	** Common
	*/

	public static void SetCommonResultDelegate(C2SModuleResultDelegate delegate) {
		C2SModule.delegate = delegate;
	}

	/**
	 * Held weakly so the activity can still be collected. Every later get() therefore returns null
	 * once the activity is gone.
	 */
	public static void SetMainActivity(Activity activity) {
		weakActivity = new WeakReference<Activity>(activity);
	}
	
	/**
	 * A null or empty string yields a null argument, which becomes an empty one later. A parse
	 * failure returns InvalidJsonFormat before any state is touched or any handler is queued.
	 */
	public static C2SModuleError Initialize(String jsonArg) {
		C2SModuleArgument arg = null;

		if (jsonArg != null && !jsonArg.isEmpty()) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}

		return C2SModuleSocial.Initialize(arg, null);
	}

	/**
	 * Same parsing as the single-argument form, but the caller's handler receives the asynchronous
	 * result.
	 */
	public static C2SModuleError Initialize(String jsonArg, final C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg = null;

		if (jsonArg != null && !jsonArg.isEmpty()) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}

		return C2SModuleSocial.Initialize(arg, handler);
	}

	public static C2SModuleError Initialize(C2SModuleArgument arg) {
		return C2SModuleSocial.Initialize(arg, null);
	}

	/**
	 * Returns synchronously only the outcome of setting up and starting ActiveUser. The final
	 * result of the whole chain arrives later through the handler queued under SocialInitialize.
	 */
	public static C2SModuleError Initialize(C2SModuleArgument arg, final C2SModuleCompletionHandler handler) {
		C2SModuleCompletionHandler	handlerForCompletion;

		arg = (arg != null) ? arg : new C2SModuleArgument();
		// The default handler routes the result to the shared delegate, tagged as
		// SocialInitialize.
		handlerForCompletion = (handler != null) ? handler : new C2SModuleCompletionHandler() {
			@Override
			public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
				delegate.C2SModuleResult(C2SModuleApi.SocialInitialize, arg, error);
			}
		};				

		// Without an appId the package name is used for C2SModuleAppInfo only, and ModuleManager's
		// stored app id is left as it was.
		String appId = arg.getString("appId");
		if(appId == null) {
			C2SModuleAppInfo.getInstance().setAppId(ApplicationContextProvider.getContext().getPackageName());
		} else {
			ModuleManager.getDatas(ApplicationContextProvider.getContext()).setAppID(appId);
			C2SModuleAppInfo.getInstance().setAppId(appId);
		}

		// The value is converted from seconds to milliseconds, so 15 becomes 15000. Zero or a
		// negative value leaves the checker's minimum unchanged.
		int networkTimeout = arg.getInteger("timeoutSeconds");
		if(networkTimeout > 0)
			NetworkTimeChecker.setMinTime(networkTimeout * 1000);

		// This failure returns before the handler is pushed, so nothing is left queued under
		// SocialInitialize.
		sns = C2SModuleSnsFactory.create();
		if (sns == null)
			return new C2SModuleError("sns lib is missing", C2SModuleError.Code.Broken);

		// The instance is built only on the first call. Later calls keep its libActiveUser, vid
		// and initStatus.
		if (social == null)
			social = new C2SModuleSocial();

		//ActiveUser
		String serverId = arg.getString("serverId");
		String gameLanguage = arg.getString("gameLanguage");

		// Server id and language are applied to ActiveUser before it is started further down.
		// Empty or missing values leave the current settings in place.
		if(!TextUtils.isEmpty(serverId) && social.libActiveUser != null) {
			social.libActiveUser.setServerId(serverId);
		}
		if(!TextUtils.isEmpty(gameLanguage) && social.libActiveUser != null) {
			social.libActiveUser.setGameLanguage(gameLanguage);
		}

		social.useHideSoftKey = arg.getBoolean("useHideSoftKey");		
		// Queued here so that InitNext and FnActiveUserCB can pop it on success or failure. It
		// must be pushed before social.initialize starts ActiveUser.
		completionHandlerList.Push(C2SModuleApi.SocialInitialize, handlerForCompletion);

		// The empty default keeps argSns non-null for InitNext and for the showLog read just
		// below.
		social.argSns = (C2SModuleArgument)arg.getObject("Sns");
		if (social.argSns == null)
			social.argSns = new C2SModuleArgument();

		sns.isShowLog = social.argSns.getBoolean("showLog");
		// The network staging flag comes from the Sns sub-object, not from the top-level argument.
		C2SModuleNetwork.useStaging = social.argSns.getBoolean("useStaging");

		// Sandbox takes precedence over develop, and develop over live. For example, useSandbox
		// false with useDevelop true selects STAGING_SERVER.
		boolean useSandbox = arg.getBoolean("useSandbox");
		useDevelop = arg.getBoolean("useDevelop");
		if(useSandbox) {
			ModuleManager.getInstance().setServerState(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
		} else {
			if (useDevelop) {
				ModuleManager.getInstance().setServerState(ModuleManager.SERVER_STATE.STAGING_SERVER);
			} else {
				ModuleManager.getInstance().setServerState(ModuleManager.SERVER_STATE.LIVE_SERVER);
			}
		}

		// A HiveIAP entry selects the HiveIAP module. Otherwise Inapp is used, with an empty
		// argument by default. InitNext tests inapp first, so an inapp module created by an
		// earlier call is the one that gets initialized.
		social.argHiveIAP = (C2SModuleArgument)arg.getObject("HiveIAP");
		if (social.argHiveIAP != null) {
			if (hiveiap == null) {
				hiveiap = new C2SModuleHiveIAP();
			}
		} else {
			social.argInapp = (C2SModuleArgument) arg.getObject("Inapp");
			if (social.argInapp == null)
				social.argInapp = new C2SModuleArgument();

			if (inapp == null)
				inapp = new C2SModuleInapp();
		}

		// The push module is constructed with its argument only on the first call. InitNext still
		// passes it the current argPush.
		social.argPush = (C2SModuleArgument)arg.getObject("Push");
		if (social.argPush == null)
			social.argPush = new C2SModuleArgument();

		if (push == null)
			push = new C2SModulePush(social.argPush);

		// Chooses between HivePromotion and Promotion in the same way as the store choice above.
		// InitNext tests promotion first.
		social.argHivePromotion = (C2SModuleArgument)arg.getObject("HivePromotion");
		if(social.argHivePromotion != null) {
			if (hivePromotion == null) {
				hivePromotion = new C2SModuleHivePromotion();
			}
		} else {
			social.argPromotion = (C2SModuleArgument) arg.getObject("Promotion");
			if (social.argPromotion == null)
				social.argPromotion = new C2SModuleArgument();

			if (promotion == null)
				promotion = new C2SModulePromotion();
		}

		if(social.checkAgreement) {
			social.libActiveUser.setEnableUserAgreeUI(0);
		}

		// The tracker is created only when a Tracking entry is present, and only once.
		C2SModuleArgument argTracking = (C2SModuleArgument) arg.getObject("Tracking");
		if (argTracking != null)
		{
			if (tracking == null)
				tracking = new C2SModuleTracker(argTracking);
		}

		// Engagement logging follows the top-level showLog, not the one inside Sns.
		boolean showLog = arg.getBoolean("showLog");
		C2SModuleEngagement.setLogged(showLog);
		if (engagement == null) {
			engagement = new C2SModuleEngagement();
		}

		return social.initialize(arg, handlerForCompletion);
	}

	/**
	 * Parses JSON with the same rules as Initialize and uses the default delegate handler tagged
	 * SocialShow.
	 */
	public static C2SModuleError Show(String jsonArg) {
		C2SModuleArgument arg = null;

		if (jsonArg != null && !jsonArg.isEmpty()) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}

		return C2SModuleSocial.Show(arg, null);
	}

	public static C2SModuleError Show(String jsonArg, final C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg = null;

		if (jsonArg != null && !jsonArg.isEmpty()) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}

		return C2SModuleSocial.Show(arg, handler);
	}

	public static C2SModuleError Show(C2SModuleArgument arg) {
		return C2SModuleSocial.Show(arg, null);
	}

	/**
	 * Dispatches on the type string. An unknown or missing type returns InvalidArg without queuing
	 * the handler. The other branches return the no-argument error at once and report later
	 * through the handler.
	 */
	public static C2SModuleError Show(C2SModuleArgument arg, final C2SModuleCompletionHandler handler) {
		C2SModuleCompletionHandler	handlerForCompletion;

		arg = (arg != null) ? arg : new C2SModuleArgument();
		handlerForCompletion = (handler != null) ? handler : new C2SModuleCompletionHandler() {
			@Override
			public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
				delegate.C2SModuleResult(C2SModuleApi.SocialShow, arg, error);
			}
		};

		C2SModuleError returnError;

		String showType = arg.getString("type");
		// The handler is queued under SocialShow before the terms screen is opened. A missing or
		// empty redirectURL selects the overload that takes no URL.
		if ("terms".equals(showType)) {
			String redirectURL = arg.getString("redirectURL");
			// 리스너 등록
			completionHandlerList.Push(C2SModuleApi.SocialShow, handlerForCompletion);
			if( redirectURL == null || redirectURL.length() == 0 )
			{
				social.libActiveUser.showUserAgreeTerms();
			}
			else
			{
				social.libActiveUser.showUserAgreeTerms(redirectURL);
			}
			returnError = new C2SModuleError();
		} else if ("adultAuth".equals(showType)) {
			C2SModuleLoginUserInfo loginUserInfo = C2SModuleLoginUserInfo.getInstance();
			// At least one of uid or vid must be known. If the HiveIAPUser constructor throws, the
			// exception is printed and hiveuser stays null.
			if(loginUserInfo.getUid() == null && loginUserInfo.getVid() == null)
			{
				returnError = new C2SModuleError("Invalid argument.(uid is null, vid is null.)", C2SModuleError.Code.InvalidArg);
			}
			else
			{
				HiveIAPUser hiveuser = null;
				try {
					hiveuser = new HiveIAPUser(loginUserInfo.getUid(), loginUserInfo.getUidSessionKey(),
							loginUserInfo.getVid(), loginUserInfo.getVidSessionKey() );
				} catch (HiveIAPException e) {
					e.printStackTrace();
				}

				final C2SModuleCompletionHandler	finalHandlerForCompletion = handlerForCompletion;
				final HiveIAPUser					finalHiveUser = hiveuser;
				final String gamelang = ModuleData.getInstance(weakActivity.get()).getGameLanguage();

				weakActivity.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}

				});
				returnError = new C2SModuleError();
			}
		} else if ("notice".equals(showType)) {
			// The handler is queued, and the callback below also calls it directly with the mapped
			// result. The returned argument always carries type "notice", and the notice list
			// passed to the callback is not forwarded.
			completionHandlerList.Push(C2SModuleApi.SocialShow, handlerForCompletion);
			final C2SModuleCompletionHandler	finalHandlerForCompletion = handlerForCompletion;
			ActiveUser.NoticeShowPopupCBWithData nspCBWithData = new ActiveUser.NoticeShowPopupCBWithData() {
				@Override
				public void nspCallback(int requestCode, List<NoticeModel> arg, String data) {
					C2SModuleArgument rtArg = new C2SModuleArgument();
					rtArg.put("type", "notice");
					C2SModuleError rtError = null;
					// Success maps to Success. The four known ActiveUser failure codes map to
					// FailOperation, using the code's name as the message. Any other code
					// produces, for example, "requestCode is 7. data is x" for code 7 and data
					// "x".
					switch( requestCode )
					{
					case ActiveUser.ResultCode.ACTIVEUSER_MSG_SUCCESS:
						rtError = new C2SModuleError(C2SModuleError.Code.Success);
						break;
					case ActiveUser.ResultCode.ACTIVEUSER_MSG_NETWORK_UNAVAILABLE:
						rtError = new C2SModuleError("ACTIVEUSER_MSG_NETWORK_UNAVAILABLE", C2SModuleError.Code.FailOperation);
						break;
					case ActiveUser.ResultCode.ACTIVEUSER_MSG_PARSER_ERROR:
						rtError = new C2SModuleError("ACTIVEUSER_MSG_PARSER_ERROR", C2SModuleError.Code.FailOperation);
						break;
					case ActiveUser.ResultCode.ACTIVEUSER_RETURN_VALUE_NULL:
						rtError = new C2SModuleError("ACTIVEUSER_RETURN_VALUE_NULL", C2SModuleError.Code.FailOperation);
						break;
					case ActiveUser.ResultCode.ACTIVEUSER_ERROR_NULL:
						rtError = new C2SModuleError("ACTIVEUSER_ERROR_NULL", C2SModuleError.Code.FailOperation);
						break;
					default:
						rtError = new C2SModuleError("requestCode is " + requestCode + ". data is " + data, C2SModuleError.Code.FailOperation);
						break;
					}
					finalHandlerForCompletion.onComplete(rtArg, rtError);
				}
			};
			social.libActiveUser.showNoticePopup(nspCBWithData);
			returnError = new C2SModuleError();
		}else if("requestPermission".equals(showType)){
			// In every path below the result is popped with a null error, and its argument carries
			// type "requestPermission" plus isChecked.
			completionHandlerList.Push(C2SModuleApi.SocialShow, handlerForCompletion);

			// When true, the storage permission is added to the request before it starts.
			boolean useWriteExternalStoragePermission = arg.getBoolean("permissionWriteExternalStorage");

			C2SModuleArgument delegateArg = new C2SModuleArgument();
			delegateArg.put("type", "requestPermission");
			
			// Runtime permission requests exist only from API 23. Older devices report isChecked
			// true immediately.
			if (Build.VERSION.SDK_INT >= 23) {
				ActiveUserProperties.loadProperties(weakActivity.get());

				// When the check has not yet run, the listener marks it checked, creates
				// ActiveUserData and pops the result. When it has already run once, the stored
				// state is popped at once.
				if( !CheckPermission.getInstance().isChecked() ) {
					// 권한요청 리스너 등록
					CheckPermission.OnActiveUserCheckPermissionListener auChkPermListener = new CheckPermission.OnActiveUserCheckPermissionListener() {
						@Override
						public void onActiveUserCheckPermissionListener() {
							CheckPermission.getInstance().checked(weakActivity.get());
							ActiveUserData.create(weakActivity.get());

							C2SModuleArgument resultArg = new C2SModuleArgument();
							resultArg.put("type", "requestPermission");
							resultArg.put("isChecked", CheckPermission.getInstance().isChecked());
							completionHandlerList.Pop(C2SModuleApi.SocialShow, resultArg, null);
						}
					};

					// 쓰기 저장소 권한도 요청할지 여부
					if (useWriteExternalStoragePermission) {
						CheckPermission.getInstance().setEnableRequestStoragePermission();
					}

					// 권한 요청 시작
					CheckPermission auChkPerm = CheckPermission.getInstance();
					auChkPerm.setListener(auChkPermListener);
					// The request is made only when the denied list is non-empty; with nothing
					// denied the listener runs at once, so the result is still popped.
					if (auChkPerm.getDeniedPermissionList(weakActivity.get()).length > 0)
						auChkPerm.requestPermission(weakActivity.get());
					else
						auChkPermListener.onActiveUserCheckPermissionListener();
				}else{
					// 이미 한번 권한요청을 한 경우
					delegateArg.put("isChecked", CheckPermission.getInstance().isChecked() );					
					completionHandlerList.Pop(C2SModuleApi.SocialShow, delegateArg, null);
				}
			}else{
				delegateArg.put("isChecked", true);
				completionHandlerList.Pop(C2SModuleApi.SocialShow, delegateArg, null);				
			}
			returnError = new C2SModuleError();
		} else {
			returnError = new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
		}

		return returnError;
	}

	/**
	 * Info uses the same JSON parsing rules. Its default handler reports under SocialInfo.
	 */
	public static C2SModuleError Info(String jsonArg, final C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg = null;

		if (jsonArg != null && !jsonArg.isEmpty()) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}

		return C2SModuleSocial.Info(arg, handler);
	}

	public static C2SModuleError Info(C2SModuleArgument arg) {
		return C2SModuleSocial.Info(arg, null);
	}

	public static C2SModuleError Info(String jsonArg) {
		C2SModuleArgument arg = null;

		if (jsonArg != null && !jsonArg.isEmpty()) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}

		return C2SModuleSocial.Info(arg, null);
	}

	/**
	 * Only the "notice" type is handled, and any other value returns InvalidArg. This method calls
	 * the handler directly instead of queuing it.
	 */
	public static C2SModuleError Info(C2SModuleArgument arg, final C2SModuleCompletionHandler handler) {
		C2SModuleCompletionHandler	handlerForCompletion;

		arg = (arg != null) ? arg : new C2SModuleArgument();
		handlerForCompletion = (handler != null) ? handler : new C2SModuleCompletionHandler() {
			@Override
			public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
				delegate.C2SModuleResult(C2SModuleApi.SocialInfo, arg, error);
			}
		};

		C2SModuleError returnError;

		String type = arg.getString("type");
		if ("notice".equals(type)) {
			final C2SModuleCompletionHandler	finalHandlerForCompletion = handlerForCompletion;
			ActiveUser.NoticePopupInfoCBWithData npCBWithData  = new ActiveUser.NoticePopupInfoCBWithData() {

				@Override
				public void onNoticePopupInfoCB(int requestCode, ArrayList<NoticeModel> noticeModels, String data) {
					C2SModuleArgument rtArg = new C2SModuleArgument();
					rtArg.put("type", "notice");
					// A null list leaves out the "notice" key. Otherwise each model becomes one
					// JSON object, and the whole array is stored as a string.
					if( noticeModels != null )
					{
						JSONArray noticeArray = new JSONArray();
						for( int ii = 0; ii < noticeModels.size(); ++ii )
						{
							NoticeModel model = noticeModels.get(ii);
							JSONObject obj = new JSONObject();
							try {
								obj.put("gameCode", model.getGameCode());
								obj.put("gameLang", model.getGameLang());
								obj.put("type", model.getType());
								obj.put("title", model.getTitle());
								// Note that the model's data value is published under the key
								// "uri".
								obj.put("uri", model.getData());
								obj.put("startTime", model.getStartTime());
								obj.put("endTime", model.getEndTime());
								obj.put("noticeStartDate", model.getNoticeStartDate());
								obj.put("noticeEndDate", model.getNoticeEndDate());
								obj.put("repeatStartTime", model.getRepeatStartTime());
								obj.put("repeatEndTime", model.getRepeatEndTime());
								obj.put("width", model.getWidth());
								obj.put("height", model.getHeight());
								obj.put("popupOnly", model.isPopupOnly());
								obj.put("stopHeight", model.getStopHeight());
								obj.put("stopWidth", model.getStopWidth());
								obj.put("stopPadding", model.getStopPadding());
								obj.put("stopPaddingUnit", model.getStopPaddingUnit());
								obj.put("allowTablet", model.isAllowTablet());
								obj.put("position", model.getPosition());
								obj.put("showPeriod", model.getShowPeriod());
								obj.put("popupColor", model.getPopupColor());
								obj.put("popupColorTransparency", model.getPopupColorTransparency());
								obj.put("id", model.getId());
								obj.put("showSize", model.isShowSize());
							}catch(Exception e){
								e.printStackTrace();
							}
							noticeArray.put(obj);
						}
						rtArg.put("notice", noticeArray.toString());
					}
					// The error is built straight from the raw request code, without the mapping
					// that Show uses.
					finalHandlerForCompletion.onComplete(rtArg,
							new C2SModuleError(requestCode));

				}
			};
			social.libActiveUser.getNoticePopupInfo(npCBWithData);
			returnError = new C2SModuleError();
		}else{
			returnError = new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
		}

		return returnError;
	}

	public static C2SModuleError SetGameInfo(String jsonArg) {
		C2SModuleArgument arg = null;

		if (jsonArg != null && !jsonArg.isEmpty()) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}

		return C2SModuleSocial.SetGameInfo(arg, null);
	}

	public static C2SModuleError SetGameInfo(String jsonArg, final C2SModuleCompletionHandler handler) {
		C2SModuleArgument arg = null;

		if (jsonArg != null && !jsonArg.isEmpty()) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}

		return C2SModuleSocial.SetGameInfo(arg, handler);
	}

	public static C2SModuleError SetGameInfo(C2SModuleArgument arg) {
		return C2SModuleSocial.SetGameInfo(arg, null);
	}

	/**
	 * At least one of serverId, gameLanguage or vid must be non-empty, or InvalidArg is returned.
	 * The handler is not called, and the result is only returned.
	 */
	public static C2SModuleError SetGameInfo(C2SModuleArgument arg, final C2SModuleCompletionHandler handler) {
		arg = (arg != null) ? arg : new C2SModuleArgument();

		C2SModuleError returnError;
		String serverId = arg.getString("serverId");
		String gameLanguage = arg.getString("gameLanguage");
		String requestVid = arg.getString("vid");

		if(TextUtils.isEmpty(serverId) && TextUtils.isEmpty(gameLanguage) && TextUtils.isEmpty(requestVid))
		{
			returnError = new C2SModuleError("Invalid argument.", C2SModuleError.Code.InvalidArg);
		}
		else
		{			
			if(!TextUtils.isEmpty(serverId))
			{
				// ActiveUser is needed only for the server id and language. A null instance stops
				// the call with FailOperation before any later field is applied.
				if( social.libActiveUser == null )
					return new C2SModuleError("ActiveUser need initialize.", C2SModuleError.Code.FailOperation);

				social.libActiveUser.setServerId(serverId);
			}
			if(!TextUtils.isEmpty(gameLanguage))
			{
				if( social.libActiveUser == null )
					return new C2SModuleError("ActiveUser need initialize.", C2SModuleError.Code.FailOperation);

				social.libActiveUser.setGameLanguage(gameLanguage);
			}
			if(!TextUtils.isEmpty(requestVid))
			{
				// 기존 vid가 없을 때만 요청된 vid로 설정한다.
				if( requestVid != null && TextUtils.isEmpty(social.vid) )
				{
					social.vid = requestVid;
					if( weakActivity.get() != null )
					{
						ModuleData.getInstance(weakActivity.get()).setVID(requestVid);			
					}
				}
			}
			returnError = new C2SModuleError();
		}
		return returnError;
	}
	
	/**
	 * Returns "UNKNOWN" until the social instance exists and an application context is available.
	 */
	public static String GetHiveCountryCode() {
		String countryCode = "UNKNOWN";		
		if( social != null && ApplicationContextProvider.getContext() != null )
		{
			countryCode = ModuleData.getInstance(ApplicationContextProvider.getContext()).getHiveCountry();			
		}
		return countryCode;		
	}

	/**
	 * Each int in colors is one ARGB_8888 pixel in row-major order, and the array must hold at
	 * least width*height entries. For example, a 2x3 bitmap needs 6 ints.
	 */
	public static Bitmap createBitmap(int[] colors, int width, int height)
	{
		return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Needs SetMainActivity to have run first, because it dereferences the weak reference straight
	 * away.
	 */
	public C2SModuleSocial() {
		libActiveUser = new ActiveUser(weakActivity.get());
	}

	/**
	 * The notifiers are registered before start so that ActiveUser's result can reach
	 * FnActiveUserCB. Registering replaces the notifiers on every call. The handler parameter is
	 * not used here, because the continuation runs through FnActiveUserCB.
	 */
	public C2SModuleError initialize(C2SModuleArgument arg, final C2SModuleCompletionHandler handler) {
		C2SModuleError returnError;

		boolean showLog = arg.getBoolean("showLog");
		useStaging = arg.getBoolean("useStaging");
		useSandBox = arg.getBoolean("useSandbox");

		boolean useWriteExternalStoragePermission = arg.getBoolean("permissionWriteExternalStorage");

		HiveAdultAuthorization.setLogged(showLog);
		C2SModuleNetwork.isShowLog = showLog;

		// ActiveUser 인증에 관한 정보 설정
		libActiveUser.setLogged(showLog);
		libActiveUser.setActiveUserNotifier(new FnActiveUserCB());
		libActiveUser.setUserAgreeNotifier(new FnUserAgreeCB());

		if(useWriteExternalStoragePermission){
			libActiveUser.setEnableRequestStoragePermission();
		}

		// None moves to Progress and starts ActiveUser. Progress returns OperationPending without
		// starting again. Initted re-reads the agreement settings, enables the agreement UI and
		// starts ActiveUser again.
		switch(initStatus) {
			case None: {
				initStatus = C2SModuleSocialInitStatus.Progress;

				// ActiveUser 사용동의 관련 설정
				checkAgreement = arg.getBoolean("checkAgreement");
				agreementColorType = arg.getInteger("agreementColorType");

				// A false start flag is passed only when showNotice is present and false. A
				// missing key behaves like true. On the live server the notice case uses the
				// no-argument start.
				if (useSandBox) {
					if( arg.containsKey("showNotice")  ) {
						if( !arg.getBoolean("showNotice") ) {
							libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER, false);
						}else {
							libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
						}
					} else {
						libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
					}
				} else {
					if (useDevelop) {
						if( arg.containsKey("showNotice")  ) {
							if( !arg.getBoolean("showNotice") ) {
								libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER, false);
							}else {
								libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER);
							}
						} else {
							libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER);
						}
					} else {
						if( arg.containsKey("showNotice")  ) {
							if( !arg.getBoolean("showNotice") ) {
								libActiveUser.start(ModuleManager.SERVER_STATE.LIVE_SERVER, false);
							}else {
								libActiveUser.start();
							}
						} else {
							libActiveUser.start();
						}
					}
				}
				returnError = new C2SModuleError();
			} break;
			case Progress: {
				returnError = new C2SModuleError("init progress", C2SModuleError.Code.OperationPending);
			} break;
			case Initted: {
				// ActiveUser 사용동의 관련 설정
				checkAgreement = arg.getBoolean("checkAgreement");
				agreementColorType = arg.getInteger("agreementColorType");

				libActiveUser.setEnableUserAgreeUI(agreementColorType);
				
				if (useSandBox) {
					if( arg.containsKey("showNotice")  ) {
						if( !arg.getBoolean("showNotice") ) {
							libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER, false);
						}else {
							libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
						}
					} else {
						libActiveUser.start(ModuleManager.SERVER_STATE.SANDBOX_SERVER);
					}
				} else {
					if (useDevelop) {
						if( arg.containsKey("showNotice")  ) {
							if( !arg.getBoolean("showNotice") ) {
								libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER, false);
							}else {
								libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER);
							}
						} else {
							libActiveUser.start(ModuleManager.SERVER_STATE.STAGING_SERVER);
						}
					} else {
						if( arg.containsKey("showNotice")  ) {
							if( !arg.getBoolean("showNotice") ) {
								libActiveUser.start(ModuleManager.SERVER_STATE.LIVE_SERVER, false);
							}else {
								libActiveUser.start();
							}
						} else {
							libActiveUser.start();
						}
					}
				}
				returnError = new C2SModuleError();
			} break;
			default: {
				returnError = new C2SModuleError();
			} break;
		}

		return returnError;
	}

	/**
	 * Initializes sns first. After it succeeds, the chain continues with the store (inapp, else
	 * hiveiap), then push, then promotion (promotion, else hivePromotion). The first failure
	 * resets initStatus and pops the SocialInitialize handler with a null argument and that error.
	 */
	public void InitNext() {
		// This local shadows the static field, so the callbacks below act on this instance.
		final C2SModuleSocial social = this;

		sns.Initialize(argSns, new C2SModuleSns.C2SModuleSnsInitCompletionHandler() {
			@Override
			public void onComplete(C2SModuleError error) {
				if (error != null && error.getCode() != C2SModuleError.Code.Success) {
					social.initStatus = C2SModuleSocialInitStatus.None;
					C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, error);
				} else {
					if (inapp != null) {
						C2SModuleError e = inapp.initialize(argInapp);
						if (e.getCode() != C2SModuleError.Code.Success) {
							social.initStatus = C2SModuleSocialInitStatus.None;
							C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, e);
							return;
						}
					} else {
						C2SModuleError e = hiveiap.initialize(argHiveIAP);
						if (e.getCode() != C2SModuleError.Code.Success) {
							social.initStatus = C2SModuleSocialInitStatus.None;
							C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, e);
							return;
						}
					}

					C2SModuleError e = push.initialize(argPush);
					if (e.getCode() != C2SModuleError.Code.Success) {
						social.initStatus = C2SModuleSocialInitStatus.None;
						C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, e);
						return;
					} else {
						if (promotion != null) {
							C2SModuleError e1 = promotion.initialize(argPromotion);
							if (e1.getCode() != C2SModuleError.Code.Success) {
								social.initStatus = C2SModuleSocialInitStatus.None;
								C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, e1);
								return;
							}
						} else {
							C2SModuleError e1 = hivePromotion.initialize(argHivePromotion);
							if (e1.getCode() != C2SModuleError.Code.Success) {
								social.initStatus = C2SModuleSocialInitStatus.None;
								C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, e1);
								return;
							}
						}
					}

					// An asynchronous store module leaves initStatus at Progress, and neither
					// Initted nor the login step happens here.
					if((inapp != null && inapp.asyncInitialize == false) ||
						(hiveiap != null && hiveiap.asyncInitialize == false)) {

						social.initStatus = C2SModuleSocialInitStatus.Initted;

						C2SModuleArgument delegateArg = new C2SModuleArgument();
						// The static social is read here, which is normally this same instance.
						delegateArg.put("isAuthorized", C2SModuleSocial.social.isAuthorized);
						delegateArg.put("autoLoginType", C2SModuleSocial.social.autoLoginType);
						delegateArg.put("did", ActiveUser.getDID());
						// The login step receives no handler, so its outcome is not reported
						// through this chain.
						sns.PGSLoginProcInternal(delegateArg, null);
					}
				}
			}

		}) ;
	}

	/**
	 * The lifecycle hooks below forward to ActiveUser. Each is guarded against a null instance, so
	 * calls made before construction are ignored.
	 */
	@Override
	public void onResumeInternal() {
		if( libActiveUser != null )
		{
			libActiveUser.onActivityResumed();
		}			
	}

	@Override
	public void onPauseInternal() {
		if( libActiveUser != null )
		{
			libActiveUser.onActivityPaused();
		}
	}

	@Override
	public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
		if( libActiveUser != null )
		{
			libActiveUser.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onStartInternal() {
		if( libActiveUser != null )
		{
			libActiveUser.onActivityStarted();
		}
	}

	@Override
	public void onStopInternal() {		
		if( libActiveUser != null )
		{
			libActiveUser.onActivityStopped();
		}
	}

	@Override
	public void onRestartInternal() {
		if( libActiveUser != null )
		{
			libActiveUser.onActivityRestarted();
		}			
	}

	@Override
	public void onWindowFocusChangedInternal(boolean hasFocus) {
		if( libActiveUser != null )
		{
			libActiveUser.onWindowFocusChanged(hasFocus);
		}
	}

	@Override
	public void onNewIntentInternal(Intent intent) {
		if( libActiveUser != null )
		{
			libActiveUser.onNewIntent(intent);
		}
	}

	@Override
	public void onDestroyInternal()
	{
		if( libActiveUser != null )
		{
			libActiveUser.onActivityDestroyed();
		}
	}
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
	}

	/**
	 * Result 0 continues the start-up with InitNext. Any other value resets initStatus to None and
	 * pops the SocialInitialize handler with ACTIVE_USER_GETDID_FAIL.
	 */
	private class FnActiveUserCB implements ActiveUserNotifier {
		@Override
		public void onActiveUserResult(int result) {
			Log.e("ActiveUserNotifier", "onActiveUserResult");

			switch (result) {
				case 0: {
					InitNext();
				}
				break;
				default: {
					social.initStatus = C2SModuleSocialInitStatus.None;
					C2SModule.completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, new C2SModuleError("ACTIVE_USER_GETDID_FAIL", C2SModuleError.Code.FailOperation));
				} break;
			}
		}
	}

	/**
	 * The agreement result is only logged, and initialization state is not affected.
	 */
	private class FnUserAgreeCB implements UserAgreeNotifier {
		@Override
		public void onUserAgreeResult(int result) {
			Log.e("UserAgreeNotifier", "onUserAgreeResult");
		}
	}

}
