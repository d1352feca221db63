/*
 * Registers each task by url, marks it status 2 and hands its url to a DownloadTaskRunnable on a
 * three-thread pool; finishTask undoes the registration and clears running. Config holds the
 * limits and switches that govern runs, and the tests show forceIp and forceDirect being changed
 * by runs themselves.
 */
package unnamed;

import com.tencent.mobileqq.vip.DownloadTask;
import com.tencent.qphone.base.util.BaseApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts downloads, each run by a DownloadTaskRunnable on a small thread pool.
 */
public class DownloadManager {
	public static final String TAG = "DownloadManager";

	/** Tasks by url; locked on itself. */
	final Map<String, DownloadTask> taskMap = new HashMap<String, DownloadTask>();

	/** When each url last failed, in seconds since the epoch. */
	final Map<String, Integer> failTimeMap = new ConcurrentHashMap<String, Integer>();

	public final Config config = new Config();

	/** Handed to reportNetFlow; may be null. */
	public final BaseApplication app;

	/** What reportIpFail reports for. */
	public String reportTarget;

	private final ExecutorService executor = Executors.newFixedThreadPool(3);

	public DownloadManager(BaseApplication app) {
		this.app = app;
	}

	public void startDownload(DownloadTask task) {
		synchronized (taskMap) {
			// A second task with the same url replaces the first in the map, since the runnable is
			// given only the url.
			taskMap.put(task.url, task);
		}
		task.status.set(2);
		executor.execute(new DownloadTaskRunnable(this, task.url));
	}

	static void finishTask(DownloadManager manager, DownloadTask task) {
		synchronized (manager.taskMap) {
			// Removing before clearing running means a waiter that sees running false also finds
			// the url gone.
			manager.taskMap.remove(task.url);
		}
		task.running.set(false);
	}

	public static class Config {
		/** At most this many tasks at once; zero or less for no limit. */
		public int maxTaskCount;

		/** Refuses a url for 600 s after its retries have failed. */
		public boolean retryEnabled;

		boolean forceIp;

		boolean forceDirect;

		String apnType;
	}
}
