// Stand-in for the product core's ExportAndImportFormUtil: exports rows to a JSON file and offers it for download.
package kd.isc.iscb.platform.core.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class ExportAndImportFormUtil {
	public static void export(IFormView view, DynamicObject[] rows) {
		if (rows.length == 0) {
			throw new IscBizException("没有可导出的数据。");
		}
		List<Map<String, Object>> list = new ArrayList<>();
		for (DynamicObject row : rows) {
			list.add(row.values());
		}
		try {
			File dir = Files.createTempDirectory("isc-export").toFile();
			File file = new File(dir, rows[0].getDynamicObjectType().getName() + ".json");
			Files.write(file.toPath(), Json.toString(list).getBytes(StandardCharsets.UTF_8));
			download(view, file.getPath());
		} catch (IOException e) {
			throw new IscBizException(e);
		}
	}

	public static void download(IFormView view, String path) {
		view.openUrl(new File(path).toURI().toString());
	}
}
