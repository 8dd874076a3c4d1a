/*
 * Imports each comma-separated file url cached under data into the cached entity on a background
 * thread. Progress is written to the page cache after each file, and any error stack is written
 * there as well.
 */
package kd.isc.iscb.formplugin.dc.dts;

import java.util.HashMap;
import java.util.Map;

import kd.bos.mvc.cache.PageCache;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;

/**
 * 导入进度页面（isc_import_progress）：逐个导入参数 data 中逗号分隔的文件到实体 entity，
 * 进度写入页面缓存；完成后把结果返回父页面并关闭
 */
public class ImportProgressFormPlugin extends AbstractImportAndExportPlugin {

	@Override
	protected void doTask(final String pageId) {
		final PageCache cache = new PageCache(pageId);
		final String[] urls = cache.get("data").split(",");
		final String entity = cache.get("entity");
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < urls.length; i++) {
						Map<String, Object> attachment = new HashMap<>(2);
						attachment.put("url", urls[i]);
						// The file name is the text after the last slash; for example, a/b/x.zip
						// gives x.zip.
						attachment.put("name", urls[i].substring(urls[i].lastIndexOf('/') + 1));
						ImportDynamicObject.importSchema(attachment, entity);
						// An exception ends the loop, so files after the failing one are not
						// imported.
						cache.put("progress", String.valueOf((i + 1) * 100 / urls.length));
					}
				} catch (Exception e) {
					cache.put("errorstack", ShowStackTraceUtil.getErrorMsg(e));
				}
			}
		});
		thread.start();
	}
}
