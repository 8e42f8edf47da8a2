/*
 * Relays an order between the pay flow and WelcomeActivity and turns its answer into one listener
 * call. It reads the order and server tokens that HftWeChatPay.jumpActivity put in the extras. It
 * then starts WelcomeActivity for a result with the token id, agent id and bill id. In
 * onActivityResult it maps the returned result_code, or its absence, to onPaySuccess, onPayFail or
 * onPayCancel on the static HftWeChatPay.mHftWeChatPayCallback, finishing the activity right after
 * each call.
 */
package com.pelvera.wechat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.pelvera.wechat.api.HftWeChatPay;
import com.pelvera.wechat.util.ErrorMessages;
import com.pelvera.wechat.util.Logger;
import com.pelvera.wechat.util.NetErrorCode;
import com.junnet.heepay.ui.activity.WelcomeActivity;

import java.util.HashMap;
import java.util.Map;

public class HftWeChatActivity extends Activity {

	/**
	 * Order fields copied from the launch extras; missing keys become empty strings, except
	 * goods_num, which defaults to "1" so the local total multiplies by one.
	 */
	private String tokenId;
	private String agentBillId;
	private String agentId;
	private String orderId;
	private String goodsName;
	private String payAmount;
	private String goodsNote;
	private String goodsNum;
	private String extendsInfo;

	private Context context;
	private Bundle payBundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		Intent intent = getIntent();
		Bundle bundle;
		// Without extras nothing is started, so this activity makes no listener call.
		if ((bundle = intent.getExtras()) != null) {
			tokenId = bundle.getString("TokenID") == null ? "" : bundle
					.getString("TokenID");
			agentBillId = bundle.getString("AgentBillID") == null ? "" : bundle
					.getString("AgentBillID");
			agentId = bundle.getString("AgentID") == null ? "" : bundle
					.getString("AgentID");
			orderId = bundle.getString("order_id") == null ? "" : bundle
					.getString("order_id");
			goodsName = bundle.getString("goods_name") == null ? "" : bundle
					.getString("goods_name");
			payAmount = bundle.getString("pay_amount") == null ? "" : bundle
					.getString("pay_amount");
			goodsNote = bundle.getString("goods_note") == null ? "" : bundle
					.getString("goods_note");
			goodsNum = bundle.getString("goods_num") == null ? "1" : bundle
					.getString("goods_num");
			extendsInfo = bundle.getString("extends_info") == null ? "" : bundle
					.getString("extends_info");

			payBundle = new Bundle();
			payBundle.putString("tid", tokenId);
			// The agent id travels as an int, parsed from the string the server sent.
			payBundle.putInt("aid", Integer.parseInt(agentId));
			payBundle.putString("bn", agentBillId);
			startActivityForResult(new Intent(context, WelcomeActivity.class).putExtras(payBundle), 16384);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.logError("resultCode", resultCode + "");
		// Two result codes carry a result_code extra and go to handleResult; any other code,
		// including a plain cancel, is reported as onPayCancel with the init-failure message.
		if (28689 == resultCode) {
			handleResult(data);
		}else if (28673 == resultCode) {
			handleResult(data);
		}
		else {
			Map<String, String> resultMap = new HashMap<String, String>();
			resultMap.put("order_id", orderId);
			// The total is computed locally here, e.g. pay_amount "2.5" and goods_num "3" give
			// "7.5", whereas handleResult takes total_amt from the returned extras.
			resultMap.put("total_amt", (Double.valueOf(payAmount) * Double.valueOf(goodsNum)) + "");
			resultMap.put("goods_name", goodsName);
			resultMap.put("goods_note", goodsNote);
			resultMap.put("goods_num", goodsNum);
			resultMap.put("extends_info", extendsInfo);
			resultMap.put("result_message", ErrorMessages.getMessage(NetErrorCode.HftInitFail));
			HftWeChatPay.mHftWeChatPayCallback.onPayCancel(resultMap);
			finish();
		}
	}

	private void handleResult(Intent data) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("order_id", orderId);
		map.put("goods_name", goodsName);
		map.put("goods_note", goodsNote);
		map.put("goods_num", goodsNum);
		map.put("extends_info", extendsInfo);
		map.put("result_message", data.getExtras().getString("result_message") == null ? "" : data.getExtras()
				.getString("result_message"));
		map.put("total_amt", data.getExtras().getString("total_amt"));

		// "00" reports success, "01" failure with code 100, "02" cancellation, and any other or
		// empty code failure with code 102.
		String rCode = data.getExtras().getString("result_code");
		if (!TextUtils.isEmpty(rCode)) {
			if (rCode.equalsIgnoreCase("00")) {// 支付完成
				HftWeChatPay.mHftWeChatPayCallback.onPaySuccess(map);
				finish();
			} else if (rCode.equalsIgnoreCase("01")) {// 支付失败
				HftWeChatPay.mHftWeChatPayCallback.onPayFail(map, 100);
				finish();
			} else if (rCode.equalsIgnoreCase("02")) {// 支付取消
				HftWeChatPay.mHftWeChatPayCallback.onPayCancel(map);
				finish();
			} else {// 其他
				HftWeChatPay.mHftWeChatPayCallback.onPayFail(map, 102);
				finish();
			}
		} else {
			HftWeChatPay.mHftWeChatPayCallback.onPayFail(map, 102);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses return unhandled without reaching Activity.onKeyDown, so the default back
		// handling does not close this activity before a result arrives.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
