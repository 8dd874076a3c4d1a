// Stand-in for the product core's FileUtil: safe file names and paths, temporary files and their downloads.
package kd.isc.iscb.platform.core.util;

import java.io.File;
import java.net.URI;
import java.nio.file.Paths;

import kd.isc.iscb.util.except.IscBizException;

public class FileUtil {
	public static final String USER_HOME = System.getProperty("user.home");

	private FileUtil() {
	}

	/** Allows a temporary file's url to be downloaded from the entity's pages: the console host's downloads need no
	 * permission; the url must name a file that exists. */
	public static void addDownloadPermission(String entity, String url, String appId) {
		if (url == null || url.trim().isEmpty()) {
			throw new IscBizException("下载地址为空。");
		}
		if (url.startsWith("file:") && !new File(URI.create(url)).isFile()) {
			throw new IscBizException(String.format("下载文件（%s）不存在。", url));
		}
	}

	/** The name without the characters a file name may not hold. */
	public static String removeIllegalChar(String name) {
		return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "");
	}

	/** Refuses absolute paths and paths that climb out of their folder. */
	public static void checkFilePath(String path) {
		if (path == null || path.trim().isEmpty()) {
			throw new IscBizException("文件路径为空。");
		}
		String p = path.replace('\\', '/');
		if (p.startsWith("/") || p.matches("^[A-Za-z]:.*") || ("/" + p + "/").contains("/../")) {
			throw new IscBizException(String.format("文件路径（%s）不合法。", path));
		}
	}

	public static void delete(String path) {
		if (path != null) {
			Paths.get(path).toFile().delete();
		}
	}
}
