package selsavan.reader.util;

import android.util.Log;

import java.io.RandomAccessFile;

public class EncodingDetector {
	static final int MAX_SCAN_BYTES = 1024;
	
	/**
	 * Get the length of the trailing partial character of the byte[] in the given encoding.<br>
	 * For BIG5&GBK: scan backward for the first byte that is less than 128, the length
	 * is the distance away from this byte.<br>
	 * For UTF8: scan backward for the first byte that is not of the form "10xxxxxx", use
	 * the bits in this byte to interpret the number that those leading '1's represents, say,
	 * N, that is the number of bytes which made up this character. Use the 'offset' to compute
	 * the number of bytes of this particular character present, say, M; if M differs from N
	 * the length is M, otherwise 0.<br>
	 * For UTF16: always return 0, since we can tell exactly whether a char is completed.
	 */
	public static int trailingPartialCharLength(byte[] history, int offset, 
			Charsets encoding) {
		int trailPartialCharLength = 0;
		if (encoding == Charsets.GBK || encoding == Charsets.BIG5) {
			// At most 1024 bytes are scanned back. If no ASCII byte is found in that window, the
			// result stays 0. For example, with offset 10 and the last ASCII byte at index 6,
			// bytes 7 to 9 give a length of 3.
			int scanStart_gbk = offset > MAX_SCAN_BYTES ? offset - MAX_SCAN_BYTES :  0;
			for (int i = offset - 1; i >= scanStart_gbk; i--) {
				if ((history[i] & 0x00FF) <= 0x7F) {
					trailPartialCharLength = offset - i - 1;
					break;
				}
			}
		} else if (encoding == Charsets.UTF8 && (history[offset - 1] & 0x00FF) > 0x7F) {
			for (int i = offset - 1; i >= 0; i--) {
				if ((history[i] & 0x00FF) >> 6 != 2) {
					// Shifting by 2 drops the leading "11", and each further 1 bit adds a byte, so
					// 1110xxxx gives 3. For example, a lead byte at i=8 with offset 10 gives
					// bytesLeft 2 against 3 needed, so the result is 2. A complete character gives
					// 0.
					int tmp = (history[i] & 0x00FF) << 2;
					int bytesNum = 2;
					while ((tmp & 0x80) >= 0x80) {
						bytesNum++;
						tmp = tmp << 1;
					}
					int bytesLeft = offset - i;
					if (bytesNum != bytesLeft) {
						trailPartialCharLength = bytesLeft;
					}
					break;
				}
			}
		}
		return trailPartialCharLength;
	}
	
	/**
	 * Get the length of the leading continuation byte of the byte[] in the given encoding.<br>
	 * For BIG5&GBK: scan forward for the first byte that is less than 128, the length is
	 * the distance away from this byte.<br>
	 * For UTF8: scan forward for the first byte that is not of the form "10xxxxxx", the
	 * counter value is just the number of continuation bytes.<br>
	 * For UTF16: always return 0, since we can tell exactly whether a char is completed.
	 */
	public static int leadingContinuationBytes(byte[] history, int length, 
			Charsets encoding) {
		int leadContBytesLength = 0;
		if (encoding == Charsets.GBK || encoding == Charsets.BIG5) {
			// The result is the index of the first ASCII byte plus one, so that byte is counted.
			// It is 0 if none is found within the first 1024 bytes.
			if (length > MAX_SCAN_BYTES) {
				length = MAX_SCAN_BYTES;
			}
			for (int i = 0; i < length; i++) {
				if ((history[i] & 0x00FF) <=0x7F) {
					leadContBytesLength = i + 1;
					break;
				}
			}
		} else if (encoding == Charsets.UTF8 && (history[0] & 0x00FF) > 0x7F) {
			// Precondition: the array must hold a non-continuation byte after the leading run.
			while ((history[leadContBytesLength] & 0x00FF) >> 6 == 2) {
				leadContBytesLength++;
			}
		}
		return leadContBytesLength;
	}
	
	public static Charsets detectEncoding(RandomAccessFile raf) {
	  // GBK is the result when the file is shorter than 3 bytes, when no count wins, or when
	  // reading fails.
	  Charsets encoding = Charsets.GBK;
	  try {
	      // check BOM
	      raf.seek(0);
	      if (raf.length() >= 3) {
	        byte[] bom = new byte[3];
	        raf.read(bom);
	        // UTF-16 BOMs are matched on the first two bytes only; UTF-8 needs all three.
	        if ((bom[0] &0x0FF)==0xFF && (bom[1] &0x0FF)==0xFE) {
	          return Charsets.UTF16LE; 
	        } else if ((bom[0] &0x0FF)==0xFE && (bom[1] &0x0FF)==0xFF) {
	          return Charsets.UTF16BE; 
	        } else if ((bom[0] &0x0FF)==0xEF && (bom[1] &0x0FF)==0xBB && (bom[2] &0x0FF)==0xBF) {
	          return Charsets.UTF8; 
	        }
	        // bytes of the common character "的" in different encodings:
	        // GBK b5 c4, UTF-8 e7 9a 84, UTF-16LE 84 76, UTF-16BE 76 84, BIG5 aa ba
	        
	        // feed some bytes
	        int feedBufSize = 4096;
	        raf.seek(0);
	        byte[] feedBuf = new byte[feedBufSize];
	        // Up to 4096 bytes are read. For shorter files the rest stays zero, which matches no
	        // pattern.
	        raf.read(feedBuf);
	        int gbkCount = 0;
	        int utf8Count = 0;
	        int utf16beCount = 0;
	        int utf16leCount = 0;
	        int big5Count = 0;
	        // Counts byte patterns of one common character per encoding. After a match the index
	        // skips past it so the pattern's bytes are not counted twice.
	        for (int i = 0; i < feedBuf.length -2; i++) {
	          if (   (feedBuf[i] &0x0FF) == 0xB5 && (feedBuf[i+1] &0x0FF) == 0xC4) {
	            gbkCount++;
	            i++;
	          }else if((feedBuf[i] &0x0FF) == 0xE7 && (feedBuf[i+1] &0x0FF) == 0x9A && (feedBuf[i+2] &0x0FF) == 0x84) {
	            utf8Count++;
	            i+=2;
	          }else if((feedBuf[i] &0x0FF) == 0x84 && (feedBuf[i+1] &0x0FF) == 0x76) {
	        	utf16leCount++;
	        	i++;
	          }else if((feedBuf[i] &0x0FF) == 0x76 && (feedBuf[i+1] &0x0FF) == 0x84) {
	            utf16beCount++;
	            i++;
	          }else if((feedBuf[i] &0x0FF) == 0xAA && (feedBuf[i+1] &0x0FF) == 0xBA) {
	              big5Count++;
	              i++;
	            }
	        }
	        
	        // A winner must strictly exceed every other count, so ties leave GBK.
	        if (gbkCount > utf8Count && gbkCount > big5Count && gbkCount > utf16leCount && gbkCount > utf16beCount) {
	          encoding = Charsets.GBK;
	        }else if (utf8Count > gbkCount && utf8Count > big5Count && utf8Count > utf16leCount && utf8Count > utf16beCount) {
	          encoding = Charsets.UTF8;
	        }else if (utf16leCount > gbkCount && utf16leCount > big5Count && utf16leCount > utf8Count && utf16leCount > utf16beCount) {
	          encoding = Charsets.UTF16LE;
	        }else if (utf16beCount > gbkCount && utf16beCount > big5Count && utf16beCount > utf16leCount && utf16beCount > utf16leCount) {
	          encoding = Charsets.UTF16BE;
	        }else if (big5Count > gbkCount && big5Count >utf8Count && big5Count > utf16leCount && big5Count > utf16beCount) {
		      encoding = Charsets.BIG5;
		    }
	      }
	    } catch (Exception e) {
	      Log.e("File ERROR", "encoding detection failed.");
	    }
	    return encoding;
	  }
	
}
