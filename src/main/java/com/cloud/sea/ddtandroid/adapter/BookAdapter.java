/*
 * Supplies page views for a paged book display, mapping each position onto a PageData entry modulo
 * the list size so the pages repeat repeatCount times. getView inflates or reuses a page layout,
 * shows the page picture from SDCardHelper and the 1-based page number, and wires the
 * previous/next, page-number, share and menu controls back to the PgActivity that must be the
 * adapter's Context. Touches on the picture are forwarded to PgActivity.eventShow. InitData swaps
 * in the caller's list by reference, so removeData and the caller work on the same list.
 */
package com.cloud.sea.ddtandroid.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Point;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aphidmobile.utils.UI;
import com.cloud.sea.ddtandroid.PgActivity;
import com.cloud.sea.ddtandroid.R;
import com.cloud.sea.ddtandroid.data.PageData;
import com.cloud.sea.ddtandroid.plus.photobox.ScaleVBox;
import com.cloud.sea.ddtandroid.utils.SDCardHelper;

import java.util.ArrayList;
import java.util.List;

public class BookAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Multiplies the item count: with 3 pages and repeatCount 2, getCount is 6 and positions 3 to
     * 5 show pages 0 to 2 again.
     */
    private int repeatCount = 1;
    private Context cnt;
    /**
     * Starts empty, so getCount is 0 until InitData; getView takes the position modulo this size
     * and so is only reached once the list has entries.
     */
    private List<PageData> travelData;
    private int pageindex=0;
    private ImageView mv;
    private int botHeight=10;

    public BookAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.cnt = context;
        this.travelData = new ArrayList<PageData>();
    }

    /**
     * 初始化数据
     *
     * @param pdl
     */
    public void InitData(List<PageData> pdl) {
        // Keeps the caller's list itself rather than a copy.
        this.travelData = pdl;
    }

    @Override
    public int getCount() {
        return this.travelData.size() * repeatCount;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the PageData, matching getItemId.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {


        View layout = convertView;
        if (null == layout) {
            // Inflated without a parent, so the layout's root layout params are not applied
            // against the grid.
            layout = inflater.inflate(R.layout.complex1, null);
        }
        pageindex=position;
        // Position 7 with 3 pages reads page 7 % 3 = 1.
        PageData mp1 = travelData.get(position % this.travelData.size());
        ((PgActivity) cnt).initPageEvent(position);   //加载向前或向后点击事件
        ((TextView) UI.findViewById(layout, R.id.prep)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PgActivity) cnt).gotoPage(false);
            }
        });
        ((TextView) UI.findViewById(layout, R.id.nextp)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PgActivity) cnt).gotoPage(true);
            }
        });
        ///页码显示
        ((TextView) UI.findViewById(layout, R.id.pgtx)).setText("" + (position + 1));
        //根据点击显示点击窗
        ((TextView) UI.findViewById(layout, R.id.pgtx)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PgActivity) cnt).changePage();
            }
        });
        //加载图片
        ((ImageView) (UI.findViewById(layout, R.id.photo))).setImageBitmap(SDCardHelper.getBookBitmap(mp1.getPic()));
        //区域控件点击检测范围
        ((ImageView) (UI.findViewById(layout, R.id.photo))).setOnTouchListener(new TouchListenerImp());
        ((ImageView) (UI.findViewById(layout, R.id.photo))).setTag(Integer.valueOf(position));
        //为分享加载附加事件
        ((TextView) UI.findViewById(layout, R.id.btn_sc1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinearLayout) v.getParent()).setVisibility(View.GONE);
            }
        });
        // 分享 开始
        ((TextView) UI.findViewById(layout, R.id.btn_sc2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinearLayout) v.getParent()).setVisibility(View.GONE);
                ((PgActivity) cnt).setPageNum();  //将当前拖拉页面的页码赋值给pageNum
                // Read only after setPageNum has stored it; it is sent as a string extra together
                // with scale "150", and the result returns to PgActivity under request code 1.
                int reqPage=((PgActivity) cnt).pageNum;
                Log.d("d13", " 传递的 pageNum="+reqPage);
                Intent intent_px150 = new Intent(cnt, ScaleVBox.class);
                intent_px150.putExtra("scale", "150");
                intent_px150.putExtra("pageindex", ""+reqPage);
                ((PgActivity) cnt).startActivityForResult(intent_px150, 1);
            }
        });
        ((TextView) UI.findViewById(layout, R.id.btn_sc3)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinearLayout) v.getParent()).setVisibility(View.GONE);
                ((PgActivity) cnt).setPageNum();  //将当前拖拉页面的页码赋值给pageNum
                int reqPage=((PgActivity) cnt).pageNum;
                Log.d("d13", " 传递的 pageNum="+reqPage);
                Intent intent_px100 = new Intent(cnt, ScaleVBox.class);
                // Same flow as the other share button but with scale "200".
                intent_px100.putExtra("scale", "200");
                intent_px100.putExtra("pageindex", ""+reqPage);
                ((PgActivity) cnt).startActivityForResult(intent_px100, 1);
            }
        });
        // 分享 结束
        ((LinearLayout) (UI.findViewById(layout, R.id.lbc))).setVisibility(View.INVISIBLE);
        ((TextView) (UI.findViewById(layout, R.id.btn_x))).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                Log.d("ppt", "ststststs1000999999888");
                // Climbs two parents from the button to the page container holding lbc and lbc2,
                // then toggles lbc between VISIBLE and INVISIBLE and leaves lbc2 visible.
                LinearLayout lp=((LinearLayout)(arg0.getParent().getParent()));
                LinearLayout np = (LinearLayout) lp.findViewById(R.id.lbc);
                LinearLayout mp = (LinearLayout) lp.findViewById(R.id.lbc2);
                mp.setVisibility(View.GONE);
                np.setVisibility(np.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                mp.setVisibility(View.VISIBLE);
            }
        });

        return layout;
    }

    public void removeData(int i) {
        // A remove on a one-item list is ignored, so at least one page always remains and the
        // modulo in getView never divides by zero.
        if (travelData.size() > 1) {
            this.travelData.remove(i);
        }

    }

    /**
     * 计算当前触屏坐标对应图片像素点坐标转换
     */
    final float[] getPointerCoords(ImageView view, MotionEvent e)
    {
        // Uses the pointer that caused this event, so multi-touch events report the finger that
        // went down or up.
        final int index = e.getActionIndex();
        final float[] coords = new float[]{e.getX(index), e.getY(index)};
        Matrix matrix = new Matrix();
        // Inverting the image matrix maps view coordinates back to bitmap pixels, then the scroll
        // offset is added; with the image scaled 2x and no scroll, a touch at (100, 40) becomes
        // pixel (50, 20).
        view.getImageMatrix().invert(matrix);
        matrix.postTranslate(view.getScrollX(), view.getScrollY());
        matrix.mapPoints(coords);
        return coords;
    }
    /**
     * 把触屏坐标交给页面处理
     */
    private class TouchListenerImp implements View.OnTouchListener {

        public TouchListenerImp() {
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Passes raw view-relative coordinates truncated to int, not bitmap pixels.
            Point j=new Point( (int)event.getX(),(int)event.getY());
            ((PgActivity) cnt).eventShow(j);
            // Returning false leaves the touch unconsumed, so the view's other handlers still
            // receive it.
            return false;
        }

        public boolean onSingleTapUp(MotionEvent motionEvent) {

            return true;
        }
    }

}
