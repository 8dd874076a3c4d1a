/*
 * Exports a list of process instances to an xlsx workbook and returns a temporary download URL for
 * it. download creates a streaming workbook and calls writeSheet, which writes the header from
 * getExcelInfos and then one block of rows per instance id, using the record from buildLog.
 * writeRow serializes each record's input, output and other values to JSON and spreads them over
 * one or more rows, while setInstValues repeats the instance fields on every row of the block.
 * Column indices used when writing cells must stay aligned with the order of getExcelInfos.
 */
package kd.isc.iscb.formplugin.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json2;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ProcInstXlsDownload extends AbstractPrcoInstDownload implements FileDownload, ExcelFileExport {

	/**
	 * Ids in export order; each id produces one block of rows, and its position gives the serial
	 * number in column 0.
	 */
	private List<Object> instIds;

	public ProcInstXlsDownload(List<Object> instIds) {
		this.instIds = instIds;
	}

	public String download() throws IOException {

		try (ByteArrayOutputStream bios = new ByteArrayOutputStream()) {
			// SXSSFWorkbook with a window of 100 keeps only the latest 100 rows in memory and
			// flushes older ones, so large exports are not held whole in heap.
			try (Workbook workbook = new SXSSFWorkbook(100);) {
				writeSheet(workbook);
				workbook.write(bios);

				// The workbook must be fully written to bios before its bytes are copied here.
				try (InputStream is = new ByteArrayInputStream(bios.toByteArray())) {
					// 10分钟过期
					String filename = DownloadUtil
							.getXlsFileName(ResManager.loadKDString("流程实例变量_", "ProcInstXlsDownload_0", "isc-iscb-platform-formplugin"));
					// Cache entry expires after 10 * 60 = 600 seconds; the returned URL is the
					// result of download.
					return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(filename, is, 10 * 60);
				}
			}
		}
	}

	@SuppressWarnings("resource")
	private void writeSheet(Workbook workbook) {
		Sheet sheet = workbook.createSheet(ResManager.loadKDString("流程实例", "ProcInstXlsDownload_1", "isc-iscb-platform-formplugin"));
		CellStyle headStyle = DownloadUtil.createHeadStyle(workbook);
		CellStyle contentStyle = DownloadUtil.createContentStyle(workbook);
		DownloadUtil.createHead(sheet, headStyle, getExcelInfos());
		// 从第一行开始
		int rowIndex = 0;
		// Serial number shown in column 0, incremented before each write so the first instance
		// gets 1.
		int num = 0;
		// Running value carried between instances through checkMaxLimit.
		int maxLimit = 0;

		for (Object id : instIds) {
			Map<String, Object> log = buildLog(id);
			// 校验最大存储长度
			maxLimit = DownloadUtil.checkMaxLimit(maxLimit, log);
			num++;
			// 写数据
			rowIndex = writeRow(log, sheet, rowIndex, num, contentStyle);
		}
	}

	private int writeRow(Map<String, Object> log, Sheet sheet, int currentRow, int num, CellStyle contentStyle) {
		String inputString = Json2.toString(log.get("input"));
		String outputString = Json2.toString(log.get("output"));
		String otherString = Json2.toString(log.get("other"));
		// length is the number of extra rows this instance needs beyond the first.
		int length = DownloadUtil.calLength(inputString, outputString, otherString);

		// Inclusive bound gives length + 1 rows; with length 2 and currentRow 0, rows 1, 2 and 3
		// are created and 3 is returned, and pre-incrementing means row 0 is never written here.
		for (int i = 0; i <= length; i++) {
			currentRow++;
			Row row = sheet.createRow(currentRow);
			setInstValues(log, row, num, contentStyle);
			// 设置输入输出以及其他
			DownloadUtil.setMultiCells(row, contentStyle, inputString, i, 6);
			DownloadUtil.setMultiCells(row, contentStyle, outputString, i, 7);
			DownloadUtil.setMultiCells(row, contentStyle, otherString, i, 8);
		}
		return currentRow;
	}

	// 设置除了输入输出以及其他参数以外的值
	private void setInstValues(Map<String, Object> log, Row row, int serialNo, CellStyle contentStyle) {
		// Runs for every row of a block, so columns 0 to 5 repeat the same instance values; D.s
		// turns each field into text.
		Cell c0 = row.createCell(0);
		c0.setCellStyle(contentStyle);
		Cell c1 = row.createCell(1);
		c1.setCellStyle(contentStyle);
		Cell c2 = row.createCell(2);
		c2.setCellStyle(contentStyle);
		Cell c3 = row.createCell(3);
		c3.setCellStyle(contentStyle);
		Cell c4 = row.createCell(4);
		c4.setCellStyle(contentStyle);
		Cell c5 = row.createCell(5);
		c5.setCellStyle(contentStyle);
		c0.setCellValue(serialNo);
		c1.setCellValue(D.s(log.get("proc_number")));
		c2.setCellValue(D.s(log.get("flow_number")));
		c3.setCellValue(D.s(log.get("flow_name")));
		c4.setCellValue(D.s(log.get("flow_digest")));
		c5.setCellValue(D.s(log.get("proc_state")));
	}

	public List<ExcelColumnInfo> getExcelInfos() {
		// Nine columns whose order must match cell indices 0 to 8 written by setInstValues and
		// writeRow.
		List<ExcelColumnInfo> infos = new ArrayList<>(9);
		infos.add(new ExcelColumnInfo(ResManager.loadKDString("序号", "ProcInstXlsDownload_2", "isc-iscb-platform-formplugin"), 1792));
		infos.add(new ExcelColumnInfo(ResManager.loadKDString("编码", "ProcInstXlsDownload_3", "isc-iscb-platform-formplugin"), 5120));
		infos.add(new ExcelColumnInfo(ResManager.loadKDString("服务流程编码", "ProcInstXlsDownload_4", "isc-iscb-platform-formplugin"), 5120));
		infos.add(new ExcelColumnInfo(ResManager.loadKDString("服务流程名称", "ProcInstXlsDownload_5", "isc-iscb-platform-formplugin"), 5120));
		infos.add(new ExcelColumnInfo(ResManager.loadKDString("流程摘要", "ProcInstXlsDownload_6", "isc-iscb-platform-formplugin"), 6656));
		infos.add(new ExcelColumnInfo(ResManager.loadKDString("状态", "ProcInstXlsDownload_7", "isc-iscb-platform-formplugin"), 2560));
		infos.add(new ExcelColumnInfo(ResManager.loadKDString("输入参数", "ProcInstXlsDownload_8", "isc-iscb-platform-formplugin"), 3840));
		infos.add(new ExcelColumnInfo(ResManager.loadKDString("输出参数", "ProcInstXlsDownload_9", "isc-iscb-platform-formplugin"), 3840));
		infos.add(new ExcelColumnInfo(ResManager.loadKDString("其他参数", "ProcInstXlsDownload_10", "isc-iscb-platform-formplugin"), 7680));
		return infos;
	}

}
