/*
 * Sets up navigation. onCreate creates one fragment per tab and hands each to a TabListener, which
 * attaches the fragment on its first selection and afterwards only hides and shows it. The options
 * menu starts the login or register screen.
 */
package com.soldavio.shenmacenter;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The launcher: hot games, the game list and my games as three action bar tabs; the options menu
 * opens login and register.
 */
public class MainActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar bar = getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// The first tab added becomes the selected one, so IndexFragment is attached during
		// onCreate.
		bar.addTab(bar.newTab().setText(R.string.tab_index).setTabListener(new TabListener(IndexFragment.newInstance())));
		bar.addTab(bar.newTab().setText(R.string.tab_gamelist).setTabListener(new TabListener(GameListFragment.newInstance())));
		bar.addTab(bar.newTab().setText(R.string.tab_mygames).setTabListener(new TabListener(DownLoadFragment.newInstance())));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; any other id goes to super.
		if (item.getItemId() == R.id.menu_login) {
			startActivity(new Intent(this, LoginActivity.class));
			return true;
		} else if (item.getItemId() == R.id.menu_reg) {
			startActivity(new Intent(this, RegActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/* 每个标签页的fragment只创建一次，切换时隐藏或显示 */
	private class TabListener implements ActionBar.TabListener {
		private Fragment fragment;

		public TabListener(Fragment fragment) {
			this.fragment = fragment;
		}

		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// The same instance is selected again and again, and adding it a second time would
			// throw, so later selections only show it.
			if (fragment.isAdded()) {
				ft.show(fragment);
			} else {
				// No content view is set, so the fragments fill the activity's content frame.
				ft.add(android.R.id.content, fragment);
			}
		}

		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			ft.hide(fragment);
		}

		/**
		 * Reselecting the tab already shown does nothing.
		 */
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}
}
