/*
 * Shows the detail page for one book and drives its single action button through download, unpack
 * and open. The book's guid and list position come from intent extras. getBookInfo fetches the
 * book's JSON with Volley, caches it as "<guid>.jso" and passes it to showBookInfo; offline or
 * after an error, showBookInfo reads that cached copy instead. The button's tag holds its state:
 * 10 means download, 11 downloading, and 21 or 22 open. A download click is posted on EventBus,
 * and incoming MessageEvents update the button. An open click either starts PgActivity directly or
 * first runs workTask, which writes the package's media images to disk. The static
 * SeawindApplication.bookOnOpen and bookGuid fields are shared with the rest of the app.
 */
package com.cloud.sea.ddtandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.cloud.sea.ddtandroid.data.DownloadModel;
import com.cloud.sea.ddtandroid.data.MessageEvent;
import com.cloud.sea.ddtandroid.plus.MuTextView;
import com.cloud.sea.ddtandroid.plus.SeawindApplication;
import com.cloud.sea.ddtandroid.plus.UTF8JsonObjectRequest;
import com.cloud.sea.ddtandroid.utils.DBHelper;
import com.cloud.sea.ddtandroid.utils.ImageHelper;
import com.cloud.sea.ddtandroid.utils.ImageSize;
import com.cloud.sea.ddtandroid.utils.SDCardHelper;
import com.cloud.sea.ddtandroid.utils.SecurityUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * Views and fields are bound in onCreate and also read by the inner workTask and the Volley
 * callbacks. All of these run on the main thread except workTask.doInBackground.
 */
public class BookDetailActivity extends Activity {
	RelativeLayout fb;
	private LinearLayout lb;
	private LinearLayout rb;
	private LinearLayout linearLayout1;
	Context context;

	private Button btn1;

	private MuTextView dtx;
	private TextView tit;
	private TextView fs;
	private TextView pce;
	private ProgressBar prb;

	private ScrollView sv;
	/**
	 * Used as given when the intent carries no "bookguid" extra. It is built into the detail URL,
	 * the cache file name and every book path.
	 */
	private String bookguid = "test";
	private String parentAction = "";
	private ImageView pcv;
	private String bookdetail_url = "";
	Gson gson = new Gson();
	private ImageSize picSize = new ImageSize();
	private ImageSize faceboxSize = new ImageSize();
	private int num = 0;
	private RelativeLayout tbar;
	/**
	 * Stays null until the detail response or the cached JSON is parsed. LoadImage and workTask
	 * dereference it.
	 */
	DownloadModel book;
	private final String text = "明月几时有？把酒问青天。不知天上宫阙，今夕是何年?";
	/**
	 * Parsed from the "position" string extra, then copied into book.position and into the
	 * download event.
	 */
	private int parentPosition = 0;
	private LinearLayout start_ctrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.atv_bookdetail);
		context = this;
		EventBus.getDefault().register(this);
		fs = (TextView) findViewById(R.id.fs);
		pce = (TextView) findViewById(R.id.pce);
		tbar = (RelativeLayout) findViewById(R.id.topbar);
		tbar.getLayoutParams().height = SeawindApplication.device.topbarHeight;
		tit = (TextView) findViewById(R.id.pagetitle);
		Intent i = this.getIntent();
		Bundle b = i.getExtras();
		if (null != b) {
			if (b.getString("bookguid") != null) {
				bookguid = "" + b.getString("bookguid").toString();
			}

			if (b.getString("position") != null) {
				parentPosition = Integer.parseInt(b.getString("position").toString());
			}

		}

		prb = (ProgressBar) findViewById(R.id.prb);
		String title = "本书标题";
		String price = "价 格 : 1000金币";
		String filesize = "文件大小 : " + SDCardHelper.getDataSize(1*1024*1024);
		tit.setText(title);
		pce.setText(price);
		fs.setText(filesize);
		sv = (ScrollView) findViewById(R.id.svb);
		// Alpha runs from 0 to 255, so 85 leaves the scroll view's background about one-third
		// opaque.
		sv.getBackground().setAlpha(85);
		pcv = (ImageView) findViewById(R.id.pic1);
		LinearLayout mvbox = (LinearLayout) findViewById(R.id.mvbox);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(0, SeawindApplication.device.topbarHeight, 0, 0);
		// The body fills the screen below the top bar, so a 1080 px screen with a 120 px bar gives
		// 960 px. The side boxes below get the same height.
		mvbox.getLayoutParams().height = SeawindApplication.device.screenHeight - SeawindApplication.device.topbarHeight;
		lb = (LinearLayout) findViewById(R.id.lebox);
		rb = (LinearLayout) findViewById(R.id.rebox);
		int mh = SeawindApplication.device.screenHeight - SeawindApplication.device.topbarHeight;
		
		lb.getLayoutParams().height = mh;
		rb.getLayoutParams().height = mh;

		dtx = (MuTextView) findViewById(R.id.dtx);
		dtx.setText(text);

		fb = (RelativeLayout) findViewById(R.id.fbt);

		ImageButton returnButton = (ImageButton) findViewById(R.id.btn_back);
		returnButton.setVisibility(View.INVISIBLE);
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (parentAction.equals("")) {
				}
				finish();
			}
		});

		ImageView btn2 = (ImageView) findViewById(R.id.btn_close);
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		start_ctrl = (LinearLayout) findViewById(R.id.start_ctrl);
		btn1 = (Button) findViewById(R.id.button1);
		// Tag 12 matches no branch in the click handler, so clicks do nothing until showBookInfo
		// or an event sets a real state.
		btn1.setTag(12);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 21 and 22 both mean the book is on disk and can be opened. 10 means it is not
				// downloaded yet.
				int op = (int) v.getTag();
				if (op == 21 || op == 22) {
					// While a book is being unpacked or is open, further open clicks are ignored.
					// onPostExecute clears the flag only when unpacking fails.
					if (SeawindApplication.bookOnOpen) {
						return;
					}
					// 硬解开书
					String ph2 = SDCardHelper.AppRoot() + "books/" + SDCardHelper.AppUnid() + "/" + bookguid + "/bookindex.jso";
					boolean fest = SDCardHelper.fileExists(SDCardHelper.getBookFilePath(bookguid));
					if (SDCardHelper.fileExists(ph2) && fest) {
						// 文件已解压，直接打开
						SeawindApplication.bookGuid = bookguid;
						SeawindApplication.bookOnOpen = true;
						btn1.setEnabled(true);
						btn1.setText("打开");
						Intent i = new Intent(context, PgActivity.class);
						startActivity(i);
					} else {
						// 文件还是加密包，首先解压
						prb.setVisibility(View.VISIBLE);
						prb.setProgress(0);
						workTask wt = new workTask(bookguid);
						wt.execute("");
						SeawindApplication.bookOnOpen = true;
						btn1.setText("解压中..");
						btn1.setEnabled(false);
					}
				}
				// Asks another EventBus subscriber to start the download (typeid 15). Retagging to
				// 11 makes any further clicks match no branch.
				if (op == 10) {
					MessageEvent ms = new MessageEvent("领导,请开始下载");
					ms.typeid = 15;
					ms.position = parentPosition;
					ms.bookguid = bookguid;
					ms.isMainform = false;
					EventBus.getDefault().post(ms);
					btn1.setText("下载中..");
					btn1.setEnabled(false);
					btn1.setTag(11);
				}
			}

		});
		Bitmap bmp = ImageHelper.drawableToBitmap(ContextCompat.getDrawable(this, R.drawable.b101_m));
		// The cover box is 0.4 × 0.8 = 32% of the screen width and 80% of its height, so 1920×1080
		// gives 614×864. The cover keeps the drawable's proportions inside that box.
		faceboxSize.width = (int) (((float) SeawindApplication.device.screenWidth * 0.4f) * 0.8f);
		faceboxSize.height = (int) (((float) SeawindApplication.device.screenHeight) * 0.8f);
		ImageSize p = ImageHelper.getSize(bmp.getWidth(), bmp.getHeight(), faceboxSize.width, faceboxSize.height);
		pcv.getLayoutParams().width = p.width;
		pcv.getLayoutParams().height = p.height;

		// Copies the computed width and height into new LinearLayout params so that center gravity
		// can be set.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pcv.getLayoutParams());
		lp.gravity = Gravity.CENTER;
		pcv.setLayoutParams(lp);
		// This only catches exceptions raised while the request is being set up. Network failures
		// arrive later in the error listener.
		try {
			getBookInfo(bookguid);
		} catch (Exception e1) {
			Toast.makeText(context, "获取资源错误...", Toast.LENGTH_SHORT).show();
		}

	}
	
	
	public void getBookInfo(String book_guid) {
		bookdetail_url = SeawindApplication.bookinfoApiUrl + book_guid;
		UTF8JsonObjectRequest jsonObjectRequest = new UTF8JsonObjectRequest(bookdetail_url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Type type = new TypeToken<DownloadModel>() {
				}.getType();
				// The raw JSON is saved under the guid so that a later offline or failed load can
				// show the same data.
				book = gson.fromJson(response.toString(), type);
				showBookInfo(book, false);
				SDCardHelper.writeCacheFileData(bookguid + ".jso", response.toString());
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("book", error.getMessage(), error);
				Log.d("book", "错误.." + num + " url = " + bookdetail_url);
				// The bare model is only a placeholder. showBookInfo with localPath true replaces
				// it with the cached JSON.
				book = new DownloadModel();
				book.book_guid = bookguid;
				num++;

				if (num > 0) {
					showBookInfo(book, true);
				}
			}
		});
		if (SeawindApplication.isOnline) {
			// 6000 ms timeout with zero retries, so one failure goes straight to the error
			// listener.
			jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(6000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			// LoadImage adds its image request to mQueue, so it depends on this assignment. The
			// offline branch never reaches LoadImage.
			mQueue = Volley.newRequestQueue(context);
			mQueue.add(jsonObjectRequest);
		} else {
			// book may still be null here. It is ignored because the cached copy is loaded
			// instead.
			showBookInfo(book, true);
		}
	}
	
	/**
	 * When localPath is true, the book argument is ignored and replaced by the cached JSON for
	 * bookguid, which also becomes the field that workTask reads. If there is no cache, the button
	 * is disabled and the method stops before any field is read.
	 */
	private void showBookInfo(DownloadModel book,boolean localPath) {
		if (localPath){
			String response=SDCardHelper.getCacheTextFile(bookguid+".jso");
			if (response.equals("")){
				btn1.setText("无法操作");
				btn1.setEnabled(false);
				return;
			}
			Type type = new TypeToken<DownloadModel>(){}.getType();
			this.book = book = gson.fromJson(response,type);
		}
		book.position = parentPosition;
		tit.setText(book.prodname);
		String price = "价 格 : " + book.coin + "金币";
		// A price of 0 coins shows the free label instead of a coin amount.
		if (book.coin == 0) {
			price = "价 格 :  免费";
		}
		String filesize = "文件大小 : " + SDCardHelper.getDataSize(book.filesize);
		pce.setText(price);
		fs.setText(filesize);
		dtx.setText(book.info);
		String dmc = bookguid;

		// Code 0 gives tag 10 (download), 1 gives tag 21 and 2 gives tag 22. Any other value
		// leaves the tag unchanged. workTask treats 2 as already unpacked.
		int st = SDCardHelper.bookExist(dmc);
		if (st == 0) {
			String s = (book.coin == 0) ? "免费下载" : book.coin + "金币";
			btn1.setText(s);
			btn1.setTag(10);
		} else if (st == 1) {
			btn1.setTag(21);
			btn1.setText("打开");
		} else if (st == 2) {
			btn1.setTag(22);
			btn1.setText("打开");
		}
		// On the cached path the cover comes only from the local cache. Otherwise the cached file
		// is used if present, and the cover is downloaded only if it is missing.
		if (localPath){
			// 图片
			pcv.setImageBitmap(SDCardHelper.getCacheBitmap(book.pica));
		}else{
			String fm=SDCardHelper.getFilename(book.pica);
			if (SDCardHelper.appFileExist("cache/"+fm)){
				pcv.setImageBitmap(SDCardHelper.getCacheBitmap(book.pica));
			}else{
				try {
					LoadImage(pcv, book.pica, picSize.width, picSize.height);
				} catch (Exception e1) {
					Log.d("picload", "图片加载错误");
				}
			}
		}
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i("--Main--", "onConfigurationChanged");
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		}
	}

	/**
	 * Tiles src across the width using rounded-up division. For a width of 250 and a 100 px tile,
	 * (250+99)/100 = 3 copies are drawn at x = 0, 100 and 200, and the last one is clipped at 250.
	 */
	public static Bitmap createRepeater(int width, Bitmap src) {
		int count = (width + src.getWidth() - 1) / src.getWidth();

		Bitmap bitmap = Bitmap.createBitmap(width, src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (int idx = 0; idx < count; ++idx) {
			canvas.drawBitmap(src, idx * src.getWidth(), 0, null);
		}

		return bitmap;
	}

	

	/**
	 * The LRU limit is 10 MB counted in bytes, because sizeOf returns row bytes × height. A
	 * 100×100 ARGB_8888 bitmap counts 400 × 100 = 40000.
	 */
	public class BitmapCache implements ImageLoader.ImageCache {
		private LruCache<String, Bitmap> mCache;

		public BitmapCache() {
			int maxSize = 10 * 1024 * 1024;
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
		}
	}

	/**
	 * Moves the view from one own-height below its place up to its place, a slide-up entry.
	 */
	final TranslateAnimation ctrlAnimation =new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
			TranslateAnimation.RELATIVE_TO_SELF,1.0f, 
			TranslateAnimation.RELATIVE_TO_SELF,0.0f);  
	
	
	
	/**
	 * w and h cap the decoded size, and RGB_565 uses 2 bytes per pixel. The result goes to pcv.
	 */
	public void LoadImage(ImageView iv, String durl, int w, int h) {
		ImageRequest imageRequest = new ImageRequest(durl, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				pcv.setImageBitmap(response);
				// Saving under book.pica lets showBookInfo find the cover later through
				// getCacheBitmap.
				SDCardHelper.saveBmpToCache(response, book.pica);
			}
		}, w, h, Bitmap.Config.RGB_565, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				pcv.setImageResource(R.drawable.load_fail);
			}
		});

		ImageRequest imageRequest2 = new ImageRequest(book.pics, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				SDCardHelper.saveBmpToCache(response, "/" + book.book_guid + ".jpg");
			}
		}, w, h, Bitmap.Config.RGB_565, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		mQueue.add(imageRequest);
	}

	/**
	 * Waits 2000 ms, then makes start_ctrl visible and plays the 500 ms slide.
	 */
	public void openFootbar() {
		ctrlAnimation.setDuration(500);
		start_ctrl.postDelayed(new Runnable() {
			@Override
			public void run() {
				start_ctrl.setVisibility(View.VISIBLE);
				start_ctrl.startAnimation(ctrlAnimation);
			}
		}, 2000);
	}

	  /**
	   * The handler is built on the thread that constructs the activity. Each message it receives
	   * posts run1 again, which keeps the loop with run1 going.
	   */
	  Handler hl1 = new Handler() {  
	        public void handleMessage(Message msg) {  
	        	hl1.post(run1);  
	        }  
	    };  
	    
	   /**
	    * Each round adds 10 to i, sleeps one second on the handler's thread and sends a message.
	    * The tenth round reaches 100, resets i to 0 and ends the loop.
	    */
	   Runnable run1 = new Runnable() {  
	        int i = 0;  
	        public void run() {  
	            i+=10;  
	            Log.d("hdd", "I = " + i);  
	              
	            Message msg = hl1.obtainMessage();  
	            msg.arg1 = i;  
	              
	            try {  
	                Thread.sleep(1000);  
	            } catch (InterruptedException e) {  
	                e.printStackTrace();  
	            }  
	              
	            if(i >= 100) {  
	                i = 0;  
	                //在这里调用removeCallbacks()方法 
	            	hl1.removeCallbacks(run1);  
	                
	            } else {  
	                hl1.sendMessage(msg);  
	            }  
	              
	              
	        }  
	    };  

	    //OnEvent在哪个线程发布事件就在那个线程执行事件处理
	    @Subscribe
	    public void onEvent(MessageEvent event){
	    	Log.d("yzy", "OnEvent-->"+Thread.currentThread().getId()+event.message);

	    }
	    @Subscribe
	    public void onEventMainThread(MessageEvent ev){
	    	Log.d("yzy", "onEventMainThread-->"+Thread.currentThread().getId());
	    	// Typeid 11 means a download is under way, and 314 means a download has finished. 12
	    	// and any unlisted type are ignored.
	    	switch (ev.typeid){
	        case 11:  
	            Toast.makeText(context.getApplicationContext(), "后台拼命下载中...",Toast.LENGTH_SHORT).show();
	            btn1.setText("下载中..");
				btn1.setEnabled(false);
				btn1.setTag(11);
	            break;
	        case 12:  
	            break;
	        case 314:
	        	// Matched by suffix, so an event guid that ends with this page's guid also counts.
	        	if (ev.bookguid.endsWith(bookguid)){
	        		btn1.setText("打开");
					btn1.setEnabled(true);
					btn1.setTag(21);
	        	}
	            break;

	    	}


	    }
	    @Subscribe
	    public void onEventBackgroundThread(MessageEvent event){
	    	Log.d("yzy", "onEventBackgroundThread-->"+Thread.currentThread().getId()+event.message);

	    }
	    @Subscribe
	    public void onEventAsync(MessageEvent event){
	    	Log.d("yzy", "onEventAsync-->"+Thread.currentThread().getId()+event.message);

	    }
	    @Override
	    protected void onDestroy() {
	    	// Pairs with the register call in onCreate, so the destroyed activity gets no more
	    	// events.
	    	EventBus.getDefault().unregister(this);
	        super.onDestroy();  
	    }
	    
	    public void byte2image(byte[] data,String path){   
	            // Returns without writing if the data is shorter than 3 bytes or the path is
	            // empty.
	            if(data.length<3||path.equals("")) return;   
	            try{   
	                    FileOutputStream imageOutput = new FileOutputStream(new File(path));   
	                    imageOutput.write(data, 0, data.length);   
	                    imageOutput.flush();   
	                    imageOutput.close();   
	            System.out.println("Make Picture success,Please find image in " + path);   
	            } catch(Exception ex) {   
	                    System.out.println("Exception: " + ex);   
	                    ex.printStackTrace();   
	            }   
	    }   
	    //图像的原始为bitmap时，保存到SDCard如下：
	    public void saveBitmap(Bitmap bitmap) throws IOException{//bitmap压缩成png格式，保存到SDCard上的指定文件。
	        File file = new File("/sdcard/fastEBook/img1");//文件路径
	        try{
	            FileOutputStream out = new FileOutputStream(file);
	            // PNG is lossless, and Android ignores the quality argument for it.
	            if(bitmap.compress(Bitmap.CompressFormat.PNG, 70, out)){// 填写压缩质量
	                out.flush();//写入
	            }
	            out.close();
	        }catch(FileNotFoundException e){
	            e.printStackTrace();
	        }catch(IOException e){
	            e.printStackTrace();
	        }
	    }
		



	/**
	 * Assigned by workTask in the background and closed there once the unpack ends.
	 */
	DBHelper db=null;
	SQLiteDatabase mDb;
	public RequestQueue mQueue;

	/**
	 * Unpacks the book whose guid is fmc. It returns 102 if the book is already unpacked, 0 on
	 * failure and 100 on success. Progress runs from 0 to 100 on the ProgressBar.
	 */
	class workTask extends AsyncTask<String, Integer, Integer> {
		private ProgressBar progressBar;
		String fmc;
		String sucfo;  
		/**
		 * Computed once per task and prefixed to every media file name written below.
		 */
		String unidMd5 = SecurityUtil.md5(SDCardHelper.AppUnid());
		
		public workTask(String bmc){
			fmc=bmc; 
		}
		/**
		 * Both paths are made canonical, so "..", "." and links are resolved before comparing. The
		 * trailing separator keeps ".../book1x" from passing as inside ".../book1". An IOException
		 * counts as outside.
		 */
		private boolean isInsideFolder(String base, String path) {
			try {
				String b = new File(base).getCanonicalPath();
				String p = new File(path).getCanonicalPath();
				return p.startsWith(b + File.separator);
			} catch (IOException e) {
				return false;
			}
		}
		@Override
		protected Integer doInBackground(String... urls) {
			// ph1 is the downloaded package, which is opened as an SQLite database. ph2 is the
			// per-user folder the images are written to.
			String ph1 = SDCardHelper.AppRoot() + "books/" + fmc + ".fddt";
			String ph2 = SDCardHelper.AppRoot() + "books/" + SDCardHelper.AppUnid() + "/" + fmc;
			sucfo = ph2 + "/bookindex.jso";
			int pgx=0;
			// Nothing needs extracting, so progress jumps to 100 and 102 tells onPostExecute to
			// skip the marker and toast.
			if (SDCardHelper.bookExist(fmc)==2){
				publishProgress(100);
				return 102;
			}			
			db = new DBHelper( context);
			mDb = db.openDatabase(ph1);
			Cursor cur=null; 
			int ret=100;
			try {
				// Only whether a book row exists is checked here.
				cur = mDb.rawQuery("select book_guid,bookname,pagecount,bsn,stage,ver,author from book limit 1", new String[] {});
				if (cur.moveToFirst()){
					String book_guid=cur.getString(0);
				}else{
					// A package with no book row or no pagelist count returns 0, which
					// onPostExecute reports as a failed unpack.
					return 0;
				}
				
				if (cur!=null) cur.close();
				// The page count is the divisor for the progress percentage.
				cur = mDb.rawQuery("select count(pgid) from pagelist", new String[] {});
				int tot;
				if (cur.moveToFirst()){
					tot=cur.getInt(0);
				}else{
					return 0;
				}
				
				if (cur!=null) cur.close();
				
				ImageSize pz;
				boolean verticalBook;
				// book comes from the detail request or its cached copy; the button is inert until
				// one of them has loaded. A cover taller than it is wide means portrait pages.
				pz=ImageHelper.bookStage( book.stage);
				if (pz.width<pz.height){ verticalBook=true; }else{ verticalBook=false; }
				SDCardHelper.CreateBookMediaFolder(fmc);
				// Only media rows with typeid 1 are read, in mtid order. Each blob is written to
				// ph2/<unidMd5><libid>.
				cur = mDb.rawQuery("select mtid,msgdata,libid from media where typeid=1 order by mtid asc", new String[] {});
				while (cur.moveToNext()) {// 加载media信息列表
					// 忽略音频和媒体文件
					byte[] buf =  cur.getBlob(1);

					String fm = ph2 + "/" + unidMd5 + cur.getString(2);
					pgx++;
					// A libid that would escape the book folder, for example one containing "../",
					// is logged and skipped. It still counts toward progress.
					if (!isInsideFolder(ph2, fm)) {
						Log.d("DB", "media path out of book folder");
					} else if (verticalBook) {
						ImageHelper.createBookImage(SeawindApplication.device.physicsVWidth, SeawindApplication.device.screenVHeight, buf,fm,verticalBook,0);

					} else {
						// Landscape pages use the smaller of the screen and physical sizes on each
						// axis.
						ImageHelper.createBookImage((SeawindApplication.device.screenWidth < SeawindApplication.device.physicsWidth)?SeawindApplication.device.screenWidth:SeawindApplication.device.physicsWidth,
								(SeawindApplication.device.screenHeight < SeawindApplication.device.physicsHeight)?SeawindApplication.device.screenHeight:SeawindApplication.device.physicsHeight, buf,fm,verticalBook,0);
					}
					
					// For example, page 3 of 12 gives 300/12 = 25 percent.
					int pd=(pgx*100) / tot;
					publishProgress(pd);
				}
			} catch (SQLException e) {
			  Log.d("DB","media error 444");
			  ret=0;
			} finally {
			  if (cur!=null) cur.close();
			  mDb.close();
			}
			return ret;
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
			int pd=(int) progress[0];
			prb.setProgress(pd);
		}
		@Override
		protected void onPostExecute(Integer result) {
			// Always runs on the main thread. It hides the bar, records the guid and re-enables
			// the button before checking the result.
			prb.setVisibility(View.INVISIBLE);
			SeawindApplication.bookGuid=fmc;
			btn1.setEnabled(true);
			btn1.setText("打开");
			// On failure the open flag is released so the user can try again. No marker is
			// written, so the next click unpacks again.
			if (result==0){
				SeawindApplication.bookOnOpen=false;
				Toast.makeText(context, "解压失败...", Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (result!=102){
				Toast.makeText(context, "解压完成...", Toast.LENGTH_SHORT).show();
				// The "100" marker makes the next click open the book directly without unpacking.
				SDCardHelper.writeFileData(sucfo, "100");
			}
			Intent i = new Intent(context, PgActivity.class);
			startActivity(i);
		}
	}

}
