/*
 * Builds and shows a full-screen transparent popup with camera, gallery and cancel buttons over a
 * given parent view. Each call to popPhotoMenu inflates the layout again and replaces mPopWindow.
 * The type argument decides which PersonalActivity.setPhotoType code each button sends: 0 gives
 * camera 1 and gallery 0, 2 gives camera 3 and gallery 2, and any other value only dismisses. The
 * object is used without being started, so the passed context supplies the inflater.
 */
package com.example.hushiandroid;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

public class PopMenuActivity extends Activity {
	public PopupWindow mPopWindow = null;
	private LayoutInflater inflater = null;
	private View layout = null;
	private LinearLayout head_linear = null;
	private RelativeLayout headMainLinear = null;//小弹窗
	private Button head_cancel_btn = null;
	private Button head_photo_btn = null;
	private Button head_native_btn = null;
	public void popPhotoMenu(Context context,View parent,final int type){
		// 获取LayoutInflater实例  
	    inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);  
		//获取layout
	    layout = inflater.inflate(R.layout.info_head_menu, null);
	    headMainLinear = (RelativeLayout)layout.findViewById(R.id.headMainLinear);
	    head_linear = (LinearLayout)layout.findViewById(R.id.head_linear);
	    head_cancel_btn = (Button)layout.findViewById(R.id.head_cancel_btn);
	    head_photo_btn = (Button)layout.findViewById(R.id.head_photo_btn);
	    head_native_btn = (Button)layout.findViewById(R.id.head_native_btn);
	    //向上移入动画
	    TranslateAnimation trans = new TranslateAnimation(0, 0, 300, 0);
	    trans.setDuration(200);
	    head_linear.setAnimation(trans);
	    
	    //背景
	    headMainLinear.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mPopWindow != null)
					mPopWindow.dismiss();
				
			}
	    });
	    //取消
	    head_cancel_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mPopWindow.dismiss();	
			}
	    });
	    //拍照
	    head_photo_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Needs PersonalActivity.instance to be set; the chosen activity is started before
				// the popup is dismissed.
				if(type == 0)
					PersonalActivity.instance.setPhotoType(1);
				else if(type == 2)
					PersonalActivity.instance.setPhotoType(3);
				mPopWindow.dismiss();	
			}
	    });
	    //本地
	    head_native_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(type == 0)
					PersonalActivity.instance.setPhotoType(0);
				else if(type == 2)
					PersonalActivity.instance.setPhotoType(2);
				mPopWindow.dismiss();	
			}
	    }); 
	    //window宽高
	    mPopWindow = new PopupWindow(layout);
	    mPopWindow.setWidth(LayoutParams.MATCH_PARENT);
	    mPopWindow.setHeight(LayoutParams.MATCH_PARENT);
	    mPopWindow.setFocusable(true);
	    
	    ColorDrawable dw = new ColorDrawable(0x00000000); 
	    mPopWindow.setBackgroundDrawable(dw);
	    mPopWindow.setAnimationStyle(R.style.popup_photo_menu);
	    mPopWindow.showAtLocation(parent,Gravity.BOTTOM, 0, 0);
	}

}
