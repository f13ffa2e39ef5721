/*
 * Lets a user set a new password after the retrieve-password step. It takes the mobile number and
 * verification code from the Intent that started it, checks the two password fields locally, and
 * posts number, new password and code to the findPwd endpoint. A "0" flag closes the retrieve
 * screen through its static instance and then this screen. Other flags, parse errors and network
 * failures show a toast and leave the screen open.
 */
package com.example.hushiandroid;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.tormelio.common.base.BaseActivity;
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

public class ResetPassActivity extends BaseActivity {
	private Button reset_back_btn;
	private EditText reset_pwd_et;
	private Resources re = null;
	private CustomProgressDialog dialog = null;
	private Button reset_submit_btn = null;
	private EditText reset_confirm_pwd_et = null;
	/**
	 * Replaced in onCreate by the "mobile" extra, which is null when the starting Intent lacks it.
	 */
	private String mobile="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_pass);
		re = this.getResources();
		// 获取找回密码页面的手机号
		mobile = getIntent().getStringExtra("mobile");
		reset_back_btn = (Button) this.findViewById(R.id.reset_back_btn);
		reset_submit_btn = (Button) this.findViewById(R.id.reset_submit_btn);
		reset_pwd_et = (EditText) this.findViewById(R.id.reset_pwd_et);
		reset_confirm_pwd_et = (EditText) this.findViewById(R.id.reset_confirm_pwd_et);
		// 返回上一页按钮事件
		reset_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExitActivity();
			}
		});
		// 提交按钮事件
		reset_submit_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (VerificationData()) {
					// 提交数据
					ResetPass();
				}
			}
		});
	}
	// 数据验证
	public boolean VerificationData(){
		// 验证新密码是否输入
		String verificationStr = reset_pwd_et.getText().toString();
		// The new password must not be reported empty by Tools.isEmpty and must be 6 to 20
		// characters; the confirmation is checked only after both pass.
		if (Tools.isEmpty(verificationStr)==0) {
			Tools.showToast(ResetPassActivity.this, re.getString(R.string.login_pass_ts));
			return false;
		}else if(verificationStr.length()<6||verificationStr.length()>20){
			Tools.showToast(ResetPassActivity.this, re.getString(R.string.login_pass_ts));
			return false;
		}else{
			// 验证重复密码是否输入
			verificationStr = reset_confirm_pwd_et.getText().toString();
			if (Tools.isEmpty(verificationStr)==0) {
				Tools.showToast(ResetPassActivity.this, re.getString(R.string.reset_confirm_pass_ts1));
				return false;
			}else if(!verificationStr.equals(reset_pwd_et.getText().toString())){
				Tools.showToast(ResetPassActivity.this, re.getString(R.string.reset_confirm_pass_ts2));
				return false;
			}
		}
		return true;
	}
	
	// 提交找回密码数据
	public void ResetPass(){
		// Without a network, as judged by Tools.isNetwork, nothing is sent and the screen stays as
		// it is.
		if (Tools.isNetwork(ResetPassActivity.this)) {
			dialog = Tools.cereateProgressDialog(ResetPassActivity.this,
					re.getString(R.string.setPass_request_ts), 1);
			dialog.show();
			//请求参数
			RequestParams params = new RequestParams();
			params.addBodyParameter("mobile", mobile);
			// The code is read from the Intent at submit time, not stored in a field like mobile.
			params.addBodyParameter("password", reset_pwd_et.getText().toString());
			// 找回密码页面填的验证码，由服务器核对
			params.addBodyParameter("code", getIntent().getStringExtra("code"));
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST,"https://app-service.example/app/user/findPwd.do", params,
					new RequestCallBack<String>() {
						@Override
						public void onStart() {
						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {

						}
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if(dialog!=null){
								dialog.cancel();
							}
							try {
								JSONObject resultObject = new JSONObject(responseInfo.result);
								String resultCord = resultObject.getString("flag");
                                // "0" also finishes RetrievePassActivity.instance when it is
                                // non-null before exiting, while "1", "2" and any other flag each
                                // show a different toast and keep the screen open.
                                if (resultCord.equals("0")) {
                                	Tools.showToast(ResetPassActivity.this, re.getString(R.string.setPass_success_ts));
                                	//关闭找回密码页面
                                	if (RetrievePassActivity.instance != null)
                                		RetrievePassActivity.instance.finish();
                                	// 结束当前页面
                                	ExitActivity();
                                } else if(resultCord.equals("1")) {
                                	Tools.showToast(ResetPassActivity.this, re.getString(R.string.login_request_ts2));
                                } else if(resultCord.equals("2")) {
                                	Tools.showToast(ResetPassActivity.this, re.getString(R.string.register_msg_code_ts3));
                                } else {
                                	Tools.showToast(ResetPassActivity.this, re.getString(R.string.setPass_failure_ts));
                                }
							}catch (JSONException e) {
								// A body that is not JSON or lacks "flag" gets the same message as
								// a network failure.
								Tools.showToast(ResetPassActivity.this, re.getString(R.string.setPass_failure_ts));
    							e.printStackTrace();
    						}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if(dialog!=null){
								dialog.cancel();
							}
							Tools.showToast(ResetPassActivity.this, re.getString(R.string.setPass_failure_ts));
						}
					});
		}
	}
}
