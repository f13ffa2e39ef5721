/*
 * Change-password screen. The submit button runs VerificationData, which checks the three fields
 * locally and shows a toast for the first rule that fails; only if every check passes does it call
 * UpdatePass. UpdatePass posts the old and new passwords with the session token as a header and
 * shows a progress dialog that both network callbacks cancel. The server's flag field picks the
 * outcome. On success, the new password replaces the one held in TormelioApplication.gAppContext
 * and the screen closes.
 */
package com.example.hushiandroid;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.tormelio.common.base.BaseActivity;
import com.tormelio.common.base.TormelioApplication;
import com.tormelio.common.util.Tools;
import com.tormelio.common.view.CustomProgressDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

//修改密码模块
public class UpdatePassActivity extends BaseActivity {	
	private Resources re = null;
	/**
	 * Created by UpdatePass and cancelled from the request callbacks; it stays null until the
	 * first request is sent.
	 */
	private CustomProgressDialog dialog = null;
    private Button update_submit_btn  = null;  //确认
    private Button update_back_btn;            //返回
    private EditText update_oldPwd_et; 
    private EditText update_newPwd_et;           
    private EditText update_confirmPwd_et  = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		setContentView(R.layout.update_pass);
		re = this.getResources(); 
		update_back_btn = (Button) findViewById(R.id.update_back_btn);
		update_submit_btn = (Button) findViewById(R.id.update_submit_btn);
		
		update_oldPwd_et = (EditText) findViewById(R.id.update_oldPwd_et);
		update_newPwd_et = (EditText) findViewById(R.id.update_newPwd_et);	 
		update_confirmPwd_et = (EditText) findViewById(R.id.update_confirmPwd_et);		
		//返回
		update_back_btn.setOnClickListener(new View.OnClickListener() {        
			@Override
			public void onClick(View view) {					
				ExitActivity();
			}
		});
		
		//提交
		update_submit_btn.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View view) {
				if ( VerificationData() ) {
					UpdatePass();  //修改密码     
				}		
			}
		});
	}
	//验证
	public boolean VerificationData(){
		// Stays false unless every check passes, so each failing path returns false after showing
		// exactly one toast.
		boolean flag = false;
		String verificationStr = update_oldPwd_et.getText().toString();	//验证原始密码
		// The old password must be non-empty and 6 to 20 characters long. For example, "abc12" has
		// length 5, so it gets the old-password toast and the other fields are not checked.
		if ( (Tools.isEmpty(verificationStr) != 0) && (verificationStr.length() >= 6) && (verificationStr.length() <= 20) ) {
			verificationStr = update_newPwd_et.getText().toString();         //验证新密码
			if ( (Tools.isEmpty(verificationStr) != 0) && (verificationStr.length() >= 6) && (verificationStr.length() <= 20) ) {
				
				// verificationStr now holds the new password; it is compared with the old-password
				// field, which is read again here.
				if ( verificationStr.equals(update_oldPwd_et.getText().toString()) ) {							
					Tools.showToast(this, re.getString(R.string.update_pass_same_titile));	//新密码与原始密码相同				
				}else {
					// The confirmation must equal the new password exactly, including letter case.
					if (!verificationStr.equals(update_confirmPwd_et.getText().toString())) { 
						Tools.showToast(this, re.getString(R.string.reset_confirm_pass_ts2)); //验证确认密码
					}else {
						//修改密码				
						flag = true;
					}
				}
						
			}else {
				Tools.showToast(this, re.getString(R.string.update_new_pass_toast_titile));	
			}
		}else {
			Tools.showToast(this, re.getString(R.string.update_old_pass_toast_titile));
		}		
		return flag;
	}
	
	//服务器查询 修改密码--post请求
	public void UpdatePass(){	
		// With no network, nothing is sent and no dialog or toast is shown.
		if ( Tools.isNetwork(this) ) {
			dialog = Tools.cereateProgressDialog(this, re.getString(R.string.setPass_request_ts), 1);  
			dialog.show();
			RequestParams params = new RequestParams();
			params.addHeader("token", TormelioApplication.gAppContext.token);
			params.addBodyParameter("oldPassword", update_oldPwd_et.getText().toString());
			params.addBodyParameter("newPassword", update_newPwd_et.getText().toString());
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, "https://app.example/app/user/updatePwd.do", params, new RequestCallBack<String>() {
				@Override
				public void onStart() {			
				}
	
				@Override
				public void onLoading(long total, long current, boolean isUploading) {		
				}
	
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {				
					// The progress dialog is closed before parsing, so it goes away whatever the
					// flag says.
					if (dialog != null  ) dialog.cancel();
					try 
					{
						JSONObject jobject = new JSONObject(responseInfo.result);
						// getString throws JSONException when the flag field is absent; the catch
						// then shows the generic failure toast.
						String resultCord = jobject.getString("flag");	
						if (resultCord.equals("0")) 
						{	
							Tools.showToast(UpdatePassActivity.this, re.getString(R.string.setPass_success_ts));
							// SavePass reads the new-password field again, so it stores whatever
							// the field holds when the response arrives.
							SavePass(); //保存密码		
							ExitActivity(); //退出界面
						}else if (resultCord.equals("1")) {
								Tools.showToast(UpdatePassActivity.this,re.getString(R.string.update_pass_failure_titile));
						}else if(resultCord.equals("100")){
								// Flag "100" hands off to MainActivity.CancelAccount(true) and
								// shows no toast here.
								MainActivity.instance.CancelAccount(true);
						}else {		//失败
								Tools.showToast(UpdatePassActivity.this,re.getString(R.string.setPass_failure_ts));
						}
					} catch (JSONException e) {						
						Tools.showToast(UpdatePassActivity.this,re.getString(R.string.setPass_failure_ts));
						e.printStackTrace();
					}
				}
	
				@Override
				public void onFailure(HttpException error, String msg) {		
					// A transport failure shows the same generic failure toast as an unrecognised
					// flag.
					if (dialog != null  ) dialog.cancel();
					Tools.showToast(UpdatePassActivity.this, re.getString(R.string.setPass_failure_ts));
				}
			});
		}		
	}
	//保存新密码（只留在内存中，不存入本地数据库）
	public void SavePass() 	
	{
		TormelioApplication.gAppContext.password = update_newPwd_et.getText().toString();
	}

}
