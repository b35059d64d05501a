/*
 * Fetches web resources over HttpURLConnection, either as one string or saved to a file.
 * downloadString buffers the whole response text, while downloadFile first checks for an existing
 * file and otherwise streams the body from openStream into FileHelper.saveStream. Each method
 * stores the last opened address in the url field, and failures come back as a null or -1 return
 * rather than an exception.
 */
package selsavan.reader.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlHelper {
	public UrlHelper() {
		super();
	}

	private URL url = null;

	/**下载URL内容*/
	public String downloadString(String urlAddr) {
		// Lines are joined without separators because readLine strips terminators. On any failure
		// null is returned, so a caller can tell it from content.
		StringBuffer sb = new StringBuffer();
		BufferedReader buffer = null;
		try {
			url = new URL(urlAddr);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			// InputStreamReader without a charset decodes with the platform default charset.
			buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			String nextLine = "";
			while ((nextLine = buffer.readLine()) != null) {
				sb.append(nextLine);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				buffer.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**下载文件
	 * @return -1 failed 1 exist 0 sucess */
	public int downloadFile(String urlAddr, String path, String filename) {
		InputStream inputStream = null;
		FileHelper fileHelper;
		try {
			fileHelper = new FileHelper();
			// The path is joined to filename by plain concatenation, so path must already end with
			// a separator; an existing file returns 1 without any network access.
			if (FileHelper.fileExists(path + filename)) {
				return 1;
			} else {
				inputStream = openStream(urlAddr);
				File resultFile = fileHelper.saveStream(path, filename, inputStream);
				if (resultFile == null) {
					return -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**获取网络资源的InputStream*/
	public InputStream openStream(String urlAddr) throws IOException {
		url = new URL(urlAddr);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		return urlConn.getInputStream();

	}
}
