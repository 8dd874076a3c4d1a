// Stand-in for the product core's SolutionResourceUtil: a cloud solution made fit to be saved here, and its logo
// fetched over HTTP into the platform's image folder (ISC_FILE_ROOT/images, else the temp folder's).
package kd.isc.iscb.platform.core.solution;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.util.SystemProperties;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class SolutionResourceUtil {
	/** Fields that the solution lists and forms work out as they show a solution: not saved. */
	private static final List<String> SHOWN_ONLY = Arrays.asList("freemark", "off_shelf_img", "is_update", "is_enjoy", "enjoy_num");

	public static void removeUnnecessaryFields(Map<String, Object> solution) {
		solution.keySet().removeIf(k -> SHOWN_ONLY.contains(k) || k.startsWith("$"));
	}

	/** Fetches the logo (an address, or a path on the cloud resource centre) into the image folder; returns its path there. */
	public static String uploadLogoToFileServer(String cloudLogo) {
		if (StringUtil.isEmpty(cloudLogo)) {
			throw new IscBizException("云端方案没有图标。");
		}
		String url = cloudLogo.startsWith("http") ? cloudLogo
				: PublicResourceUtil.appInfo().getString("server_url").replaceAll("/+$", "") + "/" + cloudLogo.replaceAll("^/+", "");
		String name = url.replaceAll("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
		String path = "solution_logo/" + (name.isEmpty() ? "logo" : name);
		String root = SystemProperties.getWithEnv("ISC_FILE_ROOT");
		Path file = Paths.get(root != null ? root : System.getProperty("java.io.tmpdir"), "images", path);
		try {
			HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
			cn.setConnectTimeout(10000);
			cn.setReadTimeout(60000);
			if (cn.getResponseCode() >= 300) {
				throw new IscBizException("下载方案图标失败：HTTP " + cn.getResponseCode() + " " + url);
			}
			Files.createDirectories(file.getParent());
			try (InputStream in = cn.getInputStream()) {
				Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
			}
			return path;
		} catch (IOException e) {
			throw new IscBizException("下载方案图标失败：" + e.getMessage(), e);
		}
	}
}
