// 替身（stand-in）：支付网关。不是真实网关，只在本机回环地址上回应初始化接口的 POST，
// 供示例与测试使用。
package paygate;

import com.pelvera.wechat.ServerConfig;
import com.pelvera.wechat.secur.PurSecurityIF;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public final class GatewayServer implements HttpHandler {

	private static final String[] FIELDS = { "app_id", "pay_type", "order_id", "order_amt",
			"notify_url", "return_url", "goods_name", "goods_num", "goods_note", "extends",
			"time_stamp", "sign" };

	// TokenID -> 网关登记的订单，供支付界面替身查询
	private static final Map<String, Map<String, String>> orders = new ConcurrentHashMap<String, Map<String, String>>();

	private final Map<String, String> appKeys = new ConcurrentHashMap<String, String>();
	private final AtomicLong billNo = new AtomicLong(System.currentTimeMillis());
	private final HttpServer server;

	private GatewayServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(ServerConfig.initPath, this);
		server.start();
	}

	// 在回环地址的空闲端口上启动
	public static GatewayServer start() throws IOException {
		return new GatewayServer();
	}

	public void addApp(int appId, String key) {
		appKeys.put(String.valueOf(appId), key);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static Map<String, String> order(String tokenId) {
		return orders.get(tokenId);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = init(parseForm(exchange)).toString().getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} catch (JSONException e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private JSONObject init(Map<String, String> form) throws JSONException {
		for (String field : FIELDS) {
			if (!form.containsKey(field)) {
				return fail(2, "缺少参数 " + field);
			}
		}
		String key = appKeys.get(form.get("app_id"));
		if (key == null) {
			return fail(3, "商户不存在");
		}
		String sign = PurSecurityIF.encryptByMD5(form.get("order_id"), form.get("order_amt"),
				form.get("return_url"), form.get("app_id"), form.get("pay_type"),
				form.get("notify_url"), form.get("time_stamp"), key);
		if (!sign.equals(form.get("sign"))) {
			return fail(4, "签名错误");
		}
		double total;
		try {
			total = Double.valueOf(form.get("order_amt")) * Double.valueOf(form.get("goods_num"));
		} catch (NumberFormatException e) {
			return fail(5, "金额或数量错误");
		}
		String tokenId = UUID.randomUUID().toString().replace("-", "");
		String agentBillId = String.valueOf(billNo.incrementAndGet());
		form.put("TokenID", tokenId);
		form.put("AgentBillID", agentBillId);
		form.put("AgentID", form.get("app_id"));
		form.put("total_amt", total + "");
		orders.put(tokenId, form);
		return new JSONObject().put("RetCode", "0").put("RetMsg", escape("初始化成功"))
				.put("TokenID", tokenId).put("AgentBillID", agentBillId)
				.put("AgentID", form.get("app_id"));
	}

	private static JSONObject fail(int code, String message) throws JSONException {
		return new JSONObject().put("RetCode", String.valueOf(code)).put("RetMsg", escape(message));
	}

	// 网关的 RetMsg 以 Unicode 转义序列书写
	private static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			sb.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	private static Map<String, String> parseForm(HttpExchange exchange) throws IOException {
		Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
		String body = scanner.hasNext() ? scanner.next() : "";
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}
}
