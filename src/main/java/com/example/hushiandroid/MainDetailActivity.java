/*
 * Shows one record fetched from the server by the id passed in the launching intent. onCreate
 * binds the views, wires the back button and the mobile text view, then calls RequestDetailData,
 * which posts the id with the session token header and fills every text view from "results" when
 * "flag" is "0". The isSuccess field links the two: tapping the mobile view dials the shown number
 * only after a complete load, and otherwise repeats the request. Flag "100" goes to
 * MainActivity.instance.CancelAccount(true); any other flag, a JSON error or a network failure
 * shows a toast.
 */
package com.example.hushiandroid;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页详情
 * */
public class MainDetailActivity extends BaseActivity{
	/**
	 * Cached in onCreate so the HTTP callbacks can read string resources.
	 */
	private Resources re = null;
	/**
	 * A new dialog is made on each request and replaces this reference; both callbacks cancel it.
	 */
	private CustomProgressDialog dialog = null;
	private Button mDetail_back_btn = null;
	private TextView mDetail_sqz_tv,mDetail_qcd_tv,mDetail_zibei_tv,mDetail_xzjd_tv,
	 mDetail_th_tv,mDetail_bzsm_tv,mDetail_name_tv,mDetail_mobile_tv,
	 mDetail_qq_tv,mDetail_weChat_tv,mDetail_email_tv,mDetail_address_tv,
	 mDetail_time_tv = null;
	/**
	 * Null when the intent has no "id" extra; it is still sent as the body parameter.
	 */
	private String id = null;
	/**
	 * Becomes true only after a flag "0" response has filled every view, and is never reset.
	 */
	private boolean isSuccess = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_detail);
		// Must run before any request, because both callbacks read strings through re.
		re = this.getResources();
		/**获取详情id*/
		id = this.getIntent().getStringExtra("id");
		mDetail_back_btn = (Button)this.findViewById(R.id.mDetail_back_btn);
		mDetail_sqz_tv = (TextView)this.findViewById(R.id.mDetail_sqz_tv);
		mDetail_qcd_tv = (TextView)this.findViewById(R.id.mDetail_qcd_tv);
		mDetail_zibei_tv = (TextView)this.findViewById(R.id.mDetail_zibei_tv);
		mDetail_xzjd_tv = (TextView)this.findViewById(R.id.mDetail_xzjd_tv);
		mDetail_th_tv = (TextView)this.findViewById(R.id.mDetail_th_tv);
		mDetail_bzsm_tv = (TextView)this.findViewById(R.id.mDetail_bzsm_tv);
		mDetail_name_tv = (TextView)this.findViewById(R.id.mDetail_name_tv);
		mDetail_mobile_tv = (TextView)this.findViewById(R.id.mDetail_mobile_tv);
		mDetail_qq_tv = (TextView)this.findViewById(R.id.mDetail_qq_tv);
		mDetail_weChat_tv = (TextView)this.findViewById(R.id.mDetail_weChat_tv);
		mDetail_email_tv = (TextView)this.findViewById(R.id.mDetail_email_tv);
		mDetail_address_tv = (TextView)this.findViewById(R.id.mDetail_address_tv);
		mDetail_time_tv = (TextView)this.findViewById(R.id.mDetail_time_tv);
		mDetail_back_btn.setOnClickListener(new View.OnClickListener(){@Override
			public void onClick(View view) {
			ExitActivity();
		}});
		// Before a successful load the view still holds its layout text, so a tap retries the
		// request instead of dialling that text.
		mDetail_mobile_tv.setOnClickListener(new View.OnClickListener(){@Override
			public void onClick(View view) {
			if(isSuccess){
				Tools.dial(MainDetailActivity.this, mDetail_mobile_tv.getText().toString());
			}else{
				RequestDetailData();
			}
		}});
		
		/**获取详情数据*/
		RequestDetailData();
		
	}
	
	public void RequestDetailData(){
        // With no network nothing happens: no dialog, no toast, and isSuccess stays false.
        if(Tools.isNetwork(this)){
            dialog = Tools.cereateProgressDialog(MainDetailActivity.this,re.getString(R.string.personal_request_title),1);
            dialog.show();
            RequestParams params = new RequestParams();
            // The token is read from the application context at the moment of the call.
            params.addHeader("token", TormelioApplication.gAppContext.token);
            params.addBodyParameter("id", id);
            HttpUtils httpUtils = new HttpUtils();
            httpUtils.send(HttpRequest.HttpMethod.POST, "https://service.example/app/ancestry/inf.do", params, new RequestCallBack<String>(){
            @Override
            public void onStart() {
            }
			@Override public void onLoading(long total, long current, boolean isUploading) {}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The dialog is cancelled before parsing, so it closes even when parsing throws.
				if(dialog!=null)
					dialog.cancel();
				try{
	    			JSONObject resultJson = new JSONObject(responseInfo.result);
	    			// A missing "flag" key throws JSONException, which ends in the error toast
	    			// below.
	    			String resultCord = resultJson.getString("flag");
	    			if(resultCord.equals("0")){
	    				JSONObject rJson = resultJson.getJSONObject("results");
	    				// A missing key throws partway through, leaving the earlier views filled
	    				// and isSuccess false.
	    				mDetail_sqz_tv.setText(rJson.getString("fromName"));
	    				mDetail_zibei_tv.setText(rJson.getString("ziBei"));
	    				mDetail_th_tv.setText(rJson.getString("tangNum"));
	    				mDetail_bzsm_tv.setText(rJson.getString("shortDesc"));
	    				mDetail_name_tv.setText(rJson.getString("name"));
	    				mDetail_mobile_tv.setText(rJson.getString("mobile"));
	    				mDetail_qq_tv.setText(rJson.getString("qq"));
	    				mDetail_weChat_tv.setText(rJson.getString("weChat"));
	    				mDetail_email_tv.setText(rJson.getString("email"));
	    				mDetail_address_tv.setText(rJson.getString("address"));
	    				// "addTime" is read as epoch milliseconds in a string; for example "1000"
	    				// becomes one second after the epoch, formatted with Tools.sdf.
	    				mDetail_time_tv.setText(Tools.sdf.format(new Date(Long.parseLong(rJson.getString("addTime")))));
	    				// The four parts are joined with no separator; "A", "B", "C", "D" gives
	    				// "ABCD".
	    				mDetail_qcd_tv.setText(rJson.getString("fromProvince")+rJson.getString("fromUrban")+rJson.getString("fromCounty")+rJson.getString("fromWhereDetail"));
	    				mDetail_xzjd_tv.setText(rJson.getString("nowProvince")+rJson.getString("nowUrban")+rJson.getString("nowCounty")+rJson.getString("nowWhereDetail"));
	    				// Set last, so only a fully applied response enables dialling.
	    				isSuccess = true;
	    			}else if(resultCord.equals("100")){
	    				MainActivity.instance.CancelAccount(true);
	    			}else{
					    Tools.showToast(MainDetailActivity.this, re.getString(R.string.request_error_title));
					  }
			    }catch(JSONException e){
			    	e.printStackTrace();
			    	Tools.showToast(MainDetailActivity.this, re.getString(R.string.request_error_title));
	        }
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				// Network failures never change isSuccess, so tapping the mobile view retries.
				if(dialog!=null)
					dialog.cancel();
	    	    Tools.showToast(MainDetailActivity.this, re.getString(R.string.request_error_title));
			}
		});
      }
  }
}
