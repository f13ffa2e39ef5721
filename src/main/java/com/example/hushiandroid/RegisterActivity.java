/*
 * Drives a registration screen where the user enters a mobile number, a password twice, and an SMS
 * verification code requested from the server. Tapping the code button validates the fields and
 * posts the number to the code endpoint. A successful send stores the number in codeMobile,
 * increments msgCount and starts a background countdown thread that posts messages to mHandler,
 * which rewrites the button on the main thread and re-enables it at zero. Tapping submit
 * re-validates, requires that a code was requested and typed and that the number still equals
 * codeMobile, then posts number, password and code to the register endpoint and reacts to the
 * returned flag.
 */
package com.example.hushiandroid;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

/**
 * 注册页面
 */
@SuppressLint("HandlerLeak")
public class RegisterActivity extends BaseActivity implements
		View.OnClickListener {
	private Button register_back_btn, register_yzm_btn;
	private EditText register_username_et, register_pwd_et,
			register_confirm_pwd_et;
	/**
	 * Resources cached once in onCreate and read by every toast and button update below.
	 */
	private Resources re = null;
	/**
	 * Shared by both network requests; each request replaces it with a new dialog, and the
	 * callbacks cancel whichever one is current.
	 */
	private CustomProgressDialog dialog = null;
	private Button register_submit_btn = null;
	private EditText register_yzm_et = null;
	// 接受验证码的手机号,避免从新获取验证码后,手机号改变造成提交验证码时的安全问题
	private String codeMobile = "";
	/**
	 * Receives ISCOUNT and ISSTOP from the countdown thread so that button changes happen on the
	 * thread that created the handler.
	 */
	private Handler mHandler = null;
	private final int ISCOUNT = 0;// 更新倒计时
	private final int ISSTOP = 1;// 停止计数
	/**
	 * Counts successful code sends; VerificationCode refuses submission while it is still 0.
	 */
	private int msgCount = 0;
	/**
	 * Seconds left in the countdown, decremented by the background thread and reset to 60 by the
	 * handler, so both threads touch it.
	 */
	private volatile int msgTimeCount = 60;
	/**
	 * Loop condition of the countdown thread; it is set true on a successful send and cleared by
	 * ISSTOP or onDestroy.
	 */
	private volatile boolean isMsg = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		re = getResources();
		register_back_btn = (Button) findViewById(R.id.register_back_btn);
		register_yzm_btn = (Button) findViewById(R.id.register_yzm_btn);
		register_submit_btn = (Button) findViewById(R.id.register_submit_btn);
		register_username_et = (EditText) findViewById(R.id.register_username_et);
		register_pwd_et = (EditText) findViewById(R.id.register_pwd_et);
		register_confirm_pwd_et = (EditText) findViewById(R.id.register_confirm_pwd_et);
		register_yzm_et = (EditText) findViewById(R.id.register_yzm_et);
		register_back_btn.setOnClickListener(this);
		register_yzm_btn.setOnClickListener(this);
		register_submit_btn.setOnClickListener(this);
		// 消息处理者
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// ISCOUNT shows the remaining seconds followed by the register_re_time text, while
				// ISSTOP restores the clickable look, sets the register_re_msg text and resets the
				// counter for the next request.
				switch (msg.what) {
				case ISCOUNT:
					register_yzm_btn.setText(msgTimeCount
							+ re.getString(R.string.register_re_time));
					break;
				case ISSTOP:
					isMsg = false;
					msgTimeCount = 60;
					register_yzm_btn
							.setBackgroundResource(R.drawable.yzm_request_bg);
					register_yzm_btn
							.setText(re.getString(R.string.register_re_msg));
					register_yzm_btn.setTextColor(re.getColor(R.color.white));
					break;
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_back_btn:
			// 结束当前界面
			ExitActivity();
			break;
		case R.id.register_yzm_btn:
			if (VerificationData()) {
				// During the countdown the button reads something like "42" plus a suffix, which
				// matches neither the initial title nor the resend text, so taps during the
				// countdown send no further request.
				if (register_yzm_btn.getText().toString()
						.equals(re.getString(R.string.register_request_yzm_title))
						|| register_yzm_btn.getText().toString()
								.equals(re.getString(R.string.register_re_msg))) {
					RandomVerificationCode();
				}
			}
			break;
		case R.id.register_submit_btn:
			if (VerificationData()&&VerificationCode()) {
				// Rejects submission if the number was edited after the code was sent to
				// codeMobile.
				if(codeMobile.equals(register_username_et.getText().toString())){
					toRegister();
				}else{
					Tools.showToast(RegisterActivity.this, re.getString(R.string.register_update_mobile_ts));
				}
			}
			break;
		}
	}

	// 数据验证
	public boolean VerificationData() {
		// 手机号验证
		if (!Tools.isMobile(register_username_et.getText().toString())) {
			Tools.showToast(RegisterActivity.this,
					re.getString(R.string.login_mobile_ts));
			return false;
		} else if (register_pwd_et.getText().toString().length() < 6
				|| register_pwd_et.getText().toString().length() > 20) {
			Tools.showToast(RegisterActivity.this,
					re.getString(R.string.login_pass_ts));
			return false;
		} else if (!register_pwd_et.getText().toString()
				.equals(register_confirm_pwd_et.getText().toString())) {
			Tools.showToast(RegisterActivity.this,
					re.getString(R.string.reset_confirm_pass_ts2));
			return false;
		}
		// Reached only when the number passes Tools.isMobile, the password is 6 to 20 characters
		// inclusive and the confirmation matches exactly; the checks run in that order and only
		// the first failure shows a toast.
		return true;
	}
	
	// 验证码验证(与发出的是否一致，由服务器在注册时判断)
	public boolean VerificationCode() {
		// Only presence is checked here, and the code must have been requested at least once and
		// the field must not be reported empty by Tools.isEmpty.
		String verificationStr = register_yzm_et.getText().toString();
		// 验证是否已获取验证码
		if (msgCount == 0) {
			Tools.showToast(RegisterActivity.this,
					re.getString(R.string.register_msg_code_ts1));
			return false;
		} else if (Tools.isEmpty(verificationStr) == 0) {
			Tools.showToast(RegisterActivity.this,
					re.getString(R.string.register_msg_code_ts2));
			return false;
		}
		return true;
	}

	// 请服务器生成并发送验证码
	public void RandomVerificationCode() {
		sendMsg();
	}

	// 注册
	public void toRegister() {
		// When Tools.isNetwork returns false, no dialog is shown and no request is sent.
		if (Tools.isNetwork(RegisterActivity.this)) {
			dialog = Tools
					.cereateProgressDialog(
							RegisterActivity.this,
							re.getString(R.string.register_request_title), 1);
			dialog.show();
			// 请求参数
			RequestParams params = new RequestParams();
			// Sent as form body fields, unlike sendMsg, which uses query-string parameters.
			params.addBodyParameter("mobile", register_username_et
					.getText().toString());
			params.addBodyParameter("password", register_pwd_et.getText()
					.toString());
			params.addBodyParameter("code", register_yzm_et.getText().toString());
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, "https://app-service.example/app/user/register.do",
					params, new RequestCallBack<String>() {

						@Override
						public void onStart() {
						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// The dialog is cancelled before parsing, so it closes on every
							// outcome, including a JSON error.
							if (dialog != null) {
								dialog.cancel();
							}
							try {
								JSONObject resultObject = new JSONObject(
										responseInfo.result);
								// A missing "flag" key throws JSONException, which falls into the
								// generic failure toast below.
								String resultCord = resultObject.getString("flag");
								if (resultCord.equals("0")) {
									Tools.showToast(RegisterActivity.this, re
											.getString(R.string.register_success_ts));
									// overridePendingTransition is called right after finish so
									// the closing screen uses the slide animation.
									finish();
									overridePendingTransition(
											R.anim.slide_left_in,
											R.anim.slide_left_out);
								} else if (resultCord.equals("1")) {
									Tools.showToast(RegisterActivity.this, re
											.getString(R.string.register_failure_result_ts));
								} else if (resultCord.equals("2")) {
									Tools.showToast(RegisterActivity.this, re
											.getString(R.string.register_msg_code_ts3));
								}else {
									Tools.showToast(RegisterActivity.this, re
											.getString(R.string.register_failure_ts));
								}
							} catch (JSONException e) {
								Tools.showToast(RegisterActivity.this, re
										.getString(R.string.register_failure_ts));
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if (dialog != null) {
								dialog.cancel();
							}
							Tools.showToast(RegisterActivity.this,
									re.getString(R.string.register_failure_ts));
						}
					});
		}
	}
	
	/**
	 * Asks the server to send a code to the entered number; only a "0" flag starts the countdown
	 * and records the number.
	 */
	public void sendMsg(){
		if (Tools.isNetwork(RegisterActivity.this)) {
			dialog = Tools
					.cereateProgressDialog(
							RegisterActivity.this,
							re.getString(R.string.register_msg_request_ts), 1);
			dialog.show();
			// 请求参数
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("mobile", register_username_et
					.getText().toString());
			// The same parameter pair shape is sent on every request, with type fixed to "0" here.
			params.addQueryStringParameter("type", "0");
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, "https://app-service.example/app/user/code.do",
					params, new RequestCallBack<String>() {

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
								JSONObject resultObject = new JSONObject(
										responseInfo.result);
								String resultCord = resultObject.getString("flag");
								if (resultCord.equals("0")) {
									// msgCount, codeMobile and isMsg must be set before MsgTime
									// runs, because its thread loops only while isMsg is true;
									// codeMobile takes the field's content at the time the
									// response arrives.
									msgCount++;
									codeMobile = register_username_et
											.getText().toString();
									isMsg = true;
									MsgTime();
									Tools.showToast(RegisterActivity.this, re
											.getString(R.string.register_sendMsg_success_ts));
								} else if (resultCord.equals("2")) {
									Tools.showToast(
											RegisterActivity.this,
											re.getString(R.string.register_failure_result_ts));
								} else {
									Tools.showToast(RegisterActivity.this, re
											.getString(R.string.register_sendMsg_failure_ts));
								}
							} catch (JSONException e) {
								Tools.showToast(RegisterActivity.this,
										re.getString(R.string.register_sendMsg_failure_ts));
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if (dialog != null) {
								dialog.cancel();
							}
							Tools.showToast(RegisterActivity.this,
									re.getString(R.string.register_sendMsg_failure_ts));
						}
					});
		}
	}

	/**
	 * Greys out the button, then starts a thread that ticks once per second until the counter hits
	 * 0 or isMsg is cleared.
	 */
	public void MsgTime() {
		register_yzm_btn.setBackgroundResource(R.drawable.yzm_not_bg);
		register_yzm_btn.setTextColor(re.getColor(R.color.register_code_text_color));
		new Thread() {
			public void run() {
				// Trace: starting at 60, the first pass makes it 59 and posts ISCOUNT; after 59
				// one-second sleeps it reaches 0, posts ISCOUNT and then ISSTOP, and the loop
				// exits.
				while (isMsg) {
					msgTimeCount--;
					if (msgTimeCount != 60) {
						mHandler.sendEmptyMessage(ISCOUNT);
					}
					if (msgTimeCount == 0) {
						mHandler.sendEmptyMessage(ISSTOP);
						break;
					}
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		isMsg = false; // 停止倒计时线程
		super.onDestroy();
	}

}
