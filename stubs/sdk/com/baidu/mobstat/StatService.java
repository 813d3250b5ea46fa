// Stand-in for the Baidu Mobile Statistics SDK, which no registry serves: the screens report
// onResume/onPause to it; here the calls are accepted and nothing is sent.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
