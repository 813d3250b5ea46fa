/*
 * Covers the online play screen and the member screens. The online test follows game 3 from its
 * play button into OnlinePlayActivity's WebView and its back key handling. The member tests
 * register and log in against ApiServer through the menu screens and read each answer from the
 * title of the alert the screen shows. Names are made unique with System.nanoTime so repeated runs
 * use a new name.
 */
package com.soldavio.shenmacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayAndMemberTest {
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Host.start();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void onlineGameOpensItsPageInTheWebViewAndBackTwiceCloses() throws Exception {
		ListView list = Host.gameListTab(main).getRefreshableView();
		// Position 2 is game 3, an online game, so its row hides the download button and uses the
		// play button.
		View row = Host.games(list).getView(2, null, list);
		assertEquals(View.GONE, row.findViewById(R.id.item_gamelist_downbtn).getVisibility());
		row.findViewById(R.id.item_gamelist_playbtn).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(OnlinePlayActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://m.gamecenter.example/play/3.html", intent.getStringExtra("url"));
		assertEquals("极速飞车", intent.getStringExtra("title"));
		// The horizontal extra "1" makes the play screen request landscape orientation.
		assertEquals("1", intent.getStringExtra("horizontal"));

		OnlinePlayActivity play = Robolectric.buildActivity(OnlinePlayActivity.class, intent).setup().get();
		WebView web = (WebView) play.findViewById(R.id.gameuiview);
		assertEquals("http://m.gamecenter.example/play/3.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertEquals("极速飞车", play.getActionBar().getTitle());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, play.getRequestedOrientation());
		// The first back press only shows the press-again toast and keeps the screen open; the
		// second finishes it.
		play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出游戏", ShadowToast.getTextOfLatestToast());
		assertFalse(play.isFinishing());
		play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(play.isFinishing());
	}

	@Test
	public void registerShowsThePasswordAndRefusesATakenName() throws Exception {
		String uname = "reg" + System.nanoTime();
		assertEquals("恭喜，注册成功，请牢记您的密码：secret", register(uname, "secret"));
		// A second registration with the same name is refused even with another password.
		assertEquals("用户名已被注册", register(uname, "other"));
	}

	@Test
	public void loginNeedsBothFieldsRefusesAWrongPasswordAndWritesTheUser() throws Exception {
		String uname = "login" + System.nanoTime();
		register(uname, "secret");
		// An empty password gets the incomplete-input message and a wrong one the bad-credentials
		// message.
		assertEquals("请输入完整的登录信息", login(uname, ""));
		assertEquals("用户名或密码错误", login(uname, "wrong"));
		Activity screen = menuScreen(R.id.menu_login);
		assertEquals("恭喜，登录成功", submit(screen, uname, "secret"));
		// Confirming the success alert closes the login screen, and the user file then holds the
		// name.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor("the screen to close", screen::isFinishing);
		assertEquals(uname, AppUtil.readFiles(screen, "user"));
	}

	@Test
	public void guideOpensWithItsLayout() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		// The guide's layout contains the game_detail_title view, which is enough to show it was
		// inflated.
		assertNotNull(guide.findViewById(R.id.game_detail_title));
	}

	private String register(String uname, String passwd) throws Exception {
		// Registration also fills the nickname field, which only the register screen has; both
		// screens share the page_reg name, password and submit ids.
		Activity reg = menuScreen(R.id.menu_reg);
		((EditText) reg.findViewById(R.id.page_reg_nickname)).setText("玩家");
		return submit(reg, uname, passwd);
	}

	private String login(String uname, String passwd) throws Exception {
		return submit(menuScreen(R.id.menu_login), uname, passwd);
	}

	/** Opens the screen that the main menu's item starts. */
	private Activity menuScreen(int item) {
		shadowOf(main).clickMenuItem(item);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The expected screen class follows from the menu item, and the started intent is checked
		// against it before the screen is built.
		Class<? extends Activity> screen = item == R.id.menu_login ? LoginActivity.class : RegActivity.class;
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Fills the name and password, submits and returns the title of the alert that answers. */
	private String submit(Activity screen, String uname, String passwd) throws Exception {
		((EditText) screen.findViewById(R.id.page_reg_uname)).setText(uname);
		((EditText) screen.findViewById(R.id.page_reg_passwd)).setText(passwd);
		// The alert shown before the click is remembered so that the wait sees only a new one.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		screen.findViewById(R.id.page_reg_submit_btn).performClick();
		// A ProgressDialog is also an AlertDialog, so the wait skips any progress dialog and stops
		// at the answer alert.
		Host.waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}
}
