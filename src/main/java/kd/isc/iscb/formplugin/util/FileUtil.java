/*
 * Reads a UTF-8 text resource from the /demo/ classpath folder and returns it as a string. A
 * missing resource or a read failure is turned into an IscBizException.
 */
package kd.isc.iscb.formplugin.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.isc.iscb.util.except.IscBizException;

/**
 * 文件工具：读取随插件发布的示例文件
 */
public class FileUtil {

	private FileUtil() {
	}

	/**
	 * 读取示例文件（类路径 /demo/ 下，UTF-8 文本），供编辑器的“示例”区显示
	 */
	public static String loadDemoFile(String name) {
		try (InputStream in = FileUtil.class.getResourceAsStream("/demo/" + name)) {
			// getResourceAsStream returns null rather than throwing when the resource is absent.
			if (in == null) {
				throw new IscBizException("示例文件不存在：" + name);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IscBizException("示例文件读取失败：" + name, e);
		}
	}
}
