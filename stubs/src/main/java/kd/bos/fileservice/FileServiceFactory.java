// Stand-in for the kd.bos platform's FileServiceFactory: the image files under the folder ISC_FILE_ROOT (else the temp folder).
package kd.bos.fileservice;

import java.io.File;

import kd.bos.util.SystemProperties;

public class FileServiceFactory {
	public static FileService getImageFileService() {
		String root = SystemProperties.getWithEnv("ISC_FILE_ROOT");
		return new FileService(new File(root != null ? root : System.getProperty("java.io.tmpdir"), "images"));
	}
}
