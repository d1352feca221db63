/*
 * Static helpers for packing and parsing byte buffers, text, query strings and HTTP connections on
 * Android. Numbers are read and written in big- or little-endian order at explicit offsets, and
 * strings move between UTF-8, UTF-16 and length-prefixed binary forms, with paired writers and
 * readers such as stringArrayToBytes/bytesToStringArray,
 * writeShortPrefixedString/readShortPrefixedString and writePaddedLong/parseAsciiLong. The network
 * side caches one ConnectivityManager, reads the preferred APN row and classifies its user name by
 * prefix, and opens HttpURLConnections either through a rewritten gateway host or an HTTP proxy.
 * Several text helpers turn null or malformed input into an empty string or null, while the byte
 * readers and writers assume valid offsets. The state shared across calls is the cached
 * ConnectivityManager and the public APN prefix strings.
 */
package com.tencent.mobileqq.utils.httputils;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.tencent.qphone.base.util.BaseApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PkgTools {
	/**
	 * Value parseUnitCode returns when no recognised character pair is found; the codes 1 to 4
	 * below are its other results.
	 */
	public static final int APN_NONE = 0;

	/**
	 * Fetched lazily by getActiveNetworkInfo and reused afterwards; the first call does the
	 * lookup.
	 */
	private static ConnectivityManager connectivityManager;

	/**
	 * Widens a signed byte to 0..255, e.g. (byte) -1 gives 255.
	 */
	public static int toUnsignedByte(byte b) {
		return b & 0xff;
	}

	/**
	 * Looks the service up from the application context only while the cached field is null; the
	 * returned NetworkInfo is null when the platform has no active network.
	 */
	public static NetworkInfo getActiveNetworkInfo() {
		if (connectivityManager == null) {
			connectivityManager = (ConnectivityManager) BaseApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		return connectivityManager.getActiveNetworkInfo();
	}

	/**
	 * Big-endian: {0x12, 0x34} gives 0x1234. The result is a short, so 0xFFFF comes back as -1; a
	 * null array gives 0, but pos and pos + 1 must be in range.
	 */
	public static short readUInt16(byte[] arr, int pos) {
		return arr == null ? (short) 0 : (short) (((0xFF & (arr[pos])) << 8)
				+ ((0xFF & (arr[pos + 1])) << 0));
	}

	/**
	 * Big-endian into a long so the full 0..4294967295 range stays positive; null gives 0,
	 * otherwise four bytes from pos must exist.
	 */
	public static long readUInt32(byte[] arr, int pos) {
		return arr == null ? 0 : ((0xFFL & (arr[pos])) << 24)
				+ ((0xFFL & (arr[pos + 1])) << 16)
				+ ((0xFFL & (arr[pos + 2])) << 8)
				+ ((0xFFL & (arr[pos + 3])) << 0);
	}

	/**
	 * Low byte first: {0x34, 0x12} gives 0x1234.
	 */
	public static short readInt16LittleEndian(byte[] buf, int offset) {
		int r0 = (buf[offset]) & 0xFF;
		int r1 = (buf[offset + 1]) & 0xFF;

		r1 <<= 8;

		return (short) (r0 + r1);
	}

	/**
	 * Low byte first, returned in a long so the value is never negative, e.g. {0xFF, 0xFF, 0xFF,
	 * 0xFF} gives 4294967295.
	 */
	public static long readInt32LittleEndian(byte[] buf, int offset) {
		long r0 = (buf[offset + 0]) & 0xFF;
		long r1 = (buf[offset + 1]) & 0xFF;
		long r2 = (buf[offset + 2]) & 0xFF;
		long r3 = (buf[offset + 3]) & 0xFF;

		return r0 << 0 | r1 << 8 | r2 << 16 | r3 << 24;
	}

	/**
	 * The high 32 bits come from pos + 4 .. pos + 7 and the low 32 bits from pos .. pos + 3, each
	 * half big-endian, so the two 4-byte halves are swapped compared with a plain big-endian long.
	 */
	public static long readInt64(byte[] arr, int pos) {
		return ((0xFFL & (arr[pos + 4])) << 56)
				+ ((0xFFL & (arr[pos + 5])) << 48)
				+ ((0xFFL & (arr[pos + 6])) << 40)
				+ ((0xFFL & (arr[pos + 7])) << 32)
				+ ((0xFFL & (arr[pos + 0])) << 24)
				+ ((0xFFL & (arr[pos + 1])) << 16)
				+ ((0xFFL & (arr[pos + 2])) << 8)
				+ ((0xFFL & (arr[pos + 3])) << 0);
	}

	/**
	 * Writes only the low 32 bits of value, least significant byte first; the inverse of
	 * readInt32LittleEndian.
	 */
	public static void writeInt32LittleEndian(byte[] bs, int offset,
			long value) {
		bs[offset + 0] = (byte) (value >> 0);
		bs[offset + 1] = (byte) (value >> 8);
		bs[offset + 2] = (byte) (value >> 16);
		bs[offset + 3] = (byte) (value >> 24);
	}

	/**
	 * Big-endian, high byte at pos; readUInt16 reads it back.
	 */
	public static void writeInt16(byte[] arr, int pos, short value) {
		arr[pos] = (byte) (value >> 8);
		arr[pos + 1] = ((byte) value);
	}

	/**
	 * Keeps only the low 32 bits of value, big-endian; readUInt32 reads it back as an unsigned
	 * long.
	 */
	public static void writeInt32(byte[] arr, int pos, long value) {
		arr[pos] = (byte) (value >> 24);
		arr[pos + 1] = (byte) (value >> 16);
		arr[pos + 2] = (byte) (value >> 8);
		arr[pos + 3] = ((byte) value);
	}

	/**
	 * Same as writePaddedLong after widening to long.
	 */
	public static void writePaddedInt(int value, byte[] buffer, int offset,
			int size, String encoding) {
		writePaddedLong(value, buffer, offset, size, encoding);
	}

	/**
	 * Writes the decimal digits right-aligned in a size-byte field filled with spaces, e.g. 42
	 * with size 5 gives "   42"; parseAsciiLong reads such a field back.
	 */
	public static void writePaddedLong(long value, byte[] buffer, int offset,
			int size, String encoding) {
		try {
			byte[] digits = (value + "").getBytes(encoding);
			byte[] base = new byte[size];

			for (int i = 0; i < base.length; i++) {
				base[i] = " ".getBytes(encoding)[0];
			}
			// If the digits are longer than size, the negative start offset makes arraycopy throw;
			// the catch below then leaves buffer untouched, as it does for an unknown encoding.
			copyBytesTo(base, base.length - digits.length, digits,
					digits.length);
			copyBytesTo(buffer, offset, base, base.length);
		} catch (Exception e) {
		}
	}

	/**
	 * Argument order is destination first, unlike System.arraycopy; copies src[0..size) into dest
	 * at destOffset.
	 */
	public static void copyBytesTo(byte[] dest, int destOffset, byte[] src,
			int size) {
		copyBytesRange(dest, destOffset, src, 0, size);
	}

	/**
	 * Copies src[srcOffset..srcOffset + size) to the start of dest.
	 */
	public static void copyBytesFrom(byte[] src, int srcOffset, byte[] dest,
			int size) {
		copyBytesRange(dest, 0, src, srcOffset, size);
	}

	public static void copyBytesRange(byte[] dest, int destOffset, byte[] src,
			int srcOffset, int size) {
		System.arraycopy(src, srcOffset, dest, destOffset, size);
	}

	/**
	 * Two uppercase hex digits per byte with no separator, e.g. {0x0A, (byte) 0xFF} gives "0AFF";
	 * hexToBytes reverses it.
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuffer buf = new StringBuffer();

		for (int i = 0; i < bytes.length; i++) {
			buf.append(byteToHex(bytes[i]));
		}

		return buf.toString();
	}

	/**
	 * Case-insensitive: "0aFF" gives {0x0A, 0xFF}. Returns null for an empty string, an odd length
	 * or any non-hex character.
	 */
	public static byte[] hexToBytes(String hex) {
		int length = hex.length();
		String upper = hex.toUpperCase();

		// Each output byte needs exactly two characters, so only even, non-zero lengths are
		// decoded.
		if (length % 2 == 0 && length != 0) {
			byte[] result = new byte[length / 2];
			char[] chars = upper.toCharArray();

			for (int i = 0; i < length / 2; i++) {
				char u = chars[2 * i];
				char l = chars[2 * i + 1];

				int b = 0x00;

				if (u >= '0' && u <= '9') {
					b += (u - '0') << 4;
				} else if (u >= 'A' && u <= 'F') {
					b += (10 + (u - 'A')) << 4;
				} else {
					return null;
				}

				if (l >= '0' && l <= '9') {
					b += l - '0';
				} else if (l >= 'A' && l <= 'F') {
					b += 10 + (l - 'A');
				} else {
					return null;
				}

				result[i] = (byte) b;
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Splits the byte into high and low nibbles; (byte) 0xAF gives "AF". The mask before >>> stops
	 * sign extension from leaking into the high nibble.
	 */
	public static String byteToHex(byte b) {
		int h = (b & 0xf0) >>> 4;
		int l = b & 0x0f;

		char[] sb = new char[2];

		if (h > 9) {
			sb[0] = (char) ('A'+ (h - 10));
		} else {
			sb[0] = (char) (h + '0');
		}

		if (l > 9) {
			sb[1] = (char) ('A'+ (l - 10));
		} else {
			sb[1] = (char) (l + '0');
		}

		return String.valueOf(sb[0]) + String.valueOf(sb[1]);
	}

	/**
	 * Null equals only null; arrays of different length are unequal before any byte is compared.
	 */
	public static boolean bytesEqual(byte[] b1, byte[] b2) {
		if (b1 == null && b2 == null) {
			return true;
		} else if (b1 == null || b2 == null) {
			return false;
		} else if (b1.length != b2.length) {
			return false;
		} else {
			return bytesEqualUpTo(b1, b2, b1.length);
		}

	}

	/**
	 * Compares only the first min(b1.length, b2.length, n) bytes, so {1, 2} and {1, 2, 3} with n =
	 * 3 are equal. The same array object is equal without a scan.
	 */
	public static boolean bytesEqualUpTo(byte[] b1, byte[] b2, int n) {
		if (b1 == null && b2 == null) {
			return true;
		} else if (b1 == null || b2 == null) {
			return false;
		} else if (b1 == b2) {
			return true;
		} else {
			for (int i = 0; i < b1.length && i < b2.length && i < n; i++) {
				if (b1[i] != b2[i]) {
					return false;
				}
			}

			return true;
		}
	}

	/**
	 * Returns false when either string is null, even if both are. Characters match when equal,
	 * when their uppercase forms match, or when the lowercase forms of those uppercase forms
	 * match.
	 */
	public static boolean equalsIgnoreCase(String s1, String s2) {
		if (s1 == null || s2 == null || s1.length() != s2.length()) {
			return false;
		}

		char[] data1 = s1.toCharArray();
		char[] data2 = s2.toCharArray();

		for (int i = 0; i < data1.length; i++) {
			char c1 = data1[i];
			char c2 = data2[i];

			if (c1 != c2) {
				char u1 = Character.toUpperCase(c1);
				char u2 = Character.toUpperCase(c2);

				if (u1 != u2 && Character.toLowerCase(u1) != Character.toLowerCase(u2)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Treats exactly two bytes as a big-endian unsigned 16-bit number by placing them in the low
	 * half of a zeroed 4-byte buffer, so {0x01, 0x00} gives "256" and {0xFF, 0xFF} gives "65535".
	 * Any other length or null gives "".
	 */
	public static String bytesToUnsignedString(byte[] bytes) {
		String s = "";

		if (bytes != null && bytes.length == 2) {
			byte[] longbits = new byte[4];

			copyBytesTo(longbits, 2, bytes, 2);
			long value = readUInt32(longbits, 0);
			s = (value + "");
		}

		return s;
	}
	

	/**
	 * Splits on every '&', keeping empty pieces: "a=1&&b" gives ["a=1", "", "b"]. No '&' gives the
	 * whole string as one element, and null gives an empty Vector.
	 */
	public static Vector splitAmpersandParams(String string) {
		Vector params = new Vector();

		if (string == null) {
			return params;
		} else {
			int amp = string.indexOf('&');

			if (amp != -1) {
				params.addElement(string.substring(0, amp));

				string = string.substring(amp + 1);

				int amp2 = string.indexOf('&');

				while (amp != -1 && amp2 != -1) {
					params.addElement(string.substring(0, amp2));

					string = string.substring(amp2 + 1);
					amp2 = string.indexOf('&');
				}

				params.addElement(string);

			} else {
				params.addElement(string);
			}
		}

		return params;
	}

	/**
	 * Splits text on ',' into out; returns the number of parts stored,
	 * or -1 if an argument is null or the text is too long.
	 */
	public static int splitByComma(String[] out, String text) {
		// Precondition: out has at least one slot, since the first part is stored without a length
		// check.
		int count = 1;

		if (out == null || text == null) {
			return -1;
		}

		// Texts of 2560 characters or more are rejected.
		if (text.length() >= 2560) {
			return -1;
		}

		int comma = text.indexOf(',');

		if (comma == -1) {
			out[0] = text;
			return count;
		}

		out[0] = text.substring(0, comma);

		// Once out is full the remaining text is dropped and out.length is returned, e.g. out of
		// length 3 with "a,b,c,d" holds a, b, c and returns 3.
		if (count == out.length) {
			return count;
		}

		String rest = text.substring(comma + 1);
		int next;

		while ((next = rest.indexOf(',')) != -1) {
			out[count] = rest.substring(0, next);
			count++;

			if (count == out.length) {
				return count;
			}

			rest = rest.substring(next + 1);
		}

		// The text after the last comma becomes the final part, so "a,b" stores "a" and "b" and
		// returns 2.
		out[count] = rest;

		return count + 1;
	}

	/**
	 * Finds the value of name at the very start of params or after an '&'; with "a=1&b=2" and name
	 * "b", the match of "&b=" at 3 gives startIdx 3 + 1 + 1 + 1 = 6 and the value "2". The first
	 * such match wins, and "" means missing or empty input.
	 */
	public static String getQueryParamValue(String name, String params) {
		String value = "";

		if (name == null || params == null || name.length() == 0
				|| params.length() == 0) {
			return value;
		} else {
			int nlen = name.length();
			int nLoc = params.indexOf(name + "=");
			int nLoc2 = params.indexOf("&" + name + "=");

			boolean atStart = params.startsWith(name + "=");

			int startIdx;

			if (nLoc == 0) {
				startIdx = nLoc + nlen + 1;
			} else if (nLoc2 != -1) {
				startIdx = nLoc2 + 1 + nlen + 1;
			} else if (atStart) {
				startIdx = nlen + 1;
			} else {
				return value;
			}

			// The value runs to the next '&' or to the end of params.
			int end = params.indexOf('&', startIdx);

			if (end == -1) {
				return params.substring(startIdx);
			} else {
				return params.substring(startIdx, end);
			}
		}

	}

	/**
	 * Same lookup as getQueryParamValue but keeps the last parameter with that name, so "a=1&a=2"
	 * gives "2"; "" means absent.
	 */
	public static String getLastQueryParamValue(String name, String params) {
		if (name == null || params == null) {
			return "";
		} else {
			String nvname = name + "=";
			int nvnameLen = nvname.length();

			if (params.length() == 0) {
				return "";
			} else {
				if (nvnameLen == 0) {
					return "";
				} else {
					int loc = params.indexOf(nvname);

					switch (loc) {
					case -1:
						return "";
					default:
						int lastloc = -1;
						int newloc = loc;

						// move to the last occurrence of "name=" that starts a parameter, so "b=" in
						// "ab=" is skipped
						while (newloc != -1) {
							if (newloc == 0 || params.charAt(newloc - 1) == '&') {
								lastloc = newloc;
							}
							newloc = params.indexOf(nvname, newloc + 1);
						}

						if (lastloc == -1) {
							return "";
						}

						// The search for '&' starts at the name itself, which cannot contain one,
						// so it finds the end of this parameter's value.
						int ends = params.indexOf('&', lastloc);

						if (ends == -1) {
							return params.substring(lastloc + nvnameLen);
						} else {
							return params.substring(lastloc + nvnameLen, ends);
						}

					}

				}

			}

		}

	}

	/**
	 * Percent-encodes the separator and whitespace characters that would break a query string,
	 * plus ESCAPE_MARKER and the character right after it; everything else passes through
	 * unchanged, e.g. "a b" gives "a%20b" and "=" gives "%3d".
	 */
	public static String urlEncode(String raw) {
		StringBuffer buf = new StringBuffer();

		if (raw == null) {
			return "";
		} else {
			char[] data = raw.toCharArray();
			int datalen = data.length;

			for (int i = 0; i < datalen; i++) {
				if (data[i] == ' ' || data[i] == '&' || data[i] == ','
						|| data[i] == '\r' || data[i] == '\t' || data[i] == '\n'
						|| data[i] == '%' || data[i] == '=') {
					buf.append(encodeCharAsPercent(data[i]));
				} else if (data[i] == ESCAPE_MARKER) {
					buf.append(encodeCharAsPercent(data[i]));
				} else if (i > 0 && data[i - 1] == ESCAPE_MARKER) {
					buf.append(encodeCharAsPercent(data[i]));
				} else {
					buf.append(data[i]);
				}

			}

			return buf.toString();
		}

	}

	/**
	 * Deletes every character below space, including tab, CR and LF; the index only advances when
	 * nothing was removed, so consecutive control characters are all caught.
	 */
	public static String stripControlChars(String text) {
		if (text == null) {
			return null;
		} else {
			int i = 0;

			StringBuffer buf = new StringBuffer(text);

			while (i < buf.length() && buf.length() > 0) {
				if (buf.charAt(i) < ' ') {
					buf.deleteCharAt(i);
				} else {
					i++;
				}
			}

			return buf.toString();
		}

	}

	/**
	 * A CR byte can only appear in UTF-8 as the CR character itself, since multi-byte sequences
	 * use bytes of 0x80 and above, so swapping it for a space in the encoded bytes keeps the text
	 * valid. Null input gives null.
	 */
	public static String replaceCarriageReturns(String text) {
		byte[] data = null;
		String ret = null;

		if (text != null) {
			try {
				data = text.getBytes("utf-8");

				for (int i = 0; i < data.length; i++) {
					if (data[i] == '\r') {
						data[i] = ' ';
					}
				}

				ret = new String(data, "utf-8");
			} catch (UnsupportedEncodingException e) {
				ret = null;
			}
		}

		return ret;
	}

	/**
	 * Keeps empty pieces: "a,,b" on "," gives ["a", "", "b"]. Precondition: text and delim are
	 * non-null and delim is non-empty.
	 */
	public static String[] splitByDelimiter(String text, String delim) {
		Vector chunks = new Vector();
		int searchStart = 0;

		int i;
		while ((i = text.indexOf(delim, searchStart)) != -1) {
			chunks.addElement(text.substring(searchStart, i));
			searchStart = i + delim.length();
		}

		chunks.addElement(text.substring(searchStart, text.length()));

		String[] result = new String[chunks.size()];
		for (i = 0; i < result.length; i++) {
			result[i] = (String) chunks.elementAt(i);
		}

		return result;
	}

	/**
	 * Reads the "user" column of the preferred APN row, lowercases it and returns the first prefix
	 * constant it starts with, checking six of them in this order. "nomatch" comes back for no
	 * row, no match or any exception, and the cursor is closed in every case.
	 */
	public static String getApnType(Context context) {
		Cursor query = null;
		String apntype = "nomatch"; 
		try {
			query = context.getContentResolver().query(preferApnUri, null, null,
							null, null);

			if (query == null) {
				return apntype;
			} else {

				query.moveToFirst();

				String user = query.getString(query.getColumnIndex("user")).toLowerCase();

				if (user.startsWith(CT_NET_APN)) {
					apntype = CT_NET_APN;
				} else if (user.startsWith(CT_WAP_APN)) {
					apntype = CT_WAP_APN;
				} else if (user.startsWith(CM_NET_APN)) {
					apntype = CM_NET_APN;
				} else if (user.startsWith(CM_WAP_APN)) {
					apntype = CM_WAP_APN;
				} else if (user.startsWith(UNI_NET_APN)) {
					apntype = UNI_NET_APN;
				} else if (user.startsWith(UNI_WAP_APN)) {
					apntype = UNI_WAP_APN;
				}
				
			}

		} catch (Exception e) {
		} finally {
			if (query != null) {
				query.close();
			}

		}

		return apntype;
	}

	/**
	 * Static initialisers run before any static method, so this is set before getApnType uses it.
	 */
	private static Uri preferApnUri = Uri.parse("content://telephony/carriers/preferapn");

	public static String CT_NET_APN = "ctnet";

	public static final int APN_CT_NET = 1;
	
	public static String CT_WAP_APN = "ctwap";

	public static final int APN_CT_WAP = 2;
	
	public static String CM_NET_APN ="cmnet";

	public static final int APN_CM_NET = 3;
	
	public static String CM_WAP_APN = "cmwap";

	public static final int APN_CM_WAP = 4;

	public static String UNI_NET_APN = "uninet";

	public static String UNI_WAP_APN = "uniwap";

	public static String THREE_G_NET_APN = "3gnet";

	public static String THREE_G_WAP_APN ="3gwap";

	/**
	 * Scans for the first position where the marker character is followed by one of the recognised
	 * second characters (or a three-character form), returns the matching APN_* code and stops
	 * there. The i + 2 and i + 3 checks keep the look-ahead inside the array; a three-character
	 * form whose third character does not match leaves the scan running.
	 */
	public static int parseUnitCode(String url) {
		int code = PkgTools.APN_NONE;
		char[] chars = url.toCharArray();
		
		int len = chars.length;
		
		for (int i = 0; i < len; i ++) {
			if (chars[i] == '下') {
				if (i + 2 <= len) {
					switch (chars[i + 1]) {
					case '章':
						code = PkgTools.APN_CT_NET;
						break;
					case '页':
						code = PkgTools.APN_CM_NET;
						break;
					case '一':
						if (i + 3 <= len) {
							switch (chars[i + 2]) {
							case '章':
								code = PkgTools.APN_CT_WAP;
								break;
							case '页':
								code = PkgTools.APN_CM_WAP;
								break;
							}
						}
						break;
					}
				}
			}
			
			if (code > 0) {
				break;
			}
		}
		
		return code;
	}
	/**
	 * Like getApnType but on a given string and with eight prefixes, adding the two 3g ones; null
	 * or no match gives "nomatch". The input is not lowercased here.
	 */
	public static String matchApnType(String str) {
		String apntype = "nomatch"; 
		try {
			if (str == null) {
				return apntype;
			}
			if (str.startsWith(CT_NET_APN)) {
				apntype = CT_NET_APN;
			} else if (str.startsWith(CT_WAP_APN)) {
				apntype = CT_WAP_APN;
			} else if (str.startsWith(CM_NET_APN)) {
				apntype = CM_NET_APN;
			} else if (str.startsWith(CM_WAP_APN)) {
				apntype = CM_WAP_APN;
			} else if (str.startsWith(UNI_NET_APN)) {
				apntype = UNI_NET_APN;
			} else if (str.startsWith(UNI_WAP_APN)) {
				apntype = UNI_WAP_APN;
			} else if (str.startsWith(THREE_G_NET_APN)) {
				apntype = THREE_G_NET_APN;
			} else if (str.startsWith(THREE_G_WAP_APN)) {
				apntype = THREE_G_WAP_APN;
			}
		} catch (Exception e){
		} 
		return apntype;
	}

	/**
	 * Decodes the whole array as UTF-16 big-endian through decodeUtf16Be, so an odd length throws
	 * IllegalArgumentException.
	 */
	public static String decodeUtfBytes(byte[] bytes) {
		return decodeUtf16Be(bytes, 0, bytes.length);
	}

	/**
	 * DataInputStream.readUTF expects a 2-byte big-endian length before modified UTF-8 data, so
	 * the segment is copied behind such a header; len therefore has to fit in 16 bits. Any
	 * failure, such as malformed data or a bad range, returns "".
	 */
	public static String decodeUtfSegment(byte[] bytes, int offset, int len) {
		String ret = "";
		DataInputStream dis = null;
		ByteArrayInputStream bais = null;

		try {
			byte[] wrapper = new byte[len + 2];
			wrapper[0] = (byte) (len >> 8);
			wrapper[1] = (byte) (len & 0xFF);

			System.arraycopy(bytes, offset, wrapper, 2, len);

			bais = new ByteArrayInputStream(wrapper);
			dis = new DataInputStream(bais);

			ret = dis.readUTF();
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
				}
			}

			if (bais != null) {
				try {
					bais.close();
				} catch (IOException e) {
				}
			}
		}
		return ret;
	}

	/**
	 * Replaces every non-overlapping match; matches are found in orig while edits go into buffer,
	 * and offset tracks how far earlier replacements shifted positions. "aXbX" with X to YY: delta
	 * 1, the first edit at 1, the second at 3 + 1 = 4, giving "aYYbYY". search must be non-empty.
	 */
	public static String replaceAll(String orig, String search, String replace) {
		int start = 0;
		int sLen = search.length();
		int rLen = replace.length();
		int delta = rLen - sLen;
		int offset = 0;

		StringBuffer buffer = new StringBuffer(orig);

		while ((start = orig.indexOf(search, start)) != -1) {
			start += sLen;

			int s2 = start + offset;

			buffer.delete(start - sLen + offset, s2);
			buffer.insert(start - sLen + offset, replace);

			offset += delta;
		}

		return buffer.toString();
	}
	
	/**
	 * Returns only the text from start onward with every match replaced, e.g. ("a-b-c", 2, "-",
	 * "+") gives "b+c". Each match adds one level of recursion.
	 */
	public static String replaceFrom(String orig, int start, String search, String replace) {
		int ss = orig.indexOf(search, start);
		
		if (ss == -1) {
			return orig.substring(start);
		} else {
			int sLen = search.length();

            StringBuffer buffer = new StringBuffer();

            buffer.append(orig.substring(start, ss)).append(replace).append(replaceFrom(orig, ss + sLen, search, replace));

            return buffer.toString();
		}
		
	}

	/**
	 * Removes spaces and parses as an int, throwing NumberFormatException on anything else or on
	 * values outside int range; name does not affect the result.
	 */
	public static long readIntField(String s, String name) {
		String s1 = s.replace(" ", "");
		return Integer.valueOf(s1);
	}

	/**
	 * As readIntField but with the full long range.
	 */
	public static long readLongField(String s, String name) {
		String s1 = s.replace(" ", "");
		return Long.valueOf(s1);
	}

	/**
	 * Each byte becomes one character, and trim drops the space padding written by
	 * writePaddedLong, so "   42" gives 42; non-digits throw NumberFormatException.
	 */
	public static Long parseAsciiLong(byte[] bytes, int start, int len) {
		StringBuffer numBuf = new StringBuffer();

		for (int i = 0; i < len; i++) {
			numBuf.append((char) bytes[start + i]);
		}
		return Long.parseLong(numBuf.toString().trim());//trim the space
	}

	/**
	 * Reads records of a 4-byte big-endian length followed by that many UTF-8 bytes, the format
	 * stringArrayToBytes writes. A length larger than the bytes left, or a truncated length
	 * header, gives null; empty input gives an empty array.
	 */
	public static String[] bytesToStringArray(byte[] bytes) {
		ArrayList strings = new ArrayList();
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		DataInputStream dis = new DataInputStream(bais);

		try {
			while (dis.available() > 0) {
				int length = dis.readInt(); //the length of following content
				if (length > dis.available()) {
					return null;
				}
				byte[] data = new byte[length];

				dis.read(data);

				String s;
				try {
					s = new String(data, "utf-8");
				} catch (UnsupportedEncodingException e) {
					s = new String(data); //通常这部分try失败是不会见的，用默认方法
				}

				strings.add(s);
			}
		} catch (IOException e) {
			return null;
		}

		return (String[]) strings.toArray(new String[strings.size()]);
	}

	/**
	 * Each element becomes a 4-byte big-endian byte count followed by its UTF-8 bytes, e.g. ["ab"]
	 * gives 00 00 00 02 61 62. Elements must be non-null.
	 */
	public static byte[] stringArrayToBytes(String[] arr) {
		if (arr == null) {
			return null;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		int i = 0;

		try {
			byte[] data;

			for (i = 0; i < arr.length; i++) {
				try {
					data = arr[i].getBytes("utf-8");
				} catch (UnsupportedEncodingException e) {
					data = arr[i].getBytes();
				}

				dos.writeInt(data.length);
				dos.write(data);
			}

			dos.flush();

			data = baos.toByteArray();

			dos.close();
			baos.close();

			return data;
		} catch (IOException e) {
		}
		// if write all successfully, will return in try block

		return null;

	}

	/**
	 * Every element must be a String, or the cast throws ClassCastException.
	 */
	public static byte[] listToBytes(List list) {
		String[] arr = new String[list.size()];

		for (int i = 0; i < list.size(); i++) {
			arr[i] = (String) list.get(i);
		}

		return stringArrayToBytes(arr);
	}

	public static String longToIpString(long longIP) {
		StringBuffer buf = new StringBuffer(16);

		for (int i = 3; i >= 0; i--) {
			buf.append(255 & longIP % 256);
			longIP /= 256;

			if (i != 0)
				buf.append('.');
		}

		return buf.toString();
	}

	public static String longToIpStringAlt(long longIP) {
		StringBuffer buf = new StringBuffer(16);

		for (int i = 3; i >= 0; i--) {
			buf.insert(0, 255 & longIP % 256);
			longIP /= 256;

			if (i != 0)
				buf.insert(0, '.');
		}

		return buf.toString();
	}

	public static HttpURLConnection openHttpConnectionWithHost(String url,
			String virtualHost, int port) throws IOException {
		String host;
		String file;
		String httpStr = "http://";

		int slash = url.indexOf('/', httpStr.length());

		if (slash < 0) {
			host = url.substring(httpStr.length());
			file = "";
		} else {
			host = url.substring(httpStr.length(), slash);
			file = url.substring(slash);
		}

		URL url2;

		if (port != 80) {
			url2 = new URL(httpStr + virtualHost + ":" + port + file);
		} else {
			url2 = new URL(httpStr + virtualHost + file);
		}

		HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
		conn.setRequestProperty("X-Online-Host", host);

		return conn;
	}

	/**
	 * Routes the connection through an HTTP proxy at proxyIP:proxyPort; nothing is sent until the
	 * caller connects.
	 */
	public static HttpURLConnection openProxyConnection(final String url,
			final String proxyIP, final int proxyPort) throws IOException {
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyIP, proxyPort));

		URL url2 = new URL(url);

		HttpURLConnection conn = (HttpURLConnection) url2.openConnection(proxy);

		return conn;
	}

	public static final char ESCAPE_MARKER = 0x14;
	
	/**
	 * Lowercase hex with at least two digits: tab (9) gives "%09", '=' gives "%3d"; characters
	 * above 0xFF produce more than two digits.
	 */
	public static String encodeCharAsPercent(char c) {
		String encoded = Integer.toHexString(c);

		if (encoded.length() == 1) {
			return "%0" + encoded;
		}

		return "%" + encoded;
	}

	/**
	 * Encodes each char on its own into a buffer sized for four bytes per char, then copies the
	 * used part out; 'é' (0xE9) gives C3 A9. A null string gives null.
	 */
	public static byte[] encodeUtf8(String text) {
		if (text == null) {
			return null;
		}

		int textLen = text.length();
		byte[] bData = new byte[textLen * 4];
		int pos = 0;

		for (int i = 0; i < textLen; i++) {
			char c = text.charAt(i);

			if (c < 0x80) {
				bData[pos++] = (byte) c;
			} else if (c < 0x800) {
				bData[pos++] = (byte) (0xC0 | 0x1f & c >> 6);
				bData[pos++] = (byte) (0x80 | 0x3f & c);
			} else if (c < 0x10000) {
				bData[pos++] = (byte) (0xE0 | 0x0f & c >> 12);
				bData[pos++] = (byte) (0x80 | 0x3f & c >> 6);
				bData[pos++] = (byte) (0x80 | 0x3f & c >> 0);
			} else if (c < 0x200000) {
				bData[pos++] = (byte) (0xF0 | 0x07 & c >> 18);
				bData[pos++] = (byte) (0x80 | 0x3f & c >> 12);
				bData[pos++] = (byte) (0x80 | 0x3f & c >> 6);
				bData[pos++] = (byte) (0x80 | 0x3f & c >> 0);
			}
		}

		byte[] aData = new byte[pos];

		for (int i = 0; i < pos; i++) {
			aData[i] = bData[i];
		}

		return aData;
	}

	/**
	 * Two bytes per char, high byte first: "A" gives 00 41.
	 */
	public static byte[] encodeUtf16Be(String text) {
		int len = text.length();
		byte[] result = new byte[len<<1];
		int count = 0;
		
		for (int i = 0; i < len; i++) {
			char u = text.charAt(i);

			result[count++] = (byte) (u >> 8);
			result[count++] = (byte) (u & 0xff);
		}
		
		return result;
	}

	/**
	 * Two bytes per char, low byte first: "A" gives 41 00.
	 */
	public static byte[] encodeUtf16Le(String text) {
		int len = text.length();
		byte[] result = new byte[len << 1];
		int count = 0;

		for (int i = 0; i < len; i++) {
			char u = text.charAt(i);

			result[count++] = (byte) (u & 0xff);
			result[count++] = (byte) (u >> 8);
		}

		return result;
	}

	/**
	 * Precondition: len is even and offset + len is within the array, otherwise
	 * IllegalArgumentException. Each byte pair forms one char, high byte first, and the mask drops
	 * the sign bits of the high byte.
	 */
	public static String decodeUtf16Be(final byte[] bytes, final int offset,
			final int len) {

		if (offset + len > bytes.length || (len % 2 != 0)) {
			throw new IllegalArgumentException();
		}
		StringBuffer sb = new StringBuffer();

		for (int i = offset; i < offset + len / 2; ++i) {
			final int c = ((bytes[offset + (i - offset) * 2] << 8) | (0xFF & bytes[offset + (i - offset) * 2 + 1])) & 0xFFFF;

			sb.append((char) c);
		}

		return sb.toString();
	}

	/**
	 * Writes a 2-byte big-endian byte count, then the UTF-16BE bytes. readShortPrefixedString
	 * reads the count as a signed short, so at most 32767 bytes round-trip.
	 */
	public static void writeShortPrefixedString(String str, OutputStream out)
			throws IOException {
		DataOutputStream dos = new DataOutputStream(out);
		byte[] data = encodeUtf16Be(str);

		dos.writeShort(data.length);
		dos.write(data);
	}
	
	/**
	 * Reads the signed length written by writeShortPrefixedString, then blocks until exactly that
	 * many bytes arrive, throwing EOFException if the stream ends first.
	 */
	public static String readShortPrefixedString(InputStream in) throws IOException {
		DataInputStream dis = new DataInputStream(in);
	    byte[] data = new byte[dis.readShort()];
	    dis.readFully(data);
	    return decodeUtf16Be(data,0,data.length);
	}

	/**
	 * Same as decodeUtfSegment: modified UTF-8 without a length header, "" on failure.
	 */
	public static String readModifiedUtf(byte[] data, int offset, int len) {
		return decodeUtfSegment(data, offset, len);
	}

	/**
	 * Each '%' consumes the next two characters as hex, so "a%3Db" gives "a=b". If they are
	 * missing or not hex, a space is appended and the two positions are still skipped.
	 */
	public static String urlDecode(String raw) {
		StringBuffer buf = new StringBuffer();

		if (raw == null) {
			return "";
		} else {
			char[] data = raw.toCharArray();
			int datalen = data.length;

			if (datalen == 0) {
				return "";
			} else {
				for (int i = 0; i < datalen; i++) {
					if (data[i] == '%') {
						char c;

						try {
							String sub = String.valueOf(data, i + 1, 2);
							c = (char) Integer.parseInt(sub, 16);
						} catch (Exception e) {
							c = ' ';
						}

						buf.append(c);
						i += 2;
					} else {
						buf.append(data[i]);
					}

				}

				return buf.toString();
			}

		}

	}
    
    public static int ipToInt(String ipAddress) {  
        int result = 0; 
        byte[] addrBytes = new byte[4];
		try {
			String[] ipAddressSplit = ipAddress.split("\\.");
			addrBytes[0] = (byte) (Integer.parseInt(ipAddressSplit[0]) & 0xFF);
			addrBytes[1] = (byte) (Integer.parseInt(ipAddressSplit[1]) & 0xFF);
			addrBytes[2] = (byte) (Integer.parseInt(ipAddressSplit[2]) & 0xFF);
			addrBytes[3] = (byte) (Integer.parseInt(ipAddressSplit[3]) & 0xFF);
			result = (addrBytes[3] & 0xFF)  
			| (addrBytes[2] << 8 & 0xFF00)  
			| (addrBytes[1] << 16 & 0xFF0000)  
			| (addrBytes[0] << 24 & 0xFF000000); 
		} catch (Exception e) {
			e.printStackTrace();
		}
     
     return result;  
 }  

	/**
	 * 功能：截去字符串头尾的空格。
	 */
	public static String trimWhitespace(String org) {
		// Drops leading and trailing characters at or below space, like String.trim, and returns
		// the same string object when nothing is removed.
		int orgLen = org.length();
		char[] orgBuf = org.toCharArray();

		int beginning = 0;

		while (beginning < orgLen && orgBuf[beginning] <= ' ') {
			beginning++;
		}

		int ending = orgLen;

		while (beginning < ending && orgBuf[ending - 1] <= ' ') {
			--ending;
		}

		if (beginning > 0 || ending < org.length()) {
			org = org.substring(beginning, ending);
		}

		return org;
	}
	
	private PkgTools() {
	}

}
