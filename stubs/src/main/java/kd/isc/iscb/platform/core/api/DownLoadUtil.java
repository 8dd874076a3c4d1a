// Stand-in for the product core's DownLoadUtil: the text (UTF-8) of an uploaded file, read from its url
// (file:, http:, https:) or local path.
package kd.isc.iscb.platform.core.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import kd.isc.iscb.util.except.IscBizException;

public class DownLoadUtil {
	public static String getData(String url) throws IOException {
		if (url == null || url.trim().isEmpty()) {
			throw new IscBizException("文件地址为空。");
		}
		try (InputStream in = url.matches("(?i)(file|https?):.*") ? new URL(url).openStream() : Files.newInputStream(Paths.get(url))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
