/*
 * Shows the about screen, sizes its top bar from the shared device metrics, and closes it with a
 * custom exit animation when the close button is tapped.
 */
package com.cloud.sea.ddtandroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cloud.sea.ddtandroid.plus.SeawindApplication;

public class AboutActivity extends Activity
{

    private ImageView btncs;
    private RelativeLayout tbar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atv_about);

        tbar = (RelativeLayout) findViewById(R.id.topbar);
        ViewGroup.LayoutParams layoutparam = tbar.getLayoutParams();
        // SeawindApplication.device must already be set before this activity is created, or this
        // line throws a NullPointerException.
        layoutparam.height = SeawindApplication.device.topbarHeight;

        btncs = (ImageView) findViewById(R.id.btn_close);
        btncs.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                AboutActivity.this.finish();
                // Called right after finish(): 0 gives the activity underneath no enter animation,
                // while activity_close plays on this one as it leaves.
                overridePendingTransition(0, R.anim.activity_close);
            }
        });
    }

}
