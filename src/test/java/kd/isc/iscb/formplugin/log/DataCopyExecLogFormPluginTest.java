/*
 * Checks the data copy execution log form on fixture records 61 and 62. Record 61 has source data
 * and two failed value conversions. Record 62 lacks parts of its integration plan, so it drives
 * the error paths. Downloads are checked by reading back the file whose URI leads the journaled
 * download line. The last test starts the host on an altered copy of log.json to check that a very
 * long detail text is kept whole.
 */
package kd.isc.iscb.formplugin.log;

import static kd.isc.iscb.formplugin.log.ClearLogFormPluginTest.act;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

/** The execution log of a data copy: its data, the failed value conversions, their help, the download. */
class DataCopyExecLogFormPluginTest {
	/**
	 * The bill is loaded by entity and primary key from the fixture, with console output
	 * discarded.
	 */
	private static FormView open(long pk) throws Exception {
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), "log.DataCopyExecLogFormPlugin",
				"--entity", "isc_data_copy_exec_log", "--pk", String.valueOf(pk), "--data", "src/test/resources/log/log.json");
	}

	@Test
	void dataAndFailedConversions() throws Exception {
		FormView view = open(61);
		// The form shows the source data as tab-indented JSON, with the phone in plain text.
		assertEquals("sourceedit: text={\n\t\"number\":\"C01\",\n\t\"phone\":\"13800000000\"\n}", Journal.texts("control").get(0));
		// Control text 3 styles the target value cells: row 0 grey, row 1 red for the failed
		// conversion.
		assertEquals("rule_entity: cell styles [tar_value[0] color #6d7278, tar_value[1] color rgb(255,0,0)]", Journal.texts("control").get(3));
		assertEquals("tabap: active rule_tab", Journal.texts("control").get(4));
		DynamicObject row0 = view.getModel().getEntryRowEntity("rule_entity", 0);
		DynamicObject row1 = view.getModel().getEntryRowEntity("rule_entity", 1);
		// Joining the row's fields lets one assertion cover the whole failed-mapping row.
		assertEquals("customer C01 customer_id VC001 mapping empty 没有找到映射", String.join(" ", row0.getString("src_field"),
				row0.getString("src_value"), row0.getString("tar_field"), row0.getString("rule_number"), row0.getString("rule_type"),
				row0.getString("tar_value"), row0.getString("err_msg_info")));
		assertEquals("amt VC009 unknown failure 数据查询失败：表不存在", String.join(" ", row1.getString("tar_field"),
				row1.getString("rule_number"), row1.getString("rule_type"), row1.getString("tar_value"), row1.getString("err_msg_info")));

		// Row 0's rule link opens rule 71 with the source value. Row 1's rule `VC009` is absent,
		// so it gives a tip instead. Each `op` link journals one help download.
		act(view, "link:rule_number=0", "link:rule_number=1", "link:op=0", "link:op=1");
		assertEquals("isc_value_conver_rule pk=71 {\"src_value\":\"C01\"}", Journal.last("open"));
		assertTrue(Journal.last("tip").contains("1. 编码为【VC009】的值转换规则在系统中不存在。"), Journal.last("tip"));
		assertEquals("[https://help.example/article/350577993002859776, https://help.example/article/350300853158206208]",
				Journal.texts("download").toString());

		// Record 62 reports its missing target object and hides the rule tab; its journal holds
		// only that control text.
		open(62);
		assertEquals("编码为：【dc2】的集成方案目标对象缺失。", Journal.last("error"));
		assertEquals("[rule_tab: visible=false]", Journal.texts("control").toString());
	}

	@Test
	void downloadHidesTheEncryptedFields() throws Exception {
		act(open(61), "op:download");
		// The journaled download line starts with a file URI; anything after the first space is
		// dropped.
		String url = Journal.last("download").split(" ")[0];
		String text = new String(Files.readAllBytes(Paths.get(new URI(url))), StandardCharsets.UTF_8);
		// Unlike the form, the download masks the phone value as `******`.
		assertTrue(text.startsWith("{\n\t\"log_id\":61,\n\t\"data_src\":{\n\t\t\"number\":\"C01\",\n\t\t\"phone\":\"******\"\n\t},"), text);
		// The JSON is followed by CRLF line breaks and a detail section.
		assertTrue(text.contains("\"trigger_number\":\"trg1\",\n\t\"execution_number\":\"exe1\",\n\t\"log\":\"执行失败\"\n}"
				+ "\r\n\r\n=================日志详情=================\r\n执行失败。"), text);
		FormView view = open(62);
		// For record 62 the download throws a RuntimeException naming the missing related object.
		assertEquals("编码为：【dc2】的集成方案关联集成对象缺失。",
				org.junit.jupiter.api.Assertions.assertThrows(RuntimeException.class, () -> act(view, "op:download")).getMessage());
	}

	@Test
	void downloadHoldsTheWholeLongDetail() throws Exception {
		String json = new String(Files.readAllBytes(Paths.get("src/test/resources/log/log.json")), StandardCharsets.UTF_8);
		// The replacement puts 102400 repeated characters in front of the message tag text, making
		// the detail very long.
		Host.start(json.replace("\"message_tag\":\"执行失败。", "\"message_tag\":\"" + "长".repeat(102400) + "执行失败。"));
		// The form is opened with Host.open on the host just started on the altered text, not with
		// ConsoleHost.play and its `--data` file.
		BillShowParameter p = new BillShowParameter();
		p.setFormId("isc_data_copy_exec_log");
		p.setPkId(61L);
		p.setStatus(OperationStatus.EDIT);
		act(Host.open(p, List.of("log.DataCopyExecLogFormPlugin")), "op:download");
		String text = new String(Files.readAllBytes(Paths.get(new URI(Journal.last("download").split(" ")[0]))), StandardCharsets.UTF_8);
		// On failure only the last 100 characters are shown, since the whole text is very long.
		assertTrue(text.contains("长".repeat(102400) + "执行失败。") && text.endsWith("原因：数据查询失败：表不存在"), text.substring(text.length() - 100));
	}
}
