/*
 * State of one download shared between the caller and the worker thread, held in atomics and a
 * volatile so that each side sees the other's writes.
 */
package com.tencent.mobileqq.vip;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One url to download into file. A caller cancels it by setting cancelled.
 */
public class DownloadTask {
	public final String url;

	public final File file;

	public final AtomicBoolean running = new AtomicBoolean();

	public final AtomicBoolean cancelled = new AtomicBoolean();

	public final AtomicInteger status = new AtomicInteger();

	public volatile float percent;

	public int retryTimes;

	private final DownloadListener listener;

	public DownloadTask(String url, File file, DownloadListener listener) {
		this.url = url;
		this.file = file;
		this.listener = listener;
	}

	public DownloadListener getListener() {
		return listener;
	}

	public void setProgress(long total, long done) {
		// A zero total gives infinity or NaN rather than an exception; 4096 of 10000 bytes gives
		// 40.96.
		percent = done * 100.0F / total;
	}
}
