/*
 * Checks for a newer app version and, if the user agrees, downloads and installs it. checkUpdate's
 * callback compares the server's version with the installed versionCode, stores version, url and
 * name in mHashMap and shows the prompt. Accepting opens a progress dialog and starts a thread
 * that streams the package into the external download folder, posting progress and the final
 * install back through mHandler. The dialog's cancel button reaches that thread only through the
 * volatile cancelUpdate flag.
 */
package com.tormelio.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.example.hushiandroid.MainActivity;
import com.example.hushiandroid.R;
import com.tormelio.common.util.Tools;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本更新:检查版本,提示更新,下载并安装
 */
public class UpdateManager {

	/* 服务器版本信息: version, url, name */
	public HashMap<String, String> mHashMap = null;
	private Context mContext;
	/**
	 * Bound to the main looper so the download thread can update the progress bar and dialogs,
	 * which must be touched on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private ProgressBar mProgress;
	private Dialog mDownloadDialog;
	/* 是否取消下载 */
	private volatile boolean cancelUpdate = false;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * 检查版本
	 */
	public void checkUpdate() {
		HttpUtils httpUtils = new HttpUtils();
		// send returns at once, and the callback runs later on the main thread, so it can show
		// dialogs.
		httpUtils.send(HttpRequest.HttpMethod.POST, "https://api.example/app/platform/version.do", new RequestParams(), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					// Only flag "0" goes further, and a failed request shows nothing because
					// onFailure is empty. When the caller is a MainActivity, isUpdate is cleared
					// even if no newer version exists.
					if (json.getString("flag").equals("0")) {
						// 检测一次后不再检测
						if (mContext instanceof MainActivity) {
							((MainActivity) mContext).isUpdate = false;
						}
						JSONObject results = json.getJSONObject("results");
						// The version arrives as a string, e.g. "12" against an installed 11
						// prompts, while "11" does not.
						if (Integer.parseInt(results.getString("version")) > getVersionCode()) {
							mHashMap = new HashMap<String, String>();
							mHashMap.put("version", results.getString("version"));
							mHashMap.put("url", results.getString("url"));
							mHashMap.put("name", results.getString("name"));
							showNoticeDialog();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}

	private int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package reads as version 0, so any server version above 0 prompts an
			// update.
			return 0;
		}
	}

	/**
	 * 提示更新
	 */
	public void showNoticeDialog() {
		new AlertDialog.Builder(mContext)
			.setTitle(R.string.dialog_title)
			.setMessage(R.string.sys_update_ts)
			.setPositiveButton(R.string.sys_update_submit_title, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showDownloadDialog();
				}
			})
			.setNegativeButton(R.string.dialog_cancel_title, null)
			.show();
	}

	/**
	 * 下载对话框
	 */
	private void showDownloadDialog() {
		View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
		// Kept in a field because the download thread's posted progress updates write to it.
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		mDownloadDialog = new AlertDialog.Builder(mContext)
			.setTitle(R.string.sys_downApp_ts)
			.setView(v)
			.setNegativeButton(R.string.dialog_cancel_title, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					cancelUpdate = true;
				}
			})
			.show();
		// Started only after the dialog is shown, so mProgress and mDownloadDialog are set before
		// the thread posts to them.
		downloadApk();
	}

	/**
	 * 下载安装包
	 */
	private void downloadApk() {
		new Thread() {
			public void run() {
				try {
					File dir = new File(Environment.getExternalStorageDirectory(), "download");
					dir.mkdirs();
					// 只取文件名，安装包留在下载目录中
					final File apkFile = new File(dir, new File(mHashMap.get("name")).getName());
					HttpURLConnection conn = (HttpURLConnection) new URL(mHashMap.get("url")).openConnection();
					// This is -1 when the server sends no length, and then the progress stays at
					// 0.
					final int length = conn.getContentLength();
					try (InputStream is = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(apkFile)) {
						byte[] buf = new byte[4096];
						int count = 0, numread;
						// cancelUpdate is checked before each read, so a cancel stops the loop at
						// the next chunk, and the partial file stays on disk.
						while (!cancelUpdate && (numread = is.read(buf)) != -1) {
							fos.write(buf, 0, numread);
							count += numread;
							// Long arithmetic keeps count * 100 from overflowing an int past about
							// 21 MB. For example, 1,048,576 of 4,194,304 bytes gives 25.
							final int progress = length > 0 ? (int) (count * 100L / length) : 0;
							mHandler.post(new Runnable() {
								public void run() {
									mProgress.setProgress(progress);
								}
							});
						}
					} finally {
						conn.disconnect();
					}
					// A cancelled download is neither dismissed again nor installed, because the
					// cancel button already dismissed the dialog.
					if (!cancelUpdate) {
						mHandler.post(new Runnable() {
							public void run() {
								mDownloadDialog.dismiss();
								installApk(apkFile);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, from a missing mHashMap to an I/O error, dismisses the dialog
					// and shows request_error_title through Tools.showToast on the UI thread.
					mHandler.post(new Runnable() {
						public void run() {
							mDownloadDialog.dismiss();
							Tools.showToast(mContext, mContext.getString(R.string.request_error_title));
						}
					});
				}
			}
		}.start();
	}

	/**
	 * 安装
	 */
	private void installApk(File apkFile) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// NEW_TASK lets startActivity work when mContext is not an Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}
}
