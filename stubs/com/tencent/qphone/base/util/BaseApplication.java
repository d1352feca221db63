/*
 * Stand-in for the application class of the maker's base library, which no registry serves: it
 * keeps the running application so that static helpers can reach a Context.
 */
package com.tencent.qphone.base.util;

import android.app.Application;

public class BaseApplication extends Application {
	private static BaseApplication context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}

	public static BaseApplication getContext() {
		return context;
	}
}
