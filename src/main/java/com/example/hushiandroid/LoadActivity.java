/*
 * Splash screen that waits two seconds on a background thread, then opens MainActivity if the
 * local database has a logged-in user row, or LoginActivity otherwise. isLogin copies that row's
 * fields into the global application state, so later screens see the token and profile. If the
 * launch intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, the splash just finishes, so bringing a
 * running task forward doesn't start the flow again.
 */
package com.example.hushiandroid;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.tormelio.common.base.TormelioApplication;

/**
 * 启动页 
 */
public class LoadActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.load);
		
		if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) !=0 ){  
			finish();
		}else{
			new Thread(){
				public void run(){
					try {
						// The two-second wait runs on a worker thread so the splash layout can
						// draw; the login check and the launch happen on that same thread.
						sleep(2000);
						Intent mIntent = new Intent(LoadActivity.this, LoginActivity.class);
						if(isLogin()){	//已经登录
							mIntent = new Intent(LoadActivity.this, MainActivity.class);
						}
						startActivity(mIntent);	
						overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				}
			}.start();
		}
	}
	
	/**
	 * 判断本地是否登录
	 */
	public boolean isLogin(){
		// A row counts as logged in when its isLogin column holds '0'; limit 1 means at most one
		// row is read.
		String sql = "select * from user_info where isLogin = '0' limit 1";
		Cursor cursor = TormelioApplication.gAppContext.getmDBHelper().querySql(sql);
		// A null cursor and a cursor with zero rows both lead to false.
		if(cursor != null && cursor.getCount() > 0){
			while(cursor.moveToNext()){
				TormelioApplication.gAppContext.token = cursor.getString(cursor.getColumnIndex("token"));
				TormelioApplication.gAppContext.username = cursor.getString(cursor.getColumnIndex("username"));
				TormelioApplication.gAppContext.password = cursor.getString(cursor.getColumnIndex("password"));
				TormelioApplication.gAppContext.imgUrl = cursor.getString(cursor.getColumnIndex("imgUrl"));
				TormelioApplication.gAppContext.nick = cursor.getString(cursor.getColumnIndex("nick"));
				TormelioApplication.gAppContext.name = cursor.getString(cursor.getColumnIndex("name"));
				TormelioApplication.gAppContext.address = cursor.getString(cursor.getColumnIndex("address"));
				TormelioApplication.gAppContext.qq = cursor.getString(cursor.getColumnIndex("qq"));
				TormelioApplication.gAppContext.weChat = cursor.getString(cursor.getColumnIndex("weChat"));
				TormelioApplication.gAppContext.email = cursor.getString(cursor.getColumnIndex("email"));
				TormelioApplication.gAppContext.tokenTime = cursor.getString(cursor.getColumnIndex("tokenTime"));
				// Marks the global state as logged in, which SetUserInfo in the drawer checks
				// later.
				TormelioApplication.gAppContext.isLogin = true;
			}
			if(!cursor.isClosed()){
				cursor.close();
			}
			return true;
		}else{
			if(cursor != null && !cursor.isClosed()){
				cursor.close();
			}
			return false;
		}
	}
	
}
