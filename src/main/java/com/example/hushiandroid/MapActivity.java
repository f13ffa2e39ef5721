/*
 * Fetches a list of locations with counts and shows it either as markers on a map or as rows in a
 * list, with two radio buttons switching between the views. RequestData sends sType as "type" and
 * province as query parameters, along with the token header. When "flag" is "0" it replaces
 * jsonArray, which both ListAdapter and drawMarker read. The filter button shows or hides a panel
 * whose two buttons open SelectActivity for a result that sets sType or province. The select
 * button hides the panel and requests again with those values. isSuccess makes checking either
 * radio button retry until the first load succeeds.
 */
package com.example.hushiandroid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地图
 * */
public class MapActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private Resources re = null;
	private CustomProgressDialog dialog = null;
	private ListView mapList = null;//列表
	private MapView mapView = null;
	private BaiduMap mainMap = null;
	/**
	 * Fields left without an initializer start as null anyway.
	 */
	private Button map_back_btn,map_filter_btn,map_select_btn,map_qcd_btn,map_xzjd_btn = null;
	private RadioButton map_map_rb,map_list_rb = null;
	private LinearLayout map_filter_linear = null;
	/**
	 * Starts empty so the list shows no rows before the first response. A success replaces it
	 * whole rather than appending.
	 */
	private JSONArray jsonArray = new JSONArray();//数据
	private ListAdapter adapter = null;
	/**
	 * Scratch object that getView overwrites for each row.
	 */
	private JSONObject json = null;
	/**
	 * True after the first successful load and never reset, so later radio toggles no longer
	 * refetch.
	 */
	private boolean isSuccess = false;
	/**
	 * Besides being sent to the server, "-1" makes drawMarker use the wider zoom level 5.
	 */
	private String province = "-1";
	/**
	 * Either 0 or 1, set from a type 0 selection result and sent as "type".
	 */
	private int sType = 0;
	/**
	 * Created once and shared by every marker. It is recycled in onDestroy, after the map view is
	 * destroyed.
	 */
	private BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(R.drawable.map_find_icon);
	private MarkerOptions sOptions = null;
	private Marker sMarker = null;
	/**
	 * After drawMarker's loop this holds the last point parsed, which becomes the camera target.
	 */
	private LatLng sLatLng = null;
	private JSONObject drawJson = null;
	/**
	 * Request code that marks results coming back from SelectActivity.
	 */
	private final int SELECT_CODE = 101;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_list);
		re = this.getResources();
		map_back_btn = (Button)this.findViewById(R.id.map_back_btn);
		map_filter_btn = (Button)this.findViewById(R.id.map_filter_btn);
		map_select_btn = (Button)this.findViewById(R.id.map_select_btn);
		map_qcd_btn = (Button)this.findViewById(R.id.map_qcd_btn);
		map_xzjd_btn = (Button)this.findViewById(R.id.map_xzjd_btn);
		map_map_rb = (RadioButton)this.findViewById(R.id.map_map_rb);
		map_list_rb = (RadioButton)this.findViewById(R.id.map_list_rb);
		map_filter_linear = (LinearLayout)this.findViewById(R.id.map_filter_linear);
		mapList = (ListView)this.findViewById(R.id.mapList);
		mapView = (MapView) this.findViewById(R.id.mapView);
		mainMap = mapView.getMap();
		adapter = new ListAdapter(this);
		mapList.setAdapter(adapter);
		mainMap.setBuildingsEnabled(true);
		// Starts at zoom 5, the same level drawMarker uses for the whole country.
		mainMap.setMapStatus(MapStatusUpdateFactory.zoomTo(5));
		mapView.showZoomControls(false);
		mapView.showScaleControl(false);
		map_back_btn.setOnClickListener(this);
		map_filter_btn.setOnClickListener(this);
		map_select_btn.setOnClickListener(this);
		map_qcd_btn.setOnClickListener(this);
		map_xzjd_btn.setOnClickListener(this);
		map_filter_linear.setOnClickListener(this);
		map_map_rb.setOnCheckedChangeListener(this);
		map_list_rb.setOnCheckedChangeListener(this);
		/**请求分布数据*/
		RequestData();
	}

	@Override
	public void onCheckedChanged(CompoundButton cb, boolean isCheck) {
		// Only the button becoming checked gets isCheck true, so one toggle triggers at most one
		// retry.
		if(!isSuccess && isCheck){
			/**尚未成功获取数据时重新请求*/
		    RequestData();
		}
		switch (cb.getId()) {
		case R.id.map_map_rb:
			// Visibility changes only on the checked event. The uncheck event for the other button
			// does nothing.
			if(isCheck){
				mapView.setVisibility(View.VISIBLE);
				mapList.setVisibility(View.GONE);
			}
			break;
		case R.id.map_list_rb:
			if(isCheck){
				mapView.setVisibility(View.GONE);
				mapList.setVisibility(View.VISIBLE);
			}
			break;
		}
	}
	
	@Override
	public void onClick(View view) {
		Intent intent = null;
		switch (view.getId()) {
		case R.id.map_back_btn:
			ExitActivity();
			break;
		case R.id.map_filter_btn:
			// Each press flips the filter panel between shown and gone.
			if(map_filter_linear.getVisibility()==View.VISIBLE){
				map_filter_linear.setVisibility(View.GONE);
			}else{
				map_filter_linear.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.map_select_btn:
			map_filter_linear.setVisibility(View.GONE);
			// Uses whatever sType and province the latest selection results left behind.
			RequestData();
			break;
		case R.id.map_qcd_btn:
			// The "type" extra tells SelectActivity which button asked: 0 here, and 1 for the
			// other button.
			intent = new Intent(MainActivity.instance,SelectActivity.class);
			intent.putExtra("type",0);
			startActivityForResult(intent, SELECT_CODE);
			overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
			break;
		case R.id.map_xzjd_btn:
			intent = new Intent(MainActivity.instance,SelectActivity.class);
			intent.putExtra("type",1);
			startActivityForResult(intent, SELECT_CODE);
			overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled selection is ignored and leaves the current filter unchanged.
		if(resultCode==RESULT_OK){
			switch (requestCode) {
			case SELECT_CODE:
				// Defaults to -1 when the result lacks "type", and any value other than 0 takes
				// the second branch.
				int type = data.getIntExtra("type", -1);
				String name = data.getStringExtra("name");
				// A selection only changes the filter values. No request is sent until the select
				// button is pressed.
				if(type == 0){
					map_qcd_btn.setText(name);
					// Picking the label that equals map_scale_qcd_title gives sType 0, and any
					// other name gives 1.
					if(name.equals(re.getString(R.string.map_scale_qcd_title))){
						sType = 0;
					}else{
						sType = 1;
					}
				}else{
					map_xzjd_btn.setText(name);
					// Picking the label that equals map_scale_range_title resets province to "-1".
					// Any other name is sent as the province itself.
					if(name.equals(re.getString(R.string.map_scale_range_title))){
						province = "-1";
					}else{
						province = name;
					}
				}
				break;
			}
		}
	}
	
	public void RequestData(){
        if(Tools.isNetwork(this)){
            // Each call shows a new dialog, and both callbacks cancel it.
            dialog = Tools.cereateProgressDialog(MapActivity.this,re.getString(R.string.main_request_title),1);
            dialog.show();
            RequestParams params = new RequestParams();
        	params.addHeader("token", TormelioApplication.gAppContext.token);
        	params.addQueryStringParameter("type",sType+"");
        	/**-1 代表全国，否则为所选省份名称*/
        	params.addQueryStringParameter("province", province);
            HttpUtils httpUtils = new HttpUtils();
            httpUtils.send(HttpRequest.HttpMethod.POST, "https://service.example/app/ancestry/distribute.do", params, new RequestCallBack<String>(){
            @Override
            public void onStart() {
            }
			@Override public void onLoading(long total, long current, boolean isUploading) {}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(dialog!=null)
					dialog.cancel();
				try{
	    			JSONObject resultJson = new JSONObject(responseInfo.result);
	    			String resultCord = resultJson.getString("flag");
	    			if(resultCord.equals("0")){
	    				// The array is replaced before the adapter and map redraw, because both
	    				// read it. isSuccess is set only after those steps succeed.
	    				jsonArray = resultJson.getJSONArray("results");
	    				adapter.notifyDataSetChanged();
	    				drawMarker();
	    				isSuccess = true;
	    			}else if(resultCord.equals("100")){
	    				MainActivity.instance.CancelAccount(true);
	    			}else{
					    Tools.showToast(MapActivity.this, re.getString(R.string.request_error_title));
					  }
			    }catch(JSONException e){
			    	e.printStackTrace();
			    	Tools.showToast(MapActivity.this, re.getString(R.string.request_error_title));
	        }
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				if(dialog!=null)
					dialog.cancel();
	    	    Tools.showToast(MapActivity.this, re.getString(R.string.request_error_title));
			}
		});
      }
  }
	
	public void drawMarker(){
		// Removes the previous response's markers so that each load shows only its own points.
		mainMap.clear();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				sOptions = new MarkerOptions();
				drawJson = jsonArray.getJSONObject(i);
				// "lat" and "lng" arrive as strings. An entry that fails to parse is logged and
				// skipped, and the loop continues.
				sLatLng = new LatLng(Double.parseDouble(drawJson.getString("lat")),Double.parseDouble(drawJson.getString("lng")));
				sOptions.icon(bd);
				sOptions.position(sLatLng).zIndex(10).draggable(false);
				sMarker = (Marker) (mainMap.addOverlay(sOptions));
				sMarker.setDraggable(false);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// For example, with province "-1" the camera centres on the last parsed point at zoom 5.
		// With a named province it zooms to 8.
		if(jsonArray.length()>0){
			/**移动到最后绘制的点*/
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(sLatLng, 8f);
			if(province.equals("-1")){
				/**全国范围时使用较小的缩放等级*/
				u = MapStatusUpdateFactory.newLatLngZoom(sLatLng, 5f);
			}
			mainMap.animateMapStatus(u);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		// The first Back press hides an open filter panel, and the next press leaves the activity.
		// The method returns false in every case.
		if(KeyEvent.KEYCODE_BACK == keyCode){//返回按钮
			if(map_filter_linear.getVisibility()==View.VISIBLE){
					map_filter_linear.setVisibility(View.GONE);
			}else{
				ExitActivity();
			}
		}
	    return false;
	}
	
	@Override
	public void onDestroy() {
		// Destroys the map view before the superclass teardown; the shared icon is released
		// afterwards.
		mapView.onDestroy();
		super.onDestroy();
		bd.recycle();
	}
	
	/**
	 * Reads the outer jsonArray directly, so the row count changes whenever that field is replaced
	 * and notifyDataSetChanged runs. getItem always returns null.
	 */
	class ListAdapter extends BaseAdapter{
		private Context mContext = null;
		private LayoutInflater inflater = null;
		public ListAdapter(Context mContext){
			this.mContext = mContext;
			inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return jsonArray.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			// A recycled row is reused, but its two text views are looked up again on every call.
			if(convertView != null){
				v = convertView;
			}else{
				v = inflater.inflate(R.layout.map_list_item, null);
			}
			TextView map_name_tv = (TextView)v.findViewById(R.id.map_name_tv);
			TextView map_count_tv = (TextView)v.findViewById(R.id.map_count_tv);
			try {
				// On a JSON error the row keeps any text left over from a recycled view.
				json = jsonArray.getJSONObject(position);
				map_name_tv.setText(json.getString("name"));
				map_count_tv.setText(json.getString("count"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return v;
		}
	}
}
