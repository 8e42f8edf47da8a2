// 替身（stand-in）：支付服务自己的支付界面。不做真实支付：查出网关以 tid 登记的订单，
// 以 28673 返回结果；默认答复未支付（"01"），只有测试自己调用 answer() 才能改变下一次的答复。
package com.junnet.heepay.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

import paygate.GatewayServer;

public class WelcomeActivity extends Activity {

	private static String nextCode = "01";
	private static String nextMessage = "未支付";

	// 仅供测试：设定下一次支付的答复
	public static void answer(String resultCode, String resultMessage) {
		nextCode = resultCode;
		nextMessage = resultMessage;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		Map<String, String> order = GatewayServer.order(extras.getString("tid"));
		if (order == null || !String.valueOf(extras.getInt("aid")).equals(order.get("AgentID"))
				|| !order.get("AgentBillID").equals(extras.getString("bn"))) {
			setResult(RESULT_CANCELED);
		} else {
			setResult(28673, new Intent().putExtra("result_code", nextCode)
					.putExtra("result_message", nextMessage)
					.putExtra("total_amt", order.get("total_amt")));
		}
		answer("01", "未支付");
		finish();
	}
}
