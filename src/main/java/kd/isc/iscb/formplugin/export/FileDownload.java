package kd.isc.iscb.formplugin.export;

import java.io.IOException;

/**
 * 文件下载：生成文件，返回其下载地址
 */
public interface FileDownload {

	/**
	 * 生成文件并放入临时文件缓存，返回下载地址
	 */
	String download() throws IOException;
}
