package com.cloud.sea.ddtandroid.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The app's files on external storage: books/ holds the downloaded .fddt packages and, under
 * books/<AppUnid>/<guid>/, their unpacked pages; cache/ holds covers, details and the book list.
 */
public class SDCardHelper {

	private static final String BOOK_EXT = ".fddt";

	public static String AppRoot() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/FastEBook/";
	}

	public static void AppFolderInit() {
		new File(AppRoot() + "books").mkdirs();
		new File(AppRoot() + "cache").mkdirs();
	}

	/** This install's id: made on first use and kept in the app folder. */
	public static synchronized String AppUnid() {
		File f = new File(AppRoot() + "appunid");
		String unid = readText(f).trim();
		if (unid.equals("")) {
			unid = UUID.randomUUID().toString().replace("-", "");
			writeFileData(f.getPath(), unid);
		}
		return unid;
	}

	/** The guids of the downloaded books. */
	public static List<String> getBook() {
		List<String> ary = new ArrayList<String>();
		File[] fs = new File(AppRoot() + "books").listFiles();
		if (fs != null) {
			for (File f : fs) {
				String n = f.getName();
				if (f.isFile() && n.endsWith(BOOK_EXT)) {
					ary.add(n.substring(0, n.length() - BOOK_EXT.length()));
				}
			}
		}
		return ary;
	}

	/** The guids of the unpacked books. */
	public static List<String> getBookFo() {
		List<String> ary = new ArrayList<String>();
		File[] fs = new File(AppRoot() + "books/" + AppUnid()).listFiles();
		if (fs != null) {
			for (File f : fs) {
				if (f.isDirectory()) {
					ary.add(f.getName());
				}
			}
		}
		return ary;
	}

	/** 0: no book file; 1: downloaded, not unpacked; 2: unpacked too. */
	public static int bookExist(String guid) {
		if (!fileExists(getBookFilePath(guid))) {
			return 0;
		}
		return fileExists(bookFolder(guid) + "/bookindex.jso") ? 2 : 1;
	}

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	public static boolean appFileExist(String path) {
		return fileExists(AppRoot() + path);
	}

	public static String getBookFilePath(String guid) {
		return AppRoot() + "books/" + guid + BOOK_EXT;
	}

	public static void CreateBookMediaFolder(String guid) {
		new File(bookFolder(guid)).mkdirs();
	}

	public static void byte2image(byte[] data, String path) {
		writeBytes(new File(path), data);
	}

	public static void writeFileData(String path, String text) {
		try {
			writeBytes(new File(path), text.getBytes("UTF-8"));
		} catch (IOException e) {
			Log.d("sd", "write error " + path);
		}
	}

	public static void DeleteBookFolder(String guid) {
		deleteAll(new File(bookFolder(guid)));
	}

	public static void DeleteBookFile(String guid) {
		new File(getBookFilePath(guid)).delete();
	}

	public static void writeCacheFileData(String name, String text) {
		writeFileData(AppRoot() + "cache/" + name, text);
	}

	public static String getCacheTextFile(String name) {
		return readText(new File(AppRoot() + "cache/" + name));
	}

	public static boolean CheckCacheFileExist(String name) {
		return appFileExist("cache/" + name);
	}

	/** The last segment of a URL or path. */
	public static String getFilename(String url) {
		String s = url == null ? "" : url;
		int q = s.indexOf('?');
		if (q > -1) {
			s = s.substring(0, q);
		}
		return s.substring(s.lastIndexOf('/') + 1);
	}

	public static void saveBmpToCache(Bitmap bitmap, String url) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
			writeBytes(new File(AppRoot() + "cache/" + getFilename(url)), out.toByteArray());
		}
	}

	public static Bitmap getCacheBitmap(String url) {
		return getBookBitmap(AppRoot() + "cache/" + getFilename(url));
	}

	public static String getLocalBookList() {
		return getCacheTextFile("booklist.jso");
	}

	public static void writeLocalBookList(String json) {
		writeCacheFileData("booklist.jso", json);
	}

	public static Bitmap getBookBitmap(String path) {
		if (path == null || !fileExists(path)) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/** A size for people, e.g. 524288 gives "512.00KB". */
	public static String getDataSize(long size) {
		if (size < 1024) {
			return size + "B";
		}
		String[] units = {"KB", "MB", "GB"};
		double s = size / 1024.0;
		int u = 0;
		while (s >= 1024 && u < units.length - 1) {
			s = s / 1024;
			u++;
		}
		return String.format(Locale.US, "%.2f", s) + units[u];
	}

	public static ImageSize photoFinalSize(int width, int height, int boxWidth, int boxHeight) {
		return ImageHelper.getSize(width, height, boxWidth, boxHeight);
	}

	private static String bookFolder(String guid) {
		return AppRoot() + "books/" + AppUnid() + "/" + guid;
	}

	private static String readText(File f) {
		if (!f.isFile()) {
			return "";
		}
		try {
			FileInputStream in = new FileInputStream(f);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	private static void writeBytes(File f, byte[] data) {
		try {
			f.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			out.write(data);
			out.close();
		} catch (IOException e) {
			Log.d("sd", "write error " + f.getPath());
		}
	}

	private static void deleteAll(File f) {
		File[] fs = f.listFiles();
		if (fs != null) {
			for (File c : fs) {
				deleteAll(c);
			}
		}
		f.delete();
	}
}
