/*
 * Drives the browsing screens against the local ApiServer: the hot games grid and its cache file,
 * paging and refreshing the game list, opening a game's detail, and how both lists behave when the
 * server stops answering. Each test starts from Host.start and a new MainActivity, so the server
 * is running and the statics that Host.start resets are cleared before the tabs load. Positions in
 * the game list count one header view, so position n is the game with id n.
 */
package com.soldavio.shenmacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Host.start();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void hotGridShowsHotGamesCachesThemAndOpensTheTappedGame() throws Exception {
		PullToRefreshGridView pull = (PullToRefreshGridView) main.findViewById(R.id.index_grid_list_view);
		final GridView grid = pull.getRefreshableView();
		// The grid fills once the hot games answer is handled on the main looper, so the count is
		// polled instead of read right after setup.
		Host.waitFor("the hot games", () -> grid.getAdapter().getCount() > 0);
		IndexGridListAdapter adapter = (IndexGridListAdapter) grid.getAdapter();
		// All 19 games in the answer are marked hot.
		assertEquals(19, adapter.getCount());
		for (HashMap<String, String> game : adapter.getListData()) assertEquals("1", game.get("hot"));
		// A new cell is bound for position 1 rather than taken from the grid, so that item's
		// binding is checked directly.
		View cell = adapter.getView(1, null, grid);
		assertEquals("三国英雄", ((TextView) cell.findViewById(R.id.item_index_grid_title)).getText().toString());
		final ImageView icon = (ImageView) cell.findViewById(R.id.item_index_grid_icon);
		// AQuery loads the icon asynchronously, so the test waits for a drawable.
		Host.waitFor("the icon", () -> icon.getDrawable() != null);

		File cache = new File(main.getFilesDir(), "index_list");
		assertTrue(cache.exists());
		// The count is asserted right after setup with no waitFor, so the second activity must
		// already have the 19 games when it starts, as the cache file allows.
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView nextGrid = ((PullToRefreshGridView) next.findViewById(R.id.index_grid_list_view)).getRefreshableView();
		assertEquals(19, nextGrid.getAdapter().getCount());

		cache.delete();
		// Deleting the cache first makes its return proof that the pull-down refresh got a new
		// answer and saved it.
		Host.pullDown(pull);
		Host.waitFor("the refresh", cache::exists);

		// Grid position 1 is the cell bound above, so the detail is started with that game's id
		// "4" and title.
		grid.performItemClick(cell, 1, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(GameDetailAcivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("4", intent.getStringExtra("id"));
		assertEquals("三国英雄", intent.getStringExtra("title"));
	}

	@Test
	public void gameListPagesToTheEndAndRefreshesPageOne() throws Exception {
		final PullToRefreshListView pull = Host.gameListTab(main);
		final ListView list = pull.getRefreshableView();
		final GameListAdapter adapter = Host.games(list);
		// Page one holds 50 games and is saved to the game_list file.
		assertEquals(50, adapter.getCount());
		assertTrue(new File(main.getFilesDir(), "game_list").exists());
		// The footer count is kept to check that the "more" footer goes at the end and comes back
		// on refresh.
		int footers = list.getFooterViewsCount();

		View row = adapter.getView(0, null, list);
		assertEquals("神庙探险", ((TextView) row.findViewById(R.id.item_gamelist_title)).getText().toString());
		assertEquals("益智类小游戏", ((TextView) row.findViewById(R.id.item_gamelist_intro)).getText().toString());
		assertEquals(3f, ((RatingBar) row.findViewById(R.id.item_gamelist_rate_bar)).getRating(), 0.01);
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_gamelist_downbtn).getVisibility());
		assertEquals("下载", ((Button) row.findViewById(R.id.item_gamelist_downbtn)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.item_gamelist_playbtn).getVisibility());

		// Page two adds 5 games, 55 in all, and is the last page, so its footer goes and another
		// scroll to the end only shows the end-of-list toast.
		scrollToEnd(pull, list);
		Host.waitFor("page 2", () -> adapter.getCount() == 55);
		assertEquals(footers - 1, list.getFooterViewsCount());
		scrollToEnd(pull, list);
		assertEquals("已经到底啦!", ShadowToast.getTextOfLatestToast());

		// Refreshing reloads page one alone, 50 games, and the footer count returns to its
		// starting value.
		Host.pullDown(pull);
		Host.waitFor("page 1 again", () -> adapter.getCount() == 50);
		assertEquals(footers, list.getFooterViewsCount());
		// a tap on the "more" row, added again as the last, opens nothing
		tap(list, list.getCount() - 1);
		assertNull(shadowOf(main).getNextStartedActivity());

		// Position 1 is the first game because position 0 is the header, so the id is "1".
		list.performItemClick(row, 1, 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(GameDetailAcivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("1", intent.getStringExtra("id"));
	}

	@Test
	public void detailOpenedWithOnlyAnIdLoadsTheGameAndWithoutAnAnswerGoesHome() throws Exception {
		// Only the id extra is given, so the title appears only after game 4's detail answer is
		// loaded.
		Intent byId = new Intent(main, GameDetailAcivity.class).putExtra("id", "4");
		final GameDetailAcivity detail = Robolectric.buildActivity(GameDetailAcivity.class, byId).setup().get();
		final TextView title = (TextView) detail.findViewById(R.id.game_detail_title);
		Host.waitFor("the detail", () -> title.getText().toString().equals("三国英雄"));
		// Game 4 is a download game: its download button shows and the online play button is
		// hidden.
		assertEquals("下载游戏", ((Button) detail.findViewById(R.id.game_detail_sbt)).getText().toString());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.game_detail_sbt).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.game_detail_obt).getVisibility());

		Intent unknown = new Intent(main, GameDetailAcivity.class).putExtra("id", "999");
		GameDetailAcivity missing = Robolectric.buildActivity(GameDetailAcivity.class, unknown).setup().get();
		// Id 999 matches no game, and the detail screen starts MainActivity instead.
		assertEquals(MainActivity.class.getName(), Host.nextStarted(missing).getComponent().getClassName());
	}

	@Test
	public void withoutAnAnswerTheListsKeepWhatTheyShowAndStopLoading() throws Exception {
		PullToRefreshGridView index = (PullToRefreshGridView) main.findViewById(R.id.index_grid_list_view);
		final GridView grid = index.getRefreshableView();
		Host.waitFor("the hot games", () -> grid.getAdapter().getCount() > 0);
		// With the server stopped every request fails; the finally block starts it again for later
		// tests.
		ApiServer.stop();
		try {
			refreshWithoutAnswer(index);
			// The failed refresh leaves the 19 games already shown.
			assertEquals(19, grid.getAdapter().getCount());

			main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
			// Even without a first page the game list hides its loading view and shows the pull
			// view.
			Host.waitFor("the game list", () -> main.findViewById(R.id.game_list_loading) != null
					&& main.findViewById(R.id.game_list_loading).getVisibility() == View.GONE);
			PullToRefreshListView list = (PullToRefreshListView) main.findViewById(R.id.game_list_pull_view);
			assertEquals(View.VISIBLE, list.getVisibility());
			refreshWithoutAnswer(list);
		} finally {
			ApiServer.start();
		}
	}

	private static void refreshWithoutAnswer(PullToRefreshBase<?> pull) throws Exception {
		Host.pullDown(pull);
		// The gesture alone puts the view into refreshing, and the wait checks that a failed
		// request ends it.
		assertTrue(pull.isRefreshing());
		Host.waitFor("the end of the refresh", () -> !pull.isRefreshing());
	}

	/** Scrolls to the last game, touches the row at the position and lifts the finger. */
	private static void tap(ListView list, int position) throws Exception {
		// Selecting the last game brings the row after it, the "more" footer, onto the screen;
		// with one header and 50 games this selects position 50.
		list.setSelection(list.getHeaderViewsCount() + Host.games(list).getCount() - 1);
		// The always-true condition only idles the looper once so the list lays out at the new
		// position.
		Host.waitFor("the scroll", () -> true);
		// Child views are indexed from the first visible position, not from the adapter's start.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// ListView delivers the click through callbacks it posts after the touch, so the looper's
		// clock is moved a second forward to run them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Scrolls the list to its last row and lets it settle, as a fling to the end does. */
	private static void scrollToEnd(PullToRefreshListView pull, ListView list) throws Exception {
		list.setSelection(list.getCount() - 1);
		Host.waitFor("the scroll", () -> true);
		// The scroll callbacks are called directly with the last row visible and then idle, which
		// the pull view takes as the last item being reached.
		pull.onScroll(list, list.getCount() - 1, 1, list.getCount());
		pull.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void detailShowsTheGameAndTheUpArrowCloses() throws Exception {
		final ListView list = Host.gameListTab(main).getRefreshableView();
		// Tapping position 4 opens game 4, with the header counted.
		GameDetailAcivity detail = Host.openDetail(main, list, 4);
		assertEquals("三国英雄", ((TextView) detail.findViewById(R.id.game_detail_title)).getText().toString());
		assertEquals("三国英雄，一款棋牌游戏。", ((TextView) detail.findViewById(R.id.game_detail_intro)).getText().toString());
		assertEquals("《三国英雄》玩法简单，上手容易，适合碎片时间游玩。", ((TextView) detail.findViewById(R.id.game_detail_content)).getText().toString());
		assertEquals(1.5f, ((RatingBar) detail.findViewById(R.id.game_detail_rate_bar)).getRating(), 0.01);
		assertEquals("43.0KB", ((TextView) detail.findViewById(R.id.game_detail_fsize)).getText().toString());
		// The intent carries the screenshots as img extras, and for this game img1 and img5 hold
		// the same value.
		assertEquals(detail.getIntent().getStringExtra("img1"), detail.getIntent().getStringExtra("img5"));
		final int[] views = {R.id.game_detail_icon, R.id.game_detail_image_b1, R.id.game_detail_image_b8};
		// Each image loads asynchronously, so each one is waited for in turn.
		for (final int id : views) Host.waitFor("an image", () -> ((ImageView) detail.findViewById(id)).getDrawable() != null);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.game_detail_sbt).getVisibility());
		assertEquals("下载游戏", ((Button) detail.findViewById(R.id.game_detail_sbt)).getText().toString());
		assertEquals(View.GONE, detail.findViewById(R.id.game_detail_obt).getVisibility());
		// The up arrow is the android.R.id.home menu item, and selecting it finishes the detail.
		shadowOf(detail).clickMenuItem(android.R.id.home);
		assertTrue(detail.isFinishing());

		// Game 3 is an online game: its download button hides and the online play button shows.
		GameDetailAcivity online = Host.openDetail(main, list, 3);
		assertEquals(View.GONE, online.findViewById(R.id.game_detail_sbt).getVisibility());
		assertEquals(View.VISIBLE, online.findViewById(R.id.game_detail_obt).getVisibility());
	}

}
