/*
 * Builds the side drawer: a user header, a grid of menu entries, and links to the about and
 * feedback screens. onCreateView wires the views, then InitLeftMenu fills items with six JSON
 * entries (a name plus a resource id) that MenuAdapter renders, and SetUserInfo fills the header
 * from global login state. Every click goes through StartActivity, which launches the target and
 * applies a slide transition on MainActivity.instance. MainActivity.instance must already exist
 * when the view is created, since resources, the adapter context and every launch use it.
 * ClearUserInfo resets both the header and some of the global login fields.
 */
package com.example.hushiandroid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormelio.common.base.TormelioApplication;
import com.tormelio.common.widgets.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 左侧抽屉菜单
 */
public class LeftFragment extends Fragment implements OnClickListener {
	
	private Resources re = null;
	private GridView leftMenuGv = null;
	private MenuAdapter adapter = null;
	private RelativeLayout left_top_relative = null;
	private LinearLayout left_user_linear = null;
	public AsyncImageView left_head_iv = null;
	private TextView left_name_tv, left_mobile_tv, left_notLogin_tv, left_about_tv, left_fb_tv;
	
	/**
	 * Each entry holds menuName (a string) and menuIcon (a resource id); a grid position equals
	 * the list index, which GridViewClick relies on.
	 */
	private List<JSONObject> items = new ArrayList<JSONObject>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.main_left_fragment, container, false);
		
		// Resources come from MainActivity.instance rather than from this fragment, so that static
		// must be set before this view is created.
		re = MainActivity.instance.getResources();
		
		leftMenuGv = (GridView) view.findViewById(R.id.leftMenuGv);
		left_top_relative = (RelativeLayout) view.findViewById(R.id.left_top_relative);
		left_user_linear = (LinearLayout) view.findViewById(R.id.left_user_linear);
		left_head_iv = (AsyncImageView) view.findViewById(R.id.left_head_iv);
		left_name_tv = (TextView) view.findViewById(R.id.left_name_tv);
		left_mobile_tv = (TextView) view.findViewById(R.id.left_mobile_tv);
		left_notLogin_tv = (TextView) view.findViewById(R.id.left_notLogin_tv);
		left_about_tv = (TextView) view.findViewById(R.id.left_about_tv);
		left_fb_tv = (TextView) view.findViewById(R.id.left_fb_tv);
		
		adapter = new MenuAdapter(MainActivity.instance);
		leftMenuGv.setAdapter(adapter);
		leftMenuGv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				GridViewClick(position);
				
			}
		});
		
		left_top_relative.setOnClickListener(this);
		left_about_tv.setOnClickListener(this);
		left_fb_tv.setOnClickListener(this);
		
		
		// InitLeftMenu must run after the adapter is attached, because it calls
		// notifyDataSetChanged on it; SetUserInfo needs the views found above.
		InitLeftMenu();
		SetUserInfo();
		
		return view;
	}
	
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_top_relative:
			StartActivity(MainActivity.instance, PersonalActivity.class);
			break;
		case R.id.left_about_tv:
			StartActivity(MainActivity.instance, AboutActivity.class);
			break;
		case R.id.left_fb_tv:
			StartActivity(MainActivity.instance, FeedbackActivity.class);
			break;
		}
		
	}
	
	/**
	 * 点击GV触发
	 * @param position
	 */
	public void GridViewClick(int position){
		// Positions follow InitLeftMenu's order; 4 and 5 are blank filler cells with no case, so
		// tapping them does nothing.
		switch (position) {
		case 0:	//人员管理
			StartActivity(MainActivity.instance, PeopleListActivity.class);
			break;
		case 1:	//导图分布
			StartActivity(MainActivity.instance, MapActivity.class);	
			break;
		case 2:	//告警列表
			StartActivity(MainActivity.instance, MsgListActivity.class);
			break;
		case 3:	//系统设置
			StartActivity(MainActivity.instance, SetActivity.class);
			break;
		}
	}
	
	public void StartActivity(Context mContext, Class<?> cls){
		Intent mIntent = new Intent(mContext, cls);
		startActivity(mIntent);
		// The fragment starts the activity, but the transition is overridden on
		// MainActivity.instance, because overridePendingTransition is an Activity method.
		MainActivity.instance.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		
	}
	
	
	/**
	 * 设置个人信息
	 */
	public void SetUserInfo(){
		// When not logged in, the name and mobile views keep their layout state, but the avatar
		// below is still set from imgUrl.
		if(TormelioApplication.gAppContext.isLogin){
			//判断名称是否为空
			if(TormelioApplication.gAppContext.name.trim().length() == 0){
				// A name that is empty or only spaces shows the placeholder instead of blank text.
				left_name_tv.setText("无名氏");
			}else{
				left_name_tv.setText(TormelioApplication.gAppContext.name);
			}
			left_mobile_tv.setText(TormelioApplication.gAppContext.username);
			left_notLogin_tv.setVisibility(View.GONE);
			left_user_linear.setVisibility(View.VISIBLE);
		}
		//开始设置头像
		left_head_iv.picId = R.drawable.default_head;
		left_head_iv.setUrl(TormelioApplication.gAppContext.imgUrl);
	}
	
	/**
	 * 清除个人信息
	 */
	public void ClearUserInfo(){
		//开始设置头像
		left_user_linear.setVisibility(View.GONE);
		left_notLogin_tv.setVisibility(View.VISIBLE);
		left_head_iv.picId = R.drawable.default_head;
		left_head_iv.setUrl("-1");
		
		// Only these global fields are reset here; name, imgUrl and the other profile fields keep
		// their values.
		TormelioApplication.gAppContext.isLogin = false;
		TormelioApplication.gAppContext.token = "";
		TormelioApplication.gAppContext.username = "";
		TormelioApplication.gAppContext.password = "";
		TormelioApplication.gAppContext.nick = "";
	}
	
	/**
	 * 初始化菜单
	 */
	public void InitLeftMenu(){
		try {
			JSONObject json = new JSONObject();
			json.put("menuName", re.getString(R.string.main_left_zrgl_title));
			json.put("menuIcon", R.drawable.menu_zrgl_bg);
			items.add(json);
			json = new JSONObject();
			json.put("menuName", re.getString(R.string.main_left_dtfb_title));
			json.put("menuIcon", R.drawable.menu_dtfb_bg);
			items.add(json);
			json = new JSONObject();
			json.put("menuName", re.getString(R.string.main_left_gglb_title));
			json.put("menuIcon", R.drawable.menu_gglb_bg);
			items.add(json);
			json = new JSONObject();
			json.put("menuName", re.getString(R.string.main_left_xtsz_title));
			json.put("menuIcon", R.drawable.menu_set_bg);
			items.add(json);
			json = new JSONObject();
			// Two blank entries, with a transparent color resource as the icon, pad the grid to
			// six cells.
			json.put("menuName", "");
			json.put("menuIcon", R.color.transparent);
			items.add(json);
			json = new JSONObject();
			json.put("menuName", "");
			json.put("menuIcon", R.color.transparent);
			items.add(json);
			
			// Needed because items is filled after setAdapter; without it the grid would not
			// refresh to show the new entries.
			adapter.notifyDataSetChanged();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Inner class that reads the fragment's items list directly, so the adapter always sees the
	 * same list InitLeftMenu fills.
	 */
	class MenuAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater inflater;
		
		public MenuAdapter(Context context) {
			super();
			this.mContext = context;
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Always null; getView reads items by position directly, so nothing here uses getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused; the icon and text are set again on every call, so a
			// reused cell never shows an old entry.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.main_left_menu_item, null);
			}
			ImageView item_icon_iv = (ImageView) convertView.findViewById(R.id.item_icon_iv);
			TextView item_menuName_tv = (TextView) convertView.findViewById(R.id.item_menuName_tv);
			try {
				// setBackgroundResource accepts both the drawable ids and the transparent color id
				// stored in menuIcon.
				item_icon_iv.setBackgroundResource(items.get(position).getInt("menuIcon"));
				item_menuName_tv.setText(items.get(position).getString("menuName"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
	}

}
