/*
 * Queues engagement URIs in a shared static list and delivers them once ModuleEngagement reports a
 * login. ProcessScheme validates and queues an entry. tryToProcessHiveEngagement, called at once
 * when "immediately" is set, drains the whole queue and gives each handler the scheme, the path as
 * "api" and the query.
 */
package com.daldavel.module;

import android.net.Uri;
import android.text.TextUtils;

import com.daldavel.module.manager.ModuleEngagement;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Processes engagement schemes ("interwork://..." or "intent://..."). A scheme waits with its
 * handler until the user is logged in; then the handler gets the scheme's parts.
 */
public class C2SModuleEngagement {

	private static final List<Waiting> waiting = new ArrayList<>();

	private static class Waiting {
		final String from;
		final Uri uri;
		final C2SModuleCompletionHandler handler;

		Waiting(String from, Uri uri, C2SModuleCompletionHandler handler) {
			this.from = from;
			this.uri = uri;
			this.handler = handler;
		}
	}

	/**
	 * @param jsonArgument {"scheme": the URI, "immediately": process now if possible, "from": who sent it}
	 */
	public static void ProcessScheme(String jsonArgument, C2SModuleCompletionHandler handler) {
		JSONObject argument;
		try {
			argument = new JSONObject(jsonArgument);
		} catch (JSONException | NullPointerException e) {
			// Malformed or null JSON fails at once with InvalidJsonFormat, and nothing is queued.
			handler.onComplete(null, new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_JSON_FORMAT.getValue(), C2SModuleError.Code.InvalidJsonFormat));
			return;
		}
		Uri uri = Uri.parse(argument.optString("scheme"));
		// A value with no scheme part, such as a bare path, is rejected as InvalidArg.
		if (uri.getScheme() == null) {
			handler.onComplete(null, new C2SModuleError(ModuleEngagement.ERROR_MESSAGE.INVALID_ARGUMENT.getValue(), C2SModuleError.Code.InvalidArg));
			return;
		}
		synchronized (waiting) {
			waiting.add(new Waiting(argument.optString("from"), uri, handler));
		}
		if (argument.optBoolean("immediately")) {
			tryToProcessHiveEngagement();
		}
	}

	/**
	 * Hands every waiting scheme to its handler, once the user is logged in.
	 */
	public static void tryToProcessHiveEngagement() {
		if (!ModuleEngagement.getIsLoggedIn()) {
			return;
		}
		List<Waiting> ready;
		synchronized (waiting) {
			// The queue is copied and cleared under the lock and the handlers run outside it. Each
			// entry is therefore delivered once, and a handler that queues a new scheme only
			// touches the fresh list.
			ready = new ArrayList<>(waiting);
			waiting.clear();
		}
		for (Waiting entry : ready) {
			String path = entry.uri.getPath();
			C2SModuleArgument arg = new C2SModuleArgument();
			arg.put("from", entry.from);
			arg.put("scheme", entry.uri.getScheme());
			// Strips the leading slash: a URI with host promotion, path /show and query pid=1
			// gives api "show" and query "pid=1", and the host is not passed on.
			arg.put("api", TextUtils.isEmpty(path) ? "" : path.substring(1));
			arg.put("query", entry.uri.getQuery());
			entry.handler.onComplete(arg, new C2SModuleError());
		}
	}
}
