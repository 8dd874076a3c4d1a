// Stand-in for the product core's DataFileType: the kinds of data files (JSON, CSV, XLSX, XLS): rows of named values under a header (JSON: {"system_type": connection type, "data": [rows]} or a bare array of rows).
package kd.isc.iscb.platform.core.dc.f;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.meta.MetaTable;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public enum DataFileType {
	JSON, CSV, XLSX, XLS;

	/** Checks that the file reads as this type and, for JSON, that it comes from a system of the data source's type. */
	public void validateFile(Object groupId, String url) {
		try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
			Object system = read(in).get("system_type");
			DynamicObject ds = BusinessDataServiceHelper.loadSingle(groupId, "isc_data_source");
			DynamicObject link = MetaTable.ref(ds, "dblink", "isc_database_link");
			String type = link == null ? null : D.s(link.get("database_type"));
			if (system != null && type != null && !system.equals(type)) {
				throw new IscBizException("文件的系统类型(" + system + ")与数据源的连接类型(" + type + ")不一致。");
			}
		} catch (IOException e) {
			throw new IscBizException(e.getMessage(), e);
		}
	}

	/** The file's rows ("data": List of Map) and, for JSON, its "system_type". */
	@SuppressWarnings("unchecked")
	Map<String, Object> read(InputStream in) throws IOException {
		Map<String, Object> file = new LinkedHashMap<>();
		List<Map<String, Object>> rows = new ArrayList<>();
		file.put("data", rows);
		if (this == JSON) {
			Object o = Json.toObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			if (o instanceof Map) {
				file.put("system_type", ((Map<String, Object>) o).get("system_type"));
				o = ((Map<String, Object>) o).get("data");
			}
			if (!(o instanceof List)) {
				throw new IscBizException("不是数据文件：JSON中没有数据行。");
			}
			((List<Object>) o).forEach(r -> rows.add((Map<String, Object>) r));
		} else if (this == CSV) {
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			List<String> header = null;
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				List<String> cells = csv(line);
				if (header == null) {
					header = cells;
				} else if (!line.trim().isEmpty()) {
					rows.add(row(header, cells));
				}
			}
		} else {
			try (Workbook wb = WorkbookFactory.create(in)) {
				Sheet sheet = wb.getSheetAt(0);
				DataFormatter fmt = new DataFormatter();
				List<String> header = new ArrayList<>();
				for (Row row : sheet) {
					List<String> cells = new ArrayList<>();
					for (int c = 0; c < Math.max(row.getLastCellNum(), header.size()); c++) {
						cells.add(D.s(fmt.formatCellValue(row.getCell(c))));
					}
					if (header.isEmpty()) {
						header = cells;
					} else {
						rows.add(row(header, cells));
					}
				}
			}
		}
		return file;
	}

	void write(List<String> columns, List<Map<String, Object>> rows, String systemType, OutputStream out) throws IOException {
		if (this == JSON) {
			Map<String, Object> file = new LinkedHashMap<>();
			file.put("system_type", systemType);
			file.put("data", rows);
			out.write(Json.toString(file).getBytes(StandardCharsets.UTF_8));
		} else if (this == CSV) {
			StringBuilder sb = new StringBuilder();
			line(sb, new ArrayList<>(columns));
			for (Map<String, Object> r : rows) {
				List<Object> cells = new ArrayList<>();
				columns.forEach(c -> cells.add(r.get(c)));
				line(sb, cells);
			}
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			try (Workbook wb = this == XLSX ? new XSSFWorkbook() : new HSSFWorkbook()) {
				Sheet sheet = wb.createSheet("data");
				Row head = sheet.createRow(0);
				for (int c = 0; c < columns.size(); c++) {
					head.createCell(c).setCellValue(columns.get(c));
				}
				for (int i = 0; i < rows.size(); i++) {
					Row row = sheet.createRow(i + 1);
					for (int c = 0; c < columns.size(); c++) {
						Object v = rows.get(i).get(columns.get(c));
						row.createCell(c).setCellValue(v == null ? "" : v.toString());
					}
				}
				wb.write(out);
			}
		}
	}

	private static Map<String, Object> row(List<String> header, List<String> cells) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (int i = 0; i < header.size(); i++) {
			if (header.get(i) != null) {
				row.put(header.get(i), i < cells.size() ? cells.get(i) : null);
			}
		}
		return row;
	}

	private static List<String> csv(String line) {
		List<String> cells = new ArrayList<>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (quoted && ch == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
				cell.append('"');
				i++;
			} else if (ch == '"') {
				quoted = !quoted;
			} else if (ch == ',' && !quoted) {
				cells.add(D.s(cell.toString()));
				cell.setLength(0);
			} else {
				cell.append(ch);
			}
		}
		cells.add(D.s(cell.toString()));
		return cells;
	}

	private static void line(StringBuilder sb, List<Object> cells) {
		for (int i = 0; i < cells.size(); i++) {
			String s = cells.get(i) == null ? "" : cells.get(i).toString();
			sb.append(i > 0 ? "," : "").append(s.matches(".*[,\"\\r\\n].*") ? '"' + s.replace("\"", "\"\"") + '"' : s);
		}
		sb.append("\r\n");
	}
}
