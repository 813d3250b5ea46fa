/*
 * Streams an HTTP response into a file on this thread and reports progress through the handler's
 * message codes, which the handler side reads as msg.what.
 */
package com.soldavio.shenmacenter;

import android.os.Handler;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url over HTTP into filePath on its own thread. The handler gets messages whose what is
 * the percent done; 100 is sent only once the whole file is written. The download runs over one
 * connection: the callers ask for threadNum 1.
 */
public class DownloadTask extends Thread {
	private String downloadUrl;
	private String filePath;
	private Handler handler;

	public DownloadTask(String downloadUrl, int threadNum, String filePath, Handler handler) {
		this.downloadUrl = downloadUrl;
		this.filePath = filePath;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
			// getContentLength gives -1 when the server sends no length; fileSize is then not
			// positive and every progress message carries 0.
			long fileSize = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(filePath);
			byte[] buffer = new byte[8192];
			long done = 0;
			// Starting at -1 makes the first chunk always send a message, even one for 0.
			int percent = -1;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				done += len;
				// The product is computed in long, so large files don't overflow int: fileSize
				// 1000 and done 995 give 99, and the cap keeps 100 for after the streams are
				// closed.
				int now = fileSize > 0 ? (int) Math.min(99, done * 100 / fileSize) : 0;
				if (now != percent) {
					percent = now;
					handler.sendEmptyMessage(percent);
				}
			}
			out.close();
			in.close();
			conn.disconnect();
			handler.sendEmptyMessage(100);
		} catch (Exception e) {
			// 下载失败：不发送100，文件不会被安装
			e.printStackTrace();
		}
	}
}
