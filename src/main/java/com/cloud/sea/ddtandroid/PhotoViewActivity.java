/*
 * Shows one large picture: the layout's LargeImageView is given a stream opened on the asset
 * scene.jpg, and an open failure is only printed.
 */
package com.cloud.sea.ddtandroid;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.cloud.sea.ddtandroid.plus.photobox.LargeImageView;

import java.io.IOException;
import java.io.InputStream;

public class PhotoViewActivity extends Activity {

    private  LargeImageView mLargeImageView;
    private ImageView mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photoview_v_activity);

        /**
         * 加载大图
         */
        mLargeImageView = (LargeImageView)findViewById(R.id.imageView1);
        // 要加载的图片流
        InputStream inputStream = null;
        try {
            // If this throws, the view never gets a stream and the layout shows without the
            // picture.
            inputStream = getAssets().open("scene.jpg");
            mLargeImageView.setInputStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
