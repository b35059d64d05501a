/*
 * Uploads queued reading actions to a remote service and deletes downloaded book files from
 * external storage. uploadPendingRecords reads the network state from the SharedPreferences given
 * to the constructor, takes the pending actions from BookRepository and posts them as one JSON
 * batch in an AsyncTask; on success the repository's actions are cleared on the main thread. Book
 * deletion runs on a separate thread and rebuilds the file path from the book name and type. The
 * no-argument constructor leaves prefs null, so only the other constructor supports uploads.
 */
package selsavan.reader.util;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.List;

import selsavan.reader.MbookReaderApplication;
import selsavan.reader.config.UrlConfig;
import selsavan.reader.db.BookRepository;
import selsavan.reader.entity.Segment;
import selsavan.reader.net2.HttpClient2;

import org.json.JSONObject;

public class BookFileManager {

	SharedPreferences prefs;
	
	public BookFileManager(SharedPreferences p) {
		prefs = p;
	}
	
	public BookFileManager() {}
	
	public void uploadPendingRecords() {
		String netstatus = prefs.getString("netstatus", "");
		// Uploads only when the stored "netstatus" is the string "2"; with no actions pending no
		// task is started.
		if(netstatus.equals(String.valueOf(2))) {
			List<Segment> segs = BookRepository.getInstance().getBookActions();
      if (segs.size() > 0) {
      	new UploadRecordTask(segs).execute(new String[]{""});
      }
		}
	}
	
	public class UploadRecordTask extends AsyncTask<String, Void, Boolean>{
  	
  	private List<Segment> records;

  	UploadRecordTask(List<Segment> records) {
  		this.records = records;
 	  }
  	
    /**
     * The host is the part of UrlConfig.DOMAIN before any colon, with port 8300. Each Segment
     * becomes one JSON object: label goes to code, url to createTime, start to type, end to source
     * and path to catalog, while device, MAC and login values come from prefs and the application.
     */
    protected Boolean doInBackground(String... params) {
      boolean isSuccess = true;
      if(records.size()<=0) return false;
      try {
        String url = "http://" + UrlConfig.DOMAIN.split(":")[0] + ":8300/nr_data/client/interfacecloud!recordCloudData.htm";
        String deviceId = prefs.getString("pmac", "");
        String userMac = MbookReaderApplication.macAddress;
        String wxId = prefs.getString("isLogin", "");
        StringBuilder info = new StringBuilder();
  			for(int i = 0;i<records.size();i++) {
  				Segment record = records.get(i);
      		info.append("{\"deviceId\":\"").append(deviceId).append("\",");
      		info.append("\"userMac\":\"").append(userMac).append("\",");
      		info.append("\"wxId\":\"").append(wxId).append("\",");
  		    info.append("\"code\":\"").append(record.label).append("\",");
  		    info.append("\"createTime\":\"").append(record.url).append("\",");
  		    info.append("\"type\":").append(record.start).append(",");
  		    info.append("\"source\":").append(record.end).append(",");
      		info.append("\"catalog\":\"").append(record.path);
      		info.append("\"}");
  		    if(i < records.size()-1) {
  		    	info.append(",");
  		    }
  			}
        String param = "{\"head\":{\"method\":\"DATA_CLOUD_P_ACT\"},\"body\":{\"info\":[" + info + "]}}";
        String resultString = HttpClient2.post(url,param);
        Log.i("recordUpload","resultString === "+resultString);
        // Success needs a non-empty response whose resultCode is 0; an empty reply, a non-zero
        // code or any exception, including bad JSON, yields false.
        if (resultString != null && !resultString.equals("")) {
          JSONObject resultBody = new JSONObject(resultString);
          int resultCode = resultBody.getInt("resultCode");
          if (resultCode != 0) {
            isSuccess = false;
          }
        } else {
          isSuccess = false;
        }
      } catch (Exception e) {
        e.printStackTrace();
        isSuccess = false;
      }
      return isSuccess;
    }

    /**
     * Runs on the main thread and clears the stored actions only after a successful upload, so
     * failed batches stay queued for the next call.
     */
    protected void onPostExecute(Boolean result) {
    	super.onPostExecute(result);
    	if(result) {
    		BookRepository.getInstance().clearBookActions();
    	}
    }

  }
	
	/**
	 * Returns at once; the deletion runs on a new thread and reports nothing back to the caller.
	 */
	public void deleteBookAsync(String bookName, int bookType) {
		new DeleteBookThread(bookName, bookType).start();
	}
	
	private class DeleteBookThread extends Thread{
	
			private String bookName;
			private int bookType;
			
			public DeleteBookThread(String bookName, int bookType) {
				super();
				this.bookName = bookName;
				this.bookType = bookType;
			}
			
			@Override
			public void run() {
				deleteBookFile(bookName, bookType);
			}
	}
	
	private void deleteBookFile(String bookName, int bookType) {
		// Builds <external storage>/navyanhui/book/<ext>/<bookName><.ext>, where BookDownloader saves; for example, type 3
		// with "a" gives .../book/pdf/a.pdf.
		String fullPath = Environment
					.getExternalStorageDirectory()
					+ File.separator
					+ "navyanhui"
					+ File.separator
					+ "book" + File.separator + getFileExtension(bookType)
					+ File.separator + bookName;
		String bookExtension = null;
		// Types 0 and below delete nothing; a missing file is left alone.
		if(bookType > 0) {
			if (bookType == 1) {
				bookExtension = ".txt";
			} else if (bookType == 3) {
				bookExtension = ".pdf";
			} else if (bookType == 4) {
				bookExtension = ".epub";
			} 
			File bookFile = new File(fullPath + bookExtension);
			if (bookFile.exists()) {
				bookFile.delete();
			}
		} 
	}
	
	// 根据不同的图书类型判断出对应的文件后缀名
	private String getFileExtension(int bookType) {
		String fileExtension = null;
		switch (bookType) {
		case 1:
			fileExtension = "txt";
			break;
		case 3:
			fileExtension = "pdf";
			break;
		case 4:
			fileExtension = "epub";
			break;
		}
		return fileExtension;
	}
}
