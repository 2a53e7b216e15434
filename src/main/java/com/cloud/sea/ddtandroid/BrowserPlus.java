/*
 * Declares an Activity that only holds WebView, context, root view and tag fields, with no
 * methods.
 */
package com.cloud.sea.ddtandroid;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

/**
 * Description:加强版WebView类
 *
 */
public class BrowserPlus extends Activity {

	private String TAG = "WX";
	private WebView mWebView;
	private Context context;
	private View root;
	
}
