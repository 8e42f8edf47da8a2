/*
 * Maps an error code to the Chinese text used for toasts and result messages. Codes 2001–2005 come
 * from NetErrorCode, and any other code gives the unknown-error text.
 */
package com.pelvera.wechat.util;

public final class ErrorMessages {

	public static String getMessage(int code) {
		switch (code) {
		case NetErrorCode.HftNetError:
			return "网络不可用，请检查网络设置";
		case NetErrorCode.HftNoWeChat:
			return "未安装微信，请先安装微信";
		case NetErrorCode.HftInitFail:
			return "支付初始化失败";
		case NetErrorCode.HftNetParmError:
			return "服务器返回数据为空";
		case NetErrorCode.HftNetDataError:
			return "服务器返回数据错误";
		// Codes 2006–2008 have no constant and are matched by literal value.
		case 2006:
			return "网络请求失败，请稍后再试";
		case 2007:
			return "请求超时，请稍后再试";
		case 2008:
			return "连接异常，请稍后再试";
		default:
			return "未知错误";
		}
	}
}
