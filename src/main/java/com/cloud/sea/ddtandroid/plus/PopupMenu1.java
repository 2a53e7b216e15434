/*
 * Shows a small dropdown menu with four rows and the user's nickname, built from
 * R.layout.popup_menu1. Each row click becomes a MENUITEM and a title, which go to the registered
 * OnItemClickListener before the popup closes. uOnline tracks whether the displayed user is logged
 * in.
 */
package com.cloud.sea.ddtandroid.plus;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cloud.sea.ddtandroid.R;
import com.cloud.sea.ddtandroid.data.UserInfoModel;

public class PopupMenu1 extends PopupWindow implements View.OnClickListener {
    private View popView;
    private Activity activity;
    private View v_item1, v_item2, v_item3, v_item4;
    private OnItemClickListener onItemClickListener;
    private UserInfoModel user;
    public boolean uOnline = false;
    public enum MENUITEM {
        ITEM1, ITEM2, ITEM3, ITEM4
    }

    public PopupMenu1(Activity context,UserInfoModel userInfo) {
        super(context);
        this.activity = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popView = inflater.inflate(R.layout.popup_menu1, null);
        setContentView(popView);
        // 120dp converted to pixels; the height follows the content.
        setWidth(dip2px(context, 120));
        setHeight(ActionBar.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);

        // A non-null background lets outside touches dismiss the popup on older platform releases.
        this.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        user = userInfo;
        if(user.isLogin){
            TextView tv = (TextView) popView.findViewById(R.id.uname);
            tv.setText(user.NickName);
            uOnline = true;
        }

        v_item1 = popView.findViewById(R.id.ly_item1);
        v_item2 = popView.findViewById(R.id.ly_item2);
        v_item3 = popView.findViewById(R.id.ly_item3);
        v_item4 = popView.findViewById(R.id.ly_item4);

        v_item1.setOnClickListener(this);
        v_item2.setOnClickListener(this);
        v_item3.setOnClickListener(this);
        v_item4.setOnClickListener(this);
    }

    /**
     * Shifts the dropdown left by half the gap between screenWidth and physicsWidth: 1080 against
     * 1200 gives dx 120 and an x offset of -60px, and y moves up 8dp.
     */
    public void showLocation(int resourId){
        int dx = SeawindApplication.device.screenWidth==SeawindApplication.device.physicsWidth? 0 :
                Math.abs( SeawindApplication.device.screenWidth - SeawindApplication.device.physicsWidth );

        Log.d("sz","dx="+dx );
        showAsDropDown( activity.findViewById(resourId), dip2px(activity, -0) - dx/2, dip2px(activity, -8));
    }

    /**
     * A logged-out model also replaces the global SeawindApplication.u with a new guest, while the
     * label still shows the passed model's NickName.
     */
    public void updateUserInfo(UserInfoModel d){
        if(d.isLogin ){
            user = d;
        }else{
            UserInfoModel guest = new UserInfoModel();
            guest.isLogin = false;
            SeawindApplication.u = guest;
        }
        TextView tv = (TextView) popView.findViewById(R.id.uname);
        tv.setText(d.NickName);
        uOnline = d.isLogin;
    }

    @Override
    public void onClick(View v) {
        MENUITEM item = null;
        String title = "";
        // A view that matches no row leaves item null and title empty, and the listener is still
        // called.
        if (v == v_item1) {
            item = MENUITEM.ITEM1;
            title = "选项卡一";
        }

        else if (v == v_item2) {
            item = MENUITEM.ITEM2;
            title = "选项卡二";
        }

        else if (v == v_item3) {
            item = MENUITEM.ITEM3;
            title = "选项卡三";
        }

        else if (v == v_item4) {
            item = MENUITEM.ITEM4;
            title = "选项卡四";
        }


        if (onItemClickListener != null) {
            onItemClickListener.onClick(item, title);
        }

        // Dismisses after every click, with or without a listener.
        dismiss();
    }

    /**
     * Rounds by adding 0.5 before the cast: 120dp at density 2.0 gives 240, but the cast truncates
     * toward zero, so -8dp at density 2.0 gives -15.
     */
    public int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    public void setOnItemClickListener(OnItemClickListener onClickListener) {
        onItemClickListener = onClickListener;
    }

    public interface OnItemClickListener {
        void onClick(MENUITEM item, String title);
    }

}
