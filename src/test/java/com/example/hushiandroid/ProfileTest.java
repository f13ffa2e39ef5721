/*
 * Tests of the personal profile, the head photo, password change, the about screen and logging out
 * on a stale token. Most tests register and log in, drive the activities directly, and then check
 * up to three places: the toast, the local user_info row read through SQL, and the global fields
 * on the application context. Native graphics mode gives bitmaps real pixels, so assertRounded can
 * read transparency and colour. Direct login.do calls confirm what the server accepts after a
 * change.
 */
package com.example.hushiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.tormelio.common.base.TormelioApplication;

import java.net.URL;
import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Profile, head photo, change password, about and the platform page. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTest {

	/**
	 * The five editable profile fields, in the order the test values are typed and read back.
	 */
	private static final int[] FIELDS = {R.id.personal_name_et, R.id.personal_qq_et, R.id.personal_weChat_et,
			R.id.personal_email_et, R.id.personal_address_et};

	@Test
	public void profileLoadsChecksSavesAndShowsAgain() throws Exception {
		String mobile = register("abc123");
		MainActivity main = login(mobile, "abc123");
		PersonalActivity p = openProfile(main);
		assertEquals(mobile, text(p, R.id.personal_mobile_tv));
		type(p, R.id.personal_name_et, "  ");
		// A name of only spaces is refused as if it were empty.
		assertEquals("请输入真实姓名", toastOf(() -> click(p, R.id.personal_save_btn)));
		type(p, R.id.personal_name_et, "O'Neil 张");
		type(p, R.id.personal_email_et, "oneil@mail");
		// An address with no dot after the @ is refused; the same address with a domain suffix
		// passes below.
		assertEquals("请输入正确邮箱", toastOf(() -> click(p, R.id.personal_save_btn)));
		// 单引号也要存得进本地库
		String[] values = {"O'Neil 张", "12345", "wx_oneil", "oneil@mail.example", "北京市 O'Street"};
		for (int i = 0; i < FIELDS.length; i++) {
			type(p, FIELDS[i], values[i]);
		}
		assertEquals(s(R.string.personal_save_success_title), toastOf(() -> click(p, R.id.personal_save_btn)));
		assertTrue(p.isFinishing());
		// SQLite's || joins the five columns with '|', matching String.join of the typed values,
		// for example "O'Neil 张|12345|…"; the apostrophes must survive intact.
		assertEquals(String.join("|", values), row(mobile, "name||'|'||qq||'|'||weChat||'|'||email||'|'||address"));
		// The side menu shows the saved name.
		assertEquals(values[0], text(main, R.id.left_name_tv));
		PersonalActivity again = openProfile(main);
		for (int i = 0; i < FIELDS.length; i++) {
			assertEquals(values[i], text(again, FIELDS[i]));
		}
	}

	@Test
	public void headPhotoMenuCropUploadAndShow() throws Exception {
		String mobile = register("abc123");
		MainActivity main = login(mobile, "abc123");
		PersonalActivity p = openProfile(main);
		int[] buttons = {R.id.head_native_btn, R.id.head_photo_btn};
		String[] actions = {Intent.ACTION_GET_CONTENT, MediaStore.ACTION_IMAGE_CAPTURE};
		// Pass 0 is the gallery (GET_CONTENT, request code 0) and pass 1 is the camera
		// (IMAGE_CAPTURE, request code 1).
		for (int i = 0; i < 2; i++) {
			click(p, R.id.personal_head_iv);
			PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(menu.isShowing());
			menu.getContentView().findViewById(buttons[i]).performClick();
			// Picking an entry dismisses the menu.
			assertFalse(menu.isShowing());
			IntentForResult started = shadowOf(p).getNextStartedActivityForResult();
			assertEquals(actions[i], started.intent.getAction());
			assertEquals(i, started.requestCode);
		}
		// 图库选的图片去裁剪
		Uri picked = Uri.parse("content://media/external/images/1");
		// A gallery result on request code 0 must start a crop of the same Uri under request code
		// 2.
		p.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(picked));
		IntentForResult crop = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(picked, crop.intent.getData());
		assertEquals(2, crop.requestCode);

		// A solid red 40×40 bitmap passed as the crop result's "data" extra.
		Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		assertEquals(s(R.string.add_relative_upload_success_title),
				toastOf(() -> p.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("data", red))));
		// After the upload, the image URL is held both on the application context and in the local
		// user row.
		String url = TormelioApplication.gAppContext.imgUrl;
		assertTrue(url, url.startsWith("http://server.example/pic/"));
		assertEquals(url, row(mobile, "imgUrl"));
		// The profile's head image must be rounded.
		assertRounded(((ImageView) p.findViewById(R.id.personal_head_iv)).getDrawable());
		// 菜单的头像从服务器取回上传的图片
		ImageView menuHead = (ImageView) main.findViewById(R.id.left_head_iv);
		// The menu's head loads from the server asynchronously; a bitmap 40 pixels wide means the
		// uploaded image has arrived.
		waitUntil(() -> menuHead.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) menuHead.getDrawable()).getBitmap().getWidth() == 40);
		assertRounded(menuHead.getDrawable());
	}

	@Test
	public void changePasswordChecksAndSaves() throws Exception {
		String mobile = register("abc123");
		MainActivity main = login(mobile, "abc123");
		UpdatePassActivity u = Robolectric.setupActivity(UpdatePassActivity.class);
		// max is 20 characters; max plus one character, 21 in all, is refused as a new password.
		String max = "abcdefghij0123456789";
		// The refused cases, in turn: an old password that is too short, a new one that is too
		// long, a new one equal to the old, a confirmation that differs, and a wrong old password
		// that the server refuses. The same activity is reused for every case.
		String[][] refused = {
				{"abc12", "xyz789", "xyz789", s(R.string.update_old_pass_toast_titile)},
				{"abc123", max + "x", max + "x", s(R.string.update_new_pass_toast_titile)},
				{"abc123", "abc123", "abc123", s(R.string.update_pass_same_titile)},
				{"abc123", "xyz789", "xyz788", s(R.string.reset_confirm_pass_ts2)},
				{"abc124", "xyz789", "xyz789", s(R.string.update_pass_failure_titile)}};
		for (String[] r : refused) {
			assertEquals(r[3], change(u, r[0], r[1], r[2]));
		}
		// No refusal closes the screen.
		assertFalse(u.isFinishing());
		// Two characters plus 18 make exactly 20, the longest accepted length, and the value
		// includes an apostrophe.
		String pass = "n'" + max.substring(2);
		assertEquals(s(R.string.setPass_success_ts), change(u, "abc123", pass, pass));
		assertTrue(u.isFinishing());
		assertEquals(pass, TormelioApplication.gAppContext.password);
		// The new password is held in memory, while the local row's password column is empty.
		assertEquals("", row(mobile, "password"));
		// 修改密码后被迫下线，重新登录用新密码
		String token = TormelioApplication.gAppContext.token;
		// The test waits until either the token changes (a new login) or some activity starts; the
		// assertion after it then requires that no screen opened.
		broadcast("0").findViewById(R.id.tv_complete).performClick();
		waitUntil(() -> !token.equals(TormelioApplication.gAppContext.token) || shadowOf(main).peekNextStartedActivity() != null);
		assertNull(shadowOf(main).getNextStartedActivity());
		String login = "https://app-service.example/app/user/login.do?mobile=" + mobile + "&password=";
		// The new password is URL-encoded because of its apostrophe; flag 0 accepts the new
		// password, and flag 2 refuses the old one.
		assertTrue(post(login + URLEncoder.encode(pass, "UTF-8")).contains("\"flag\":\"0\""));
		assertTrue(post(login + "abc123").contains("\"flag\":\"2\""));
	}

	@Test
	public void aboutRatePlatformAndVersionCheck() throws Exception {
		AboutActivity a = Robolectric.setupActivity(AboutActivity.class);
		// The version name, 1.0, follows the app name.
		assertEquals(s(R.string.app_name) + " 1.0", text(a, R.id.about_name_tv));
		click(a, R.id.about_score_btn);
		Intent rate = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.example.hushiandroid", rate.getDataString());
		click(a, R.id.about_platform_btn);
		PlatformActivity pf = next(a, PlatformActivity.class);
		// The platform page is opened with webType 0.
		assertEquals(0, pf.getIntent().getIntExtra("webType", -1));
		assertEquals(s(R.string.about_platform_title), text(pf, R.id.platform_top_tv));
		String page = shadowOf((WebView) pf.findViewById(R.id.about_webView)).getLastLoadedUrl();
		assertEquals("http://app.example/platform.html", page);
		// Fetches the loaded page itself and checks its content.
		assertTrue(new String(new URL(page).openStream().readAllBytes(), "UTF-8").contains("寻根平台"));

		// With the version stub at 1, the check reports no update.
		assertEquals(s(R.string.about_not_update_title), toastOf(() -> click(a, R.id.about_version_btn)));
		try {
			// Sets the stub to a newer version so the check shows the update notice; the finally
			// block puts it back to 1 even when an assertion fails, so later checks see no update.
			post("http://api.example/stub/version?version=2&name=hushi2.apk");
			click(a, R.id.about_version_btn);
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(notice.isShowing());
			assertEquals(s(R.string.sys_update_ts), shadowOf(notice).getMessage());
		} finally {
			post("http://api.example/stub/version?version=1");
		}
	}

	@Test
	public void staleTokenOnPhotoProfileAndPasswordLogsOut() throws Exception {
		String mobile = register("abc123");
		MainActivity main = login(mobile, "abc123");
		PersonalActivity p = openProfile(main);
		// 别处登录后服务器不再认这个 token
		post("https://app-service.example/app/user/login.do?mobile=" + mobile + "&password=abc123");
		// An upload with the stale token must send the user to the login screen; the in-memory
		// login flag is then false, while the stored isLogin column still reads "1".
		p.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
		next(main, LoginActivity.class);
		assertEquals("1", row(mobile, "isLogin"));
		assertFalse(TormelioApplication.gAppContext.isLogin);
		// The profile now opens, but its info load fails on the stale token and leads to login
		// again.
		click(main, R.id.left_top_relative);
		next(main, PersonalActivity.class);
		next(main, LoginActivity.class);
		UpdatePassActivity u = Robolectric.setupActivity(UpdatePassActivity.class);
		type(u, R.id.update_oldPwd_et, "abc123");
		type(u, R.id.update_newPwd_et, "xyz789");
		type(u, R.id.update_confirmPwd_et, "xyz789");
		click(u, R.id.update_submit_btn);
		next(main, LoginActivity.class);
		// A password change refused this way clears the in-memory password.
		assertEquals("", TormelioApplication.gAppContext.password);
	}


	/** Opens the profile from the menu's head and waits until inf.do has answered. */
	private static PersonalActivity openProfile(MainActivity main) {
		click(main, R.id.left_top_relative);
		PersonalActivity p = next(main, PersonalActivity.class);
		// The info request has been answered once the loading dialog closes.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		return p;
	}

	private static String change(UpdatePassActivity u, String old, String pass, String confirm) {
		type(u, R.id.update_oldPwd_et, old);
		type(u, R.id.update_newPwd_et, pass);
		type(u, R.id.update_confirmPwd_et, confirm);
		return toastOf(() -> click(u, R.id.update_submit_btn));
	}

	private static String row(String mobile, String column) {
		// The query text is built by concatenation; try-with-resources closes the cursor.
		try (Cursor c = TormelioApplication.gAppContext.getmDBHelper()
				.querySql("select " + column + " from user_info where username='" + mobile + "'")) {
			// The user must have a local row.
			assertTrue(c.moveToFirst());
			return c.getString(0);
		}
	}

	/** The corner is transparent, the centre keeps its red. */
	private static void assertRounded(Drawable d) {
		// The cast expects a BitmapDrawable; pixel 0,0 is the top-left corner.
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		assertEquals(0, Color.alpha(b.getPixel(0, 0)));
		assertEquals(Color.RED, b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
	}
}
