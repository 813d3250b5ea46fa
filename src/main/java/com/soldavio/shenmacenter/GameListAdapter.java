/*
 * Binds game records (string maps) to list rows and drives each row's action button through three
 * states kept in the button's tag: 0 means download, 1 means install and 9 means launch. getView
 * derives the starting state from whether the package is installed, and from whether a downloaded
 * file exists, matches the expected MD5 and is less than a day old. The button's listener then
 * launches the game, opens the detail screen, installs the file, or starts a DownloadTask. That
 * task reports progress through a Handler until it reaches 100, which moves the row to install.
 * Rows are recycled, so every listener reads the holder's current data when it is clicked rather
 * than data captured at inflation.
 */
package com.soldavio.shenmacenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

@SuppressLint("HandlerLeak")
public class GameListAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<HashMap<String, String>> listData;
	/**
	 * Static, and replaced by each new adapter's constructor, so it always holds the inflater from
	 * the most recently created adapter.
	 */
	private static LayoutInflater inflater = null;
	private AQuery aq;
	
	public GameListAdapter(Activity a,ArrayList<HashMap<String, String>> data){
		activity = a;
		aq = new AQuery(a);
		// A null list becomes an empty one, so getCount and getView never have to check for null.
		listData = data == null ? new ArrayList<HashMap<String, String>>() : data;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public int getCount() {
		return listData.size();
	}
	public Object getItem(int position) {
		return position;
	}
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Inflates and wires a row only when there is no recycled view. After that, it rebinds the
	 * holder to this position's map and recomputes the button state, so nothing from the row's
	 * previous game is left behind.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		final ViewHolder holder;
		if(convertView==null){
			view = inflater.inflate(R.layout.item_gamelist, null);
            holder = new ViewHolder();
            holder.btn = (Button)view.findViewById(R.id.item_gamelist_downbtn);
            holder.playbtn = (Button)view.findViewById(R.id.item_gamelist_playbtn);
            holder.title = (TextView)view.findViewById(R.id.item_gamelist_title);
            holder.intro = (TextView)view.findViewById(R.id.item_gamelist_intro);
            holder.icon = (ImageView)view.findViewById(R.id.item_gamelist_icon);
            holder.progressBar = (ProgressBar)view.findViewById(R.id.item_gamelist_progress_bar);
            holder.rateBar = (RatingBar)view.findViewById(R.id.item_gamelist_rate_bar);
            // Starts in the download state until the binding code below sets the real state.
            holder.btn.setTag(0);
            // The listeners close over the holder rather than a map, because the same views are
            // later reused for other positions.
            final ViewHolder boundHolder = holder;
            holder.playbtn.setOnClickListener(new View.OnClickListener(){
            	public void onClick(View v){
            		
            		Intent intent = new Intent(activity,OnlinePlayActivity.class);
            		Bundle bundle = new Bundle();
            		bundle.putString("url", boundHolder.data.get("onlineurl"));
            		bundle.putString("title", boundHolder.data.get("title"));
            		bundle.putString("horizontal", boundHolder.data.get("horizontal"));
					intent.putExtras(bundle);
					activity.startActivity(intent);
            	}
            	
            });
            
            holder.btn.setOnClickListener(new View.OnClickListener(){
				@SuppressLint("HandlerLeak")
				public void onClick(View v) {
					
					// The tag reflects the last value set by the binding code or by a finished
					// download.
					int btnflag = (Integer) boundHolder.btn.getTag();
					String dowloadDir = Environment.getExternalStorageDirectory().getPath()+"/soldavio_download/";
					// Records the clicked game through MyListDB before any branch is taken, so the
					// record is kept even when the click only launches or opens details.
					MyListDB.setJson(
							boundHolder.data.get("id"),
							boundHolder.data.get("package"), 
							boundHolder.data.get("title"),
							boundHolder.data.get("intro"), 
							boundHolder.data.get("icon"),
							boundHolder.data.get("rate"), 
							activity.getApplicationContext());
					if(btnflag==9){
						go();
					}else if(boundHolder.data.get("indown") != null && boundHolder.data.get("indown").equals("1")){
						Intent intent = new Intent(activity,GameDetailAcivity.class);
						Bundle bundle = new Bundle();
						HashMap<String,String> map = boundHolder.data;
						Iterator<String> it = map.keySet().iterator();
						while (it.hasNext()) {
							String key = it.next();
							bundle.putString(key, map.get(key));
						}
						intent.putExtras(bundle);
						activity.startActivity(intent);
						return;
					}else if(btnflag==1){
						setup();
					}else{
						// The map is captured so that progress messages arriving after the row has
						// been recycled for another game can be told apart and ignored.
						final HashMap<String,String> data = boundHolder.data;
						// Created on the thread handling the click, so progress messages from the
						// download thread update the row on that thread, with msg.what carrying
						// the percentage.
						Handler handler = new Handler(){  
				            public void handleMessage(Message msg){  
				            	if(boundHolder.data!=data) return; // 该行已复用给别的游戏
				                boundHolder.progressBar.setProgress(msg.what);  
				                // At 100 the row switches to the install state and the installer
				                // starts at once, without a second tap.
				                if(msg.what==100){
				                	boundHolder.btn.setTag(1);
									boundHolder.btn.setText("安装");
									boundHolder.btn.setClickable(true);
				                	setup();
				                }
				            }  
						};
						
						File file = new File(dowloadDir);
						if (!file.exists()) {
							file.mkdirs();//存储路径
						}
						boundHolder.progressBar.setVisibility(View.VISIBLE);
						// The button is disabled while downloading so repeated taps cannot start
						// parallel downloads to the same file.
						boundHolder.btn.setClickable(false);
						boundHolder.btn.setText("下载中...");
						DownloadTask dTask = new DownloadTask(boundHolder.data.get("downloadurl"),1,dowloadDir+boundHolder.data.get("filename"),handler);
						dTask.start();
						
					}
				}
				// The APK is installed only if its MD5 equals the record's apkmd5. On a mismatch,
				// or when no hash can be computed, the file is deleted and the row returns to the
				// download state, so the next tap fetches the file again.
				private void setup(){
					String dowloadDir = Environment.getExternalStorageDirectory()+"/soldavio_download/";
					File apkFile = new File(dowloadDir,boundHolder.data.get("filename"));
					String fapkmd5 = AppUtil.getFileMD5(apkFile);
					if (fapkmd5 == null || !fapkmd5.equals(boundHolder.data.get("apkmd5"))) {
						apkFile.delete();
						boundHolder.progressBar.setVisibility(View.GONE);
						boundHolder.btn.setTag(0);
						boundHolder.btn.setText("下载");
						boundHolder.btn.setClickable(true);
						return;
					}
					Intent intent = new Intent(Intent.ACTION_VIEW); 
					intent.setDataAndType(android.net.Uri.fromFile(apkFile),"application/vnd.android.package-archive"); 
					activity.startActivity(intent);
					
					if(boundHolder.btn.getText().equals("安装中...")){
						
					}
				}
				// Launches the installed package using the launch intent the package manager
				// returns for it.
				private void go(){
					PackageManager pm = activity.getPackageManager();
					Intent intent = pm.getLaunchIntentForPackage(boundHolder.data.get("package"));
					activity.startActivity(intent);
					return;
				}
			});
            	
			view.setTag(holder);
		}else{
			view = convertView;
            holder = (ViewHolder) view.getTag();
		}
		
		// From here on the recycled or new row is bound to this position, and the click listeners
		// see this map.
		holder.data  = listData.get(position);
		boolean setBtnTag = false;
		// The file path uses the same directory and filename that the download writes to, so a
		// finished download is found on the next bind.
		File dfile = new File(Environment.getExternalStorageDirectory()+"/soldavio_download/" + holder.data.get("filename"));
		if(AppUtil.isInPackage(activity.getApplicationContext(),holder.data.get("package"))){
			holder.btn.setTag(9);
			holder.btn.setText("开始游戏");
			setBtnTag = true;
		}else if(dfile.exists()){
			// For indown "1" any existing file counts as installable. For other rows the file must
			// match apkmd5 and be less than DateUtils.DAY_IN_MILLIS old. For example, a correct
			// file modified 25 hours ago falls back to the download state.
			if(holder.data.get("indown").equals("1")){
				holder.btn.setTag(1);
				holder.btn.setText("安装");
				setBtnTag = true;
			}else{
				String fakpmd5 = AppUtil.getFileMD5(dfile);
				if (fakpmd5!=null && fakpmd5.equals(holder.data.get("apkmd5")) &&  System.currentTimeMillis()-dfile.lastModified() < DateUtils.DAY_IN_MILLIS) {
					holder.btn.setTag(1);
					holder.btn.setText("安装");
					setBtnTag = true;
				}
			}
			
		}
		if(!setBtnTag){
			holder.btn.setTag(0);
			holder.btn.setText("下载");
		}
		// Re-enabled on every bind because a recycled row may still be disabled from a download it
		// showed earlier.
		holder.btn.setClickable(true);
		
		
		// A download URL takes precedence over an online URL. If neither is present, both buttons
		// stay hidden.
		holder.playbtn.setVisibility(View.GONE);
		holder.btn.setVisibility(View.GONE);
		if(holder.data.get("downloadurl") != null && !holder.data.get("downloadurl").equals("")){
			holder.btn.setVisibility(View.VISIBLE);
		}else if(holder.data.get("onlineurl") != null && !holder.data.get("onlineurl").equals("")){
			holder.playbtn.setVisibility(View.VISIBLE);
		}
		holder.progressBar.setVisibility(View.GONE);
		holder.progressBar.setProgress(0);
		holder.title.setText(holder.data.get("title"));
		holder.intro.setText(holder.data.get("intro"));
		// The rate must be a parseable number, or Float.valueOf throws while the row is being
		// drawn.
		holder.rateBar.setRating(Float.valueOf(holder.data.get("rate")));
		
		
		holder.icon.setTag(holder.data.get("image"));
		aq.id(holder.icon).image(holder.data.get("icon"));
		return view;
	}
	/**
	 * Returns the live list. The fragment clears it and appends to it directly before calling
	 * notifyDataSetChanged.
	 */
	public ArrayList<HashMap<String, String>> getListData() {
		return listData;
	}
	public void setListData(ArrayList<HashMap<String, String>> listData) {
		this.listData = listData;
	}
	
	/**
	 * The data field holds the map the row currently shows, and the click handlers compare against
	 * it.
	 */
	private static class ViewHolder {
		Button btn;
		Button playbtn;
		TextView title;
		TextView intro;
        ImageView icon;
        ProgressBar progressBar;
        RatingBar rateBar;
        HashMap<String, String> data;
    }
}
