/*
 * Stores resume state for each file name as three long preferences under name_pos, name_fileSize
 * and name_lastModify, and logs addresses that failed. Each save and each delete writes all three
 * keys together.
 */
package com.tencent.mobileqq.vip;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.qphone.base.util.BaseApplication;
import com.tencent.qphone.base.util.QLog;

/**
 * Keeps the progress of unfinished downloads by file name, in the application's preferences so
 * that a resume outlives the process.
 */
public class DownloaderFactory {
	public static final String TAG = "DownloaderFactory";

	public static boolean ipDirectEnabled = true;

	private static SharedPreferences getPreferences() {
		return BaseApplication.getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
	}

	/**
	 * Gives {pos, fileSize, lastModify}, zeros when nothing is saved under name.
	 */
	public static long[] getLocalConf(String name) {
		SharedPreferences sp = getPreferences();
		// Missing keys read as 0, so a partly saved entry gives zeros only for its missing fields.
		return new long[] { sp.getLong(name + "_pos", 0L), sp.getLong(name + "_fileSize", 0L),
				sp.getLong(name + "_lastModify", 0L) };
	}

	public static void saveLocalConf(String name, long pos, long fileSize, long lastModify) {
		// commit writes synchronously, so the state is stored before the caller goes on; the tests
		// read it right after a cancelled run.
		getPreferences().edit().putLong(name + "_pos", pos).putLong(name + "_fileSize", fileSize)
				.putLong(name + "_lastModify", lastModify).commit();
	}

	public static void deleteLocalConf(String name) {
		getPreferences().edit().remove(name + "_pos").remove(name + "_fileSize")
				.remove(name + "_lastModify").commit();
	}

	public static void reportIpFail(String url, String fileName, int code, String reportTarget) {
		QLog.i(TAG, 2, "reportIpFail url=" + url + ",fileName=" + fileName + ",code=" + code
				+ ",reportTarget=" + reportTarget);
	}
}
