/*
 * Shows the charge screen with a top bar sized from device settings and a close icon that finishes
 * the activity.
 */
package com.cloud.sea.ddtandroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cloud.sea.ddtandroid.plus.SeawindApplication;

public class ChargeActivity extends Activity {

	private ImageView btncs;
	private RelativeLayout tbar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.atv_charge);
		tbar = (RelativeLayout)findViewById(R.id.topbar);
		// The top bar height is set from SeawindApplication.device in code, so the layout file's
		// value is overridden.
		tbar.getLayoutParams().height = SeawindApplication.device.topbarHeight;
		btncs = (ImageView)findViewById(R.id.btn_close);
		btncs.setOnClickListener(new View.OnClickListener(){
      	  public void onClick(View v){
      		 finish();
      		 // Runs right after finish so the exit plays activity_close, with 0 for no enter
      		 // animation.
      		 overridePendingTransition(0, R.anim.activity_close);
      	  } 
      	});
	}
	
	
}
