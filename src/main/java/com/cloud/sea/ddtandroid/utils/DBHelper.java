/*
 * Gives access to a SQLite database kept in a folder on external storage. On first use,
 * openDatabase() copies the app's bundled raw database file there, then opens it;
 * openDatabase(String) opens any given path. Both log failures and return null instead of
 * throwing.
 */
package com.cloud.sea.ddtandroid.utils;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.cloud.sea.ddtandroid.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DBHelper { 
    /**
     * Used only to read the bundled raw resource during the first copy.
     */
    private final Activity activity; 
    //存放数据库的目录
    private final String DATABASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FastEBook"; 
    //数据库文件名称 
    private final String DATABASE_FILENAME = "sytcloud"; 
     
    public DBHelper(Context context) { 
         // The passed context must be an Activity, or this cast throws ClassCastException.
         this.activity = (Activity) context; 
         //判断SD卡是否可用
         if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {}
    } 
    
    /**
     * 打开数据库的实例
     */
	public SQLiteDatabase openDatabase() {
		// Stays null if any step below throws, so callers must check for null.
		SQLiteDatabase database = null;
		try {
			String databaseFilename = DATABASE_PATH + "/" + DATABASE_FILENAME;
			// mkdir creates only the last folder level, and its result is not checked.
			File dir = new File(DATABASE_PATH);
			// 判断dir目录是否存在
			if (!dir.exists()) {
				// 不存在这个文件夹，创建文件夹
				dir.mkdir();
			}
			// 数据库文件不存在时从应用程序中复制
			if (!new File(databaseFilename).exists()) {
				// 从应用程序中获取数据库
				// Any existing file is only kept as is. The copy goes to a .tmp file that takes the
				// database's name only once complete, so an interrupted copy is made again.
				try (InputStream is = activity.getResources().openRawResource(
						R.raw.userdat);
						FileOutputStream fos = new FileOutputStream(databaseFilename + ".tmp")) {
					byte[] bt = new byte[8192];
					int count;
					// Copies in 8192-byte chunks until read reports end of stream with -1.
					while ((count = is.read(bt)) > 0) {
						fos.write(bt, 0, count);
					}
				}
				new File(databaseFilename + ".tmp").renameTo(new File(databaseFilename));
				Log.i("DB", databaseFilename);
			}
			// 打开数据库文件
			database = SQLiteDatabase.openOrCreateDatabase(databaseFilename,
					null);
		} catch (Exception e) {
			// Any failure in creating the folder, copying or opening ends here, and null is
			// returned.
			Log.i("DB", "发生错误..." + e.getMessage());
		}
		return database;
	}
    /**
     * 根据传入的数据库名称，打开数据库的实例
     */
    public SQLiteDatabase openDatabase(String sqliteFileName) { 
         // Returns null if opening fails; missing files are created empty by openOrCreateDatabase.
         SQLiteDatabase database = null;
         try { 
             String databaseFilename = sqliteFileName; 
             // 打开数据库文件 
             database = SQLiteDatabase.openOrCreateDatabase(databaseFilename, null); 
         }catch (Exception e) { 
                 Log.i("DB", "发生错误..." + e.getMessage()); 
         }
         return database;
        }
 }
