/*
 * Shows the bundled scene.jpg asset under a navbar whose height comes from the app-wide device
 * settings, logs every touch position on the image, and closes with a custom exit animation. The
 * "scale" intent extra is read only for logging.
 */
package com.cloud.sea.ddtandroid.plus.photobox;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cloud.sea.ddtandroid.R;
import com.cloud.sea.ddtandroid.plus.SeawindApplication;

import java.io.IOException;
import java.io.InputStream;

public class ScaleHBox extends Activity  {

	private TextView closeButton;
	private ImageView mImageView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.testbox); //全局布局
		mImageView = (ImageView) this.findViewById(R.id.photo2);
		RelativeLayout navbar = (RelativeLayout) this.findViewById(R.id.navbar);
		// Sizing must follow setContentView, since the navbar only exists once the layout is
		// inflated.
		navbar.getLayoutParams().height = SeawindApplication.device.topbarHeight;
		
		
		try {
			// A missing extra yields null, logged as "scale=null".
			String scale = this.getIntent().getStringExtra("scale");
			Log.d("ppt","scale="+scale);
			InputStream inputStream = this.getAssets().open("scene.jpg");
			
			// decodeStream returns null for undecodable data, leaving the image view empty.
			Bitmap bit = BitmapFactory.decodeStream(inputStream);
			mImageView.setImageBitmap(bit);
			inputStream.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}

		mImageView.setOnTouchListener(new View.OnTouchListener() {  
            @Override  
            public boolean onTouch(View view, MotionEvent event) { 
            	System.out.println("当前获取位置："+event.getX()+"   "+event.getY());
            	
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;  
            }  
        });
		
		
		closeButton = (TextView)this.findViewById(R.id.btnx1);
		closeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
				// Called right after finish() so this exit animation replaces the default
				// transition.
				ScaleHBox.this.overridePendingTransition(0, R.anim.activity_close); //无入场动画，以关闭动画退出
			}
		});
		
	}
	
	
}
