package com.cloud.sea.ddtandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cloud.sea.ddtandroid.data.LoginData;
import com.cloud.sea.ddtandroid.data.MessageEvent;
import com.cloud.sea.ddtandroid.data.UserInfoModel;
import com.cloud.sea.ddtandroid.plus.SeawindApplication;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.greenrobot.eventbus.EventBus;

/**
 * Login screen: checks the entered number and password, posts them on a worker thread and reports
 * the result through the handler on the main thread.
 */
public class LoginActivity extends Activity {
	private static final String TAG = "login";
	private Button bnLogin;
	private EditText umc, pwd;
	private TextView tiptx;
	private ImageView btncs;
	private Context cnt;
	private RelativeLayout tou;
	private LoginData ld;
	Gson gson = new Gson();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cnt = this;
		setContentView(R.layout.login_form);
		tou = (RelativeLayout) this.findViewById(R.id.tou);
		tou.bringToFront();
		umc = (EditText) findViewById(R.id.userNameText);
		pwd = (EditText) findViewById(R.id.passwdText);
		tiptx = (TextView) this.findViewById(R.id.tiptxt);
		btncs = (ImageView) findViewById(R.id.btn_close);
		btncs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
				overridePendingTransition(0, R.anim.activity_close);
			}
		});
		findViewById(R.id.txt_reg).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivity(new Intent(cnt, RegisterActivity.class));
			}
		});
		bnLogin = (Button) findViewById(R.id.bnLogin);
		bnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (umc.getText().length() < 5) {
					Toast.makeText(cnt, "请输入QQ号码!", Toast.LENGTH_SHORT).show();
				} else if (pwd.getText().length() < 5) {
					Toast.makeText(cnt, "请输入密码!", Toast.LENGTH_SHORT).show();
				} else {
					bnLogin.setEnabled(false);
					final String uname = umc.getText().toString();
					final String pass = pwd.getText().toString();
					new Thread() {
						@Override
						public void run() {
							login(uname, pass);
						}
					}.start();
				}
			}
		});
	}

	public void login(String uname, String pass) {
		try {
			URL url = new URL(SeawindApplication.loginApiUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = connection.getOutputStream();
			os.write(("uname=" + URLEncoder.encode(uname, "utf-8") + "&pwd=" + URLEncoder.encode(pass, "utf-8")).getBytes("utf-8"));
			os.close();
			SeawindApplication.cm.storeCookies(connection);
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(), "utf-8"));
			StringBuilder sb = new StringBuilder();
			String lines;
			while ((lines = reader.readLine()) != null) {
				sb.append(lines);
			}
			reader.close();
			Log.d(TAG, "登录返回数据:" + sb.toString());
			connection.disconnect();
			ld = gson.fromJson(sb.toString(), LoginData.class);
			handler.sendEmptyMessage(ld != null && ld.state == 1 ? 1 : 0);
		} catch (IOException | RuntimeException e) {
			Log.d(TAG, "登录错误:" + e);
			handler.sendEmptyMessage(2);
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				bnLogin.setEnabled(true);
				Toast.makeText(getApplicationContext(), ld == null ? "账号或密码错误,请重试..." : ld.msg, Toast.LENGTH_SHORT).show();
				break;
			case 1:
				UserInfoModel u = new UserInfoModel();
				u.isLogin = true;
				u.NickName = ld.nickname;
				u.UserID = ld.uid;
				u.UserName = ld.uname;
				SeawindApplication.u = u;
				MessageEvent ms = new MessageEvent("登录成功");
				ms.typeid = 1444;
				EventBus.getDefault().post(ms);
				finish();
				break;
			case 2:
				bnLogin.setEnabled(true);
				Toast.makeText(getApplicationContext(), "网络错误,请重试...", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
}
