/*
 * Reads the merchant's app id and key from the manifest meta-data and offers small resource and
 * text helpers. Each meta-data getter reads the package info again on every call. A missing
 * package or missing meta-data block becomes an empty Bundle, so the getters return defaults
 * instead of throwing.
 */
package com.pelvera.wechat.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AndroidUtil {

	// 商户应用清单 <application> 中的 meta-data 名称
	public static final String META_APP_ID = "HFT_WECHAT_APP_ID";
	public static final String META_APP_KEY = "HFT_WECHAT_APP_KEY";

	/**
	 * Matches a literal backslash, then u, then four hex digits; the backslashes are doubled once
	 * for Java and once for the regex.
	 */
	private static final Pattern UNICODE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

	private static Bundle getMetaData(Context context) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			return metaData == null ? new Bundle() : metaData;
		} catch (PackageManager.NameNotFoundException e) {
			return new Bundle();
		}
	}

	public static int getAppId(Context context) {
		// Bundle.getInt gives 0 when the entry is absent or was not stored as an int.
		return getMetaData(context).getInt(META_APP_ID);
	}

	public static String getAppKey(Context context) {
		// Gives null when the key entry is absent.
		return getMetaData(context).getString(META_APP_KEY);
	}

	public static int dpToPx(Context context, float dp) {
		// Adding 0.5 before the cast rounds positive values to the nearest pixel: 3dp at density
		// 1.5 gives 4.5 + 0.5 = 5.0, so 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
	}

	public static int getDrawableId(Context context, String name) {
		// Looks only in the calling app's package and returns 0 when no drawable has that name.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	// 把网关 RetMsg 中的 Unicode 转义序列转回字符
	public static String unescapeUnicode(String s) {
		Matcher matcher = UNICODE.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			char c = (char) Integer.parseInt(matcher.group(1), 16);
			matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(c)));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
}
