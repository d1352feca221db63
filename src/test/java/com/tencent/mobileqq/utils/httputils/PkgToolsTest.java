package com.tencent.mobileqq.utils.httputils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import unnamed.TestHttpServer;

@RunWith(RobolectricTestRunner.class)
public class PkgToolsTest {
	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	@Test
	public void binaryIntegers() {
		assertEquals(-2, PkgTools.readUInt16(bytes(0xFF, 0xFE), 0));
		assertEquals(0, PkgTools.readUInt16(null, 0));
		assertEquals(4294967295L, PkgTools.readUInt32(bytes(0, 0xFF, 0xFF, 0xFF, 0xFF), 1));
		assertEquals(0x1234, PkgTools.readInt16LittleEndian(bytes(0x34, 0x12), 0));
		assertEquals(2147483649L, PkgTools.readInt32LittleEndian(bytes(1, 0, 0, 0x80), 0));
		assertEquals(8589934593L, PkgTools.readInt64(bytes(0, 0, 0, 1, 0, 0, 0, 2), 0));
		assertEquals(255, PkgTools.toUnsignedByte((byte) -1));
		assertEquals("65535", PkgTools.bytesToUnsignedString(bytes(0xFF, 0xFF)));
		assertEquals("", PkgTools.bytesToUnsignedString(bytes(1)));

		byte[] b = new byte[4];
		PkgTools.writeInt16(b, 1, (short) 0x1234);
		assertArrayEquals(bytes(0, 0x12, 0x34, 0), b);
		PkgTools.writeInt32(b, 0, 0x102030405L);
		assertArrayEquals(bytes(2, 3, 4, 5), b);
		PkgTools.writeInt32LittleEndian(b, 0, 0x80000001L);
		assertArrayEquals(bytes(1, 0, 0, 0x80), b);
	}

	@Test
	public void byteArrays() {
		byte[] src = bytes(1, 2, 3, 4);
		byte[] dest = new byte[4];
		PkgTools.copyBytesTo(dest, 1, src, 2);
		assertArrayEquals(bytes(0, 1, 2, 0), dest);
		PkgTools.copyBytesFrom(src, 2, dest, 2);
		assertArrayEquals(bytes(3, 4, 2, 0), dest);
		PkgTools.copyBytesRange(dest, 3, src, 0, 1);
		assertArrayEquals(bytes(3, 4, 2, 1), dest);

		assertTrue(PkgTools.bytesEqual(bytes(1, 2), bytes(1, 2)));
		assertFalse(PkgTools.bytesEqual(bytes(1, 2), bytes(1, 2, 3)));
		assertFalse(PkgTools.bytesEqual(bytes(1, 2), bytes(1, 3)));
		assertTrue(PkgTools.bytesEqual(null, null));
		assertFalse(PkgTools.bytesEqual(null, src));
		assertTrue(PkgTools.bytesEqualUpTo(bytes(1, 2, 3), bytes(1, 2, 4), 2));
		assertFalse(PkgTools.bytesEqualUpTo(bytes(1, 2, 3), bytes(1, 2, 4), 3));
		assertTrue(PkgTools.bytesEqualUpTo(bytes(1, 2), bytes(1, 2, 3), 5));
	}

	@Test
	public void hex() {
		assertEquals("0AFF", PkgTools.bytesToHex(bytes(0x0A, 0xFF)));
		assertEquals("FF", PkgTools.byteToHex((byte) -1));
		assertArrayEquals(bytes(0x0A, 0xFF), PkgTools.hexToBytes("0aFF"));
		assertNull(PkgTools.hexToBytes("ABC"));
		assertNull(PkgTools.hexToBytes("0G"));
		assertNull(PkgTools.hexToBytes("G0"));
		assertNull(PkgTools.hexToBytes(""));
	}

	@Test
	public void decimalFields() {
		byte[] buf = "xxxxxxx".getBytes();
		PkgTools.writePaddedInt(42, buf, 1, 5, "US-ASCII");
		assertEquals("x   42x", new String(buf));
		PkgTools.writePaddedLong(1234567L, buf, 0, 5, "US-ASCII");
		assertEquals("x   42x", new String(buf));
		assertEquals(42L, (long) PkgTools.parseAsciiLong(" 42 ".getBytes(), 0, 3));
		assertEquals(1234L, PkgTools.readIntField("1 234", "n"));
		assertEquals(12345678901L, PkgTools.readLongField("12 345 678 901", "n"));
		try {
			PkgTools.readIntField("12a", "n");
			throw new AssertionError();
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void queryStringsAndUrlText() {
		assertEquals(Arrays.asList("a", "b", "", "c"), PkgTools.splitAmpersandParams("a&b&&c"));
		assertEquals(Arrays.asList("a"), PkgTools.splitAmpersandParams("a"));
		assertTrue(PkgTools.splitAmpersandParams(null).isEmpty());
		assertEquals("2", PkgTools.getQueryParamValue("b", "ab=1&b=2&c=3"));
		assertEquals("3", PkgTools.getQueryParamValue("c", "a=1&b=2&c=3"));
		assertEquals("", PkgTools.getQueryParamValue("d", "a=1"));
		assertEquals("2", PkgTools.getLastQueryParamValue("a", "a=1&b=0&a=2&ba=3"));
		assertEquals("", PkgTools.getLastQueryParamValue("d", "ad=1"));
		assertEquals("a%20b%26c%3d%25%0a", PkgTools.urlEncode("a b&c=%\n"));
		assertEquals("%14%78y", PkgTools.urlEncode("\u0014xy"));
		assertEquals("a b&", PkgTools.urlDecode("a%20b%26"));
		assertEquals("a  ", PkgTools.urlDecode("a%zz%"));
		assertEquals("%4e2d", PkgTools.encodeCharAsPercent('\u4e2d'));
	}

	@Test
	public void text() {
		String[] out = new String[3];
		assertEquals(3, PkgTools.splitByComma(out, "a,b,c"));
		assertArrayEquals(new String[] { "a", "b", "c" }, out);
		out = new String[2];
		assertEquals(2, PkgTools.splitByComma(out, "d,e,f"));
		assertArrayEquals(new String[] { "d", "e" }, out);
		assertEquals(1, PkgTools.splitByComma(out, "g"));
		assertEquals(-1, PkgTools.splitByComma(null, "a"));
		assertEquals(-1, PkgTools.splitByComma(out, new String(new char[2560])));

		assertArrayEquals(new String[] { "a", "", "b" }, PkgTools.splitByDelimiter("a,,b", ","));
		assertEquals("ab", PkgTools.stripControlChars("\u0001a\u0002\u0003b\n"));
		assertEquals("a \nb", PkgTools.replaceCarriageReturns("a\r\nb"));
		assertEquals("xyzbxyz", PkgTools.replaceAll("aba", "a", "xyz"));
		assertEquals("b+c", PkgTools.replaceFrom("a-b-c", 2, "-", "+"));
		assertEquals("a b", PkgTools.trimWhitespace("\t a b \n"));
		assertTrue(PkgTools.equalsIgnoreCase("ABc", "abC"));
		assertFalse(PkgTools.equalsIgnoreCase("abc", "abd"));
		assertFalse(PkgTools.equalsIgnoreCase(null, null));
	}

	@Test
	public void encodings() throws Exception {
		assertArrayEquals(bytes(0x61, 0xC3, 0xA9, 0xE4, 0xB8, 0xAD), PkgTools.encodeUtf8("a\u00e9\u4e2d"));
		assertArrayEquals(bytes(0, 0x41, 0x4E, 0x2D), PkgTools.encodeUtf16Be("A\u4e2d"));
		assertArrayEquals(bytes(0x41, 0, 0x2D, 0x4E), PkgTools.encodeUtf16Le("A\u4e2d"));
		assertEquals("A\u4e2d", PkgTools.decodeUtf16Be(bytes(9, 0, 0x41, 0x4E, 0x2D), 1, 4));
		assertEquals("A", PkgTools.decodeUtfBytes(bytes(0, 0x41)));
		try {
			PkgTools.decodeUtf16Be(bytes(0, 0x41, 0), 0, 3);
			throw new AssertionError();
		} catch (IllegalArgumentException expected) {
		}
		assertEquals("\u00e9", PkgTools.decodeUtfSegment(bytes(9, 0xC3, 0xA9), 1, 2));
		assertEquals("\u00e9", PkgTools.readModifiedUtf(bytes(0xC3, 0xA9), 0, 2));
		assertEquals("", PkgTools.decodeUtfSegment(bytes(0xC3), 0, 1));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PkgTools.writeShortPrefixedString("A\u4e2d", out);
		assertArrayEquals(bytes(0, 4, 0, 0x41, 0x4E, 0x2D), out.toByteArray());
		assertEquals("A\u4e2d", PkgTools.readShortPrefixedString(new ByteArrayInputStream(out.toByteArray())));
	}

	@Test
	public void stringArrayRecords() {
		byte[] data = PkgTools.stringArrayToBytes(new String[] { "a", "\u4e2d" });
		assertArrayEquals(bytes(0, 0, 0, 1, 0x61, 0, 0, 0, 3, 0xE4, 0xB8, 0xAD), data);
		assertArrayEquals(data, PkgTools.listToBytes(Arrays.asList("a", "\u4e2d")));
		assertArrayEquals(new String[] { "a", "\u4e2d" }, PkgTools.bytesToStringArray(data));
		assertNull(PkgTools.stringArrayToBytes(null));
		assertNull(PkgTools.bytesToStringArray(bytes(0, 0, 0, 2, 0x61)));
		assertNull(PkgTools.bytesToStringArray(bytes(0, 0, 0, 1, 0x61, 0)));
	}

	@Test
	public void ipAddresses() {
		assertEquals("1.0.0.127", PkgTools.longToIpString(0x7F000001L));
		assertEquals("127.0.0.1", PkgTools.longToIpStringAlt(0x7F000001L));
		assertEquals(0x7F000001, PkgTools.ipToInt("127.0.0.1"));
		assertEquals(0xC0A80102, PkgTools.ipToInt("192.168.1.2"));
		assertEquals(0, PkgTools.ipToInt("1.2"));
	}

	public static class ApnProvider extends ContentProvider {
		static String user;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "user" });
			if (user != null) {
				cursor.addRow(new Object[] { user });
			}
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void networkAndApn() {
		// PkgTools keeps the ConnectivityManager of the first application; each test has its own.
		ReflectionHelpers.setStaticField(PkgTools.class, "connectivityManager", null);
		Context context = RuntimeEnvironment.getApplication();
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		assertEquals(wifi, PkgTools.getActiveNetworkInfo());

		assertEquals("nomatch", PkgTools.getApnType(context));
		Robolectric.setupContentProvider(ApnProvider.class, "telephony");
		ApnProvider.user = null;
		assertEquals("nomatch", PkgTools.getApnType(context));
		ApnProvider.user = "CMWAP#1";
		assertEquals("cmwap", PkgTools.getApnType(context));
		ApnProvider.user = "uninet";
		assertEquals("uninet", PkgTools.getApnType(context));

		assertEquals("3gwap", PkgTools.matchApnType("3gwap"));
		assertEquals("ctnet", PkgTools.matchApnType("ctnet:1"));
		assertEquals("nomatch", PkgTools.matchApnType("internet"));
		assertEquals("nomatch", PkgTools.matchApnType(null));

		assertEquals(PkgTools.APN_CT_NET, PkgTools.parseUnitCode("a\u4e0b\u7ae0"));
		assertEquals(PkgTools.APN_CM_NET, PkgTools.parseUnitCode("\u4e0b\u9875"));
		assertEquals(PkgTools.APN_CT_WAP, PkgTools.parseUnitCode("\u4e0b\u4e00\u7ae0"));
		assertEquals(PkgTools.APN_CM_WAP, PkgTools.parseUnitCode("\u4e0b\u4e00\u9875x"));
		assertEquals(PkgTools.APN_NONE, PkgTools.parseUnitCode("\u4e0b\u4e00"));
		assertEquals(PkgTools.APN_NONE, PkgTools.parseUnitCode("\u4e0b"));
	}

	@Test
	public void httpConnections() throws Exception {
		TestHttpServer server = new TestHttpServer("127.0.0.1", 0, bytes(1, 2, 3));
		try {
			HttpURLConnection conn = PkgTools.openHttpConnectionWithHost("http://files.example/a/b", "127.0.0.1",
					server.port());
			assertEquals(200, conn.getResponseCode());
			assertEquals("/a/b", server.uris.get(0));
			assertEquals("files.example", server.headers.get(0).getFirst("X-Online-Host"));
			assertEquals("http://127.0.0.1",
					PkgTools.openHttpConnectionWithHost("http://files.example", "127.0.0.1", 80).getURL().toString());

			conn = PkgTools.openProxyConnection("http://files.example/c", "127.0.0.1", server.port());
			assertEquals(200, conn.getResponseCode());
			assertEquals("http://files.example/c", server.uris.get(1));
		} finally {
			server.server.stop(0);
		}
	}
}
