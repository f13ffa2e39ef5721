package com.example.hushiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import com.tormelio.common.base.TormelioApplication;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Main screen: dashboard, menu, update check, settings and logout. */
public class MainTest extends AppTest {

	@Test
	public void dashboardShowsTheUsersFiguresAndAnUnknownTokenLogsOut() throws Exception {
		String mobile = register("secret1");
		MainActivity main = login(mobile, "secret1");
		assertEquals("0", text(main, R.id.main_my_tv));
		http("POST", "https://service.example/app/ancestry/add.do?fromName=" + mobile + "&nowProvince=" + URLEncoder.encode("广东省", "UTF-8"));
		main.RequestDataList(true);
		waitUntil(() -> text(main, R.id.main_my_tv).equals("1"));
		JSONObject index = new JSONObject(http("POST", "https://app-server.example/app/platform/index.do")).getJSONObject("results");
		assertEquals(index.getString("totalCount"), text(main, R.id.main_count_tv));
		assertEquals(index.getString("newCount"), text(main, R.id.main_add_tv));
		assertEquals(index.getString("totalPerson"), text(main, R.id.main_users_tv));
		assertEquals("您属于第 " + index.getString("witchPerson") + " 位用户", text(main, R.id.main_index_tv));

		http("POST", "https://app-server.example/app/user/login.do?mobile=" + mobile + "&password=secret1");
		main.RequestDataList(false);
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1", db("select isLogin from user_info"));
	}

	@Test
	public void theMenuShowsTheUserAndOpensEachScreen() throws Exception {
		String mobile = register("secret1");
		TormelioApplication.gAppContext.token = new JSONObject(http("POST", "https://app-server.example/app/user/login.do?mobile=" + mobile + "&password=secret1")).getString("token");
		http("POST", "https://server.example/app/user/updateInf.do?name=" + URLEncoder.encode("胡适", "UTF-8"));
		MainActivity main = login(mobile, "secret1");
		click(main, R.id.main_menu_btn);
		waitUntil(() -> main.getSlidingMenu().isMenuShowing());
		assertEquals("胡适", text(main, R.id.left_name_tv));
		assertEquals(mobile, text(main, R.id.left_mobile_tv));

		GridView menu = (GridView) main.findViewById(R.id.leftMenuGv);
		Class<?>[] opens = { PeopleListActivity.class, MapActivity.class, MsgListActivity.class, SetActivity.class };
		for (int i = 0; i < opens.length; i++) {
			menu.performItemClick(menu.getChildAt(i), i, i);
			assertEquals(opens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		int[] views = { R.id.left_top_relative, R.id.left_about_tv, R.id.left_fb_tv };
		opens = new Class<?>[] { PersonalActivity.class, AboutActivity.class, FeedbackActivity.class };
		for (int i = 0; i < views.length; i++) {
			click(main, views[i]);
			assertEquals(opens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void aNewerVersionIsOfferedOnceAndItsPackageDownloadedAndInstalled() throws Exception {
		login(register("secret1"), "secret1");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		post("http://api.example/stub/version?version=2&name=hushi-2.apk");
		try {
			ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(s(R.string.sys_update_ts), shadowOf(notice).getMessage().toString());
			c.pause().resume();
			waitUntil(() -> text(c.get(), R.id.main_my_tv).equals("0"));
			assertTrue(notice == ShadowAlertDialog.getLatestAlertDialog());

			notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitUntil(() -> shadowOf(c.get()).peekNextStartedActivity() != null);
			Intent install = shadowOf(c.get()).getNextStartedActivity();
			File apk = new File(Environment.getExternalStorageDirectory(), "download/hushi-2.apk");
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(apk.getPath(), install.getData().getPath());
			assertEquals(http("GET", "http://api.example/download/hushi-2.apk"), new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
		} finally {
			post("http://api.example/stub/version?version=1&name=hushi.apk");
		}
	}

	@Test
	public void settingsOpenTheProfileAndPasswordAndLogoutAsksFirst() throws Exception {
		String mobile = register("secret1");
		MainActivity main = login(mobile, "secret1");
		SetActivity set = Robolectric.setupActivity(SetActivity.class);
		click(set, R.id.set_personal_btn);
		assertEquals(PersonalActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
		click(set, R.id.set_pass_btn);
		assertEquals(UpdatePassActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());

		click(set, R.id.set_exit_btn);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(s(R.string.dialog_exit_sys_ts), ((android.widget.TextView) ask.findViewById(R.id.tv_update_content)).getText().toString());
		ask.findViewById(R.id.tv_cancle).performClick();
		assertFalse(ask.isShowing());
		assertEquals("0", db("select isLogin from user_info"));

		click(set, R.id.set_exit_btn);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_complete).performClick();
		assertEquals("1", db("select isLogin from user_info"));
		assertEquals(View.GONE, main.findViewById(R.id.left_user_linear).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.left_notLogin_tv).getVisibility());
		assertEquals(LoginActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
		assertTrue(set.isFinishing() && main.isFinishing());
		next(Robolectric.setupActivity(LoadActivity.class), LoginActivity.class);
	}
}
