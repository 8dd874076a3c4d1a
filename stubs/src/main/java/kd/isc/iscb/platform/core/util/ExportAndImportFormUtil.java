// Stand-in for the product core's ExportAndImportFormUtil: exports rows to a JSON file and offers files for download.
package kd.isc.iscb.platform.core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class ExportAndImportFormUtil {
	public static void export(IFormView view, DynamicObject[] rows) {
		export(view, rows, false);
	}

	/** With references, a referenced row is written as its id, number and name; else as its id. Entry rows likewise. */
	public static void export(IFormView view, DynamicObject[] rows, boolean withReferences) {
		if (rows.length == 0) {
			throw new IscBizException("没有可导出的数据。");
		}
		List<Map<String, Object>> list = new ArrayList<>();
		for (DynamicObject row : rows) {
			list.add(withReferences ? DynamicObjectUtil.object2Map(row) : plain(row));
		}
		try {
			download(view, write(rows[0].getDynamicObjectType().getName(), list).getPath());
		} catch (IOException e) {
			throw new IscBizException(e);
		}
	}

	/** One row exported alone, as export writes it, to a file named after the row (getDownloadFileName); returns the file. */
	public static File export(DynamicObject row) {
		try {
			return write(getDownloadFileName(row), Collections.singletonList(plain(row)));
		} catch (IOException e) {
			throw new IscBizException(e);
		}
	}

	/** The rows written as JSON to NAME.json in a folder of its own. */
	private static File write(String name, List<Map<String, Object>> rows) throws IOException {
		File file = new File(Files.createTempDirectory("isc-export").toFile(), name + ".json");
		Files.write(file.toPath(), Json.toString(rows).getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** A row's values, an entry as a list of its rows' values, a reference as its id. */
	private static Map<String, Object> plain(DynamicObject row) {
		Map<String, Object> map = new LinkedHashMap<>(row.values());
		map.replaceAll((k, v) -> v instanceof DynamicObjectCollection ? ((DynamicObjectCollection) v).stream().map(ExportAndImportFormUtil::plain).collect(Collectors.toList())
				: v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
		return map;
	}

	public static void download(IFormView view, String path) {
		view.openUrl(new File(path).toURI().toString());
	}

	/** Offers the file for download under the name given. */
	public static void download(IFormView view, String path, String name) {
		File file = new File(path);
		if (!file.isFile()) {
			throw new IscBizException(String.format("文件（%s）不存在。", name));
		}
		try (InputStream in = Files.newInputStream(file.toPath())) {
			view.openUrl(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(FileUtil.removeIllegalChar(name), in, 600));
		} catch (IOException e) {
			throw new IscBizException(e);
		}
	}

	/** "name_number" of a row, without characters a file name may not hold. */
	public static String getDownloadFileName(DynamicObject row) {
		String name = D.s(row.get("name"));
		String number = D.s(row.get("number"));
		String text = name == null ? number : number == null ? name : name + "_" + number;
		return FileUtil.removeIllegalChar(text == null ? String.valueOf(row.getPkValue()) : text);
	}
}
