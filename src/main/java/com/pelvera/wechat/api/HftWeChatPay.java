/*
 * Starts a payment. pay records the order and the listener, checks for a network and for the
 * WeChat package, loads the native core library for the device ABI, signs the order and posts it
 * with InitDataTask. The server reply comes back on the main thread through ResultForwarder to
 * handleWeChatResult. That method either opens HftWeChatActivity with the returned tokens or
 * reports failure through callBackFail. The listener and progress dialog are static, so a second
 * pay call replaces the first one's listener, and showRoundProcessDialog needs pay to have created
 * the dialog first.
 */
package com.pelvera.wechat.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.pelvera.wechat.HftWeChatActivity;
import com.pelvera.wechat.ServerConfig;
import com.pelvera.wechat.net.InitDataTask;
import com.pelvera.wechat.util.AndroidUtil;
import com.pelvera.wechat.util.ErrorMessages;
import com.pelvera.wechat.util.Logger;
import com.pelvera.wechat.util.NetErrorCode;
import com.pelvera.wechat.util.NetworkUtil;
import com.pelvera.wechat.secur.PurSecurityIF;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HftWeChatPay{

	private static String PAGETAG = "HftWeChatPay";

	private Context mContext = null;

	private static HftWeChatPay instance = null;

	/**
	 * Lazily creates the single shared instance; synchronized so two threads cannot both create
	 * one.
	 */
	public static synchronized HftWeChatPay getInstance() {
		if (instance == null) {
			instance = new HftWeChatPay();
		}
		return instance;
	}

	private final String WX_PACKAGE_NAME = "com.tencent.mm";

	private String mStrAppID, mStrOrderId, mStrPayAmount, mStrNotifyUrl,
			mStrReturnUrl, mStrGoodsName, mStrGoodsNum, mStrGoodsNote, mStrExtendsInfo, mStrTotalAmount, mStrPayType, mStrAgentBillID,
			mStrAgentID, mStrTokenID;

	/**
	 * Shared by this class and HftWeChatActivity, which reports the final outcome; every pay call
	 * overwrites it.
	 */
	public static OnPayFinishedListener mHftWeChatPayCallback;

	public void pay(Context context, Map<String, String> orderMap, OnPayFinishedListener payCallback) {

		this.mContext = context;
		mStrOrderId = orderMap.get("order_id");
		mStrPayAmount = orderMap.get("pay_amt");
		mStrNotifyUrl = orderMap.get("notify_url");
		mStrGoodsName = orderMap.get("goods_name");
		mStrGoodsNote = orderMap.get("goods_note");
		// An empty or missing goods_num becomes "1", so totals default to the single-item amount.
		mStrGoodsNum = TextUtils.isEmpty(orderMap.get("goods_num")) ? "1" : orderMap.get("goods_num");
		mStrExtendsInfo = orderMap.get("extends_info");

		mHftWeChatPayCallback = payCallback;
		
		// The dialog is built from the caller's context before the request starts, because
		// InitDataTask.onPreExecute shows it through showRoundProcessDialog.
		mDialog = new AlertDialog.Builder(mContext).create();		

		if (NetworkUtil.isNetworkAvailable(mContext)) {
			if (isInstallWx(WX_PACKAGE_NAME)) {
				mStrAppID = AndroidUtil.getAppId(mContext) + "";
				mStrPayType = "4";
				mStrReturnUrl = "www.baidu.com";
				String timestamp = getToSeconds();
				String key = AndroidUtil.getAppKey(mContext);
				// 加载插件so始化
				if (Build.CPU_ABI.equals("arm64-v8a")) {
					readFromAssets(mContext, "so/arm64-v8a", "arm64-v8a");
				} else if (Build.CPU_ABI.equals("armeabi")) {
				} else if (Build.CPU_ABI.equals("armeabi-v7a")) {
					readFromAssets(mContext, "so/armeabi-v7a", "armeabi-v7a");
				} else if (Build.CPU_ABI.equals("mips")) {
					readFromAssets(mContext, "so/mips", "mips");
				} else if (Build.CPU_ABI.equals("mips64")) {
					readFromAssets(mContext, "so/mips64", "mips64");
				} else if (Build.CPU_ABI.equals("x86")) {
					readFromAssets(mContext, "so/x86", "x86");
				} else if (Build.CPU_ABI.equals("x86_64")) {
					readFromAssets(mContext, "so/x86_64", "x86_64");
				}

				// Order id, amount, return URL, app id, pay type, notify URL, timestamp and app
				// key feed the sign; the key itself is not among the posted fields.
				String sign = PurSecurityIF.encryptByMD5(mStrOrderId,
						mStrPayAmount, mStrReturnUrl, mStrAppID, mStrPayType,
						mStrNotifyUrl, timestamp, key);

				// The argument order must match the params indices read in
				// InitDataTask.createRequest: URL first, sign last.
				InitDataTask initTask = new InitDataTask(mContext,
						ServerConfig.baseUrl + ServerConfig.initPath, mStrAppID,
						mStrPayType, mStrOrderId, mStrPayAmount, mStrNotifyUrl,
						mStrReturnUrl, mStrGoodsName, mStrGoodsNum,
						mStrGoodsNote, mStrExtendsInfo, timestamp, sign);
				initTask.setCallback(new ResultForwarder(this));
				initTask.execute("");
			} else {
				Toast.makeText(mContext,
						ErrorMessages.getMessage(NetErrorCode.HftNoWeChat), Toast.LENGTH_SHORT).show();
				// Fail codes from this class: 101 for no network, 103 when the package is absent,
				// 104 for any init failure in handleWeChatResult.
				callBackFail(ErrorMessages.getMessage(NetErrorCode.HftNoWeChat), 103);
			}
		} else {
			Toast.makeText(mContext,
					ErrorMessages.getMessage(NetErrorCode.HftNetError), Toast.LENGTH_SHORT).show();
			callBackFail(ErrorMessages.getMessage(NetErrorCode.HftNetError), 101);
		}
	}

	private static Dialog mDialog;
	/**
	 * setContentView comes after show because an AlertDialog installs its own layout on first
	 * show, which would replace a view set earlier.
	 */
	public static void showRoundProcessDialog(Context context) {    
		mDialog.setCancelable(false);
		mDialog.show();
		mDialog.setContentView(initRoundProcessDialog(context));
	}

	public static void clearRoundProcessDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	private static RelativeLayout mRlMain;
	private static ProgressBar mPbBar;
	private static ImageView mIvLogo;

	/**
	 * Builds an 81dp progress bar using the hftpay_dialog_icon drawable as its indeterminate
	 * image, plus an 81dp logo, both centred; the logo is added last so it draws over the bar.
	 */
	private static RelativeLayout initRoundProcessDialog(Context context) {

		mRlMain = new RelativeLayout(context);
		mRlMain.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		mPbBar = new ProgressBar(context);
		RelativeLayout.LayoutParams params = new LayoutParams(
				AndroidUtil.dpToPx(context, 81.0F),
				AndroidUtil.dpToPx(context, 81.0F));
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		mPbBar.setIndeterminate(false);
		mPbBar.setIndeterminateDrawable(context.getResources().getDrawable(
				AndroidUtil.getDrawableId(context, "hftpay_dialog_icon")));
		mPbBar.setLayoutParams(params);

		mIvLogo = new ImageView(context);
		RelativeLayout.LayoutParams logoParams = new LayoutParams(
				AndroidUtil.dpToPx(context, 81.0F),
				AndroidUtil.dpToPx(context, 81.0F));
		mIvLogo.setBackgroundResource(AndroidUtil.getDrawableId(context,
				"hft_loading_logo"));
		logoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		logoParams.addRule(RelativeLayout.CENTER_VERTICAL);
		mIvLogo.setLayoutParams(logoParams);

		mRlMain.addView(mPbBar);
		mRlMain.addView(mIvLogo);

		return mRlMain;
	}

	/**
	 * Runs on the main thread from InitDataTask.onPostExecute. An empty response, a reply without
	 * RetCode, a non-zero RetCode or unparsable JSON all end in callBackFail with code 104.
	 * RetCode 0 stores the token id, bill id and agent id and opens the activity.
	 */
	final void handleWeChatResult(String result) {
		try{
			if(TextUtils.isEmpty(result)){
				clearRoundProcessDialog();
				Logger.logDebug(PAGETAG, ErrorMessages.getMessage(NetErrorCode.HftNetParmError));
				callBackFail(ErrorMessages.getMessage(NetErrorCode.HftInitFail), 104);
				return;
			} 
			JSONObject jsonObjectResult = new JSONObject(result);
			if(!jsonObjectResult.has("RetCode")){
				Logger.logDebug(PAGETAG, ErrorMessages.getMessage(NetErrorCode.HftNetDataError));
				clearRoundProcessDialog();
				callBackFail(ErrorMessages.getMessage(NetErrorCode.HftInitFail), 104);
				return;
			}
						
			int code = Integer.valueOf(jsonObjectResult.getString("RetCode"));
			Logger.logError(PAGETAG, "code:" + code);
			// RetMsg is only unescaped for the log, not passed on.
			String retMsg = AndroidUtil.unescapeUnicode(jsonObjectResult.getString("RetMsg"));
			Logger.logError(PAGETAG, "RetMsg:" + retMsg);
			switch (code) {
			case 0:
				mStrTokenID = jsonObjectResult.getString("TokenID");
				mStrAgentBillID = jsonObjectResult.getString("AgentBillID");
				mStrAgentID = jsonObjectResult.getString("AgentID");
				jumpActivity();
				break;
			default:
				clearRoundProcessDialog();
				callBackFail(ErrorMessages.getMessage(NetErrorCode.HftInitFail), 104);
				break;
			}
		}catch(JSONException e){
			e.printStackTrace();
			clearRoundProcessDialog();
			callBackFail(ErrorMessages.getMessage(NetErrorCode.HftInitFail), 104);
		}
	}

	/**
	 * Copies libHftWeChatCore.so from the asset folder into getFilesDir()/dir and loads it; other
	 * file names in the folder are ignored.
	 */
	public void readFromAssets(Context context, String assetsPath, String dir) {
		if (TextUtils.isEmpty(assetsPath)) {
			return;
		}
		try {
			String[] files = context.getAssets().list(assetsPath);
			for (String fileName : files) {
				if (fileName.equals("libHftWeChatCore.so")) {
					AssetManager assetManager = context.getAssets();
					InputStream inputStream = assetManager.open(assetsPath
							+ File.separator + fileName);
					readFile(inputStream, new File(context.getFilesDir(),
							dir + File.separator + "libHftWeChatCore.so"));
				}
			}
		} catch (IOException e) {
		}
	}

	private void readFile(InputStream inputStream, File file) {
		FileOutputStream fileOutputStream = null;
		try {
			// available() serves as the asset size; an existing copy of exactly that length is
			// loaded as is, skipping the write.
			if (checkExistBySize(file, inputStream.available())) {
				System.load(file.getAbsolutePath());
				return;
			}
			// Parent folders are created so the first copy into a new ABI folder can open the
			// output stream.
			file.getParentFile().mkdirs();
			fileOutputStream = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int length;
			while ((length = inputStream.read(buf)) != -1) {
				fileOutputStream.write(buf, 0, length);
			}
			inputStream.close();
			fileOutputStream.close();
			System.load(file.getAbsolutePath());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// 已存在或写入出错时也关闭流
			try {
				inputStream.close();
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * True only for an existing regular file whose length equals verSize, e.g. a 4096-byte file
	 * checked against 4096; any other length forces a fresh copy.
	 */
	public static boolean checkExistBySize(File file, long verSize) {
		if (file.exists() && file.isFile() && file.length() == verSize) {
			return true;
		}
		return false;
	}

	/**
	 * Installed means getPackageInfo returns a value; NameNotFoundException or any other error
	 * counts as not installed.
	 */
	public boolean isInstallWx(String packageName) {
		try {
			PackageManager packageManager = mContext.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
			if (packageInfo == null) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Local time as 14 digits, year through second, used in both the sign and the post.
	 */
	public static String getToSeconds() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Date curDate = new Date(System.currentTimeMillis());
		return sdf.format(curDate);
	}

	/**
	 * Hides the dialog and hands the server tokens plus the order fields to HftWeChatActivity
	 * under the extra keys its onCreate reads.
	 */
	private void jumpActivity() {
		clearRoundProcessDialog();
		Bundle bundle = new Bundle();
		bundle.putString("TokenID", mStrTokenID);
		bundle.putString("AgentBillID", mStrAgentBillID);
		bundle.putString("AgentID", mStrAgentID);
		bundle.putString("order_id", mStrOrderId);
		bundle.putString("goods_name", mStrGoodsName);
		bundle.putString("pay_amount", mStrPayAmount);
		bundle.putString("goods_note", mStrGoodsNote);
		bundle.putString("goods_num", mStrGoodsNum);
		bundle.putString("extends_info", mStrExtendsInfo);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		intent.setClass(mContext, HftWeChatActivity.class);
		mContext.startActivity(intent);
	}

	/**
	 * Reports failure with a locally computed total, e.g. pay_amt "10" and goods_num "2" give
	 * "20.0", since concatenating a double keeps the decimal point.
	 */
	public void callBackFail(String message, int failCode) {
		Map<String, String> resultMap = new HashMap<String, String>();
		resultMap.put("order_id", mStrOrderId);
		mStrTotalAmount = (Double.valueOf(mStrPayAmount) * Double
				.valueOf(mStrGoodsNum)) + "";
		resultMap.put("total_amt", mStrTotalAmount);
		resultMap.put("goods_name", mStrGoodsName);
		resultMap.put("goods_note", mStrGoodsNote);
		resultMap.put("goods_num", mStrGoodsNum);
		resultMap.put("extends_info", mStrExtendsInfo);
		resultMap.put("result_message", message);
		mHftWeChatPayCallback.onPayFail(resultMap, failCode);
	}
}
