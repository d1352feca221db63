/*
 * Holds the shared HTTP client and the rewrite that sends a download to a provider address of type
 * 5 instead of its host name.
 */
package com.tencent.mobileqq.utils;

import android.net.Uri;

import com.tencent.mobileqq.emoticon.DownloadInfo;
import com.tencent.mobileqq.transfile.FMTSrvAddrProvider;

import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class HttpDownloadUtil {
	/**
	 * One client that several downloads use at once. It serves http alone: Android's own copies of
	 * a few org.apache.http.conn.ssl classes stop httpclient's SSL socket factory from loading.
	 */
	public static final HttpClient httpClient = HttpClientBuilder.create()
			.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build();

	/**
	 * Points info.url at an address of type 5 when the provider has one, keeping port and path;
	 * info.host keeps the name. Otherwise info stays as it was.
	 */
	public static void replaceHostWithIp(DownloadInfo info) {
		String ip = FMTSrvAddrProvider.getInstance().getSrvAddr(5);
		if (ip != null) {
			Uri uri = Uri.parse(info.url);
			String authority = uri.getPort() == -1 ? ip : ip + ":" + uri.getPort();
			// Only the authority is replaced; scheme, path and query stay as parsed.
			info.url = uri.buildUpon().encodedAuthority(authority).build().toString();
			info.usingIp = true;
		}
	}
}
