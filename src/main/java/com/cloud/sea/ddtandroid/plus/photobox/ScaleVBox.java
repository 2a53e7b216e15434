/*
 * Shows one page of a book at 1.5 or 2 times the real pixel size of its first page, lets the user
 * drag or pinch the image, steps between pages, and plays an MP3 clip when a tap lands inside a
 * page's hot area. onCreate calls InitPageData, which opens the book's SQLite file and builds two
 * lists in pagenum order: page image paths and page ids. initPageEvent then loads the hot-area
 * rectangles for a page once. TouchListener turns short taps into eventShow, which scales the tap
 * back to source coordinates and calls playMusic. playMusic starts DecodeThread, which feeds
 * decoded PCM into the single shared AudioTrack; stopmusic and last_libid are the flags both
 * threads read.
 */
package com.cloud.sea.ddtandroid.plus.photobox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cloud.sea.ddtandroid.R;
import com.cloud.sea.ddtandroid.data.HotArea;
import com.cloud.sea.ddtandroid.data.MessageEvent;
import com.cloud.sea.ddtandroid.data.PageData;
import com.cloud.sea.ddtandroid.plus.SeawindApplication;
import com.cloud.sea.ddtandroid.utils.DBHelper;
import com.cloud.sea.ddtandroid.utils.ImageHelper;
import com.cloud.sea.ddtandroid.utils.ImageSize;
import com.cloud.sea.ddtandroid.utils.PageUtil;
import com.cloud.sea.ddtandroid.utils.SDCardHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.greenrobot.eventbus.EventBus;

public class ScaleVBox extends Activity{
	TextView btnx2;
	ImageView picb;
	DBHelper db=null;
	ImageSize srcSize;
	/**
	 * Base folder for book files; InitPageData appends the book guid and ".fddt" to it, so it must
	 * run only once or the path grows.
	 */
	String dph=SDCardHelper.AppRoot()+"books/";
	String TAG="book";
	String bookguid="TNT100";
	private ImageView imageView;
	ImageSize pz=new ImageSize();
	/**
	 * Ratio of displayed page size to the book's source size; eventShow divides tap coordinates by
	 * these to get back to source coordinates.
	 */
	float scaleX=1.0f,scaleY=1.0f;
	private String bookstage="800x1280";//图像原始
	ImageSize pm=new ImageSize();//设备宽高
	ImageSize pmu=new ImageSize();//screen width to pmu;
	
	public List<PageData> pgAry=new ArrayList<>();
	public List<HotArea> evAry=new ArrayList<>();
	
	/**
	 * Read by the decode thread on every frame; setting it true makes a running decode loop exit.
	 */
	volatile boolean stopmusic=true;
	//当前显示的页码
	public int pageNum=1;
	//最后一个播放的lib
	public volatile int last_libid=0;
	//全部页
	public int pageCount=0;
	//按标准生成的图像宽高
	public int photoWidth=600;//图像显示宽度
	public int photoHeight=1024;//图像显示高度
	public int dx=0;//位移
	//声音播放类
	private AudioTrack mAudioTrack = null;
	
	private List<PageData> pagelist;
	private LinearLayout lbx;
	private TextView txb1,txb3,txb4;
	private Context cnt;
	SQLiteDatabase mDb;
	/**
	 * Playback starts at this rate, but decode resets the track to each MP3 frame's own frequency.
	 * mBufferSize (twice the stereo minimum) is what initAudio actually passes as the buffer size.
	 */
	int sampleRateInHz=16000;
	//存储声音缓冲区大小
	private int mBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz,
	            AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT) * 2;
	
	public float gx=0,gy=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.testbox);
		imageView = (ImageView) findViewById(R.id.photo2);
		btnx2 = (TextView) findViewById(R.id.btnx2);
		RelativeLayout navbar=(RelativeLayout)findViewById(R.id.navbar);
		
		navbar.getLayoutParams().height=SeawindApplication.device.topbarHeight;
		lbx=(LinearLayout)findViewById(R.id.lbx);
		lbx.setPadding(0, 0, 0, SeawindApplication.device.topbarHeight);
		try{
			Intent getIntent = getIntent();
			String scale=getIntent.getStringExtra("scale");
			String cpg=getIntent.getStringExtra("pageindex");
			Log.d("ppt", "scale="+scale+" cpg="+cpg);
			btnx2.setText(cpg); 
			
			this.InitPageData();
			// The "pageindex" extra is 1-based; a missing or non-numeric extra throws here and
			// ends the whole setup via the catch below.
			int pageindex=Integer.valueOf(cpg)-1;
			pageNum=pageindex+1;
			if(pageindex<0) pageindex=0;
			String path=pagelist.get(pageindex).getPic();//取当前页
			//读取修改为真实宽高
			int[] wh=getImageWidthHeight(pagelist.get(0).getPic());
			// Size is read from the first page's file, not the current page, so every page is
			// shown at the same size.
			realSize.width=wh[0];realSize.height=wh[1];
			//改变宽高
			if(scale.equals("150")){
				// Example: a 800x1280 first page becomes 1200x1920 at "150" and 1600x2560 for any
				// other scale value.
				photoWidth=wh[0]*3/2;
				photoHeight=wh[1]*3/2;
			}else{
				photoWidth=wh[0]*2;
				photoHeight=wh[1]*2;
			}
			//====以下开始计算与原图的缩放比
			
			final ImageSize pt2=SDCardHelper.photoFinalSize(srcSize.width, srcSize.height,photoWidth,photoHeight);
			
			// Example: source width 800 and a final width of 1600 give scaleX 2.0, so a tap at
			// x=400 maps to source x=200.
			scaleX=(float)pt2.width/(float)srcSize.width;
			scaleY=(float)pt2.height/(float)srcSize.height;
			Log.d("d34", "scaleX= "+scaleX+" scaleY = "+scaleY+" pt2.w=="+pt2.width+" pt2.h=="+pt2.height+" photoWidth x photoHeight = "+photoWidth+"--"+photoHeight);
			
			
			
			
			// zoomImg returns null when the file cannot be decoded, and setImageBitmap(null) then
			// leaves the view empty.
			bit=zoomImg(path, photoWidth, photoHeight);
			imageView.setImageBitmap(bit);
			
			//拖动处理相关；
			DisplayMetrics dm = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(dm);
	        screenWidth = dm.widthPixels;
	        screenHeight = dm.heightPixels;
	        
	        picWidth=photoWidth;
	        picHeight=photoHeight;
	        
	        // Most negative translation allowed for drag clamping. Example: 1080 px screen and
	        // 1600 px picture give leftMin -520.
	        leftMin=screenWidth-picWidth;
	        topMin=screenHeight-picHeight;
	        
	        // A picture shorter than the screen may not move upward at all; the extra
	        // screenHeight/21 (91 px on a 1920 px screen) then allows a little more upward travel.
	        if(topMin>0){topMin=0;}
	        topMin=topMin-screenHeight/21;
	        
	        System.out.println(" leftMin = "+ leftMin +" topMin = "+ topMin);
			Log.d("ppt",  "原图width="+wh[0]+" height="+wh[1]);
			//=================
			//事件处理；
			
			this.initPageEvent(pageindex);
			
			
			//***************
			
		}catch(Exception e){
			Log.d("ppt",  "错误..."+e.toString());
			e.printStackTrace();
		}
		
		//内容拖动
		imageView.setFocusable(true);
		// The touch listener is attached even when setup above failed, so drags still work on an
		// empty view.
		imageView.setOnTouchListener(new TouchListener());
		//拖动结束
		
		//绑定事件
		txb1 = (TextView) findViewById(R.id.btnx1);
		txb1.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Returns the page being viewed as a 1-based string to the calling activity.
				intent.putExtra("selected_index", String.valueOf(pageNum));
		        setResult(Activity.RESULT_OK, intent);
		        finish();
				overridePendingTransition(0, R.anim.activity_close);
			}

		});
		txb3 = (TextView) findViewById(R.id.btnx3);
		txb3.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				changePage(false);
			}

		});
		txb4 = (TextView) findViewById(R.id.btnx4);
		txb4.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				changePage(true);
			}

		});
		
	}
	
	
	
	public static  void ShowImg(String uri,ImageView iv) throws IOException
	{
		// Streams are closed only when decoding succeeds; an exception from decodeStream skips
		// both close calls.
		FileInputStream fs=new FileInputStream(uri);
		BufferedInputStream bs = new BufferedInputStream(fs);
		Bitmap btp = BitmapFactory.decodeStream(bs);
		iv.setImageBitmap(btp);
		bs.close();
		fs.close();
	}
	
	/**
	 * With inJustDecodeBounds the file is only parsed for its header, so no pixel memory is
	 * allocated; an unreadable file leaves both values at -1.
	 */
	public static int[] getImageWidthHeight(String path) {
	    BitmapFactory.Options options = new BitmapFactory.Options();

	    /**
	     * 最关键在此，把options.inJustDecodeBounds = true;
	     * 这里再decodeFile()，返回的bitmap为空
	     * ，但此时调用options.outHeight时，已经包含了图片的高了
	     */
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(path, options); // 此时返回的bitmap为null
	    return new int[] { options.outWidth, options.outHeight };
	}	
	
	//初始化页数据
	private void InitPageData(){
		cnt=this;
		bookguid=SeawindApplication.bookGuid;
		// Runs before any query, so mDb points at this book's database file for the rest of the
		// activity.
		dph=dph+bookguid+".fddt";
		db=new DBHelper(this);
		mDb=db.openDatabase(dph);
		
		// getRealSize includes system bars, while pmu below comes from getMetrics and can be
		// smaller by their height.
		pm=getRealSize();
		
		//获取当前手机实际分辨率
		
		DisplayMetrics dm = new DisplayMetrics();
		super.getWindowManager().getDefaultDisplay().getMetrics(dm);
        pmu.width = dm.widthPixels;
        pmu.height = dm.heightPixels;
        
		this.picb=(ImageView)this.findViewById(R.id.photo2);
		
		SeawindApplication.bookOnOpen=false;//标识：打开图书结束；
		// getData and initPageInfo both order the pagelist table by pagenum, so index i in
		// pagelist and pgAry refers to the same page.
		pagelist=getData();//初始化lb 及页数据
		pageCount=pagelist.size();
		//-----背景############
		this.initPageInfo();
	}
	//初始化当时页面
	private void initPageInfo(){
		String[] col={"pgid","pagenum","pagename","bgmid","libid"};
		String wh="";
		String orderBy="pagenum asc";
		// An empty selection string adds no WHERE clause, so every row of pagelist is read.
		Cursor cur=mDb.query("pagelist", col, wh, null, null, null,orderBy);
		while(cur.moveToNext()){
			PageData d=new PageData();
			d.setPgid(cur.getInt(0));
			d.setPagenum(cur.getInt(1));
			d.setPagename(cur.getString(2));
			d.setBgmid(cur.getInt(3));
			pgAry.add(d);
		}
		if(cur!=null){cur.close();}
	}
	
	
	//绑定图像点击事件
	//next是否是下一页，
	void changePage(boolean isNext){
		// Stopping first keeps the clip of the old page from playing over the new one.
		this.stopMusic();
		int pos=pageNum-1;
		
		if(isNext) pos++; else pos--;
		if(pos<0){pos=0;}
		// Clamping keeps the first and last page in place. Example: with 10 pages, "next" on page
		// 10 gives pos 10, clamped to 9, so page 10 is shown again.
		if(pos>=this.pageCount){pos=this.pageCount-1;}
		String path=pagelist.get(pos).getPic();
		bit=zoomImg(path, photoWidth, photoHeight);
		imageView.setImageBitmap(bit);
		pageNum=pos+1;
		btnx2.setText(String.valueOf(pageNum));
		//事件初始化
		initPageEvent(pos);
	}
	
	
	
	Bitmap bit=null;
	// 实现自定义的缩放方法
	public Bitmap zoomImg(String img, int newWidth, int newHeight) {
		// Decodes the full image first, then scales it with the Bitmap overload below.
		Bitmap bm = BitmapFactory.decodeFile(img);
		return (bm != null) ? zoomImg(bm, newWidth, newHeight) : null;
	 }
   // 实现自定义的缩放方法
   public Bitmap zoomImg(Context context, String img, int newWidth, int newHeight) {
	   // 装载图像
	   try {
		Bitmap bm = BitmapFactory.decodeStream(context.getAssets().open(img));
		// 判断是否装载成功
		return (bm != null) ? zoomImg(bm, newWidth, newHeight) : null;
	} catch (IOException e) {
		e.printStackTrace();
	}
		return null;
   }
   /**
    * The x and y factors are separate, so aspect ratio is not kept. Example: 800x1280 to 1200x1920
    * gives 1.5 on both axes; 800x1280 to 1000x1000 gives 1.25 and about 0.78.
    */
   public Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {	   
	   	// 得到图像的宽，高
	   int width = bm.getWidth();
	   int height = bm.getHeight();
	   // 计算缩放比
	   float scaleWidth = ((float) newWidth) / width;
	   float scaleHeight = ((float) newHeight) / height;
	   // 取得想要缩放的matrix参数
	   Matrix matrix = new Matrix();
	   matrix.postScale(scaleWidth, scaleHeight);
	   // 得到新的图像
	   Bitmap newbm = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
	   return newbm;
  }
  
	
	//---------------------具体pt的处理
	private  List<PageData> getData(){
    	List<PageData> ay=new ArrayList<PageData>();
    	// Only the first book row is read; without a row, bookstage keeps its default "800x1280".
    	Cursor cur=mDb.rawQuery("select book_guid,bookname,stage,pagecount,bsn,ver,author from book limit 1", new String[]{});
    	 if(cur.moveToFirst()){    		 
    		bookstage=cur.getString(2);
    	 }
    	 if(cur!=null){cur.close();}
    	 //---based --stage 进行图像缩放
    	
    	srcSize=ImageHelper.bookStage(bookstage);
    	Log.d("d34", "原图大小 宽度："+srcSize.width+" 高度:"+srcSize.height);
    	// At this point photoWidth and photoHeight still hold their initial 600 and 1024, because
    	// onCreate sets them only after InitPageData returns.
    	pz=ImageHelper.getSize(srcSize.width, srcSize.height, photoWidth, photoHeight);
    	
    	//---based --stage 进行图像缩放结束
    	String[] col={"libid","pic","pagename"};
		String wh="";
		String orderBy="pagenum asc";
		cur=mDb.query("pagelist", col, wh, null, null, null,orderBy);
		 
		while(cur.moveToNext()){
			// Page images live under AppRoot/books/AppUnid/bookguid/, with the file name taken
			// from the pic column.
			String fm=SDCardHelper.AppRoot()+"books/"+SDCardHelper.AppUnid()+"/"+bookguid+"/"+cur.getString(1);
			Log.d("ppt", "资源页面路径："+fm);
			PageData d=new PageData();
			d.setPic(fm);
			d.setPagename(cur.getString(2));
			ay.add(d);
		    
		}
		
		if(cur!=null){cur.close();}
		return ay;
    }
	
	//PageData
	 public int getCount() {
        return pagelist.size();
    }
	 @Override
	protected void onDestroy() {
		 // Clears the open flag, stops and releases audio, closes the database, then posts a type
		 // 304 event carrying the book guid.
		 SeawindApplication.bookOnOpen=false;//图书关闭
		 this.closeAudio();
		 if(mAudioTrack!=null) mAudioTrack.release();
		 if(mDb!=null) mDb.close();
		 MessageEvent ms=new MessageEvent("关闭书本");
		 ms.typeid=304;
		 ms.bookguid=bookguid;
		 EventBus.getDefault().post(ms);		
		super.onDestroy();
	}
	//获取当前设备分辩率
	private ImageSize getRealSize() {
		ImageSize p=new ImageSize();
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        //get the real metrics 
        try {
			// getRealMetrics is looked up by reflection; on any failure the returned size keeps
			// ImageSize's defaults.
			Class<?> c = Class.forName("android.view.Display");
			Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
			method.invoke(display, dm);
			int dpi = dm.heightPixels;
			int w = dm.widthPixels;
			p.height=dpi;
			p.width=w;
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	return p;
     }  
    //*******************************event 处理开始；
	//获取libid对应的声音数据
    private byte[] getAudio(int libid){
    	byte[] mediaData=null;
    	// libid is an int, so concatenating it gives a plain numeric condition. Only the first
    	// matching blob is returned, or null when there is none.
    	Cursor cur=mDb.rawQuery("select msgdata from media where libid="+libid, new String[]{});
    	if(cur.moveToFirst()){
    		mediaData=cur.getBlob(0);
    	}
    	 if(cur!=null){cur.close();}
    	return mediaData;
    	
    }
    //initall hotarea for per page
    private List<Integer> psAry=new ArrayList<>();
    /**
     * Filled in onCreate with the first page's pixel size.
     */
    ImageSize realSize=new ImageSize();
    /**
     * Pages listed in psAry are skipped, so a page's hot areas are added to evAry only once even
     * after repeated visits. evAry keeps areas of all visited pages, and eventShow filters them by
     * position.
     */
    public void initPageEvent(int position) {
    	//检查当前page是否已经在历史记录中；
    	if(!psAry.contains(position)){
    		//如果不存在，则加载与保册；
    		psAry.add(position);
	    	// position indexes pgAry, so it must be within the page count; changePage and onCreate
	    	// clamp it before calling.
	    	int pgid=this.pgAry.get(position).getPgid();
	    	String[] col={"evid","libid","hotarea"};
	    	// Rows with libid 0 or below have no clip and are left out.
	    	String wh="pgid="+pgid+" and libid>0";
	    	String orderBy="evid asc";
			Cursor cur=mDb.query("event", col, wh, null, null, null,orderBy);
	    	while(cur.moveToNext()){
	    		Rect ra=PageUtil.getRect(cur.getString(2));
	    		HotArea ha=new HotArea();
	    		ha.position=position;
	    		ha.libid=cur.getInt(1);
	    		ha.rect=ra;
	    		evAry.add(ha);
	    		Log.d("d33", "position="+position+" libid = "+ha.libid+" area:"+ra.toString());
	    	}
	    	// Closing audio here also stops a clip still playing when the first visit to a page
	    	// loads its areas.
	    	if(cur!=null){cur.close();}
	    	//----事件结束；
	    	this.closeAudio();
    	}
    }
    
    public void eventShow(Point point){
    	int position=pageNum-1;//当前书签页码；
    	if(position>=0){
	    	int size=this.evAry.size();
	    	//------点击位置根据缩放比例进行转义
	    	int lx=(int) (point.x/scaleX);
	    	int ly=(int) (point.y/scaleY);
	    	
			Log.d("d35", "点 x:"+point.x+" y:"+point.y+" pageindex="+position+" pageNum="+pageNum+" 经计算后 lx:"+lx+" y:"+ly);
	    	//------
	    	for(int i=0;i<size;i++){
	    		// The first matching area in evAry order wins (evid order within a page); later
	    		// overlapping areas never play.
	    		HotArea ha=evAry.get(i);
	    		//保证与当前设置之页码一致；
	    		if(ha.rect.contains(lx, ly) && ha.position==position){
    			    //---播放
	    			playMusic(ha.libid);
	    			Log.d("d35", "pageindex "+position+"点中热区x:"+point.x+" y:"+point.y+"  ="+ha.libid+" recnt"+ha.rect.toString());
	    			return;
	    		}
	    	}
    	}
    }
    //播放libid所有的声音
    private void playMusic(int libid){
    	 Log.d("d33", "播放libid="+libid);
	 	 //--------------
	 	 if (mAudioTrack == null) {
	  			initAudio();
	  	 }
		   stopmusic=false;//启动播放；
		   // A tap while a clip is playing is ignored; a new clip starts only when the track is
		   // idle.
		   if(mAudioTrack.getPlayState()!=AudioTrack.PLAYSTATE_PLAYING){//如果之前没有播放内容；        		
			   mAudioTrack.stop();
			   // A decode thread still running for an older libid sees this change and quits on
			   // its next frame.
			   last_libid=libid;
			   stopmusic=true;
			   //----开线程播放一次
			   new DecodeThread(libid).start();
		   }
	 }
    
  //---解码放音结束************************************************************
	//-audio track
	private void initAudio(){
        // intSize is replaced by mBufferSize, so the mono track gets the larger stereo-based
        // buffer.
        intSize =mBufferSize;
    	//mAudioTrack初始化 
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
        		  sampleRateInHz, 
        		  AudioFormat.CHANNEL_CONFIGURATION_MONO,
        		  AudioFormat.ENCODING_PCM_16BIT,
        		  intSize, 
        		  AudioTrack.MODE_STREAM);
        }

  
    
    /**
     * Starting value only; initAudio overwrites it before the track is built.
     */
    int intSize = AudioTrack.getMinBufferSize(sampleRateInHz,AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
    /**
     * 将Mp3数据解码为PCM并写入AudioTrack播放
     * @throws javazoom.jl.decoder.BitstreamException 
     */
    public int  decode(byte[] bt,int c_libid) throws IOException, BitstreamException {
       
       // Decodes the MP3 bytes frame by frame and writes them as mono PCM to the shared
       // AudioTrack, stopping early when stopmusic turns true or when last_libid no longer matches
       // c_libid.
       boolean firstPrepared = false;
       int totalBytes = 0;
       int oneshootBytes = 0;
       int totalFrameSize = 0;
       
       
       boolean done = false;
       InputStream inputStream = new BufferedInputStream(
               new ByteArrayInputStream(bt),
               5 * 1024);
       try { 
           Bitstream bitstream = new Bitstream(inputStream);

           Decoder decoder = new Decoder();
           
           // Stops whatever is playing before play() so this clip starts from a fresh state.
           this.stopMusic();
           //-----------
           	if (mAudioTrack != null){
           		mAudioTrack.play();
           	}
           	else{
           		Log.d("TAG", "audio track is not initialised ");
           	}
           	
           	try {
   			
   			// An interrupt during the pause is only logged, and decoding continues.
   			Thread.sleep(50);//等待50ms开始播放；
   			} catch (InterruptedException e) {
   				e.printStackTrace();
   			}
           	//---------
           while (!done) {
               // Checked before each frame, so closeAudio or a new clip ends the loop within one
               // frame.
               if(stopmusic){
            	   break;
               }
               if(this.last_libid!=c_libid){
            	   this.stopMusic();
            	   return 1;
               }
               // readFrame returns null at the end of the stream, which ends the loop normally.
               Header frameHeader = bitstream.readFrame();
               
     
               
               if (frameHeader == null) {
                   done = true;
               } else {
                   //检测当前音频阀率是否一致；
            	   if (mAudioTrack.getPlaybackRate()!=frameHeader.frequency()){
            		 
            		   // Changing the rate per frame lets clips at other sample rates, such as
            		   // 44100 Hz, play at normal pitch on the 16000 Hz track.
            		   mAudioTrack.setPlaybackRate(frameHeader.frequency()); 
            	   }
        		   if(totalBytes>=(intSize-oneshootBytes*2) && !firstPrepared){
        			   firstPrepared = true;
        		   }
        		   
                   //处理
                   SampleBuffer decoderBuffer = (SampleBuffer) decoder.decodeFrame(frameHeader, bitstream);
                   oneshootBytes = (decoderBuffer.getBufferLength() * 2); 
                   
                   // The track is mono, so each stereo pair is mixed into one sample.
                   int ch = decoderBuffer.getChannelCount();
                   short[] pcm = decoderBuffer.getBuffer();
                   short[] copyBuffer = new short[decoderBuffer.getBufferLength() / ch];
                   // Example: a stereo pair 1000 and 2000 becomes 1500; for mono input ch is 1, so
                   // both indexes are the same sample and it stays unchanged.
                   for (int i = 0; i < copyBuffer.length; i++) copyBuffer[i] = (short) ((pcm[i * ch] + pcm[i * ch + ch - 1]) / 2);
                   
                   mAudioTrack.write(copyBuffer, 0, copyBuffer.length);
                   totalBytes += oneshootBytes;
                   
                   
                   totalFrameSize++;
                   
                   
                   
                   bitstream.closeFrame();
                   //处理结束
                   totalFrameSize++;
                   Log.d("BTT", totalFrameSize+"MS");
               }
               bitstream.closeFrame();
               
           }
       
       } catch (BitstreamException e) {
    	   // Both error paths stop the track and rethrow as IOException, which DecodeThread shows
    	   // as a toast.
    	   mAudioTrack.stop();
    	   throw new IOException("Bitstream error: " + e);
       } catch (DecoderException | RuntimeException e) {
           // A corrupt clip can also make the decoder throw a runtime exception.
           Log.w("TAG", "Decoder error", e);
           mAudioTrack.stop();
           throw new IOException("Bitstream error: " + e);
       } finally {
           // Runs on both normal end and error, so the track never stays in the playing state
           // after decode returns.
           inputStream.close();
           if(mAudioTrack!=null){
               if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            	   mAudioTrack.stop();
               }
           }
       }
      return 1;
   }

   /**
    * Only stops a playing track; it neither releases it nor changes stopmusic.
    */
   private void stopMusic(){
	   if(mAudioTrack!=null){
           if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
        	   mAudioTrack.stop();  
           }
       }
   }
   
   /**
    * Plays one clip on a background thread so decoding does not block the UI thread.
    */
   private class DecodeThread extends Thread {
 	  int myLibid=0;
 	 byte[] bt;
 	  public DecodeThread(int libid) {
 		  this.myLibid=libid;
 		  // The media blob is read in the constructor, on the caller's thread, before run decodes
 		  // it in the background; a libid without a media row gives null, and nothing is decoded.
 		  bt=getAudio(libid);
 		 ScaleVBox.this.stopmusic=false;
 	   }
 	   @Override
 	   public void run() {
 		   try {
 			   // No media row for the libid gives null bt, and the thread ends without playing.
 			   if(bt!=null) ScaleVBox.this.decode(bt,myLibid);
 			   
 		   } catch (IOException e) {
 			  showToast("IOExceptio ");
          } catch (BitstreamException e) {
           	showToast("BitstreamException ");
          }

      }
 	   //Toast只能在主线程显示
 	   private void showToast(final String msg) {
 		   // Toasts must be shown on the UI thread, so the message is posted there.
 		   ScaleVBox.this.runOnUiThread(new Runnable() {
 			   @Override
 			   public void run() {
 				   Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
 			   }
 		   });
 	   }
  } 
  
  /**
   * Unlike stopMusic, this also releases the track and sets stopmusic so a running decode loop
   * exits; it does nothing when the track is not playing.
   */
  public void closeAudio(){
	  if(mAudioTrack!=null && mAudioTrack.getPlayState()==AudioTrack.PLAYSTATE_PLAYING){
  		mAudioTrack.stop();
  		mAudioTrack.release();
  		stopmusic=true;
  	}
  	
  }
  //拖动开始
  private final class TouchListener implements View.OnTouchListener {
  	  /** 记录是拖拉照片模式还是放大缩小照片模式 */
  	  private int mode = 0;// 初始状态
  	  /** 拖拉照片模式 */
  	  private static final int MODE_DRAG = 1;
  	  /** 放大缩小照片模式 */
  	  private static final int MODE_ZOOM = 2;
  	  /** 用于记录开始时候的坐标位置 */
  	  private PointF startPoint = new PointF();
  	  /** 用于记录拖拉图片移动的坐标位置 */
  	  private Matrix matrix = new Matrix();
  	   /** 用于记录图片要进行拖拉时候的坐标位置 */
  	  private Matrix currentMatrix = new Matrix();
  	  
  	  // 两个手指的开始距离
  	  private float startDis;
  	  // 两个手指的中间点
  	  private PointF midPoint;
  	  private boolean isclick=false;
  	  /** 第一次按下的时间 */  
      long startTime;  
      /** 松开的时间 */  
      long endTime;  
      float dx1=0,dy1=0,dx2=0,dy2=0;
      @Override
      public boolean onTouch(View v, MotionEvent event) {
  	  // 主点按下
  	  switch (event.getAction() & MotionEvent.ACTION_MASK) {
  	  // Records the start point and the current image matrix; later moves and the tap test are
  	  // measured against these.
  	  case MotionEvent.ACTION_DOWN:  
           startTime = System.currentTimeMillis();//记录第一次按下的时间  
  	  
  	  mode = MODE_DRAG;
  	  // Copying the view's matrix makes each drag continue from where the last one ended.
  	  currentMatrix.set(imageView.getImageMatrix());
  	  startPoint.set(event.getX(), event.getY());
  	  dx1=event.getX();
	  dy1=event.getY();
  	  break;
  	  // 副点按下
  	  case MotionEvent.ACTION_POINTER_DOWN:
  	  startDis = distance(event);
  	  // A second finger farther than 10 px starts a pinch; a closer one gives no midpoint. This
  	  // also keeps a later endDis/startDis from dividing by a near-zero distance.
  	  if (startDis > 10f) {
  	  mode = MODE_ZOOM;
  	  midPoint = mid(event);
  	  currentMatrix.set(imageView.getImageMatrix());
  	  }
  	  break;
  	  case MotionEvent.ACTION_UP:  

   endTime = System.currentTimeMillis();//记录松开的时间  
   // matrix holds the drag translation; values 2 and 5 are its x and y offsets.
   float[] values = new float[9];
   matrix.getValues(values);
   //现在矩阵为当前
   float leftX=values[2];
   float leftY=values[5];
   
   dx2=event.getX();
   dy2=event.getY();
   
     
     // Up within 30 px of the down point on both axes counts as a tap. Example: down at (100,200),
     // up at (120,215) with offset (-300,-50) sends (420,265) to eventShow.
     if(Math.abs(dx2-dx1)<30 && Math.abs(dy2-dy1)<30){
       this.isclick=true;
    //判断是否是事件，
        float msx=event.getX()-leftX;
        float msy=event.getY()-leftY;
        eventShow(new Point((int) msx,(int) msy));
        String msg="点击事件...msx="+msx+",msy="+msy;
        System.out.println(msg);
     }else{
          this.isclick=false;
         //进行响应的位置调整
       currentMatrix.set(imageView.getImageMatrix());
       matrix.set(currentMatrix);
           
       System.out.println("拖动完毕 leftX="+leftX+" leftY="+leftY);
       float rx=0;
       float ry=0;
       // Example: leftMin -520 and leftX -600 give rx 80, pulling the picture back to -520; leftX
       // 40 gives rx -40.
       if(leftX<leftMin)
       {
      	 rx=leftMin-leftX;
       	System.out.println("超过左边界...");
       }
       if(leftX>0)
       {
      	 rx=0-leftX;
       	System.out.println("超过00界...");
       }
       // Vertical bounce keeps leftY between topMin and 0, in the same way as the horizontal case.
       if(leftY>0)
       {
      	 ry=0-leftY;
       }
       if(leftY<topMin){
      	 ry=topMin-leftY;
       }
       //改变
                 
      matrix.postTranslate(rx, ry);
     }
      break;  
  	  
  	  
  	  case MotionEvent.ACTION_POINTER_UP:
      // Releasing a finger ends both drag and zoom until the next first-finger down.
      mode = 0;
      break;
      
      case MotionEvent.ACTION_MOVE:
      if (mode == MODE_DRAG) {
    	  values = new float[9];
          matrix.getValues(values);
          
          
      // Each move is measured from the down point, not the previous move, so the image follows the
      // finger without adding up deltas.
      float dxx = event.getX() - startPoint.x; // 得到x轴的移动距离
      float dyy = event.getY() - startPoint.y; // 得到y轴的移动距离
      //防抖动
      if(Math.abs(dxx)<30 && Math.abs(dyy)<30){
    	  //不进行
      }else{
	      // Moves under 30 px on both axes are ignored, so a tap does not shift the image.
	      matrix.set(currentMatrix);
	      matrix.postTranslate(dxx, dyy);
      }
      } else if (mode == MODE_ZOOM) {
      float endDis = distance(event);
      if (endDis > 10f) {
      // Example: fingers 200 px apart at start and 300 px now scale by 1.5 around their start
      // midpoint.
      float scale = endDis / startDis;
      matrix.set(currentMatrix);
            matrix.postScale(scale, scale,midPoint.x,midPoint.y);
            }
          }
         break;
      }
           
         // Applied after every event, and returning true keeps the view receiving the rest of the
         // gesture.
         imageView.setImageMatrix(matrix);
         return true;
  }
      /** 两个手指之间的距离 */
  private float distance(MotionEvent event) {
      // Uses pointers 0 and 1 only, so a third finger has no effect on the distance.
      float dx = event.getX(1) - event.getX(0);
      float dy = event.getY(1) - event.getY(0);
      /** 使用勾股定理返回两点之间的距离 */
      return (float) Math.sqrt(dx * dx + dy * dy);
     }
      /** 两个手指之间的中间点 */
      private PointF mid(MotionEvent event) {
      float midX = (event.getX(1) + event.getX(0)) / 2;
      float midY = (event.getY(1) + event.getY(0)) / 2;
          return new PointF(midX, midY);
      }
    }
     /** 动态拖拉的时候防止图片移出边界 */
    public float picWidth = 720;
     /**
      * Initial values only; onCreate replaces both with the zoomed photo size before any drag.
      */
     public float picHeight = 1280;
     
  /**
   * Bounds for drag clamping, set in onCreate; both are zero or negative.
   */
  public float leftMin=0;    
  public float topMin=0;
  private int screenWidth=540;
  private int screenHeight=960;
}
//拖动结束
