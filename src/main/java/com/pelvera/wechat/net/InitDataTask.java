/*
 * Posts the signed order to the init endpoint as a UTF-8 form and passes the reply to the
 * ResultCallback. It shows the shared progress dialog before the request; HftWeChatPay hides that
 * dialog later, not this class.
 */
package com.pelvera.wechat.net;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.wechat.api.HftWeChatPay;
import com.pelvera.wechat.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public final class InitDataTask extends BaseHttpTask {

	private String tag = "InitDataAT";
	private Context context;
	
	public InitDataTask(Context context, String... params) {
		super(context, params);
		this.context = context;
		// A separate copy of the varargs is kept because the base class field is private;
		// createRequest reads it by position.
		this.params = params;
	}

	private String[] params = null;
	private ResultCallback callback = null;

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		HftWeChatPay.showRoundProcessDialog(context);
	}
	
	@Override
	protected final String getTag() {
		return tag;
	}

	/**
	 * Must be called before execute, because deliverResult calls the callback unconditionally.
	 */
	public final void setCallback(ResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected final HttpPost createRequest() {
		// 创建post请求
		HttpPost httpPost = new HttpPost(params[0]);
		try {
			// 添加Post参数
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();
			// Indices follow HftWeChatPay's constructor call: 1 app id, 2 pay type, 3 order id, 4
			// amount, 5 notify URL, 6 return URL, 7 name, 8 count, 9 note, 10 extends info, 11
			// timestamp, 12 sign.
			postParams.add(new BasicNameValuePair("app_id", params[1]));
			postParams.add(new BasicNameValuePair("pay_type", params[2]));
			postParams.add(new BasicNameValuePair("order_id", params[3]));
			postParams.add(new BasicNameValuePair("order_amt", params[4]));
			postParams.add(new BasicNameValuePair("notify_url", params[5]));
			postParams.add(new BasicNameValuePair("return_url", params[6]));
			postParams.add(new BasicNameValuePair("goods_name", params[7]));
			// An empty count is sent as "1" and a null extends value as an empty string.
			postParams.add(new BasicNameValuePair("goods_num", TextUtils.isEmpty(params[8]) ? "1" : params[8]));
			postParams.add(new BasicNameValuePair("goods_note", params[9]));
			postParams.add(new BasicNameValuePair("extends", (params[10] == null ? "" : params[10])));
			postParams.add(new BasicNameValuePair("time_stamp", params[11]));
			postParams.add(new BasicNameValuePair("sign", params[12]));
			Logger.logDebug(tag, "postParams = " + postParams + ";");
			httpPost.setEntity(new UrlEncodedFormEntity(postParams, HTTP.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.logDebug(tag, "HttpPost = " + httpPost.getURI() + ";");
		return httpPost;
	}
	@Override
	protected final void deliverResult(String result) {
		callback.onResult(result);
	}
}
