/*
 * Checks the Excel export of data-copy execution logs. rows opens the workbook from its file URL
 * and renders every cell of the first sheet as its displayed text, joined by |, so whole rows
 * compare as strings. Log 53 is reseeded with a message longer than one cell can hold, to check
 * the split over rows.
 */
package kd.isc.iscb.formplugin.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.isc.iscb.util.except.IscBizException;

class ExecLogXlsDownloadTest {
	static final String DATA = "src/test/resources/export/downloads.json";

	/** The cells of the first sheet, row by row, joined by "|". */
	static List<String> rows(String url) throws Exception {
		List<String> rows = new ArrayList<>();
		// The stream and the workbook both close when the block ends.
		try (InputStream in = Files.newInputStream(Paths.get(URI.create(url))); Workbook wb = WorkbookFactory.create(in)) {
			for (Row r : wb.getSheetAt(0)) {
				List<String> cells = new ArrayList<>();
				// DataFormatter gives the text as displayed, so numeric cells such as ids compare
				// as plain digits.
				r.forEach(c -> cells.add(new DataFormatter().formatCellValue(c)));
				rows.add(String.join("|", cells));
			}
		}
		return rows;
	}

	@Test
	void writesEachLogWithItsDataAndSplitsLongTextOverRows() throws Exception {
		Host.startWithFile(Paths.get(DATA));
		String longText = "x".repeat(40000);
		// Seeding after the file load puts a 40000-character message on log 53.
		Store.seed(JSON.parseObject("{\"isc_data_copy_exec_log\": [{\"id\": 53, \"state\": \"F\", \"message\": \"" + longText + "\"}]}"));
		String url = new ExecLogXlsDownload(Arrays.asList(51L, 52L, 53L)).download();
		List<String> rows = rows(url);
		assertEquals("序号|日志ID|源单候选键|启动方案编码|执行结果编码|执行状态|源单数据|目标单数据|日志", rows.get(0));
		assertEquals("1|51|billno=A1|TRG_UNIT|EXE_0001|S|{\"billno\":\"A1\",\"qty\":2}|{\"bill_no\":\"A1\"}|保存成功", rows.get(1));
		assertEquals("2|52|billno=A2||EXE_0001|F|\"not json\"|null|", rows.get(2));
		// A cell holds at most 32767 characters, so 53's message continues on a second row with
		// the remaining 7233 characters and blank data columns.
		assertEquals("3|53||||F|null|null|" + longText.substring(0, 32767), rows.get(3));
		assertEquals("3|53||||F|||" + longText.substring(32767), rows.get(4));
		assertEquals(5, rows.size());
		// An id that has no log raises IscBizException.
		assertThrows(IscBizException.class, () -> new ExecLogXlsDownload(Arrays.asList(99L)).download());
	}
}
