/*
 * Receives the response body string, which may be empty or null.
 */
package com.pelvera.wechat.net;

public interface ResultCallback {
	
	void onResult(String result);
}
