package com.example.hushiandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command (not a test: surefire runs it only when asked with -Dtest=LaunchApp): launches
 * LoadActivity against the stub server and prints the screen that the app lands on.
 */
public class LaunchApp extends AppTest {

	@Test
	@SuppressWarnings("unchecked")
	public void launch() throws Exception {
		LoadActivity load = Robolectric.setupActivity(LoadActivity.class);
		print(load);
		waitUntil(() -> shadowOf(load).peekNextStartedActivity() != null);
		Intent intent = shadowOf(load).getNextStartedActivity();
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		print(Robolectric.buildActivity(cls, intent).setup().get());
	}

	private static void print(Activity a) {
		System.out.println("== " + a.getClass().getSimpleName());
		print(a.getWindow().getDecorView(), "");
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			String hint = tv.getHint() == null ? "" : " (" + tv.getHint() + ")";
			System.out.println(indent + v.getClass().getSimpleName() + " " + tv.getText() + hint);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
