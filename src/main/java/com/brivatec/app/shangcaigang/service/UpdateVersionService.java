/*
 * Downloads an installer package from the URL in the intent's "url" extra, after passing it
 * through MyApplication.toServer, into a fixed file under external storage, then starts the system
 * package installer on that file. Work runs on the IntentService worker thread one intent at a
 * time, so a second update request waits until the first finishes. Any IOException during the
 * download is logged and the installer is not launched.
 */
package com.brivatec.app.shangcaigang.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.brivatec.app.shangcaigang.utils.Constants;
import com.brivatec.app.shangcaigang.utils.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 下载新版本安装包(extra "url")到 shangcai/download, 然后交给安装程序 */
public class UpdateVersionService extends IntentService {

	public UpdateVersionService() {
		super("UpdateVersionService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		File dir = new File(Environment.getExternalStorageDirectory(), Constants.DIR_BASE + File.separator + Constants.DIR_DOWNLOADS);
		dir.mkdirs();
		// Fixed file name, so each download truncates and overwrites the previous package.
		File file = new File(dir, "shangcaigang.apk");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(MyApplication.toServer(intent.getStringExtra("url"))).openConnection();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read returns -1 at end of stream; n can be smaller than
			// the buffer, so only the first n bytes are written.
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			connection.disconnect();
		} catch (IOException e) {
			Log.w("UpdateVersionService", "download failed: " + e);
			return;
		}
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// Needed because a Service has no activity task to start the installer in.
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(install);
	}
}
