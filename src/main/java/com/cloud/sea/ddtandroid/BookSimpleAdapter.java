/*
 * Fills each grid cell from the DownloadModel at that position in MainActivity's imgAry: it loads
 * the cover, sizes the cover, button and download arrow, and sets the button text from price, type
 * and download state. The cover click opens the book detail. The button click downloads the book,
 * asking to confirm when it costs coins, or opens a downloaded book. The clicked cell's BookHolder
 * is passed through SeawindApplication.bp to Download, and SeawindApplication.bookOnOpen blocks
 * clicks while a book is opening. Covers come through a Volley ImageLoader whose cache also saves
 * each bitmap to the SD card.
 */
package com.cloud.sea.ddtandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.refactor.lib.colordialog.ColorDialog;

import com.android.volley.toolbox.ImageLoader;
import com.cloud.sea.ddtandroid.data.BookHolder;
import com.cloud.sea.ddtandroid.data.DownloadModel;
import com.cloud.sea.ddtandroid.plus.ArrowDownloadButton;
import com.cloud.sea.ddtandroid.plus.MyGridView;
import com.cloud.sea.ddtandroid.plus.SeawindApplication;
import com.cloud.sea.ddtandroid.utils.SDCardHelper;

import java.util.List;
import java.util.Map;

public class BookSimpleAdapter extends SimpleAdapter {  
        
    // 数据对象  
    private String[] data = null;  
    private int[] imgId = null;  
    /**
     * Starts at 60 and takes pw's value on each bind; it sizes the download arrow.
     */
    private int picW = 60;
    // 界面布局渲染器  
    private LayoutInflater inflater = null;  
      
    // 第一次进入此界面  
    private boolean isFirstEnterThisActivity = true;  
      
    Context context = null;  

    private LayoutInflater mLayoutInflater = null;  
    private List<String> mList = null;  
      
    private int width = 120;  
    private int height = 150; 
    
    /**
     * Cover width in pixels, read from MainActivity.picW; the cover height and button size are
     * derived from it.
     */
    int pw = 0;
    // 构造方法  
    public BookSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) { 
        // The context is cast to MainActivity here and in the click handlers, so any other context
        // throws ClassCastException.
        super(context, data, resource, from, to); 
        this.data = from;
        this.imgId = to;
        this.context = context;
        this.mt = (MainActivity)context;
        inflater = LayoutInflater.from(this.context);  
        this.picAry = ((MainActivity)context).imgAry;
        pw =  ((MainActivity)context).picW;
    } 
    /**
     * Counts back-to-back getView calls for position 0; any other position resets it, and a second
     * call in a row for 0 is logged.
     */
    int mCount = 0;
    // 获取每一个Item的视图  
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {  
    	if(position == 0)
    		mCount++;
    	else
    		mCount = 0;
    	if(mCount>1)
			Log.v("mm", "<getView> drop !!!");
    	Holder holder = null;
        // A Holder is built only when a new view is inflated; a recycled view reuses the Holder in
        // its tag, so its dm stays the one set when it was inflated.
        if(convertView==null){
        	convertView = inflater.inflate(R.layout.gridview_item, null); 
        	holder  = new Holder();
        	
        	holder.setBtn((Button)convertView.findViewById(R.id.gv_btn));
        	holder.setAdb((ArrowDownloadButton)convertView.findViewById(R.id.arrow_download_button));
        	holder.setImg((ImageView)convertView.findViewById(R.id.gridview_img));
        	holder.setDm(new DownloadModel());
        	// When imgAry is shorter than the position, the holder keeps an empty DownloadModel.
        	if(picAry.size() > position){
        		holder.setDm(picAry.get(position));
        		Log.d("mm","书刊"+position +"：" + picAry.get(position).prodname +" bguid="+ picAry.get(position).book_guid);
        	}
        	holder.getDm().position = position;
            convertView.setTag(holder); 
            if(position == 0){  
                if(mView0 == null){  
                }  
            } 
        }else{
        	holder = (Holder)convertView.getTag();  
        }
        // During MyGridView's measuring pass, the view is returned unbound, which skips the image
        // loading below.
        if(parent instanceof MyGridView){
         	// 如果为测量状态，则跳过（不进行图片渲染）  
            boolean isOnMeasure = ((MyGridView)parent).isOnMeasure;  
            if(isOnMeasure == true){  
                return convertView;  
            }
        }
        	DownloadModel dm = picAry.get(position);
        	// A new BookHolder is made on every bind and carries the book's data to the button's
        	// click handler through the button's tag.
        	BookHolder bp = new BookHolder();
        	bp.position =position;
        	bp.coin = dm.coin;
        	bp.showtext = (dm.typeid==1?"免费下载":"会员下载");
        	bp.book_guid = dm.book_guid;
        	bp.typeid = dm.typeid;
        	String dmc = dm.book_guid;
        	// Order sets the label: typeid 1 shows free download and others show member download;
        	// a price such as coin 5 replaces it with "5金币"; a book whose guid is in mt.bookAry
        	// becomes "打开" with state 21, overriding both.
        	if(bp.coin > 0) bp.showtext = bp.coin + "金币";
        	boolean dl = mt.bookAry.contains(dmc);//是否已经下载
        	if(dl){
        		bp.showtext = "打开";bp.state=21;//已经下载
        	}
        	btn = holder.getBtn();
        	btn.setTag(bp);
        	btn.setText(bp.showtext);
        	pbb = holder.getAdb();
        	pbb.getLayoutParams().width = picW*4/5;
        	pbb.getLayoutParams().height = picW*4/5;
	        ImageView m = holder.getImg();
	        // The position tag lets the click listener and LoadImage find this cell's model in
	        // imgAry.
	        m.setTag(position);
	        m.setOnClickListener(new View.OnClickListener(){
	      	  public void onClick(View v){
	      		 // While a book is opening, bookOnOpen is true and cover clicks are ignored.
	      		 if(SeawindApplication.bookOnOpen== false){//防止连点
	      			int idx = (Integer) v.getTag();
		      		 ((MainActivity)context).OpenBookDetail(idx);
	      		 }
	      	  } 
	         }); 
	        // Keeps a 220:300 cover shape; pw 220 gives ph 300, which makes the button 176 wide
	        // and 50 high.
	        int ph = pw*300/220;
	        picW = pw;
	        m.getLayoutParams().width = pw;
	    	m.getLayoutParams().height = ph;
	    	
        	//调整下载层大小映射
        	int pr = picW*4/5;
        	// Recomputed here because picW has just taken pw's value; pw 220 makes the arrow 176
        	// square.
        	pbb.getLayoutParams().width = pr;
        	pbb.getLayoutParams().height = pr;
        	
        	//调整按钮大小及位置映射
	    	btn.getLayoutParams().width = pw*4/5;
        	btn.getLayoutParams().height = ph/6;
	        if(picAry.size() > position){
	        	  String pica = picAry.get(position).pica;
	        	  LoadImage(m,pica,m.getWidth(),m.getHeight());
	        }
	        
	        //绑定一个按钮事件
	        btn.setOnClickListener(new View.OnClickListener(){
	        	  public void onClick(View v){
	        		  Button b = (Button)v;
	        		  BookHolder bp = (BookHolder)b.getTag();
	        		  // Download reads the clicked book from here, not from a parameter, so this
	        		  // must be set before it runs.
	        		  SeawindApplication.bp = bp;
	        		  Log.d("ppc","bp.position = "+ bp.position);
	        		  if(bp.state == 10 || bp.state == 12){//没下载时候的处理
	        			  if(bp.coin > 0){//收费书
	        				  ColorDialog dialog = new ColorDialog(context);
	        				  dialog.setTitle("温馨提示");
	        				  dialog.setAnimationEnable(true);
	        				  dialog.setContentText("本书为收费版，下载消耗" + bp.coin +"金币。确认下载吗?"
	        				  		+ " \n重复下不会再扣费。");
	        				  dialog.setPositiveListener("确定", new ColorDialog.OnPositiveListener() {
	        				            @Override
	        				            public void onClick(ColorDialog dialog) {
	        				            	Download(context);
	        				                dialog.dismiss();
	        				            }
	        				        }).setNegativeListener("取消", new ColorDialog.OnNegativeListener() {
	        				            @Override
	        				            public void onClick(ColorDialog dialog) {
	        				                dialog.dismiss();
	        				            }
	        				        }).show();
	        				  
	        			  }else{
	        				  Download(context);
	        			  }
	        		  }else{
		        		  if(SeawindApplication.bookOnOpen== false){//防止连点
		        			  	//--------------打开书刊------------------
			        		    ImageView pv = (ImageView) ((ViewGroup)v.getParent()).findViewById(R.id.gridview_img);
			        		    // Lays a translucent overlay the size of the cover at the top of
			        		    // the cell; alpha 75 out of 255 lets the cover show through.
			        		    RelativeLayout ra = (RelativeLayout) ((ViewGroup)v.getParent()).findViewById(R.id.ra);
			        		    ra.setVisibility(View.VISIBLE);
			        		    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(pv.getWidth(), pv.getHeight());
			        		    param.addRule(RelativeLayout.ALIGN_TOP,  RelativeLayout.TRUE);
			        		    param.addRule(RelativeLayout.CENTER_HORIZONTAL,  RelativeLayout.TRUE);
			        		    ra.setLayoutParams(param);
			        		    ra.getBackground().setAlpha(75);
			        		    
			        		    String tx = b.getText().toString();
			        		    TextView tv = (TextView) ((ViewGroup)v.getParent()).findViewById(R.id.dtx);
			        		    // A label containing "开" means the book is already downloaded, so
			        		    // it shows loading and disables the button against repeat taps;
			        		    // any other label shows downloading.
			        		    if(tx.indexOf("开")>-1){
									tv.setText("加载中..");
			        		    	v.setEnabled(false);//打开按钮设置成不可用
			        		    }else{
									tv.setText("下载中..");
			        		    }
			        		 	SeawindApplication.bookType = bp.typeid;
				        	  	((MainActivity)context).openBook(bp.book_guid,ra,tv,b);//动态加载并且打开
		        		  }
	        		  }
	        	  } 
	          }); 
        return convertView;  
    } 
    
    // 下载图书
    private void Download(Context cnt){
    	BookHolder bp = SeawindApplication.bp;
		if(bp.state == 10 || bp.state == 12){
			//--------------执行动画和下载操作------------------------
			int idx = bp.position-mt.getGV().getFirstVisiblePosition();
			if(idx<0) idx = 0;
			View v = mt.getGV().getChildAt(idx);
			
			int ct = mt.sim_adapter.getCount();
			RelativeLayout rv = null;
			for(int i=0;i<ct;i++){
			      if(bp.position == i){
			    	  // The arrow button is taken from the row on screen, the grid's child at the
			    	  // position's offset from the first visible one.
			    	  rv = (RelativeLayout)v;
			      }
			 }
			ArrowDownloadButton pbb = (ArrowDownloadButton) rv.findViewById(R.id.arrow_download_button);
			
	        if(pbb != null){
	        	pbb.setTag(bp.position);
	        }
	        pbb.setVisibility(View.VISIBLE);
        	pbb.getLayoutParams().width = picW*4/5;
        	pbb.getLayoutParams().height = picW*4/5;
        	// The arrow is made visible, sized to picW*4/5 and animated before bookDownload
        	// receives it.
        	pbb.startAnimating();
        	
			//--------------书刊下载-------------------------------
        	((MainActivity)context).bookDownload(picAry.get(bp.position),pbb);
			// The button text and enabled state are changed only on this path; the label set at
			// bind time is rebuilt from bookAry on the next getView.
			Button b = (Button)v.findViewById(R.id.gv_btn);
			b.setText("下载中");
	        b.setEnabled(false);
		}
    }
    
    
    public void LoadImage(ImageView iv,String durl,int w, int h) {
    	// When offline, only the cached bitmap is used. If none is cached, the layout's own picture
    	// shows, so a recycled view doesn't keep another book's cover.
    	if (!SeawindApplication.isOnline) { // 没有联接网络，则直接读取缓存图片  
    		 Bitmap tpic = SeawindApplication.get().getImageFromCache(durl);
    		 if(tpic != null) iv.setImageBitmap(tpic); else iv.setImageResource(R.drawable.ff1);
        } else { // 已连接网络
        	// Online, the book guid found through the view's position tag names the SD-card copy
        	// of the cover, "<guid>.jpg".
        	int idx = (Integer) iv.getTag();
            String picname = picAry.get(idx).book_guid+".jpg";
            
        	// A new ImageLoader and BitmapCache are made per call, so each cover's cache saves
        	// under its own name; the listener shows load_default while loading and load_fail on
        	// error.
        	ImageLoader imageLoader = new ImageLoader(((MainActivity)context).mQueue,new BitmapCache(picname));
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(iv, R.drawable.load_default,R.drawable.load_fail);
        	imageLoader.get(durl, listener);
        }
    }

    //缓存图片策略
    public class BitmapCache implements ImageLoader.ImageCache {
        private LruCache<String, Bitmap> mCache;
        /**
         * Relative SD-card path of the saved bitmap; the constructor with no argument leaves it
         * "/".
         */
        private String pics = "/";
        public BitmapCache() {
            int maxSize = 10 * 1024 * 1024;
            mCache = new LruCache<String, Bitmap>(maxSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
            };
        }

        public BitmapCache(String face_pic) {
            int maxSize = 10 * 1024 * 1024;
            	this.pics += face_pic;
            mCache = new LruCache<String, Bitmap>(maxSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
            };
        }
        @Override
        public Bitmap getBitmap(String url) {
            return mCache.get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            mCache.put(url, bitmap);
            // Every bitmap put in the cache is also written to the SD card under pics.
            SDCardHelper.saveBmpToCache(bitmap, pics);
        }
    }

	/**
	 * pbb and btn are overwritten on each bind, so after a bind they refer to the last bound cell.
	 */
	ArrowDownloadButton pbb;
	Button btn;
	View mView0;
	/**
	 * The MainActivity the constructor was given; it supplies bookAry, the grid view and
	 * sim_adapter.
	 */
	MainActivity mt;
    // 内部类  
    public final class Holder{  
    	 public Button btn = null; 
    	 public ImageView img =null;
    	 public DownloadModel dm = null;
    	 public ArrowDownloadButton adb = null;//图标下载
		/**
		 * @return the btn
		 */
		public Button getBtn() {
			return btn;
		}
		/**
		 * @param tv the btn to set
		 */
		public void setBtn(Button tv) {
			this.btn = tv;
		}
		/**
		 * @return the img
		 */
		public ImageView getImg() {
			return img;
		}
		/**
		 * @param img the img to set
		 */
		public void setImg(ImageView img) {
			this.img = img;
		}
		/**
		 * @param d the dm to set
		 */
		public void setDm(DownloadModel d) {
			this.dm = d;
		}
		/**
		 * @return the dm
		 */
		public DownloadModel getDm() {
			return dm;
		}
		/**
		 * @return the adb
		 */
		public ArrowDownloadButton getAdb() {
			return adb;
		}
		/**
		 * @param tvb the adb to set
		 */
		public void setAdb(ArrowDownloadButton tvb) {
			this.adb = tvb;
		}  
    }    
    	/**
    	 * Taken from MainActivity.imgAry in the constructor and indexed by grid position.
    	 */
    	List<DownloadModel> picAry;
}
