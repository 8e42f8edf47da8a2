package com.pelvera.wechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.KeyEvent;

import com.junnet.heepay.ui.activity.WelcomeActivity;
import com.pelvera.wechat.util.ErrorMessages;
import com.pelvera.wechat.util.NetErrorCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import paygate.GatewayServer;

@RunWith(RobolectricTestRunner.class)
public class HftWeChatActivityTest {

	private GatewayServer gateway;
	private PayExample.Listener listener = new PayExample.Listener();
	private HftWeChatActivity activity;

	@Before
	public void setUp() throws Exception {
		gateway = PayExample.setUpHost();
		// The activity is opened from the intent pay() started, so it carries the TokenID and bill
		// id the gateway issued.
		activity = PayExample.openPayment(PayExample.pay(HftWeChatPayTest.order("2"), listener));
	}

	@After
	public void tearDown() {
		gateway.stop();
	}

	@Test
	public void finishesPaymentWithTheScreensReply() {
		// answer affects only the next screen; the stub resets itself to the unpaid reply after
		// each use.
		WelcomeActivity.answer("00", "支付成功");
		PayExample.runPayScreen(activity);

		assertEquals("onPaySuccess", listener.callback);
		assertEquals("3.0", listener.result.get("total_amt"));
		assertEquals("支付成功", listener.result.get("result_message"));
		assertEquals("T20261216001", listener.result.get("order_id"));
	}

	/**
	 * Skips the payment screen by calling onActivityResult directly with request code 16384 and a
	 * data intent that always carries total_amt 3.0.
	 */
	private void reply(int resultCode, String code) {
		Intent data = new Intent().putExtra("total_amt", "3.0");
		if (code != null) {
			data.putExtra("result_code", code);
		}
		// The callback is cleared first so a result left over from the previous reply cannot
		// satisfy the next assertion.
		listener.callback = null;
		activity.onActivityResult(16384, resultCode, data);
	}

	@Test
	public void mapsReplyCodes() {
		// Expected mapping, per these assertions: 28689 with code 01 fails with 100, 28673 with 02
		// cancels, and both 28673 with an unknown code and 28689 with no code fail with 102.
		reply(28689, "01");
		assertEquals("onPayFail", listener.callback);
		assertEquals(100, listener.code);
		reply(28673, "02");
		assertEquals("onPayCancel", listener.callback);
		reply(28673, "99");
		assertEquals(102, listener.code);
		reply(28689, null);
		assertEquals("onPayFail", listener.callback);
		assertEquals(102, listener.code);
	}

	@Test
	public void cancelsOnOtherResultAndKeepsBackKey() {
		// The back key is expected to be refused: onKeyDown returns false and the activity keeps
		// running.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());

		// Any other result code, here 0 with no result_code, is expected to cancel, with the
		// init-failure text and the amount taken from the data intent.
		reply(0, null);
		assertEquals("onPayCancel", listener.callback);
		assertEquals("3.0", listener.result.get("total_amt"));
		assertEquals(ErrorMessages.getMessage(NetErrorCode.HftInitFail),
				listener.result.get("result_message"));
	}
}
