/*
 * Holds error codes 2001–2005, which ErrorMessages turns into user text; it also handles
 * 2006–2008, which have no constant here.
 */
package com.pelvera.wechat.util;

public final class NetErrorCode {

	public static final int HftNetError = 2001;// 网络不可用

	public static final int HftNoWeChat = 2002;// 未安装微信

	public static final int HftInitFail = 2003;// 初始化失败

	public static final int HftNetParmError = 2004;// 返回数据为空

	public static final int HftNetDataError = 2005;// 返回数据格式错误
}
