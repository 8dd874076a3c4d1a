/*
 * Helpers for download files: timestamped names for zip and xlsx files, storing a zip in the
 * temporary-file cache, and Apache POI header and content styles. Text longer than an Excel cell
 * is split into 32767-character pieces across extra rows. A running size limit is also applied to
 * exported data.
 */
package kd.isc.iscb.formplugin.export;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 下载文件的公共方法：文件名、临时文件地址、Excel的表头、样式和长文本的分段
 */
public class DownloadUtil {
	/** Excel单元格最多容纳的字符数，更长的文本分到后续各行的同一列 */
	public static final int CELL_MAX_LENGTH = 32767;
	/** 一次导出的数据最多的字符数 */
	public static final int EXPORT_MAX_LENGTH = 50 * 1024 * 1024;
	/** 临时文件的有效时间（秒） */
	private static final int TIMEOUT = 10 * 60;

	private DownloadUtil() {
	}

	/**
	 * 把zip文件放入临时文件缓存，返回下载地址；文件名为前缀加时间
	 */
	public static String getZipUrl(InputStream input, String prefix) {
		// The name is the prefix followed by a 14-digit timestamp and .zip, and the link is kept
		// for TIMEOUT seconds.
		return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(prefix + now() + ".zip", input, TIMEOUT);
	}

	/**
	 * Excel文件名：前缀加时间
	 */
	public static String getXlsFileName(String prefix) {
		return prefix + now() + ".xlsx";
	}

	private static String now() {
		// SimpleDateFormat is not thread-safe, so a fresh instance is created on each call.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/**
	 * 表头样式：加粗、居中、灰色底、细边框
	 */
	public static CellStyle createHeadStyle(Workbook workbook) {
		// The border style is created first and then extended, so header and content cells share
		// the same thin borders.
		CellStyle style = createBorderStyle(workbook);
		Font font = workbook.createFont();
		font.setBold(true);
		style.setFont(font);
		style.setAlignment(HorizontalAlignment.CENTER);
		style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		return style;
	}

	/**
	 * 内容样式：自动换行、顶端对齐、细边框
	 */
	public static CellStyle createContentStyle(Workbook workbook) {
		CellStyle style = createBorderStyle(workbook);
		style.setWrapText(true);
		style.setVerticalAlignment(VerticalAlignment.TOP);
		return style;
	}

	private static CellStyle createBorderStyle(Workbook workbook) {
		CellStyle style = workbook.createCellStyle();
		style.setBorderTop(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		return style;
	}

	/**
	 * 第一行写表头，并设置各列的宽度
	 */
	public static void createHead(Sheet sheet, CellStyle headStyle, List<ExcelColumnInfo> infos) {
		Row head = sheet.createRow(0);
		for (int i = 0; i < infos.size(); i++) {
			ExcelColumnInfo info = infos.get(i);
			// POI's setColumnWidth measures width in units of 1/256 of a character.
			sheet.setColumnWidth(i, info.getWidth());
			Cell cell = head.createCell(i);
			cell.setCellStyle(headStyle);
			cell.setCellValue(info.getTitle());
		}
	}

	/**
	 * 累计导出数据的字符数，超过上限时报错；返回新的累计数
	 */
	public static int checkMaxLimit(int total, Map<String, Object> data) {
		// The sum is kept as a long so adding a large value cannot overflow int before the limit
		// check; after the check it fits in an int.
		long sum = total;
		for (Object value : data.values()) {
			if (value != null) {
				// Non-string values count by the length of their JSON text.
				sum += value instanceof String ? ((String) value).length() : Json.toString(value).length();
			}
		}
		if (sum > EXPORT_MAX_LENGTH) {
			throw new IscBizException(String.format(ResManager.loadKDString("导出的数据超过%s个字符，请减少所选的数据后再导出。",
					"DownloadUtil_0", "isc-iscb-platform-formplugin"), EXPORT_MAX_LENGTH));
		}
		return (int) sum;
	}

	/**
	 * 几段文本中最长者按单元格容量分段后，除第一段外还需要的行数
	 */
	public static int calLength(String... texts) {
		int max = 0;
		for (String text : texts) {
			if (text != null && !text.isEmpty()) {
				// For example, a 70000-character text gives 69999 / 32767 = 2 extra rows, while
				// 32767 characters gives 0.
				max = Math.max(max, (text.length() - 1) / CELL_MAX_LENGTH);
			}
		}
		return max;
	}

	/**
	 * 在行的第col列写入文本的第part段（从0起）；文本没有这一段时单元格留空
	 */
	public static void setMultiCells(Row row, CellStyle style, String text, int part, int col) {
		Cell cell = row.createCell(col);
		cell.setCellStyle(style);
		// For example, part 1 starts at index 32767 and ends at 65534 or at the text's end,
		// whichever comes first.
		int start = part * CELL_MAX_LENGTH;
		// A part beyond the text still gets a styled empty cell, so the bordered rows stay
		// complete.
		if (text != null && start < text.length()) {
			cell.setCellValue(text.substring(start, Math.min(text.length(), start + CELL_MAX_LENGTH)));
		}
	}
}
