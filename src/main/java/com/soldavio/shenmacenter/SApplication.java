/*
 * Application entry point that adds nothing beyond FrontiaApplication's own startup.
 */
package com.soldavio.shenmacenter;

import com.baidu.frontia.FrontiaApplication;

public class SApplication extends FrontiaApplication{
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
