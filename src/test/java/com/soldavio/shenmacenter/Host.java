package com.soldavio.shenmacenter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import apistub.ApiServer;

/** What the tests share: the stand-in API server, a fresh app state, and waiting for answers. */
final class Host {
	static void start() throws Exception {
		ApiServer.start();
		MyListDB.mjson = null;
		AppUtil.pinfo = null;
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}
}
