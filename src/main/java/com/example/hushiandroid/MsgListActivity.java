/*
 * Shows three server-backed message lists (feedback 0, notices 1, news 2) on one screen, with
 * radio buttons choosing which XListView is visible. Each type index keys parallel arrays: the
 * list view, its JSON rows in items, its adapter, its pending refresh mode and whether it has
 * loaded once. ShowList triggers the first load, and pull-to-refresh and load-more set refreshType
 * before calling RequestDataList. The request callback either applies the rows through
 * SetListViewAdapter or calls stopList to end the list's spinner. refreshList marks a row read by
 * the same row index that is passed to the detail screen.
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
import android.widget.CompoundButton;
import android.widget.RadioButton;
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
 * 消息列表:新闻(2),我的反馈(0),系统公告(1)
 */
public class MsgListActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Set at the end of onCreate and cleared in onDestroy only when it still refers to this
	 * activity, so destroying an older instance does not wipe a newer one.
	 */
	public static MsgListActivity instance = null;
	private Resources re = null;
	private CustomProgressDialog dialog = null;
	private Button msg_back_btn = null;
	private RadioButton msg_new_rb, msg_fb_rb, msg_sys_rb;
	/* 以类型为下标:0 反馈,1 公告,2 新闻 */
	private XListView[] lists = new XListView[3];
	/**
	 * One row list per type, created in onCreate. Each adapter keeps a reference to its inner
	 * list, so rows are changed in place with clear and add and the list is never replaced.
	 */
	private List<List<JSONObject>> items = new ArrayList<List<JSONObject>>();
	private MsgListAdapter[] adapters = new MsgListAdapter[3];
	/**
	 * Per type: 0 means the next response replaces the rows (refresh) and 1 means it is appended
	 * (load more). The value is -1 until a request is made, and stopList then does nothing.
	 */
	private int[] refreshType = { -1, -1, -1 };
	/**
	 * Becomes true after the first successful response for that type, so ShowList auto-loads each
	 * tab only once.
	 */
	private boolean[] isLoaded = new boolean[3];
	/**
	 * Indexed by type like lists; gives the progress dialog title.
	 */
	private final int[] requestTitles = { R.string.msg_request_fb_title, R.string.msg_request_sys_title, R.string.msg_request_new_title };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_list);
		re = getResources();
		msg_back_btn = (Button) findViewById(R.id.msg_back_btn);
		msg_new_rb = (RadioButton) findViewById(R.id.msg_new_rb);
		msg_fb_rb = (RadioButton) findViewById(R.id.msg_fb_rb);
		msg_sys_rb = (RadioButton) findViewById(R.id.msg_sys_rb);
		lists[0] = (XListView) findViewById(R.id.msgList);
		lists[1] = (XListView) findViewById(R.id.sysList);
		lists[2] = (XListView) findViewById(R.id.newsList);
		// The listeners capture type through a final copy of i, so each list's callbacks act only
		// on their own slots.
		for (int i = 0; i < 3; i++) {
			final int type = i;
			items.add(new ArrayList<JSONObject>());
			adapters[i] = new MsgListAdapter(this, items.get(i));
			lists[i].setPullLoadEnable(true);
			lists[i].setAdapter(adapters[i]);
			lists[i].setXListViewListener(new XListView.IXListViewListener() {
				@Override
				public void onRefresh() {
					refreshType[type] = 0;
					RequestDataList(type, false);
				}

				@Override
				public void onLoadMore() {
					// Load more sends the current row count as nowSize, so the server returns the
					// following rows, which are appended.
					refreshType[type] = 1;
					RequestDataList(type, false);
				}
			});
			lists[i].setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// If the row lacks a key, JSONException is thrown and the tap does nothing;
					// e.g. tapping position 3 opens the row at index 2.
					try {
						// position 0 为列表头
						JSONObject json = items.get(type).get(position - 1);
						Intent intent = new Intent(MsgListActivity.this, MsgDetailActivity.class);
						intent.putExtra("type", type);
						if (type == 2) {
							intent.putExtra("newsUrl", json.getString("newsUrl"));
						} else {
							intent.putExtra("id", json.getString("id"));
							// The row index goes along so refreshList can mark this same row read;
							// news rows carry only their URL.
							intent.putExtra("position", position - 1);
						}
						startActivity(intent);
						overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
		msg_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExitActivity();
			}
		});
		msg_new_rb.setOnCheckedChangeListener(this);
		msg_fb_rb.setOnCheckedChangeListener(this);
		msg_sys_rb.setOnCheckedChangeListener(this);
		instance = this;
		// News (type 2) is the default tab and loads right away.
		ShowList(2);
	}

	@Override
	public void onCheckedChanged(CompoundButton cb, boolean isCheck) {
		if (isCheck) {
			// Only the newly checked button acts; the one being unchecked also fires, with isCheck
			// false, and is ignored. fb maps to 0, sys to 1 and anything else to 2.
			ShowList(cb == msg_fb_rb ? 0 : cb == msg_sys_rb ? 1 : 2);
		}
	}

	// 显示该类型的列表,第一次显示时加载
	public void ShowList(int type) {
		for (int i = 0; i < 3; i++) {
			lists[i].setVisibility(i == type ? View.VISIBLE : View.GONE);
		}
		// The first showing uses refresh mode and a progress dialog; later refreshes come from the
		// list itself without a dialog.
		if (!isLoaded[type]) {
			refreshType[type] = 0;
			RequestDataList(type, true);
		}
	}

	// 详情打开后显示为已读
	public void refreshList(int type, int position) {
		try {
			// Setting status to "1" makes getView show the row as read; position is a row index
			// with the header already subtracted.
			items.get(type).get(position).put("status", "1");
			adapters[type].notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void RequestDataList(final int type, boolean isDialog) {
		// When offline, isNetwork shows a toast, and the pending pull indicator is stopped so it
		// does not keep spinning.
		if (!Tools.isNetwork(this)) {
			stopList(type);
			return;
		}
		if (isDialog) {
			// All types share one dialog field; the callbacks cancel whatever dialog is stored
			// there.
			dialog = Tools.cereateProgressDialog(this, re.getString(requestTitles[type]), 1);
			dialog.show();
		}
		RequestParams params = new RequestParams();
		params.addHeader("token", TormelioApplication.gAppContext.token);
		params.addQueryStringParameter("type", type + "");
		// Example: a refresh sends nowSize=0, and loading more after 20 rows sends nowSize=20.
		params.addQueryStringParameter("nowSize", (refreshType[type] == 1 ? items.get(type).size() : 0) + "");
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, "https://app-server.example/app/message/list.do", params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (dialog != null) {
					dialog.cancel();
				}
				try {
					JSONObject resultJson = new JSONObject(responseInfo.result);
					// flag "0" is success with rows under results, and "100" goes to
					// MainActivity's CancelAccount. Any other value ends the spinner and shows a
					// generic error.
					String resultCord = resultJson.getString("flag");
					if (resultCord.equals("0")) {
						SetListViewAdapter(type, resultJson.getJSONArray("results"));
					} else if (resultCord.equals("100")) {
						MainActivity.instance.CancelAccount(true);
					} else {
						stopList(type);
						Tools.showToast(MsgListActivity.this, re.getString(R.string.request_error_title));
					}
				} catch (JSONException e) {
					// Malformed or incomplete JSON is handled like a server error.
					stopList(type);
					Tools.showToast(MsgListActivity.this, re.getString(R.string.request_error_title));
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (dialog != null) {
					dialog.cancel();
				}
				stopList(type);
				Tools.showToast(MsgListActivity.this, re.getString(R.string.request_error_title));
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Ends whichever pull operation refreshType says is running.
	 */
	private void stopList(int type) {
		if (refreshType[type] == 0) {
			lists[type].stopRefresh();
		} else if (refreshType[type] == 1) {
			lists[type].stopLoadMore();
		}
	}

	/**
	 * Applies a page of rows: refresh (0) replaces the list and load more (1) appends. An empty
	 * array after a refresh leaves the list empty but still marks the type loaded.
	 */
	public void SetListViewAdapter(int type, JSONArray jsonArray) throws JSONException {
		stopList(type);
		if (refreshType[type] == 0) {
			items.get(type).clear();
		}
		for (int i = 0; i < jsonArray.length(); i++) {
			items.get(type).add(jsonArray.getJSONObject(i));
		}
		isLoaded[type] = true;
		adapters[type].notifyDataSetChanged();
	}

	/**
	 * Reads the shared list at draw time, so calling notifyDataSetChanged after changing that list
	 * is enough to update the rows.
	 */
	class MsgListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<JSONObject> list;

		public MsgListAdapter(Context context, List<JSONObject> list) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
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
			// A recycled row view is reused, and each call rewrites all three texts.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.msg_list_item, null);
			}
			TextView item_title_tv = (TextView) convertView.findViewById(R.id.item_title_tv);
			TextView item_time_tv = (TextView) convertView.findViewById(R.id.item_time_tv);
			TextView item_status_tv = (TextView) convertView.findViewById(R.id.item_status_tv);
			try {
				JSONObject json = list.get(position);
				item_title_tv.setText(json.getString("title"));
				// addTime holds epoch milliseconds as a string and is shown in the yyyy-MM-dd
				// HH:mm pattern of Tools.sdf.
				item_time_tv.setText(Tools.sdf.format(new Date(Long.parseLong(json.getString("addTime")))));
				// status "0" shows as unread; any other value shows as read.
				item_status_tv.setText(json.getString("status").equals("0") ? "未读" : "已读");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
}
