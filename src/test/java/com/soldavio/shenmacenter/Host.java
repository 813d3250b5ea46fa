/*
 * Helpers shared by the Robolectric tests. start brings up ApiServer and resets two static fields,
 * waitFor runs the main looper until a condition holds, and the rest perform gestures, open tabs
 * and screens, and register installed packages. Work that the app posts to the main looper runs
 * here only when the looper is idled, so checks that depend on a server answer go through waitFor.
 */
package com.soldavio.shenmacenter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import apistub.ApiServer;

/** What the tests share: the stand-in API server, a fresh app state, and waiting for answers. */
final class Host {
	static void start() throws Exception {
		ApiServer.start();
		// Nulling these means a value left by an earlier test in the same JVM isn't reused.
		MyListDB.mjson = null;
		AppUtil.pinfo = null;
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first delivers messages that worker threads have posted, so the condition
			// sees their effects; an always-true condition therefore just runs the looper once.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			// The deadline is checked only after the condition fails, so a condition that turns
			// true on the last pass still passes.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			// The sleep gives background threads time to progress between passes.
			Thread.sleep(20);
		}
	}

	/** Drags the view down from its top and lets go, as a user pulls to refresh. */
	static void pullDown(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Moves in 30-pixel steps from y 30 to 600, 20 events each timed t + y, then lifts at 600.
		for (int y = 30; y <= 600; y += 30) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
	}

	/** Opens the game list tab and waits for its first page. */
	static PullToRefreshListView gameListTab(final MainActivity main) throws InterruptedException {
		main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
		waitFor("the game list tab", () -> main.findViewById(R.id.game_list_pull_view) != null);
		PullToRefreshListView pull = (PullToRefreshListView) main.findViewById(R.id.game_list_pull_view);
		final GameListAdapter adapter = games(pull.getRefreshableView());
		waitFor("page 1", () -> adapter.getCount() > 0);
		return pull;
	}

	static GameListAdapter games(ListView list) {
		// The list wraps the game adapter in a HeaderViewListAdapter because of its header and
		// footer, so the game adapter is unwrapped.
		return (GameListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** Taps the game's row (ids 1-50 stand in page 1 in order) and opens the detail it starts. */
	static GameDetailAcivity openDetail(MainActivity main, ListView list, int id) {
		// No view is needed; the position, offset by the one header, selects the game.
		list.performItemClick(null, id, id);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertNotNull(intent);
		return Robolectric.buildActivity(GameDetailAcivity.class, intent).setup().get();
	}

	/** Installs a package with a launcher activity in the host's package manager. */
	static void install(Context context, String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		ShadowPackageManager packages = shadowOf(context.getPackageManager());
		packages.installPackage(info);
		// A launcher activity with a MAIN and LAUNCHER filter lets the package manager resolve a
		// launch intent for the package, which starting the game in the tests needs.
		ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
		packages.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(launcher, filter);
	}

	/** Waits for the next activity that the given one starts. */
	static Intent nextStarted(final android.app.Activity activity) throws InterruptedException {
		final Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the single array slot keeps it
		// from inside the lambda.
		waitFor("a started activity", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}
}
