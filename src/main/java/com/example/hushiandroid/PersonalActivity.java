/*
 * Shows and edits the signed-in user's profile. onCreate shows the phone number from gAppContext
 * and calls RequestUserInfo, whose POST fills the edit fields, copies each value into gAppContext
 * and writes them to the local user_info table through SaveInfo. Until that load succeeds, every
 * click except back just retries the load. Tapping the head image opens PopMenuActivity's menu,
 * which calls back into setPhotoType through the static instance. The picked or captured image is
 * cropped, uploaded by UploadImage on a worker thread, and reported back to the main thread
 * through mHandler. Saving validates the fields and posts them with SaveUserInfo.
 */
package com.example.hushiandroid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tormelio.common.base.BaseActivity;
import com.tormelio.common.base.TormelioApplication;
import com.tormelio.common.util.BitmapUtils;
import com.tormelio.common.util.Tools;
import com.tormelio.common.view.CustomProgressDialog;
import com.tormelio.common.widgets.AsyncImageView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalActivity extends BaseActivity implements View.OnClickListener{	
	/**
	 * File name under external storage where the camera writes its capture; onActivityResult reads
	 * the same path back for cropping, so both places must use this constant.
	 */
	private static final String IMAGE_FILE_NAME = "headPhoto.png";
	// 请求码
	private static final int IMAGE_REQUEST_CODE = 0;          //图库
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult, so
	 * each value must stay distinct.
	 */
	private static final int CAMERA_REQUEST_CODE = 1;         //相机
	private static final int RESULT_REQUEST_CODE = 2;         //截图
	private static final int POSITIVE_REQUEST_CODE = 3;       //正脸
	private static final int POSITIVE_IMAGE_REQUEST_CODE =4;  //正脸照
	/**
	 * Static handle set at the end of onCreate and cleared in onDestroy only while it still points
	 * here; PopMenuActivity's button listeners reach this screen through it.
	 */
	public static PersonalActivity instance = null;
	//控件区
    private Button personal_back_btn;                         //返回
	/**
	 * Created with new rather than started as an activity; only its popPhotoMenu method is used,
	 * with this activity passed as the context.
	 */
	private PopMenuActivity popMenu = null;                   //弹窗菜单
	private Resources re = null;                              //资源变量
	private CustomProgressDialog dialog = null;               //自定义进度框
	private AsyncImageView personal_head_iv = null;           //头像
	private Button personal_save_btn = null;                  //保存按钮
	private TextView personal_mobile_tv = null;               //电话
	private EditText personal_name_et = null;
	private EditText personal_qq_et = null;
	private EditText personal_weChat_et = null;
	private EditText personal_email_et = null;
	private EditText personal_address_et = null;
	
	/**
	 * Holds the "results" object from the last successful load; SaveUserInfo does nothing while it
	 * is null.
	 */
	private JSONObject results = null;                        //返回结果集合
	/**
	 * Becomes true only after a load answered with flag "0"; onClick uses it to gate the save and
	 * photo actions.
	 */
	private boolean isSuccess = false;                        //是否加载成功
	/**
	 * Cropped head image, written in getImageToView, read by the upload thread and the UPDATE
	 * message, and recycled in onDestroy.
	 */
	private Bitmap photo = null;                              //用户头像
	private Handler mHandler = null;                          //同步处理
	/**
	 * Message codes for mHandler; UploadImage sends them from its worker thread so that the view
	 * and the toasts are touched on the main thread.
	 */
	private final int UPDATE = 0;
	private final int FAILURE = 1;
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal);
		re = getResources();
		popMenu = new PopMenuActivity();
		personal_back_btn = (Button)findViewById(R.id.personal_back_btn);
		personal_save_btn = (Button)findViewById(R.id.personal_save_btn);
		personal_head_iv = (AsyncImageView)findViewById(R.id.personal_head_iv);
		personal_mobile_tv = (TextView)findViewById(R.id.personal_mobile_tv);
		personal_name_et = (EditText)findViewById(R.id.personal_name_et);
		personal_qq_et = (EditText)findViewById(R.id.personal_qq_et);
		personal_weChat_et = (EditText)findViewById(R.id.personal_weChat_et);
		personal_email_et = (EditText)findViewById(R.id.personal_email_et);
		personal_address_et = (EditText)findViewById(R.id.personal_address_et);
		
		personal_head_iv.setOnClickListener(this);
		personal_back_btn.setOnClickListener(this);
		personal_save_btn.setOnClickListener(this);
		//同步事件
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				// Upload succeeded: show the new bitmap, persist the imgUrl that UploadImage
				// already stored in gAppContext, then refresh MainActivity's user display.
				case UPDATE:
					personal_head_iv.setImageBitmap(photo);
					SaveHeadPhoto();
					MainActivity.instance.mFrag.SetUserInfo();
					Tools.showToast(PersonalActivity.this,re.getString(R.string.add_relative_upload_success_title));
					break;
				case FAILURE:
					Tools.showToast(PersonalActivity.this,re.getString(R.string.add_relative_upload_failure_title));
					break;
				}
			}
		};
		// Filled before the network load so the number shows even if the request fails; the head
		// view starts from the default drawable with url "-1" until the server's pic url arrives.
		personal_mobile_tv.setText(TormelioApplication.gAppContext.username);
		personal_head_iv.picId = R.drawable.default_head;
		personal_head_iv.setUrl("-1");
		RequestUserInfo();
		// Assigned last, once the views and the handler exist, so PopMenuActivity callbacks find a
		// fully set-up activity.
		instance = this;
	}
	
	@Override
	public void onClick(View v) {
		// Until the profile has loaded, save and photo taps re-send the load instead of acting,
		// while back always works; e.g. with isSuccess false, tapping save calls RequestUserInfo
		// and returns.
		if(!isSuccess && v.getId() != R.id.personal_back_btn){
			RequestUserInfo();
			return;
		}
		
		switch(v.getId()){
		case R.id.personal_back_btn:
			ExitActivity();
			break;
		case R.id.personal_save_btn:
			if(VerificationData())
				SaveUserInfo();
			break;
		case R.id.personal_head_iv:
			// Type 0 makes the menu's camera button call setPhotoType(1) and its gallery button
			// setPhotoType(0).
			popMenu.popPhotoMenu(instance,personal_head_iv,0);
			break;
		}
	}
	//校验输入
	public boolean VerificationData(){
		// Name must be non-blank after trimming; email may be empty, but if given it must pass
		// Tools.isEmail. E.g. a name of "  " fails with a toast, while a name of "Li" with an
		// empty email passes.
		boolean isRight = false;
		if(personal_name_et.getText().toString().trim().length() == 0)
			Tools.showToast(this, "请输入真实姓名");
		else if(personal_email_et.getText().toString().length() > 0 && !Tools.isEmail(personal_email_et.getText().toString()))
			Tools.showToast(this, "请输入正确邮箱");
		else
			isRight = true;
		return isRight;
	}
	//请求个人信息
	public void RequestUserInfo(){
		// With no network nothing is sent and no message is shown. The progress dialog goes into
		// the shared dialog field, which each request overwrites and which its callbacks cancel.
		if(Tools.isNetwork(PersonalActivity.this)){
			dialog = Tools.cereateProgressDialog(PersonalActivity.this,re.getString(R.string.personal_request_title),1);
			dialog.show();
			RequestParams params = new RequestParams();
			params.addHeader("token",TormelioApplication.gAppContext.token);
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST,"https://server.example/app/user/inf.do",params,new RequestCallBack<String>() {
				@Override
				public void onStart() {}
				@Override
				public void onLoading(long total, long current,boolean isUploading) {}
				
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if(dialog!=null)
						dialog.cancel();	
					try {
						// The body is JSON with a string "flag": "0" means the profile is in
						// "results", "100" hands over to MainActivity.CancelAccount(true), and any
						// other value shows the error toast. A missing key throws JSONException,
						// which is caught below and gets the same toast.
						JSONObject result = new JSONObject(responseInfo.result);
						String resultCord = result.getString("flag");
						
						if(resultCord.equals("0")){
							results = result.getJSONObject("results");
						personal_mobile_tv.setText(TormelioApplication.gAppContext.username);	
						personal_name_et.setText(results.getString("name"));
						personal_qq_et.setText(results.getString("qq"));
						personal_weChat_et.setText(results.getString("weChat"));
						personal_email_et.setText(results.getString("email"));
						personal_address_et.setText(results.getString("address"));
						
						// nick and name both take the server's "name" field.
						TormelioApplication.gAppContext.imgUrl = results.getString("pic");
						TormelioApplication.gAppContext.nick = results.getString("name");
						TormelioApplication.gAppContext.name = results.getString("name");
						TormelioApplication.gAppContext.qq = results.getString("qq");
						TormelioApplication.gAppContext.weChat = results.getString("weChat");
						TormelioApplication.gAppContext.email = results.getString("email");
						TormelioApplication.gAppContext.address = results.getString("address");
						
						personal_head_iv.setUrl(TormelioApplication.gAppContext.imgUrl);
						MainActivity.instance.mFrag.SetUserInfo();
						// SaveInfo persists the gAppContext values set just above, so it must come
						// after these assignments.
						SaveInfo();
						// Set last, so a JSONException on any field above keeps the screen in
						// retry mode.
						isSuccess = true;
					}else if(resultCord.equals("100"))
						  MainActivity.instance.CancelAccount(true);
					 else
						Tools.showToast(PersonalActivity.this,re.getString(R.string.request_error_title));
					
					} catch (JSONException e) {
						e.printStackTrace();
						Tools.showToast(PersonalActivity.this,re.getString(R.string.request_error_title));
					}
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
					if(dialog!= null)
						dialog.cancel();
					Tools.showToast(PersonalActivity.this,re.getString(R.string.request_error_title));		
				}
			});
		}
	}
	//保存个人资料
	public void SaveUserInfo(){
		// Without a loaded profile, or without a network, the save is silently ignored.
		if(results != null){
			if(Tools.isNetwork(PersonalActivity.this)){
				dialog = Tools.cereateProgressDialog(PersonalActivity.this,re.getString(R.string.personal_save_rquest_title),1);
				dialog.show();
				RequestParams para = new RequestParams();
				para.addHeader("token", TormelioApplication.gAppContext.token);
				
				// The fields go as query-string parameters on the POST, not as form body entries.
				para.addQueryStringParameter("name",personal_name_et.getText().toString());
				para.addQueryStringParameter("address",personal_address_et.getText().toString());
				para.addQueryStringParameter("qq", personal_qq_et.getText().toString());
				para.addQueryStringParameter("weChat", personal_weChat_et.getText().toString());
				para.addQueryStringParameter("email",personal_email_et.getText().toString());
				HttpUtils http = new HttpUtils();
				http.send(HttpRequest.HttpMethod.POST,"https://server.example/app/user/updateInf.do", para, new RequestCallBack<String>() {
					@Override
					public void onStart() {}
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo){
						if(dialog!= null)
							dialog.cancel();
						try {
							JSONObject result = new JSONObject(responseInfo.result);
							String resultCord = result.getString("flag");
							if(resultCord.equals("0")){
								Tools.showToast(PersonalActivity.this, re.getString(R.string.personal_save_success_title));
								// gAppContext is updated from the edit fields only after the
								// server answers flag "0"; the values are then persisted and the
								// screen closes.
								TormelioApplication.gAppContext.nick = personal_name_et.getText().toString();
								TormelioApplication.gAppContext.name = personal_name_et.getText().toString();
								TormelioApplication.gAppContext.qq = personal_qq_et.getText().toString();
								TormelioApplication.gAppContext.weChat = personal_weChat_et.getText().toString();
								TormelioApplication.gAppContext.address = personal_address_et.getText().toString();
								TormelioApplication.gAppContext.email = personal_email_et.getText().toString();
								MainActivity.instance.mFrag.SetUserInfo();
								SaveInfo();
								ExitActivity();
							}else if(resultCord.equals("100"))
								MainActivity.instance.CancelAccount(true);
							else
								Tools.showToast(PersonalActivity.this, re.getString(R.string.personal_save_failure_title));
						} catch (JSONException e) {
								e.printStackTrace();
								Tools.showToast(PersonalActivity.this, re.getString(R.string.personal_save_failure_title));
						}
					}
					@Override
					public void onLoading(long total, long current,boolean isUploading) {}
					@Override
					public void onFailure(HttpException error, String msg) {
						if(dialog!= null)
							dialog.cancel();
						Tools.showToast(PersonalActivity.this, re.getString(R.string.personal_save_failure_title));
					}
				});
			}
		}
	}
	
	/**
	 * Maps the menu choice to an outside activity: 0 and 2 open a gallery picker, 1 and 3 open the
	 * camera. Only 1 sets EXTRA_OUTPUT, and only when Tools.hasSdcard(), so its image is read back
	 * from the file rather than from the returned intent.
	 */
	public void setPhotoType(int type) {	
		switch(type){
		  case 0:           //从本地图库获取
			  Intent intentFromGallery = new Intent();  
	          intentFromGallery.setType("image/*"); // 设置文件类型  
	          intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);  
	          startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);  
			break;	
		  case 1:          //拍摄照片
			  Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
			  // Without an SD card the camera still starts but with no output file;
			  // onActivityResult then shows a toast instead of cropping.
			  if (Tools.hasSdcard()) {  
			   intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(Environment.getExternalStorageDirectory(),PersonalActivity.IMAGE_FILE_NAME)));  
			   }  
			   startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
			   break;
		  case 2: 
			  Intent intentGallery = new Intent();  
			  intentGallery.setType("image/*"); // 设置文件类型  
			  intentGallery.setAction(Intent.ACTION_GET_CONTENT);  
			  startActivityForResult(intentGallery, POSITIVE_IMAGE_REQUEST_CODE);
			  break;
		  case 3:
			  Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			  startActivityForResult(openCameraIntent, POSITIVE_REQUEST_CODE);
			  break;
		}
	}
	//拍摄头像的
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
	 // Gallery and camera results both feed startPhotoZoom, whose crop comes back here with
	 // RESULT_REQUEST_CODE and ends in getImageToView, so one photo passes through this method
	 // twice.
	 if (resultCode != RESULT_CANCELED) {   
	 switch (requestCode) {    
		 case IMAGE_REQUEST_CODE:   
		   startPhotoZoom(data.getData());   
		   break;    
		 //启动相机为图片存值，从存储卡提取到Uir并进行裁剪   
		 case CAMERA_REQUEST_CODE:     
		   if (Tools.hasSdcard()){ 	    
			File tempFile = new File(Environment.getExternalStorageDirectory()+ "/"+ PersonalActivity.IMAGE_FILE_NAME);
		  	startPhotoZoom(Uri.fromFile(tempFile));    
	       }else{    
		  	Tools.showToast(PersonalActivity.this,re.getString(R.string.add_relative_file_null_title));  
		   }  
		   break;   
		   //Android自带的提取方式
		 case RESULT_REQUEST_CODE:     
		  //有可能点击舍弃图片，其实还是会先处理，然后取消  
			 if (data != null){   
				 getImageToView(data);  
			 }   
	      break;
		  case POSITIVE_REQUEST_CODE:    
			  data.getExtras().get("data");  
			  break;
		  }  
	 }  
	 super.onActivityResult(requestCode, resultCode, data);  
	}  
	//裁剪图片
	public void startPhotoZoom(Uri uri) {  
	  // Asks a crop activity for a 1:1 image sized to the head view's current width and height,
	  // returned inline as a bitmap ("return-data") under RESULT_REQUEST_CODE; e.g. a 120x120 view
	  // asks for a 120x120 crop.
	  Intent intent = new Intent("com.android.camera.action.CROP");  
	  intent.setDataAndType(uri, "image/*");  
	  // 设置裁剪  
	  intent.putExtra("crop", "true");  
	  // aspectX aspectY 是宽高的比例  
	  intent.putExtra("aspectX", 1);  
	  intent.putExtra("aspectY", 1);  
	  // outputX  outputY 是裁剪图片宽高  
	  intent.putExtra("outputX", personal_head_iv.getWidth());  
	  intent.putExtra("outputY", personal_head_iv.getHeight());  
	  intent.putExtra("return-data", true);  
	  startActivityForResult(intent, RESULT_REQUEST_CODE);  
	}  
	  
	// 将进行剪裁后的图片显示到UI界面上  
	@SuppressLint("NewApi")
	private void getImageToView(Intent data) {  
	  // Reads the cropped bitmap from the "data" extra and passes it through
	  // BitmapUtils.getCornerBitmap with 20. When online, it sends the bytes on a new thread,
	  // because UploadImage does blocking network I/O; offline, the photo is kept in the field but
	  // neither shown nor sent.
	  Bundle extras = data.getExtras();  
	  if (extras != null) {  
	   photo = extras.getParcelable("data");  
	   photo = BitmapUtils.getCornerBitmap(photo, 20);
	   if(Tools.isNetwork(PersonalActivity.this)){
			dialog = Tools.cereateProgressDialog(PersonalActivity.this,re.getString(R.string.add_relative_upload_photo_ts),1);
			dialog.show();
			new Thread(){
		    	public void run(){
		    		UploadImage(0,new ByteArrayInputStream(BitmapUtils.Bitmap2Bytes(photo)));
		    	}
		    }.start();
			
		}
	  }  
	 }
	
	/**
	 * Sends the image as the raw POST body with the token header, then reads one line of a 200
	 * reply as JSON. Flag "0" stores "pic" in gAppContext.imgUrl and posts UPDATE; flag "100" runs
	 * CancelAccount on the UI thread; any other flag, an empty reply, a non-200 code or an
	 * exception posts FAILURE. Messages are only sent when type is 0, the value getImageToView
	 * passes. Must run off the main thread.
	 */
	public void UploadImage(int type,InputStream file){
		HttpURLConnection conn = null;
	    DataOutputStream outStream = null;
	    int res = 0;
	    try {
	      URL url = new URL("https://server.example/app/user/photo.do");
	      conn = (HttpURLConnection) url.openConnection();
	      conn.setDoInput(true);
	      conn.setDoOutput(true); 
	      conn.setUseCaches(false);
	      conn.setRequestMethod("POST");
	      conn.setConnectTimeout(10000);
	      conn.setRequestProperty("Connection", "Keep-Alive");
	      conn.setRequestProperty("Charset", "UTF-8");
	      conn.setRequestProperty("Content-Type","text/html");
	      conn.setRequestProperty("token", TormelioApplication.gAppContext.token);
	      conn.addRequestProperty("token", TormelioApplication.gAppContext.token);
	      conn.connect();
	       
	      OutputStream out = conn.getOutputStream();
	      outStream = new DataOutputStream(out);
	      
	      byte[] buffer = new byte[1024];
	      int len = 0;
	      // read returns -1 at end of stream and may fill less than the buffer, so only len bytes
	      // are written; e.g. a 2500-byte image goes as 1024, 1024 and 452.
	      while((len = file.read(buffer,0,buffer.length)) != -1){
	    	  outStream.write(buffer,0,len);  
	      }
	      
	      outStream.flush();
	      outStream.close();
	      res = conn.getResponseCode();
	      if (res == 200) {
	    	if(dialog!=null)
				dialog.cancel();	
	        InputStream inStrm = conn.getInputStream();
	        String temp = new BufferedReader(new InputStreamReader(inStrm,"UTF-8")).readLine();
	        if(temp != null){
	        	JSONObject imageJson= new JSONObject(temp);
	        	String flag = imageJson.getString("flag");
	        	if(flag.equals("0")){
		        	if(type == 0){
			        	TormelioApplication.gAppContext.imgUrl = imageJson.getString("pic");
			        	mHandler.sendEmptyMessage(UPDATE);
						}
				}else if(flag.equals("100"))
					runOnUiThread(new Runnable(){public void run(){MainActivity.instance.CancelAccount(true);}});
	        	else
		        	if(type == 0)
		        		mHandler.sendEmptyMessage(FAILURE);
	        }else
	        	if(type == 0)
	        		mHandler.sendEmptyMessage(FAILURE);
	        inStrm.close();
	      }else {
	    	if(dialog!=null)
					dialog.cancel();
	        if(type == 0)
	        	mHandler.sendEmptyMessage(FAILURE);
	      }
	      
	    } catch (Exception e) {
	      e.printStackTrace();
	      if(dialog!=null)
				dialog.cancel();
	      if(type == 0)
	    	  mHandler.sendEmptyMessage(FAILURE);
	    } finally {
	      // Releases the connection on every path, including after an exception.
	      if(conn != null)
	    	  conn.disconnect();
	    }
	}
	//转义SQL字符串中的单引号
	private static String escapeSql(String value){
		return value == null ? null : value.replace("'", "''");
	}
	/**
	 * Writes only gAppContext.imgUrl to the user_info row whose username matches
	 * gAppContext.username; runs from the UPDATE message after UploadImage stored the new url.
	 */
	public void SaveHeadPhoto(){
		TormelioApplication.gAppContext.getmDBHelper().execSql("update user_info" + 
				" set imgUrl='"+escapeSql(TormelioApplication.gAppContext.imgUrl)+
				"' where username='" + escapeSql(TormelioApplication.gAppContext.username)+"'");
	}
	/**
	 * Writes every profile field held in gAppContext to the user_info row for the current
	 * username, so callers must update gAppContext first.
	 */
	public void SaveInfo(){
		TormelioApplication.gAppContext.getmDBHelper().execSql("update user_info set nick='"+
				escapeSql(TormelioApplication.gAppContext.nick)+"',imgUrl='"+
				escapeSql(TormelioApplication.gAppContext.imgUrl)+"',name='"+
				escapeSql(TormelioApplication.gAppContext.name)+"',address='"+
				escapeSql(TormelioApplication.gAppContext.address)+"',qq='"+
				escapeSql(TormelioApplication.gAppContext.qq)+"',weChat='"+
				escapeSql(TormelioApplication.gAppContext.weChat)+"',email='"+
				escapeSql(TormelioApplication.gAppContext.email)+"'" + " where username='" + 
				escapeSql(TormelioApplication.gAppContext.username)+"'");
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Frees the head bitmap's pixels, so photo must not be drawn after this.
		if(photo != null)
			photo.recycle();
		// Clears the static reference only if no newer PersonalActivity has replaced it.
		if(instance == this)
			instance = null;
	}
}
