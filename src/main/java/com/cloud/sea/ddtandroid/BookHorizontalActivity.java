/*
 * Shows a book's pages as a horizontal flip view, reading the page list from the book's SQLite
 * file. onCreate derives the page area from the device size, builds the page list with getData,
 * and hands it to a BookAdapter inside a FlipViewController. getData also sizes the first page's
 * bitmap to fit that area, and onCreate keeps the leftover margins. The flip listener and gotoPage
 * keep the position in step with the flip view. The database opened in getData stays open until
 * onDestroy closes it.
 */
package com.cloud.sea.ddtandroid;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.aphidmobile.flip.FlipViewController;
import com.cloud.sea.ddtandroid.adapter.BookAdapter;
import com.cloud.sea.ddtandroid.data.PageData;
import com.cloud.sea.ddtandroid.plus.SeawindApplication;
import com.cloud.sea.ddtandroid.utils.DBHelper;
import com.cloud.sea.ddtandroid.utils.ImageSize;
import com.cloud.sea.ddtandroid.utils.SDCardHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 电子书主展现Activity
 */
public class BookHorizontalActivity extends Activity {

	private LinearLayout lb;
	private FlipViewController flipView;
	/**
	 * Position of the page last flipped to, updated by the flip listener.
	 */
	private int pgx = 0;
	SQLiteDatabase mDb;//db
	DBHelper db = null;
	String dph = SDCardHelper.AppRoot() + "books/";//db path
	String bookguid = "TNT100";
	ImageSize pz = new ImageSize();
	int w,h;
	int dx = 0;
	int dy = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bookguid = SeawindApplication.bookGuid;
		// The database file path is the books folder plus the book guid plus ".fddt".
		dph = dph + bookguid +".fddt";
		db = new DBHelper(this);
		Log.d("db",dph);

		setTitle(R.string.activity_title);
		// The height is nine-tenths of screenWidth and the width is the full screenHeight; getData
		// and getImageSize need both before they run.
		h = SeawindApplication.device.screenWidth*9/10;//高
		w = SeawindApplication.device.screenHeight;
		flipView = new FlipViewController(this, FlipViewController.HORIZONTAL);
		BookAdapter  ba = new BookAdapter(this);
		ba.InitData(getData());
		// pz was set by getData from the first page, so these margins must be computed after
		// InitData(getData()); with no pages, pz keeps its default size.
		dx = w - pz.width;
		dy = h - pz.height;
		flipView.setAdapter(ba);
		flipView.setOnViewFlipListener(new FlipViewController.ViewFlipListener() {
			@Override
			public void onViewFlipped(View view, int position) {
				pgx = position;
			}
		});
		setContentView(flipView);
		Log.d("db",w +"xdx = "+dx + " dy = "+dy);
		// Clears the flag that the grid adapter sets while a book is opening, so its cover and
		// button clicks work again.
		SeawindApplication.bookOnOpen = false;
	}
	
	private List<PageData> getData(){
		List<PageData> ay = new ArrayList<PageData>();
		mDb = db.openDatabase(dph);
		String[] col = {"libid","pic","pagename"};
		String wh = "";
		
		String orderBy = "pagenum asc";
		
		int idx = 0;
		Cursor cur = mDb.query("pagelist", col, wh, null, null, null, orderBy);
		while(cur.moveToNext()){
			String fm = "/sdcard/FastEBook/books/" +  SDCardHelper.AppUnid() + "/"+bookguid +"/"+cur.getInt(0);
			// Only the first page's bitmap is measured, and its fitted size stands for every page.
			if(idx == 0){pz = getImageSize(SDCardHelper.getBookBitmap(fm),w,h);}
			PageData d = new PageData();
			d.setPic(fm);
			d.setPagename(cur.getString(2));
			ay.add(d);idx ++;
		}
		if(cur != null) cur.close();
		
		return ay;
	}
	/**
	 * 计算图片缩放
	 * */
	public ImageSize getImageSize(Bitmap bmp,int width,int height) {
		ImageSize p = new ImageSize();
		p.width = 640;
		p.height = 900;
		// With no bitmap, the 640x900 default is returned.
		if(bmp != null){
			int s_w = 0;
			int s_h = 0;

		    float scaleWidth = 0F;
		    float scaleHeight = 0F;

		    scaleWidth = ((float) width / bmp.getWidth());
		    scaleHeight = ((float) height / bmp.getHeight());	    
		    // Fits the bitmap inside width x height by the smaller scale, keeping its aspect. For
		    // example, a 500x1000 bitmap in 1000x900 gives scales 2.0 and 0.9, so 0.9 is used and
		    // the result is 450x900.
		    if(scaleWidth < scaleHeight){
		    	s_w = (int)(bmp.getWidth()*scaleWidth);
		    	s_h = (int)(bmp.getHeight() * scaleWidth);
		    }else if(scaleWidth >= scaleHeight) {
		    	s_w = (int)(bmp.getWidth()*scaleHeight);
		    	s_h = (int)(bmp.getHeight() * scaleHeight);
		    }
		    p.width = s_w;
		    p.height = s_h;
		}
		return p;
	}

	/**
	 * 跳转到一个新的页面
	 * @param nextpage
	 */
	public void gotoPage(boolean nextpage){
		int ct = flipView.getRowsCount();
		int cpg = flipView.getSelectedItemPosition();
		// Moves only if a page exists in that direction: with 5 rows at position 4, next does
		// nothing; at position 0, previous does nothing.
		if(cpg<(ct-1) && nextpage == true ){//下一页
			flipView.onToPageEvent(true);
		}else if(cpg>=1 && nextpage == false){//上一页
			flipView.onToPageEvent(false);
		}
	}
	public void gotoPage(int pg){
		int ct = flipView.getRowsCount();
		int cpg = flipView.getSelectedItemPosition();
		// Selects the next position and redraws it, unless the current position is already the
		// last row.
		if(cpg+1 < ct){
			cpg++;
			flipView.setSelection(cpg);
			flipView.refreshPage(cpg);
		}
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
		SeawindApplication.bookOnOpen = false;
		// Closes the database that getData opened.
		mDb.close();
		super.onDestroy();
	}

	
}
