/*
 * Application object reached through the static gAppContext once onCreate has run. It holds the
 * current user's fields, a list of open activities and the database helper, and exit finishes
 * every tracked activity and clears the list.
 */
package com.tormelio.common.base;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用程序:当前用户信息,打开的界面,本地数据库
 */
public class TormelioApplication extends Application {

	public static TormelioApplication gAppContext = null;

	/**
	 * Every field starts as an empty string, so screens can read them without null checks.
	 */
	public String token = "", username = "", password = "", imgUrl = "", nick = "", name = "",
			address = "", qq = "", weChat = "", email = "", tokenTime = "";
	public boolean isLogin = false;

	private List<Activity> activityList = new ArrayList<Activity>();
	private DBHelper mDBHelper = null;

	@Override
	public void onCreate() {
		super.onCreate();
		gAppContext = this;
		mDBHelper = new DBHelper(this);
	}

	// 记录打开的界面
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	// 界面销毁后不再记录
	public void removeActivity(Activity activity) {
		activityList.remove(activity);
	}

	// 关闭所有界面
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}

	public DBHelper getmDBHelper() {
		return mDBHelper;
	}
}
