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
	private Context context2;
	
	public InitDataTask(Context context, String... params) {
		super(context, params);
		this.context2 = context;
		this.params2 = params;
	}

	private String[] params2 = null;
	private ResultCallback callback = null;

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		HftWeChatPay.showRoundProcessDialog(context2);
	}
	
	@Override
	protected final String getTag() {
		return tag;
	}

	public final void setCallback(ResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected final HttpPost createRequest() {
		// 创建post请求
		HttpPost httpPost = new HttpPost(params2[0]);
		try {
			// 添加Post参数
			List<NameValuePair> paramsa = new ArrayList<NameValuePair>();
			paramsa.add(new BasicNameValuePair("app_id", params2[1]));
			paramsa.add(new BasicNameValuePair("pay_type", params2[2]));
			paramsa.add(new BasicNameValuePair("order_id", params2[3]));
			paramsa.add(new BasicNameValuePair("order_amt", params2[4]));
			paramsa.add(new BasicNameValuePair("notify_url", params2[5]));
			paramsa.add(new BasicNameValuePair("return_url", params2[6]));
			paramsa.add(new BasicNameValuePair("goods_name", params2[7]));
			paramsa.add(new BasicNameValuePair("goods_num", TextUtils.isEmpty(params2[8]) ? "1" : params2[8]));
			paramsa.add(new BasicNameValuePair("goods_note", params2[9]));
			paramsa.add(new BasicNameValuePair("extends", (params2[10] == null ? "" : params2[10])));
			paramsa.add(new BasicNameValuePair("time_stamp", params2[11]));
			paramsa.add(new BasicNameValuePair("sign", params2[12]));
			Logger.logDebug(tag, "paramsa = " + paramsa + ";");
			httpPost.setEntity(new UrlEncodedFormEntity(paramsa, HTTP.UTF_8));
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
