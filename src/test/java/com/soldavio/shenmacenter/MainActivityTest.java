/*
 * Checks that MainActivity has three tabs, that selecting each leaves exactly one fragment of the
 * expected class visible, and that the two menu items start the login and register screens.
 */
package com.soldavio.shenmacenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@Test
	public void opensWithThreeTabsAndMenuOpensLoginAndRegister() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ActionBar bar = main.getActionBar();
		String[] titles = {"热门游戏", "游戏列表", "我的游戏"};
		Class<?>[] fragments = {IndexFragment.class, GameListFragment.class, DownLoadFragment.class};
		assertEquals(3, bar.getTabCount());
		// Going from the last tab back to the first attaches tabs 2 and 1 new and then shows the
		// already attached first fragment again, so both branches of onTabSelected run.
		for (int i = 2; i >= 0; i--) {
			bar.selectTab(bar.getTabAt(i));
			// The always-true wait only idles the looper so the tab's fragment transaction runs.
			Host.waitFor("the tab's fragment", () -> true);
			assertEquals(titles[i], bar.getTabAt(i).getText());
			int shown = 0;
			for (Fragment f : main.getFragmentManager().getFragments()) {
				if (f.isVisible()) {
					assertEquals(fragments[i], f.getClass());
					shown++;
				}
			}
			assertEquals(1, shown);
		}

		shadowOf(main).clickMenuItem(R.id.menu_login);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.menu_reg);
		assertEquals(RegActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
