package com.example.hushiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.tormelio.common.base.TormelioApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Launch, log in, register, retrieve password, forced offline. */
public class AccountTest extends AppTest {

	@Test
	public void launchOpensLoginOnAFreshInstallAndTheMainScreenForALoggedInRow() throws Exception {
		LoadActivity load = Robolectric.setupActivity(LoadActivity.class);
		assertNull(shadowOf(load).peekNextStartedActivity());
		next(load, LoginActivity.class);

		String mobile = register("secret1");
		login(mobile, "secret1");
		String token = TormelioApplication.gAppContext.token;
		TormelioApplication.gAppContext.username = "";
		next(Robolectric.setupActivity(LoadActivity.class), MainActivity.class);
		assertEquals(mobile, TormelioApplication.gAppContext.username);
		assertEquals(token, TormelioApplication.gAppContext.token);
	}

	@Test
	public void loginRefusesBadInputAndWrongAccountsThenLogsInWithTheLocation() throws Exception {
		String mobile = register("secret1");
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		assertEquals(s(R.string.login_mobile_ts), attempt(login, "1234567890", "secret1"));
		assertEquals(s(R.string.login_pass_ts), attempt(login, mobile, "12345"));
		assertEquals(s(R.string.login_pass_ts), attempt(login, mobile, "123456789012345678901"));
		assertEquals(s(R.string.login_request_ts2), attempt(login, newMobile(), "secret1"));
		assertEquals(s(R.string.login_request_ts1), attempt(login, mobile, "secret2"));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(23.13);
		fix.setLongitude(113.26);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		login(mobile, "secret1");
		assertEquals("23.13,113.26", http("GET", "http://server.example/stub/login?mobile=" + mobile));
		assertEquals("0", db("select isLogin from user_info where username='" + mobile + "'"));
		assertEquals("", db("select password from user_info where username='" + mobile + "'"));
		assertEquals(mobile, text(Robolectric.setupActivity(LoginActivity.class), R.id.login_username_et));
	}

	private static String attempt(LoginActivity login, String mobile, String password) {
		type(login, R.id.login_username_et, mobile);
		type(login, R.id.login_pwd_et, password);
		return toastOf(() -> click(login, R.id.login_submit_btn));
	}

	@Test
	public void registerChecksTheCodeAndThePhoneThenRegisters() throws Exception {
		RegisterActivity reg = Robolectric.setupActivity(RegisterActivity.class);
		String mobile = newMobile();
		type(reg, R.id.register_username_et, mobile);
		type(reg, R.id.register_pwd_et, "secret1");
		type(reg, R.id.register_confirm_pwd_et, "secret2");
		assertEquals(s(R.string.reset_confirm_pass_ts2), toastOf(() -> click(reg, R.id.register_yzm_btn)));
		type(reg, R.id.register_confirm_pwd_et, "secret1");
		assertEquals(s(R.string.register_msg_code_ts1), toastOf(() -> click(reg, R.id.register_submit_btn)));
		assertEquals(s(R.string.register_sendMsg_success_ts), toastOf(() -> click(reg, R.id.register_yzm_btn)));
		String code = http("GET", "http://api.example/stub/sms?mobile=" + mobile);
		waitUntil(() -> text(reg, R.id.register_yzm_btn).endsWith(s(R.string.register_re_time)));

		assertEquals(s(R.string.register_msg_code_ts2), toastOf(() -> click(reg, R.id.register_submit_btn)));
		type(reg, R.id.register_yzm_et, "000000".equals(code) ? "111111" : "000000");
		assertEquals(s(R.string.register_msg_code_ts3), toastOf(() -> click(reg, R.id.register_submit_btn)));
		type(reg, R.id.register_yzm_et, code);
		type(reg, R.id.register_username_et, newMobile());
		assertEquals(s(R.string.register_update_mobile_ts), toastOf(() -> click(reg, R.id.register_submit_btn)));
		type(reg, R.id.register_username_et, mobile);
		assertEquals(s(R.string.register_success_ts), toastOf(() -> click(reg, R.id.register_submit_btn)));
		assertTrue(reg.isFinishing());
		login(mobile, "secret1");

		RegisterActivity again = Robolectric.setupActivity(RegisterActivity.class);
		type(again, R.id.register_username_et, mobile);
		type(again, R.id.register_pwd_et, "secret1");
		type(again, R.id.register_confirm_pwd_et, "secret1");
		assertEquals(s(R.string.register_failure_result_ts), toastOf(() -> click(again, R.id.register_yzm_btn)));
		assertEquals(s(R.string.register_request_yzm_title), text(again, R.id.register_yzm_btn));
	}

	@Test
	public void aCodeCountsDownThenOffersToSendAgain() throws Exception {
		RegisterActivity reg = Robolectric.setupActivity(RegisterActivity.class);
		type(reg, R.id.register_username_et, newMobile());
		type(reg, R.id.register_pwd_et, "secret1");
		type(reg, R.id.register_confirm_pwd_et, "secret1");
		toastOf(() -> click(reg, R.id.register_yzm_btn));
		waitUntil(() -> text(reg, R.id.register_yzm_btn).startsWith("59"));
		java.lang.reflect.Field count = RegisterActivity.class.getDeclaredField("msgTimeCount");
		count.setAccessible(true);
		count.setInt(reg, 2);
		waitUntil(() -> text(reg, R.id.register_yzm_btn).equals(s(R.string.register_re_msg)));
	}

	@Test
	public void retrievePasswordSetsANewOneOnTheServer() throws Exception {
		RetrievePassActivity retrieve = Robolectric.setupActivity(RetrievePassActivity.class);
		type(retrieve, R.id.retrieve_mobile_et, newMobile());
		assertEquals(s(R.string.login_request_ts2), toastOf(() -> click(retrieve, R.id.retrieve_yzm_btn)));

		String mobile = register("secret1");
		type(retrieve, R.id.retrieve_mobile_et, mobile);
		assertEquals(s(R.string.register_sendMsg_success_ts), toastOf(() -> click(retrieve, R.id.retrieve_yzm_btn)));
		String code = http("GET", "http://api.example/stub/sms?mobile=" + mobile);
		// 验证码由服务器核对：填错的在重设时被拒
		type(retrieve, R.id.retrieve_yzm_et, "000000".equals(code) ? "111111" : "000000");
		click(retrieve, R.id.retrieve_next_btn);
		ResetPassActivity wrong = next(retrieve, ResetPassActivity.class);
		type(wrong, R.id.reset_pwd_et, "newpass1");
		type(wrong, R.id.reset_confirm_pwd_et, "newpass1");
		assertEquals(s(R.string.register_msg_code_ts3), toastOf(() -> click(wrong, R.id.reset_submit_btn)));
		type(retrieve, R.id.retrieve_yzm_et, code);
		click(retrieve, R.id.retrieve_next_btn);
		ResetPassActivity reset = next(retrieve, ResetPassActivity.class);
		type(reset, R.id.reset_pwd_et, "newpass1");
		assertEquals(s(R.string.reset_confirm_pass_ts1), toastOf(() -> click(reset, R.id.reset_submit_btn)));
		type(reset, R.id.reset_confirm_pwd_et, "newpass2");
		assertEquals(s(R.string.reset_confirm_pass_ts2), toastOf(() -> click(reset, R.id.reset_submit_btn)));
		type(reset, R.id.reset_confirm_pwd_et, "newpass1");
		assertEquals(s(R.string.setPass_success_ts), toastOf(() -> click(reset, R.id.reset_submit_btn)));
		assertTrue(reset.isFinishing() && retrieve.isFinishing());
		login(mobile, "newpass1");
	}

	@Test
	public void forcedOfflineLogsInAgainOrLogsOut() throws Exception {
		String mobile = register("secret1");
		MainActivity main = login(mobile, "secret1");
		String token = TormelioApplication.gAppContext.token;

		Dialog offline = broadcast("0");
		offline.findViewById(R.id.tv_complete).performClick();
		waitUntil(() -> !token.equals(TormelioApplication.gAppContext.token));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(TormelioApplication.gAppContext.token, db("select token from user_info where username='" + mobile + "'"));
		assertEquals(mobile, text(main, R.id.left_mobile_tv));
		assertEquals("无名氏", text(main, R.id.left_name_tv));

		broadcast("0").findViewById(R.id.tv_cancle).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1", db("select isLogin from user_info where username='" + mobile + "'"));

		MainActivity again = login(mobile, "secret1");
		Dialog exit = broadcast("1");
		assertEquals(View.GONE, exit.findViewById(R.id.tv_complete).getVisibility());
		exit.findViewById(R.id.tv_cancle).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertNotEquals(true, TormelioApplication.gAppContext.isLogin);
	}
}
