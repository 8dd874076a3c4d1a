/*
 * Tests the mapping data list of rule 301, reached through the rule list so that the list carries
 * that rule. rows() reads the first sheet of a downloaded workbook back as pipe-joined cell texts,
 * so exports and re-imports can be checked line by line. The tests cover new rows taking the rule,
 * exporting selected and auto-matched rows, importing an uploaded file as a job, and a refresh
 * that fills mapping names from the basic data.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import static kd.isc.iscb.formplugin.dc.mapping.MappingHost.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

class MappingDataListPluginTest {
	/** The mapping data list of rule 301, opened from the rule list. */
	private static FormView open(String... actions) throws Exception {
		// view_data opens the mapping list, and focus:isc_mapping_data turns the later actions to
		// that list.
		return play(Stream.concat(Stream.of("dc.mapping.MappingSchemaListPlugin", "--list", "select:301", "op:view_data",
				"focus:isc_mapping_data"), Stream.of(actions)).toArray(String[]::new));
	}

	/**
	 * url is a file URI. Cells are formatted as they are displayed. A leading empty cell leaves
	 * the builder empty, so the next cell gets no separator.
	 */
	static List<String> rows(String url) throws Exception {
		List<String> rows = new ArrayList<>();
		try (InputStream in = Files.newInputStream(Paths.get(URI.create(url))); Workbook wb = WorkbookFactory.create(in)) {
			for (Row r : wb.getSheetAt(0)) {
				StringBuilder sb = new StringBuilder();
				r.forEach(c -> sb.append(sb.length() == 0 ? "" : "|").append(new DataFormatter().formatCellValue(c)));
				rows.add(sb.toString());
			}
		}
		return rows;
	}

	@Test
	void aNewRowTakesTheListsRule() throws Exception {
		open("op:new");
		assertEquals("isc_mapping_data {\"mapping_rule\":301}", Journal.last("open"));
	}

	@Test
	void downloadsTheSelectedRowsOfTheRule() throws Exception {
		// tblrefresh runs first, so the exported rows carry filled names.
		open("item:tblrefresh", "select:402,401", "op:downloadxls");
		String url = Journal.last("download");
		assertTrue(url.contains("人工映射_VC_UNIT_匹配结果_"), url);
		assertEquals("[index|rule_number|source_id|source_number|source_name|target_id|target_number|target_name|sign, "
				+ "1|VC_UNIT|1|KG|Kilogram|7|KG|kilogram|valid, 2|VC_UNIT|2|M|Metre|8|MTR|Metre|unconfirmed]", rows(url).toString());
		// Opened directly instead of from the rule list, the list refuses both export and import
		// with tips, and nothing is downloaded.
		play("dc.mapping.MappingDataListPlugin", "--list", "select:401", "op:downloadxls", "op:importexcel");
		assertEquals("[只支持指定值转换规则的值转换数据列表中的数据导出, 只支持指定值转换规则的值转换数据列表中的数据导入]",
				Journal.texts("tip").toString());
		assertTrue(Journal.texts("download").isEmpty());
	}

	@Test
	void autoMappedRowsAreDownloaded() throws Exception {
		// select:1000002 picks the mapping that auto_map just saved.
		play("dc.mapping.MappingSchemaListPlugin", "--list", "select:301", "op:auto_map", "op:view_data", "focus:isc_mapping_data",
				"select:1000002", "op:downloadxls");
		assertEquals("1|VC_UNIT|3|PCS|Piece|9|PC|Piece|unconfirmed", rows(Journal.last("download")).get(1));
	}

	@Test
	void importsAnUploadedFileAsAJob() throws Exception {
		FormView view = open("item:tblrefresh", "select:401,402", "op:downloadxls", "op:importexcel");
		assertEquals("isc_excel_tmp \"人工映射值转换数据导入\" {\"sourceType\":\"isc_value_conver_rule\",\"ID\":301} callback=startJob",
				Journal.last("open"));
		// Seeds temp record 901 with the URL of the file just downloaded, so the import reads the
		// export back.
		Store.seed(JSON.parseObject("{\"isc_excel_tmp\": [{\"id\": 901, \"url\": \"" + Journal.last("download") + "\"}]}"));
		// A close result without excel_tmp_id starts no job.
		Host.act(view, "close:startJob={}");
		assertTrue(Journal.texts("job").isEmpty());
		Host.act(view, "close:startJob={\"excel_tmp_id\": 901}");
		assertEquals("[值转换数据导入: S 导入2行，成功2行，失败0行。]", Journal.texts("job").toString());
		assertTrue(Journal.last("saved").matches("isc_mapping_data#402 .*enable=0.*source_number=M, source_name=Metre.*"), Journal.last("saved"));
	}

	@Test
	void refreshFillsTheNamesOfMappingsFromTheBasicData() throws Exception {
		open("item:tblrefresh");
		assertEquals(1, Journal.texts("saved").size());
		assertTrue(Journal.last("saved").matches("isc_mapping_data#402 .*target_name=Metre.*source_number=M, source_name=Metre.*"),
				Journal.last("saved"));
		// Opened without the rule list, refresh saves nothing.
		play("dc.mapping.MappingDataListPlugin", "--list", "item:tblrefresh");
		assertTrue(Journal.texts("saved").isEmpty());
	}
}
