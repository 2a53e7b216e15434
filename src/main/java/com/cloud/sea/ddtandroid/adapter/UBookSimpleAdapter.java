/*
 * Grid adapter for the user's books: it builds one DownloadModel per book guid taken from the
 * UserBooksActivity that must be the Context, naming each cover guid + ".jpg". getView lets
 * SimpleAdapter bind the row, then sizes the cover, checkbox, button and overlay from the
 * activity's picW, loads the cover from the SD-card cache, and wires the checkbox to the
 * activity's dlist and the button to openBook. The handlers read shared flags first: the button
 * stops on SeawindApplication.bookOnOpen or the activity's onWork, the checkbox only on onWork.
 * refreshData rebuilds the guid list in place; LoadImage2 and BitmapCache give an offline-cache or
 * Volley network path for covers.
 */
package com.cloud.sea.ddtandroid.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.cloud.sea.ddtandroid.R;
import com.cloud.sea.ddtandroid.UserBooksActivity;
import com.cloud.sea.ddtandroid.data.BookHolder;
import com.cloud.sea.ddtandroid.data.DownloadModel;
import com.cloud.sea.ddtandroid.plus.SeawindApplication;
import com.cloud.sea.ddtandroid.utils.SDCardHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UBookSimpleAdapter extends SimpleAdapter {
	private String[] data = null;
	private int[] imgId = null;
	/**
	 * Replaced by the activity's picW in the constructor and reset to pw on every bind.
	 */
	private int picW = 60;// 装载的image
	private Context context = null;
	private LayoutInflater inflater = null;
	int pw = 0;
	List<DownloadModel> picAry = null;
	private int num8=0;

	Button btn;
	CheckBox cbx;

	public UBookSimpleAdapter(Context cont, List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(cont, data, resource, from, to);
		this.data = from;
		this.imgId = to;
		context = cont;
		inflater = LayoutInflater.from(context);

		// Built once from bookAry; getView indexes it by position, so it must be at least as long
		// as the SimpleAdapter data.
		picAry = new ArrayList<DownloadModel>();
		List<String> bookAry = ((UserBooksActivity) context).bookAry;
		int len = bookAry.size();
		for (int i = 0; i < len; i++) {
			DownloadModel m = new DownloadModel();
			m.book_guid = bookAry.get(i);
			m.pica = bookAry.get(i) + ".jpg";
			Log.d("mbk", "图片=" + m.pica + " guid=" + m.book_guid);

			picAry.add(m);// 图片guid
		}
		picW = pw = ((UserBooksActivity) context).picW;
	}

	private class Holder {
		Button btn = null;
		ImageView img = null;
		CheckBox cb=null;
		DownloadModel dm=null;

		public Button getTv() {
			return btn;
		}

		public void setTv(Button tv) {
			this.btn = tv;
		}

		public ImageView getImg() {
			return img;
		}

		public void setImg(ImageView img) {
			this.img = img;
		}
		public void setDm(DownloadModel d){
			 this.dm=d;
		}
		public DownloadModel getDm(){
			return this.dm;
		}

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		Holder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gridview_item2, null);
			holder = new Holder();

			holder.btn = (Button) convertView.findViewById(R.id.gv_btn);
			holder.img = (ImageView) convertView.findViewById(R.id.gridview_img);
			holder.cb = (CheckBox) convertView.findViewById(R.id.cbox);
			DownloadModel dm = new DownloadModel();
			dm.book_guid = picAry.get(position).book_guid;
			holder.dm = dm;
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Carries position and guid to the button's click handler, which publishes it as
		// SeawindApplication.bp.
		BookHolder tg = new BookHolder();
		tg.position = position;
		tg.book_guid = picAry.get(position).book_guid;

		btn = (Button)v.findViewById(R.id.gv_btn);
		btn.setTag(tg);
		btn.setText("打开");
		// Four fifths of the picture width, e.g. picW 200 gives 160.
		num8 = picW * 4 / 5 ;
		// 选择框
		cbx = (CheckBox)v.findViewById(R.id.cbox);
		cbx.setTag(picAry.get(position).book_guid);
		ImageView m = (ImageView) v.findViewById(R.id.gridview_img);
		m.setTag(position);
		m.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (SeawindApplication.bookOnOpen)
					return;
				
				int p = (Integer)v.getTag();
			}
		});

		// Checkbox is a square one eighth of the picture width: picW 200 gives 25 px.
		cbx.getLayoutParams().width = picW / 8;
		cbx.getLayoutParams().height = picW / 8;
		// Check state follows the activity's dlist on every bind, so a recycled row shows its
		// own book's tick and not an earlier row's.
		cbx.setChecked(((UserBooksActivity) context).dlist.contains(picAry.get(position).book_guid));
		cbx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guid comes from the tag set at bind time, so it is the book this row
				// currently shows.
				String guid=(String) v.getTag();
				boolean stat = ((UserBooksActivity) context).onWork;
				// Ignored while the activity's onWork is true; ticking adds the guid once
				// (duplicates skipped), unticking goes through DelBook.
				if (stat==false) {
					if (((CheckBox) v).isChecked()) {
						if (!((UserBooksActivity) context).dlist.contains(guid))
							((UserBooksActivity) context).dlist
									.add(guid);
					} else {
						((UserBooksActivity) context).DelBook(guid);

					}

					// The toolbar is shown only while at least one book is selected.
					boolean z = ((UserBooksActivity) context).dlist.size() > 0;
					((UserBooksActivity) context).ShowToolBar(z);
				}
			}
		});

		// Height is width × 300 / 220 in integer arithmetic: pw 220 gives 300, pw 200 gives 272.
		int ph=pw*300/220;
		picW=pw;
		// 装载的 图片 宽度高度
		m.getLayoutParams().width = pw;
		m.getLayoutParams().height = ph;
		num8 = picW * 4 / 5 ;
		RelativeLayout ra2 =(RelativeLayout) v.findViewById(R.id.ra);
		// Hiding the overlay and re-enabling the button on every bind undoes the state a previous
		// open click left on a reused row.
		ra2.setVisibility(View.GONE);
		btn.setEnabled(true);
		ra2.getLayoutParams().height = ph;
		btn.getLayoutParams().width=  pw*3/5;
		btn.getLayoutParams().height=  ph/6;
		// 装载图片
		if (picAry.size() > position ) {
			String pica = picAry.get(position).pica;

			// The w and h arguments are not used by LoadImage, so a zero size before layout does
			// not matter.
			LoadImage( m,pica, m.getWidth(), m.getHeight());


		}

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are dropped while a book is opening or the activity is busy.
				if (SeawindApplication.bookOnOpen)
					return;
				if (((UserBooksActivity) context).onWork)
					return;
				Button b = (Button)v;
				BookHolder mp = (BookHolder)b.getTag();
				SeawindApplication.bp =mp;

				ImageView pv = (ImageView) ((ViewGroup) v.getParent()).findViewById(R.id.gridview_img);
				RelativeLayout ra = (RelativeLayout) ((ViewGroup) v.getParent()).findViewById(R.id.ra);
				ra.setVisibility(View.VISIBLE);
				ProgressBar pb = (ProgressBar) ((ViewGroup) v.getParent()).findViewById(R.id.progressBar1);

				// The overlay takes the cover's current size, top-aligned and centred, so the
				// progress display lies over the picture.
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(pv.getWidth(), pv.getHeight());
				param.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
				param.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				ra.setLayoutParams(param);
				TextView tv = (TextView) ((ViewGroup) v.getParent()).findViewById(R.id.dtx);
				tv.setText("加载中..");
				// The button stays disabled until openBook or a later bind enables it.
				v.setEnabled(false);//设为不可用
				SeawindApplication.bookType=mp.typeid;
				((UserBooksActivity) context).openBook(mp.book_guid,pb,tv,b);
				Log.d("mbk", "执行打开的代码");

			}
		});

		return v;
	}
	public void refreshData(List<String> list) {
		// Cleared and refilled in place, so later binds read the new guids from the same list
		// object.
		picAry.clear();

		Log.d("mbk", "刷新数据源");

		int len = list.size();
		for (int i = 0; i < len; i++) {
			DownloadModel m = new DownloadModel();
			m.book_guid = list.get(i);
			m.pica = list.get(i) + ".jpg";
			Log.d("mbk", "图片=" + m.pica + " guid=" + m.book_guid);

			picAry.add(m);// 图片guid
		}

	}
	public void LoadImage(ImageView iv, String url, int w, int h) {
		Bitmap bitmap=null;
			try {
				 // Any exception is swallowed and a null result is skipped, leaving whatever image
				 // the view already held.
				 bitmap =SDCardHelper.getCacheBitmap(url);
			if(bitmap !=null)
					iv.setImageBitmap(bitmap);
				
			} catch (Exception e) {}

		
	}
	public void LoadImage2(ImageView iv, String durl, int w, int h) {
	
		// Offline reads the application's image cache only; online uses Volley with load_default
		// while loading and load_fail on error.
		if (!SeawindApplication.isOnline) {
			Bitmap tpic = SeawindApplication.get().getImageFromCache(durl);
			if (tpic != null) {
				iv.setImageBitmap(tpic);
			}
		} else {

			// A new ImageLoader and BitmapCache are made per call, so cached bitmaps are not
			// shared between calls.
			ImageLoader imageLoader = new ImageLoader(SeawindApplication.get().getRequestQueue(), new BitmapCache());
			ImageLoader.ImageListener listener = ImageLoader.getImageListener(iv, R.drawable.load_default,
					R.drawable.load_fail);
			imageLoader.get(durl, listener);

		}
	}
	public class BitmapCache implements ImageLoader.ImageCache {
		private LruCache<String, Bitmap> mCache;
		public BitmapCache() {
			// The limit is 10 MiB, counted in bytes through sizeOf.
			int maxSize = 10 * 1024 * 1024;
			mCache = new LruCache<String, Bitmap>(maxSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Byte size is row bytes × height: a 100×100 ARGB_8888 bitmap has 400-byte
					// rows, so it counts 40000.
					return bitmap.getRowBytes() * bitmap.getHeight();
				};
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
}
