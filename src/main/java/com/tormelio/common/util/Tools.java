/*
 * Static helpers shared by the screens: input checks, toasts, network checks, progress dialogs,
 * phone and storage access, and the common date format.
 */
package com.tormelio.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.example.hushiandroid.R;
import com.tormelio.common.view.CustomProgressDialog;

import java.text.SimpleDateFormat;

/**
 * 工具类
 */
@SuppressLint("SimpleDateFormat")
public class Tools {

	// 列表与详情显示的时间格式
	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	// 手机号码
	public static boolean isMobile(String mobile) {
		// Exactly eleven digits: a 1, then 3 to 9, then nine more; a number starting with 12
		// fails.
		return mobile != null && mobile.matches("^1[3-9]\\d{9}$");
	}

	// 邮箱
	public static boolean isEmail(String email) {
		return email != null && email.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	}

	// 去掉空白后的长度,0 为空
	public static int isEmpty(String str) {
		// Returns a length, not a boolean, and callers test it against 0; null and all-blank
		// strings both give 0.
		return str == null ? 0 : str.trim().length();
	}

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	// 网络是否可用,不可用时提示
	public static boolean isNetwork(Context context) {
		boolean isConnected = isNetworkConnected(context);
		if (!isConnected) {
			showToast(context, context.getResources().getString(R.string.network_connect_ts));
		}
		return isConnected;
	}

	// 网络是否可用
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one that is not yet connected, counts as offline.
		return info != null && info.isConnected();
	}

	// 加载对话框,cancelable 为 1 时可按返回键取消
	public static CustomProgressDialog cereateProgressDialog(Context context, String message, int cancelable) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, message);
		// Any value other than 1 makes the dialog ignore the back key.
		dialog.setCancelable(cancelable == 1);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	// 本机号码
	public static String getSimNumber(Context context) {
		String number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		// getLine1Number can return null, which becomes an empty string.
		return number == null ? "" : number;
	}

	// 拨打电话
	public static void dial(Context context, String number) {
		// ACTION_CALL starts the call directly instead of opening the dialer.
		context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
	}

	// 是否有SD卡
	public static boolean hasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
