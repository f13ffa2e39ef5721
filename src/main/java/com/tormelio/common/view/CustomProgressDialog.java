/*
 * Shows a loading dialog whose message is set once in the constructor and whose image starts its
 * progress_round animation each time the dialog starts.
 */
package com.tormelio.common.view;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.example.hushiandroid.R;

/**
 * 加载对话框:转动的图片与提示文字
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, String message) {
		super(context, R.style.CustomProgressDialog);
		// Must come before findViewById, which searches only the dialog's content view.
		setContentView(R.layout.dialog_layout);
		((TextView) findViewById(R.id.msg_tv)).setText(message);
	}

	// 显示时图片开始转动
	@Override
	protected void onStart() {
		super.onStart();
		findViewById(R.id.dialog_iv).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.progress_round));
	}
}
