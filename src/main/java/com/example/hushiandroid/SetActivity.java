/*
 * Settings screen with four buttons: one closes the screen with a slide-left animation, two open
 * the personal-data and change-password screens with a slide-right animation, and one asks for
 * confirmation before logging out. Every button routes to the shared onClick, which dispatches on
 * the view id. Confirming the logout calls MainActivity.instance.CancelAccount(false), opens the
 * login screen and finishes this one.
 */
package com.example.hushiandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

//设置
public class SetActivity extends Activity implements View.OnClickListener {
	/**
	 * Filled in onCreate so the logout dialog can read its message from the string resources.
	 */
	private Resources re = null;
	private Button set_back_btn;         //返回
	private Button set_personal_btn;     //个人资料设置
	private Button set_pass_btn;         //修改密码
	private Button set_exit_btn = null;  //退出登录	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		setContentView(R.layout.set);
		re = this.getResources(); 
		set_back_btn = (Button) findViewById(R.id.set_back_btn);
		set_personal_btn = (Button) findViewById(R.id.set_personal_btn);
		set_pass_btn = (Button) findViewById(R.id.set_pass_btn);
		set_exit_btn = (Button) findViewById(R.id.set_exit_btn);
		
		//设置监听
		set_back_btn.setOnClickListener(this);
		set_personal_btn.setOnClickListener(this);
		set_pass_btn.setOnClickListener(this);
		set_exit_btn.setOnClickListener(this);
	}
	//监听回调函数
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.set_back_btn:         //返回						
				ExitActivity();
				break;
				
			case R.id.set_personal_btn:     //个人资料设置
				StartActivity(this,PersonalActivity.class);
				break;
				
			case R.id.set_pass_btn:         //修改密码
				StartActivity(this,UpdatePassActivity.class);
				break;
				
			case R.id.set_exit_btn:         //退出登录
				showExitDialog();
				break;
		}		
	}
	/**
	 * overridePendingTransition must come right after startActivity so the slide-right animation
	 * applies to this transition; mContext is only used as the Intent's source.
	 */
	public void StartActivity(Context mContext, Class<?> cls){
		Intent mIntent = new Intent(mContext, cls);
		startActivity(mIntent);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	
	//退出登录确认对话框
	private void showExitDialog() {
		View exitView = LayoutInflater.from(this).inflate(R.layout.exit_sys_layout, null);
		TextView tv_exit_content = (TextView) exitView.findViewById(R.id.tv_update_content);
		TextView tv_cancle = (TextView) exitView.findViewById(R.id.tv_cancle);
		TextView tv_complete = (TextView) exitView.findViewById(R.id.tv_complete);

		tv_exit_content.setText(re.getString(R.string.dialog_exit_sys_ts));
		
		// Neither a touch outside nor the back key closes this dialog, so the user has to pick one
		// of its two text buttons.
		final Dialog dialog = new Dialog(this ,R.style.loading_dialog);
		dialog.setContentView(exitView);	
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
		
		tv_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		tv_complete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				dialog.dismiss();
				// The account is cleared through MainActivity's static instance before the login
				// screen opens, and this activity is then finished so that back does not return to
				// settings.
				MainActivity.instance.CancelAccount(false);
				
				Intent intent = new Intent(SetActivity.this, LoginActivity.class);			
				startActivity(intent);
				overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);					
				SetActivity.this.finish();	
			}
		});
				
	}
	//退出设置 回到主界面
	public void ExitActivity(){
		// finish() comes before overridePendingTransition so the slide-left animation applies to
		// closing this screen.
		finish();
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);	
	}
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {   
	   // The back key takes the same path as the back button, and false is returned so the event
	   // is not reported as consumed.
	   if( KeyEvent.KEYCODE_BACK == keyCode ){
		   ExitActivity();
	   }		   
	   return false;  
	}
}
