/*
 * Shows the app's name and installed version and offers four actions: going back, rating the app
 * in a market app, opening the platform page, and checking for a newer release. The version check
 * posts to the server and keeps the parsed "results" object in resultJson and its "version" in
 * serviceCode. isUpdate then compares serviceCode with the installed versionCode and either fills
 * UpdateManager's mHashMap and shows its notice dialog, or shows a "no update" toast. The progress
 * dialog opens before the request and is cancelled in both the success and failure callbacks.
 */
package com.example.hushiandroid;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.tormelio.common.base.BaseActivity;
import com.tormelio.common.util.Tools;
import com.tormelio.common.view.CustomProgressDialog;
import com.tormelio.update.UpdateManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关于App
 */
public class AboutActivity extends BaseActivity implements OnClickListener {
	
	private Button about_back_btn, 
				   about_score_btn, 
				   about_platform_btn;
	
	/**
	 * Built in onCreate; isUpdate hands it the server's version, url and name before asking it to
	 * show its notice dialog.
	 */
	private UpdateManager update = null;
	private CustomProgressDialog dialog = null;
	/**
	 * Assigned by the version request's success callback and read by isUpdate, so isUpdate must
	 * only run after the callback has set it.
	 */
	private JSONObject resultJson = null;
	/**
	 * Server version number parsed from results.version and compared with the installed
	 * versionCode; stays 0 until a response with flag "0" arrives.
	 */
	private int serviceCode = 0;
	private Button about_version_btn = null;
	private TextView about_name_tv = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		update = new UpdateManager(this);
		
		about_back_btn = (Button) findViewById(R.id.about_back_btn);
		about_score_btn = (Button) findViewById(R.id.about_score_btn);
		about_platform_btn = (Button) findViewById(R.id.about_platform_btn);
		about_version_btn = (Button) findViewById(R.id.about_version_btn);
		about_name_tv = (TextView) findViewById(R.id.about_name_tv);
		
		about_back_btn.setOnClickListener(this);
		about_score_btn.setOnClickListener(this);
		about_platform_btn.setOnClickListener(this);
		about_version_btn.setOnClickListener(this);
		
		try {
			// Looks the package up by its literal name; if the lookup fails, the label keeps its
			// layout text and only the stack trace is printed.
			PackageInfo pi = getPackageManager().getPackageInfo("com.example.hushiandroid", 0);
			about_name_tv.setText(getString(R.string.app_name) + " " + pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_back_btn:
			ExitActivity();
			break;
		case R.id.about_score_btn:
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent intent = new Intent( Intent.ACTION_VIEW, uri );
			// NEW_TASK lets the store app open in its own task rather than on top of this screen's
			// stack.
			intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			startActivity(intent);
			break;
		case R.id.about_platform_btn:
			Intent pfIntent = new Intent(this, PlatformActivity.class);
			pfIntent.putExtra("webType", 0);
			startActivity(pfIntent);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out); 
			break;
		case R.id.about_version_btn:
			CheckVersion();
			break;
		}
	}
	
	/**
	 * 检查版本
	 */
	public void CheckVersion(){
		// With no network nothing happens: no dialog, no request and no message.
		if(Tools.isNetwork(this)){
			dialog = Tools.cereateProgressDialog(this, getString(R.string.about_request_version_title), 1);
			dialog.show();
			RequestParams params = new RequestParams();
			HttpUtils httpUtils = new HttpUtils();
			// The request is sent with empty params; the callbacks run later, so CheckVersion
			// returns before any result is known.
			httpUtils.send(HttpRequest.HttpMethod.POST, "https://api.example/app/platform/version.do", params, new RequestCallBack<String>() {
		
				@Override
				public void onStart() {
					
				}
		
				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					
				}
		
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if(dialog != null){
						dialog.cancel();
					}
					
					try {
						JSONObject json = new JSONObject(responseInfo.result);
						String resultCord = json.getString("flag");
						resultJson = json.getJSONObject("results");
						// Only flag "0" leads to a comparison; for any other flag the dialog
						// closes with no message.
						if(resultCord.equals("0")){
							// The version arrives as a string and is parsed to an int, e.g. "12"
							// becomes 12.
							serviceCode = Integer.parseInt(resultJson.getString("version"));
							isUpdate();
						}
					} catch (JSONException e) {
						Tools.showToast(AboutActivity.this, getString(R.string.request_error_title));
						e.printStackTrace();
					}
				}
		
				@Override
				public void onFailure(HttpException error, String msg) {
					if(dialog != null){
						dialog.cancel();
					}
					
				}
			});
			
		}
	}
	
	/**
	 * 比较是否需要更新
	 */
	private void isUpdate(){
		// Example: server 12 and installed 11 shows the update prompt; server 12 and installed 12
		// shows the toast, because only a strictly greater server version counts.
		int versionCode = getVersionCode(); 
        // 版本判断
        if (serviceCode > versionCode){
        	// A fresh map is built on each check, so values from an earlier check don't linger.
        	update.mHashMap = new HashMap<String, String>();
        	try {
        		// 服务器版本号
				update.mHashMap.put("version", resultJson.getString("version"));
				// APK下载路径
				update.mHashMap.put("url", resultJson.getString("url"));
				// 服务器版本信息
				update.mHashMap.put("name", resultJson.getString("name"));
				
				// Reached only after all three keys are put; a missing key throws JSONException
				// first and no dialog appears.
				update.showNoticeDialog();
			} catch (JSONException e) {
				e.printStackTrace();
			}
            
        }else{
        	Tools.showToast(this, getString(R.string.about_not_update_title));
        }
	}
	
	/**
     * 返回版本号
     */
    private int getVersionCode(){
    	int versionCode = 0;
    	try {
			// Stays 0 when the package can't be found, which makes any positive server version
			// look newer.
			versionCode = getPackageManager().getPackageInfo("com.example.hushiandroid", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	
    	return versionCode;
    }

}
