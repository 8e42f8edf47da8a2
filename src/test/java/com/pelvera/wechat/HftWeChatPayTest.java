package com.pelvera.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.pelvera.wechat.util.ErrorMessages;
import com.pelvera.wechat.util.NetErrorCode;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import paygate.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class HftWeChatPayTest {

	private GatewayServer gateway;
	private PayExample.Listener listener = new PayExample.Listener();

	/**
	 * Shared with HftWeChatActivityTest; only goods_num varies, so a test can pass an empty count.
	 */
	static Map<String, String> order(String goodsNum) {
		Map<String, String> order = new HashMap<String, String>();
		order.put("order_id", "T20261216001");
		order.put("pay_amt", "1.5");
		order.put("notify_url", "http://localhost/notify");
		order.put("goods_name", "会员月卡");
		order.put("goods_note", "一个月");
		order.put("goods_num", goodsNum);
		order.put("extends_info", "门店 7");
		return order;
	}

	@Before
	public void setUp() throws Exception {
		gateway = PayExample.setUpHost();
	}

	@After
	public void tearDown() {
		gateway.stop();
	}

	/**
	 * Checks only the latest callback, because each callback overwrites the listener's fields.
	 * total_amt 3.0 is pay_amt 1.5 × goods_num 2, as passed by every failing case.
	 */
	private void assertFailed(int code, String message) {
		assertEquals("onPayFail", listener.callback);
		assertEquals(code, listener.code);
		assertEquals(message, listener.result.get("result_message"));
		assertEquals("3.0", listener.result.get("total_amt"));
	}

	@Test
	public void startsPaymentWithSignedOrder() {
		// An empty goods_num is sent; the gateway's record below shows 1, so the test expects
		// pay() to replace an empty count with 1.
		Activity merchant = PayExample.pay(order(""), listener);

		// A progress dialog is expected to have been shown and already dismissed once
		// initialization finished.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(ShadowDialog.getShownDialogs().contains(dialog));
		assertFalse(dialog.isShowing());
		Intent intent = shadowOf(merchant).getNextStartedActivity();
		assertEquals(HftWeChatActivity.class.getName(), intent.getComponent().getClassName());
		Bundle extras = intent.getExtras();
		// Looks up what the gateway stored under the TokenID handed to the activity, which ties
		// the intent to the signed request the gateway accepted.
		Map<String, String> recorded = GatewayServer.order(extras.getString("TokenID"));
		assertEquals("T20261216001", recorded.get("order_id"));
		assertEquals("1", recorded.get("goods_num"));
		assertEquals(recorded.get("AgentBillID"), extras.getString("AgentBillID"));
		// The meta-data app id is expected as its decimal string.
		assertEquals(String.valueOf(PayExample.APP_ID), extras.getString("AgentID"));
		assertEquals("1.5", extras.getString("pay_amount"));
		assertEquals("1", extras.getString("goods_num"));
		assertEquals("门店 7", extras.getString("extends_info"));
		// A successful initialization is expected to call no listener method.
		assertNull(listener.callback);
		// 没有随附的核心库，什么也不复制、不加载
		assertFalse(new File(merchant.getFilesDir(), "armeabi-v7a").exists());
	}

	@Test
	public void refusesWithoutNetworkOrWeChat() {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager manager = (ConnectivityManager) app
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// The original network is saved first so it can be restored for the WeChat half of the
		// test.
		shadowOf(manager).setActiveNetworkInfo(null);
		PayExample.pay(order("2"), listener);
		String message = ErrorMessages.getMessage(NetErrorCode.HftNetError);
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		// Offline: the network-error toast is expected, plus onPayFail with 101.
		assertFailed(101, message);

		shadowOf(manager).setActiveNetworkInfo(network);
		// With the network back, the WeChat package that setUpHost installed is removed.
		shadowOf(app.getPackageManager()).removePackage("com.tencent.mm");
		PayExample.pay(order("2"), listener);
		message = ErrorMessages.getMessage(NetErrorCode.HftNoWeChat);
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertFailed(103, message);
	}

	@Test
	public void refusesWhenGatewayRefuses() {
		String initPath = ServerConfig.initPath;
		// The gateway registered its handler under the old initPath in setUp, so requests to this
		// path reach no handler. initPath is static, so the finally restores it for later tests.
		ServerConfig.initPath = "/Pay/Other.aspx";
		try {
			PayExample.pay(order("2"), listener);
		} finally {
			ServerConfig.initPath = initPath;
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFailed(104, ErrorMessages.getMessage(NetErrorCode.HftInitFail));

		// Registering the same app id again replaces its key, so the client's signature no longer
		// matches and the gateway answers RetCode 4; pay() should still fail with 104.
		gateway.addApp(PayExample.APP_ID, "WRONGKEY");
		// Cleared so the assertion cannot pass on the earlier failure.
		listener.callback = null;
		PayExample.pay(order("2"), listener);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFailed(104, ErrorMessages.getMessage(NetErrorCode.HftInitFail));
	}

	@Test
	public void toastsConnectionErrorThenFails() {
		// With the server stopped, the connection fails: the toast shows the 2006 text while the
		// listener gets 104 with the init-failure text.
		gateway.stop();
		PayExample.pay(order("2"), listener);
		assertEquals(ErrorMessages.getMessage(2006), ShadowToast.getTextOfLatestToast());
		assertFailed(104, ErrorMessages.getMessage(NetErrorCode.HftInitFail));
	}
}
