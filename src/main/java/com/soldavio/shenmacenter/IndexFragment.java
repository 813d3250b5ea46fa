/*
 * Shows a pull-to-refresh grid of games that is first filled from a cached JSON file and then
 * refreshed from a remote API. Tapping a cell opens GameDetailAcivity with every string field of
 * that item copied into the intent extras. getInitData reads the cache, getFixedList flattens a
 * response into one string map per game, and doGetData fetches, replaces the adapter's list and
 * rewrites the cache. The xGeting flag and the adapter's list are shared by the click handler, the
 * refresh listener and the network callback.
 */
package com.soldavio.shenmacenter;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexFragment extends Fragment{
	private AQuery aq;
	private PullToRefreshGridView indexListView;
	private IndexGridListAdapter indexListAdapter;
	private RelativeLayout indexLoadingView;
	/**
	 * The same name is used to read the cache, to write it after a successful fetch and to check
	 * its age with getFileLastModifed.
	 */
	private String cacheFileName="index_list";
	/**
	 * Set to true when a request starts and cleared only in the ajax callback; while it is true,
	 * doGetData does nothing, so requests never overlap.
	 */
	private boolean xGeting=false;
	public static IndexFragment newInstance() {
		IndexFragment fragment = new IndexFragment();
		return fragment;
	}
	@Override
	public void onResume() {
	    super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		aq = new AQuery(this.getActivity());
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		View rootView = inflater.inflate(R.layout.fragment_index, container, false);
		indexListView=(PullToRefreshGridView) rootView.findViewById(R.id.index_grid_list_view);
		indexLoadingView=(RelativeLayout)rootView.findViewById(R.id.index_grid_loading);
		indexListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent intent = new Intent(getActivity(),GameDetailAcivity.class);
				Bundle bunde=new Bundle();
				// Every key of the tapped item's map is copied into the bundle, so the detail
				// screen gets exactly what getFixedList built: id, title, img1 to img8,
				// downloadurl, filename and the rest.
				HashMap<String,String> map=indexListAdapter.getListData().get(position);
				Set<String> set=map.keySet();
				Iterator<String> it = set.iterator();
				while(it.hasNext()){
				    String key = it.next();
				    bunde.putString(key, map.get(key));
				}
				intent.putExtras(bunde);
				startActivity(intent);
			}
		});
		indexListView.setOnRefreshListener(new OnRefreshListener<GridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// The pull header shows the time of this refresh as an abbreviated date and time,
				// set before the fetch starts.
				String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
				// 显示最后更新的时间
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				doGetData();
			}
		});

		ArrayList<HashMap<String, String>> flist=getInitData();
		indexListAdapter=new IndexGridListAdapter(getActivity(),flist);
		indexListView.setAdapter(indexListAdapter);
		// An empty list, from a first run or an unparsable cache, starts a fetch while the empty
		// grid stays visible.
		if(flist==null || flist.size()==0 ){
			doGetData();
		}
		// On Wi-Fi with a cache older than one hour, the grid is hidden behind the loading view
		// until the callback swaps them back. If the empty-cache fetch above already started,
		// xGeting turns this doGetData call into a no-op, but the views still swap and are
		// restored by the first request's callback.
		if((AppUtil.isWifiConnected(getActivity().getApplicationContext())) && (System.currentTimeMillis()-AppUtil.getFileLastModifed(getActivity(), cacheFileName))>DateUtils.HOUR_IN_MILLIS ){
			indexListView.setVisibility(View.GONE);
			indexLoadingView.setVisibility(View.VISIBLE);
			doGetData();
		}
		return rootView;
	}
	
	/**
	 * Expects an object such as {"list":[...],"upload_http":"..."}. If "list" is missing, jslist
	 * stays empty and an empty list is returned. If only "upload_http" is missing, the prefix
	 * stays "". A null json also gives an empty list.
	 */
	private ArrayList<HashMap<String, String>> getFixedList(JSONObject json){
		ArrayList<HashMap<String,String>> reList=new ArrayList<HashMap<String, String>>();
		if(json!=null){
			JSONArray jslist=new JSONArray();
			String uploadHttp="";
			try {
				jslist=json.getJSONArray("list");
				uploadHttp=json.getString("upload_http");
			} catch (JSONException e1) {
			}
			for (int i = 0; i < jslist.length(); i++) {
				// If any required key is missing, getString throws and the catch skips reList.add,
				// so the whole item is dropped rather than added half-filled.
				try{
					JSONObject js=jslist.getJSONObject(i);
					HashMap<String,String> map=new HashMap<String, String>();
					map.put("id", js.getString("id"));
					map.put("title", js.getString("title"));
					map.put("intro", js.getString("intro"));
					map.put("content", js.getString("content"));
					map.put("description", js.getString("description"));
					map.put("package", js.getString("package"));
					// image and icon always get the prefix, without the absolute-URL check used
					// below for imgN and apk.
					map.put("image", uploadHttp+js.getString("image"));
					map.put("icon", uploadHttp+js.getString("icon"));
					// Always produces keys img1 to img8. When img5 to img8 are empty or missing,
					// they reuse img1 to img4 through (j-1)%4+1. For example, j=6 gives 5%4+1=2,
					// so img6 falls back to img2, and j=8 falls back to img4.
					for(int j=1;j<=8;j++){ //解决接口无返回 imgx的问题
						String tmpKey="img"+Integer.toString(j);
						String tmpvalue="";
						if(js.has(tmpKey)==true && js.getString(tmpKey)!=null && !js.getString(tmpKey).equals("") ){
							tmpvalue=js.getString(tmpKey);
						}else{
							if(j>4){ //>4
								String atmpkey=  "img"+Integer.toString((j-1)%4+1);
								if(js.has(atmpkey)==true && js.getString(atmpkey)!=null && !js.getString(atmpkey).equals("") ){
									tmpvalue= js.getString(atmpkey);
								}
							}
						}  
						if(tmpvalue!=null && !tmpvalue.equals("") && tmpvalue.indexOf("http://")!=0 && tmpvalue.indexOf("https://")!=0){
							tmpvalue=uploadHttp+tmpvalue;
						}
						map.put(tmpKey, tmpvalue);
					}
					map.put("onlineurl", js.getString("onlineurl")); //在线玩使用
					map.put("hot", js.getString("hot"));
					map.put("rate", js.getString("rate")); //星级
					map.put("apkmd5", js.getString("apkmd5"));
					map.put("fsize", js.getString("fsize"));
					map.put("horizontal", js.getString("horizontal"));
					map.put("indown", js.getString("indown"));
					// Stays "" when apk is empty. Otherwise the same relative-or-absolute rule as
					// the images decides whether uploadHttp is prepended.
					map.put("downloadurl", "");
					if( js.getString("apk")!=null && !js.getString("apk").equals("")){
						if( js.getString("apk").indexOf("http://")!=0 && js.getString("apk").indexOf("https://")!=0 ){
							map.put("downloadurl", uploadHttp+js.getString("apk") );
						}else{
							map.put("downloadurl", js.getString("apk") );
						}
					}
					// The local file name comes from the id, so id "42" gives "shenam42.apk".
					map.put("filename", "shenam"+map.get("id")+".apk");
					reList.add(map);
				}catch(JSONException e){
				}
			}
		}
		return reList;
	}
	
	/**
	 * A missing file becomes "", which fails to parse, leaving an empty JSONObject. With no "list"
	 * key, getFixedList then returns an empty list.
	 */
	private ArrayList<HashMap<String, String>> getInitData(){
		String content=AppUtil.readFiles(getActivity(), cacheFileName);
		if(content == null) content="";
		JSONObject json=new JSONObject();
		try {
			json=new JSONObject(content);
		} catch (JSONException e) {
		}
		return getFixedList(json);
	}
	
	private void doGetData(){
		if(xGeting==false){
			xGeting=true;
			String url = "http://m.gamecenter.example/api/game?hot=1&ps=30";
			aq.ajax(url,JSONObject.class,new AjaxCallback<JSONObject>(){
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					// A failed request delivers a null json, which gives an empty list that is
					// ignored below, so the cached items stay on screen.
					ArrayList<HashMap<String,String>> relistd=getFixedList(json);
					if(json!=null){ // 请求失败时保留缓存的列表
						indexListAdapter.getListData().clear();
						indexListAdapter.setListData(relistd);
					}
					// Runs on both success and failure, so the pull indicator always stops and the
					// flag is always cleared.
					indexListAdapter.notifyDataSetChanged();
					indexListView.onRefreshComplete();
					xGeting=false;
					// Only a non-null response overwrites the cache, which also resets the file
					// age used by the one-hour check in onCreateView.
					if(json!=null) AppUtil.writeFiles(getActivity(), cacheFileName,json.toString() , Context.MODE_PRIVATE);
					// Undoes the view swap from onCreateView whether or not the fetch succeeded.
					if(indexLoadingView.getVisibility()==View.VISIBLE ) indexLoadingView.setVisibility(View.GONE);
					if(indexListView.getVisibility()==View.GONE ) indexListView.setVisibility(View.VISIBLE);
				}
			});	
		}
	}
}
