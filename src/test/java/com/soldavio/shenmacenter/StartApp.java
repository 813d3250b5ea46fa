package com.soldavio.shenmacenter;

import android.app.ActionBar;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under its host: starts the stand-in API server, launches MainActivity as the
 * launcher does and prints what its first screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final GridView grid = ((PullToRefreshGridView) main.findViewById(R.id.index_grid_list_view)).getRefreshableView();
		Host.waitFor("the hot games", () -> grid.getAdapter().getCount() > 0);
		ActionBar bar = main.getActionBar();
		for (int i = 0; i < bar.getTabCount(); i++) {
			System.out.println((bar.getSelectedNavigationIndex() == i ? "[x] " : "[ ] ") + bar.getTabAt(i).getText());
		}
		IndexGridListAdapter games = (IndexGridListAdapter) grid.getAdapter();
		for (HashMap<String, String> game : games.getListData()) {
			System.out.println("  " + game.get("title") + "  " + game.get("icon"));
		}
	}
}
