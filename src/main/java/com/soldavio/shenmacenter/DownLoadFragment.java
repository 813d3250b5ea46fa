/*
 * Fragment that lists the entries stored by MyListDB and switches between the list and an
 * empty-state panel. onCreateView binds the views and builds the adapter from the stored entries.
 * onResume reloads them each time the fragment returns to the foreground, so rows added in the
 * meantime appear.
 */
package com.soldavio.shenmacenter;

import android.app.Fragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

public class DownLoadFragment extends Fragment{
	private ListView downLoadListView; // 下载列表
	private LinearLayout downLoadListNoDownLoadView;
	private DownLoadListAdapter downLoadListAdapter; // 列表适配器
	
	public static DownLoadFragment newInstance() {
		DownLoadFragment fragment = new DownLoadFragment();
		return fragment;
	}

	public DownLoadFragment() {
	}

	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		// Runs after onCreateView, so the views and adapter already exist. The fresh list replaces
		// the adapter's list only when it is non-empty, and notifyDataSetChanged then redraws the
		// rows.
		ArrayList<HashMap<String, String>> flist = getInitData();
		if (flist.size() < 1) {
			downLoadListNoDownLoadView.setVisibility(View.VISIBLE);
			downLoadListView.setVisibility(View.GONE);
		} else {
			downLoadListAdapter.setListData(flist);
			downLoadListNoDownLoadView.setVisibility(View.GONE);
			downLoadListView.setVisibility(View.VISIBLE);
			downLoadListAdapter.notifyDataSetChanged();
		}
	}

	public DownLoadListAdapter getDownLoadListAdapter() {
		return downLoadListAdapter;
	}

	/*
	 * 显示的窗口
	 */

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Locks the whole hosting activity to portrait, not just this fragment.
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 固定竖屏显示
		View rootView = inflater.inflate(R.layout.fragment_download_list,
				container, false);
		super.onCreate(savedInstanceState);
		downLoadListView = (ListView) rootView
				.findViewById(R.id.download_listview);
		downLoadListNoDownLoadView = (LinearLayout) rootView
				.findViewById(R.id.download_list_no_download_view);
		ArrayList<HashMap<String, String>> flist = getInitData();
		// The adapter keeps this same list object, so setListData later swaps the reference rather
		// than copying rows.
		downLoadListAdapter = new DownLoadListAdapter(getActivity(), flist);
		downLoadListView.setAdapter(downLoadListAdapter);
		if (flist.size() < 1) {
			downLoadListNoDownLoadView.setVisibility(View.VISIBLE);
			downLoadListView.setVisibility(View.GONE);
		} else {
			downLoadListNoDownLoadView.setVisibility(View.GONE);
			downLoadListView.setVisibility(View.VISIBLE);
		}

		return rootView;
	}

	/**
	 * 获取列表数据
	 */
	private ArrayList<HashMap<String, String>> getInitData() {
		return MyListDB.getList(getActivity());
	}
}
