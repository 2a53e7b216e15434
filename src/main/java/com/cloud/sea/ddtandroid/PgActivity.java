/*
 * Shows one book as a page-flipping reader with tap-to-play audio. onCreate opens the book's
 * SQLite file from the book guid, reads the page list into pgAry and the picture paths into the
 * flip view's adapter, and fits the book's stage size to the screen to get scaleX/scaleY.
 * initPageEvent loads a page's hot areas once, scaled and centred, into evAry. eventShow matches a
 * touch against the selected page's areas and plays that clip. Playback decodes MP3 frames on a
 * DecodeThread into a mono AudioTrack, and the volatile stopmusic flag, shared with the UI thread,
 * ends the decode loop.
 */
package com.cloud.sea.ddtandroid;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aphidmobile.flip.FlipViewController;
import com.cloud.sea.ddtandroid.adapter.BookAdapter;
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

public class PgActivity extends Activity   {
	DBHelper db=null;  
	/**
	 * Base folder only; onCreate appends the guid and ".fddt", so dph becomes the database path.
	 */
	String dph=SDCardHelper.AppRoot()+"books/";//地址
    String TAG="book"; //定义日志用的全局T
	String bookguid="TNT100";
    SQLiteDatabase mDb;
	private FlipViewController flipView;//翻页库管
	private NumberPicker mPicker; //页码时的滚动条选择
	private TextView bfb,btnx;//右上角的百分比和X关按钮
	private RelativeLayout scbox;//自定制的滚动条位置设
	private LinearLayout lbc;// 格式化显示用的
	private Context cnt;
	/**
	 * Picture size after fitting the stage to the screen; getData sets it, and initPageEvent uses
	 * it for both scaling and centring offsets.
	 */
	ImageSize pz=new ImageSize();//定义页面体积
	/**
	 * Picture-to-stage ratios; for example an 800-wide stage fitted to 400 pixels gives scaleX
	 * 0.5.
	 */
	float scaleX=1,scaleY=1; //定义热区缩放/
	ImageView picb;// 试验用的image
	TextView fb;
	/**
	 * Real display size including system bars, from getRealSize; pmu below is the usable window
	 * size from getMetrics.
	 */
	ImageSize pm=new ImageSize();//定义手机分辨
	ImageSize pmu=new ImageSize();//定义手机可用分辨
	/**
	 * Filled in pagenum order, so list index equals flip position; initPageEvent reads the pgid by
	 * that index.
	 */
	public List<PageData> pgAry = new ArrayList<>();//页面数组
	/**
	 * Collects the hot areas of every page loaded so far, each tagged with its page position;
	 * eventShow filters them by the selected position.
	 */
	public List<HotArea> evAry = new ArrayList<>();//本页面事件数组
	/**
	 * Volatile because the UI thread writes it and DecodeThread reads it on each frame.
	 */
	volatile boolean stopmusic=true; //音频播放控制
	public int pageNum = 1;
	public int last_libid=0; //最后一次的热区libid
	private AudioTrack mAudioTrack = null;//	播放音乐管乐
	int sampleRateInHz = 16000; //采样率
	/**
	 * Twice the minimum stereo buffer; initAudio copies it into intSize, which decode also uses as
	 * its buffer threshold.
	 */
	private int mBufferSize = 2*AudioTrack.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
	int intSize=AudioTrack.getMinBufferSize(sampleRateInHz, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
	/**
	 * Positions whose hot areas are already in evAry, so each page is queried once.
	 */
	private List<Integer> psAry = new ArrayList<>();//存放初始化过的页面序号

	/**
	 * 初始化音乐播放功能
	 */
    private void initAudio() {
        // The mono track gets the larger stereo-derived buffer. Stream mode lets decode write each
        // frame as soon as it is decoded.
        intSize = mBufferSize;
       mAudioTrack=new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz,
                AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                intSize, AudioTrack.MODE_STREAM);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cnt=this;//记录全局变量
		bookguid=SeawindApplication.bookGuid;//读取主程序变量
		// Appends to the field's initial value, giving the full database path.
		dph=dph+bookguid+".fddt";//组合成完整地址
	    db=new DBHelper(this);
		// The database must be open before initPageInfo and getData, which both query mDb.
		mDb=db.openDatabase(dph);
		// pm must be set before getData, which uses pm.width as the width limit.
		pm=getRealSize();//读取分辨
		DisplayMetrics outMetrics = new DisplayMetrics(); //定义分辨率类
		super.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		pmu.width=outMetrics.widthPixels;
		pmu.height=outMetrics.heightPixels;
		flipView = new FlipViewController(this, 1);
		BookAdapter ba = new BookAdapter(this);
		// A failure here is only logged, so pgAry may be short or empty while getData still builds
		// the pages.
		try {
			initPageInfo();
		} catch (Exception e) {
			Log.d(TAG,"错误 ："+" dbpath="+dph+" bookguid = "+bookguid);
		}
		ba.InitData(getData());
		flipView.setAdapter(ba);
		setContentView(flipView);
		// Setting stopmusic on a flip makes a running decode loop exit at its next frame, and
		// decode's finally block stops the track.
		flipView.setOnViewFlipListener(new FlipViewController.ViewFlipListener() {
			@Override
			public void onViewFlipped(final View view, final int position) {
				stopmusic=true;//换页时关闭音频播放
			}

		});
		// View lookups run after setContentView, so they search the flip view's hierarchy.
		picb=(ImageView)flipView.findViewById(R.id.photo);
		SeawindApplication.bookOnOpen=false;
		Log.d("d44","PM = "+outMetrics.widthPixels+"x"+outMetrics.heightPixels);
		bfb=(TextView)findViewById(R.id.btn_sc1);
		btnx=(TextView)findViewById(R.id.btn_x);
		lbc=(LinearLayout)findViewById(R.id.lbc);
		bfb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("ddt", "100cccccccc");
			}
		});
		int npg=flipView.getSelectedItemPosition();
		Log.d("d13","第一个pageNum="+pageNum+" npg="+npg);

	}


	/**
	 * pageNum is 1-based: position 0 gives page 1.
	 */
	public  void setPageNum(){
		int npg=flipView.getSelectedItemPosition();//记住目前的页数
		pageNum=npg+1;
	}

	/**
	 * 获取图片到array
	 * @return
	 */
	private List<PageData> getData() {
		List<PageData> ay = new ArrayList<PageData>();
		ImageSize spz;
		String bookstage="800x1280";
//        拿到舞台大小
		Cursor cur=mDb.rawQuery("select book_guid,bookname,stage,pagecount,bsn,ver,author from book limit 1",new String[]{});
		if (cur.moveToFirst()) {
			bookstage=cur.getString(2);
		}
		if (cur != null) {
			cur.close();
		}
//      获取图片缩放率
//      缩放比例需根据舞台大小，与本机的可视尺寸来计算
		spz = ImageHelper.bookStage(bookstage);
		// The width limit is the real screen width from getRealSize while the height limit is the
		// usable window height, matching the offsets used in initPageEvent.
		pz =ImageHelper.getSize(spz.width,spz.height,pm.width,pmu.height);//计算图片的体积
		// Example: stage width 800 and fitted width 400 give scaleX 0.5, which initPageEvent
		// applies to each hot area.
		scaleX=(float)pz.width/spz.width; //计算图片缩放倍数
		scaleY=(float)pz.height/spz.height;//
//      获取页面上的图片并存放到array
		String[] col = new String[] {"libid", "pic", "pagename"};
		// An empty selection adds no WHERE clause, so every page row is read.
		String wh="";
		String s2="pagenum asc";
		cur = mDb.query("pagelist", col, wh, null, null, null, s2);
		while (cur.moveToNext()) {
			// Builds each picture path from the app folder plus app id and book guid; the
			// query is ordered by pagenum to match initPageInfo, whose list index is used as the
			// page position.
			String fm= SDCardHelper.AppRoot()+"books/"+SDCardHelper.AppUnid()+"/"+bookguid+"/"+cur.getString(1);
			PageData d = new PageData();
			d.setPic(fm);
			d.setPagename(cur.getString(2));
			ay.add(d);
		}
		if (cur != null) {
			cur.close();
		}
		return ay;
	}
	public  void gotoPage(boolean nextpage){//页面步进翻页，
		int ct=flipView.getRowsCount();
		int cpg= flipView.getSelectedItemPosition();
		// Going forward from the last page wraps to the first; with 10 pages, position 9 goes to
		// position 0 and pageNum becomes 1.
		if(cpg>=(ct-1)&& nextpage){//如果超过页数且为下一页，返回第一页
			flipView.setSelection(0);
			flipView.refreshPage(0);
			setPageNum();
		}else if(cpg<1 && !nextpage){//如果位置小于1,以及方向为上一页的话则不翻页
		}else{
			// pageNum records the position before the flip that onToPageEvent then starts.
			pageNum = cpg+1;//强制同步一下
			Log.d("d13"," pageNum="+pageNum);
			setPageNum();
			flipView.onToPageEvent(nextpage);
		}

	}

	/**
	 * 显示数字选择框进行页面选择
	 */
	public void changePage(){
		//创建NumberPicker对象
		mPicker = null;
		mPicker = new NumberPicker(PgActivity.this);
		// This value is replaced below before use.
		int i=flipView.getSelectedItemPosition()+1;
		mPicker.setMinValue(1);//最小值
		mPicker.setMaxValue(flipView.getRowsCount());//最大值
		//设定默认值
		if (flipView.getRowsCount()-pageNum>10) {
			i=pageNum+8;
		}else{
			i=pageNum;
		}
		mPicker.setValue(i);
		//设定输入框屏蔽（系统属性）
		mPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		// 滚动值改变时的事件
		mPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			}
		});
		AlertDialog msgAlert=new AlertDialog.Builder(this)
				.setTitle("跳转到页面").setView(mPicker)
				.setPositiveButton("确定",new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						int n=mPicker.getValue();
						// The picker is 1-based and flip positions are 0-based, hence n-1.
						flipView.setSelection(n-1);
						flipView.refreshPage(n-1);
						setPageNum();
					}
				}).setNegativeButton("取消", null)
				.create();
		msgAlert.show();
	}

	/**
	 * 步进到下一页（参数未使用）
	 * @param pg
	 */
	public  void gotoPage(int pg){//页面步进翻页，
		int ct=flipView.getRowsCount();
		int cpg= flipView.getSelectedItemPosition();
		// Advances one position unless already on the last page; unlike the boolean overload it
		// never wraps and leaves pageNum unchanged.
		if(cpg +1<ct){
			cpg=cpg+1;
			flipView.setSelection(cpg);
			flipView.refreshPage(cpg);
		}
	}

	/**
	 * 翻页方法
	 * @param n
	 */
	public  void toPage(int n){
		// n is a 1-based page number; toPage(3) selects position 2 and sets pageNum to 3.
		flipView.setSelection(n-1);
		flipView.refreshPage(n-1);
		setPageNum();
	}


	/*
	 * 从其它页面返回时，根据 selected_index 跳到对应页码
	 * requestCode 请求码，即调用startActivityForResult()传递过去的值
	 * resultCode 结果码
	 * data 带有返回数据的Intent
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode is checked; requestCode does not matter.
		switch (resultCode) {
			case RESULT_OK:
				if (data != null) {
					//把返回数据显示出来
					int index=Integer.valueOf(data.getStringExtra("selected_index"));
					toPage(index);
					Log.e("mytest", data.getStringExtra("selected_index"));
				} else {
					Log.e("mytest", "null") ;
				}
		}
	}

	public void FbarShow(){
		fb.setVisibility(TextView.VISIBLE);
		Toast.makeText(this, "count /"+flipView.getSelectedItemPosition(), Toast.LENGTH_SHORT).show();
	}
	@Override
	protected void onResume() {
		super.onResume();
		flipView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		flipView.onPause();
	}

	@Override
	protected void onDestroy() {
		SeawindApplication.bookOnOpen=false;
		// The track is stopped before release, and the database is closed only after audio shuts
		// down.
		closeAudio();//关闭音频
		if (mAudioTrack != null) mAudioTrack.release();
		mDb.close();
		MessageEvent ms = new MessageEvent("关闭书本");
		ms.typeid = 304;
		ms.bookguid = bookguid;
		EventBus.getDefault().post(ms);
		super.onDestroy();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i("--Main--", "onConfigurationChanged");
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean r=false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			System.out.println("按下了back键   onKeyDown()");
			Log.d("bb","按下了back键   onKeyDown()");
			flipView.destroyDrawingCache();
			MessageEvent ms = new MessageEvent("关闭书本");
			ms.typeid = 304;
			ms.bookguid = bookguid;
			EventBus.getDefault().post(ms);
			finish();
			// Called after finish so the custom close animation replaces the default exit
			// transition.
			super.overridePendingTransition(0, R.anim.activity_close);//定制动画
			r= true;
		} else {
			r=super.onKeyDown(keyCode, event);
		}
		return r;
	}

	/**
	 * 初始化页面信息
	 */
	private void initPageInfo() {
		String[] col = new String[] {"pgid", "pagenum", "pagename","bgmid","libid"};
		String wh="";
		String s2="pagenum asc";
		Cursor cur = mDb.query("pagelist", col, wh, null, null, null, s2);
		while (cur.moveToNext()) {
			PageData d = new PageData();
			d.setPgid(cur.getInt(0));
			d.setPagenum(cur.getInt(1));
			d.setPagename(cur.getString(2));
			d.setBgmid(cur.getInt(3));
			// List order follows pagenum, matching getData's picture list position for position.
			pgAry.add(d);//初始化页面
		}
		if (cur != null) {
			cur.close();
		}
	}

	/**
	 * 从数据库提取音乐流
	 * @return
	 */
	private byte[] getAudio(int libid) {
		byte[] mediaData = null;
		// libid is an int concatenated into the SQL. With no matching row the result stays null,
		// and DecodeThread then decodes nothing.
		Cursor cur = mDb.rawQuery("select msgdata from media where libid="+libid,
				new String[] {});
		if (cur.moveToFirst()) {
			mediaData = cur.getBlob(0);
		}
		if (cur != null) {
			cur.close();
		}
		return mediaData;
	}

	/**
	 * 初始化指定页面的热区事件
	 * @param position
	 */
	public void initPageEvent(int position) {
		// A second call for the same position returns without querying.
		if (!psAry.contains(position)) {
			psAry.add(position);
			int pgid=pgAry.get(position).getPgid();
			String[] col = new String[] {"evid", "libid", "hotarea"};
			// Only events with a positive libid, i.e. with a clip to play, become hot areas.
			String wh="pgid="+pgid+" and libid>0";
			String s2="evid asc";
			Cursor cur = mDb.query("event", col, wh, null, null, null, s2);
			Log.d("d33","position="+position);
			while (cur.moveToNext()) {
				// Offsets centre the picture: a real width of 1080 and picture width 1000 give a
				// 40-pixel left offset, and the same is done with the usable height.
				Rect ra = PageUtil.getRect(cur.getString(2), scaleX, scaleY,
						(pm.width - pz.width)/2,(pmu.height - pz.height)/2);//余数除2为单边判
				HotArea ha = new HotArea();
				ha.position = position;
				ha.libid = cur.getInt(1);
				ha.rect = ra;
				evAry.add(ha);
				Log.d("d33","position="+position+" libid = "+ha.libid+" area:"+ra.toString());
			}
			// pageNum is updated only on a page's first load.
			pageNum=position+1;
			if (cur != null) {
				cur.close();
			}
			closeAudio();//关闭音频
		}
	}

	/**
	 * 页面事件处理
	 * @param point
	 */
	public void eventShow(Point point) {

		// Only areas tagged with the selected position match; the first match in evAry order wins
		// and later overlapping areas are ignored.
		int pageindex = flipView.getSelectedItemPosition();
		Log.d("d33", "点 x:" + point.x + " y:" + point.y);
		int size = evAry.size();
		for (int i = 0; i <size; i++) {
			HotArea ha = evAry.get(i);
			if( ha.rect.contains(point.x, point.y) && ha.position==pageindex) {
				playMusic(ha.libid);
				Log.d("d33", "pageindex "+pageindex+"点中热区x:" + point.x + " y:" + point.y +
						"  =" + ha.libid+" recnt"+ha.rect.toString());
				break;
			}
		}
	}

	private void playMusic(int libid){
		// A track released by decode's error path reports STATE_UNINITIALIZED, so a new one is
		// built here.
		if (mAudioTrack == null || mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) initAudio();
		stopmusic=false;
		// A tap while a clip is playing is ignored.
		if(mAudioTrack.getPlayState()!= AudioTrack.PLAYSTATE_PLAYING){//未在播放时才开始
			mAudioTrack.stop();
			// The DecodeThread constructor sets stopmusic back to false after reading the blob, so
			// the new loop starts with it false.
			stopmusic=true;//关闭音频播放消息
			last_libid=libid;
			new DecodeThread(libid).start();//启动线程
		}
	}
	private class DecodeThread extends Thread {
		byte[] bt ;
		public DecodeThread (int libid) {
			// The blob is read from the database on the calling thread, in the constructor, not
			// inside run; a missing libid gives null bt, and then nothing is decoded.
			bt = getAudio(libid);
			stopmusic=false;
		}
		@Override
		public void run() {
			try {
				// Decode errors reach the user as toasts through runOnUiThread, since the toast
				// must be shown on the UI thread.
				if (bt != null) decode(bt);
			} catch (IOException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(),"IOExceptio ",Toast.LENGTH_SHORT).show();
					}
				});
			} catch (BitstreamException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(),"BitstreamException ",Toast.LENGTH_SHORT).show();
					}
				});
			}

		}

	}

	/**
	 * 解码音频
	 * @param bt
	 * @return
	 * @throws IOException
	 * @throws BitstreamException
	 */

	public int decode(byte[] bt ) throws IOException,BitstreamException {
		boolean firstPrepared = false;//第一次准备
		int totalBytes = 0;
		int oneshootBytes = 0;
		int totalFrameSize = 0;
		boolean done = false;
		//音频读入
		InputStream inputStream = new BufferedInputStream(
				new ByteArrayInputStream(bt),5* 1024);//流读取缓冲池
		try {
			Bitstream bitstream = new Bitstream(inputStream);
			Decoder decoder = new Decoder();
			// The track starts playing before any data is written; frames are streamed into it as
			// they are decoded.
			if(mAudioTrack!= null)
				mAudioTrack.play();
			else
				Log.d("TAG", "audio track is not initialised ");
			try {Thread.sleep(50);} catch (InterruptedException e) {e.printStackTrace();}
			// Ends at end of stream (readFrame returns null) or when a page flip or closeAudio
			// sets stopmusic.
			while (!done && !stopmusic) {
				Header header = bitstream.readFrame();//读取音频流头
				if (header == null) {
					done = true;
				}else{
					// The track's rate follows each frame; a 44100 Hz clip on the 16000 Hz track
					// is switched to 44100.
					if (mAudioTrack.getPlaybackRate()!= header.frequency()) {
						mAudioTrack.setPlaybackRate(header.frequency()); //读取音频率
					}
					if ((totalBytes >= intSize - oneshootBytes * 2)
							&& !firstPrepared) {
						firstPrepared = true; }
					SampleBuffer decoderBuffer = (SampleBuffer) decoder.decodeFrame(header, bitstream);
					// Buffer length counts 16-bit samples, so twice that is the frame's byte
					// count.
					oneshootBytes = decoderBuffer.getBufferLength() * 2;
					// The track is mono, so each stereo pair is mixed into one sample.
					int ch = decoderBuffer.getChannelCount();
					short[] pcm = decoderBuffer.getBuffer();
					// Example: a stereo frame of 2304 shorts gives 1152 mono samples. With one
					// channel, pcm[i] is averaged with itself and kept unchanged. The sum is
					// computed as int, so it cannot overflow before the division.
					short[] copyBuffer = new short[decoderBuffer.getBufferLength() / ch];
					for (int i = 0; i < copyBuffer.length; i++) copyBuffer[i] = (short) ((pcm[i * ch] + pcm[i * ch + ch - 1]) / 2);
					mAudioTrack.write(copyBuffer, 0, copyBuffer.length);
					totalBytes += oneshootBytes;
					totalFrameSize++;
					bitstream.closeFrame();totalFrameSize++;
					Log.d("BTT", totalFrameSize+"MS");
				}

				bitstream.closeFrame();
			}
		} catch (BitstreamException e) {
			// The track is released on a decode failure; playMusic builds a new one for the next
			// clip.
			mAudioTrack.release();
			throw new IOException("Bitstream error: " + e);
		} catch (DecoderException | RuntimeException e) {
			// A corrupt clip can also make the decoder throw a runtime exception.
			Log.w("TAG", "Decoder error", e);
			mAudioTrack.release();
			throw new IOException("Bitstream error: " + e);
		}finally {
			inputStream.close();
			// Stops playback whether decoding finished, was stopped or failed, unless the track was
			// already stopped or released; the input stream is closed in the same block.
			if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) mAudioTrack.stop();
		}
		return 1;
	}

	/**
	 * 获取手机硬件分辨率，并存放带图片分辨
	 * @return
	 */
	private ImageSize getRealSize() {
		// If reflection fails, p is returned as constructed, without the real size.
		ImageSize p=new ImageSize();
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		Class c;
		try {
			// getRealMetrics is called through reflection; its result includes the system bars,
			// unlike getMetrics in onCreate.
			c = Class.forName("android.view.Display");
			Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
			method.invoke(display, displayMetrics);
			int h=displayMetrics.heightPixels;
			int w=displayMetrics.widthPixels;
			p.height=h;p.width=w;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return p;
	}
	/**
	 * 关闭音频播放
	 */
	public void closeAudio(){
		if (mAudioTrack!=null){
			// Only acts while playing; setting stopmusic also ends the decode loop.
			if (mAudioTrack.getPlayState()==AudioTrack.PLAYSTATE_PLAYING) {
				mAudioTrack.stop();
				stopmusic=true;
			}
		}
	}
}
