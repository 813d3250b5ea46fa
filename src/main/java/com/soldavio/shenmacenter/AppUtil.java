/*
 * Static helpers for four jobs: reading and writing text files in the app's private files
 * directory, querying installed packages, checking network state, and computing a file's MD5. Most
 * helpers return false or null on failure instead of throwing, so callers must check the result.
 * The only shared state is the cached package list, which is filled on first use and kept until a
 * caller forces a reload.
 */
package com.soldavio.shenmacenter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class AppUtil {
	/**
	 * Cache shared by every caller. It stays null until first filled and is replaced only on a
	 * forced reload, so apps installed later are missing from it until then.
	 */
	public static List<PackageInfo> pinfo;

	/**
	 * Returns true only when open, write and close all succeed; any exception gives false. The
	 * mode goes straight to openFileOutput, so it decides whether the text is appended or replaces
	 * the file.
	 */
	static public boolean writeFiles(Context context, String filename,
			String result, int mode) {
		boolean r = false;
		try {

			FileOutputStream fos = context.openFileOutput(filename, mode);
			fos.write(result.getBytes());
			fos.close();
			r = true;
		} catch (Exception e) {

		}
		return r;
	}

	/**
	 * Reads the whole file into memory in 1024-byte chunks and decodes it with the default
	 * charset. A missing file or a read error gives null; an empty file gives an empty string.
	 */
	static public String readFiles(Context context, String filename) {
		String r;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			FileInputStream fis = context.openFileInput(filename);

			byte[] buffer = new byte[1024];
			int len;
			while ((len = fis.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			r = baos.toString();
			fis.close();
			baos.close();
			return r;
		} catch (Exception e) {
			r = null;
		}
		return r;
	}

	/*
	 * 获取文件的修改时间
	 */
	static public long getFileLastModifed(Context context, String filename) {
		// File.lastModified returns 0 when the file does not exist, so 0 also means absent.
		File f = new File(context.getFilesDir().toString() + "/" + filename);
		return f.lastModified();
	}

	/*
	 * 判断包是否安装
	 */
	static public boolean isInPackage(Context context, String packageName) {
		try {
			// A missing package surfaces as NameNotFoundException, which the catch below turns
			// into false.
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(
					packageName, 0);
			if (pinfo != null) {
				return true;
			} else {
				return false;
			}
		} catch (PackageManager.NameNotFoundException e1) {
			return false;
		}
	}

	/*
	 * 获取本机应用包列表
	 */
	static public List<PackageInfo> getAppPackageInfoList(Context context) {
		return getAppPackageInfoList(context, false);
	}

	/*
	 * 获取本机应用包列表
	 */
	static public List<PackageInfo> getAppPackageInfoList(Context context,
			boolean IsReGet) {
		// Reloads when nothing is cached or the caller forces it; otherwise the earlier list is
		// returned even if packages have changed since.
		if (pinfo == null || IsReGet) {
			pinfo = context.getPackageManager().getInstalledPackages(0);
		}
		return pinfo;
	}

	/*
	 * 获取本机应用包名列表
	 */
	static public List<String> getAppPackageNameList(Context context) {
		List<PackageInfo> pinfo = getAppPackageInfoList(context);
		List<String> pName = new ArrayList<String>();
		if (pinfo != null) {
			for (int i = 0; i < pinfo.size(); i++) {
				String pn = pinfo.get(i).packageName;
				pName.add(pn);
			}
			return pName;
		} else {
			return pName;
		}
	}

	/*
	 * 判断是否联网
	 */
	static public boolean isNetworkConnected(Context context) {
		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 获取网络连接管理的对象
		NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		if (networkInfo != null) {
			// 判断当前网络是否已经连接

			if (networkInfo.isAvailable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * wifi是否连接
	 */
	static public boolean isWifiConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// 返回来一wifi相关的实例
			NetworkInfo mWiFiNetworkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mWiFiNetworkInfo != null) {
				return mWiFiNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * 数据连接是否开启
	 */
	static public boolean isMobileConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mMobileNetworkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mMobileNetworkInfo != null) {
				return mMobileNetworkInfo.isAvailable();
			}
		}
		return false;
	}
	
	

	public static String getFileMD5(File f) {
		String result = null;
		// Directories and missing paths give null; read or digest failures also leave null after
		// the stack trace is printed.
		if (!f.isFile()) {
			return result;
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(f);
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();

			// Signum 1 keeps the value positive; %032x keeps the leading zeros of the digest.
			BigInteger bigInt = new BigInteger(1, digest.digest());
			result = String.format("%032x", bigInt);
			result = result.toLowerCase();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

}
