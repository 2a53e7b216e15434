package com.cloud.sea.ddtandroid.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cloud.sea.ddtandroid.plus.SeawindApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * The update check: fetches the update file, and when its version is higher than the app's,
 * offers the new apk, downloads it and hands it to the installer.
 */
public class UpdateManager {

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int version = 0;
	private String name = "";
	private String apkUrl = "";

	public UpdateManager(Context context) {
		this.context = context;
	}

	/** Fetches the update file on a thread, then checks it on the UI thread. */
	public void GetPageContentThread() {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(SeawindApplication.update_url).openConnection();
					conn.setConnectTimeout(5000);
					InputStream in = conn.getInputStream();
					Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
					in.close();
					version = Integer.parseInt(text(doc, "version"));
					name = text(doc, "name");
					apkUrl = text(doc, "url");
					handler.post(new Runnable() {
						public void run() {
							checkUpdate();
						}
					});
				} catch (Exception e) {
					Log.d("update", "no update file: " + e);
				}
			}
		}.start();
	}

	public void checkUpdate() {
		int current;
		try {
			current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return;
		}
		if (version <= current || apkUrl.equals("")) {
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle("软件更新")
				.setMessage("发现新版本 " + name + "，是否更新?")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						downloadApk();
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}

	private void downloadApk() {
		final ProgressDialog progress = new ProgressDialog(context);
		progress.setTitle("正在下载");
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setMax(100);
		progress.setCancelable(false);
		progress.show();
		final File apk = new File(SDCardHelper.AppRoot() + SDCardHelper.getFilename(apkUrl));
		new Thread() {
			@Override
			public void run() {
				boolean ok = false;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
					conn.setConnectTimeout(5000);
					long total = conn.getContentLength();
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(apk);
					byte[] buf = new byte[8192];
					long done = 0;
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
						done += n;
						final int pd = total > 0 ? (int) (done * 100 / total) : 0;
						handler.post(new Runnable() {
							public void run() {
								progress.setProgress(pd);
							}
						});
					}
					out.close();
					in.close();
					ok = true;
				} catch (Exception e) {
					Log.d("update", "download failed: " + e);
				}
				final boolean installable = ok;
				handler.post(new Runnable() {
					public void run() {
						progress.dismiss();
						if (installable) {
							install(apk);
						}
					}
				});
			}
		}.start();
	}

	private void install(File apk) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	private static String text(Document doc, String tag) {
		return doc.getElementsByTagName(tag).item(0).getTextContent().trim();
	}
}
