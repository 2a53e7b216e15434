/*
 * Holds process-wide state as statics: the current user, the list of active downloads, device
 * info, the cookie manager, API URLs and the book being viewed. onCreate stores the instance and
 * creates the preferences and Volley queue, so the instance methods work only after it has run.
 * Those methods read Volley's cache and carry a session id between responses and requests:
 * checkSessionCookie saves it from Set-Cookie into preferences, and addSessionCookie puts it back
 * into the Cookie header.
 */
package com.cloud.sea.ddtandroid.plus;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.cloud.sea.ddtandroid.data.BookHolder;
import com.cloud.sea.ddtandroid.data.DeviceInfo;
import com.cloud.sea.ddtandroid.data.DownloadModel;
import com.cloud.sea.ddtandroid.data.UserInfoModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SeawindApplication extends Application {

    private static SeawindApplication _instance;
    private RequestQueue mQueue;
    private final static String COOKIE_KEY = "Cookie";
    private final static String SET_COOKIE_KEY = "Set-Cookie";
    private static final String COOKIE_USERNAME = "username";
    public static UserInfoModel u = new UserInfoModel();//当前登录用户
    /**
     * DownloadAsyncTask.InitAct adds one entry per task, and its failure paths remove it by
     * book_guid.
     */
    public static List<DownloadModel> dAry = new ArrayList<>();
    public static DeviceInfo device = new DeviceInfo();//当前手机信息
    public static boolean isOnline = false;
    public static boolean bookOnOpen = false;

     public static String bookApiUrl = "http://api.bookshelf.example/api/book/AndroidBookList";
     public static String bookinfoApiUrl = "http://api.bookshelf.example/api/book/detail/";   
     public static String regQqApiUrl = "http://api.bookshelf.example/api/account/RegisterByQq";
     public static String loginApiUrl = "http://api.bookshelf.example/api/account/login";
    
       public static String logoutApiUrl = "http://api.bookshelf.example/api/account/logout";
       
    public static String update_url ="http://api.bookshelf.example/android_update.xml";
    public static String bookGuid ="";   //现在查看的bookGuid
    public static int bookType = 2;   //现在查看的booktype
    /**
     * DownloadAsyncTask attaches these cookies to both of its requests whenever count() is above
     * zero.
     */
    public static CookieManager cm = new CookieManager();
    public static BookHolder bp = null;
    public static SeawindApplication get() {
        return _instance;
    }
    private SharedPreferences _preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        _instance = this;
        _preferences = PreferenceManager.getDefaultSharedPreferences(this);
        mQueue = Volley.newRequestQueue(this);
    }

    public RequestQueue getRequestQueue() {
        return mQueue;
    }

    /**
     * Decodes the cached bytes with the platform default charset; a missing key yields an empty
     * string.
     */
    public String getTextFromCache(String key) {
        return (mQueue.getCache().get(key) != null) ? new String(mQueue.getCache().get(key).data) : "";
    }

    /**
     * Returns null both for a missing entry and when decoding throws; decodeByteArray itself also
     * returns null for bytes it cannot decode.
     */
    public Bitmap getImageFromCache(String key) {
        if (mQueue.getCache().get(key) != null) {
            try {
                byte[] bt = mQueue.getCache().get(key).data;
                return BitmapFactory.decodeByteArray(bt, 0,bt.length);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Keeps only the value of the first name=value pair: "SID=abc; path=/" stores "abc" under the
     * "username" key. Headers containing "saeut" are ignored, and a first part with no "=" throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void checkSessionCookie(Map<String, String> headers) {
        if (headers.containsKey(SET_COOKIE_KEY)) {
            String cookie = headers.get(SET_COOKIE_KEY);
            if (cookie.length() > 0 && !cookie.contains("saeut") ) {
                String[] splitCookie = cookie.split(";");
                String[] splitSessionId = splitCookie[0].split("=");
                cookie = splitSessionId[1];
                // 保存到sharePreferences
                android.content.SharedPreferences.Editor prefEditor = _preferences.edit();
                prefEditor.putString(COOKIE_USERNAME, cookie);
                prefEditor.apply();// 异步
            }
        }
    }

    /**
     * Puts the stored id in front of any existing Cookie value: stored "abc" with "lang=en" gives
     * "username=abc; lang=en". With nothing stored the headers are left unchanged.
     */
    public final void addSessionCookie(Map<String, String> headers) {

        // 自己测试是否有信息，如果有就去拿出来
        String sessionId = _preferences.getString(COOKIE_USERNAME, "");
        if (sessionId.length() > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append(COOKIE_USERNAME);
            builder.append("=");
            builder.append(sessionId);
            if (headers.containsKey(COOKIE_KEY)) {
                builder.append("; ");
                builder.append(headers.get(COOKIE_KEY));
            }
            headers.put(COOKIE_KEY, builder.toString());
        }
    }

    /**
     * Has no cases, so every message it receives is ignored.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

                default:
                    break;
            }
        }
    };

    public Handler getHandler() {
        return mHandler;
    }

    private static final int MSG = 1;

    /**
     * Each list accessor recreates the list if it has been set to null.
     */
    public static List<DownloadModel> downloadList(){
        if(dAry ==null)
            dAry = new ArrayList<>();
        return dAry;
    }
    public static void addDownloadTask(DownloadModel d){
        if(dAry ==null)
            dAry = new ArrayList<>();
        dAry.add(d);
    }
    /**
     * Linear search that returns the first entry whose book_guid matches, or null.
     */
    public static DownloadModel getDownload(String book_guid){
        if(dAry ==null) return null;
        for(DownloadModel d : dAry){
            if(d.book_guid.equals(book_guid)){
                return d;
            }
        }
        return null;
    }
    public static void removeDownloadTask(String book_guid){
        if(dAry ==null) {
            return;
        }
        for(DownloadModel d : dAry){
            if(d.book_guid.equals(book_guid)){
                 // Returning right after the removal avoids the ConcurrentModificationException
                 // that continuing the for-each would raise; only the first match is removed.
                 dAry.remove(d);
                return;
            }
        }
    }
}
