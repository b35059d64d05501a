/*
 * Gathers file chores for the reader: creating files and folders under external storage, saving
 * streams, gunzipping, formatting sizes, recognizing book files by name, per-thread reusable
 * buffers and quiet closing. saveDecodedText reads a GBK text file through readFileText, decodes
 * it with CryptoUtil, and writes the result into navy.txt in the application's files directory via
 * appendText. If that fails, it writes an error message there via appendLine.
 */
package selsavan.reader.util;

import selsavan.reader.MbookReaderApplication;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class FileHelper {

	/**
	 * External storage root with a trailing slash; createFile and createDir prepend it, so their
	 * arguments are relative to that root.
	 */
	private static String rootDir = Environment.getExternalStorageDirectory() + "/";

	public String getRootDir() {
		return rootDir;
	}

	/**
	 * createNewFile's result is ignored, so an existing file is returned as is; a missing parent
	 * folder makes it throw IOException.
	 */
	public File createFile(String srcFileName) throws IOException {
		File file = new File(rootDir + srcFileName);
		file.createNewFile();
		return file;
	}

	/**
	 * mkdir creates only the last path segment, so intermediate folders must already exist.
	 */
	public File createDir(String srcDir) {
		File file = new File(rootDir + srcDir);
		file.mkdir();
		return file;
	}

	public static boolean fileExists(String fileStr) {
		File file = new File(fileStr);
		return file.exists();
	}

	/**
	 * listFiles gives null for a plain file or an unreadable folder, so those return false
	 * untouched. The recursive call already removes child folders, so child.delete() matters only
	 * for plain files, and the result reflects only the final delete of f.
	 */
	public static boolean deleteRecursively(File f) {
		boolean result = false;
		File[] files = f.listFiles();

		if (files != null) {
			for (File child : files) {
				if (child.isDirectory()) {
					deleteRecursively(child);
				}
				child.delete();
			}
			result = f.delete();
		}
		return result;
	}


	/**
	 * Save the file stream in local.
	 */
	public File saveStream(String dir, String file, InputStream ins) {
		OutputStream outputStream = null;
		File fileZip = null;
		try {
			createDir(dir);
			// dir is joined to file without a separator, so "books/" and "a.zip" give rootDir +
			// "books/a.zip". The input stream stays open for the caller. A failure is only
			// printed, and the partial file, or null, is still returned.
			fileZip = createFile(dir + file);
			outputStream = new FileOutputStream(fileZip);
			byte[] buffer = new byte[4096];
			int length;
			while ((length = ins.read(buffer)) != -1) {
				outputStream.write(buffer, 0, length);
			}
			outputStream.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return fileZip;
	}

	/**
	 * Convert the file length to string
	 */
	public static String formatSize(int fileSize) {
		// The argument is taken as kilobytes: 500 gives "500KB", 1536 gives "1.5MB", and 1024
		// stays "1024KB" because the test is strictly greater.
		String fileSizeStr = "";
		DecimalFormat df = new DecimalFormat("0.#");
		fileSizeStr = df.format(fileSize) + "KB";
		if (fileSize > 1024) {
			fileSizeStr = df.format(fileSize / 1024f) + "MB";
		}
		return fileSizeStr;
	}

	/**
	 * Convert the file length to string
	 */
	public static String formatSize(long fileSize) {
		String fileSizeStr = "";
		DecimalFormat df = new DecimalFormat("0.#");
		// Here the argument is bytes, and anything under 1024, including 0, shows as "1KB". For
		// example, 1572864 bytes gives 1536 KB, which reaches 1024 and becomes "1.5MB".
		float fSize = (float) (fileSize < 1024 ? 1 : fileSize / 1024f);
		fileSizeStr = df.format(fSize) + "KB";
		if (fSize >= 1024) {
			fileSizeStr = df.format((fSize / 1024f)) + "MB";
		}
		return fileSizeStr;
	}

	/**
	 * Gunzip the file
	 */
	public static boolean gunzipFile(String sourcefile, String targetfile) {
		// True only when the whole stream is inflated and both streams close without an exception;
		// an existing target is overwritten.
		boolean result = false;
		try {
			GZIPInputStream gzip = null;
			gzip = new GZIPInputStream(new FileInputStream(sourcefile));
			OutputStream gout = new FileOutputStream(targetfile);
			byte[] buffer = new byte[1024];
			int i;
			while ((i = gzip.read(buffer)) > 0) {
				gout.write(buffer, 0, i);
			}
			gzip.close();
			gout.close();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Judge the file whether is a book file.
	 */
	public static boolean isBookFile(String fileName) {
		boolean result = false;
		// Matching is by substring, not suffix: "book.txt.bak" counts, while a .txt name
		// containing "log" in any case, such as "changelog.txt", is rejected. .epub and .mbk names
		// are accepted whatever else they contain.
		if (fileName.toLowerCase().indexOf(".txt") > -1) {
			if (fileName.toUpperCase().indexOf("LOG") == -1) {
				result = true;
			}
		} else if (fileName.toLowerCase().indexOf(".epub") > -1
				|| fileName.toLowerCase().indexOf(".mbk") > -1) {
			result = true;
		}
		return result;
	}

	/**
	 * One StringBuffer per thread. Each get empties it, so a caller must be done with the previous
	 * contents before asking again on the same thread; the builder cache below works the same way.
	 */
	private static final ThreadLocal<StringBuffer> bufferCache = new ThreadLocal<StringBuffer>();

	public static StringBuffer getStringBuffer() {
		StringBuffer buffer = bufferCache.get();
		if (buffer == null) {
			buffer = new StringBuffer();
			bufferCache.set(buffer);
		}
		buffer.setLength(0);
		return buffer;
	}

	private static final ThreadLocal<StringBuilder> builderCache = new ThreadLocal<StringBuilder>();
	public static StringBuilder getStringBuilder() {
		StringBuilder builder = builderCache.get();
		if (builder == null) {
			builder = new StringBuilder();
			builderCache.set(builder);
		}
		builder.setLength(0);
		return builder;
	}

	/**
	 * Per-thread 8192-byte array; unlike the text caches it is not cleared, so it still holds what
	 * the last user wrote.
	 */
	private static final ThreadLocal<byte[]> byteCache = new ThreadLocal<byte[]>();
	public static byte[] getByteBuffer() {
		byte[] buff = byteCache.get();
		if (buff == null) {
			buff = new byte[8192];
			byteCache.set(buff);
		}
		return buff;
	}

	private static final Pattern spacePattern = Pattern.compile(" ");
	/**
	 * Only spaces become %20; no other character is escaped.
	 */
	public static String encodeSpaces(String url) {
		if (url.indexOf(" ") != -1) {
			url = spacePattern.matcher(url).replaceAll("%20");
		}
		return url;
	}

	public static void closeQuietly(Closeable stream) {
		if(stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void closeQuietly(Socket socket) {
		if(socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}







	/**
	 * Decodes the text of srcPath and writes it to navy.txt in the app's files directory;
	 * on failure an error message is written there instead.
	 */
	public static boolean saveDecodedText(String srcPath, String dstPath) {
		String content = "";
		boolean ok = false;		
		try {
			// readFileText joins lines without separators. dstPath goes only to CryptoUtil.decode,
			// since output always lands in navy.txt, and an empty decoded result leaves ok false
			// and navy.txt untouched.
			content = CryptoUtil.decode(readFileText(new File(srcPath)), dstPath);
			if (content.length() > 0) {
				File dstDir = MbookReaderApplication.getInstance().getFilesDir();
				if (!dstDir.exists())
					dstDir.mkdir();
				
				File dstFile = new File(MbookReaderApplication.getInstance().getFilesDir(), "navy.txt");
				if (!dstFile.exists())
					dstFile.createNewFile();
				else {
					// Deleting and recreating leaves navy.txt empty, so it ends up holding only
					// this decode's content.
					dstFile.delete();
					dstFile = new File(MbookReaderApplication.getInstance().getFilesDir(), "navy.txt");
					if (!dstFile.exists())
						dstFile.createNewFile();
				}
				ok = appendText(dstFile, content);
			}
		} catch (Exception e) {
			try {

				File dstDir = MbookReaderApplication.getInstance().getFilesDir();
				if (!dstDir.exists())
					dstDir.mkdir();
				
				File dstFile = new File(MbookReaderApplication.getInstance().getFilesDir(), "navy.txt");
				if (!dstFile.exists())
					dstFile.createNewFile();
				else {
					// navy.txt is deleted but not recreated here; appendLine's RandomAccessFile in
					// "rw" mode creates it again, and its result becomes the method's result.
					dstFile.delete();
					dstFile = new File(MbookReaderApplication.getInstance().getFilesDir(), "navy.txt");
				}
				ok = appendLine(MbookReaderApplication.getInstance().getFilesDir() + "/navy.txt", "书籍异常，请您重试~");
			} catch (Exception ex) {
			}
		}
		return ok;
	}


	public static boolean appendText(File file, String text) {
		BufferedWriter fw = null;
		try {
			// Append mode, encoded with the platform default charset.
			FileWriter fstream = new FileWriter(file, true);
			fw = new BufferedWriter(fstream);
			fw.write(text);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (fw != null)
					fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
   
	public static boolean appendLine(String fileName, String content) {
       boolean result = false;
       try {
           RandomAccessFile randomFile = new RandomAccessFile(fileName, "rw");
           long fileLength = randomFile.length();
           randomFile.seek(fileLength);
           // getBytes uses the default charset, and reading those bytes as ISO-8859-1 gives one
           // char per byte of equal value. writeBytes keeps the low eight bits, so it writes
           // exactly the default-charset bytes, followed by CRLF.
           String newStr = new String(content.getBytes(), "ISO-8859-1");
           randomFile.writeBytes(newStr + "\r\n");
           randomFile.close();

           // Every line read back is discarded; the pass affects the result only by raising
           // IOException, which leaves result false.
           FileReader reader = new FileReader(fileName);   
           BufferedReader br = new BufferedReader(reader);   
           String str = br.readLine();   
           while(str!= null)   
           {   
               str = br.readLine();   
           }
           reader.close();

           result = true;
       } catch (IOException e) {
       }
       return result;
   }

	public static boolean deleteFile(File file) {
		// Directories and missing paths give false without deleting anything.
		if (file.isFile() && file.exists())
			return file.delete();
		return false;
	}
	
	public static String readFileText(File file) {
		String text = "";
		try {
			if (file.isFile() && file.exists()) {
				// Decodes as GBK and drops line terminators. A path that is not a file gives "",
				// and on an exception the text read so far is returned.
				InputStreamReader read = new InputStreamReader(new FileInputStream(file), "GBK");
				BufferedReader br = new BufferedReader(read);
				String line = null;
				while ((line = br.readLine()) != null) {
					text = text + line;
				}
				read.close();
			}
		} catch (Exception e) {
		}
		return text;
	}
}
