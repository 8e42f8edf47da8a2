/*
 * Init requests go to baseUrl followed by initPath; both are reassignable statics.
 */
package com.pelvera.wechat;

public final class ServerConfig {

	public static String baseUrl = "https://gateway.paygate.example";

	public static String initPath = "/Pay/WeiXinSdkInit.aspx";// 微信初始化接口
}
