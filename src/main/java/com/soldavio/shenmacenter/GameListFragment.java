/*
 * Shows the paged game catalogue in a pull-to-refresh list and backs it with a GameListAdapter. At
 * startup it renders the cached first page and fetches from the network when the cache is empty,
 * or when on Wi-Fi with a cache older than an hour. doGetData fetches one page at a time, guarded
 * by xGeting. isDoUpdate selects whether a page replaces the list (pull to refresh) or is appended
 * to it (scrolling to the end). pageNum, pageMax and the footer view track whether more pages
 * remain. getFixedList turns each response into the string maps that the adapter and the detail
 * screen read.
 */
package com.soldavio.shenmacenter;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class GameListFragment extends Fragment {
	private GameListAdapter gameListAdapter;
	/**
	 * Name of the private file holding the raw JSON of the last first page, read by getInitData
	 * and written after page 1 loads.
	 */
	private String cacheFileName = "game_list";
	/**
	 * True while a request is in flight; doGetData and the scroll listener do nothing while it is
	 * set.
	 */
	private boolean xGeting = false;
	/**
	 * Mirrors whether the footer is attached, which also signals that more pages can be loaded.
	 */
	private boolean hasFooterMoreView = false;
	private RelativeLayout gameListLoadingView;
	private PullToRefreshListView gameListPullView;
	private RelativeLayout footerLayout;
	private AQuery aq;
	/**
	 * Ids already in the list, used to drop duplicates when pages overlap. It is cleared together
	 * with the list on refresh.
	 */
	private HashMap<String, String> listDataIndex = new HashMap<String, String>();
	/**
	 * Number of the last page requested; doGetData resets it to 1 on refresh and increments it for
	 * each further page.
	 */
	private Integer pageNum = 1;
	private Integer pageMax = 1;
	/**
	 * Chooses replace mode (restart at page 1 and clear the list) over append mode for the next
	 * fetch.
	 */
	private boolean isDoUpdate = true;
	
    public static GameListFragment newInstance() {
        GameListFragment fragment = new GameListFragment();
        return fragment;
    }

    public GameListAdapter getGameListAdapter(){
    	return this.gameListAdapter;
    }
    
    public void onResume() {
        super.onResume();
        // Rebinds rows so the buttons pick up packages installed or files changed while the
        // fragment was away.
        gameListAdapter.notifyDataSetChanged();
    }
    
    public void onPause() {
        super.onPause();
        
    }
    
    
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	aq = new AQuery(this.getActivity());
    	this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        View rootView = inflater.inflate(R.layout.fragment_gamelist, container, false);
        gameListLoadingView = (RelativeLayout)rootView.findViewById(R.id.game_list_loading);
        gameListPullView = (PullToRefreshListView)rootView.findViewById(R.id.game_list_pull_view);
        
        gameListPullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity().getApplicationContext(),System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
				 refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				 // isDoUpdate is set only when no fetch is running, so an append already in
				 // progress keeps its mode.
				 if(!xGeting) isDoUpdate = true;
				 doGetData();
			}
        });
        gameListPullView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
			@Override
			public void onLastItemVisible() {
				if(!xGeting){
					// With no footer, the last page has been reached, so the user gets a toast
					// instead of another request.
					if(!hasFooterMoreView){
						Toast.makeText(getActivity().getApplicationContext(), "已经到底啦!", Toast.LENGTH_SHORT).show();
					}else{
						isDoUpdate = false;
						doGetData();
					}
				}
			}
        });
        
        ListView actualListView = gameListPullView.getRefreshableView();
        registerForContextMenu(actualListView);
        
        actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	public void onItemClick(AdapterView<?> parent, View view,
					int position, long id){
				Intent intent = new Intent(getActivity(),GameDetailAcivity.class);
				Bundle bundle = new Bundle();
				// The pull-to-refresh list counts one header row before the adapter's first item,
				// hence the offset of one.
				HashMap<String,String> map = gameListAdapter.getListData().get(position-1);
				Iterator<String> it = map.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					bundle.putString(key, map.get(key));
				}
				intent.putExtras(bundle);
				startActivity(intent);
			}
        	
        });
        
        // Inflated with the list as parent only for layout parameters. addFooterMoreView attaches
        // it as a non-selectable footer.
        footerLayout = (RelativeLayout)inflater.inflate(R.layout.fragment_gamelist_footer, actualListView, false);
        addFooterMoreView();
        
        ArrayList<HashMap<String, String>> flist  = getInitData();
        gameListAdapter = new GameListAdapter(getActivity(),flist);
        gameListPullView.setAdapter(gameListAdapter);
        
        // A cache that cannot be read or parsed yields an empty list, which triggers a fetch.
        if(flist==null || flist.size()==0)
        	doGetData();
        
        // A fresh fetch on Wi-Fi hides the list behind the loading view until page 1 arrives. If
        // the fetch above is still running, xGeting makes this call a no-op.
        if(AppUtil.isWifiConnected(this.getActivity().getApplicationContext()) && System.currentTimeMillis()-AppUtil.getFileLastModifed(this.getActivity(),cacheFileName) > DateUtils.HOUR_IN_MILLIS){
        	gameListPullView.setVisibility(View.GONE);
        	gameListLoadingView.setVisibility(View.VISIBLE);
        	doGetData();
        }
        return rootView;
        
    }
    
    private void removeFooterMoreView(){
    	if(hasFooterMoreView==true){
    		gameListPullView.getRefreshableView().removeFooterView(footerLayout);
    		hasFooterMoreView = false;
    	}
    }
    
    private void addFooterMoreView(){
    	if(hasFooterMoreView==false){
    		gameListPullView.getRefreshableView().addFooterView(footerLayout, null, false);
    		hasFooterMoreView = true;
    	}
    }
    
    
	/**
	 * Missing "list" leaves the array empty. Any item lacking one of the required keys throws and
	 * is skipped alone, without failing the other items.
	 */
	private ArrayList<HashMap<String, String>> getFixedList(JSONObject json){
		
		ArrayList<HashMap<String, String>> reList = new ArrayList<HashMap<String, String>>();
		
		if (json!=null){
			JSONArray jslist = new JSONArray();
			String uploadHttp = "";
			try {
				jslist = json.getJSONArray("list");
				uploadHttp = json.getString("upload_http");
			} catch (JSONException e) {
			}
			for(int i=0;i<jslist.length();i++){
				try{
					JSONObject js = jslist.getJSONObject(i);
					HashMap<String,String> map = new HashMap<String,String>();
					map.put("id",js.getString("id"));
					map.put("title",js.getString("title"));
					map.put("intro",js.getString("intro"));
					map.put("content",js.getString("content"));
					map.put("description",js.getString("description"));
					map.put("package",js.getString("package"));
					map.put("image",uploadHttp+js.getString("image"));
					map.put("icon",uploadHttp+js.getString("icon"));
					// Keys img1 to img4 are stored only when present. For example, an empty img6
					// takes img((6-1)%4+1) = img2, and an empty img5 takes img1, or "" when that
					// is also empty.
					for(int j=1;j<=8;j++){
						String tmpKey = "img"+Integer.toString(j);
						String tmpvalue = "";
						if(!js.has(tmpKey) || js.getString(tmpKey)==null || js.getString(tmpKey).equals("")){
							if(j>4){
								// images 5-8 fall back to images 1-4
								String atmpkey = "img"+Integer.toString((j-1)%4+1);
								if(js.has(atmpkey) && js.getString(atmpkey)!=null && !js.getString(atmpkey).equals(""))
									tmpvalue = uploadHttp+js.getString(atmpkey);
							}else{
								continue;
							}
						}else{
							tmpvalue = uploadHttp+js.getString(tmpKey);
						}
						map.put(tmpKey, tmpvalue);
					}
					map.put("hot",js.getString("hot"));
					map.put("rate",js.getString("rate"));
					map.put("apkmd5",js.getString("apkmd5"));
					map.put("fsize",js.getString("fsize"));
					map.put("horizontal",js.getString("horizontal"));
					map.put("indown",js.getString("indown"));
					map.put("onlineurl",js.getString("onlineurl"));
					map.put("downloadurl","");
					if(js.getString("apk") != null && !js.getString("apk").equals("")){
						if(js.getString("apk").indexOf("http://")!=0 && js.getString("apk").indexOf("https://")!=0)
							map.put("downloadurl",uploadHttp+js.getString("apk"));
						else
							map.put("downloadurl",js.getString("apk"));
					}
					// The local filename is derived from the id, so id 42 maps to shenam42.apk,
					// the name the adapter downloads to and checks.
					map.put("filename","shenam"+map.get("id")+".apk");
					reList.add(map);
				}catch(JSONException e){
					continue;
				}
			}
		}
		return reList;
	}
	
	
	/**
	 * A missing file reads as "", which fails to parse and leaves an empty JSONObject, so
	 * getFixedList returns an empty list.
	 */
	private ArrayList<HashMap<String, String>> getInitData() {
		String content = AppUtil.readFiles(getActivity(), cacheFileName);
		if(content==null)
			content = "";
		
		JSONObject json = new JSONObject();
		try{
			json = new JSONObject(content);
		}catch(JSONException e){
		}
		return getFixedList(json);
	}

	
	private void doGetData(){
		if(!xGeting){
			xGeting = true;
			// In replace mode the page becomes 1. Otherwise it advances, for example from 2 to 3.
			if(isDoUpdate)
				pageNum = 0;
			pageNum = pageNum + 1;
			Log.v("shenma",pageNum.toString());
			String url = "http://m.gamecenter.example/api/game?ps=50&p="+pageNum.toString();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			
			aq.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
				// AQuery delivers this callback on the main thread, so it can update the views and
				// adapter directly.
				public void callback(String url, JSONObject json, AjaxStatus status) {
			    	ArrayList<HashMap<String, String>> relistd = getFixedList(json);
			    	
			    	try{
			    		// A response without page_sum sets pageMax to 1, which removes the footer
			    		// and ends paging.
			    		pageMax = json != null ? json.getInt("page_sum") : pageMax;
			    	}catch(JSONException e){
			    		pageMax = 1;
			    	}
			    	// After a failed request the page counter steps back, so the next load-more
			    	// retries the same page.
			    	if(json==null) pageNum = pageNum - 1; // 这一页没取到，下次再取
			    	if(pageNum>=pageMax){
			    		removeFooterMoreView();
			    	}
			    	xGeting = false;
			    	// An empty page only ends the refresh animation and reveals the list; the
			    	// current list contents are left unchanged.
			    	if(relistd.size()<1){
			    		gameListPullView.onRefreshComplete();
			    		gameListLoadingView.setVisibility(View.GONE);
			    		gameListPullView.setVisibility(View.VISIBLE);
			    		return;
			    	}
			    	
			    	ArrayList<HashMap<String, String>> listd = gameListAdapter.getListData();
			    	
					if(isDoUpdate){
	    				// The footer is re-attached in replace mode when more pages remain,
	    				// because an earlier last-page load may have removed it.
	    				if(pageNum<pageMax) addFooterMoreView();
	    				listd.clear();
	    				listDataIndex.clear();
			    	}
			    	
					for(HashMap<String, String> iitem : relistd){
						if(listDataIndex.get(iitem.get("id"))==null){
							listDataIndex.put(iitem.get("id"), iitem.get("id"));
							listd.add(iitem);
						}
					}
					
					gameListAdapter.setListData(listd);
					gameListAdapter.notifyDataSetChanged();
					gameListPullView.onRefreshComplete();
					// Only page 1 is cached, matching what getInitData renders at the next start.
					if(pageNum==1){
						AppUtil.writeFiles(getActivity(), cacheFileName, json.toString(), Context.MODE_PRIVATE);
						if(gameListLoadingView.getVisibility()==View.VISIBLE)
							gameListLoadingView.setVisibility(View.GONE);
						if(gameListPullView.getVisibility()==View.GONE)
							gameListPullView.setVisibility(View.VISIBLE);
					}
					AppUtil.getAppPackageInfoList(getActivity(),true);
			    }
			});
			
		}
	}
}
