/*
 * Collects an account name and a password typed twice, checks them locally, and posts them with a
 * fixed usertype of "4" to the registration URL held by SeawindApplication through its shared
 * Volley request queue. A valid submit disables the button and starts a RegThread, which builds
 * and enqueues a NormalPostRequest whose form body is the map returned by getParams. Volley parses
 * the reply into a JSONObject, and the two listeners turn the outcome into code 0, 1 or 2 for the
 * handler. The handler shows a toast and then either re-enables the button or closes the screen.
 */
package com.cloud.sea.ddtandroid;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.percent.PercentRelativeLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cloud.sea.ddtandroid.plus.SeawindApplication;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	private static final String TAG = "login";
	private Button bnLogin;
	private EditText umc,pwd,cpwd;
	private TextView tiptx ;
	private ImageView btncs ;
	private Context cnt;
	private PercentRelativeLayout logoLayout;
	private RelativeLayout  tou;
	LinearLayout mb;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		cnt=this;
		setContentView(R.layout.register_form1);		 
		tou= (RelativeLayout) this.findViewById(R.id.tou);
		// bringToFront draws the header last among its siblings, so it stays on top wherever they
		// overlap.
		tou.bringToFront();
		umc = (EditText) findViewById(R.id.userNameText);
		pwd = (EditText) findViewById(R.id.passwdText);
		cpwd = (EditText) findViewById(R.id.passwdText2);
		tiptx= (TextView) this.findViewById(R.id.tiptxt);	
		btncs = (ImageView) findViewById(R.id.btn_close);
		btncs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
				// Passing 0 as the enter animation leaves the screen below unanimated while this
				// one plays the close animation.
				overridePendingTransition(0,R.anim.activity_close);
			}
		});
		
		bnLogin = (Button) findViewById(R.id.bnLogin);
		bnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The checks run in order and stop at the first failure, so only one toast appears
				// per tap. The account name and password each need at least five characters.
				if(umc.getText().length()<5){
					Toast.makeText(cnt, "请输入QQ号码!",Toast.LENGTH_SHORT).show();
				}
				else if(pwd.getText().length()<5){
					Toast.makeText(cnt, "请输入密码!",Toast.LENGTH_SHORT).show();
				}
				else if(!cpwd.getText().toString().equals(pwd.getText().toString())){
					Toast.makeText(cnt, "两次输入密码不一致!",Toast.LENGTH_SHORT).show();
				}
				else  if(umc.getText().length()>4 &&  pwd.getText().length()>4){
						HashMap<String,String> pm=new HashMap<String,String>();
						pm.put("uname", umc.getText().toString());
						pm.put("pwd", pwd.getText().toString());
						pm.put("usertype", "4");
						// The button stays disabled until the handler receives code 0 or 2. On
						// code 1 the activity finishes instead.
						bnLogin.setEnabled(false);
						RegThread rt =new RegThread(pm);
						rt.start();
				}
			}
		});
	}
	/**
	 * Calls RegisterByQq off the UI thread. The call only enqueues a request, and Volley performs
	 * the network I/O on its own threads.
	 */
	private class RegThread extends Thread {
		private HashMap<String,String> pm;
		public RegThread(HashMap<String,String> m) {
			pm=m;
		}
		@Override
		public void run() {
			RegisterByQq(pm);
		}
	}
	void RegisterByQq(HashMap<String,String> pm){		
		String httpurl=SeawindApplication.regQqApiUrl;
		NormalPostRequest npr =new NormalPostRequest(httpurl,
		    new Response.Listener<JSONObject>() {
		        @Override
		        public void onResponse(JSONObject response) {
		        	Log.d(TAG, "response -> " + response.toString());
		        	// Code 1 is sent only when the reply's JSON text contains "success" at an
		        	// index above 0. For example, {"status":"success"} gives index 11, which
		        	// yields code 1. Any other parsed reply yields code 0.
		        	if(response.toString().indexOf("success")>0){
		        		 handler.sendEmptyMessage(1);		        		 
		        	}
		        	else{
		        		handler.sendEmptyMessage(0);
		        	}		           
		        }
		    }, new Response.ErrorListener() {
		        @Override
		        public void onErrorResponse(VolleyError error) {
		            Log.e(TAG, error.getMessage(), error);    
		            // Any Volley failure ends here as code 2, including a ParseError produced by
		            // parseNetworkResponse.
		            handler.sendEmptyMessage(2);
		        }
		    }, pm);
		    		
		SeawindApplication.get().getRequestQueue().add(npr);
	}	
	
	/**
	 * Volley form-encodes the map returned by getParams as the POST body, and this class hands the
	 * parsed reply back to the listener given at construction.
	 */
	private class NormalPostRequest extends Request<JSONObject> {
	    private Response.Listener<JSONObject> mListener;
	    private Map<String, String> mMap;
	    public String qUrl="";
	    public NormalPostRequest( String url, Response.Listener<JSONObject> listener,
	            Response.ErrorListener errorListener, Map<String, String> map) {
	        super(Method.POST, url, errorListener);
	        qUrl=url;
	        mListener = listener;
	        mMap = map;
	    }
	    @Override
	    protected Map<String, String> getParams() throws AuthFailureError{
	        return mMap;
	    }
	    @Override
	    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
	        Response response1;
	        try {
	            // The body is decoded with the charset named in the Content-Type header. Volley's
	            // parseCharset falls back to ISO-8859-1 when the header names none.
	            String jsonString  = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
	            response1= Response.success(new JSONObject(jsonString),
	                    HttpHeaderParser.parseCacheHeaders(response));
	        } catch (UnsupportedEncodingException e) {
	            // Both failures become a ParseError, which Volley routes to the error listener, so
	            // the handler receives code 2.
	            response1= Response.error(new ParseError(e));
	        } catch (JSONException je) {
	            response1 = Response.error(new ParseError(je));
	        }
	        return response1;        
	    }
	    @Override
	    protected void deliverResponse(JSONObject response) {
	       // Volley calls this on the main thread, and the handler is then sent code 0 or 1.
	       mListener.onResponse(response);
	    }
	}
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, which
	 * is the main thread. Because of this, handleMessage may touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:				
				// Code 0 means the server replied without a success marker. The toast reports a
				// bad account or password format, and the button is re-enabled for another try.
				Toast.makeText(getApplicationContext(),"账号或密码格式错误,请重试...", Toast.LENGTH_SHORT).show();
				bnLogin.setEnabled(true);
				break;				
			case 1:
				Toast.makeText(getApplicationContext(),"注册成功，请登录!",Toast.LENGTH_SHORT).show();
				// Finishes without re-enabling the button, because the screen is being closed.
				finish();
				break;
			case 2://网络错误
				bnLogin.setEnabled(true);
				Toast.makeText(getApplicationContext(),"网络错误,请重试...", Toast.LENGTH_SHORT).show();
				break;			
			}
		}
	};
}
