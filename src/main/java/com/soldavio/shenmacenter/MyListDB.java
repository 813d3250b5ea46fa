/*
 * Keeps the user's game list as a JSON object keyed by package name. It is cached in the static
 * mjson and persisted to the private file "mylist". getJson loads it once per process, and when no
 * file exists it seeds entries from packages whose names start with "com.soldavio", excluding the
 * center itself. setJson adds or replaces an entry and rewrites the file, and getList flattens the
 * entries to maps, keeping only packages AppUtil.isInPackage accepts.
 */
package com.soldavio.shenmacenter;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyListDB {
	/**
	 * Null until the first getJson. After that every read and write goes through this one object,
	 * so setJson changes show up in getList without rereading the file.
	 */
	static JSONObject mjson=null;
	public static void writeJson(Context c,JSONObject json){
		AppUtil.writeFiles(c, "mylist", json.toString(), Context.MODE_PRIVATE);
	}
	
	public static void setJson(String id,String packageName,String title,String intro,String image,String rate,Context c){
		// Loads existing data first, so the new entry is merged into it instead of the file being
		// overwritten with a single entry.
		if(MyListDB.mjson==null) MyListDB.getJson(c);
		JSONObject ajson=new JSONObject();
		try {
			ajson.put("title", title);
			ajson.put("package", packageName);
			ajson.put("id", id);
			ajson.put("intro", intro);
			ajson.put("image", image);
			ajson.put("rate", rate);
			// Keyed by package name, so saving the same package again replaces its earlier entry.
			MyListDB.mjson.put(packageName, ajson);
			MyListDB.writeJson(c, MyListDB.mjson);
		} catch (JSONException e) {
		}
	}
	
	public static JSONObject getJson(Context c){
		JSONObject json;
		if(MyListDB.mjson!=null){
			json=MyListDB.mjson;
		}else{
			String content=AppUtil.readFiles(c, "mylist");
			json=new JSONObject();
			// Seeding happens only when the file is absent. An existing file that fails to parse
			// leaves an empty object and is not reseeded.
			if(content==null){
				List<PackageInfo> paklist=AppUtil.getAppPackageInfoList(c);
				for(int i=0;i<paklist.size();i++){
					PackageInfo pak=paklist.get(i);
					String packageName=pak.applicationInfo.packageName;
					// indexOf(...)==0 is a prefix test. "com.soldavio.game1" is kept, while
					// "com.soldavio.shenmacenter" and anything under it is skipped.
					if(packageName.indexOf("com.soldavio")==0 && packageName.indexOf("com.soldavio.shenmacenter")!=0){
						JSONObject ajson=new JSONObject();
						try {
							ajson.put("title", pak.applicationInfo.loadLabel(c.getPackageManager()));
							ajson.put("package", packageName);
							ajson.put("id", "");
							CharSequence intro=pak.applicationInfo.loadDescription(c.getPackageManager());
							ajson.put("intro", intro==null ? "" : intro);
							ajson.put("image", "");
							ajson.put("rate", "");
							json.put(packageName, ajson);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
		        }
				// The seeded object is written at once, so later processes read the file instead
				// of scanning packages again.
				writeJson(c, json);
			}else{
				try {
					json = new JSONObject(content);
				} catch (JSONException e) {
				}
			}
			MyListDB.mjson=json;
		}
		return json;
	}
	
	public static ArrayList<HashMap<String,String>> getList(Context c){
		JSONObject json=MyListDB.getJson(c);
		ArrayList<HashMap<String, String>> reList=new ArrayList<HashMap<String, String>>();
		Iterator<?> it=json.keys();
		while(it.hasNext()){
			String jsonkey=it.next().toString();
			HashMap<String, String> map=new HashMap<String, String>();
			try {
				JSONObject js=json.getJSONObject(jsonkey);
				map.put("id", js.getString("id"));
				map.put("title", js.getString("title"));
				map.put("intro", js.getString("intro"));
				map.put("image", js.getString("image"));
				map.put("package", js.getString("package"));
				map.put("rate", js.getString("rate"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Fields are read in the order id, title, intro, image, package, rate, and the first
			// missing one stops the rest. An entry therefore reaches this check with a package
			// only if id, title, intro and image were all present.
			if(map.get("package")!=null && map.get("title")!=null ){
				if(AppUtil.isInPackage(c, map.get("package"))) reList.add(map);
			}
		}
		return reList;
	}
}
