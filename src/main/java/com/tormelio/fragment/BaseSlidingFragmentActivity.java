/*
 * Puts a lazily created SlidingMenu in the window and routes both setContentView overloads and
 * setBehindContentView into it. Each layout is inflated with the menu as parent but not attached,
 * so it gets matching layout params before setMenu or setContent adds it.
 */
package com.tormelio.fragment;

import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * 带左侧滑动菜单的FragmentActivity: 菜单在下, 内容在上, 两者都放在SlidingMenu里
 */
public class BaseSlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu mSlidingMenu = null;

	// 第一次取用时把SlidingMenu放进窗口, 之后菜单和内容的view都能被findViewById找到
	public SlidingMenu getSlidingMenu() {
		if (mSlidingMenu == null) {
			mSlidingMenu = new SlidingMenu(this);
			// The call goes through super because this class's own setContentView(View) would put
			// the menu inside itself.
			super.setContentView(mSlidingMenu);
		}
		return mSlidingMenu;
	}

	// 设置菜单布局
	public void setBehindContentView(int layoutResID) {
		// getSlidingMenu() runs before the arguments are evaluated, so mSlidingMenu is already set
		// when it is used as the parent.
		getSlidingMenu().setMenu(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, getSlidingMenu(), false));
	}

	@Override
	public void setContentView(View view) {
		getSlidingMenu().setContent(view);
	}
}
