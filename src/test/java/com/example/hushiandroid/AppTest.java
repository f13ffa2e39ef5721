package com.example.hushiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.tormelio.common.base.TormelioApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's tests: starts the stub server (stubs/server; its output in target/stub-server.log) once per JVM
 * unless one is already up, and drives the real activities against it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private static final AtomicInteger seq = new AtomicInteger();

	@BeforeClass
	public static void startServer() throws Exception {
		if (listening()) {
			return;
		}
		final Process server = new ProcessBuilder("java", "-Dfile.encoding=UTF-8", "stubs/server/StubServer.java")
				.redirectErrorStream(true).redirectOutput(new java.io.File("target/stub-server.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		long end = System.currentTimeMillis() + 60000;
		while (!listening()) {
			assertTrue("stub server did not start", server.isAlive() && System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	private static boolean listening() {
		try (Socket a = new Socket("127.0.0.1", 80); Socket b = new Socket("127.0.0.1", 443)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Runs the main looper until cond holds; fails after 15 s. */
	protected static void waitUntil(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			LockSupport.parkNanos(10_000_000);
		}
	}

	/** Calls the stub server directly with the app's token (test set-up, stub-control calls); answers the body. */
	protected static String http(String method, String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setRequestProperty("token", TormelioApplication.gAppContext.token);
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}

	protected static String post(String url) throws Exception {
		return http("POST", url);
	}

	/** The first column of the first row that sql selects from the app's database, or null. */
	protected static String db(String sql) {
		try (Cursor c = TormelioApplication.gAppContext.getmDBHelper().querySql(sql)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** A phone number that no earlier test used. */
	protected static String newMobile() {
		return String.format("139%08d", (System.currentTimeMillis() / 10 + seq.incrementAndGet() * 7919L) % 100000000);
	}

	/** Registers a new user on the server with the code that it sends; answers the phone. */
	protected static String register(String password) throws Exception {
		String mobile = newMobile();
		post("https://app-service.example/app/user/code.do?type=0&mobile=" + mobile);
		String code = http("GET", "http://api.example/stub/sms?mobile=" + mobile);
		assertTrue(post("https://app-service.example/app/user/register.do?mobile=" + mobile + "&password=" + password + "&code=" + code).contains("\"0\""));
		return mobile;
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs action, waits for the toast that it makes and answers its text. */
	protected static String toastOf(Runnable action) {
		final android.widget.Toast before = ShadowToast.getLatestToast();
		action.run();
		waitUntil(() -> ShadowToast.getLatestToast() != before);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits until from starts an activity, checks that it is cls, and creates it with that intent. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Logs in through LoginActivity; answers the main screen that it opens, its dashboard loaded. */
	protected static MainActivity login(String mobile, String password) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.login_username_et, mobile);
		type(login, R.id.login_pwd_et, password);
		click(login, R.id.login_submit_btn);
		MainActivity main = next(login, MainActivity.class);
		waitUntil(() -> text(main, R.id.main_index_tv).contains("位用户"));
		return main;
	}

	/** Sends the forced-offline broadcast; answers the dialog that it shows. */
	protected static Dialog broadcast(String type) {
		Dialog before = ShadowDialog.getLatestDialog();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.example.hushiandroid.FORCE_OFFLINE")
				.setPackage("com.example.hushiandroid").putExtra("type", type));
		waitUntil(() -> ShadowDialog.getLatestDialog() != before);
		return ShadowDialog.getLatestDialog();
	}

	protected static String s(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}
}
