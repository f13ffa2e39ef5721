/*
 * Runs the password-recovery screen: the user enters a mobile number, asks the server to text a
 * code, then moves on to ResetPassActivity with the number and the code. A send request goes out
 * only when the number passes Tools.isMobile and the code button shows its idle caption. A
 * successful send records the number in codeMobile, increments msgCount and starts a background
 * countdown thread. That thread and the main-thread Handler share msgTimeCount and isMsg: the
 * thread decrements and posts messages, and the Handler redraws the button and, at zero, resets
 * both fields so another code can be requested.
 */
package com.example.hushiandroid;

import android.annotation.SuppressLint;
import android.content.Intent;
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
 * 找回密码
 * 
 */
@SuppressLint("HandlerLeak")
public class RetrievePassActivity extends BaseActivity implements View.OnClickListener
{
	private CustomProgressDialog dialog = null;
	private Resources re = null;

	/**
	 * Set to the current activity in onCreate; onDestroy clears it only if it still points to this
	 * object, so an older instance's teardown does not null a newer one.
	 */
	public static RetrievePassActivity instance = null;
	private Button retrieve_back_btn, retrieve_next_btn;
	private EditText retrieve_mobile_et;
	private EditText retrieve_yzm_et = null;
	private Button retrieve_yzm_btn = null;
	/**
	 * Mobile number the last successful code was sent to; moving on compares it with the input, so
	 * editing the number after sending means a new code must be requested.
	 */
	private String codeMobile = "";

	/**
	 * 剩余时间
	 */
	private Handler mHandler = null;

	/**
	 * Handler message codes: ISCOUNT redraws the remaining seconds, ISSTOP ends the countdown and
	 * restores the button.
	 */
	private final int ISCOUNT = 0x00;
	private final int ISSTOP = 0x01;
	/**
	 * Number of sends the server answered with flag "0"; VerificationCode refuses to continue
	 * while it is zero.
	 */
	private int msgCount = 0;
	/**
	 * Seconds left in the countdown; volatile because the countdown thread decrements it and the
	 * Handler resets it on the main thread.
	 */
	private volatile int msgTimeCount = 60;
	/**
	 * True while a countdown runs; the thread loops on it, and the ISSTOP branch and onDestroy
	 * both clear it.
	 */
	private volatile boolean isMsg = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.retrieve_pass);
		re = getResources();

		retrieve_back_btn = (Button) findViewById(R.id.retrieve_back_btn);
		retrieve_next_btn = (Button) findViewById(R.id.retrieve_next_btn);
		retrieve_yzm_btn = (Button) findViewById(R.id.retrieve_yzm_btn);

		retrieve_mobile_et = (EditText) findViewById(R.id.retrieve_mobile_et);
		retrieve_yzm_et = (EditText) findViewById(R.id.retrieve_yzm_et);

		retrieve_back_btn.setOnClickListener(this);
		retrieve_next_btn.setOnClickListener(this);
		retrieve_yzm_btn.setOnClickListener(this);

		// Created on the main thread, so messages from the countdown thread are handled where the
		// button may be touched.
		mHandler = new Handler()
		{

			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
				case ISCOUNT:
					// With 45 seconds left the button shows 45 followed by the register_re_time
					// text, which matches neither idle caption, so onClick ignores further taps.
					retrieve_yzm_btn.setText(msgTimeCount + re.getString(R.string.register_re_time));
					break;
				case ISSTOP:
					// Reset here on the main thread so the next MsgTime call starts again from 60.
					isMsg = false;
					msgTimeCount = 60;
					retrieve_yzm_btn.setBackgroundResource(R.drawable.yzm_request_bg);
					retrieve_yzm_btn.setText(re.getString(R.string.register_re_msg));
					retrieve_yzm_btn.setTextColor(re.getColor(R.color.white));
					break;
				}
			}

		};

		instance = this;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// 返回
		case R.id.retrieve_back_btn:
			ExitActivity();
			break;
		// 获取短息验证码
		case R.id.retrieve_yzm_btn:
			if (VerificationMobile())
			{
				// Sends only when the button shows the first-request or resend caption; during a
				// countdown the text differs and the tap does nothing.
				if (retrieve_yzm_btn.getText().toString().equals(re.getString(R.string.register_request_yzm_title)) || retrieve_yzm_btn.getText().toString().equals(re.getString(R.string.register_re_msg)))
				{
					RandomVerificationCode();
				}
			}
			break;
		// 下一步
		case R.id.retrieve_next_btn:
			if (VerificationMobile() && VerificationCode())
			{
				// Blocks moving on if the number was changed after the code was sent, since the
				// code belongs to codeMobile.
				if (codeMobile.equals(retrieve_mobile_et.getText().toString()))
				{
					Intent resetIntent = new Intent(RetrievePassActivity.this, ResetPassActivity.class);
					resetIntent.putExtra("mobile", retrieve_mobile_et.getText().toString());
					resetIntent.putExtra("code", retrieve_yzm_et.getText().toString());
					startActivity(resetIntent);
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				}
				else
				{
					Tools.showToast(RetrievePassActivity.this, re.getString(R.string.register_update_mobile_ts));
				}
			}
			break;
		}
	}

	/**
	 * 验证手机号码
	 */
	public boolean VerificationMobile()
	{
		boolean isRight = true;
		String verificationStr = retrieve_mobile_et.getText().toString();
		if (!Tools.isMobile(verificationStr))
		{
			isRight = false;
			Tools.showToast(RetrievePassActivity.this, re.getString(R.string.login_mobile_ts));
		}
		return isRight;
	}

	/**
	 * 验证短信验证码(与发出的是否一致，由服务器在重设密码时判断)
	 */
	public boolean VerificationCode()
	{
		boolean isRight = true;
		String verificationStr = retrieve_yzm_et.getText().toString();
		// Zero means no send has been acknowledged yet, so there is no code to enter; this check
		// comes before the empty-input check.
		if (msgCount == 0)
		{
			isRight = false;
			Tools.showToast(RetrievePassActivity.this, re.getString(R.string.register_msg_code_ts1));
		}
		else if (Tools.isEmpty(verificationStr) == 0)
		{
			isRight = false;
			Tools.showToast(RetrievePassActivity.this, re.getString(R.string.register_msg_code_ts2));
		}
		return isRight;
	}

	/**
	 * 请服务器生成并发送短信验证码
	 */
	public void RandomVerificationCode()
	{
		sendMsg();
	}

	/**
	 * 发送短信验证码
	 */
	public void sendMsg()
	{
		// Without a network connection nothing is sent and no message is shown.
		if (Tools.isNetwork(RetrievePassActivity.this))
		{
			dialog = Tools.cereateProgressDialog(RetrievePassActivity.this, re.getString(R.string.register_msg_request_ts), 1);
			dialog.show();
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("mobile", retrieve_mobile_et.getText().toString());
			// Sent as query parameters even though the method is POST.
			params.addQueryStringParameter("type", "1");
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, "https://api.example/app/user/code.do", params, new RequestCallBack<String>()
			{
				@Override
				public void onStart()
				{
				}

				@Override
				public void onLoading(long total, long current, boolean isUploading)
				{
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo)
				{
					if (dialog != null)
					{
						dialog.cancel();
					}
					try
					{
						JSONObject mjson = new JSONObject(responseInfo.result);
						String resultCord = mjson.getString("flag");
						// Only flag "0" starts the countdown; "1" and any other value show
						// different failure toasts and leave the button idle so the user can
						// retry.
						if (resultCord.equals("0"))
						{
							msgCount++;
							// 记录发验证码的手机号码
							codeMobile = retrieve_mobile_et.getText().toString();
							isMsg = true;
							MsgTime();
							Tools.showToast(RetrievePassActivity.this, re.getString(R.string.register_sendMsg_success_ts));
						}
						else if (resultCord.equals("1"))
						{
							Tools.showToast(RetrievePassActivity.this, re.getString(R.string.login_request_ts2));
						}
						else
						{
							Tools.showToast(RetrievePassActivity.this, re.getString(R.string.register_sendMsg_failure_ts));
						}
					}
					catch (JSONException e)
					{
						// A body that is not JSON, or has no flag, is treated like a failed send.
						Tools.showToast(RetrievePassActivity.this, re.getString(R.string.register_sendMsg_failure_ts));
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg)
				{
					if (dialog != null)
					{
						dialog.cancel();
					}
					Tools.showToast(RetrievePassActivity.this, re.getString(R.string.register_sendMsg_failure_ts));
				}
			});
		}
	}

	/**
	 * 短信验证码定时器
	 */
	public void MsgTime()
	{
		retrieve_yzm_btn.setBackgroundResource(R.drawable.yzm_not_bg);
		retrieve_yzm_btn.setTextColor(re.getColor(R.color.register_code_text_color));
		// Each pass subtracts one, then sleeps one second. Starting from 60, it posts ISCOUNT for
		// 59 down to 0 and ISSTOP at 0, about 60 seconds after the start.
		new Thread()
		{
			public void run()
			{
				while (isMsg)
				{
					msgTimeCount -= 1;
					// After a fresh start the value is at most 59 once decremented, so this posts
					// a redraw on every pass.
					if (msgTimeCount != 60)
					{
						mHandler.sendEmptyMessage(ISCOUNT);
					}
					if (msgTimeCount == 0)
					{
						mHandler.sendEmptyMessage(ISSTOP);
						// Ends the thread immediately; isMsg itself is cleared later by the
						// Handler's ISSTOP branch.
						break;
					}
					try
					{
						sleep(1000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	@Override
	protected void onDestroy()
	{
		isMsg = false; // 停止倒计时线程
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}
}
