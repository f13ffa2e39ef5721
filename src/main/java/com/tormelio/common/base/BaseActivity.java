/*
 * Base activity that registers each instance with TormelioApplication.gAppContext in onCreate and
 * removes it in onDestroy. On the back key it closes the screen with a slide-left animation and
 * returns false from onKeyUp.
 */
package com.tormelio.common.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.example.hushiandroid.R;

//基类
public abstract class BaseActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TormelioApplication.gAppContext.addActivity(this);
	}
	
	@Override
	protected void onDestroy() {
		TormelioApplication.gAppContext.removeActivity(this);
		super.onDestroy();
	}
	
	//退出当前activity
	public void ExitActivity(){
		finish();
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {   
	    if( KeyEvent.KEYCODE_BACK == keyCode ){
		   ExitActivity();
	   }		   
	   return false;  
	}
	
	
}
