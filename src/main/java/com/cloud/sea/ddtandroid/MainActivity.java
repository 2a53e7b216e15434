/*
 * Shows downloadable books as a grid of covers, loading the book list as JSON from the network
 * through Volley or from a saved local copy when offline, and starts downloading and unpacking
 * those books. onCreate sizes the layout from the display metrics and registers a connectivity
 * receiver and an EventBus subscriber. It then starts workTask, which checks the network and calls
 * requestBookList; loadBookList turns the JSON into imgAry and a BookSimpleAdapter. Two TimerTasks
 * on timer2 tick once a second: one asks for the list again if nothing has loaded after 10 ticks,
 * and the other copies download percentages from SeawindApplication.dAry into the visible rows.
 * EventBus events start downloads, switch finished rows to the open label, restore rows after an
 * error, and refresh user or book state. openBook starts PgActivity directly when the unpack
 * marker exists, and otherwise runs workOpenTask first to extract the book's page images from its
 * SQLite file.
 */
package com.cloud.sea.ddtandroid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.cloud.sea.ddtandroid.data.BookHolder;
import com.cloud.sea.ddtandroid.data.BookJsonBean;
import com.cloud.sea.ddtandroid.data.DownloadModel;
import com.cloud.sea.ddtandroid.data.MessageEvent;
import com.cloud.sea.ddtandroid.data.UserInfoModel;
import com.cloud.sea.ddtandroid.plus.ArrowDownloadButton;
import com.cloud.sea.ddtandroid.plus.DownloadAsyncTask;
import com.cloud.sea.ddtandroid.plus.MyGridView;
import com.cloud.sea.ddtandroid.plus.PopupMenu1;
import com.cloud.sea.ddtandroid.plus.SeawindApplication;
import com.cloud.sea.ddtandroid.plus.UTF8JsonObjectRequest;
import com.cloud.sea.ddtandroid.utils.DBHelper;
import com.cloud.sea.ddtandroid.utils.ImageHelper;
import com.cloud.sea.ddtandroid.utils.ImageSize;
import com.cloud.sea.ddtandroid.utils.SDCardHelper;
import com.cloud.sea.ddtandroid.utils.SecurityUtil;
import com.cloud.sea.ddtandroid.utils.UpdateManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * State here is shared between the main thread, the timer2 thread and AsyncTask callbacks. The
 * scroll listener writes gvFirst and gvCount, and downloadProgressHandler and onEventMainThread
 * read them to decide how many grid children to scan.
 */
public class MainActivity extends Activity {
	DBHelper db = null;
	/**
	 * Opened once in onCreate from DBHelper and used by getBookList and getMyBookList; it is never
	 * closed in this activity.
	 */
	SQLiteDatabase mDb;
	Context context;
    private RelativeLayout tbar;
    private RelativeLayout tabbar;
    private ImageView bar_btn;
    private ImageView btn_reload;
	private TextView bts;
	public RequestQueue mQueue;
	/**
	 * Starts false and is set by workTask.onPostExecute and by NetworkChangeReceiver;
	 * requestBookList chooses the local file or the network request from it.
	 */
	public boolean isOnline =false;  //网络状态
	public boolean requireUpdate = false;
	private PopupMenu1 popupMenu;
	TimerTask task;
	Timer timer;
	
	private List<Map<String, Object>> data_list;
	public BookSimpleAdapter sim_adapter;
    private MyGridView gview;
    /**
     * Rebuilt by each loadBookList call, so it is empty until a list parses. Entry i has position
     * i, which is also its grid cell, so OpenBookDetail and the typeid 15 event index it directly
     * by position.
     */
    public List<DownloadModel> imgAry;
    //封面尺寸
    public int picW = 200;
    /**
     * Overwritten in onCreate with a tenth of the usable screen height, e.g. 1794 / 10 = 179 px;
     * it also drives the grid margin, the grid padding and the tab bar height.
     */
    public int barHeight = 50;
    /**
     * Counts ticks of getDataTask and is sent as msg.what; reset to 0 whenever dataHandler cancels
     * that task.
     */
    public int dataLoadTime = 0;
    /**
     * Incremented by every failed online list request.
     */
    public int loadCount = 0;
    public int gvFirst = 0;
    /**
     * Number of visible grid children as reported by onScroll; the default of 10 applies until the
     * first scroll callback.
     */
    public int gvCount = 10;
    
    /*图片封面图标*/
    private int[] icon = {R.drawable.ff1, R.drawable.ff1, R.drawable.ff1, R.drawable.ff1, R.drawable.ff1};
    /*图片封面文字*/
    private String[] iconName = {"打开", "免费", "免费", "免费", "免费"};
    
    Gson gson = new Gson();
    /**
     * Guids of books present on storage, read through SDCardHelper.getBook; refreshData and
     * bookDownloadOverAct replace it, and a completed-download event appends to it.
     */
    public List<String> bookAry = new ArrayList<String>();
    public List<String> bookfoAry = new ArrayList<String>();
    
    /**
     * Handed to the PopupMenu1 constructor; the menu button later refreshes the popup from
     * SeawindApplication.u instead.
     */
    public UserInfoModel u = new UserInfoModel();
    
    /**
     * msg.what is the tick count from getDataTask. Once it passes 10 and no book has loaded, the
     * list is requested again through requestBookList and the timer task stops. Any earlier tick stops the
     * task once imgAry has entries.
     */
    Handler dataHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what >10){
				//计数超过10次 数据仍没读出来 处理本地
				if(imgAry.size()==0){
					// Runs on the main thread, because this Handler was created on the thread that
					// built the activity; requestBookList may then add a Volley request or parse
					// the local copy here.
					requestBookList();
					getDataTask.cancel();
					getDataTask = null;
					dataLoadTime = 0;
				}
				
			}else{
				//已经读出来了，就不再处理了
				if(imgAry.size()>0){
					getDataTask.cancel();
					getDataTask = null;
					dataLoadTime = 0;
				}
				
			}
			super.handleMessage(msg);
		}
	};
    
    /**
     * One timer thread runs both downloadProgressTask and getDataTask, so their ticks never
     * overlap; onDestroy cancels it.
     */
    Timer timer2 = new Timer();
    /**
     * Runs on the timer thread, so it only counts and posts; the views and imgAry are checked in
     * dataHandler on the main thread.
     */
    TimerTask getDataTask = new TimerTask() {  
        public void run() {
        	Message message = new Message();
			 
        	// The count rises by one per second, e.g. the eleventh tick sends what=11, which is
        	// the first value to reach the handler's more-than-10 branch.
        	dataLoadTime = dataLoadTime +1;
			
            message.what = dataLoadTime;  
            
            dataHandler.sendMessage(message);
        }
    };
    
    /**
     * Posts what=1 each second; all view work happens in downloadProgressHandler on the main
     * thread.
     */
    TimerTask downloadProgressTask = new TimerTask() {  
        public void run() {
        	Message message = new Message();
			 
        	message.what = 1;
			
            downloadProgressHandler.sendMessage(message);
        }
    };
    
    /**
     * Set while a pass over dAry runs and cleared when it ends; both writes happen inside one
     * handleMessage call on the main thread.
     */
    private boolean checkDownloadStat=false;
	Handler downloadProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what ==1 && !checkDownloadStat){
				checkDownloadStat=true;
				// Finished guids are collected and removed only after the loop over
				// SeawindApplication.dAry has ended, so the list being iterated is not changed
				// mid-loop.
				List<String> delAry = new ArrayList<String>();
				//获取队列，判断 当前节点的下载状态
				for (DownloadModel d : SeawindApplication.dAry) {
					// Each active download is compared with every visible child, from index 0 up
					// to the last gvCount reported by onScroll.
					for( int i =0; i< gvCount;i++){
						View v = gview.getChildAt(i);
						TextView tv = (TextView) v.findViewById(R.id.gv_btn);
						  BookHolder bp = (BookHolder) tv.getTag();
						  ArrowDownloadButton dp = (ArrowDownloadButton) v.findViewById(R.id.arrow_download_button);
						  // A child with no download of its own is hidden first, so the indicator
						  // shows only for the download whose position matches this row.
						  if(SeawindApplication.getDownload(bp.book_guid) == null) dp.setVisibility(View.GONE);
						  if(bp.position==d.position){
							  // A percent below 99 keeps the arrow animating at that value; 99 or
							  // above counts as done, so the bar is set to 100 and hidden, the
							  // button is enabled and the guid is queued for removal.
							  if(d.percent<99){
								  dp.setVisibility(View.VISIBLE);
								  dp.startAnimating();
								  dp.setProgress(d.percent);
							  }else{
								  dp.setProgress(100);
								  dp.setVisibility(View.GONE);
								  tv.setEnabled(true);
								  delAry.add(bp.book_guid);
							  }
							  
						  }else if(SeawindApplication.getDownload(bp.book_guid) == null){
							  tv.setEnabled(true);
						  }
					}
				}
				for(String del_bookguid: delAry){
					SeawindApplication.removeDownloadTask(del_bookguid);
				}
				checkDownloadStat=false;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Creates the app folders on storage, before the database and the local book files are read
	 * later in onCreate.
	 */
	void InitApp() {
		SDCardHelper.AppFolderInit();
	}
	public GridView getGV() {
    	return this.gview;
    }
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {

	    // The fullscreen flag and the no-title feature are applied before setContentView, because
	    // a window feature must be requested before any content is added.
	    super.onCreate(savedInstanceState);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_main);
	    
	    context = this;
	    //初始化文件夹
	    InitApp();
	    
	    db = new DBHelper(this);  
        mDb = db.openDatabase();
        
        imgAry = new ArrayList<DownloadModel>();
        // One Volley queue shared through the application object; requestBookList adds the list
        // request to it.
        mQueue = SeawindApplication.get().getRequestQueue();
	    gview = (MyGridView) findViewById(R.id.grid_view);
	    tbar = (RelativeLayout) findViewById(R.id.topbar);
	    bts = (TextView) findViewById(R.id.title_bar_text);
	    tabbar = (RelativeLayout) findViewById(R.id.tabbar);
	    
	    btn_reload = (ImageView) findViewById(R.id.reload);
	    
	    DisplayMetrics dm = new DisplayMetrics();  
        super.getWindowManager().getDefaultDisplay().getMetrics(dm);
        barHeight = dm.heightPixels/10;
        
        SeawindApplication.device.topbarHeight = barHeight;
    	//获取 封面的尺寸（动态设置列间距和封面的大小，适应所有android机型）
        int columnWidth = dm.widthPixels/5;
        // Five columns share the width. For a 1080 px wide screen, columnWidth is 216, the cover
        // is (int)(216*0.84)=181, the column gap is (int)(216*0.14)=30 and pad5 is 216/20=10, so
        // 5*181 + 4*30 + 2*10 = 1045 px fits.
        int coverWidth = (int)(columnWidth*0.84);
        picW = coverWidth;
        // Full display size including system bars, which is compared below with the usable height
        // from dm.
        ImageSize screenSize = getRealSize();
        int columnSpace = (int)(columnWidth * 0.14);
        int pad5 = columnWidth/20;
        
        SeawindApplication.device.screenWidth = dm.widthPixels;
        SeawindApplication.device.screenHeight = dm.heightPixels;
        SeawindApplication.device.physicsHeight = screenSize.height;
        // This is the real height minus the usable height, e.g. 1920 − 1794 = 126 px taken by
        // system bars. It is wrong if getRealSize could not read the real size.
        SeawindApplication.device.menuHeight = screenSize.height - dm.heightPixels;
        gview.setColumnWidth(coverWidth);  
        gview.setHorizontalSpacing(columnSpace);
        
        tbar.getLayoutParams().height = barHeight;
        //设置布局
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams  
            (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);  
        // The grid starts 1.7 bar heights from the top, e.g. (int)(179*1.7)=304 px, and its bottom
        // padding of barHeight keeps the last row clear of the screen edge.
        lp.setMargins(0, (int)(barHeight*1.7), 0, 0);//4个参数按顺序分别是左上右下  
        gview.setLayoutParams(lp);
        gview.setPadding(pad5, 0, pad5, barHeight);
        gview.setVerticalSpacing(24);
        gview.setVerticalScrollBarEnabled(false); 
        
        
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams  
                (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);  
        // Puts the tab bar directly under the top bar at two thirds of its height, e.g. 179*2/3 =
        // 119 px; it is hidden a few lines below anyway.
        layoutParam.setMargins(0, barHeight, 0, 0);//4个参数按顺序分别是左上右下  
        tabbar.setLayoutParams(layoutParam);
        tabbar.getLayoutParams().height = (barHeight*2)/3;
       
        //用户菜单弹出
        popupMenu = new PopupMenu1(this,u);

        
        bar_btn = (ImageView) findViewById(R.id.btn_u);
        //刷新
        btn_reload.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Rereads only the downloaded-book guid lists; it does not fetch the book list
            	// again.
            	refreshData();
            }
         });
        
        //会员按钮
        bar_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //弹出窗
            	popupMenu.updateUserInfo(SeawindApplication.u);
            	popupMenu.showLocation(R.id.btn_u);

                // A new listener replaces the previous one on every press of the user button.
                popupMenu.setOnItemClickListener(new PopupMenu1.OnItemClickListener() {
                    public void onClick(PopupMenu1.MENUITEM item, String str) {
                        //点击弹出菜单项目
                    	if(item==PopupMenu1.MENUITEM.ITEM1){
                    		// uOnline picks the destination: the user home screen when signed in,
                    		// the login screen otherwise.
                    		if(popupMenu.uOnline){
                    			//进入到 个人中心
                    			Intent intent = new Intent(context,UserHomeActivity.class); 
        						startActivity(intent);	
                    		}else{
                    			//进入登陆注册模块
                    			Intent intent = new Intent(context,LoginActivity.class); 
        						startActivity(intent);	
                    		}
                    		
                    	}else if(item==PopupMenu1.MENUITEM.ITEM3){
                    		Intent intent = new Intent(context,ChargeActivity.class); 
							startActivity(intent);	
                    	}else if(item==PopupMenu1.MENUITEM.ITEM4){
                    		Intent intent = new Intent(context,AboutActivity.class); 
							startActivity(intent);	
                    	}else if(item==PopupMenu1.MENUITEM.ITEM2){
                    		Intent intent = new Intent(context,UserBooksActivity.class); 
							startActivity(intent);	
                    	}
                    }
                });
            }
         });
        
        //底栏
        tabbar.setVisibility(View.GONE);
        
        
        // 动态注册网络监听广播
 		intentFilter = new IntentFilter();
 		// Connectivity broadcasts go to NetworkChangeReceiver until onDestroy unregisters it.
 		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

 		changeReceiver = new NetworkChangeReceiver();
 		registerReceiver(changeReceiver, intentFilter);
        
        //升级
 		SeawindApplication.device.isOnline = isOnline;
 		 // device.isOnline is copied while isOnline still holds its initial false, because
 		 // workTask has not run yet. Any exception from the update check is logged and swallowed
 		 // so onCreate carries on.
 		 try{
 		 UpdateManager manager = new UpdateManager(this);
 		// 检查软件更新 
 		
 		manager.checkUpdate();
 		 
 		manager.GetPageContentThread();
 		 }
 		 catch( Exception e){
 			 Log.d("update", e.toString());
 		 }
       
        // Local guid lists are read synchronously on the main thread before the grid has an
        // adapter.
        bookAry = SDCardHelper.getBook();
        bookfoAry = SDCardHelper.getBookFo();
       
       
      //注册事件 接受
       EventBus.getDefault().register(this);
       
       // The book list is loaded only after this background network check, through requestBookList in
       // onPostExecute.
       workTask wt = new workTask();
	   wt.execute(new String[]{""});
	   
	   //滚动时更新可见项的下载进度
	   gview.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Works on the children actually attached (ct) and records first/visible counts
				// for the timer handler and the event handler.
				int ct = gview.getChildCount();
				gvFirst = firstVisibleItem;
				gvCount = visibleItemCount;
				for( int i =0; i< ct;i++){
					View v = gview.getChildAt(i);
					TextView tv = (TextView) v.findViewById(R.id.gv_btn);
					  BookHolder bp = (BookHolder) tv.getTag();
					  ArrowDownloadButton dp = (ArrowDownloadButton) v.findViewById(R.id.arrow_download_button);
					  // A child counts as in view when its position lies in [firstVisibleItem,
					  // firstVisibleItem+ct), e.g. first 4 with 8 children covers positions 4 to
					  // 11; anything else has its indicator reset and hidden and its button
					  // enabled.
					  if(bp.position >= firstVisibleItem && bp.position<(firstVisibleItem+ct)){
						  //先监测是否正在下载,正在下载则需要显示进度
						  for (DownloadModel d : SeawindApplication.dAry) {
							  if(d.position==bp.position){
								  // Only a percent from 1 to 99 shows the arrow; 0 and 100 leave
								  // the row as it is.
								  if(d.percent>0&&d.percent<100){
									  dp.setVisibility(View.VISIBLE);
									  dp.startAnimating();
									  dp.setProgress(d.percent);
								  }
							  }
						  }
					  }else{
						  dp.setProgress(0);
						  dp.setVisibility(View.GONE);
						  tv.setEnabled(true);
					  }
					 
					  Log.d("ppp", "dm.book_guid可见="+"["+visibleItemCount+"]") ;
				}
			}
		 } );
	   //设置一个定时器 
	   //循环读取 状态 来更新UI
	    timer2.schedule(downloadProgressTask, 1000, 1000);
	    // Both tasks first run after 1 s and then every 1 s; the order of scheduling does not
	    // matter because they share timer2's single thread.
	    timer2.schedule(getDataTask, 1000, 1000);
	  
    }
	/**
	 * Calls Display.getRealMetrics through reflection to get the full screen size. On any
	 * exception the trace is printed and the ImageSize comes back with the fields a new ImageSize
	 * has.
	 */
	private ImageSize getRealSize() {

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		ImageSize ii = new ImageSize();
		
		Class<?> c;

		try {
			c = Class.forName("android.view.Display");
			Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
			method.invoke(display, dm);
			int _realHeight = dm.heightPixels;
			int _realWidth = dm.widthPixels;
			ii.height = _realHeight;
			ii.width = _realWidth;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ii;
	}
	
    public void refreshData() {
    	// Clearing empties the old list objects before the fields point to new ones, so any other
    	// holder of the old lists sees them empty.
    	bookAry.clear();
    	bookfoAry.clear();
    	//刷新可能增加和 减少 书籍
    	bookAry = SDCardHelper.getBook();
        bookfoAry = SDCardHelper.getBookFo();
        // The adapter exists only after loadBookList has succeeded once, hence the null check.
        if(sim_adapter != null) sim_adapter.notifyDataSetChanged();
    }
    
    //加载书籍列表: 离线读取本地列表, 在线请求接口
    void requestBookList(){
    	//本地读物
    	if(!this.isOnline){
    		//断网 读取本地列表
    		 String json =SDCardHelper.getLocalBookList();
    		 // An empty string from getLocalBookList means no usable saved copy, and the grid
    		 // stays without an adapter.
    		 Log.d("JS","localjson "+json);
    		 if(!json.equals("")){
    			 loadBookList(json);
    		 }else{
    			 Log.d("JS","本地JSON错误或不存在... ");
    		 }
    		 
    	}else{
    		
 		// GET to the book API with no request body; both listeners run on the main thread as
 		// Volley delivers them.
 		UTF8JsonObjectRequest jsonObjectRequest = new UTF8JsonObjectRequest(
 				SeawindApplication.bookApiUrl,
                null, new Response.Listener<JSONObject>() {  
                		  @Override  
                		  public void onResponse(JSONObject response) { 
               			  
                			  Log.d("JSO", "ONLINE GET " + response.toString());
               			      loadBookList(response.toString());
               			      // Every response is shown, but only one longer than 60 characters
               			      // replaces the saved local copy.
               			      if(response.toString().length()>60){
               			    	 SDCardHelper.writeLocalBookList(response.toString());
               			      }
               			      
                		  }  
                		  }, new Response.ErrorListener() {  
                		  @Override  
                		  public void onErrorResponse(VolleyError error) {  
                			  loadCount ++;
                			  Log.e("JSO","发生错误...,尝试读取本地 loadCount="+loadCount);
                			  // loadCount was incremented just above from a non-negative start, so
                			  // this check passes and each error falls back to the saved copy.
                			  if(loadCount>0){
                				  Log.e("JSO","发生错误...,尝试读取本地");
                				  String json =SDCardHelper.getLocalBookList();
                      			if(!json.equals("")){
                      				 
                      				loadBookList(json);
                      			}
                			  }
                		  	}  
                		  });  
 		
        // 10 s timeout, zero retries and a backoff multiplier of 1.0, so a failure reaches the
        // error listener after one attempt.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, 1.0f));
        mQueue.add(jsonObjectRequest);
    	
    	}
    	
    }
    
    /**
     * imgAry is reset first. Input shorter than 100 characters or failing to parse leaves it empty
     * and keeps the old adapter, so dataHandler's empty-list condition still holds and can trigger
     * another request.
     */
    private void loadBookList(String jtxt){
    	imgAry = new ArrayList<DownloadModel>();
    	
    	if (!jtxt.equals("") && jtxt.length() >= 100) {
			BookJsonBean bookJson = null;
			try {
				Type type = new TypeToken<BookJsonBean>() {
				}.getType();
				// Gson maps the text onto BookJsonBean; a parse exception logs the text and
				// returns before data_list or the adapter change.
				bookJson = gson.fromJson(jtxt, type);
			} catch (Exception e) {
				Log.d("JS", "json格式有问题;" + jtxt);
				return;
			}
			data_list = new ArrayList<Map<String, Object>>();
			int len = bookJson.books.size();
			// One MD5 of the app id is computed per list and written into every download URL in
			// place of each "#3".
			String unidMd5 = SecurityUtil.md5(SDCardHelper.AppUnid());
			for (int i = 0; i < len; i++) {
				  DownloadModel model = new DownloadModel();
				  model.pica = bookJson.books.get(i).pica;
				  model.url = bookJson.books.get(i).downloadurl;
				  model.url = model.url.replace("#3", unidMd5);
				  model.book_guid = bookJson.books.get(i).book_guid;
				  model.typeid =   bookJson.books.get(i).typeid;
				  model.prodname = bookJson.books.get(i).prodname;
				  // Download file name is the guid plus ".fddt"; bookDownload looks for it under
				  // "books/" to decide whether to download.
				  model.filename = bookJson.books.get(i).book_guid+".fddt";
				  model.typeid  =bookJson.books.get(i).typeid;
				  model.coin  =bookJson.books.get(i).coin;
				  model.stage = bookJson.books.get(i).stage;
				  // The list index becomes the model's position, tying each model to its grid cell
				  // and to its imgAry index.
				  model.position = i;
					
					 imgAry.add(model);  
				  
					    Map<String, Object> map = new HashMap<String, Object>();  
						map.put("image", R.drawable.load_on);    
						map.put("text", "下载");  
						data_list.add(map); 
					  
			}
			
			for(DownloadModel model : imgAry){
    			Log.d("mmv", model.prodname);
			}
			// Keys map to views in order: "image" fills gridview_img and "text" fills gv_btn.
			String[] from = { "image", "text" };
			sim_adapter = new BookSimpleAdapter(context, data_list, R.layout.gridview_item,
						from, new int[] { R.id.gridview_img, R.id.gv_btn });

			gview.setAdapter(sim_adapter);

		} 
    }
    
	/**
	 * Appends icon.length entries to data_list, with the open label on odd indices and the
	 * download label on even ones. data_list must already exist, which is only true after
	 * loadBookList has parsed a list.
	 */
	public List<Map<String, Object>> getData() {
		for (int i = 0; i < icon.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", icon[i]);
			
			if(i%2==1){
				map.put("text", "打开");
			}else{
				map.put("text", "下载");
			}
			data_list.add(map);
		}

		return data_list;
	}
	
	public List<Map<String,Object>> getBookList(){
		
		
		// Reads every row of the book table, newest id first, into one map per row keyed by column
		// name.
		Cursor c = mDb.rawQuery("select id,bookid,bookname,bookface,bookinfo,cateid,pics,typeid,updatenum,publishtime,psn from book order by id desc",null);  
		int columnsSize = c.getColumnCount();
		List<Map<String,Object>> listData = new ArrayList<Map<String,Object>>();;
		
		while (c.moveToNext())  
		{ 
			Map<String,Object> map = new HashMap<String,Object>(); 
			// The inner loop writes the same eleven keys once per column; each pass stores the
			// same values, so every map ends with one entry per column.
			for (int i = 0; i < columnsSize; i++)  
        		{  
				map.put("id",c.getInt(0));
				map.put("bookid",c.getInt(1));
				map.put("bookname",c.getString(2));
				map.put("bookface",c.getString(3));
				map.put("bookinfo",c.getString(4));
				map.put("cateid",c.getInt(5));
				map.put("pics",c.getString(6));
				map.put("typeid",c.getInt(7));
				map.put("updatenum",c.getFloat(8));
				map.put("publishtime",c.getString(9));
				map.put("psn", c.getString(10));  
        			
        		}  
			listData.add(map);
		}  
		c.close();
		return listData;

	}
	
	public List<Map<String,Object>> getMyBookList(){

		// Same pattern for the mybook table, newest bid first, with five keys per row.
		Cursor c = mDb.rawQuery("select bid,bookid,bookname,psn,downloadstate from mybook order by bid desc",null);  
		int columnsSize = c.getColumnCount();
		List<Map<String,Object>> listData = new ArrayList<Map<String,Object>>();;
		
		while (c.moveToNext())  
		{ 
			Map<String,Object> map = new HashMap<String,Object>(); 
			for (int i = 0; i < columnsSize; i++)  
        		{  
				map.put("bid",c.getInt(0));
				map.put("bookid",c.getInt(1));
				map.put("bookname",c.getString(2));
				map.put("psn", c.getString(3));
				map.put("downloadstate", c.getInt(4));
        			
        		}  
			listData.add(map);
		}  
		c.close();
		return listData;

	}
	
	public void OpenBookDetail(int position)
	{
	    // Only a position inside imgAry opens the detail screen; the position is sent as a string
	    // extra with the guid.
	    if(imgAry.size()>position){
    		Intent intent = new Intent(); 
        	intent.setClass(this, BookDetailActivity.class);
        	intent.putExtra("bookguid",imgAry.get(position).book_guid);
        	intent.putExtra("position", ""+(position));
    		startActivity(intent);
    	}
        
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent lastAtv) {
	       super.onActivityResult(requestCode, resultCode, lastAtv);

	        // Only an "action" of "changecity" is inspected, and its "str" extra is read into a
	        // local.
	        if (lastAtv != null) {
	            Bundle bundle = lastAtv.getExtras();
	            if (bundle != null) {
	                if (bundle.getString("action") != null && (""+bundle.getString("action").toString()).equals("changecity")) {
	                     String str = bundle.getString("str");
	                }
	            }
	        }
	}
	
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) { 
	  super.onConfigurationChanged(newConfig); 
	   Log.i("--Main--", "onConfigurationChanged");
	   if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
	  { 
	   //land
	  } 
	 } 
	
	
	@Override
	protected void onDestroy() {
		// Releases the receiver, the EventBus registration and both timer tasks that onCreate set
		// up.
		unregisterReceiver(changeReceiver);
		changeReceiver = null;
		EventBus.getDefault().unregister(this);
		timer2.cancel();
		super.onDestroy();
	}
	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Back needs two presses within 2000 ms to exit. exitTime starts at 0, so the first
			// press always shows the toast; a second press at 1500 ms finishes the activity and
			// ends the process.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
				System.exit(0);
			}
			// Returning true consumes Back, so the default finish does not run on the first press.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 网络下载书籍
	 * @param m  url 书籍信息
	 */
	public void bookDownload(DownloadModel m,ArrowDownloadButton arrowButton){
		//如果文件存在.,则直接返回结束 
		if(SDCardHelper.appFileExist("books/"+m.filename)){
			Toast toast1=Toast.makeText(this, "文件已经存在!", Toast.LENGTH_SHORT);
			toast1.show();
			
		}else{
			
    		 
			// The thread-pool executor lets several book downloads run at once instead of queuing
			// on AsyncTask's serial executor. arrowButton may be null, as the typeid 15 event
			// passes.
			DownloadAsyncTask downloadTask = new DownloadAsyncTask(m.taskname);
			downloadTask.InitAct(this, m,arrowButton);
			
			downloadTask.inMainActivity = true;
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			
		}
		
	}
	
	/**
	 * 网络下载书籍
	 * @param m  url 书籍信息
	 */
	public void bookDownload2(DownloadModel m,final int picWidth){
		//如果文件存在.,则直接返回结束 
		if(SDCardHelper.appFileExist("books/"+m.filename)){
			Toast toast1=Toast.makeText(this, "文件已经存在!", Toast.LENGTH_SHORT);
			toast1.show();
			
		}else{
			ArrowDownloadButton arrowButton =null;
			// The row on screen is the child at the position's offset from the first visible one;
			// a book out of view has none, and its download runs without an indicator.
			View row = gview.getChildAt(m.position - gview.getFirstVisiblePosition());
			if(row != null) arrowButton = (ArrowDownloadButton)row.findViewById(R.id.arrow_download_button);
			
			if(arrowButton != null ){
				arrowButton.setVisibility(View.VISIBLE);
				// The arrow is sized to four fifths of the cover width, e.g. 181*4/5 = 144 px.
				int pr = picWidth*4/5;
				arrowButton.getLayoutParams().width = pr;
				arrowButton.getLayoutParams().height = pr;
				arrowButton.startAnimating();
			}
    		 
			if(arrowButton != null ){
			arrowButton.setVisibility(View.VISIBLE);
 			arrowButton.startAnimating();
			}
			 
			DownloadAsyncTask downloadTask = new DownloadAsyncTask(m.taskname);
			downloadTask.InitAct(this, m,arrowButton);
			
			downloadTask.inMainActivity = true;
			downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			
		}
		
	}
	
	public void bookDownloadOverAct(int pos){
		Button btn = null;
		// idx is clamped to 0 and only logged; the loop below finds the row by adapter index
		// instead.
		int idx = pos - gview.getFirstVisiblePosition();
		if(idx<0)idx=0;
		Log.d("ppt", "当前pos值"+pos+" idx="+idx+" 可视总数:" +gview.getChildCount());
		int ct = sim_adapter.getCount();
			for (int i = 0; i < ct; i++) {
					if(i==pos){
						// The button is taken from the adapter's getView for that index, marked
						// with state 21, enabled and relabelled to open; afterwards the local guid
						// lists are reread so the new file is listed.
						RelativeLayout l = (RelativeLayout) gview
		        				.getAdapter().getView(
		        						i, null, null);
						btn = (Button) l.findViewById(R.id.gv_btn);
						 BookHolder bp = (BookHolder) btn.getTag();
						 bp.state = 21;
						 btn.setTag(bp);
						 btn.setEnabled(true);
						 
						 btn.setText("打开");
					}
			}
			
		bookAry.clear();
		bookfoAry.clear();		
		bookAry = SDCardHelper.getBook();
		bookfoAry = SDCardHelper.getBookFo();
	 }
	public void bookDownloadFailAct(int pos){
		//开始计算当前位置
		Button btn = null;
		int ct = sim_adapter.getCount();
			for (int i = 0; i < ct; i++) {
					if(i==pos){
						
						RelativeLayout l = (RelativeLayout) gview
		        				.getAdapter().getView(
		        						i, null, null);
	        			btn = (Button) l.findViewById(R.id.gv_btn);
	        			BookHolder bp = (BookHolder) btn.getTag();
						// State 12 marks a paid book and 10 a free one; a book costing 5 coins
						// gets "5金币", a free one the free-download label.
						bp.state = bp.coin>0?12:10;
						 btn.setTag(bp);
						 btn.setText(bp.coin>0?bp.coin+"金币":"免费下载");
						 btn.setEnabled(true);
					}
			}
		
	 }
	
	public void setGviewEnabled(boolean enabled){
		gview.setEnabled(enabled);
		
	}
	
	//打开书籍, 尚未解压则先解压
	public void openBook(String bookGuid,RelativeLayout layout,TextView tv,Button btn){
		
		//文件必须存在
		SeawindApplication.bookOnOpen = true;
		// The button is disabled with a waiting label before the marker check, and each path below
		// sets it back.
		btn.setEnabled(false);
		btn.setText("请等待..");
		// Marker file written by workOpenTask after a full unpack; if it exists, the book opens
		// without unpacking again.
		String ph2 = SDCardHelper.AppRoot()+"books/"+SDCardHelper.AppUnid()+"/"+bookGuid+"/bookindex.jso";
		Log.d("book", "ph2="+ph2);
		if(SDCardHelper.fileExists( ph2)){
			SeawindApplication.bookGuid = bookGuid;
			SeawindApplication.bookOnOpen = true;
			layout.setVisibility(View.GONE);
			btn.setEnabled(false);
			btn.setText("打开");
			Intent i = new Intent(context, PgActivity.class);
			startActivity(i); 
		}else{
			// Without the marker the book is unpacked in the background; the task's constructor
			// disables the grid and onPostExecute restores the button.
			workOpenTask wt = new workOpenTask(bookGuid,layout,tv,btn);
		    wt.execute(new String[]{""});
		}
		
	}
	
	@Subscribe
    public void onEvent(MessageEvent event) {
        Log.d("yzy", "OnEvent-->" + Thread.currentThread().getId() + event.message);
    }
    @Subscribe
    public void onEventBackgroundThread(MessageEvent event) {
        Log.d("yzy", "onEventBackgroundThread-->" + Thread.currentThread().getId() + event.message);
    }
    @Subscribe
    public void onEventAsync(MessageEvent event) {
        Log.d("yzy", "onEventAsync-->" + Thread.currentThread().getId() + event.message);
    }
    @Subscribe
    public void onEventMainThread(MessageEvent ev) {
        Log.d("yzy", "onEventMainThread-->" + Thread.currentThread().getId());
        
        // typeid selects the action; any value not listed, including the 11 and 314 posted below,
        // is ignored here.
        switch(ev.typeid){
        case 15:{
        	//开始下载指定位置的书籍
        	DownloadModel m = imgAry.get(ev.position);
        	bookDownload(m , null);
        	
        	MessageEvent ms = new MessageEvent("领导,请开始下载");
        	ms.typeid = 11;
        	ms.bookguid = m.book_guid;
        	
        	EventBus.getDefault().post(ms);
        	return;
        }
        // 34 logs and then falls through into 304.
        case 34:
        	Log.d("ddm","下载完成 bguid="+ev.bookguid);
        	//继续执行下载完成处理
        case 304:{
        	//文件下载完成后，按钮改为打开
        	String bguid = ev.bookguid;
        	Button btn = null;
        	// Scans visible children up to gvCount; a row matches when the event guid ends with
        	// the row's guid, and only the first match is changed.
        	for(int i=0;i<gvCount;i++){
				btn = (Button) gview.getChildAt(i).findViewById(R.id.gv_btn);
        		BookHolder bp = (BookHolder) btn.getTag();
        		if(bguid.endsWith(bp.book_guid)){
					bp.state = 21;
				    btn.setTag(bp);
				    btn.setEnabled(true);
					btn.setText("打开");
        			break;
        		}
			}
          //下载结束
          if(!bookAry.contains(bguid)){
      			bookAry.add(bguid);
          }
          MessageEvent ms = new MessageEvent("下载完成了");
          ms.typeid = 314;
          ms.bookguid = ev.bookguid;
          EventBus.getDefault().post(ms);
          return;
        }
        case 113:
        // Both error codes show ev.message, restore the first matching row's showtext and hide its
        // arrow.
        case 114:{
			//提示错误信息并恢复按钮
			Toast toast1=Toast.makeText(context, ev.message, Toast.LENGTH_SHORT);
			toast1.show();
			String bguid = ev.bookguid;
        	Button btn = null;
        	 
        	for(int i=0;i<gvCount;i++){
				btn = (Button) gview.getChildAt(i).findViewById(R.id.gv_btn);
        		BookHolder bp = (BookHolder) btn.getTag();
        		if(bguid.endsWith(bp.book_guid)){
					btn.setEnabled(true);
					btn.setText(bp.showtext);
        			ArrowDownloadButton dp = (ArrowDownloadButton)gview.getChildAt(i).findViewById(R.id.arrow_download_button);
   					dp.setVisibility(View.GONE);
        			return;
        		}
			}
        	return;
        }
        case 1444:
			//更新会员信息
			popupMenu.updateUserInfo(SeawindApplication.u);
			return;
        case 1445:
			//更新书籍
			refreshData();
			return;
        default:
        	return;
        }
    }
	
	/**
	 * Fetches the image only when it is not in the cache yet and saves it to the cache on success;
	 * errors are ignored. A max width and height of 0 tell Volley not to scale, and RGB_565
	 * decodes at 2 bytes per pixel.
	 */
	private void DownLoadWechatImage(){
		String logo ="http://api.bookshelf.example/images/syt_wechat.jpg"; 
		
		//目标文件不存在时才下载
		final String targetFile = "syt_wechat.jpg";
		
		if(!SDCardHelper.CheckCacheFileExist(  targetFile)){
			ImageRequest imageRequest2 = new ImageRequest(
			        logo,
			        new Response.Listener<Bitmap>() {
			            @Override
			            public void onResponse(Bitmap response) {
			            	//保存至缓存目录
			            	SDCardHelper.saveBmpToCache(response, "/"+targetFile);
			            }
			        }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
			            @Override
			            public void onErrorResponse(VolleyError error) {
			         
			            }
			        });
			//启动队列。开始请求
			SeawindApplication.get().getRequestQueue().add(imageRequest2);
		}
	}

	
	/**
	 * Unpacks a downloaded book in the background and then opens PgActivity, updating the progress
	 * text and the caller's button on the main thread.
	 */
	class workOpenTask extends AsyncTask<String,Integer,Integer>{
		
		private ProgressBar progressBar;
		RelativeLayout rp;
		String sucfo;
		String fmc ;
		private TextView tv;
		Button btn;
		/**
		 * Every extracted image file name starts with this MD5 of the app id.
		 */
		String unidMd5 = SecurityUtil.md5(SDCardHelper.AppUnid());
		
		/**
		 * The grid is disabled as soon as the task is built. It is re-enabled in
		 * onPostExecute, after an actual unpack or a failed one.
		 */
		public workOpenTask(String bmc,RelativeLayout ra,TextView tvx,Button b){
			this.rp =  ra;
			this.fmc = bmc;
			this.tv = tvx;
			this.btn = b;
			setGviewEnabled(false);
		}
		@Override
		protected Integer doInBackground(String... params) {
			// The result is 102 when the book is already unpacked, 0 when the book row or page
			// count cannot be read or a query fails, and 100 otherwise.
			int bookFileStatus = 0;
			int ret = 100;
			int pgx = 0;
			String rootPath ; String path ;
			
			// rootPath is the downloaded .fddt file, opened below as an SQLite database; path is
			// the unpack folder, and sucfo is the marker written when unpacking succeeds.
			rootPath = SDCardHelper.AppRoot()+"books/"+fmc+".fddt";
			
			path = SDCardHelper.AppRoot()+"books/"+SDCardHelper.AppUnid()+"/"+fmc;
			sucfo = path + "/bookindex.jso" ;
			//检测解压内容是否已完成
			bookFileStatus = SDCardHelper.bookExist(fmc);
			// A status of 2 from bookExist counts as already unpacked, so 100% is shown and 102
			// returned before the database is opened.
			if( bookFileStatus==2){
				publishProgress(100);
				return 102;
			}
			
			DBHelper db2 = new DBHelper(context);
			SQLiteDatabase mDb2 = db2.openDatabase(rootPath);			
			
			//获取封面图
			byte[] mediaData;
			String rePath;
        	
        	Cursor cur = null;
			
        	//解压文件
			try{
				
				// Only stage (column 2) of the first book row is used, to decide the page
				// orientation; no row returns 0.
				cur = mDb2.rawQuery("select book_guid,bookname,stage,pagecount,bsn,ver,author from book limit 1",new String []{});
				if(!cur.moveToFirst()){
					return 0;
				}
					String bookstage= cur.getString(2);
				if(cur!=null)
					cur.close();
				// The pagelist count is the denominator for the progress percentage.
				cur = mDb2.rawQuery("select count(pgid) from pagelist",new String []{});
				int tot=0; 
				if(!cur.moveToFirst()){
					return 0;
				}
					tot=cur.getInt(0);
				if(cur!=null)
					cur.close();
				
				//封面放大模式
        		ImageSize pz = ImageHelper.bookStage(bookstage);
				boolean verticalBook = false;
				// A stage whose width is smaller than its height is a vertical book, which uses
				// the vertical menu height and screen size when building page images.
				if(pz.width-pz.height < 0){
        			  verticalBook=true;
				}
				
				//如果是竖版，取顶部菜单的按钮高度
				int menuHeight = 0;
				if(verticalBook){
					menuHeight = SeawindApplication.device.menuVHeight;
				}else{
					menuHeight = SeawindApplication.device.menuHeight;
				}
						//创建书籍文件目录
						SDCardHelper.CreateBookMediaFolder(fmc);
						
						// Media rows with typeid 1 are taken in mtid order; each blob is written
						// to path/<md5><libid> and then passed to createBookImage for the chosen
						// orientation.
						cur = mDb2.rawQuery("select mtid,msgdata,libid from media where typeid=1 order by mtid asc",new String []{});
						while(cur.moveToNext()){
							//保存字节文件
							mediaData = cur.getBlob(1); 
							rePath = path+"/"+unidMd5+cur.getString(2);
							
							pgx++;
							SDCardHelper.byte2image(mediaData, rePath);
							//生成页面图片
							
                			if(verticalBook){
                				ImageHelper.createBookImage(SeawindApplication.device.physicsVWidth,SeawindApplication.device.screenVHeight, mediaData, rePath,verticalBook, menuHeight);
                			}else{
                				ImageHelper.createBookImage(SeawindApplication.device.physicsWidth,SeawindApplication.device.physicsHeight, mediaData, rePath,verticalBook, menuHeight);
                			}
                			
                			Log.d("km",  "media path" +rePath);
                		   
                			// Integer percentage of pages done, e.g. 3 of 12 pages gives 300/12 =
                			// 25.
                			int pd = ((pgx*100)/tot);
                			Log.d("km",  "media page "+ pd);
                			publishProgress(pd);
						}

				
			}catch(SQLException e){
				Log.d("DB", "media error 444");
				ret = 0;
			}finally{
				if(cur!=null)
					cur.close();
				mDb2.close();
			}
			
			return ret;
		}
		//进度条发生变化
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the main thread, so it can write the percentage into the caller's TextView.
			tv.setText("解压中..."+values[0]+"%");
		}
		//加载成功
		@Override
		protected void onPostExecute(Integer result) {
			// The overlay is hidden for every result: 0, 100 or 102.
			rp.setVisibility(View.GONE);
			
			// A finished unpack (100) writes the completion marker and re-enables the grid.
			if(result==100){
				Toast toast1=Toast.makeText(context, "解压完成...", Toast.LENGTH_SHORT);
	   			toast1.show();
	   			//解压成功标记
	   			SDCardHelper.writeFileData(sucfo, ""+100);
	   			setGviewEnabled(true);
			}
       		// bookGuid and the button are set even on failure; a result of 0 then clears
       		// bookOnOpen, enables the grid and returns without opening.
       		SeawindApplication.bookGuid   = fmc;
   			btn.setEnabled(true);
   			btn.setText("打开");
   			if(result==0){
   				SeawindApplication.bookOnOpen = false;
   				setGviewEnabled(true);
   				Toast.makeText(context, "解压失败...", Toast.LENGTH_SHORT).show();
   				return;
   			}
   			
   			// Both 100 and 102 reach here: a typeid 21 event with the guid is posted, then the
   			// reader starts.
   			MessageEvent ms = new MessageEvent("这是在MyService的MyServerThread线程中Post的消息");
    		ms.typeid =  21;
    		ms.bookguid = fmc;
    		
    		EventBus.getDefault().post(ms);

   			Intent i = new Intent(context, PgActivity.class);
   			startActivity(i); 
		}
		
	}
	
	
	 /**
	   * 网络状态查询任务
	   *
	   * */
	  class workTask extends AsyncTask<String,Integer,Integer> {
	    //要执行的操作
	    @Override  
	    protected Integer doInBackground(String... params) {  
	      
	    	int res = 0;
	    	// Result is 1 when an active network reports available and 0 otherwise, including when
	    	// there is no active network.
	    	ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    	NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	    	if(networkInfo != null && networkInfo.isAvailable()) {
	    		
	    		res = 1; 
	    	}
	    	return res;
	    }  
	  //查询进度发布
	    @Override  
	    protected void onProgressUpdate(Integer... values) {  
	    }  
	      //执行完成后的操作
	    @Override  
	    protected void onPostExecute(Integer result) {  
	      if(result==1){
	    	  //网络正常
	    	  isOnline =true;
	    	  
	      }else{
	    	  
	    	  isOnline =false;
	      }
	      // Called after isOnline is set, since requestBookList branches on it; this is the first
	      // list load after onCreate.
	      requestBookList();
	    }  
	  }
	  
	  
	  //检查网络状态
	  IntentFilter intentFilter = null;

		NetworkChangeReceiver changeReceiver = null;

		/**
		 * 监听网络连接变化
		 */
		class NetworkChangeReceiver extends BroadcastReceiver {
			private boolean isFirst = true;

			@Override
			public void onReceive(Context context, Intent intent) {
				// Updates both the application-wide and the activity's online flag on each
				// connectivity broadcast, but does not request the book list again.
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isAvailable()) {
					//新的网络
					isFirst = false;
					EventBus.getDefault().post(new MessageEvent("网络正常...\n这是在MyService的MyServerThread线程中Post的消息"));
					//保存配置状态
					SeawindApplication.isOnline = true;
					isOnline =true;
					
				} else {
					SeawindApplication.isOnline = false;
					EventBus.getDefault().post(new MessageEvent("这是在MyService的MyServerThread线程中Post的消息"));
					isOnline =false;
					
				}
			}
		}

}
