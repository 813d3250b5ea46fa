/*
 * Binds string maps to grid cells. getView inflates item_index_grid, or reuses a recycled cell
 * through the ViewHolder kept in its tag, then sets the "title" text and has AQuery load the
 * "icon" URL into the image view. The grid reads its size and cells from listData, which callers
 * may read or replace.
 */
package com.soldavio.shenmacenter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The hot games grid: each cell shows the game's icon and title.
 */
public class IndexGridListAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<HashMap<String, String>> listData;
	private static LayoutInflater inflater = null;
	private AQuery aq;

	public IndexGridListAdapter(Activity a, ArrayList<HashMap<String, String>> data) {
		activity = a;
		aq = new AQuery(a);
		// A null list becomes an empty one, so getCount returns 0 instead of throwing.
		listData = data == null ? new ArrayList<HashMap<String, String>>() : data;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return listData.size();
	}

	/**
	 * Returns the position rather than the map; callers reach the game data through getListData.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		if (convertView == null) {
			view = inflater.inflate(R.layout.item_index_grid, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.item_index_grid_icon);
			holder.title = (TextView) view.findViewById(R.id.item_index_grid_title);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		HashMap<String, String> data = listData.get(position);
		holder.title.setText(data.get("title"));
		// AQuery fetches the image asynchronously, so the icon may still be empty when getView
		// returns.
		aq.id(holder.icon).image(data.get("icon"));
		return view;
	}

	public ArrayList<HashMap<String, String>> getListData() {
		return listData;
	}

	/**
	 * Nothing is redrawn here; the grid shows the new list only after notifyDataSetChanged.
	 */
	public void setListData(ArrayList<HashMap<String, String>> listData) {
		this.listData = listData;
	}

	private static class ViewHolder {
		ImageView icon;
		TextView title;
	}
}
