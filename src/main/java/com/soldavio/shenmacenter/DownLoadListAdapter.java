/*
 * List adapter that shows each stored entry as a row with title, intro, the installed app's icon
 * and a launch button. Each entry is a map with package, title, intro and image keys. Rows are
 * recycled through a ViewHolder kept in the row's tag. The button finds the app to start from the
 * package name stored in its own tag at bind time.
 */
package com.soldavio.shenmacenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class DownLoadListAdapter extends BaseAdapter {

	/**
	 * Static, so all adapters share it and each constructor reassigns it.
	 */
	private static LayoutInflater inflater = null;
	private ArrayList<HashMap<String, String>> listData;
	private Activity activity;

	public DownLoadListAdapter(Activity a,
			ArrayList<HashMap<String, String>> d) {
		activity = a;
		// A null list becomes an empty one, so getCount never dereferences null.
		if (d == null) {
			listData = new ArrayList<HashMap<String, String>>();
		} else {
			listData = d;
		}
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static class ViewHolder {
		public TextView title;
		public TextView intro;
		public ImageView image;
		public Button btn;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		HashMap<String, String> gameItem = listData.get(position);
		View vi = convertView;
		ViewHolder holder;
		if (convertView == null) {

			vi = inflater.inflate(R.layout.item_download_list, null);
			holder = new ViewHolder();
			holder.title = (TextView) vi
					.findViewById(R.id.item_download_list_title);
			holder.intro = (TextView) vi
					.findViewById(R.id.item_download_list_intro);
			holder.image = (ImageView) vi
					.findViewById(R.id.item_download_list_image);
			holder.btn = (Button) vi.findViewById(R.id.item_download_list_runbtn);

			// The listener is attached once per inflated row and reads the package from the
			// button's tag on click. It therefore stays correct when the row is reused for another
			// position.
			holder.btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String packageName = (String) v.getTag();
					Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName); 
					// the package may have been uninstalled meanwhile
					if (intent != null) {
						activity.startActivity(intent);
					}
				}
			});

			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		// Every bound field is set again for each position, because a recycled row still holds the
		// previous item's values.
		holder.btn.setTag(gameItem.get("package"));
		holder.title.setText(gameItem.get("title"));
		holder.intro.setText(gameItem.get("intro"));

		holder.image.setTag(gameItem.get("image"));
		// When the package is not installed, the image is cleared, so that a recycled row does not
		// keep the previous item's icon.
		try {
			holder.image
					.setImageDrawable(activity.getPackageManager()
							.getApplicationIcon(gameItem.get("package")));
		} catch (PackageManager.NameNotFoundException e) {
			holder.image.setImageDrawable(null);
		}

		return vi;
	}

	public ArrayList<HashMap<String, String>> getListData() {
		return listData;
	}

	/**
	 * Replaces the reference without redrawing, so callers must call notifyDataSetChanged
	 * afterwards, as the fragment does.
	 */
	public void setListData(ArrayList<HashMap<String, String>> listData) {
		this.listData = listData;
	}
}
