/*
 * Shows the image decoded from the asset scene.jpg under a navigation bar sized to the device's
 * stored top bar height. It prints the coordinates of each touch on the image to standard output,
 * and a text view in the bar closes the screen with the close animation.
 */
package com.cloud.sea.ddtandroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cloud.sea.ddtandroid.plus.SeawindApplication;

import java.io.IOException;
import java.io.InputStream;

public class TestBoxAtv extends Activity {
	 private TextView txb1 ;
	 private ImageView mImageView;
     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         this.setContentView(R.layout.testbox);
         mImageView = (ImageView)findViewById(R.id.photo2);
		 RelativeLayout r1=(RelativeLayout)findViewById(R.id.navbar);		 
		 // The bar's layout params are changed before the first layout pass, so the new height
		 // takes effect without a requestLayout call.
		 r1.getLayoutParams().height=SeawindApplication.device.topbarHeight;
		 try {		
			  Intent i = getIntent();
			  // The "scale" extra is only logged, and it is null when the starting intent does not
			  // carry it.
			  String scale=i.getStringExtra("scale");
			  Log.d("ppt", "scale="+scale);
              InputStream inputStream = getAssets().open("scene.jpg");             
              Bitmap bit = BitmapFactory.decodeStream(inputStream);
              mImageView.setImageBitmap(bit);
              inputStream.close();
         } catch (IOException e) {
             e.printStackTrace();
         }
         mImageView.setOnTouchListener(new View.OnTouchListener(){
 			@Override
 			public boolean onTouch(View v, MotionEvent event) {
 				System.out.println("当前获取位置："+event.getX()+"   "+event.getY());
					// Returning false leaves the event unconsumed, so the view's own onTouchEvent
					// still runs after the coordinates are printed.
					return false;
 			}          
         });  
		 txb1 = (TextView)findViewById(R.id.btnx1);
		 txb1.setOnClickListener(new View.OnClickListener(){      
				public void onClick(View v){
					finish();
					overridePendingTransition(0,R.anim.activity_close);
				}
			});
     }
}
