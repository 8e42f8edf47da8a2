/*
 * Runs one HTTP POST off the main thread and hands the body back on it. Subclasses supply the tag,
 * the request and the delivery. onPreExecute takes the tag and logs the params, doInBackground
 * builds and sends the request, and onPostExecute passes the body to deliverResult.
 */
package com.pelvera.wechat.net;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvera.wechat.util.Logger;
import com.pelvera.wechat.util.ToastHandler;

import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public abstract class BaseHttpTask extends AsyncTask<Object, Void, Object> {

	private Context context;
	private String logTag = "MyBaseAsyncTask";
	private String[] params = null;
	/**
	 * Stays null when the request throws before a response, so deliverResult receives null, which
	 * HftWeChatPay treats as an empty reply.
	 */
	private String result;

	public BaseHttpTask(Context context, String... params) {
		this.context = context;
		this.params = params;
	}

	protected abstract String getTag();

	protected abstract HttpPost createRequest();

	protected abstract void deliverResult(String result);

	private String executeRequest() {
		HttpClient client = null;
		try {
			// 设置连接超时
			HttpParams httpParams = new BasicHttpParams();
			// The connect and socket read timeouts are both 30 seconds, applied to the request
			// object rather than the client.
			HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
			// 设置请求超时30秒
			HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
			client = new DefaultHttpClient();

			HttpPost post = createRequest();
			post.setParams(httpParams);

			// 发送请求
			HttpResponse httpResponse = client.execute(post);

			Logger.logDebug(logTag, "Http_URI= " + post.getURI() + ";");

			// 若状态码为200 ok
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// 读返回数据
				result = EntityUtils.toString(httpResponse.getEntity());
			}else{
				// Any non-200 status yields an empty body, which callers treat like a failed
				// request.
				result = "";
			}
			Logger.logDebug(logTag, "Http_NetWork = " + httpResponse.getStatusLine().getStatusCode() + ";");

			Logger.logDebug(logTag, "Http_result　= " + result + ";");
		}catch(SocketTimeoutException e){
			Logger.logDebug(logTag, "请求超时，请稍后再试");
			e.printStackTrace();
			// Timeouts and other errors each show a different ToastHandler message, then fall
			// through so the method still returns result.
			ToastHandler.init(context, 2007, 0, 0, null);
		}catch(ConnectTimeoutException e){
			Logger.logDebug(logTag, "连接异常，请稍后再试");
			e.printStackTrace();
			ToastHandler.init(context, 2008, 0, 0, null);
		} catch (Exception e) {
			Logger.logDebug(logTag, "请求超时，请稍后再试");
			ToastHandler.init(context, 2006, 0, 0, null);
			e.printStackTrace();
		} finally {
			// 出错时也关闭连接
			if (client != null) {
				// Shutting down the connection manager frees the connection on both success and
				// error.
				client.getConnectionManager().shutdown();
			}
		}
		return result;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		logTag = getTag();

		Logger.logDebug(logTag, "mParams.length = " + params.length + ";");

		for (String strParams : params) {
			Logger.logDebug(logTag, "strParams= " + strParams + ";");
		}
	}

	@Override
	protected Object doInBackground(Object... args) {
		return executeRequest();
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		deliverResult((String)result);
	}
}
