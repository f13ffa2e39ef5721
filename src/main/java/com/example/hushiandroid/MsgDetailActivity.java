/*
 * Shows the detail of one message in one of two modes, chosen by the "type" intent extra. When
 * type is 2, it hides the scroll view and loads a news URL into the web view. Otherwise it posts
 * the message id, with the session token as a header, to the server and fills the title, content
 * and time text views from the JSON reply. The web view keeps link navigation inside itself,
 * except for tel: links, and hands http or https downloads to another app through ACTION_VIEW.
 * After a successful fetch, it asks the message list, if one is open, to refresh the row at the
 * passed position.
 */
package com.example.hushiandroid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tormelio.common.base.BaseActivity;
import com.tormelio.common.base.TormelioApplication;
import com.tormelio.common.util.Tools;
import com.tormelio.common.view.CustomProgressDialog;
import com.tormelio.common.view.ProgressWebView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class MsgDetailActivity extends BaseActivity {
	private Resources re = null;
	private CustomProgressDialog dialog = null;
	private ScrollView msg_detail_scroll = null;
	private ProgressWebView mdWebView = null;
	private Button mDetail_back_btn = null;
	
	private TextView mDetail_tilte_tv = null;
	private TextView mDetail_time_tv = null;
	private TextView mDetail_content_tv = null;
	
	private String id = null;
	/**
	 * Stays -1 when the extra is absent; every value other than 2 takes the server-fetch path.
	 */
	private int type = -1;
	/**
	 * Row index in the message list, read only in the fetch path and passed unchanged to
	 * refreshList; -1 when the extra is missing.
	 */
	private int position = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_detail);
		re = getResources();
		type = getIntent().getIntExtra("type", -1);
		msg_detail_scroll = (ScrollView) findViewById(R.id.msg_detail_scroll);
		mDetail_back_btn = (Button) findViewById(R.id.mDetail_back_btn);
		mdWebView = (ProgressWebView) findViewById(R.id.mdWebView);
		
		mDetail_tilte_tv = (TextView) findViewById(R.id.mDetail_tilte_tv);
		mDetail_time_tv = (TextView) findViewById(R.id.mDetail_time_tv);
		mDetail_content_tv = (TextView) findViewById(R.id.mDetail_content_tv);
		mdWebView.getSettings().setJavaScriptEnabled(true); 		
		mdWebView.getSettings().setUseWideViewPort(true); 			
		mdWebView.getSettings().setBuiltInZoomControls(true); 		
		mdWebView.setBackgroundColor(0); 							
		mdWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				// Only absolute http or https URLs are handed out; any other scheme, or a null
				// URL, makes the download request do nothing.
				if (url != null && (url.startsWith("http://") || url.startsWith("https://"))){
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			}
		});

		mdWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("tel:")) { 
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
					startActivity(intent); 
				}else { 
					view.loadUrl(url); 
				} 
				// Returning true marks every URL as handled here, so non-tel links load inside
				// this same web view instead of leaving the app.
				return true; 
			}
		});
		
		mDetail_back_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ExitActivity();
			}
		});
		if(type == 2){
			msg_detail_scroll.setVisibility(View.GONE);
			mdWebView.setVisibility(View.VISIBLE);
			String newsUrl = getIntent().getStringExtra("newsUrl");
			// A null or empty URL leaves the web view blank, with no error shown.
			if(newsUrl != null && !newsUrl.isEmpty()){
				mdWebView.loadUrl(newsUrl);
			}
		}else{
			id = getIntent().getStringExtra("id");
			position = getIntent().getIntExtra("position", -1);
			RequestDetailData();
		}
	}
	
	public void RequestDetailData() {
		// Without a network, no request is made and no dialog or message is shown.
		if (Tools.isNetwork(this)) {
			dialog = Tools.cereateProgressDialog(this,
					re.getString(R.string.personal_request_title), 1);
			dialog.show();
			RequestParams params = new RequestParams();
			params.addHeader("token", TormelioApplication.gAppContext.token);
			params.addBodyParameter("id", id);		

			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST,
					"https://app-server.example/app/message/inf.do", params,
					new RequestCallBack<String>() {

						@Override
						public void onStart() {

						}

						@Override
						public void onLoading(long total, long current, boolean isUploading) {
							
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// The dialog is closed before parsing, so it also disappears when the
							// reply is not valid JSON.
							if (dialog != null) {
								dialog.cancel();
							}
							try {
								JSONObject resultJson = new JSONObject(
										responseInfo.result);	
								// The flag is compared as a string: "0" fills the views, "100"
								// ends the session through MainActivity, and any other value shows
								// the generic error toast.
								String resultCord = resultJson.getString("flag");
								if (resultCord.equals("0")) {
								    JSONObject rJson = resultJson.getJSONObject("results");	
								    mDetail_tilte_tv.setText(rJson.getString("title"));
								    mDetail_content_tv.setText(rJson.getString("message"));
								    // addTime is read as a string of milliseconds since the epoch
								    // and formatted with the shared Tools.sdf pattern.
								    mDetail_time_tv.setText(Tools.sdf.format(new Date(Long.parseLong(rJson.getString("addTime")))));
								    // The list is refreshed only if its activity instance is still
								    // alive.
								    if (MsgListActivity.instance != null)
								    	MsgListActivity.instance.refreshList(type, position);
								} else if (resultCord.equals("100")) {// token失效
									MainActivity.instance.CancelAccount(true);
								} else {
									Tools.showToast(MsgDetailActivity.this, re.getString(R.string.request_error_title));
								}
							} catch (JSONException e) {
								Tools.showToast(MsgDetailActivity.this, re.getString(R.string.request_error_title));
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// A transport failure gets the same cleanup and toast as an
							// unrecognised flag.
							if (dialog != null) {
								dialog.cancel();
							}
							Tools.showToast(MsgDetailActivity.this,
									re.getString(R.string.request_error_title));
						}
					});
		}
	}
}
