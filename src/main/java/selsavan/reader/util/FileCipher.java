/*
 * Obscures files by adding one to every byte modulo 256 and appending a plain ASCII marker, and
 * restores them by subtracting one from every byte except the trailing marker. Encryption streams
 * the input to the output in 1024-byte chunks, then reopens the output with RandomAccessFile to
 * write the marker, so the two steps must run in that order. Decryption works out how many bytes
 * to decode from the file length minus the default marker's length. hasMarker checks for that same
 * default marker to tell whether a file was produced this way.
 */
package selsavan.reader.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * 字节流加密、解密
 */
public class FileCipher {
	
	/**
	 * Default marker. decryptFile always drops exactly this many trailing bytes, and hasMarker
	 * matches only this exact text.
	 */
	private static final String MARKER = "blueread";

	public FileCipher() {
	}

	public static void encryptFile(String inFileName, String outFileName) {
		encryptWithMarker(inFileName, outFileName, MARKER);
	}

	/**
	 * Any exception during the copy is swallowed. The marker append sits outside the try, so it
	 * runs whether or not the copy finished. FileOutputStream truncates an existing output file.
	 */
	public static void encryptWithMarker(String inFileName, String outFileName, String marker) {
		File originalFile = new File(inFileName);
		File encryptFile = new File(outFileName);
		if (!encryptFile.getParentFile().exists()) {
			encryptFile.getParentFile().mkdirs();
		}
		try {
			InputStream is = new FileInputStream(originalFile);
			OutputStream out = new FileOutputStream(encryptFile);
			byte[] buffer = new byte[1024];
			byte[] outBuffer = new byte[1024];
			int r;
			int m = 0;
			while ((r = is.read(buffer)) > 0) {
				for (int i = 0; i < r; i++) {
					// buffer[i] is a signed byte, so m lies in -128..127. Adding one and casting
					// back to byte gives +1 modulo 256: 0x41 becomes 0x42, 0x7F becomes 0x80 and
					// 0xFF (-1) becomes 0x00.
					m = buffer[i];
					if (m == 255) {
						outBuffer[i] = 0;
					} else {
						m++;
						outBuffer[i] = (byte) m;
					}
				}
				out.write(outBuffer, 0, r);
				out.flush();
			}
			is.close();
			out.close();
		} catch (Exception exception) {
		}
		appendText(outFileName, marker);
	}

	/**
	 * Unlike encryptWithMarker, I/O failures propagate to the caller, and an existing output is
	 * deleted before writing.
	 */
	public static void encryptToFile(File originalFile, File encryptFile, String marker) throws IOException {
		if (!encryptFile.getParentFile().exists()) {
			encryptFile.getParentFile().mkdirs();
		}
		if (encryptFile.exists()) {
			encryptFile.delete();
		}
		encryptFile.createNewFile();
		InputStream is = new FileInputStream(originalFile);
		OutputStream out = new FileOutputStream(encryptFile);
		byte[] buffer = new byte[1024];
		byte[] outBuffer = new byte[1024];
		int r;
		int m = 0;
		while ((r = is.read(buffer)) > 0) {
			for (int i = 0; i < r; i++) {
				m = buffer[i];
				if (m == 255) {
					outBuffer[i] = 0;
				} else {
					m++;
					outBuffer[i] = (byte) m;
				}
			}
			out.write(outBuffer, 0, r);
			out.flush();
		}
		is.close();
		out.close();
		// In "rwd" mode each content update is written synchronously to storage; appendText closes
		// this handle.
		RandomAccessFile eFile = new RandomAccessFile(encryptFile, "rwd");
		appendText(eFile, marker);
	}
	
	/**
	 *  追加文件：使用RandomAccessFile
	 */
	public static void appendText(String fileName, String content){
		try {
			 // 打开一个随机访问文件流，按读写方式
			RandomAccessFile randomFile = new RandomAccessFile(fileName, "rw");
			 // 文件长度，字节数
			long fileLength = randomFile.length();
			// 将写文件指针移到文件尾
			randomFile.seek(fileLength);
			// writeBytes keeps only the low eight bits of each char, so content is expected to be
			// single-byte text such as the marker; "rw" mode creates the file if it is missing.
			randomFile.writeBytes(content);
			randomFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
    /**
     *  追加文件：使用RandomAccessFile
     */
    public static void appendText(RandomAccessFile raf, String content){
            // Takes ownership of raf: it is closed after the append, so the caller must not use it
            // again.
            try {
                    // 文件长度，字节数
                    long fileLength = raf.length();
                    // 将写文件指针移到文件尾
                    raf.seek(fileLength);
                    raf.writeBytes(content);
                    raf.close();
            } catch (IOException e) {
                    e.printStackTrace();
            }
    }

	/**
	 * 解密文件
	 * @param dfileName 文件路径
	 * @return 解密后文件路径
	 */
	public static String decryptFile(String dfileName) {
		// Output always goes to the single path AppConstants.loadImageTmpFile, deleted first, so
		// each call replaces the previous result; null is returned if the source is missing or
		// anything throws.
		String decfileName = AppConstants.loadImageTmpFile;
		int markerLength = MARKER.length();
		File dfile = new File(dfileName);
		if(!dfile.exists()) {
			return null;
		}
		File decfile = new File(decfileName);
		if (!decfile.getParentFile().exists()) {
			decfile.getParentFile().mkdirs();
		}
		if (decfile.exists()) {
			decfile.delete();
		}
		try {
			InputStream is = new FileInputStream(dfileName);
			OutputStream os = new FileOutputStream(decfileName);
			byte[] buffer = new byte[1024];
			byte[] outBuffer = new byte[1024];
			long flength = dfile.length();
			long temp = flength - markerLength;
			// Only the bytes before the marker are decoded. With the 8-byte marker, a 1508-byte
			// file gives temp 1500, size 1 plus 1 for remainder 476. The second read returns 484
			// bytes and r is cut to 476, which drops the marker.
			int remainder = (int) (temp % 1024);
			int size = 0;
			int readlenth = 0;
			size = (int) (temp >> 10);
			if (remainder != 0) {
				size++;// 总共更新的次数
			}
			int m = 0;
			int r;
			for (int i = 1; i <= size; i++) {
				r = is.read(buffer);
				if (r <= 0) {
					break;
				}
				readlenth++;
				if ((remainder != 0) && (size == readlenth)) {
					r = remainder;
				}
				for (int j = 0; j < r; j++) {
					m = buffer[j];
					// Inverse of encryption: 0 maps back to 255 (-1 as a byte), every other value
					// drops by one, and -128 (0x80) casts back to 127 (0x7F).
					if (m == 0) {
						outBuffer[j] = (byte) 255;
					} else {
						m--;
						outBuffer[j] = (byte) m;
					}
				}
				os.write(outBuffer, 0, r);
			}
			os.close();
			is.close();
			return decfileName;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return null;
	}

	/**
	 * Same decoding as decryptFile, but into a caller-chosen file with a caller-supplied marker
	 * length. It returns null only when dfile is missing; otherwise it returns the fixed success
	 * string, and I/O errors are printed, not reported.
	 */
	private static String decryptToFile(File dfile, File decfile, int markerLength) {
		if (!dfile.exists()) 
			return null;
		
		if (!decfile.getParentFile().exists()) 
			decfile.getParentFile().mkdirs();

		if (decfile.exists())
			decfile.delete();
		try {
			decfile.createNewFile();
			InputStream is = new FileInputStream(dfile);
			OutputStream os = new FileOutputStream(decfile);
			byte[] buffer = new byte[1024];
			byte[] outBuffer = new byte[1024];
			long flength = dfile.length();
			long temp = flength - markerLength;
			int remainder = (int) (temp % 1024);
			int size = 0;
			int readlenth = 0;
			size = (int) (temp >> 10);
			if (remainder != 0) {
				size++;// 总共更新的次数
			}
			int m = 0;
			int r;
			for (int i = 1; i <= size; i++) {
				r = is.read(buffer);
				if (r <= 0) {
					break;
				}
				readlenth++;
				if ((remainder != 0) && (size == readlenth)) {
					r = remainder;
				}
				for (int j = 0; j < r; j++) {
					m = buffer[j];
					if (m == 0) {
						outBuffer[j] = (byte) 255;
					} else {
						m--;
						outBuffer[j] = (byte) m;
					}
				}
				os.write(outBuffer, 0, r);
			}
			os.close();
			is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "decrypt success";
	}

	/**
	 * 检测文件末是否有标记，即是否有加密过
	 * @param file
	 * @return boolean
	 */
	public static boolean hasMarker(String file) {
		int markerLength = MARKER.length();
		File tmp = new File(file);
		if(tmp.exists()){
			StringBuffer sb = new StringBuffer();
			try {
				RandomAccessFile raf = new RandomAccessFile(file, "r");
				long mark = raf.length();
				// Reads the last markerLength bytes one at a time, earliest first, and compares
				// them as chars with MARKER. For a file shorter than the marker, seek gets a
				// negative offset and throws IOException, so the result is false.
				for (int i = markerLength; i >= 1; i--) {
					raf.seek(mark - i);
					char c = (char) raf.read();
					sb.append(c);
				}
				raf.close();
				if(MARKER.equals(sb.toString())){
					return true;
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
