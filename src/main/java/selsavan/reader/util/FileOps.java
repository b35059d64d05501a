/*
 * Null-tolerant file system helpers that report outcomes as booleans rather than throwing:
 * checking, creating, resetting, copying, moving and deleting files and folders, opening streams,
 * and listing or clearing entries under directories from AppConstants and PathConstants. String
 * overloads trim their argument and reject null or blank input before delegating to the File
 * versions. Creation and copy helpers first secure the parent folder through ensureDirectory, and
 * moveFile chains copyFile with deleteRegularFile.
 */
package selsavan.reader.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileOps {

	/**
	 * The private constructor leaves only the static methods in use.
	 */
	private FileOps() {
	}

	public static void deleteFileIfExists(File file) {
		if (file.exists()) {
			file.delete();
		}
	}
	
    public static boolean deletePath(String path) {
    	if (path == null || (path = path.trim()).equals("")) {
    		return false;
    	}
    	File file = new File(path);
    	// Dispatches on what exists at the path now; a missing path goes to deleteRegularFile,
    	// which reports true.
    	return isDirectory(file) ? deleteDirectory(file) : deleteRegularFile(file);
    }
	
	public static boolean pathExists(File path) {
		return (path == null) ? false : path.exists();
	}

	public static boolean isDirectory(File dir) {
		return (dir == null) ? false : dir.isDirectory();
	}
	
    public static boolean isDirectory(String path) {
    	if (path == null || (path = path.trim()).equals("")) {
    		return false;
    	}
    	
    	return isDirectory(new File(path));
    }

    public static boolean isFile(File file) {
    	return (file == null) ? false : file.isFile();
    }
	
	public static boolean isFile(String path) {
    	if (path == null || (path = path.trim()).equals("")) {
    		return false;
    	}
		
		return isFile(new File(path));
	}
	
    /**
     * True if dir is already a folder; otherwise mkdirs runs, and it returns false when a regular
     * file occupies that path.
     */
    public static boolean ensureDirectory(File dir) {
    	if (dir == null) 
    		return false;
   
    	if (pathExists(dir) && isDirectory(dir)) 
    		return true;
    	else
    		return dir.mkdirs();
    }
	
    public static boolean ensureDirectory(String path) {
    	if (path == null || (path = path.trim()).equals("")) {
    		return false;
    	}
    	return ensureDirectory(new File(path));
    }
	
    /**
     * A bare name such as "a.txt" has a null parent, so ensureDirectory fails and this returns
     * false. createNewFile also returns false if a folder already occupies the path.
     */
    public static boolean ensureFile(File file) {
    	if (file == null) {
    		return false;
    	}
    	
    	/*如果已经是文件就返回真*/
    	if (pathExists(file) && isFile(file)) {
    		return true;
    	}
    	
    	/*保证父目录存在*/
    	if (!ensureDirectory(file.getParentFile())) {
    		return false;
    	}
    	
    	try {
    		return file.createNewFile();
    	} catch (IOException e) {
    		return false;
    	}
    }

    public static boolean ensureFile(String path) {
    	if (path == null || (path = path.trim()).equals("")) {
    		return false;
    	}
    	return ensureFile(new File(path));    	
    }

    /**
     * An existing regular file is deleted and recreated empty; a folder at the path is left, and
     * ensureFile then returns false.
     */
    public static boolean resetFile(File file) {
    	if (file == null) {
    		return false;
    	}
    	
    	if (pathExists(file) && isFile(file)) {
    		if (!file.delete()) {
    			return false;
    		}
    	}
    	
    	return ensureFile(file);
    }

    public static boolean resetFile(String path) {
    	if (path == null || (path = path.trim()).equals("")) {
    		return false;
    	}
    	
    	return resetFile(new File(path));
    }

    public static boolean moveFile(File srcFile, File dstFile) {
    	if (srcFile == null || dstFile == null) {
			return false;
		}
   	
    	// && short-circuits, so the source is deleted only after a successful copy; if that delete
    	// fails the result is false, but the copy stays at dstFile.
    	return (copyFile(srcFile, dstFile) && deleteRegularFile(srcFile));
    }   

    public static boolean deleteRegularFile(File file) {
    	if (file == null) 
    		return false;
   
    	// A missing path counts as already deleted, so repeated calls stay true; folders are
    	// refused.
    	if (!pathExists(file)) 
    		return true;
    	else 
    		if (file.isDirectory()) 
    			return false;
    		else 
    			return file.delete();    	
    }

    public static boolean deleteDirectory(File dir) {
    	if (dir == null) {
    		return false;
    	}
    	
    	if (!pathExists(dir)) {
    		return true;
    	}
    	
    	if (!isDirectory(dir)) {
    		return false;
    	}
    	
    	// Depth-first: children go first, and the walk stops at the first failure, leaving the
    	// folder partly emptied. A null listing gives false.
    	File[] childs = dir.listFiles();
    	
    	if (childs != null) {
	    	for (File child: childs) {
	    		if (child.isFile()) {
	    			if (!deleteRegularFile(child)) 
	    				return false;
	    		} else if (child.isDirectory()) {
	    			if (!deleteDirectory(child)) 
	    				return false;
	    		}
	    	}
	    	if (dir.delete()) 
	    		return true;
	    	else 
	    		return false;
    	} else 
    		return false;   
    }

	public static boolean copyFile(File srcFile, File dstFile) {
		if (srcFile == null || dstFile == null || !pathExists(srcFile) || !isFile(srcFile)) {
			return false;
		}

		// A folder at dstFile is refused; an existing file there is truncated and overwritten.
		if (pathExists(dstFile) && !isFile(dstFile)) {
			return false;
		}

		if (!ensureDirectory(dstFile.getParentFile())) {
			return false;
		}

		boolean success = false;
		InputStream is = null;
		OutputStream os = null;
		try {
			is = new FileInputStream(srcFile);
			os = new FileOutputStream(dstFile);
			byte[] buffer = new byte[1024];

			int length;

			while ((length = is.read(buffer)) != -1) {
				os.write(buffer, 0, length);
			}

			os.flush();
			success = true;
		} catch (Exception e) {
			success = false;
		} finally {
			try {
				os.close();
				is.close();
			} catch (Exception e) {
				success = false;
			}

		}
		return success;
	}

    public static boolean copyDirectory(File srcDir, File dstDir) {
    	if (srcDir == null || dstDir == null || !pathExists(srcDir) || !isDirectory(srcDir)) {
    		return false;
    	}
    	
    	if ((!pathExists(dstDir) || !isDirectory(dstDir)) && !ensureDirectory(dstDir)) {
    		return false;
    	}
    	
    	// success changes only when listFiles returns null. Nested copyFile and copyDirectory
    	// results are not checked, so true does not prove every child was copied.
    	boolean success = true;
    	
    	File[] childs = srcDir.listFiles();
    	
    	if (childs != null) {
    		for (int i = 0; i < childs.length; i++) {
    			if (childs[i].isFile()) {
    				// java.io.File collapses the doubled slash, so this resolves to dstDir/name.
    				File dst = new File(dstDir.getPath() + "//" + childs[i].getName());
    				copyFile(childs[i], dst);
    			} else if(childs[i].isDirectory()) {
    				File dst = new File(dstDir.getPath() + "//" + childs[i].getName());
    				copyDirectory(childs[i], dst);
    			}
    		}
    	} else {
    		success = false;
    	}
    	return success;
    }
    
    /**
     * Existing content is replaced, and the input stream is left open for the caller. Any read or
     * write failure gives false.
     */
    public static boolean writeStream(String file, InputStream is) {
    	boolean success = false;
    	
    	if (file == null || (file = file.trim()).equals("")) {
    		return false;
    	}
    	
    	File filePath = new File(file);
    	
    	if (!ensureDirectory(filePath.getParentFile())) {
    		return false;
    	}
    	
        OutputStream os = null; 
        
		try {
			File f = new File(file);
			
			os = new FileOutputStream(f);
			byte[] buffer = new byte[4096];
			
			int length;
			
			while ((length = is.read(buffer)) != -1) {
				os.write(buffer, 0, length);
			}
			
			os.flush();
			success = true;
		} catch (Exception e) {	
		} finally{
			try {
				os.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	return success;
    }
    
    /**
     * ensureDirectory's result is ignored; a parent that cannot be created surfaces as
     * FileNotFoundException. The caller must close the returned stream.
     */
    public static OutputStream openOutputStream(String path) throws FileNotFoundException {
    	File file = new File(path);
    	ensureDirectory(file.getParentFile());
    	return new FileOutputStream(file);
    }

    /**
     * Same as openOutputStream, except new bytes go after any existing content.
     */
    public static OutputStream openAppendStream(String path) throws FileNotFoundException {
    	File file = new File(path);
    	ensureDirectory(file.getParentFile());
    	return new FileOutputStream(file, true);
    }

    public static InputStream openInputStream(String path) throws FileNotFoundException {
    	File file = new File(path);
    	return new FileInputStream(file);
    }

	public static List listEntries(String folder) {
		// Returns bare names, not paths, of entries in AppConstants.outlineDir + folder; a missing
		// or unlistable folder gives an empty list.
		File file = new File(AppConstants.outlineDir + folder + File.separator);
		List content = new ArrayList();
		if (file.exists()) {
			String[] list = file.list();
			if (list != null) {
				for (String entry : list) {
					content.add(entry);
				}
			}
		}
		return content;
	}
	
	/**
	 * 列出目录下的文件名
	 */
	public static List listEntriesAt(String folder) {
		// Same listing, but under PathConstants.tmpDir.
		File file = new File(PathConstants.tmpDir + folder + File.separator);
		List content = new ArrayList();
		if (file.exists()) {
			String[] list = file.list();
			if (list != null) {
				for (String entry : list) {
					content.add(entry);
				}
			}
		}
		return content;
	}

    public static void deleteEntry(String folder, String name) {
    	// Only a regular file is removed; a folder of that name stays.
    	File file = new File(AppConstants.outlineDir + folder + File.separator + name);
    	if(file.exists()){
    		if(file.isFile()){
    			file.delete();
    		}
    	}
    }

    public static void clearContents(String folder) {
    	// Uses PathConstants.outlineDir, unlike deleteEntry and removeEntry, which use
    	// AppConstants.outlineDir. Only direct children are deleted and the folder itself stays.
    	// File.delete cannot remove a non-empty subfolder, so such subfolders remain.
    	File file = new File(PathConstants.outlineDir + folder);
    	if(file.exists()){
    		if(file.isFile()){
    			file.delete();
    		}
    		else if (file.isDirectory()) {
    			File[] childs = file.listFiles();
    			if(childs != null){
    				for (int i = 0; i < childs.length; i++) {
    					deleteFileIfExists(childs[i]);
    				}
    			}
    		}
    	}
    }
    
    public static void removeEntry(String name) {
    	File file = new File(AppConstants.outlineDir + name);
    	if(file.exists()){
    		if(file.isFile()){
    			file.delete();
    		}
    		else if (file.isDirectory()) {
    			File[] childs = file.listFiles();
    			if(childs != null){
    				for (int i = 0; i < childs.length; i++) {
    					deleteFileIfExists(childs[i]);
    				}
    			}
    		}
    	}
		// Runs in every case: for a folder it succeeds only if every child was removed above, and
		// for a missing path File.delete just returns false.
		file.delete();
    }

	public static String getUpgradeDirPath() {
		// Ends with a separator so callers can append file names directly; the folder is created
		// on the way if needed.
		return getUpgradeDir().getPath() + File.separatorChar;
	}
	
	public static File getUpgradeDir() {
		// rootDir is joined to "upgrade" with no separator added, and the folder is made with all
		// its parents when missing.
		File upgradeDir = new File(PathConstants.rootDir  + "upgrade");
		if(!upgradeDir.exists()) {
			upgradeDir.mkdirs();
		}
		return upgradeDir;
	}
	
	/**
	 * A null argument is ignored, and a close failure is only printed.
	 */
	public static void closeQuietly(Closeable closeable) {
		if(closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
