/*
 * Tells whether a network is a mobile-data one; a null info counts as not mobile.
 */
package com.tencent.mobileqq.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
	public static boolean isMobileNetwork(NetworkInfo info) {
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
