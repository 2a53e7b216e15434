/*
 * Shows the signed-in account's coin count and account number, and lets the user open the password
 * screen or log out. Both network calls run on worker threads and send the shared cookie store's
 * cookies. Results come back through handler, whose handleMessage runs on the main thread and is
 * the only code here that touches the views. GetUserInfo fills md before it sends message 11, so
 * the handler reads md only after it is set. A logout reply containing "success" sends 1, which
 * clears the shared login state, posts an event and closes the screen.
 */
package com.cloud.sea.ddtandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cloud.sea.ddtandroid.data.MessageEvent;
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

import org.greenrobot.eventbus.EventBus;

public class UserHomeActivity  extends Activity {
	private Context cnt;
	private TextView btn4;
	private TextView btn_pwd;
	private TextView uname;
	private TextView coinV;
	private UserInfoModel md;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.userhome_form);
	   cnt=this;
	   btn4 = (TextView) findViewById(R.id.btn_logout);;
	   // Logout does blocking network I/O, so it runs on a new thread, because Android rejects
	   // network calls on the main thread.
	   btn4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread() {
					@Override
					public void run() {
						logOut();
					}

				}.start();
			}
      });
	   // The coin and account views are looked up before initdata starts, because message 11
	   // writes to them.
	   coinV=(TextView) findViewById(R.id.coins);
	   uname=(TextView) findViewById(R.id.txtUname);
	   
	   btn_pwd=(TextView) findViewById(R.id.repwd);
	   btn_pwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent fm=new Intent(cnt,UserPwdActivity.class);	
				startActivity(fm);
			}
      });
	   
	   initdata();
	   
	}
		 
    public void logOut() {
		 
		try {
			
			String ul=SeawindApplication.logoutApiUrl;
			URL url = new URL(ul);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			// Cookies are attached only when the shared store holds any, so an empty store sends
			// the request without them.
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
			Log.d("login", "注销登录返回数据:" + sb.toString());
			connection.disconnect();
			// Any reply containing the substring "success" counts as a logout, e.g.
			// {"status":"success"}. Every other reply, including an empty body, sends 0. An
			// exception ends the method without sending any message.
			if(sb.toString().indexOf("success")>-1){
							handler.sendEmptyMessage(1);
			
			}else{
				handler.sendEmptyMessage(0);
			}
		}

		catch (MalformedURLException e) {
							
		} catch (IOException e) {
							
		}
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
	            // Gson returns null for an empty body, and a parse error is caught below. In both
	            // cases no message is sent and the views keep their layout text.
	            md = gson.fromJson(sb.toString(),type);
	            if (md != null) handler.sendEmptyMessage(11);
			}catch(Exception ers){
			
			}
			
		}

		catch (MalformedURLException e) {
						
		} catch (IOException e) {
						
		}
	}
	/**
	 * This Handler is created on the main thread together with the activity, so it delivers
	 * messages on the main looper.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(getApplicationContext(), "账号或密码错误,请重试...",Toast.LENGTH_SHORT).show();
				break;
			case 11:
				coinV.setText("我的金币 "+String.valueOf(md.Coin)+" 个");
				uname.setText("账号 : "+String.valueOf(md.QQ));
				break;
			
			case 1:
				
				SeawindApplication.u.isLogin=false;
			
				SeawindApplication.u.NickName="会员登录";
				Toast.makeText(getApplicationContext(), "您已经退出登录",Toast.LENGTH_SHORT).show();
				
				// Subscribers on the default EventBus receive this event with type 1444 before
				// this screen finishes.
				MessageEvent ms=new MessageEvent("退出登录状态");
			   	ms.typeid=1444;//登陆状态
			   	EventBus.getDefault().post(ms);
				UserHomeActivity.this.finish();
				break;
			}

		}
	};
}
