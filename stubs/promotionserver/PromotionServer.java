package promotionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the promotion server, which can't be had here. It runs on the JDK's HTTP server on
 * a free loopback port and answers POST /offerwall {"appid", "language"} from its data: a JSON
 * object that maps an app id to its offerwall {"url", "content_key", "pid", "type_webview"}.
 * The answer is {"result": {"code": 0, "msg"}, "webview": the app's offerwall with "?lang=" and the
 * request's language added to its url}, or result code 1 for an app that has no offerwall, or
 * code 2 for a request that is not JSON.
 */
public class PromotionServer {

	private final JSONObject offerwalls;
	private HttpServer server = null;

	public PromotionServer(JSONObject offerwalls) {
		this.offerwalls = offerwalls;
	}

	/**
	 * Starts the server and gives its address, such as "http://127.0.0.1:41234".
	 */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/offerwall", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answerOfferwall(exchange);
			}
		});
		server.start();
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answerOfferwall(HttpExchange exchange) throws IOException {
		byte[] answer;
		try (InputStream in = exchange.getRequestBody()) {
			JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			JSONObject offerwall = offerwalls.optJSONObject(request.optString("appid"));
			JSONObject response = new JSONObject();
			if (offerwall == null) {
				response.put("result", new JSONObject().put("code", 1).put("msg", "no offerwall for " + request.optString("appid")));
			} else {
				JSONObject webview = new JSONObject(offerwall.toString());
				webview.put("url", offerwall.getString("url") + "?lang=" + request.optString("language", "en"));
				response.put("result", new JSONObject().put("code", 0).put("msg", "success"));
				response.put("webview", webview);
			}
			answer = response.toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			answer = ("{\"result\":{\"code\":2,\"msg\":\"request is not JSON\"}}").getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}
}
