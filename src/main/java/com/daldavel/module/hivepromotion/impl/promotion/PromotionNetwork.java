/*
 * Holds the field-only answer types and performs the one blocking offerwall request.
 * requestOfferwall builds a JSON body from the package name and a language, POSTs it to the
 * configured server's /offerwall path, and reads the whole reply. It then maps the reply's
 * "webview" object into a WebviewInfo. It must run off the main thread, as PromotionImpl does, and
 * PromotionImpl turns its IOException and JSONException into NETWORK_ERROR and RESPONSE_FAIL.
 */
package com.daldavel.module.hivepromotion.impl.promotion;

import android.content.Context;
import android.text.TextUtils;

import com.daldavel.module.hivepromotion.impl.ConfigurationImpl;
import com.daldavel.module.manager.ModuleData;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The promotion server's answers, and the offerwall request.
 */
public class PromotionNetwork {

	public static class ResponseInit {
		/**
		 * A promotion page: where it is and what it is.
		 */
		public static class WebviewInfo {
			public String url;
			public String content_key;
			public int pid;
			public String type_webview;
		}
	}

	/**
	 * The texts and link of a review prompt.
	 */
	public static class ResponseReview {
		public String label_title;
		public String label_msg;
		public String label_no;
		public String label_next;
		public String label_ok;
		public String url;
	}

	/**
	 * Asks the promotion server (ConfigurationImpl's address) for the offerwall of this app, in the
	 * game's language, else the device's.
	 *
	 * @throws IOException   the server can't be reached or answers with an HTTP error
	 * @throws JSONException the answer is no offerwall
	 */
	public static ResponseInit.WebviewInfo requestOfferwall(Context context) throws IOException, JSONException {
		String serverUrl = ConfigurationImpl.getInstance().getServerUrl();
		if (TextUtils.isEmpty(serverUrl)) {
			throw new IOException("no promotion server address");
		}
		String language = ModuleData.getInstance(context).getGameLanguage();
		// An empty or unset game language falls back to ModuleData.getLanguage.
		if (TextUtils.isEmpty(language)) {
			language = ModuleData.getInstance(context).getLanguage();
		}
		JSONObject request = new JSONObject();
		request.put("appid", context.getPackageName());
		request.put("language", language);

		// The 10000 ms timeout fits an int, so the cast keeps its value, and it bounds both the
		// connection and each read.
		int timeout = (int) ConfigurationImpl.getInstance().getHttpReadTimeout();
		HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/offerwall").openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request.toString().getBytes(StandardCharsets.UTF_8));
			}
			// Any status other than 200, such as 404 or 500, becomes an IOException and so a
			// NETWORK_ERROR, not a RESPONSE_FAIL.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				// Reads until end of stream, where read returns -1. The 4096-byte buffer sets only
				// the chunk size, not a limit on the body.
				for (int n; (n = in.read(buffer)) > 0; ) {
					body.write(buffer, 0, n);
				}
			}
			JSONObject response = new JSONObject(body.toString("UTF-8"));
			JSONObject result = response.getJSONObject("result");
			// A reply of {"result":{"code":3,"msg":"closed"}} throws JSONException("closed"). Only
			// code 0 goes on to the webview part, and a missing key there also throws
			// JSONException.
			if (result.getInt("code") != 0) {
				throw new JSONException(result.optString("msg"));
			}
			JSONObject webview = response.getJSONObject("webview");
			ResponseInit.WebviewInfo webviewInfo = new ResponseInit.WebviewInfo();
			webviewInfo.url = webview.getString("url");
			webviewInfo.content_key = webview.getString("content_key");
			webviewInfo.pid = webview.getInt("pid");
			webviewInfo.type_webview = webview.getString("type_webview");
			return webviewInfo;
		} finally {
			// disconnect runs on success and on every exception, after the streams were closed by
			// their own try blocks.
			connection.disconnect();
		}
	}
}
