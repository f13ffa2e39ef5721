/*
 * Main screen with a sliding left menu (LeftFragment) that shows platform statistics fetched from
 * the index endpoint using the stored token. Each onResume runs an update check while isUpdate is
 * true and then reloads the data. A "100" flag from the server, or a failed re-login in
 * RequestLogin, goes through CancelAccount, which clears the session, resets the login rows in
 * user_info and returns to LoginActivity. The activity stores itself in the static instance field
 * and registers with the application's activity list. RequestLogin logs in again with the
 * credentials held in memory and writes the new token and profile to both the database and the
 * menu.
 */
package com.example.hushiandroid;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormelio.common.base.TormelioApplication;
import com.tormelio.common.util.Tools;
import com.tormelio.common.view.CustomProgressDialog;
import com.tormelio.fragment.BaseSlidingFragmentActivity;
import com.tormelio.fragment.SlidingMenu;
import com.tormelio.update.UpdateManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/******************************
 * 主界面
 * 
 * **********************************************************************/
public class MainActivity extends BaseSlidingFragmentActivity implements View.OnClickListener {
	
	/**
	 * Set in onCreate; RequestLogin's success callback reaches the menu through this field rather
	 * than through the enclosing activity.
	 */
	public static MainActivity instance = null;  // 界面实例
	private Button main_menu_btn, main_filter_btn;
	private TextView main_count_tv, main_add_tv, main_users_tv, main_index_tv, main_my_tv;
	private Resources re = null;
	private CustomProgressDialog dialog = null; // 加载对话框
	/**
	 * Created in InitSlidingMenu, so it is non-null before CancelAccount or RequestLogin can use
	 * it.
	 */
	public LeftFragment mFrag = null;       // 左侧菜单
	private LinearLayout main_relative = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The sliding menu and its fragment are set up before the main layout is inflated.
		InitSlidingMenu();
		setContentView(R.layout.activity_main);
		re = getResources();
		updateManager = new UpdateManager(this);
		main_relative = (LinearLayout) findViewById(R.id.main_relative);
		main_menu_btn = (Button) findViewById(R.id.main_menu_btn); // 菜單
		main_filter_btn = (Button) findViewById(R.id.main_filter_btn); // 筛选
		main_count_tv = (TextView) findViewById(R.id.main_count_tv); // 总数
		main_add_tv = (TextView) findViewById(R.id.main_add_tv); // 新增
		main_users_tv = (TextView) findViewById(R.id.main_users_tv); // 会员人数
		main_index_tv = (TextView) findViewById(R.id.main_index_tv); // 位于用户
		main_my_tv = (TextView) findViewById(R.id.main_my_tv); // 个人数据
		
		main_relative.setOnClickListener(this);
		main_menu_btn.setOnClickListener(this);
		main_filter_btn.setOnClickListener(this);
		
		instance = this;
		TormelioApplication.gAppContext.addActivity(instance);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.main_menu_btn: // 菜单
			mSlidingMenu.showMenu();
			break;
		case R.id.main_filter_btn: // 筛选
			Intent intent = new Intent(this, SearchDataActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			break;
		default:
			break;
		}
	}
	
	private SlidingMenu mSlidingMenu = null; // 左侧弹窗
	/**
	 * Sizes are fractions of the screen width with integer division; on a 1080-pixel-wide screen
	 * the shadow is 1080/35 = 30 px and the behind offset is 1080/7 = 154 px.
	 */
	private void InitSlidingMenu() {
		DisplayMetrics dm = new DisplayMetrics();// 新建了一个DisplayMetrics对象
		this.getWindowManager().getDefaultDisplay().getMetrics(dm); // 初始化这个dm
		int mScreenWidth = dm.widthPixels;
		
		setBehindContentView(R.layout.main_left_layout);
		FragmentTransaction mFragementTransaction = getSupportFragmentManager()
				.beginTransaction();
		mFrag = new LeftFragment();
		// The fragment is placed in the container from main_left_layout, which
		// setBehindContentView has just inflated.
		mFragementTransaction.replace(R.id.main_left_fragment, mFrag);
		mFragementTransaction.commit();

		// customize the SlidingMenu
		mSlidingMenu = getSlidingMenu();
		mSlidingMenu.setMode(0); // 设置侧边栏模式

		mSlidingMenu.setShadowWidth(mScreenWidth / 35);// 设置阴影图片的宽度

		mSlidingMenu.setBehindOffset(mScreenWidth / 7);// SlidingMenu划出时距离滑动一边的距离
														// 越大主内容区显示的越多

		mSlidingMenu.setFadeDegree(0.3f); // 设置淡入淡出的比例

		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);// 设置要使菜单滑动,触碰屏幕的范围
		mSlidingMenu.setShadowDrawable(R.drawable.slidingmenu_shadow);// 设置阴影图片

		mSlidingMenu.setFadeEnabled(true);// 设置滑动时菜单的是否淡入淡出
		mSlidingMenu.setBehindScrollScale(0.333f);// 设置滑动时拖拽效果
	}
	
	
	private UpdateManager updateManager = null;
	/**
	 * Public and checked in onResume; while it is true, every resume runs checkUpdate.
	 */
	public boolean isUpdate = true;
	/**
	 * Becomes true after the first successful data load; onResume passes its negation, so the
	 * dialog and error toasts appear only until one load succeeds, and later reloads are silent.
	 */
	private boolean isSuccess = false;
	/**
	 * When isDialog is false, the Tools.isNetwork check is skipped, but both modes still need
	 * isNetworkConnected before sending.
	 */
	public void RequestDataList(final boolean isDialog) {
		if (!isDialog || Tools.isNetwork(this)) {
			if (Tools.isNetworkConnected(this)) {
				if (isDialog) {
					dialog = Tools.cereateProgressDialog(this,	re.getString(R.string.main_request_title), 0);
					dialog.show();
				}
				RequestParams params = new RequestParams();
				// The token from the last login goes in a request header rather than in the body.
				params.addHeader("token", TormelioApplication.gAppContext.token);
				HttpUtils httpUtils = new HttpUtils();
				httpUtils.send(HttpRequest.HttpMethod.POST, "https://app-server.example/app/platform/index.do", params,new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current,boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (dialog != null) {
							dialog.cancel();
						}
						try {
							JSONObject resultJson = new JSONObject(responseInfo.result);
							String resultCord = resultJson.getString("flag");
							if (resultCord.equals("0")) {
								JSONObject results = resultJson.getJSONObject("results");
								main_count_tv.setText(results.getString("totalCount"));
								main_add_tv.setText(results.getString("newCount"));
								main_users_tv.setText(results.getString("totalPerson"));
								// witchPerson is embedded in a fixed Chinese sentence, for example
								// "您属于第 12 位用户" when the server sends 12.
								main_index_tv.setText("您属于第 " + results.getString("witchPerson")
										+ " 位用户");
								main_my_tv.setText(results.getString("addCount"));
								
								isSuccess = true;
							} else if (resultCord.equals("100")){
								// Flag "100" ends the session and returns to login whether or not
								// a dialog was requested.
								CancelAccount(true);
							} else {
								// Other non-zero flags show a toast only in dialog mode; silent
								// reloads fail quietly.
								if (isDialog) {
									Tools.showToast(MainActivity.this,re.getString(R.string.request_error_title));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (dialog != null) {
							dialog.cancel();
						}
						if (isDialog) {
							Tools.showToast(MainActivity.this,re.getString(R.string.request_error_title));
						}
					}
				});
			}
		}
	}
	
	/**
	 * Clears the application session, marks every user_info row isLogin='1' and empties the menu's
	 * user display; LoginActivity opens only when isSetExit is true, otherwise the user stays on
	 * this screen with cleared data.
	 */
	public void CancelAccount(boolean isSetExit) {
		TormelioApplication.gAppContext.exit();
		TormelioApplication.gAppContext.getmDBHelper().execSql("update user_info set isLogin='1'");
		mFrag.ClearUserInfo();
		if (isSetExit) {
			// 退出登录，跳转到登录界面
			Intent intent = new Intent(MainActivity.this, LoginActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_right_in,R.anim.slide_right_out);
		}
	}
	
	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Logs in again with the username and password held in gAppContext and refreshes the token,
	 * profile and menu; unlike LoginActivity it sends no coordinates.
	 */
	public void RequestLogin(final boolean isDialog) {
		if (!isDialog || Tools.isNetwork(instance)) {
			if (Tools.isNetworkConnected(instance)) {
				if (isDialog) {
					dialog = Tools.cereateProgressDialog(this, re.getString(R.string.login_request_title), 1);
					dialog.show();
				}
				RequestParams params = new RequestParams();
				params.addBodyParameter("mobile", TormelioApplication.gAppContext.username);
				params.addBodyParameter("password", TormelioApplication.gAppContext.password);
				params.addQueryStringParameter("loginMobile", Tools.getSimNumber(instance));
				HttpUtils httpUtils = new HttpUtils();
				httpUtils.send(HttpRequest.HttpMethod.POST, "https://app-server.example/app/user/login.do", params, new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (dialog != null) {
							dialog.cancel();
						}
						try {
							JSONObject resultJson = new JSONObject(responseInfo.result);
							String resultCord = resultJson.getString("flag");
							// On success the saved row is updated in place and not re-inserted, so
							// its _id and isLogin value stay as they were.
							if (resultCord.equals("0")) { // 登录成功
								JSONObject results = resultJson.getJSONObject("results");
								TormelioApplication.gAppContext.isLogin = true;
								TormelioApplication.gAppContext.imgUrl = results.getString("pic");
								TormelioApplication.gAppContext.token = resultJson.getString("token");
								TormelioApplication.gAppContext.tokenTime = Tools.sdf.format(new Date());
								TormelioApplication.gAppContext.name = results.getString("name");
								TormelioApplication.gAppContext.nick = results.getString("name");
								TormelioApplication.gAppContext.address = results.getString("address");
								TormelioApplication.gAppContext.qq = results.getString("qq");
								TormelioApplication.gAppContext.weChat = results.getString("weChat");
								TormelioApplication.gAppContext.email = results.getString("email");
								// The update matches on username, so a user with no saved row
								// changes nothing in the database, although the in-memory state is
								// already refreshed.
								TormelioApplication.gAppContext.getmDBHelper().
									execSql("update user_info set nick='"+escapeSql(TormelioApplication.gAppContext.nick)+"'," +
											"imgUrl='"+escapeSql(TormelioApplication.gAppContext.imgUrl)+"'," +
											"name='"+escapeSql(TormelioApplication.gAppContext.name)+"'," +
											"address='"+escapeSql(TormelioApplication.gAppContext.address)+"'," +
											"qq='"+escapeSql(TormelioApplication.gAppContext.qq)+"'," +
											"weChat='"+escapeSql(TormelioApplication.gAppContext.weChat)+"'," +
											"email='"+escapeSql(TormelioApplication.gAppContext.email)+"'," +
											"token='"+escapeSql(TormelioApplication.gAppContext.token)+"'," +
											"tokenTime='"+escapeSql(TormelioApplication.gAppContext.tokenTime)+"' where username='"+escapeSql(TormelioApplication.gAppContext.username)+"'");
								
								MainActivity.instance.mFrag.SetUserInfo();
								
							} else {
								// 失败
								if (isDialog) {
									// 登录失败 退出登录
									CancelAccount(true);
									
									// A failed login in dialog mode ends the session before
									// showing the toast; in silent mode the old session and token
									// are kept.
									Tools.showToast(MainActivity.this, re.getString(R.string.login_failure_title));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (dialog != null) {
							dialog.cancel();
						}
						
						// Network failures follow the same rule as a failed flag: only dialog mode
						// logs the user out.
						if (isDialog) {
							// 登录失败 退出登录
							CancelAccount(true);
							
							Tools.showToast(MainActivity.this, re.getString(R.string.login_failure_title));
						}
					}
				});
			}
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean isSuccess = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// 设置程序后台运行，并不退出程序
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			isSuccess = true;
		} 
		return isSuccess;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The update check runs before the data request, and it repeats on every resume as long as
		// isUpdate stays true.
		if (isUpdate) {
			// 检测更新
			updateManager.checkUpdate();
		}
		
		// 请求网络数据
		RequestDataList(!isSuccess);
	}
}
