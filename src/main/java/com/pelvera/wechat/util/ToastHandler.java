/*
 * Shows an error toast on the main thread from any thread. init builds a handler bound to the main
 * looper and posts a single message to it, and handleMessage then turns the message into toast
 * text.
 */
package com.pelvera.wechat.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

// 在后台线程中调用，把错误码对应的提示交给主线程以 Toast 显示
public final class ToastHandler extends Handler {

	private Context context;

	private ToastHandler(Context context) {
		super(Looper.getMainLooper());
		this.context = context;
	}

	public static void init(Context context, int what, int arg1, int arg2, Object obj) {
		// A new handler is made for every call; the context is held until its one message is
		// handled.
		new ToastHandler(context).obtainMessage(what, arg1, arg2, obj).sendToTarget();
	}

	@Override
	public void handleMessage(Message msg) {
		// Only what is read, as the error code for ErrorMessages; arg1, arg2 and obj are carried
		// but ignored.
		Toast.makeText(context, ErrorMessages.getMessage(msg.what), Toast.LENGTH_SHORT).show();
	}
}
