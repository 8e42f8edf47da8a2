/*
 * Acts as the merchant app for the tests and for the run example. The helpers must be called in
 * order: setUpHost before any pay(), then openPayment, then runPayScreen, because each step
 * consumes the intent the step before it started. The caller must stop the returned gateway.
 * ServerConfig and Robolectric package state are static, so they are shared by every test that
 * uses these helpers.
 */
package com.pelvera.wechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.junnet.heepay.ui.activity.WelcomeActivity;
import com.pelvera.wechat.api.HftWeChatPay;
import com.pelvera.wechat.api.OnPayFinishedListener;
import com.pelvera.wechat.util.AndroidUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import paygate.GatewayServer;

// 示例：扮演商户应用，只做宿主与 Android 的部分。订单取自 -D 参数，见 README。
@RunWith(RobolectricTestRunner.class)
public class PayExample {

	/**
	 * Must match both the meta-data written below and the app registered with the gateway, which
	 * keys apps by the decimal string of this id.
	 */
	static final int APP_ID = 1664502;
	static final String APP_KEY = "9C2E4F7A1B3D";

	// 宿主的准备：启动网关替身并指向它，安装微信，写入 app id 与 key 的 meta-data
	static GatewayServer setUpHost() throws IOException {
		GatewayServer gateway = GatewayServer.start();
		gateway.addApp(APP_ID, APP_KEY);
		// Each start picks a free port, so the base URL must be set again after every start.
		ServerConfig.baseUrl = gateway.baseUrl();
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		shadowOf(app.getPackageManager()).installPackage(weChat);
		Bundle metaData = new Bundle();
		metaData.putInt(AndroidUtil.META_APP_ID, APP_ID);
		metaData.putString(AndroidUtil.META_APP_KEY, APP_KEY);
		// Writing into Robolectric's mutable package info makes the meta-data visible to the later
		// getApplicationInfo calls that AndroidUtil makes.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData = metaData;
		return gateway;
	}

	// 商户界面调用 pay()，跑完初始化请求，返回商户界面
	static Activity pay(Map<String, String> order, OnPayFinishedListener listener) {
		// A fresh merchant activity for each call gives every pay() its own queue of started
		// activities.
		Activity merchant = Robolectric.buildActivity(Activity.class).setup().get();
		PausedExecutorService executor = new PausedExecutorService();
		// Any AsyncTask work pay() starts waits on this paused executor until runAll runs it on
		// this thread. Idling the main looper then delivers posted results, callbacks and toasts
		// before the method returns.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		HftWeChatPay.getInstance().pay(merchant, order, listener);
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		return merchant;
	}

	// Android 的部分：启动 pay() 要打开的 HftWeChatActivity
	static HftWeChatActivity openPayment(Activity merchant) {
		// Consumes the next started intent, so call it once per successful pay().
		Intent intent = shadowOf(merchant).getNextStartedActivity();
		return Robolectric.buildActivity(HftWeChatActivity.class, intent).setup().get();
	}

	// Android 的部分：启动支付界面，把它的结果交回 HftWeChatActivity
	static void runPayScreen(HftWeChatActivity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The stub screen sets its result and finishes inside onCreate, so its result code and
		// intent are ready right after setup.
		ShadowActivity screen = shadowOf(Robolectric.buildActivity(WelcomeActivity.class, intent)
				.setup().get());
		// receiveResult hands the result to the activity's onActivityResult with the request code
		// it used to start the screen.
		shadowOf(activity).receiveResult(intent, screen.getResultCode(), screen.getResultIntent());
	}

	// 记下并打印监听器收到的回调
	static class Listener implements OnPayFinishedListener {

		/**
		 * Hold only the most recent callback; code stays 0 for success and cancel.
		 */
		String callback;
		Map<String, String> result;
		int code;

		private void record(String name, Map<String, String> map, int resultCode) {
			callback = name;
			result = map;
			code = resultCode;
			// The code is printed only when it is nonzero.
			System.out.println(name + (resultCode == 0 ? "" : " " + resultCode) + ": " + map);
		}

		@Override
		public void onPaySuccess(Map<String, String> result_map) {
			record("onPaySuccess", result_map, 0);
		}

		@Override
		public void onPayFail(Map<String, String> result_map, int result_code) {
			record("onPayFail", result_map, result_code);
		}

		@Override
		public void onPayCancel(Map<String, String> result_map) {
			record("onPayCancel", result_map, 0);
		}
	}

	@Test
	public void run() throws IOException {
		GatewayServer gateway = setUpHost();
		Map<String, String> order = new HashMap<String, String>();
		for (String key : new String[] { "order_id", "pay_amt", "goods_name", "goods_num",
				"goods_note", "notify_url", "extends_info" }) {
			// A missing property becomes an empty string, never null.
			order.put(key, System.getProperty(key, ""));
		}
		Activity merchant = pay(order, new Listener());
		// The payment screen runs only if pay() started an activity; otherwise the listener has
		// already received the failure.
		if (shadowOf(merchant).peekNextStartedActivity() != null) {
			runPayScreen(openPayment(merchant));
		}
		gateway.stop();
	}
}
