package kd.isc.iscb.formplugin.dc.dts;

import java.util.HashMap;
import java.util.Map;

import kd.bos.mvc.cache.PageCache;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;

/**
 * 导入进度页面（isc_import_progress）：后台逐个导入上传的方案文件（data为以逗号分隔的文件地址，entity为实体），
 * 完成后把是否成功返回给父页面并关闭
 */
public class ImportProgressFormPlugin extends AbstractImportAndExportPlugin {

	@Override
	protected void doTask(String pageId) {
		final PageCache pageCache = new PageCache(pageId);
		final String[] urls = pageCache.get("data").split(",");
		final String entity = pageCache.get("entity");
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < urls.length; i++) {
						Map<String, Object> attachment = new HashMap<>(2);
						attachment.put("url", urls[i]);
						attachment.put("name", urls[i].substring(urls[i].lastIndexOf('/') + 1));
						ImportDynamicObject.importSchema(attachment, entity);
						pageCache.put("progress", String.valueOf((i + 1) * 100 / urls.length));
					}
				} catch (Throwable e) {
					pageCache.put("errorstack", ShowStackTraceUtil.getErrorMsg(e));
				}
			}
		});
		thread.start();
	}
}
