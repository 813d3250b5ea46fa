/*
 * Hosts a web game in a WebView. It reads url, title and horizontal from the intent extras, turns
 * on file, DOM, database and cache storage, and loads the URL, keeping all link navigation inside
 * the view. The back key needs two presses within two seconds to leave. Resume and pause are
 * reported to StatService.
 */
package com.soldavio.shenmacenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.baidu.mobstat.StatService;

public class OnlinePlayActivity extends Activity{
	private String url="";
	private String title="";
	private String horizontal;   //是否横屏
	private WebView mWebView;
	/**
	 * Starts at 0, so the first back press is always more than two seconds later and only shows
	 * the toast.
	 */
	private long exitTime = 0;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Portrait is set before super.onCreate, then switched to landscape only when horizontal
		// is exactly "1".
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_online_play);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		Bundle bunde=getIntent().getExtras(); 
		url=bunde.getString("url");
		title=bunde.getString("title");
		horizontal=bunde.getString("horizontal");
		if(horizontal!=null && horizontal.equals("1")){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		if(title!=null && !title.equals("")){
			getActionBar().setTitle(title);
		}
		mWebView=(WebView)findViewById(R.id.gameuiview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setAllowFileAccess(true);  
        webSettings.setAppCacheEnabled(true);   
        // Cached copies are used even when stale, and the network is used only when nothing is
        // cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); //缓存模式

        webSettings.setLoadWithOverviewMode(true); //设置缩放默认自动适应屏幕大小
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);  //可以与js交互
        webSettings.setDatabaseEnabled(true); 
        // Web databases go in the app-private "databases" directory, and the app cache goes in the
        // application cache directory.
        String dir = mWebView.getContext().getDir("databases", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(dir); 
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        mWebView.getSettings().setAppCachePath(appCachePath);        
        mWebView.setWebViewClient(new WebViewClient(){
        	// Every link is loaded into this same WebView instead of being handed to another app.
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
                 view.loadUrl(url);
                 return true;
            }
       	});
        mWebView.loadUrl(url);
	}
	
	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {    
		boolean result;    
		if(item.getItemId()==android.R.id.home){  
			finish();    
			result=true;    
		}else{    
			result=super.onOptionsItemSelected(item);    
		}    
		return result;    
	}
	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back is always consumed here, so the WebView's page history is never used for back
		// navigation. For example, a press at time t shows the toast and records t. Another press
		// at t+1500 ms (1500 ≤ 2000) finishes, while one at t+2500 shows the toast again and
		// restarts the window.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN) {  
			 if(System.currentTimeMillis() - exitTime > 2000){
				 Toast.makeText(getApplicationContext(), "再按一次退出游戏", Toast.LENGTH_SHORT).show();  
				 exitTime = System.currentTimeMillis();
			 }else{
				 finish(); 
			 }
			 result = true;
        }else {
			 result=super.onKeyDown(keyCode, event);
	 	}
		return result;
	 }
	 @Override
	 public void onResume(){
		super.onResume();
		StatService.onResume(this);
	 }
	 @Override
	 public void onPause(){
		super.onPause();
		StatService.onPause(this);
	 }
}
