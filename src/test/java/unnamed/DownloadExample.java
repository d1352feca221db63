/*
 * Runs a single real download through DownloadManager and prints every listener call, ending only
 * once the task has left the running state.
 */
package unnamed;

import com.tencent.mobileqq.vip.DownloadListener;
import com.tencent.mobileqq.vip.DownloadTask;
import com.tencent.qphone.base.util.BaseApplication;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Downloads the url given as -Durl=... into target/example/, printing each step. Not a test: the
 * README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
	@Test
	public void download() throws Exception {
		String url = System.getProperty("url");
		// The file name is the text after the last slash; without -Durl the property is null and
		// this line throws.
		File file = new File("target/example", url.substring(url.lastIndexOf('/') + 1));
		final CountDownLatch end = new CountDownLatch(1);
		DownloadTask task = new DownloadTask(url, file, new DownloadListener() {
			public void onStart(DownloadTask task) {
				System.out.println("start " + task.url);
			}

			public void onProgress(DownloadTask task) {
				System.out.println("status " + task.status.get() + ", " + task.percent + "%");
			}

			public void onDone(DownloadTask task) {
				System.out.println("done, status " + task.status.get());
				end.countDown();
			}

			public void onCancel(DownloadTask task) {
				System.out.println("cancelled");
				end.countDown();
			}

			public void reportNetFlow(BaseApplication app, long bytes) {
				System.out.println("read " + bytes + " bytes");
			}
		});
		task.retryTimes = Integer.getInteger("retryTimes", 0);
		new DownloadManager((BaseApplication) RuntimeEnvironment.getApplication()).startDownload(task);
		// The latch opens on onDone or onCancel, which can come before finishTask clears running,
		// so the loop below also waits for that before the file length is read.
		end.await();
		while (task.running.get()) {
			Thread.sleep(10);
		}
		System.out.println(file + ": " + file.length() + " bytes");
	}
}
