/*
 * Lists the books returned by SDCardHelper.getBook in a five-column grid sized from the screen
 * width, lets ticked books be deleted, and opens a chosen book. dlist holds the guids pending
 * deletion. CanelDel unticks visible rows, while ReSetData deletes each pending guid's folder and
 * file, reloads the list, refreshes the adapter and posts a typeid 1445 event. openBook starts
 * PgActivity directly when the book's extracted index file exists; otherwise OpenBookTask copies
 * the image media out of the book's .fddt SQLite package, writes the index marker and then starts
 * PgActivity. The onWork flag is true while extraction runs, and it blocks the close button.
 */
package com.cloud.sea.ddtandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cloud.sea.ddtandroid.adapter.UBookSimpleAdapter;
import com.cloud.sea.ddtandroid.data.MessageEvent;
import com.cloud.sea.ddtandroid.plus.SeawindApplication;
import com.cloud.sea.ddtandroid.utils.DBHelper;
import com.cloud.sea.ddtandroid.utils.ImageHelper;
import com.cloud.sea.ddtandroid.utils.ImageSize;
import com.cloud.sea.ddtandroid.utils.SDCardHelper;
import com.cloud.sea.ddtandroid.utils.SecurityUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class UserBooksActivity extends Activity {
	private Button bnLogin;
	private TextView btn_canel,btn_del;
	private ImageView btncs ;
	private Context cnt;
	private RelativeLayout  tbar;
	private LinearLayout tbx;
	/**
	 * Kept parallel by position with data_list, so a removal from one must remove the same index
	 * from the other.
	 */
	public List<String> bookAry=new ArrayList<String>();
	/**
	 * Set in onCreate to the grid column width in pixels.
	 */
	public  int picW =200;
	/**
	 * Holds the device top bar height after onCreate. The top bar, toolbar and grid spacing are
	 * all multiples of it.
	 */
	public  int picBH =50;
	/**
	 * Guids pending deletion. ReSetData consumes this list and then clears it.
	 */
	public List<String> dlist= new ArrayList<String>();
	public boolean onWork =false;
	private GridView gview ;
	private UBookSimpleAdapter sim_adapter;
	private List<Map<String,Object>> data_list;	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		cnt=this;
		setContentView(R.layout.userbooks_form);	
		tbar= (RelativeLayout) this.findViewById(R.id.topbar);
		tbx= (LinearLayout) this.findViewById(R.id.toolbar);
		gview = (GridView)findViewById(R.id.grid_view); 
		picBH =SeawindApplication.device.topbarHeight;
		tbar.getLayoutParams().height=picBH;
		tbx.getLayoutParams().height=picBH*2;
		btncs = (ImageView) findViewById(R.id.btn_close);
		btn_canel = (TextView) findViewById(R.id.txt_canel);
		btn_del = (TextView) findViewById(R.id.txt_del);
		btncs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The close button is ignored while OpenBookTask is running.
				if (!onWork){
					finish();
					overridePendingTransition(0,R.anim.activity_close);	
				}
			}	
		});
		btn_del.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ReSetData();
			}
		});
		btn_canel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				CanelDel();
			}
		});
		DisplayMetrics dm = new DisplayMetrics();  
		super.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The screen width is split into fifths, with 84% of each fifth used as the column, 14% as
		// spacing and 5% as side padding. For example, a width of 1080 gives cm=216, cn=181, hp=30
		// and pd=10. Five columns and four gaps then need 905+120 pixels, and the padding adds 20,
		// for a total of 1045, which fits in 1080.
		int cm=dm.widthPixels/5;
		int cn=(int)(cm*0.84);
		picW=cn;
		getRealSize();		
		int hp=(int) (cm*0.14);
		int pd=cm/20;
		gview.setColumnWidth(cn);
		gview.setHorizontalSpacing(hp);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);	
		// The grid starts 1.3 top bar heights down. Its bottom padding of three bar heights lets
		// the last row scroll past the toolbar, which is two bar heights tall.
		lp.setMargins(0, (int) (picBH*1.3), 0, 0);
		gview.setLayoutParams(lp);
		gview.setPadding(pd, 0, pd, picBH*3);
		gview.setVerticalSpacing(24);
		gview.setVerticalScrollBarEnabled(false);
		
		bookAry=SDCardHelper.getBook();

		 int len= bookAry.size();
		 data_list = new ArrayList<Map<String, Object>>();
		 for(int i =0;i<len;i++){
			 Log.d("mbk", bookAry.get(i));
			 Map<String, Object> map = new HashMap<String, Object>();
			 // Every row gets the same placeholder image and the label "Open". A row is tied to
			 // its guid only by its position in bookAry.
			 map.put("image", R.drawable.ff1);
			 map.put("text", "打开");
			 map.put("checkbox", "");
			 data_list.add(map);
		 }
		String [] from ={"image","text","checkbox"};
		int [] to = {R.id.gridview_img,R.id.gv_btn,R.id.cbox};		 
		sim_adapter = new UBookSimpleAdapter(cnt, data_list, R.layout.gridview_item2, from, to);
		gview.setAdapter(sim_adapter);
   
	}

	/**
	 * Builds a fresh three-entry list titled G1 to G3, with each entry using the same drawable.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("title", "G1");
		map.put("img", R.drawable.ff1);
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("title", "G2");
		map.put("img", R.drawable.ff1);
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("title", "G3");
		map.put("img", R.drawable.ff1);
		list.add(map);
		return list;
	}
	
	/**
	 * GridView children are only the rows currently on screen, so ticked rows that are scrolled
	 * away are left alone. Each ticked box's tag is dropped from dlist, and the toolbar then stays
	 * visible only if guids are still pending.
	 */
	public void CanelDel(){
		boolean ts=false;
		int ct=gview.getChildCount();
		for (int i=0;i<ct;i++){
			View ct2 =gview.getChildAt(i);
			CheckBox cb = (CheckBox)ct2.findViewById(R.id.cbox);
			if(cb.isChecked()){
				DelBook((String) cb.getTag());
				cb.setChecked(false);
			}
		}	
		if(dlist.size()>0)ts=true;	
		ShowToolBar(ts);
	}
	
	/**
	 * Removes every dlist entry that is the same String object as val, so duplicates of that
	 * object go too.
	 */
	public void DelBook(String val){
		Iterator<String> iterator=dlist.iterator();
  	    while(iterator.hasNext()){
	 	    String value=iterator.next();
	 	    if(val==value){
	 	    	iterator.remove();
	 	    }
	 	}  
	}
	 
	public void ReSetData(){	
		// The length is read before the loop and the list is not changed inside it, so every
		// pending guid is visited once.
		int len=dlist.size();
		for(int i=0;i<len;i++){
			String sn=dlist.get(i);
			// The index is searched afresh for each guid, so earlier removals that shift positions
			// do no harm. For example, with bookAry [a,b,c] and dlist [a,c], a is removed at index
			// 0, leaving [b,c], and c is then found at index 1.
			int idx=GetBookIndex(sn);
			if(idx>-1){
				Log.d("mbk", "移除guid="+sn);
				bookAry.remove(idx);
				Log.d("mbk", bookAry.toString());
				data_list.remove(idx);
				SDCardHelper.DeleteBookFolder(sn);
				SDCardHelper.DeleteBookFile(sn);
			}
		}
		// InitList rebuilds both lists from storage, so the deletions above are confirmed against
		// what is actually left on disk.
		InitList();
		// The adapter is handed the new bookAry, because InitList made the field point to a new
		// list. data_list was refilled in place, so it is the same object the adapter already
		// holds.
		sim_adapter.refreshData(bookAry);
		sim_adapter.notifyDataSetChanged();//adapter更新changed
		dlist.clear();
		boolean ts =false;
		ShowToolBar(ts);
		// The refresh event is posted only if at least one guid was pending.
		if(len>=1){
			MessageEvent ms = new MessageEvent("通知刷新数据");
	    	ms.typeid=1445;
	    	ms.isMainform=false;
	    	EventBus.getDefault().post(ms);
		}
	}
	
	
	/**
	 * Removes every bookAry entry that is the same String object as val.
	 */
	public void RemoveBook(String val){
	  	  Iterator<String> iterator=bookAry.iterator();
	  	  while(iterator.hasNext()){
	  	    String value=iterator.next();
	 	    if(val==value){
	 	    	iterator.remove();
	 	    }
	  	  }
	}
	
	/**
	 * Returns the first index whose guid equals val, or -1 if none does. A null val throws a
	 * NullPointerException.
	 */
	public int GetBookIndex(String val){
		int len= bookAry.size();
		for (int i=0;i<len;i++){
			if(val.equals(bookAry.get(i))){
				return i;
			}
		}
		return -1;
	}
	
	private void InitList(){
		bookAry=SDCardHelper.getBook();
		int len= bookAry.size();
		data_list.clear();
		for(int i =0;i<len;i++){
			Log.d("mbk", "发现:"+bookAry.get(i));
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", R.drawable.ff1);
			map.put("text", "打开");
			map.put("checkbox", "");
			data_list.add(map);  
		}
	}
	
	public void ShowToolBar(boolean show){
		if(show){
			tbx.setVisibility(View.VISIBLE);
		}
		else{
			// INVISIBLE hides the toolbar but keeps its layout space, so the grid does not shift.
			tbx.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Calls Display.getRealMetrics through reflection to read the full screen size. On any
	 * exception the fields are left as the new ImageSize has them.
	 */
	private ImageSize getRealSize () {
		ImageSize p= new ImageSize();
		Display display= getWindowManager().getDefaultDisplay();
		DisplayMetrics dm= new DisplayMetrics(); 
		try {
			Class<?> c = Class.forName("android.view.Display");
			Method method = c.getMethod("getRealMetrics",DisplayMetrics.class);
			method.invoke(display, dm);
			int dpi = dm.heightPixels;
			int w= dm.widthPixels;
			p.height=dpi;
			p.width=w;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}	
	 
	public void openBook(String bmc,ProgressBar pb,TextView tv,Button b){	 
		 // Unticks the visible rows first, so a pending selection does not survive opening a book.
		 CanelDel();		 
		 SeawindApplication.bookOnOpen=true;
		 b.setEnabled(false);
		 b.setText("请等待..");
		 // This bookindex.jso marker is written by onPostExecute after a full extraction, so its
		 // presence means the media is already in place.
		 String ph2=SDCardHelper.AppRoot()+"books/"+SDCardHelper.AppUnid()+"/"+bmc+"/bookindex.jso";
		 Log.d("book", "ph2="+ph2);
		 if(SDCardHelper.fileExists(ph2)){	//无需解压			
			    SeawindApplication.bookGuid=bmc;
			    SeawindApplication.bookOnOpen=true;
			    pb.setVisibility(View.GONE);
			    tv.setVisibility(View.GONE);	
			    b.setEnabled(true);
			    b.setText("打开");
			    Intent i = new Intent(cnt, PgActivity.class);
	    		startActivity(i);
		 }
		 else{	
			 // Stays true until onPostExecute runs, which blocks the close button during
			 // extraction.
			 onWork =true;
			 OpenBookTask wt =new OpenBookTask(bmc,pb,tv,b);
			 wt.execute("");
		 }	
    }

	/**
	 * Returns 0 on failure, 100 after a fresh extraction, and 102 when SDCardHelper reports the
	 * book as already created.
	 */
	class OpenBookTask extends AsyncTask<String, Integer, Integer>{
		private ProgressBar progressBar;
		String fmc;
		private TextView tv;
		Button btn;
		/**
		 * Computed once per task. It prefixes every extracted media file name.
		 */
		String unidMd5=SecurityUtil.md5(SDCardHelper.AppUnid());
		public OpenBookTask(String bkguid,ProgressBar progressBar,TextView tv,Button b)	{
			this.progressBar=progressBar;
			this.fmc=bkguid;
			this.tv=tv;
			this.btn=b;
			// The progress views are shown here because the task is constructed on the UI thread
			// in openBook.
			progressBar.setVisibility(View.VISIBLE);
			tv.setVisibility(View.VISIBLE);			
		}
		String sucfo;
		@Override
		protected Integer doInBackground(String... urls) {
			// ph1 is the packed .fddt SQLite file. ph2 is the per-user output folder that holds
			// the media and the marker.
			String ph1=SDCardHelper.AppRoot()+"books/"+fmc+".fddt";
			String ph2=SDCardHelper.AppRoot()+"books/"+SDCardHelper.AppUnid()+"/"+fmc;
			sucfo=ph2+"/bookindex.jso";
			int pgx = 0; 
			// In this case no extraction happens: progress jumps to 100% and the task returns 102,
			// so onPostExecute opens the book without writing the marker again.
			if(SDCardHelper.bookExist(fmc)==2){//已经创建 无须解压
				publishProgress(100);			
				return 102;
			}
			else{
				String bookstage="1024*768";
				Cursor cursor = null;
				int tot = 0;
				int ret = 100;
				DBHelper db2 = new DBHelper(cnt);
				SQLiteDatabase mb = db2.openDatabase(ph1);
				try {
					cursor = mb.rawQuery("select book_guid,bookname,stage,pagecount,bsn,ver,author from book limit 1",new String[] {});
					// An empty book table or page count returns 0, which onPostExecute reports as a
					// failed extraction.
					if (!cursor.moveToFirst()) {
						return 0;
					}
					// Column 2 is the stage string, which ImageHelper.bookStage turns into a width
					// and height below.
					bookstage = cursor.getString(2);
					if (cursor != null) {
						cursor.close();
					}
					
					cursor = mb.rawQuery("select count(pgid) from pagelist",new String[] {});					
					if (!cursor.moveToFirst()) 	{
						return 0;
					}
					// The page count is used as the denominator for progress.
					tot=cursor.getInt(0);
					if (cursor != null) {
						cursor.close();
					}
					ImageSize pz=ImageHelper.bookStage(bookstage);
					boolean verticalBook= false;
					// A stage taller than it is wide marks a portrait book. Such a book uses the
					// vertical menu height and the vertical target size.
					if (pz.width<pz.height)	{
						verticalBook=true;
					}
					int menuHeight = SeawindApplication.device.menuHeight;
					if(verticalBook){
						menuHeight = SeawindApplication.device.menuVHeight;
					}
					SDCardHelper.CreateBookMediaFolder(fmc);
					// Only media rows with typeid 1 are read, in mtid order. Each file name is the
					// unid hash followed by the row's libid.
					cursor = mb.rawQuery("select mtid,msgdata,libid from media where typeid=1 order by mtid asc",new String[]{});		
					while (cursor.moveToNext()) {
						        byte[] mediaData = cursor.getBlob(1);  
					            String fm=ph2+"/"+unidMd5+cursor.getString(2);
					            pgx++;	   
					          
					            // The raw bytes are written first. ImageHelper.createBookImage
					            // then gets the same bytes and path along with the device target
					            // size.
					            SDCardHelper.byte2image(mediaData, fm);
					            
					            if(verticalBook){
					            	ImageHelper.createBookImage(SeawindApplication.device.physicsVWidth, SeawindApplication.device.screenVHeight,mediaData,fm,verticalBook,menuHeight);
					            }
					            else{
					            	ImageHelper.createBookImage(SeawindApplication.device.physicsWidth, SeawindApplication.device.physicsHeight,mediaData,fm,verticalBook,menuHeight);
					            }					          
					            Log.d("km","media path"+fm);
					            // Integer percentage. For example, the 10th row of a 40-page book
					            // gives 10*100/40=25.
					            int pd=pgx*100/tot;
					            Log.d("km", "media page "+pd);
					            publishProgress(pd);	
					}
				} catch (SQLException e) {
					Log.d("DB", "media error 444");					
					ret = 0;
				} finally {
					// Closes the last cursor and the package on every path, early returns included.
					if (cursor != null) {
						cursor.close();
					}
					mb.close();
				}
				return ret;
			}			
		}
		@Override
		protected void onProgressUpdate(Integer... progress)	{
			// Runs on the UI thread, so it may update the label.
			int pd=progress[0];
			tv.setText("解压中..."+pd+"%");			
		}
		@Override
		protected void onPostExecute(Integer result)	{
			progressBar.setVisibility(View.GONE);
			tv.setVisibility(View.GONE);
			if(result==100){
				Toast.makeText(cnt,"解压完成...", Toast.LENGTH_SHORT).show();
				// Writing the marker makes the next openBook call take the direct path and skip
				// extraction.
				SDCardHelper.writeFileData(sucfo, "100");
			}
			// Reset before the result is checked, so the close button works again even after a
			// failure.
			onWork =false;
			SeawindApplication.bookGuid=fmc;
		    btn.setEnabled(true);
		    btn.setText("打开");
		    if(result==0){
		    	SeawindApplication.bookOnOpen=false;
		    	Toast.makeText(cnt,"解压失败...", Toast.LENGTH_SHORT).show();
		    	return;
		    }
		    // Only results 100 and 102 reach this point. The book is announced as a typeid 21
		    // event carrying its guid before PgActivity starts.
		    MessageEvent ms = new MessageEvent("这是在MyService的MyServerThread线程中Post的消息");   
	    	ms.typeid=21;
	        ms.bookguid=fmc;
	    	EventBus.getDefault().post(ms);
			Intent i = new Intent(cnt, PgActivity.class);
    		startActivity(i);
		}
	}	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
