/*
 * Checks the download paths. From a list row or the detail screen a game is fetched, checked by
 * MD5, handed to the installer as an APK view intent and later started by its package, while games
 * marked for it go through DownloadManager. The my games tab is checked as well, filled from
 * MyListDB records and installed packages. Host.install registers packages in Robolectric's
 * package manager, so a game counts as installed without a real install.
 */
package com.soldavio.shenmacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private static final String APK = "application/vnd.android.package-archive";
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Host.start();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
	}

	@Test
	public void listButtonDownloadsChecksInstallsAndStartsTheGame() throws Exception {
		ListView list = Host.gameListTab(main).getRefreshableView();
		GameListAdapter games = Host.games(list);
		// game 12's apkmd5 starts with a 0
		View row = games.getView(11, null, list);
		final Button btn = (Button) row.findViewById(R.id.item_gamelist_downbtn);
		// The click answers at once with the downloading label and writes the game's record to
		// MyListDB before the file arrives.
		btn.performClick();
		assertEquals("下载中...", btn.getText().toString());
		assertTrue(MyListDB.getJson(main).has("com.soldavio.game12"));
		// The install intent starts only after the download and the MD5 check finish, so the test
		// waits for it.
		Intent install = Host.nextStarted(main);
		File apk = new File(Environment.getExternalStorageDirectory(), "soldavio_download/shenam12.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(APK, install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
		// After success the row's progress bar is left at 100.
		assertEquals(100, ((ProgressBar) row.findViewById(R.id.item_gamelist_progress_bar)).getProgress());

		// A newly bound row for the same game finds the downloaded file and offers install, and
		// the click reopens the installer on the same path.
		Button again = (Button) games.getView(11, null, list).findViewById(R.id.item_gamelist_downbtn);
		assertEquals("安装", again.getText().toString());
		again.performClick();
		assertEquals(apk.getPath(), shadowOf(main).getNextStartedActivity().getData().getPath());

		// Once the package is installed the button becomes the start label, and the click launches
		// that package.
		Host.install(main, "com.soldavio.game12", "消灭星星");
		Button start = (Button) games.getView(11, null, list).findViewById(R.id.item_gamelist_downbtn);
		assertEquals("开始游戏", start.getText().toString());
		start.performClick();
		assertEquals("com.soldavio.game12", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());

		// game 5 is downloaded from its detail
		games.getView(4, null, list).findViewById(R.id.item_gamelist_downbtn).performClick();
		assertEquals(GameDetailAcivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Game 5's button opens its detail, so the list writes no shenam5.apk.
		assertFalse(new File(apk.getParent(), "shenam5.apk").exists());
	}

	@Test
	public void aRowThatTheListReusesDuringADownloadShowsOnlyItsNewGame() throws Exception {
		ListView list = Host.gameListTab(main).getRefreshableView();
		GameListAdapter games = Host.games(list);
		// game 2's good file is there; game 1 downloads while its row is bound to game 2
		games.getView(1, null, list).findViewById(R.id.item_gamelist_downbtn).performClick();
		// The install intent for game 2 is taken off the queue, so the null check below concerns
		// game 1 only.
		Host.nextStarted(main);
		View row = games.getView(0, null, list);
		// Game 1's download starts on this row, and then the row is rebound to game 2 while the
		// download runs.
		row.findViewById(R.id.item_gamelist_downbtn).performClick();
		games.getView(1, row, list);
		final File apk = new File(Environment.getExternalStorageDirectory(), "soldavio_download/shenam1.apk");
		final String md5 = games.getListData().get(0).get("apkmd5");
		// The wait ends when the file's hash matches game 1's apkmd5; the sleep and idle let any
		// last messages from the download reach the main thread.
		Host.waitFor("game 1's file", () -> md5.equals(AppUtil.getFileMD5(apk)));
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// With its row now showing game 2, game 1's download starts no installer and leaves game
		// 2's state on the row: progress 0 and a clickable install button.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(0, ((ProgressBar) row.findViewById(R.id.item_gamelist_progress_bar)).getProgress());
		Button btn = (Button) row.findViewById(R.id.item_gamelist_downbtn);
		assertEquals("安装", btn.getText().toString());
		assertTrue(btn.isClickable());
	}

	@Test
	public void aFileWithTheWrongMd5IsDeletedAndTheButtonOffersTheDownloadAgain() throws Exception {
		ListView list = Host.gameListTab(main).getRefreshableView();
		GameListAdapter games = Host.games(list);
		// The stored hash is changed before the row is bound, so game 2's downloaded file fails
		// the check.
		games.getListData().get(1).put("apkmd5", "5d41402abc4b2a76b9719d911017c592");
		final Button btn = (Button) games.getView(1, null, list).findViewById(R.id.item_gamelist_downbtn);
		btn.performClick();
		// After the failed check the button returns to the download label, the file is deleted and
		// no installer starts.
		Host.waitFor("the check", () -> btn.getText().toString().equals("下载"));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "soldavio_download/shenam2.apk").exists());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void detailDownloadsInstallsStartsAndHandsIndownGamesToDownloadManager() throws Exception {
		ListView list = Host.gameListTab(main).getRefreshableView();
		final GameDetailAcivity detail = Host.openDetail(main, list, 2);
		Button sbt = (Button) detail.findViewById(R.id.game_detail_sbt);
		sbt.performClick();
		assertEquals("下载中...", sbt.getText().toString());
		// Downloads from the detail screen go to gamecenter_download, not to the list's
		// soldavio_download folder.
		Intent install = Host.nextStarted(detail);
		assertEquals(APK, install.getType());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "gamecenter_download/shenam2.apk").getPath(), install.getData().getPath());
		assertEquals(100, ((ProgressBar) detail.findViewById(R.id.game_detail_progress_bar)).getProgress());

		GameDetailAcivity second = Host.openDetail(main, list, 2);
		final Button secondSbt = (Button) second.findViewById(R.id.game_detail_sbt);
		// A new detail screen checks the existing file asynchronously and only then shows the
		// install label.
		Host.waitFor("the MD5 check", () -> secondSbt.getText().toString().equals("安装游戏"));
		secondSbt.performClick();
		assertEquals(APK, shadowOf(second).getNextStartedActivity().getType());

		Host.install(main, "com.soldavio.game2", "水果消除");
		GameDetailAcivity installed = Host.openDetail(main, list, 2);
		Button start = (Button) installed.findViewById(R.id.game_detail_sbt);
		assertEquals("开始游戏", start.getText().toString());
		start.performClick();
		assertEquals("com.soldavio.game2", shadowOf(installed).getNextStartedActivity().getComponent().getPackageName());

		// Game 5 is handed to DownloadManager instead of the app's own download.
		GameDetailAcivity indown = Host.openDetail(main, list, 5);
		Button indownSbt = (Button) indown.findViewById(R.id.game_detail_sbt);
		indownSbt.performClick();
		assertEquals("下载中...", indownSbt.getText().toString());
		DownloadManager manager = (DownloadManager) indown.getSystemService(Context.DOWNLOAD_SERVICE);
		// The request id is kept in the default shared preferences under the game id, here "5".
		long id = PreferenceManager.getDefaultSharedPreferences(indown).getLong("5", 0);
		DownloadManager.Request request = shadowOf(manager).getRequest(id);
		assertTrue(shadowOf(request).getUri().toString().endsWith("/upload/apk/5.apk"));
		// No installer starts until the manager reports the download complete.
		assertNull(shadowOf(indown).getNextStartedActivity());
		// Marking the request successful and sending the completion broadcast makes the detail
		// start the installer for gamecenter_download/shenam5.apk.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		indown.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		Intent indownInstall = Host.nextStarted(indown);
		assertTrue(indownInstall.getData().getPath().endsWith("gamecenter_download/shenam5.apk"));
	}

	@Test
	public void myGamesListsRecordedInstalledGamesElseThePlaceholder() throws Exception {
		main.getActionBar().selectTab(main.getActionBar().getTabAt(2));
		Host.waitFor("my games", () -> main.findViewById(R.id.download_listview) != null);
		ListView mine = (ListView) main.findViewById(R.id.download_listview);
		// With no recorded game installed, the placeholder shows and the list is hidden.
		assertEquals(View.VISIBLE, main.findViewById(R.id.download_list_no_download_view).getVisibility());
		assertEquals(View.GONE, mine.getVisibility());

		// Two games are recorded but only game 7 is installed, so after the pause and resume the
		// tab lists just that one.
		MyListDB.setJson("2", "com.soldavio.game2", "水果消除", "动作类小游戏", "", "3.5", main);
		MyListDB.setJson("7", "com.soldavio.game7", "植物守卫", "益智类小游戏", "", "2", main);
		Host.install(main, "com.soldavio.game7", "植物守卫");
		controller.pause().resume();
		assertEquals(View.GONE, main.findViewById(R.id.download_list_no_download_view).getVisibility());
		assertEquals(1, mine.getAdapter().getCount());
		View row = mine.getAdapter().getView(0, null, mine);
		assertEquals("植物守卫", ((android.widget.TextView) row.findViewById(R.id.item_download_list_title)).getText().toString());
		assertEquals("益智类小游戏", ((android.widget.TextView) row.findViewById(R.id.item_download_list_intro)).getText().toString());
		// The row's run button launches the game's package.
		row.findViewById(R.id.item_download_list_runbtn).performClick();
		assertEquals("com.soldavio.game7", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void myGamesIsSeededFromInstalledPackagesOnTheFirstRun() throws Exception {
		// Both packages are installed before a new MainActivity opens; only the game package is
		// listed and the other app is left out.
		Host.install(main, "com.soldavio.game9", "捕鱼达人");
		Host.install(main, "com.example.other", "别的应用");
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		first.getActionBar().selectTab(first.getActionBar().getTabAt(2));
		Host.waitFor("my games", () -> first.findViewById(R.id.download_listview) != null);
		ListView mine = (ListView) first.findViewById(R.id.download_listview);
		assertEquals(View.VISIBLE, mine.getVisibility());
		assertEquals(1, mine.getAdapter().getCount());
		View row = mine.getAdapter().getView(0, null, mine);
		assertEquals("捕鱼达人", ((android.widget.TextView) row.findViewById(R.id.item_download_list_title)).getText().toString());
	}
}
