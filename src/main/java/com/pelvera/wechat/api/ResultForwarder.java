/*
 * Lets the net layer reach the package-private handleWeChatResult by forwarding each request
 * result to it.
 */
package com.pelvera.wechat.api;

import com.pelvera.wechat.net.ResultCallback;

final class ResultForwarder implements ResultCallback{
	
	private HftWeChatPay pay;
	
	ResultForwarder(HftWeChatPay pay) {
		this.pay = pay;
	}

	@Override
	public final void onResult(String result) {
		pay.handleWeChatResult(result);
	}
}
