/*
 * Downloads one book file in the background and reports the outcome over EventBus. InitAct must
 * run before execute: it fills in the URL, the target path under the books folder and its
 * temporary ".btmp" twin, and adds the DownloadModel to SeawindApplication's shared list.
 * doInBackground first sends a GET whose body must be "1" to go on, then requests the file from a
 * second URL, resuming from an existing temp file with a Range header. onPostExecute reads the
 * Long result as a code: negative for a refused request, 0 to 99 for a failed transfer, and
 * otherwise success, which renames the temp file and updates the downloaded database.
 */
package com.cloud.sea.ddtandroid.plus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.cloud.sea.ddtandroid.MainActivity;
import com.cloud.sea.ddtandroid.data.DownloadModel;
import com.cloud.sea.ddtandroid.data.MessageEvent;
import com.cloud.sea.ddtandroid.utils.DBHelper;
import com.cloud.sea.ddtandroid.utils.SDCardHelper;
import com.cloud.sea.ddtandroid.utils.SecurityUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;

public class DownloadAsyncTask extends AsyncTask<String, Integer, Long> {

    private static final String TAG = "Download";
    private String mUrl = "http://files.sample.example/test.rar";
    private DownloadModel model = new DownloadModel();

    /**
     * True from the start of doInBackground until a cancel inside the read loop or onPostExecute
     * clears it.
     */
    public boolean running = false;
    /**
     * Set by InitAct when the model has a list position (position > -1); only then is cnt cast to
     * MainActivity to report the result.
     */
    public boolean inMainActivity = false;
    public boolean delOld = false;
    private ArrowDownloadButton button = null;
    private String taskName = "task1";
    private Context cnt;
    /**
     * Suffix added to the save path for the partial file, which becomes the real file only after a
     * successful transfer.
     */
    private String tmpFext = ".btmp";
    private String tmpName = "test888.apk";
    /**
     * Replaced in the constructor with the MD5 of the app's unid and written into every pagelist
     * row after a download.
     */
    private String unidMd5 = "acloud";

    /**
     * The model that receives taskname here is replaced when InitAct assigns the caller's
     * DownloadModel.
     */
    public DownloadAsyncTask(String taskname) {
        this.model.taskname = taskname;
        this.unidMd5 = SecurityUtil.md5(SDCardHelper.AppUnid());
    }

    /**
     * Must be called before execute, since mUrl, tmpName and model all come from here; the
     * caller's object itself is stored and added to SeawindApplication.dAry, so progress written
     * to model shows up in that list entry.
     */
    public void InitAct(Context fstAct, DownloadModel d, ArrowDownloadButton sp) {
        // Fills the "#1" placeholder with the current user's ID; the "#2" placeholder is filled
        // just before the request.
        d.url = d.url.replace("#1",""+ SeawindApplication.u.UserID);
        cnt = fstAct;
        model = d;
        button = sp;
        mUrl = model.url;
        if(model.typeid==1){

        }
        // Example: filename "a.db" gives <AppRoot>books/a.db, and tmpName below becomes
        // <AppRoot>books/a.db.btmp.
        model.savepath = SDCardHelper.AppRoot()  +"books/" + model.filename;
        tmpName = model.savepath  + tmpFext;
        if (model.position > -1) {
            inMainActivity = true;
        }

        // Progress starts at 0, and the entry stays in the shared list until a failure removes it
        // in onPostExecute.
        d.percent = 0;
        SeawindApplication.addDownloadTask(d);
        Log.i(TAG, "downloading filename: " + model.savepath);
    }

    @Override
    protected Long doInBackground(String... strings) {
        if(mUrl == null) return null;
        running = true;
        long aLong = getDownloadFile(model.url);
        return aLong;
    }

    /**
     * Returns either a status code or a percentage: -5 or -2 when the server check refuses, 0 for
     * a rejected path or another HTTP status, the percent reached when an exception ends the
     * transfer, 100 when the length was unknown, and the byte count when cancelled.
     */
    private long getDownloadFile(String dUrl) {
        InputStream        is   = null;
        FileOutputStream fos    = null;
        int              percent     = 0;
        long             alreadySize = 0;
        try
        {
            // Both paths are canonicalized first, so a filename with ".." that leaves the books
            // folder stops here and the task ends with 0, which onPostExecute reports as a network
            // failure.
            if (!isInsideBooksFolder(model.savepath) || !isInsideBooksFolder(tmpName)) {
                Log.e(TAG, "invalid download path: " + model.savepath);
                return percent;
            }
            dUrl = dUrl.replace("#2",""+ SeawindApplication.u.UserID);
            Log.e(TAG,  "DOWNLOAD:"+dUrl);
            URL url = new URL(dUrl);
            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();
            conn.setRequestProperty("contentType", "UTF-8");
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            if(SeawindApplication.cm.count()>0){
                SeawindApplication.cm.setCookies(conn);
            }
            // 拿回信息
            InputStream inStream = conn.getInputStream();
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(inStream, "UTF-8"));
            StringBuffer bf = new StringBuffer();
            String lne;
            // readLine drops line terminators and the lines are joined, so a reply of "1\n" still
            // compares equal to "1".
            while ((lne = in.readLine()) != null) {
                bf.append(lne);
            }
            in.close();
            String response =  bf.toString();
            // Any reply other than "1" ends the task before a byte is fetched; the returned -5 or
            // -2 chooses the failure message in onPostExecute.
            if(!response.equals("1")){
                publishProgress(100);
                if(response.equals("-5")) return -5; //未登录
                return -2; //余款不足
            }

            dUrl = dUrl.replace("?", "StartDownload.aspx?");
            Log.d("mm",dUrl);
            File tmp = new File(tmpName);
            /* 断点续传 */
            if (tmp.exists()) {
                alreadySize = tmp.length();
            }
            URL    url2  = new URL(dUrl);
            HttpURLConnection conn2 = (HttpURLConnection) url2
                    .openConnection();
            conn2.setConnectTimeout(10000);
            conn2.setRequestMethod("GET");
            if(SeawindApplication.cm.count()>0){
                SeawindApplication.cm.setCookies(conn2);
            }

            if (alreadySize > 0)
            {
                // Example: 500 bytes already in the temp file send "bytes=500-"; a server that
                // honours it replies 206 with the rest.
                conn2.addRequestProperty("range", "bytes=" + alreadySize + "-");
            }

            int code = conn2.getResponseCode();
            if(code == 200||code == 206)
            {
                if (code == 200) alreadySize = 0; // the server sent the whole file, not the rest
                is = conn2.getInputStream();
                long fileSize = conn2.getContentLength();
                // On 206 the Content-Length counts only the remaining bytes, so the offset is
                // added back: 1500 remaining after 500 gives fileSize 2000.
                if (alreadySize > 0 && fileSize > -1) {
                    fileSize += alreadySize;
                }
                model.filesize = fileSize;
                File file;
                // Appends after the bytes already on disk when resuming; otherwise any old temp
                // content is truncated.
                if (alreadySize > 0) {
                    file = new File(tmpName);
                    fos = new FileOutputStream(file, true);
                }
                else{
                    file = new File(tmpName);
                    fos = new FileOutputStream(file);
                }
                byte[] buffer = new byte[2048];
                int len = -1;
                /* 开始读取 */
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    // Counting starts from the resume offset: with 500 resumed and 1000 read of a
                    // 2000-byte file, percent is 1500*100/2000 = 75.
                    alreadySize += len;
                    percent     = fileSize < 0 ? 0 : (int) (alreadySize * 100 / fileSize); // no length: unknown until the end
                    // Caps at 100 if the server sends more bytes than it declared.
                    if(percent > 100) percent = 100;
                    model.percent = percent;
                    model.alreadysize = alreadySize;
                    publishProgress(percent);
                    if (isCancelled()) { /* 下载暂停，返回目前已经下载的长度 */
                        // The temp file is flushed and kept so a later task for the same path
                        // resumes from it; a cancelled AsyncTask hands its result to onCancelled,
                        // not onPostExecute.
                        fos.flush();
                        running = false;
                        return alreadySize;
                    }
                }
                fos.flush();
                // With a known length the last percent is returned, which is below 100 if the
                // stream closed early and so counts as a failure; with no length the download is
                // taken as complete.
                return fileSize < 0 ? 100 : percent;
            }
            return percent;
        }
        catch (Exception e)
        {
            // Exceptions fall through to the final return, giving the percent reached so far.
            e.printStackTrace();
             Log.d("mm",dUrl+"发生错误;"+e.toString());
        }
        finally
        {
            // Runs on every path, including the early returns inside the read loop.
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }

        }
        return percent;
    }

    public DownloadModel getDownload() {
        return model;
    }

    /**
     * Canonical paths resolve ".." and symbolic links first; appending the separator keeps a
     * sibling such as books2/ from matching, and the folder itself never matches.
     */
    private boolean isInsideBooksFolder(String path) throws IOException {
        String base = new File(SDCardHelper.AppRoot() + "books/").getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }


    @Override
    protected void onPreExecute() {
        Log.i(TAG, "download begin ");
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(final Integer... values) {
        super.onProgressUpdate(values);
        Log.i(TAG, "downloading  " + values[0] + "");
        if(button != null){
        }

        // Writes the value into this task's model only while a list entry with the same book_guid
        // exists.
        for(DownloadModel d : SeawindApplication.dAry){
            if(d.book_guid.equals(model.book_guid)){
              model.percent = values[0];
              break;
            }
        }
    }

    @Override
    protected void onPostExecute(Long aLong) {
        Log.i(TAG, "download success " + aLong);
        super.onPostExecute(aLong);
        running = false;
        if(button != null) {
            button.setVisibility(View.GONE);
        }

        File file = new File(tmpName);
        File myfile = new File(model.savepath);
        Log.d("ppc","aLong: "+aLong+" pos="+model.position);
        String title = "";
        // Negative results come from the server check: -5 gives the login message and anything
        // else the low-balance one; typeid 113 marks this kind of event, and the entry is dropped
        // from the shared list.
        if (aLong < 0) {
           MessageEvent ms = new MessageEvent("抱歉，余额不足!");
           ms.typeid = 113;
           ms.bookguid = model.book_guid;
           if(aLong == -5){
               title = "请登录后下载!";
               ms.message = title;
            }
           else
           { title = "抱歉，剩余金币不足!";
             ms.message = title;
           }
          
           EventBus.getDefault().post(ms);
          
           Log.d("mm", "抱歉，余额不足");
           SeawindApplication.removeDownloadTask(model.book_guid);
         if(inMainActivity){
              ((MainActivity)cnt).bookDownloadFailAct(model.position);
         }
        }
       else if((aLong > -1 && aLong < 100 )){
           Log.d("mm","抱歉，网络不给力下载失败 aLong =  " + aLong);
            if(inMainActivity){
                ((MainActivity)cnt).bookDownloadFailAct(model.position);
            }
            title = "抱歉，网络不给力下载失败";
            MessageEvent ms = new MessageEvent(title);
            ms.typeid = 114;
            ms.bookguid = model.book_guid;
            SeawindApplication.removeDownloadTask(model.book_guid);
            EventBus.getDefault().post(ms);
        } else {
            // Reached only for 100 or above; after the rename the file is opened as an SQLite
            // database, and each pagelist row gets pic set to the MD5 text followed by its own
            // libid through SQLite's || concatenation, e.g. libid 12 gives "<md5>12".
            if (file.exists()) {
                file.renameTo(myfile);//重命名文件
                DBHelper db = new DBHelper(cnt);
                String sql = "update pagelist set  pic= '" + unidMd5 + "'  || libid";
                SQLiteDatabase mDb = db.openDatabase(model.savepath);
                mDb.execSQL(sql);
            }
            if(inMainActivity){
                ((MainActivity)cnt).bookDownloadOverAct(model.position);
            }
            
          MessageEvent ms = new MessageEvent("下载完成啦");
           // typeid is 34 when the task was started from MainActivity and 304 otherwise, so
           // subscribers can tell the two apart.
           ms.typeid = inMainActivity ? 34 : 304;
           ms.bookguid = model.book_guid;
           EventBus.getDefault().post(ms);
          
        }
    }
	

}
