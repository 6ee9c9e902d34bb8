/*
 * File helpers built on java.io.File and streams: copying a file, deleting a file or a whole
 * directory tree, renaming, checking existence, creating a file if it is absent and getting the
 * external storage root. Most errors become a false return instead of an exception.
 */
package app.util2;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    private static boolean writeStream(InputStream src, File dst) {
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024*4];
                int len;
                // Copies in 4 KB chunks until read returns -1 at end of stream. If writing fails,
                // dst can be left partly written and false is returned.
                while((len = src.read(buf)) >= 0) {
                    out.write(buf, 0, len);
                }
                return true;
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean copyFile(File src, File dst) {
        try {
            InputStream in = new FileInputStream(src);
            try {
                return writeStream(in, dst);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

	//해당 폴더와 그 안의 파일들을 전체 삭제하는 함수
    public static boolean deleteDirectory(String dirPath) {
    	try {
    		File folder = new File(dirPath);

    		if (folder.exists()) {
	    		File[] files = folder.listFiles();
	    		// listFiles gives null when dirPath names a plain file, so the loop then throws
	    		// and the method returns false without deleting it.
	    		for(File file : files) {
	    			if(file.isDirectory()) {
	    				deleteDirectory(file.getAbsolutePath());
	    			} else {
	    				file.delete();
	    			}
	    		}
    		}

    		folder.delete();
    		return true;
		} catch (Exception e) {
			return false;
		}
    }

    // 파일 삭제
    public static boolean deleteFile(String filePath) {
    	try {
			File file = new File(filePath);
			// A path that does not exist counts as already deleted and returns true.
			if(file.exists())
				return file.delete();
		} catch (Exception e) {
			return false;
		}

    	return true;
    }

    // 파일존재 여부
    public static boolean exsitFile(String filePath) {
		File file = new File(filePath);
		return file.exists();
    }

    // 파일 얻기(없다면 생성)
    public static File getFile(File baseFile, String filePath) {
        File file = new File(baseFile, filePath);
        if(!file.exists()) {
            try {
                // Parent directories are not created. If creation fails, the trace is printed and
                // the File is still returned.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }
    
    public static String getRootPath(Context context) {
		return Environment.getExternalStorageDirectory().toString();
    }

    // 파일이름 변경
    public static boolean renameFile(String orginFilepath, String newFilePath) {
        try {
            File originFile = new File(orginFilepath);
            File newFile = new File(newFilePath);

            return originFile.renameTo(newFile);
        } catch (Exception e) {
            return false;
        }
    }

}
