/*
 * A task's run ends with either onDone or onCancel, where the tests release their latch;
 * reportNetFlow receives the bytes read.
 */
package com.tencent.mobileqq.vip;

import com.tencent.qphone.base.util.BaseApplication;

/**
 * Handed in by the caller of a download; told of each step of its task.
 */
public interface DownloadListener {
	void onStart(DownloadTask task);

	void onProgress(DownloadTask task);

	void onDone(DownloadTask task);

	void onCancel(DownloadTask task);

	void reportNetFlow(BaseApplication app, long bytes);
}
