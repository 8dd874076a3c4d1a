// Stand-in for the kd.bos platform's FileService: files by path, under the host's file folder.
package kd.bos.fileservice;

import java.io.File;

public class FileService {
	private final File root;

	public FileService(File root) {
		this.root = root;
	}

	public boolean exists(String path) {
		return path != null && new File(root, path).exists();
	}
}
