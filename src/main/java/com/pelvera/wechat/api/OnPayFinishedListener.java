/*
 * Receives the final result map; onPayFail also gets a numeric failure code.
 */
package com.pelvera.wechat.api;

import java.util.Map;

public interface OnPayFinishedListener {
	
	void onPaySuccess(Map<String, String> result_map);
	void onPayFail(Map<String, String> result_map, int result_code);
	void onPayCancel(Map<String, String> result_map);
}
