/*
 * Login screen that checks a phone number and password, posts them with the device's SIM number
 * and the last known coordinates to the login endpoint, and on success fills the shared
 * TormelioApplication state, records the user in the local user_info table and opens MainActivity.
 * onCreate prefills the username from the newest stored row and starts location tracking, whose
 * first usable fix is kept in mBDLocation for toLogin to read. The flow runs in a fixed order:
 * VerificationData must pass, then toLogin, then the asynchronous success callback, which calls
 * SaveUserInfo.
 */
package com.example.hushiandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.tormelio.common.base.TormelioApplication;
import com.tormelio.common.util.Tools;
import com.tormelio.common.view.CustomProgressDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat") 
public class LoginActivity extends Activity implements View.OnClickListener,BDLocationListener {
	private EditText login_username_et;
	private EditText login_pwd_et = null;  // 密码
	private Button login_register_btn = null;  // 注册
	private Button login_forget_btn = null;  // 忘记密码
	private Button login_back_btn;
	private Button login_submit_btn;
	private Resources re = null;
	/**
	 * Created by toLogin and cancelled by both HTTP callbacks; it stays null until the first
	 * submit, so the callbacks check it before cancelling.
	 */
	private CustomProgressDialog dialog = null;
	private LocationClient locClient = null;
	private LocationClientOption option = null;
	/**
	 * Stays null until onReceiveLocation accepts a fix; toLogin then sends "0" for lat and lng.
	 */
	private BDLocation mBDLocation = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		re = getResources();
		login_username_et = (EditText) findViewById(R.id.login_username_et);
		login_pwd_et = (EditText) findViewById(R.id.login_pwd_et);  // 密码
		
		login_back_btn = (Button) findViewById(R.id.login_back_btn);
		login_submit_btn = (Button) findViewById(R.id.login_submit_btn);
		login_register_btn = (Button) findViewById(R.id.login_register_btn);  // 注册
		login_forget_btn = (Button) findViewById(R.id.login_forget_btn);
		
		login_back_btn.setOnClickListener(this);
		login_submit_btn.setOnClickListener(this);
		login_forget_btn.setOnClickListener(this);
		login_register_btn.setOnClickListener(this); // 注册按钮

		// Runs before location setup, so the username field shows the last saved user as soon as
		// the screen appears.
		SelectUserInfo();
		
		// 定位帮助类
		locClient = new LocationClient(getApplicationContext());           // 定位类
		locClient.registerLocationListener(this);                            // 注册定位监听接口
		init_location();                                // 定位参数设置
		locClient.start();
		// start alone begins the periodic scans; requestLocation asks for a fix right away instead
		// of waiting for the first interval.
		locClient.requestLocation();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.login_submit_btn: // 登录
			 if (VerificationData()) {
			 toLogin();
			 }
			break;
		case R.id.login_forget_btn:  // 忘记密码
			Intent forgetIntent = new Intent(LoginActivity.this,RetrievePassActivity.class);
			startActivity(forgetIntent);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			break;
		case R.id.login_register_btn:  // 立即注册
			Intent rIntent = new Intent(LoginActivity.this, RegisterActivity.class);
			startActivity(rIntent);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			break;
		case R.id.login_back_btn:
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns true only when the username passes Tools.isMobile and the password is 6 to 20
	 * characters long; it shows a toast for the first failing check only.
	 */
	public boolean VerificationData() {
		boolean isSuccess = false;
		if (!Tools.isMobile(login_username_et.getText().toString())) {
			Tools.showToast(this, re.getString(R.string.login_mobile_ts));
		} else {
			// Both ends are inclusive: a 5-character password is rejected, while 6 or 20
			// characters pass.
			if (login_pwd_et.getText().toString().length() < 6 || login_pwd_et.getText().toString().length() > 20) {
				Tools.showToast(this, re.getString(R.string.login_pass_ts));
			} else {
				isSuccess = true;
			}
		}
		return isSuccess;
	}
	
	public void toLogin() {
		// With no network nothing happens here and no dialog is shown; the user just taps submit
		// again.
		if (Tools.isNetwork(this)) {
			dialog = Tools.cereateProgressDialog(this, re.getString(R.string.login_request_title), 1);
			dialog.show();
			RequestParams params = new RequestParams();
			params.addBodyParameter("mobile", login_username_et.getText().toString());
			params.addBodyParameter("password", login_pwd_et.getText().toString());
			// loginMobile and the coordinates go in the query string, while the credentials go in
			// the POST body.
			params.addQueryStringParameter("loginMobile", Tools.getSimNumber(this));
			if (mBDLocation != null) {  // 定位成功
				params.addQueryStringParameter("lat", mBDLocation.getLatitude() + "");
				params.addQueryStringParameter("lng", mBDLocation.getLongitude() + "");
			} else {
				params.addQueryStringParameter("lat", "0");
				params.addQueryStringParameter("lng", "0");
			}
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, "https://app-server.example/app/user/login.do", params, new RequestCallBack<String>() {

				@Override
				public void onStart() {
				}

				@Override
				public void onLoading(long total, long current,
						boolean isUploading) {
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (dialog != null) {
						dialog.cancel();
					}
					try {
						JSONObject rJson = new JSONObject(responseInfo.result);
						String resultCord = rJson.getString("flag");

						// Flag "0" means success; "1" and "2" each have their own message, and any
						// other flag shows the generic failure toast.
						if (resultCord.equals("0")) { // 登录成功
							JSONObject resultJson = rJson.getJSONObject("results");

							// The global state has to be filled before SaveUserInfo, because that
							// method reads every value it stores from gAppContext rather than from
							// the response.
							TormelioApplication.gAppContext.isLogin = true;
							TormelioApplication.gAppContext.username = login_username_et.getText().toString();
							TormelioApplication.gAppContext.password = login_pwd_et.getText().toString();
							TormelioApplication.gAppContext.imgUrl = resultJson.getString("pic");
							TormelioApplication.gAppContext.token = rJson.getString("token");
							TormelioApplication.gAppContext.tokenTime = Tools.sdf.format(new Date());
							TormelioApplication.gAppContext.name = resultJson.getString("name");
							// nick is copied from the response's "name" field; the response has no
							// separate nick field here.
							TormelioApplication.gAppContext.nick = resultJson.getString("name");
							TormelioApplication.gAppContext.address = resultJson.getString("address");
							TormelioApplication.gAppContext.qq = resultJson.getString("qq");
							TormelioApplication.gAppContext.weChat = resultJson.getString("weChat");
							TormelioApplication.gAppContext.email = resultJson.getString("email");
							
							SaveUserInfo();

							// 登录成功后跳转到主界面
							Intent intent = new Intent(LoginActivity.this,
									MainActivity.class);
							// finish comes before startActivity, so the login screen is already
							// being closed and is not left on the back stack under MainActivity.
							finish();
							startActivity(intent);
							overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
						} else if (resultCord.equals("1")) {
							Tools.showToast(LoginActivity.this, re.getString(R.string.login_request_ts2));
						} else if (resultCord.equals("2")) {
							Tools.showToast(LoginActivity.this, re.getString(R.string.login_request_ts1));
						} else {
							Tools.showToast(LoginActivity.this, re.getString(R.string.login_failure_title));
						}
					} catch (JSONException e) {
						// A malformed response or a missing key is only logged; the dialog is
						// already cancelled, so the user sees no message at all.
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					if (dialog != null) {
						dialog.cancel();
					}
					Tools.showToast(LoginActivity.this, re.getString(R.string.login_failure_title));
				}
			});
		}
	}
	
	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote, so O'Neil becomes O''Neil inside a quoted SQL literal; null
		// passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}
	
	// 密码只留在内存中，不存入本地数据库
	public void SaveUserInfo() {
		// All existing rows are marked isLogin='1' first, so the row inserted below is the only
		// one left with '0'.
		TormelioApplication.gAppContext.getmDBHelper().execSql("update user_info set isLogin='1'");
		// Deleting this username's row before inserting keeps one row per user and gives the new
		// row the highest _id, which is the row SelectUserInfo reads.
		TormelioApplication.gAppContext.getmDBHelper().execSql("delete from user_info where username='"+escapeSql(TormelioApplication.gAppContext.username)+"'");
		// The empty literal right after the username fills the password column; isLogin and
		// isSavePass are both written as '0'.
		TormelioApplication.gAppContext.getmDBHelper().execSql("insert into user_info(username,password,name,nick,token,tokenTime,imgUrl,isLogin,isSavePass,address,qq,weChat,email) values('"+escapeSql(TormelioApplication.gAppContext.username)+"','"
		+"','"+escapeSql(TormelioApplication.gAppContext.name)+"','"+escapeSql(TormelioApplication.gAppContext.nick)
		+"','"+escapeSql(TormelioApplication.gAppContext.token)
		+"','"+escapeSql(TormelioApplication.gAppContext.tokenTime)+"','"+escapeSql(TormelioApplication.gAppContext.imgUrl)+"','0','0','"+escapeSql(TormelioApplication.gAppContext.address)+"','"+escapeSql(TormelioApplication.gAppContext.qq)+"','"+escapeSql(TormelioApplication.gAppContext.weChat)+"','"+escapeSql(TormelioApplication.gAppContext.email)+"')");
	}
	
	/**
	 * Reads only the row with the highest _id, that is, the most recently saved user, and copies
	 * its username into the input field.
	 */
	public void SelectUserInfo(){
		Cursor cursor = TormelioApplication.gAppContext.getmDBHelper()
				.querySql("select * from user_info order by _id desc limit 1"); // username
		// An empty table or a null cursor leaves the field blank.
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
			login_username_et.setText(cursor.getString(cursor.getColumnIndex("username")));
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
	
	private void init_location() { 
		 
        option = new LocationClientOption();
 
        option.setOpenGps(true);                    // 是否打开GPS
 
        option.setCoorType("bd09ll");               // 设置返回值的坐标类型。
 
        option.setAddrType("all");                   // 设置地址信息，仅设置为“all”时有地址信息，默认无地址信息
 
        option.setScanSpan(2000);                   // 设置定位模式，小于1秒则一次定位;大于等于1秒则定时定位
 
        // The options take effect only after setLocOption, which is why this call happens before
        // locClient.start in onCreate.
        locClient.setLocOption(option);
 
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		 // A fix with latitude 0 is treated as no fix, and scanning keeps going every 2000 ms
		 // until a non-zero latitude arrives.
		 if (location  != null && location.getLatitude() != 0){   
			  mBDLocation = location;
			  // The first accepted fix stops the client, so later movement does not update
			  // mBDLocation.
			  locClient.stop();      
	     }
	}

	@Override
	protected void onDestroy() {
		// Stops scanning here too, since the client keeps running when no usable fix ever arrived.
		locClient.stop();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isSuccess = false;
		// Back sends the app to the home screen and returns true so the activity is not finished;
		// any other key returns false without calling super.
		if (KeyEvent.KEYCODE_BACK == keyCode) {

			// 设置程序后台运行，并不退出程序
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			
			isSuccess = true;
		} 
		return isSuccess;
	}
}
