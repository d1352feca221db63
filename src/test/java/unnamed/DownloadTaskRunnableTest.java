/*
 * Runs DownloadTask through DownloadManager against local TestHttpServer instances under
 * Robolectric, checking listener events, file contents, saved resume state and the changes runs
 * make to config and the address provider. Each test starts with a 10000-byte seeded body, an
 * empty type-5 address list, a fresh manager and a wifi network. tearDown stops the servers and
 * clears the proxy properties.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.mobileqq.transfile.FMTSrvAddrProvider;
import com.tencent.mobileqq.utils.httputils.PkgTools;
import com.tencent.mobileqq.vip.DownloadListener;
import com.tencent.mobileqq.vip.DownloadTask;
import com.tencent.mobileqq.vip.DownloaderFactory;
import com.tencent.qphone.base.util.BaseApplication;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskRunnableTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final byte[] body = new byte[10000];

	private TestHttpServer server;

	private DownloadManager manager;

	/** A second server (an address or a proxy), stopped after the test. */
	private TestHttpServer other;

	@Before
	public void setUp() throws Exception {
		// Seed 1 makes the body the same on every run.
		new Random(1).nextBytes(body);
		server = new TestHttpServer("127.0.0.1", 0, body);
		// PkgTools keeps the ConnectivityManager of the first application; each test has its own.
		ReflectionHelpers.setStaticField(PkgTools.class, "connectivityManager", null);
		// Empties the singleton's list so that an address set by one test does not leak into the
		// next.
		FMTSrvAddrProvider.getInstance().setSrvAddrs(5, Collections.<String>emptyList());
		manager = new DownloadManager((BaseApplication) RuntimeEnvironment.getApplication());
		setNetwork(ConnectivityManager.TYPE_WIFI, null);
	}

	@After
	public void tearDown() {
		server.server.stop(0);
		if (other != null) {
			other.server.stop(0);
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void setNetwork(int type, String apn) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
		// The extra info carries the APN name, such as cmwap.
		shadowOf(info).setExtraInfo(apn);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type stands for no active network at all.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : info);
	}

	static class Recorder implements DownloadListener {
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		final CountDownLatch end = new CountDownLatch(1);

		/**
		 * Above 100, so by default no progress call cancels.
		 */
		volatile float cancelAt = 101;

		long netFlow;

		public void onStart(DownloadTask task) {
			events.add("start");
		}

		public void onProgress(DownloadTask task) {
			// Events read as status:percent, for example 2:40.96 after the first 4096 of 10000
			// bytes.
			events.add(task.status.get() + ":" + task.percent);
			if (task.percent >= cancelAt) {
				task.cancelled.set(true);
			}
		}

		public void onDone(DownloadTask task) {
			events.add("done " + task.status.get());
			end.countDown();
		}

		public void onCancel(DownloadTask task) {
			events.add("cancel");
			end.countDown();
		}

		public void reportNetFlow(BaseApplication app, long bytes) {
			netFlow += bytes;
		}

		String last() {
			return events.get(events.size() - 1);
		}
	}

	/** Runs the task through the manager and waits until it is finished. */
	private Recorder run(DownloadTask task) throws Exception {
		manager.startDownload(task);
		return await(task);
	}

	private Recorder await(DownloadTask task) throws Exception {
		// Works only for tasks built with a Recorder.
		Recorder recorder = (Recorder) task.getListener();
		// The wait is capped at 20 s and the loop below at about 20 s more, so a hung task fails
		// an assertion instead of blocking the suite.
		recorder.end.await(20, TimeUnit.SECONDS);
		for (int i = 0; i < 2000 && (task.running.get() || manager.taskMap.containsKey(task.url)); i++) {
			Thread.sleep(10);
		}
		return recorder;
	}

	private DownloadTask task(String url, int retryTimes) {
		// Every task writes to dir/f.bin, and f.bin is also the key of its saved resume state.
		DownloadTask task = new DownloadTask(url, new File(tmp.getRoot(), "dir/f.bin"), new Recorder());
		task.retryTimes = retryTimes;
		return task;
	}

	private byte[] read(DownloadTask task) throws Exception {
		return Files.readAllBytes(task.file.toPath());
	}

	@Test
	public void downloadsWholeFileAndReportsProgress() throws Exception {
		DownloadTask task = task(server.url("/f"), 0);
		Recorder r = run(task);
		assertEquals("start", r.events.get(0));
		// The first progress comes after 4096 bytes: 4096 × 100 / 10000 = 40.96.
		assertEquals("2:40.96", r.events.get(1));
		assertEquals("2:100.0", r.events.get(r.events.size() - 2));
		assertEquals("done 3", r.last());
		assertEquals(100.0F, task.percent, 0);
		assertArrayEquals(body, read(task));
		// All 10000 bytes are counted exactly once through reportNetFlow.
		assertEquals(10000, r.netFlow);
		// A finished download leaves no saved position behind.
		assertEquals(0, DownloaderFactory.getLocalConf("f.bin")[0]);
	}

	@Test
	public void resumesWhereAnUnfinishedDownloadStopped() throws Exception {
		setNetwork(ConnectivityManager.TYPE_MOBILE, null);
		DownloadTask first = task(server.url("/f"), 0);
		((Recorder) first.getListener()).cancelAt = 30;
		// Cancelling at 30% stops after the first 4096-byte step, which is already 40.96%.
		run(first);
		long[] conf = DownloaderFactory.getLocalConf("f.bin");
		// The saved state holds the bytes written, the full size and the server's Last-Modified as
		// epoch milliseconds.
		assertEquals(4096, conf[0]);
		assertEquals(10000, conf[1]);
		assertEquals(java.util.Date.parse(server.lastModified), conf[2]);

		DownloadTask second = task(server.url("/f"), 0);
		Recorder r = run(second);
		// The second run resumes from the saved position with an open-ended range.
		assertEquals("bytes=4096-", server.headers.get(1).getFirst("Range"));
		assertEquals("done 3", r.last());
		// Only the remaining 10000 - 4096 = 5904 bytes are read.
		assertEquals(5904, r.netFlow);
		assertArrayEquals(body, read(second));
	}

	@Test
	public void savedStateThatDoesNotFitRestartsAtZero() throws Exception {
		// The server sends the whole body despite the range, so the saved 1000 bytes cannot be
		// used, and the run must still end with exactly body.
		server.ignoreRange = true;
		DownloadTask task = task(server.url("/f"), 0);
		tmp.newFolder("dir");
		// The folder is made first because Files.write does not create parent directories.
		Files.write(task.file.toPath(), new byte[1000]);
		DownloaderFactory.saveLocalConf("f.bin", 1000, 10000, java.util.Date.parse(server.lastModified));
		assertEquals("done 3", run(task).last());
		assertArrayEquals(body, read(task));
	}

	@Test
	public void changedLastModifiedDropsPartialFileAndStartsOver() throws Exception {
		DownloadTask task = task(server.url("/f"), 1);
		tmp.newFolder("dir");
		Files.write(task.file.toPath(), new byte[4000]);
		// A lastModify of 1 cannot match the server's date.
		DownloaderFactory.saveLocalConf("f.bin", 4000, 10000, 1L);
		assertEquals("done 3", run(task).last());
		// The first try asks from 4000; the date mismatch throws the partial file away, and the
		// one retry asks from 0.
		assertEquals("bytes=4000-", server.headers.get(0).getFirst("Range"));
		assertEquals("bytes=0-", server.headers.get(1).getFirst("Range"));
		assertArrayEquals(body, read(task));
	}

	@Test
	public void retriesThenRefusesTheUrlForTenMinutes() throws Exception {
		// Every request gets 500, so all tries fail.
		server.status = 500;
		manager.config.retryEnabled = true;
		long start = System.currentTimeMillis();
		// the third try needs a pooled connection that the first two error pages left free
		assertEquals("done -1", run(task(server.url("/f"), 2)).last());
		// The two retries take at least 4 s in total.
		assertTrue(System.currentTimeMillis() - start >= 4000);
		// One first try plus two retries.
		assertEquals(3, server.uris.size());
		// Within 600 s the same url is refused at once with status -4, and the unchanged request
		// count shows that nothing was sent.
		assertEquals("done -4", run(task(server.url("/f"), 1)).last());
		assertEquals(3, server.uris.size());
	}

	@Test
	public void dropsTaskOverTheLimit() throws Exception {
		// Only one task may run at a time.
		manager.config.maxTaskCount = 1;
		// The gate holds back the server's answer, so the first task stays running while the
		// second one starts.
		server.gate = new CountDownLatch(1);
		DownloadTask first = task(server.url("/a"), 0);
		manager.startDownload(first);
		// Waits up to 5 s for the first request to reach the server, so that the first task is
		// surely counted as running.
		for (int i = 0; i < 500 && server.uris.isEmpty(); i++) {
			Thread.sleep(10);
		}
		DownloadTask second = new DownloadTask(server.url("/b"), new File(tmp.getRoot(), "b"), new Recorder());
		// The second task ends with status -3 while the first is still held.
		assertEquals("done -3", run(second).last());
		server.gate.countDown();
		// Once released, the first task still completes.
		assertEquals("done 3", await(first).last());
	}

	@Test
	public void cancelledTaskIsNotDownloaded() throws Exception {
		DownloadTask task = task(server.url("/f"), 0);
		// Cancelling before the start gives only start and cancel, with no request and no file.
		task.cancelled.set(true);
		assertEquals("[start, cancel]", run(task).events.toString());
		assertTrue(server.uris.isEmpty());
		assertFalse(task.file.exists());
	}

	/** Serves body on 127.0.0.2 at the first server's port and hands that address to the provider. */
	private void startIpServer() throws Exception {
		// Same port as the first server, so only the host changes when the url is rewritten to the
		// address.
		other = new TestHttpServer("127.0.0.2", server.port(), body);
		FMTSrvAddrProvider.getInstance().setSrvAddrs(5, Collections.singletonList("127.0.0.2"));
	}

	@Test
	public void failedNameAttemptGoesToAnAddressWithTheHostHeader() throws Exception {
		// The name fails with 503, so the one retry goes to the address.
		server.status = 503;
		startIpServer();
		DownloadTask task = task(server.url("/f"), 1);
		assertEquals("done 3", run(task).last());
		assertEquals(1, server.uris.size());
		// The request to the address still names localhost in Host, here without the port.
		assertEquals("localhost", other.headers.get(0).getFirst("Host"));
		assertArrayEquals(body, read(task));
	}

	@Test
	public void failedAddressIsMarkedAndReportedAndTheNameIsTriedNext() throws Exception {
		startIpServer();
		other.status = 503;
		// forceIp makes the first try go to the address.
		manager.config.forceIp = true;
		assertEquals("done 3", run(task(server.url("/f"), 1)).last());
		assertEquals(1, other.uris.size());
		assertEquals("localhost:" + server.port(), server.headers.get(0).getFirst("Host"));
		// The failed address was removed from the provider, which leaves type 5 empty.
		assertNull(FMTSrvAddrProvider.getInstance().getSrvAddr(5));
		// The failure also turns forceIp off.
		assertFalse(manager.config.forceIp);
		// reportIpFail logged the rewritten url, with the address and the original port.
		assertTrue(ShadowLog.getLogsForTag(DownloaderFactory.TAG).get(0).msg
				.startsWith("reportIpFail url=http://127.0.0.2:" + server.port() + "/f"));
	}

	@Test
	public void mobileWapNetworkGoesThroughTheDefaultProxy() throws Exception {
		other = new TestHttpServer("127.0.0.1", 0, body);
		setNetwork(ConnectivityManager.TYPE_MOBILE, "cmwap");
		// The default proxy comes from the http.proxyHost and http.proxyPort system properties,
		// which tearDown clears.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + other.port());
		// a saved date that no longer fits makes a second try through the proxy
		DownloadTask task = task(server.url("/f"), 1);
		tmp.newFolder("dir");
		DownloaderFactory.saveLocalConf("f.bin", 4000, 10000, 1L);
		assertEquals("done 3", run(task).last());
		// Nothing went straight to the origin; both tries went to the proxy.
		assertTrue(server.uris.isEmpty());
		// The proxy got the full url as the request target, and X-Online-Host names the original
		// host.
		assertEquals(server.url("/f"), other.uris.get(1));
		assertEquals(Collections.singletonList("localhost"), other.headers.get(1).get("X-Online-Host"));
		assertArrayEquals(body, read(task));
	}

	@Test
	public void proxyConnectFailureGoesDirectUntilTheApnChanges() throws Exception {
		// Binding and then closing gives a local port that nothing listens on, so connecting to
		// the proxy fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		setNetwork(ConnectivityManager.TYPE_MOBILE, "cmnet");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		// The proxy failure ends this run with -1 and sets forceDirect.
		assertEquals("done -1", run(task(server.url("/f"), 0)).last());
		assertTrue(manager.config.forceDirect);
		// The next run goes straight to the server, without X-Online-Host.
		assertEquals("done 3", run(task(server.url("/f"), 0)).last());
		assertEquals(1, server.uris.size());
		assertNull(server.headers.get(0).getFirst("X-Online-Host"));

		// After the APN changes the direct route is no longer taken: the run fails, and the server
		// sees no new request.
		setNetwork(ConnectivityManager.TYPE_MOBILE, "uniwap");
		// Deletes the file the previous run completed, so this run cannot start from it.
		task(server.url("/f"), 0).file.delete();
		assertEquals("done -1", run(task(server.url("/f"), 0)).last());
		assertEquals(1, server.uris.size());
	}

	@Test
	public void noNetworkMalformedUrlAndEmptyBodyFail() throws Exception {
		// A url that cannot be parsed fails without any request.
		assertEquals("done -1", run(task("not a url", 0)).last());
		// An empty body counts as a failure even though the server answered.
		server.body = new byte[0];
		assertEquals("done -1", run(task(server.url("/f"), 0)).last());
		assertEquals(1, server.uris.size());
		// With no active network the run fails before any request.
		setNetwork(-1, null);
		assertEquals("done -1", run(task(server.url("/f"), 0)).last());
		assertEquals(1, server.uris.size());
	}
}
