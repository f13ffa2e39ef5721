/*
 * Lets the user send a feedback title and message to the server. The submit button validates the
 * input first: a blank title, or a message under five non-space-trimmed characters, shows a toast;
 * otherwise SaveFeedback posts both fields with the global login token. The response flag decides
 * the outcome: "0" confirms and closes the screen, "100" logs the account out through
 * MainActivity, and anything else, a parse error or a network failure shows a failure toast.
 */
package com.example.hushiandroid;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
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

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity {
	
	private Button fb_back_btn, fb_submit_btn;
	private EditText fb_title_et, fb_content_et;
	private Resources re = null;
	private CustomProgressDialog dialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		
		re = getResources();
		
		fb_back_btn = (Button) findViewById(R.id.fb_back_btn);
		fb_submit_btn = (Button) findViewById(R.id.fb_submit_btn);
		fb_title_et = (EditText) findViewById(R.id.fb_title_et);
		fb_content_et = (EditText) findViewById(R.id.fb_content_et);
		
		fb_back_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ExitActivity();
			}
		});
		
		fb_submit_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The title is checked first, so with both fields empty only the title toast
				// shows. trim makes "   " count as empty; content "ab cd" trims to length 5 and
				// passes, while "abcd" (4) fails.
				if(fb_title_et.getText().toString().trim().length() == 0){
					Tools.showToast(FeedbackActivity.this, re.getString(R.string.feedback_title_hint_title));
				}else if(fb_content_et.getText().toString().trim().length() < 5){
					Tools.showToast(FeedbackActivity.this, re.getString(R.string.fb_input_null_toast_title));
				}else {
					SaveFeedback();
				}
			}
		});
		
		
	}
	
	/**
	 * 保存反馈
	 */
	public void SaveFeedback(){
		
		// With no network the submit does nothing: no dialog, request or toast.
		if(Tools.isNetwork(this)){
			dialog = Tools.cereateProgressDialog(this, re.getString(R.string.fb_request_title), 1);
			dialog.show();
			
			RequestParams params = new RequestParams();
			// The token comes from global app state filled at login; title and message are sent
			// untrimmed, exactly as typed.
			params.addHeader("token", TormelioApplication.gAppContext.token);
			params.addQueryStringParameter("title", fb_title_et.getText().toString());
			params.addQueryStringParameter("message", fb_content_et.getText().toString());
			
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, "https://api.example/app/message/add.do", params, new RequestCallBack<String>() {
		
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
						if(resultCord.equals("0")){	//正常
							Tools.showToast(FeedbackActivity.this, re.getString(R.string.fb_save_success_title));
							// The screen closes only on success, so after any failure the typed
							// text is still there to resubmit.
							ExitActivity();
						}else if(resultCord.equals("100")){	//身份过期
							// Session expiry is handed to MainActivity's static instance, which
							// must exist while this screen is open.
							MainActivity.instance.CancelAccount(true);
						}else{
							Tools.showToast(FeedbackActivity.this, re.getString(R.string.fb_save_failure_title));
						}
					} catch (JSONException e) {
						Tools.showToast(FeedbackActivity.this, re.getString(R.string.fb_save_failure_title));
						e.printStackTrace();
					}
					
				}
		
				@Override
				public void onFailure(HttpException error, String msg) {
					if(dialog != null){
						dialog.cancel();
					}
					// A transport failure gets the same toast as a rejected save, so the user
					// can't tell them apart.
					Tools.showToast(FeedbackActivity.this, re.getString(R.string.fb_save_failure_title));
				}
			});
			
		}
		
	}

}
