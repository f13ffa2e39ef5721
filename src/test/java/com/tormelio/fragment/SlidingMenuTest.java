package com.tormelio.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.example.hushiandroid.AppTest;
import com.example.hushiandroid.MainActivity;
import com.example.hushiandroid.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The main screen's sliding menu, as MainActivity sets it up. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlidingMenuTest extends AppTest {

	private MainActivity main;
	private SlidingMenu menu;
	private View content, behind;
	private int w, h, max, clicks;
	private long t;

	@Before
	public void setUp() throws Exception {
		main = login(register("secret1"), "secret1");
		menu = main.getSlidingMenu();
		content = main.findViewById(R.id.main_relative);
		behind = main.findViewById(R.id.main_left_fragment);
		content.setOnClickListener(v -> clicks++);
		w = menu.getWidth();
		h = menu.getHeight();
		max = w - main.getResources().getDisplayMetrics().widthPixels / 7;
	}

	private static void frames() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void touch(int action, float x) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now + (t += 16), action, x, h - 20, 0);
		menu.dispatchTouchEvent(e);
		e.recycle();
	}

	// press at from, move to to in steps (16 ms each), hold there for holds more moves
	private void press(float from, float to, int steps, int holds) {
		touch(MotionEvent.ACTION_DOWN, from);
		for (int i = 1; i <= steps + holds; i++) {
			touch(MotionEvent.ACTION_MOVE, from + (to - from) * Math.min(i, steps) / steps);
		}
	}

	private void drag(float from, float to, int steps, int holds) {
		press(from, to, steps, holds);
		touch(MotionEvent.ACTION_UP, to);
		frames();
	}

	private void assertOpen(boolean open) {
		assertEquals(open, menu.isMenuShowing());
		assertEquals(open ? max : 0, content.getX(), 0);
	}

	@Test
	public void theMenuButtonOpensItAndATapOnTheUncoveredContentClosesIt() {
		main.findViewById(R.id.main_menu_btn).performClick();
		frames();
		assertOpen(true);
		assertEquals(0, behind.getX(), 0);
		assertTrue(behind.isShown());

		drag(w - 5, w - 5, 1, 0);
		assertOpen(false);
		assertEquals(0, clicks);
		assertFalse(behind.isShown());
		drag(w - 5, w - 5, 1, 0);
		assertEquals(1, clicks);
	}

	@Test
	public void aSidewaysDragAnywhereOpensAndADragBackClosesHalfWayDecides() {
		drag(w / 2, w - 10, 8, 0);
		assertOpen(true);
		drag(w - 10, 10, 8, 0);
		assertOpen(false);
		assertEquals(0, clicks);

		// slow drags: not past half way snaps back, past half way opens
		drag(w / 2 - 40, w / 2 + 40, 4, 20);
		assertOpen(false);
		drag(20, max * 3 / 4, 4, 20);
		assertOpen(true);
	}

	@Test
	public void whileDraggedTheMenuFollowsByTheScaleIsDimmedAndTheContentCastsItsShadow() {
		float closedAt = behind.getX();
		assertEquals(-max * 0.333f, closedAt, 1);
		press(w / 4, w / 4 + max / 2, 4, 0);
		int x = (int) content.getX();
		assertEquals(max / 2, x, 1);
		assertEquals(x * 0.333f, behind.getX() - closedAt, 1);

		// an opaque black shadow shows exactly where it is drawn; the menu's top padding is plain white
		menu.setShadowDrawable(android.R.color.black);
		int sw = main.getResources().getDisplayMetrics().widthPixels / 35;
		Bitmap plain = draw(false), faded = draw(true);
		float dim = 0.3f * (1 - x / (float) max);
		assertTrue(Color.red(plain.getPixel(2, 2)) > 200);
		assertEquals(Color.red(plain.getPixel(2, 2)) * (1 - dim), Color.red(faded.getPixel(2, 2)), 2);
		for (int i = x - sw; i < x; i++) {
			assertEquals(Color.BLACK, faded.getPixel(i, h / 2));
		}
		assertNotEquals(Color.BLACK, faded.getPixel(x - sw - 1, h / 2));
		assertEquals(Color.WHITE, faded.getPixel(x, h - 20));
	}

	private Bitmap draw(boolean fade) {
		menu.setFadeEnabled(fade);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		menu.draw(new Canvas(b));
		return b;
	}
}
