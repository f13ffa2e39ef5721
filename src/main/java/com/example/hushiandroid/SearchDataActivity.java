/*
 * Shows a paged list of ancestry records fetched from the server, filtered by four optional
 * fields, and opens MainDetailActivity for a tapped record. Each fetch goes through
 * RequestDataList, which posts the applied filter values, the session token and nowSize as the
 * offset. SetListViewAdapter then replaces or appends to items according to refreshType. Callers
 * set refreshType before fetching, because the success and failure paths both use it to stop the
 * matching refresh or load-more indicator. Filter values are copied from the text fields only when
 * the query button is pressed, so refreshes and paging reuse the last applied filter.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

/**
 * 族谱搜索
 * 
 */
public class SearchDataActivity extends BaseActivity implements View.OnClickListener
{
	private Resources re = null;
	private CustomProgressDialog dialog = null;
	/**
	 * Backing data for the adapter, one JSONObject per record in server order; cleared only on a
	 * refresh.
	 */
	private List<JSONObject> items = new ArrayList<JSONObject>();
	private searchListAdapter adapter = null;

	private XListView searchList = null;

	private RelativeLayout main_relative = null;
	private LinearLayout search_filter_linear = null;
	private Button search_back_btn, search_filter_btn, search_select_btn;
	private EditText search_zibei_et, search_sqz_et, search_qcd_et, search_xzjd_et;

	/* 字辈，始祖名，出处，现住址 */
	private String zibei = "", sqz = "", qcd = "", xzjd = "";
	/* 刷新类型 */
	private int refreshType = -1;
	/* 当前数量 */
	private int nowSize = 0;
	/**
	 * Scratch object reused by getView for the row being bound.
	 */
	private JSONObject json = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_data);
		re = getResources();
		main_relative = (RelativeLayout) findViewById(R.id.main_relative);
		search_back_btn = (Button) findViewById(R.id.search_back_btn);
		search_filter_btn = (Button) findViewById(R.id.search_filter_btn);
		search_select_btn = (Button) findViewById(R.id.search_select_btn);
		search_filter_linear = (LinearLayout) findViewById(R.id.search_filter_linear);
		search_zibei_et = (EditText) findViewById(R.id.search_zibei_et);
		search_sqz_et = (EditText) findViewById(R.id.search_sqz_et);
		search_qcd_et = (EditText) findViewById(R.id.search_qcd_et);
		search_xzjd_et = (EditText) findViewById(R.id.search_xzjd_et);
		searchList = (XListView) findViewById(R.id.searchList);
		adapter = new searchListAdapter(this);
		searchList.setPullLoadEnable(true);
		searchList.setAdapter(adapter);

		searchList.setXListViewListener(new XListView.IXListViewListener()
		{

			@Override
			public void onRefresh()
			{
				refreshType = 0;
				// Keeps the applied filter and restarts from offset 0 without showing the progress
				// dialog.
				nowSize = 0;
				RequestDataList(false);
			}

			@Override
			public void onLoadMore()
			{
				refreshType = 1;
				// With 20 records loaded, the request asks for records after offset 20.
				nowSize = items.size();
				RequestDataList(false);
			}
		});

		searchList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					Intent mainIntent = new Intent(SearchDataActivity.this, MainDetailActivity.class);
					// Subtracts one from the clicked position, so list position 1 maps to items
					// index 0.
					mainIntent.putExtra("id", items.get(position - 1).getString("id"));
					startActivity(mainIntent);
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
		main_relative.setOnClickListener(this);

		search_back_btn.setOnClickListener(this);
		search_filter_btn.setOnClickListener(this);
		search_filter_linear.setOnClickListener(this);
		search_select_btn.setOnClickListener(this);
		// The first load runs with refreshType -1 and empty filters, so SetListViewAdapter simply
		// appends to the empty list.
		RequestDataList(true);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// 返回
		case R.id.search_back_btn:
			ExitActivity();
			break;
		// 筛选
		case R.id.search_filter_btn:
			if (search_filter_linear.getVisibility() == View.GONE)
			{
				search_filter_linear.setVisibility(View.VISIBLE);
			}
			else
			{
				search_filter_linear.setVisibility(View.GONE);
			}
			break;
		// 筛选查询按钮
		case R.id.search_select_btn:
			// The fields are read only here; typing alone does not change what refresh or
			// load-more send.
			zibei = search_zibei_et.getText().toString();
			sqz = search_sqz_et.getText().toString();
			qcd = search_qcd_et.getText().toString();
			xzjd = search_xzjd_et.getText().toString();
			search_filter_linear.setVisibility(View.GONE);
			refreshType = 0;
			nowSize = 0;
			// Starts over from offset 0 as a refresh, so the old results are replaced, and shows
			// the progress dialog.
			RequestDataList(true);
			break;

		}
	}

	public boolean VerificationData()
	{
		boolean isRight = true;
		// Reports an error only when Tools.isEmpty returns 0 for all four filter fields; one
		// filled field is enough to pass.
		if (Tools.isEmpty(search_zibei_et.getText().toString()) == 0 && Tools.isEmpty(search_sqz_et.getText().toString()) == 0 && Tools.isEmpty(search_qcd_et.getText().toString()) == 0 && Tools.isEmpty(search_xzjd_et.getText().toString()) == 0)
		{
			isRight = false;
			Tools.showToast(SearchDataActivity.this, re.getString(R.string.main_select_filter_null_title));
		}

		return isRight;
	}

	/**
	 * 查询搜索列表
	 */
	public void RequestDataList(boolean isDailog)
	{
		if (!Tools.isNetwork(SearchDataActivity.this))
		{
			// With no network no request is made, but the indicator that started this call still
			// has to be stopped.
			if (refreshType == 0)
			{
				searchList.stopRefresh();
			}
			else if (refreshType == 1)
			{
				searchList.stopLoadMore();
			}
		}
		else
		{
			// Only the initial load and the filter query show the modal dialog; pull gestures rely
			// on the list's own indicator.
			if (isDailog)
			{
				dialog = Tools.cereateProgressDialog(SearchDataActivity.this, re.getString(R.string.main_request_title), 1);
				dialog.show();
			}
			RequestParams params = new RequestParams();
			// Every request carries the app-wide token as a header.
			params.addHeader("token", TormelioApplication.gAppContext.token);
			params.addBodyParameter("ziBei", zibei);
			params.addBodyParameter("fromName", sqz);
			params.addBodyParameter("fromWhere", qcd);
			params.addBodyParameter("nowWhere", xzjd);
			params.addBodyParameter("nowSize", nowSize + "");
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.POST, "https://api.example/app/ancestry/find.do", params, new RequestCallBack<String>()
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
						if (resultCord.equals("0"))
						{
							SetListViewAdapter(mjson.getJSONArray("results"));
						}
						else if (resultCord.equals("100"))
						{
							// Flag "100" hands off to MainActivity's CancelAccount; the list
							// indicators are not stopped on this path.
							MainActivity.instance.CancelAccount(true);
						}
						else
						{
							// Any other flag stops the indicator for the current refreshType and
							// shows a generic error toast.
							if (refreshType == 0)
							{
								searchList.stopRefresh();
							}
							else if (refreshType == 1)
							{
								searchList.stopLoadMore();
							}
							Tools.showToast(SearchDataActivity.this, re.getString(R.string.request_error_title));
						}
					}
					catch (JSONException e)
					{
						// Malformed JSON, or a missing flag or results key, is handled like a
						// server error.
						if (refreshType == 0)
						{
							searchList.stopRefresh();
						}
						else if (refreshType == 1)
						{
							searchList.stopLoadMore();
						}
						Tools.showToast(SearchDataActivity.this, re.getString(R.string.request_error_title));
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
					if (refreshType == 0)
					{
						searchList.stopRefresh();
					}
					else if (refreshType == 1)
					{
						searchList.stopLoadMore();
					}
					Tools.showToast(SearchDataActivity.this, re.getString(R.string.request_error_title));
				}
			});
		}
	}

	public void SetListViewAdapter(JSONArray jsonArray)
	{
		// Stops the indicator before changing items; for a refresh, clears the list so the new
		// page replaces it.
		if (refreshType == 0)
		{
			searchList.stopRefresh();
			items.clear();
		}
		else if (refreshType == 1)
		{
			searchList.stopLoadMore();
		}

		for (int i = 0; i < jsonArray.length(); i++)
		{
			try
			{
				// Appends at the end; an entry that is not an object is skipped and the rest are
				// still added.
				items.add(items.size(), jsonArray.getJSONObject(i));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		adapter.notifyDataSetChanged();
		// After a refresh the list scrolls back to the top; after load-more the scroll position is
		// kept.
		if (refreshType == 0)
		{
			searchList.requestFocusFromTouch();
			searchList.setSelection(0);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent)
	{
		// Back first closes an open filter panel; only a second press leaves the screen. Returns
		// false either way.
		if (KeyEvent.KEYCODE_BACK == keyCode)
		{
			if (search_filter_linear.getVisibility() == View.VISIBLE)
			{
				search_filter_linear.setVisibility(View.GONE);
			}
			else
			{
				ExitActivity();
			}
		}
		return false;
	}

	class searchListAdapter extends BaseAdapter
	{

		private Context mContext;
		private LayoutInflater inflater = null;

		public searchListAdapter(Context c)
		{
			mContext = c;
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			// The row count follows items directly, so notifyDataSetChanged after each change to
			// items keeps the list in step.
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses recycled rows; every field is rewritten below, so stale text from an earlier
			// record does not remain.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.main_list_item, null);
			}
			TextView item_zibei_tv = (TextView) convertView.findViewById(R.id.item_zibei_tv);
			TextView item_sqz_tv = (TextView) convertView.findViewById(R.id.item_sqz_tv);
			TextView item_time_tv = (TextView) convertView.findViewById(R.id.item_time_tv);
			TextView item_address_tv = (TextView) convertView.findViewById(R.id.item_address_tv);
			try
			{
				json = items.get(position);
				item_zibei_tv.setText(re.getString(R.string.main_item_zibei_title) + "      " + json.getString("ziBei"));
				item_sqz_tv.setText(re.getString(R.string.main_item_sqz_title) + "      " + json.getString("fromName"));
				// addTime is a string of epoch milliseconds; "0" would show the epoch start
				// formatted with Tools.sdf.
				item_time_tv.setText(re.getString(R.string.main_item_time_title) + "      " + Tools.sdf.format(new Date(Long.parseLong(json.getString("addTime")))));
				item_address_tv.setText(re.getString(R.string.main_item_xzjd_title) + "      " + json.getString("nowWhere"));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return convertView;
		}

	}
}
