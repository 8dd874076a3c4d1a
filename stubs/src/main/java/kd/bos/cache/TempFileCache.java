// Stand-in for the kd.bos platform's TempFileCache: files kept for a while under a download url (here a local file).
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class TempFileCache {
	/** Keeps the stream's content as a file; its url is offered for download. */
	public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
		try {
			File dir = Files.createTempDirectory("isc-temp").toFile();
			File file = new File(dir, name);
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return file.toURI().toString();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public InputStream getInputStream(String url) {
		try {
			return Files.newInputStream(url.startsWith("file:") ? Paths.get(URI.create(url)) : Paths.get(url));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
