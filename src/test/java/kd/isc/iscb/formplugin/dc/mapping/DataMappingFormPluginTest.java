/*
 * Exercises the data mapping form, which loads a source and a target base schema with their basic
 * data and the mappings of one rule. open() starts every run with the given source, target 202 and
 * rule 301, and column() flattens one entry field for compact checks. The tests cover loading, and
 * a per-side sync that reloads its list when the progress form closes. Auto matching is blocked
 * while a sync log is running. They also cover the step panes, the confirm shown when the remote
 * side reports more rows, and adding, editing, viewing and deleting mapping rows.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import static kd.isc.iscb.formplugin.dc.mapping.MappingHost.control;
import static kd.isc.iscb.formplugin.dc.mapping.MappingHost.play;
import static kd.isc.iscb.formplugin.dc.mapping.MappingHost.playWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class DataMappingFormPluginTest {
	/**
	 * extra is merged into the data by playWith, src picks the source base schema, and the rule
	 * and target ids stay fixed.
	 */
	private static FormView open(String extra, String src, String... actions) throws Exception {
		return playWith(extra, Stream.concat(Stream.of("dc.mapping.DataMappingFormPlugin", "--param", "src_id=" + src,
				"--param", "tar_id=202", "--param", "rule_id=301"), Stream.of(actions)).toArray(String[]::new));
	}

	/**
	 * Joins field over every row in entry order, so the expected text fixes the row order; an
	 * empty entry gives an empty string.
	 */
	private static String column(IDataModel model, String entry, String field) {
		return model.getEntryEntity(entry).stream().map(r -> r.getString(field)).collect(Collectors.joining(","));
	}

	@Test
	void loadsBothBaseSchemasTheirDataAndTheRuleMappings() throws Exception {
		IDataModel m = open(null, "201").getModel();
		assertEquals("t_src_unit/fnumber/fname/101/11", m.getValue("src_number") + "/" + m.getValue("src_number_field") + "/"
				+ m.getValue("src_name_field") + "/" + m.getValue("src_metadata_id") + "/" + m.getValue("src_datasource_id"));
		assertEquals("KG,M,PCS", column(m, "src_basic_data", "src_data_number"));
		assertEquals("KG,MTR,PC", column(m, "tar_basic_data", "tar_data_number"));
		assertEquals("401,402", column(m, "mapping_data_entry", "mapid"));
		assertEquals("visible=false", control("result_pane"));
		// Without the three ids nothing loads, so srcid stays null and there are no mapping rows.
		m = play("dc.mapping.DataMappingFormPlugin").getModel();
		assertEquals("null/0", m.getValue("srcid") + "/" + m.getEntryRowCount("mapping_data_entry"));
	}

	@Test
	void syncsEachSideAndReloadsItsDataWhenTheProgressCloses() throws Exception {
		// close:sync_tar_data plays the progress form closing with its callback, which reloads the
		// target list and adds BOX as a fourth row.
		FormView view = open(null, "201", "op:sync_tar", "close:sync_tar_data");
		assertEquals("[同步参照数据：t_tar_unit: S 同步4条，删除0条。]", Journal.texts("job").toString());
		assertTrue(Journal.last("open").matches("isc_job_progress \"同步参照数据：t_tar_unit\" \\{\"job_id\":\\d+} callback=sync_tar_data"));
		assertEquals("KG,MTR,PC,BOX", column(view.getModel(), "tar_basic_data", "tar_data_number"));

		// Object 110 is of API type, so base schema 203, which is built on it, is refused for sync
		// with a message and no job.
		String api = "{\"entities\": {\"isc_metadata_schema\": [{\"id\": 110, \"number\": \"api\", \"type\": \"API\"}],"
				+ " \"isc_base_schema\": [{\"id\": 203, \"number\": \"api\", \"data_schema\": 110}]}}";
		open(api, "203", "op:sync_src");
		assertEquals("只允许实体，枚举，数据表类型的集成对象进行数据同步！", Journal.last("message"));
		assertTrue(Journal.texts("job").isEmpty());
	}

	@Test
	void stepThreeCountsTheRowsJustSynced() throws Exception {
		open(null, "201", "op:sync_tar", "close:sync_tar_data", "click:result_tag");
		assertNull(Journal.last("confirm"));
	}

	@Test
	void autoMatchesUnlessASideIsStillSyncing() throws Exception {
		FormView view = open(null, "201", "op:auto_mapping", "close:map_add_callback");
		assertEquals("[自动匹配：301: S 匹配3条源数据，新增1条映射。]", Journal.texts("job").toString());
		assertEquals("1,2,3", column(view.getModel(), "mapping_data_entry", "map_srcid"));
		// A running log (state R) for target 202 opens a message that names t_tar_unit instead of
		// starting the match job.
		open("{\"entities\": {\"isc_sync_data_log\": [{\"base_schema\": 202, \"state\": \"R\"}]}}", "201", "op:auto_mapping");
		assertTrue(Journal.last("open").matches("isc_biz_message .*目标模型基础数据尚未同步完成.*目标模型编码：t_tar_unit.*"));
		assertTrue(Journal.texts("job").isEmpty());
	}

	@Test
	void stepsMoveThePanesAndMatchingAsksWhenTheRemoteHasMoreData() throws Exception {
		open(null, "201", "click:tag_sec");
		assertEquals("visible=true/visible=false", control("sync_tar_pane") + "/" + control("sync_src_pane"));
		open(null, "201", "click:data_map_block");
		// The confirm compares the 3 target rows held in the model with the 4 rows that the target
		// system reports.
		assertEquals("[auto_map_confirm] 当前目标模型数据共3条，目标系统共4条，可能存在未同步至集成云的数据，是否进入数据匹配阶段？",
				Journal.last("confirm"));
		assertEquals("visible=false", control("result_pane"));
		// Clears the journal so that control() and Journal.last below only see the next run.
		Journal.clear();
		open(null, "201", "click:data_map_block", "confirm:auto_map_confirm=Yes");
		assertEquals("visible=true", control("result_pane"));
		// One more basic data row for 202 raises the stored count to the remote 4, so the result
		// step opens without a confirm.
		open("{\"entities\": {\"isc_basic_data\": [{\"id\": 514, \"baseschema\": 202}]}}", "201", "click:result_tag");
		assertNull(Journal.last("confirm"));
		assertEquals("visible=true/visible=true", control("result_pane") + "/" + control("tar_image"));

		// An extra isc_data_source row with id 11 and dblink 9 is appended. With it, the third
		// step opens a message about the source data source.
		open("{\"entities\": {\"isc_data_source\": [{\"id\": 11, \"number\": \"erp\", \"dblink\": 9}]}}", "201", "click:tag_thrid");
		assertTrue(Journal.last("open").startsWith("isc_biz_message {\"message\":\"源模型数据源异常\""), Journal.last("open"));
	}

	@Test
	void addsEditsViewsAndDeletesMappingRows() throws Exception {
		// map_view with no selected row only gives the one-row tip.
		FormView view = open(null, "201", "op:map_add", "op:map_view");
		assertEquals("isc_mapping_data {\"mapping_rule\":301} callback=map_add_callback", Journal.texts("open").get(0));
		assertEquals("未选择数据或选择超过1行!", Journal.last("tip"));
		// Selects row index 1, mapping 402, so that modify, view and delete act on that row alone.
		Host.act(view, "row:mapping_data_entry=1");
		Host.act(view, "op:map_modify");
		assertEquals("isc_mapping_data pk=402 {\"MUTEX_OBJ_ID\":\"402\",\"SCHEMA_NOT_EDITABLE\":true} callback=map_add_callback",
				Journal.last("open"));
		Host.act(view, "op:map_view");
		assertEquals("isc_mapping_data pk=402", Journal.last("open"));
		// Deleting removes mapping 402 from both the store and the entry, which leaves only 401.
		Host.act(view, "op:deleteentry");
		assertEquals("[isc_mapping_data#402]", Journal.texts("deleted").toString());
		assertEquals("401", column(view.getModel(), "mapping_data_entry", "mapid"));
	}

	@Test
	void opensTheModelsLogsAndMoreData() throws Exception {
		open(null, "201", "op:view_src_model", "op:view_tar_log", "op:view_map_log", "op:more_src_data", "op:more_map_data");
		assertEquals("[isc_base_schema pk=201 {\"MUTEX_OBJ_ID\":\"201\",\"SCHEMA_NOT_EDITABLE\":true} callback=src_update_callback, "
				+ "list isc_sync_data_log filter=[base_schema = 202], list isc_sync_data_log filter=[mapping_rule = 301], "
				+ "list isc_basic_data filter=[baseschema = 201], list isc_mapping_data filter=[mapping_rule = 301]]",
				Journal.texts("open").toString());
		assertEquals("enabled=false", control("data_schema"));
	}
}
