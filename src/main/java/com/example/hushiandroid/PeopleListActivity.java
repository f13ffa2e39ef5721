/*
 * Shows a paged, pull-to-refresh list of people records fetched as JSON from a server, and opens
 * PeopleAddActivity either for a tapped record or for a new one. The pull-down and load-more
 * gestures set refreshType and nowSize, then call RequestDataList, which POSTs nowSize with the
 * session token. A successful reply passes its results array to SetListViewAdapter, which replaces
 * or extends items and notifies the adapter. refreshType must be set before each request, because
 * the callbacks read it later to pick which XListView spinner to stop and whether to clear the
 * list.
 */
package com.example.hushiandroid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.tormelio.common.base.BaseActivity;
import com.tormelio.common.base.TormelioApplication;
import com.tormelio.common.util.Tools;
import com.tormelio.common.view.CustomProgressDialog;
import com.tormelio.common.view.XListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeopleListActivity extends BaseActivity implements View.OnClickListener {
	private Resources re = null;
	private CustomProgressDialog dialog = null;
	private List<JSONObject> items = new ArrayList<JSONObject>();
	private Button people_back_btn = null; 
	private Button people_add_btn = null; 
	private XListView peopleList = null;
	private PeopleListAdapter adapter = null;
	private JSONObject json = null;
	/**
	 * 0 means reload from the top and 1 means append the next page. The initial -1 matches
	 * neither, so the first load from onCreate neither clears items nor stops a spinner; it only
	 * appends.
	 */
	private int refreshType = -1;
	/**
	 * Offset sent to the server as the nowSize body parameter: 0 for a reload, or the number of
	 * rows already held for paging.
	 */
	private int nowSize = 0;
	/**
	 * Static handle to the live screen. It is set at the end of onCreate and cleared in onDestroy
	 * only while it still points to this activity.
	 */
	public static PeopleListActivity instance = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.people_list);
		re = this.getResources();
		people_back_btn = (Button)findViewById(R.id.people_back_btn);
		people_add_btn = (Button)findViewById(R.id.people_add_btn);
		peopleList = (XListView)findViewById(R.id.peopleList);
		adapter = new PeopleListAdapter(this);
		// Shows the load-more footer, so reaching the bottom triggers onLoadMore.
		peopleList.setPullLoadEnable(true);
		peopleList.setAdapter(adapter);          
		peopleList.setXListViewListener(new XListView.IXListViewListener() {  
            @Override  
            public void onRefresh() {  
                // Only the offset is reset here; items is cleared once the reply arrives in
                // SetListViewAdapter, so the old rows stay visible while the request runs.
                refreshType = 0;
            	nowSize = 0;
            	RequestDataList(false);
            }  
            @Override  
            public void onLoadMore() {  
            	refreshType = 1;
            	// The offset is the number of rows already loaded; for example, with 20 rows the
            	// request sends nowSize 20.
            	nowSize = items.size();
            	RequestDataList(false);
            }  
        });
		peopleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				try {
					Intent intent = new Intent(PeopleListActivity.this, PeopleAddActivity.class);
					// position 0 is the list header
					intent.putExtra("id", items.get(position-1).getString("id"));
					startActivity(intent);
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		people_back_btn.setOnClickListener(this);
		people_add_btn.setOnClickListener(this);
		// The first load shows a progress dialog, while gestures and refreshData load without one.
		RequestDataList(true);
		instance = this;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.people_back_btn:
			ExitActivity();
			break;
		case R.id.people_add_btn:
			// No "id" extra is added here, unlike the item-click path, so PeopleAddActivity opens
			// without a record id.
			Intent intent = new Intent(PeopleListActivity.this, PeopleAddActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			break;
		}
	}
	
	class PeopleListAdapter extends BaseAdapter {  
        
        private Context mContext;
        
        private LayoutInflater inflater;
         
        public PeopleListAdapter(Context context) {  
            mContext = context;  
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        } 
         
        
        @Override  
        public int getCount() {  
            // The row count reads the shared items list directly, so every change to items must be
            // followed by notifyDataSetChanged, as SetListViewAdapter does.
            return items.size();            
              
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
            // Rows are inflated only when the list has no recycled view to reuse; reused rows have
            // all four texts overwritten below.
            if(convertView==null){  
            	convertView = inflater.inflate(R.layout.main_list_item, null);
            }
            TextView item_zibei_tv = (TextView)convertView.findViewById(R.id.item_zibei_tv);  
			TextView item_sqz_tv = (TextView)convertView.findViewById(R.id.item_sqz_tv); 
			TextView item_time_tv = (TextView)convertView.findViewById(R.id.item_time_tv); 
			TextView item_address_tv = (TextView)convertView.findViewById(R.id.item_address_tv); 
			try {
				json = items.get(position);
				item_zibei_tv.setText(re.getString(R.string.main_item_zibei_title) + "      " + json.getString("ziBei"));
				item_sqz_tv.setText(re.getString(R.string.main_item_sqz_title) + "      " +json.getString("fromName"));
				// addTime holds epoch milliseconds as a string; it is parsed to a long and
				// formatted with Tools.sdf.
				item_time_tv.setText(re.getString(R.string.main_item_time_title) + "      " +Tools.sdf.format(
						new Date(Long.parseLong(json.getString("addTime")))));
				item_address_tv.setText(re.getString(R.string.main_item_xzjd_title) + "      " +json.getString("nowWhere"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
            return convertView;  
        }  
          
    }
	
	/**
	 * Same reset as a pull-down refresh, but callable from code, and it shows no dialog.
	 */
	public void refreshData() {
		refreshType = 0;
    	nowSize = 0;
    	RequestDataList(false);
	}
	
	public void RequestDataList(boolean isDailog){
		// With no network nothing is sent; the active spinner is stopped so the list does not stay
		// in its loading state. The dialog flag is ignored on this path.
		if(!Tools.isNetwork(this)){
			if(refreshType == 0){
				peopleList.stopRefresh();
    		}else if(refreshType == 1){
    			peopleList.stopLoadMore();
    		}
		}else{
			if(isDailog){
				dialog = Tools.cereateProgressDialog(this, re.getString(R.string.main_request_title), 1);
				dialog.show();
			}
			RequestParams params = new RequestParams();
	        // The session token is read from the application context when each request is built.
	        params.addHeader("token", TormelioApplication.gAppContext.token);
	        params.addBodyParameter("nowSize", nowSize + "");
	        HttpUtils http = new HttpUtils();
	        http.send(HttpRequest.HttpMethod.POST, 
	        		"https://family-tree.example/app/ancestry/list.do", 
	                params,
	                new RequestCallBack<String>() {

	                    @Override
	                    public void onStart() {

	                    }

	                    @Override
	                    public void onLoading(long total, long current, boolean isUploading) {
	                    }

	                    @Override
	                    public void onSuccess(ResponseInfo<String> responseInfo) {
	                		// The dialog exists only if some request asked for one. It is
	                		// cancelled on both success and failure.
	                		if(dialog != null){
	                			dialog.cancel();
	                		}
	                		try {
	                			JSONObject resultJson = new JSONObject(responseInfo.result);
	                			// A flag of "0" carries a results array. A flag of "100" is passed
	                			// to MainActivity.instance.CancelAccount(true) without stopping
	                			// the spinner. Any other flag stops the spinner and shows the
	                			// error toast.
	                			String resultCord = resultJson.getString("flag");
	                			if(resultCord.equals("0")){
	                				SetListViewAdapter(resultJson.getJSONArray("results"));
    			    			}else if(resultCord.equals("100")){
    			    				MainActivity.instance.CancelAccount(true);
    			    			}else{
    			    				if(refreshType == 0){
    			    					peopleList.stopRefresh();
    			    		    		}else if(refreshType == 1){
    			    		    			peopleList.stopLoadMore();
    			    		    		}
    			    				Tools.showToast(PeopleListActivity.this, re.getString(R.string.request_error_title));  
    			    			}
	                		} catch (JSONException e) {
	                			// A body that is not JSON, or that lacks flag or results, is
	                			// handled like a server error.
	                			if(refreshType == 0){
	                				peopleList.stopRefresh();
	                			}else if(refreshType == 1){
	                				peopleList.stopLoadMore();
	                			}
	                			Tools.showToast(PeopleListActivity.this, re.getString(R.string.request_error_title));
	                			e.printStackTrace();
	                		}
	                    }

	                    @Override
	                    public void onFailure(HttpException error, String msg) {
	                    	if(dialog != null){
	                			dialog.cancel();
	                		}
	                    	if(refreshType == 0){
	                			peopleList.stopRefresh();
	                    	}else if(refreshType == 1){
	                			peopleList.stopLoadMore();
	                		}
	                		Tools.showToast(PeopleListActivity.this, re.getString(R.string.request_error_title)); 
	                    }
	            });
		}
	}
	
	@Override
	public void onDestroy(){
		// Clears the static handle only if no newer instance has replaced it.
		if(instance == this)
			instance = null;
		super.onDestroy();
	}
	
	public void SetListViewAdapter(JSONArray jsonArray){
		// On a reload the old rows are dropped before the new page is added; on load-more the new
		// rows go after the existing ones.
		if(refreshType == 0){
			peopleList.stopRefresh();
    		items.clear();
    	}else if(refreshType == 1){
			peopleList.stopLoadMore();
    	}
		for(int i = 0 ; i < jsonArray.length(); i++){
			try {
				// Inserting at index items.size() appends. An element that fails to parse is
				// skipped and the rest are still added.
				items.add(items.size(), jsonArray.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		adapter.notifyDataSetChanged();
		if(refreshType == 0){
			// After a reload the list scrolls back to its first row.
			peopleList.requestFocusFromTouch();
    		peopleList.setSelection(0);
    	}
	}
}
