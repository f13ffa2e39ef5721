/*
 * Receives a forced-offline broadcast and shows a non-cancelable dialog above other windows. The
 * "type" extra selects the dialog. "0" gives two buttons: one cancels the account and the other
 * asks MainActivity to log in again. Any other value gives a single button that cancels the
 * account. Both dialogs reuse the logout layout and relabel its views, and they reach MainActivity
 * only through its static instance, skipping the call when that is null.
 */
package com.tormelio.common.base;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.hushiandroid.R;
import com.example.hushiandroid.MainActivity;

//强制下线广播接收器
public class ForceOfflineBroadCastReceiver extends BroadcastReceiver {
 
	/**
	 * Both fields are overwritten at the start of every onReceive before they are used.
	 */
	private Resources re = null;
	private String type = null;
	@Override
	public void onReceive(Context context, Intent intent) {	
		re = context.getResources();
		type = intent.getStringExtra("type");
		// Only the exact string "0" selects the two-button dialog; every other value goes to
		// showExitDialog.
		if ( type.equals("0") ){
			showDialog(context);
		}else {
			showExitDialog(context);
		}
		
	}
	
	public void showDialog(Context context) {	
		View dialogView = LayoutInflater.from(context).inflate(R.layout.exit_sys_layout, null);					        
        TextView tv_title_content = (TextView) dialogView.findViewById(R.id.tv_title_content);  //标题
        TextView tv_exit_content = (TextView) dialogView.findViewById(R.id.tv_update_content);  //退出--内容
        TextView tv_cancle = (TextView) dialogView.findViewById(R.id.tv_cancle);                //取消--确定
        TextView tv_complete = (TextView) dialogView.findViewById(R.id.tv_complete);            //确认--登录
    
        tv_title_content.setVisibility(View.VISIBLE);
        tv_title_content.setText(re.getString(R.string.offline_dialog_title));		
        tv_exit_content.setText(re.getString(R.string.offline_dialog_content_title1));
        tv_cancle.setText(re.getString(R.string.dialog_confirm_title));
        tv_complete.setText(re.getString(R.string.offline_dialog_login_title));
        
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        // Not cancelable, so the back key cannot dismiss the dialog and the user must press one of
        // its buttons.
        builder.setCancelable(false);
        final AlertDialog alterDialog = builder.create();
        
        tv_cancle.setOnClickListener(new View.OnClickListener() {   //确定
            @Override
            public void onClick(View v) {
                alterDialog.dismiss();    
                if ( MainActivity.instance != null ) MainActivity.instance.CancelAccount(true);
            }
        });
        
        tv_complete.setOnClickListener(new View.OnClickListener() {  //登录
            @Override
            public void onClick(View v) {
                alterDialog.dismiss(); 
                if ( MainActivity.instance != null ) MainActivity.instance.RequestLogin(true);
            }
        });
        
        // The receiver's context is not an activity, so the dialog gets the system-alert window
        // type to be displayed at all; the type is set before show().
        alterDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);  //悬浮窗代码 
        alterDialog.show();
        // The view is set after show() because AlertDialog installs its own layout when first
        // shown, which would replace a view set earlier.
        alterDialog.setContentView(dialogView);				
	}

	public void showExitDialog(Context context) {	
		View dialogView = LayoutInflater.from(context).inflate(R.layout.exit_sys_layout, null);	
		View v_line = dialogView.findViewById(R.id.v_line);                                     //分割线
        TextView tv_title_content = (TextView) dialogView.findViewById(R.id.tv_title_content);  //标题
        TextView tv_exit_content = (TextView) dialogView.findViewById(R.id.tv_update_content);  //退出--内容
        TextView tv_cancle = (TextView) dialogView.findViewById(R.id.tv_cancle);                //取消--确定
        TextView tv_complete = (TextView) dialogView.findViewById(R.id.tv_complete);            //确认--登录
    
        tv_title_content.setVisibility(View.VISIBLE);
        // Hiding the divider and the second button leaves the relabelled confirm button as the
        // only choice.
        v_line.setVisibility(View.GONE);
        tv_complete.setVisibility(View.GONE);
        
        tv_title_content.setText(re.getString(R.string.offline_dialog_title));		
        tv_exit_content.setText(re.getString(R.string.offline_dialog_content_title2));
        tv_cancle.setText(re.getString(R.string.dialog_confirm_title));

        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        builder.setCancelable(false);
        final AlertDialog alterDialog = builder.create();
        
        tv_cancle.setOnClickListener(new View.OnClickListener() {   //确定
            @Override
            public void onClick(View v) {
                alterDialog.dismiss();    
                if ( MainActivity.instance != null ) MainActivity.instance.CancelAccount(true);
            }
        });
      
        alterDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);  //悬浮窗代码
        alterDialog.show();
        alterDialog.setContentView(dialogView);				
	}
}
