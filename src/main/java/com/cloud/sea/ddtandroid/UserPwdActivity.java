/*
 * Shows a password-change screen whose account field is filled from the server rather than typed.
 * onCreate locks the screen to portrait, makes that field unfocusable and starts a worker thread.
 * The thread fetches the user record with the shared cookies, parses it into md, then sends
 * message 11, and the handler writes the account number on the main thread. The close icon
 * finishes the activity with a closing animation.
 */
package com.cloud.sea.ddtandroid;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cloud.sea.ddtandroid.data.UserInfoModel;
import com.cloud.sea.ddtandroid.plus.SeawindApplication;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UserPwdActivity extends Activity {
	private static final String TAG = "login";
	private TextView tiptx;

	private Button bnLogin;
	private EditText txtUac;

	private Context cnt;

	
	private RelativeLayout tou;
	LinearLayout mb;
	private ImageView btncs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 竖屏
		setContentView(R.layout.user_changepassword_form);
		cnt=this;
		
		mb = (LinearLayout) findViewById(R.id.mbox);

		txtUac=(EditText)findViewById(R.id.userNameText);;
		// Both focus flags are cleared so the field cannot be edited by touch or keyboard; it only
		// displays the fetched account.
		txtUac.setFocusable(false);
		txtUac.setFocusableInTouchMode(false);
		
		tou = (RelativeLayout) findViewById(R.id.tou);
		// The view is raised above its siblings so it draws on top of the rest of its parent.
		tou.bringToFront();

		btncs = (ImageView) findViewById(R.id.btn_close);
		btncs.setOnClickListener(new View.OnClickListener() {
		 @Override
		 public void onClick(View v) {
			 finish();
			  // This is called right after finish, so the exit uses the close animation and no
			  // enter animation (0).
			  overridePendingTransition(0,R.anim.activity_close); 
		 }
	});
	        
	initdata();
	
	}
	private void initdata() {
	
		new Thread() {
			@Override
			public void run() {
				try {
					
					GetUserInfo();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}	      
	Gson gson = new Gson();
	public void GetUserInfo() {
			try {
				String ul="http://api.appserver.example/api/account/GetUserInfo";
				URL url = new URL(ul);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				// Cookies from the shared store are attached only when it holds any.
				if(SeawindApplication.cm.count()>0){
					SeawindApplication.cm.setCookies(connection);		
				}
				connection.connect();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), "utf-8"));
				StringBuilder sb = new StringBuilder();
				String lines = "";
				while ((lines = reader.readLine()) != null) {
					String unicode = new String(lines.getBytes(), "utf-8");
					sb.append(unicode);
				}
				reader.close();
				Log.d("login", "返回数据:" + sb.toString());
				connection.disconnect();
				try{
					Type type = new TypeToken<UserInfoModel>() {
		            }.getType();
		            // md is written on the worker thread and read by the handler only after
		            // message 11, which is sent after this assignment. A null result or a parse
		            // error sends nothing.
		            md = gson.fromJson(sb.toString(),type);
		            if (md != null) handler.sendEmptyMessage(11);
				}catch(Exception ers){
				
				}
				
			}

			catch (MalformedURLException e) {
							
			} catch (IOException e) {
							
			}
		}
	private UserInfoModel md;
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// In this class GetUserInfo sends only 11, which fills the account field.
			switch (msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(), "账号或密码错误,请重试...",Toast.LENGTH_SHORT).show();
				break;
			case 11:
				txtUac.setText(String.valueOf(md.QQ));
		
				break;
			}

		}
	};

}
