/*
 * Encodes bytes to BASE64 text and decodes such text back into bytes, using the standard
 * 64-character alphabet with '=' padding. Encoding packs each 3 input bytes into a 24-bit value
 * and emits four 6-bit alphabet characters, inserting a space after every 15 groups. Decoding goes
 * through decodeToStream, which skips whitespace between 4-character groups, maps each character
 * with decodeChar and writes up to three bytes per group into a ByteArrayOutputStream.
 */
package selsavan.reader.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base642 {
	
	/**
	 * Translates the specified byte array into a BASE64 string.
	 * A space is inserted after every 60 output characters.
	 *
	 * @param buf the byte array (not null)
	 * @return the translated BASE64 string (not null)
	 */
	public static String encode( byte[] buf ) {
		int size = buf.length;
		StringBuffer sb = new StringBuffer(size * 3 / 2);
		int end = size - 3;
		int i = 0;
		int n = 0;
		while (i <= end) {
			int d = ((buf[i] & 0xFF) << 16) | ((buf[i + 1] & 0xFF) << 8) | (buf[i + 2] & 0xFF);
			sb.append(ALPHABET[(d >> 18) & 0x3F]);
			sb.append(ALPHABET[(d >> 12) & 0x3F]);
			sb.append(ALPHABET[(d >> 6) & 0x3F]);
			sb.append(ALPHABET[d & 0x3F]);
			i += 3;
			// n counts full groups since the last space, so the space goes in after the 15th
			// group, that is after 60 characters.
			if (n++ >= 14) {
				n = 0;
				sb.append(" ");
			}
		}
		// Two leftover bytes give three characters plus one '='; one leftover byte gives two
		// characters plus "==". A single byte 0x41 gives d = 0x410000 and so "QQ==".
		if (i == size - 2) {
			int d = ((buf[i] & 0xFF) << 16) | ((buf[i + 1] & 0xFF) << 8);
			sb.append(ALPHABET[(d >> 18) & 0x3F]);
			sb.append(ALPHABET[(d >> 12) & 0x3F]);
			sb.append(ALPHABET[(d >> 6) & 0x3F]);
			sb.append("=");
		} else if (i == size - 1) {
			int d = (buf[i] & 0xFF) << 16;
			sb.append(ALPHABET[(d >> 18) & 0x3F]);
			sb.append(ALPHABET[(d >> 12) & 0x3F]);
			sb.append("==");
		}
		return sb.toString();
	}
	
	private final static char[] ALPHABET =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	
  public static byte[] decode( String recodedBase64Str ) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
    	decodeToStream(recodedBase64Str, bos);
		} catch (IOException e) {
			throw new RuntimeException();
		}
    byte[] byteArray = bos.toByteArray();
    try {
			bos.close();
		} catch (IOException e) {
			System.err.println("Error while decoding BASE64: " + e.toString());
		}
    return byteArray;
  }
  
  private static int decodeChar(char n) {
		int code;
		if (n >= 'A' && n <= 'Z')
			code = n - 'A';
		else if (n >= 'a' && n <= 'z')
			code = 26 + n - 'a';
		else if (n >= '0' && n <= '9')
			code = 26 + 26 + n - '0';
		else {
			switch (n) {
			case '+':
				code = 62;
				break;
			case '/':
				code = 63;
				break;
			// Padding decodes as zero, so a padded group still builds a full 24-bit value;
			// decodeToStream stops before writing the bytes that padding stands for.
			case '=':
				code = 0;
				break;
			default:
				throw new RuntimeException("unexpected code: " + n);
			}
		}
		return code;
	}

	private static void decodeToStream(String source, OutputStream out)
			throws IOException {
		int length = source.length();
		int index = 0;
		// Any character up to and including the space is skipped only between groups, and every
		// group must have four characters or charAt throws. For "QQ==", cache is 0x410000, so one
		// byte 0x41 is written and the loop returns at the third character.
		while (true) {
			// skip whitespace and control characters between groups
			while (true) {
				if (index < length && source.charAt(index) <= ' ')
					index++;
				else
					break;
			}
			if (index == length)
				return;

			int cache = (decodeChar(source.charAt(index)) << 18)
					+ (decodeChar(source.charAt(index + 1)) << 12)
					+ (decodeChar(source.charAt(index + 2)) << 6)
					+ decodeChar(source.charAt(index + 3));
			out.write((cache >> 16) & 0xFF);
			if (source.charAt(index + 2) == '=')
				return;
			out.write((cache >> 8) & 0xFF);
			if (source.charAt(index + 3) == '=')
				return;
			out.write(cache & 0xFF);
			index += 4;
		}
	}
}
