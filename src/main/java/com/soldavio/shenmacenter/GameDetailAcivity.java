/*
 * Shows one game's detail page and drives its single download, install or launch button. Game
 * fields come either from the launching intent's extras or, when no title was passed, from a JSON
 * detail request; both paths then call setInitData and setStauts in that order, because setStauts
 * uses the button and progress bar that setInitData looks up. The button's tag holds its state: 9
 * launch, 1 install, 0 download, -1 busy, where clicks do nothing. A download goes either through
 * the system DownloadManager, whose id is kept in shared preferences, or through a DownloadTask
 * that reports progress to a Handler.
 */
package com.soldavio.shenmacenter;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.baidu.mobstat.StatService;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class GameDetailAcivity extends Activity {
	String gameId;
	String gameTitle;
	String gameIntro;
	String gameRate;
	String gameContent;
	String gameIcon;
	String gameHot;
	String gamePackage;
	String gameOnlineUrl;
	String gameDownLoadUrl;
	String gameFileName;
	String gameApkmd5;
	String gameFSize;
	String gameHorizontal;
	/**
	 * Only the value "1" selects the DownloadManager path; anything else uses DownloadTask.
	 */
	String gameIndown = "";
	String gameDescrition = "";
	/**
	 * Eight screenshot URLs, matched by index to viewImgs; a null or empty entry leaves that view
	 * without an image.
	 */
	String[] gameImgs = new String[8];
	private DownloadManager downloadManager;
	private SharedPreferences prefs;
	/**
	 * Preferences key for the stored download id; onCreate replaces it with the game id, so each
	 * game keeps its own entry.
	 */
	private String DL_ID = "downloadId";

	private AQuery aq;
	TextView viewTitle;
	TextView viewIntro;
	TextView viewContent;
	ProgressBar viewProgressBar;
	RatingBar viewRateBar;
	ImageView viewIcon;
	Button viewSbt;
	Button viewObt;
	TextView viewFSize;
	ImageView[] viewImgs = new ImageView[8];

	/**
	 * Receives every download-complete broadcast, but queryDownloadStatus only looks at this
	 * game's stored id; passing 1 lets a successful download open the installer.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			queryDownloadStatus(1);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_game_detail);
		aq = new AQuery(this);
		// 关闭横屏切换
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 头部导航操作处理
		ActionBar bar = this.getActionBar();
		bar.setDisplayHomeAsUpEnabled(true);

		// The extras must carry "id"; an empty or missing "title" means the other fields were not
		// passed and must be fetched.
		Bundle bunde = this.getIntent().getExtras();
		gameId = bunde.getString("id");
		gameTitle = bunde.getString("title");
		DL_ID = gameId;

		// 判断传递过来的参数是否是空值
		if (gameTitle == null || gameTitle.equals("")) {
			// 处理链接地址
			String url = "http://m.gamecenter.example/api/game/detail/" + gameId;
			// 加载页面数据
			aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					try {
						// A null result means the request failed; throwing here sends it to the
						// same catch as a bad reply, which opens MainActivity.
						if (json == null) { // 网络错误
							throw new JSONException(status.getMessage());
						}
						// getString throws JSONException when a key is absent, so any missing
						// field also ends in the MainActivity fallback.
						gameTitle = json.getString("title");
						gameIntro = json.getString("intro");
						gameDescrition = json.getString("description");
						gameContent = json.getString("content");
						gameIcon = json.getString("icon");
						gameRate = json.getString("rate");
						gameHot = json.getString("hot");
						gamePackage = json.getString("package");
						gameFileName = json.getString("filename");
						gameDownLoadUrl = json.getString("downloadurl");
						gameOnlineUrl = json.getString("onlineurl");
						gameApkmd5 = json.getString("apkmd5");
						gameFSize = json.getString("fsize");
						gameHorizontal = json.getString("horizontal");
						gameIndown = json.getString("indown");
						// 处理图片信息
						for (int ii = 0; ii < gameImgs.length; ii++) {
							gameImgs[ii] = "";
							String tmpKey = "img" + Integer.toString(ii + 1);
							String tmpvalue = "";
							if (json.has(tmpKey) && json.getString(tmpKey) != null && !json.getString(tmpKey).equals("")) {
								tmpvalue = json.getString("upload_http") + json.getString(tmpKey);
							} else if(ii>3){
								String atmpkey = "img" + Integer.toString(ii%4+1);
								if (json.has(atmpkey) && json.getString(atmpkey) != null && !json.getString(atmpkey).equals("")) {
									tmpvalue = json.getString("upload_http") + json.getString(atmpkey);
								}
							}
							gameImgs[ii] = tmpvalue;
						}
						// Runs only after every field is set; setStauts depends on views that
						// setInitData finds.
						setInitData();
						setStauts();
					} catch (JSONException e) {
						Intent intent = new Intent(GameDetailAcivity.this, MainActivity.class);
						startActivity(intent);
					}
				}
			});
		} else { // 提交数据处理
			gameIntro = bunde.getString("intro");
			gameDescrition = bunde.getString("description");
			gameContent = bunde.getString("content");
			gameIcon = bunde.getString("icon");
			gameRate = bunde.getString("rate");
			gamePackage = bunde.getString("package");
			gameFileName = bunde.getString("filename");
			gameDownLoadUrl = bunde.getString("downloadurl");
			gameOnlineUrl = bunde.getString("onlineurl");
			gameApkmd5 = bunde.getString("apkmd5");
			gameFSize = bunde.getString("fsize");
			gameHorizontal = bunde.getString("horizontal");
			gameIndown = bunde.getString("indown");
			// 处理图片信息
			for (int ii = 0; ii < gameImgs.length; ii++) {
				// Extras are used as given, with no fallback between slots; a missing key gives
				// null, which setInitData skips.
				gameImgs[ii] = bunde.getString("img" + Integer.toString(ii + 1));
			}
			setInitData();
			setStauts();
		}
		//处理数据
		if(gameIndown==null){
			gameIndown = "";
		}
		downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	public void setInitData() { // 填充数据
		viewTitle = (TextView) findViewById(R.id.game_detail_title); // 标题处理
		viewTitle.setText(gameTitle);
		viewIntro = (TextView) findViewById(R.id.game_detail_intro); // 简介处理
		viewIntro.setText(gameDescrition);
		viewContent = (TextView) findViewById(R.id.game_detail_content); // 内容处理
		viewContent.setText(gameContent);

		viewProgressBar = (ProgressBar) findViewById(R.id.game_detail_progress_bar);

		viewSbt = (Button) findViewById(R.id.game_detail_sbt);
		viewObt = (Button) findViewById(R.id.game_detail_obt);
		// 判断展示下载游戏还是在线游戏
		viewSbt.setVisibility(View.GONE);
		viewObt.setVisibility(View.GONE);
		// A download URL wins over an online URL; with neither, both buttons stay hidden.
		if (!gameDownLoadUrl.equals("")) {
			viewSbt.setVisibility(View.VISIBLE);
		} else if (!gameOnlineUrl.equals("")) {
			viewObt.setVisibility(View.VISIBLE);
		}

		viewRateBar = (RatingBar) findViewById(R.id.game_detail_rate_bar); // 星级处理
		// The rate string must parse as a float, e.g. "4.5" shows four and a half stars.
		viewRateBar.setRating(Float.valueOf(gameRate));
		viewFSize = (TextView) findViewById(R.id.game_detail_fsize);
		viewFSize.setText(gameFSize);

		viewIcon = (ImageView) findViewById(R.id.game_detail_icon); // icon
		aq.id(viewIcon).image(gameIcon); // 加载图片
		// 图片网址处理
		viewImgs[0] = (ImageView) findViewById(R.id.game_detail_image_b1);
		viewImgs[1] = (ImageView) findViewById(R.id.game_detail_image_b2);
		viewImgs[2] = (ImageView) findViewById(R.id.game_detail_image_b3);
		viewImgs[3] = (ImageView) findViewById(R.id.game_detail_image_b4);
		viewImgs[4] = (ImageView) findViewById(R.id.game_detail_image_b5);
		viewImgs[5] = (ImageView) findViewById(R.id.game_detail_image_b6);
		viewImgs[6] = (ImageView) findViewById(R.id.game_detail_image_b7);
		viewImgs[7] = (ImageView) findViewById(R.id.game_detail_image_b8);

		for (int ii = 0; ii < viewImgs.length; ii++) {
			if (gameImgs[ii] != null && !gameImgs[ii].equals("")) {
				aq.id(viewImgs[ii]).image(gameImgs[ii]);
			}
		}
		final Activity acivity = this;
		viewObt.setOnClickListener(new OnClickListener() { // 在线玩
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(acivity, OnlinePlayActivity.class);
						Bundle bundle = new Bundle(); // 传递参数
						bundle.putString("url", gameOnlineUrl);
						bundle.putString("title", gameTitle);
						bundle.putString("horizontal", gameHorizontal);
						intent.putExtras(bundle);
						acivity.startActivity(intent);
					}
				});
		viewSbt.setOnClickListener(new OnClickListener() { // 下载处理
					@Override
					public void onClick(View v) {
						// The tag is always set by setStauts before the page can be clicked; -1
						// blocks repeat clicks while busy.
						int btnflag = (Integer) viewSbt.getTag();
						if (btnflag != -1) {
							String dowloadDir = Environment.getExternalStorageDirectory().getPath() + "/gamecenter_download/";
							Log.v("gamecenter", dowloadDir);
							// 存入本地
							MyListDB.setJson(gameId, gamePackage, gameTitle, gameIntro, gameIcon, gameRate, acivity.getApplicationContext());
							if (btnflag == 1) { // 安装启动
								// 安装启动
								setup();
							} else if(btnflag==9){ //安装成功后启动游戏
								go();
							} else {
								File file = new File(dowloadDir);
								if (!file.exists()) {
									file.mkdirs();
								}
								// 有文件但是有临时文件
								File apkFile = new File(dowloadDir + gameFileName);
								if (apkFile.exists()) {
									apkFile.delete();
								}
								if(gameIndown.equals("1")){
									Uri resource = Uri.parse(gameDownLoadUrl);
									Request request = new Request(resource);
									request.setAllowedNetworkTypes(Request.NETWORK_WIFI | Request.NETWORK_MOBILE);
									request.setAllowedOverRoaming(false);
									
							        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
							        String mimeString =mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(gameDownLoadUrl));
							        request.setMimeType(mimeString);
							        
							        request.setNotificationVisibility(Request.VISIBILITY_VISIBLE);
									request.setVisibleInDownloadsUi(true);
									request.setDestinationUri(Uri.fromFile(apkFile));
									request.setTitle(gameTitle);

									long id = downloadManager.enqueue(request);
									// Saving the id lets queryDownloadStatus find this download
									// again after a pause, resume or completion broadcast.
									prefs.edit().putLong(DL_ID, id).commit();
									viewSbt.setTag(-1);
									viewSbt.setText("下载中...");
									// Registered on each download start so the completion
									// broadcast reaches this page.
									registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
								} else { // 直接下载文件并提示安装
									// 定义下载成功的回传处理
									Handler handler = new Handler() {
										public void handleMessage(Message msg) {
											viewProgressBar.setProgress(msg.what);
											if (msg.what == 100) {
												viewSbt.setTag(1);
												viewSbt.setText("安装游戏");
												setup();
											}
										}
									};
									viewProgressBar.setVisibility(View.VISIBLE);
									viewSbt.setTag(-1);
									viewSbt.setText("下载中...");
									DownloadTask downloadTask = new DownloadTask(gameDownLoadUrl, 1, dowloadDir + gameFileName, handler);
									downloadTask.start();
								}
							}
						}
					}

					// Launches the installed game through its package's launch intent.
					private void go() {
						PackageManager packageManager = acivity.getPackageManager();
						Intent intent = packageManager.getLaunchIntentForPackage(gamePackage);
						acivity.startActivity(intent);
					}
				});

	}

	// 执行安装方法
	private void setup() {
		// Opens the installer on the APK in the same folder and file name the download used.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String dowloadDir = Environment.getExternalStorageDirectory() + "/gamecenter_download/";
		intent.setDataAndType(Uri.fromFile(new File(dowloadDir, gameFileName)), "application/vnd.android.package-archive");
		startActivity(intent);
		if(viewSbt.getText().equals("安装中..."))
		{
			
		}
	}

	/**
	 * 显示当前下载按钮的状态
	 * 
	 */
	public void setStauts() {
		viewProgressBar.setVisibility(View.GONE);
		viewProgressBar.setProgress(0);
		boolean setBtnTag = false;
		// The file is only a candidate; its MD5 and age are checked before it counts as
		// installable.
		File dfile = new File(Environment.getExternalStorageDirectory() + "/gamecenter_download/" + gameFileName);
		// An installed package wins over any downloaded file.
		if (AppUtil.isInPackage(this.getApplicationContext(), gamePackage)) {
			viewSbt.setTag(9);
			viewSbt.setText("开始游戏");
			setBtnTag = true;
		} else if (dfile.exists()) {
			viewSbt.setTag(-1);
			viewSbt.setText("...");
			setBtnTag = true;
			// The tag stays -1 while the hash runs in the background, so clicks are ignored until
			// onPostExecute sets 0 or 1.
			CkFileMD5AsyncTask asyncTask = new CkFileMD5AsyncTask(viewSbt, gameFileName);
			asyncTask.execute(1000);
		}
		if (!setBtnTag) {
			viewSbt.setTag(0);
			viewSbt.setText("下载游戏");
		}
	}

	// 检查下载状态
	private void queryDownloadStatus(int cksetup) {
		if (prefs != null && viewSbt != null) {
			DownloadManager.Query query = new DownloadManager.Query();
			// With no stored id this filters on 0, and moveToFirst finds no row, so nothing
			// changes.
			query.setFilterById(prefs.getLong(DL_ID, 0));
			Cursor c = downloadManager.query(query);
			if (c.moveToFirst()) {
				int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
				switch (status) {
				case DownloadManager.STATUS_PAUSED:
				case DownloadManager.STATUS_PENDING:
				// Any unfinished state puts the button back to busy, overriding a label that
				// setStauts or the MD5 task just set.
				case DownloadManager.STATUS_RUNNING:
					// 首先标记为-1使得用户不能多次点击下载
					viewSbt.setTag(-1);
					viewSbt.setText("下载中...");
					break;
				case DownloadManager.STATUS_SUCCESSFUL:
					// Only the completion broadcast passes 1; with 0 a finished download is left
					// for the MD5 check to judge.
					if (cksetup == 1) {
						downloadManager.remove(prefs.getLong(DL_ID, 0));
						prefs.edit().remove(DL_ID).commit();
						setup();
					}
					break;
				// A failed download is forgotten and the page recomputes its button from scratch.
				case DownloadManager.STATUS_FAILED:
					downloadManager.remove(prefs.getLong(DL_ID, 0));
					prefs.edit().remove(DL_ID).commit();
					// 重新初始化页面
					setStauts();
					break;
				}
			}
			c.close();
		}
	}

	/* 计算指定路径下文件的MD5 */
	public class CkFileMD5AsyncTask extends AsyncTask<Integer, Integer, String> {

		private Button viewSbt;
		private String gameFileName;
		private File dfile;

		private String fakpmd5;

		public CkFileMD5AsyncTask(Button viewSbt, String gameFileName) {
			this.viewSbt = viewSbt;
			this.gameFileName = gameFileName;
			fakpmd5 = "";
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Integer... params) {
			// Runs off the main thread, since hashing a large APK would block the UI.
			dfile = new File(Environment.getExternalStorageDirectory() + "/gamecenter_download/" + gameFileName);
			fakpmd5 = AppUtil.getFileMD5(dfile);
			return fakpmd5;
		}

		@Override
		protected void onPostExecute(String result) {
			// The file must match the expected MD5 and be under a day old; e.g. a matching file
			// modified 25 hours ago gives a difference of at least DAY_IN_MILLIS, so it shows
			// download again.
			if (fakpmd5 == null || !fakpmd5.equals(gameApkmd5) || (System.currentTimeMillis() - dfile.lastModified() >= DateUtils.DAY_IN_MILLIS)) {
				// MD5不一致或文件超过一天，需要重新下载
				viewSbt.setTag(0);
				viewSbt.setText("下载游戏");
			} else {
				viewSbt.setTag(1);
				viewSbt.setText("安装游戏");
			}
			// Checked last so that a download still running overrides the label chosen from the
			// file.
			queryDownloadStatus(0);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
		// Refreshes the button from the download's state as the page is left.
		queryDownloadStatus(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// When only an id was passed, the button exists only after the JSON request finished, so
		// setStauts waits until then.
		if (viewSbt != null) { // 只有id时，详情加载完成后才有按钮
			setStauts();
		}
		queryDownloadStatus(0);
		StatService.onResume(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
}
