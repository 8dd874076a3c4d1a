/*
 * Checks the two process-instance downloads over the shared downloads data. The text download zips
 * one JSON file per instance, and the Excel download writes a header and then one row per instance
 * in the order of the ids given. Zip entries are read in order into a LinkedHashMap, so their
 * names compare as a list.
 */
package kd.isc.iscb.formplugin.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.Host;

class ProcInstDownloadTest {
	@Test
	void textDownloadZipsOneFilePerInstanceNamedByStateNumbersAndDigest() throws Exception {
		Host.startWithFile(Paths.get(ExecLogXlsDownloadTest.DATA));
		String url = new ProcInstTxtDownload(Arrays.asList(81L, 82L)).download();
		// The zip name ends with 14 digits before .zip.
		assertTrue(url.matches("file:.*/流程实例_\\d{14}\\.zip"), url);
		Map<String, String> files = new LinkedHashMap<>();
		try (InputStream in = Files.newInputStream(Paths.get(URI.create(url))); ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				files.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		// Each name joins the state, the instance number and the flow number, and adds the summary
		// when one exists. Instance 82 has no summary.
		assertEquals("[Complete-SF_UNIT_81-SF_UNIT-摘要-单号A12.txt, Failed-SF_UNIT_82-SF_UNIT.txt]", files.keySet().toString());
		Map<?, ?> log = JSON.parseObject(files.get("Complete-SF_UNIT_81-SF_UNIT-摘要-单号A12.txt"));
		// The input, output and other variables are serialized as JSON and joined with the flow
		// name by |, so they compare in one assertion.
		assertEquals("{\"req\":{\"billno\":\"A1\"}}|{\"res\":\"ok\"}|{\"tmp\":[1,2]}|单位同步", JSON.toJSONString(log.get("input"))
				+ "|" + JSON.toJSONString(log.get("output")) + "|" + JSON.toJSONString(log.get("other")) + "|" + log.get("flow_name"));
	}

	@Test
	void excelDownloadWritesTheInstancesAndTheirVariables() throws Exception {
		Host.startWithFile(Paths.get(ExecLogXlsDownloadTest.DATA));
		List<String> rows = ExecLogXlsDownloadTest.rows(new ProcInstXlsDownload(Arrays.asList(82L, 81L)).download());
		assertEquals("序号|编码|服务流程编码|服务流程名称|流程摘要|状态|输入参数|输出参数|其他参数", rows.get(0));
		// The rows follow the given ids, so 82 comes before 81. Variables are pretty-printed with
		// tabs, and 82's variable values are null. The replace turns {} into the expected output
		// text.
		assertEquals("1|SF_UNIT_82|SF_UNIT|单位同步|...|Failed|{\n\t\"req\":null\n}|{}|{\n\t\"tmp\":null\n}".replace("{}",
				"{\n\t\"res\":null\n}"), rows.get(1));
		assertTrue(rows.get(2).startsWith("2|SF_UNIT_81|SF_UNIT|单位同步|单号:A1/2|Complete|{\n\t\"req\":{\n\t\t\"billno\":\"A1\""),
				rows.get(2));
		assertEquals(3, rows.size());
	}
}
