/*
 * Keeps one process-wide list of server addresses per type, guarded by the instance lock.
 * getSrvAddr always hands out the head of the list, so removing a failed host moves every caller
 * on to the next one.
 */
package com.tencent.mobileqq.transfile;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out server addresses by type. The application sets them; an address that failed is not
 * handed out again.
 */
public class FMTSrvAddrProvider {
	private static final FMTSrvAddrProvider instance = new FMTSrvAddrProvider();

	private final Map<Integer, List<String>> addrs = new HashMap<Integer, List<String>>();

	public static FMTSrvAddrProvider getInstance() {
		return instance;
	}

	public synchronized void setSrvAddrs(int type, List<String> ips) {
		// Copied, so markIpFailed can remove from it even when the caller passed an unmodifiable
		// list such as Collections.emptyList().
		addrs.put(type, new ArrayList<String>(ips));
	}

	public synchronized String getSrvAddr(int type) {
		List<String> ips = addrs.get(type);
		return ips == null || ips.isEmpty() ? null : ips.get(0);
	}

	public synchronized void markIpFailed(int type, String url) {
		List<String> ips = addrs.get(type);
		if (ips != null) {
			ips.remove(Uri.parse(url).getHost());
		}
	}
}
