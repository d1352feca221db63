/*
 * Tracks the url one download attempt uses: the original, or a rewritten one that reset() can
 * always undo.
 */
package com.tencent.mobileqq.emoticon;

import android.net.Uri;

import java.io.File;

/**
 * The address one download attempt goes to: the url it was made with, or that url with an IP
 * for its host.
 */
public class DownloadInfo {
	private final String originUrl;

	public String url;

	public String host;

	public boolean usingIp;

	public DownloadInfo(String url, File file, int type) {
		this.originUrl = url;
		// Parsed once from the original url, so it still names the host after url is rewritten.
		this.host = Uri.parse(url).getHost();
		reset();
	}

	public void reset() {
		url = originUrl;
		usingIp = false;
	}
}
