/*
 * Copies a source folder tree into a destination folder, creating missing folders and copying only
 * files not already present, with the source modification time kept. main exposes this as the
 * mergefolder command and exits 0 on success, 1 otherwise.
 */
package Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtil {
    
    //Merges a folder at src into a folder at dst 
    //files that already exist in dst will not be overwritten.
    static int mergeFolder(String src, String dst) {
	File srcFolder = new File(src);
	File dstFolder = new File(dst);
	return mergeFolder(srcFolder, dstFolder);
    }
    static int mergeFolder(File srcFolder, File dstFolder) {
	// A missing source returns 1; a nonzero result from any subfolder stops the walk at once.
	if(srcFolder.exists()  == false) return 1;
	if(dstFolder.exists() == false) dstFolder.mkdirs();
	try {
	    for(File f : srcFolder.listFiles()) {
		File dstFile = new File(dstFolder, f.getName());
		if(f.isDirectory()) {
		    if(mergeFolder(f, dstFile) != 0) return 1;
		}
		else if(dstFile.exists() == false) {
		    try (FileChannel srcChannel = new FileInputStream(f).getChannel();
			 FileChannel dstChannel = new FileOutputStream(dstFile).getChannel()) {
			// Copies the whole file, from position 0 to the source size.
			dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
		    }
		    dstFile.setLastModified(f.lastModified());
		}
	    }
	} catch (IOException ioe) {
	    ioe.printStackTrace();
	    return 1;
	}
	return 0;
    }

    public static void main(String[] args) {
	int retcode = 1;
	if(args != null && args.length > 0) {
	    if(args[0].equals("mergefolder") && args.length > 2) {
		retcode = mergeFolder(args[1], args[2]);
	    }
	    // Usage is printed for any nonzero result, including a failed merge; with no arguments it
	    // exits 1 silently.
	    if(retcode != 0) {
		System.out.println("usage: FileUtil mergefolder src dst");
	    }
	}
	System.exit(retcode);
    }
}
