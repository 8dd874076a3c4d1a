/*
 * Exports the rows whose comma-separated ids are cached under data, one exported file per row of
 * the cached entity, into a single in-memory zip on a background thread. The page cache is the
 * only channel back to the page. Progress rises to 99 during the loop, url and then 100 are
 * written once the zip is stored as a temporary file, and errorstack is written on any failure.
 */
package kd.isc.iscb.formplugin.dc.dts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;

/**
 * 导出进度页面（isc_export_progress）：把实体 entity 中参数 data 逗号分隔的各行逐行导出，打成一个 zip 包，
 * 进度写入页面缓存；完成后把 zip 包的 url 放入页面缓存供下载
 */
public class ExportProgressFormPlugin extends AbstractImportAndExportPlugin {

	@Override
	protected void doTask(final String pageId) {
		final PageCache cache = new PageCache(pageId);
		final String[] ids = cache.get("data").split(",");
		final String entity = cache.get("entity");
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					try (ZipOutputStream zip = new ZipOutputStream(out)) {
						for (int i = 0; i < ids.length; i++) {
							DynamicObject row = BusinessDataServiceHelper.loadSingle(ids[i], entity);
							File file = ExportAndImportFormUtil.export(row);
							zip.putNextEntry(new ZipEntry(file.getName()));
							Files.copy(file.toPath(), zip);
							zip.closeEntry();
							// For example, with 3 ids progress goes 33, 66, 99. The value 100 is
							// held back until the url is in the cache.
							cache.put("progress", String.valueOf((i + 1) * 99 / ids.length));
						}
					}
					// The bytes are read only after the try-with-resources block has closed the
					// zip stream, so the zip's closing directory is included.
					cache.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache()
							.saveAsUrl(entity + ".zip", new ByteArrayInputStream(out.toByteArray()), 600));
					cache.put("progress", "100");
				} catch (Exception e) {
					cache.put("errorstack", ShowStackTraceUtil.getErrorMsg(e));
				}
			}
		});
		thread.start();
	}
}
