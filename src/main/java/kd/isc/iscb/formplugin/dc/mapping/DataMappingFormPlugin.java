/*
 * Drives a data-mapping page that pairs a source and a target base schema under one mapping rule.
 * On binding it loads both schemas named in the show parameters. It writes their header fields
 * under the prefixes "src" and "tar" and fills the two basic-data entries and the mapping entry
 * from storage. Toolbar operations start sync or auto-mapping jobs or open related forms with a
 * close-callback id, and closedCallBack uses that id to reload only the part that may have
 * changed. Clicks move between three steps by toggling panes; entering the mapping step first
 * compares remote and local record counts and may defer the switch to confirmCallBack.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.MappingSchemaUtil;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.syndata.AbstractSynData;
import kd.isc.iscb.platform.core.syndata.SynDataUtil;
import kd.isc.iscb.platform.core.syndata.SyncBaseDataTask;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class DataMappingFormPlugin extends AbstractFormPlugin {

	/**
	 * Entry key shared by the loader, the modify and view handlers, the refresh handlers and
	 * beforeDeleteRow.
	 */
	private static final String MAPPING_DATA_ENTRY = "mapping_data_entry";

	/**
	 * Each step has four clickable controls: a block, a tag, an image and a numbered tag; click
	 * routes each group of four keys to the same step.
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("sync_src_block", "sync_tar_block", "data_map_block", "sync_src_tag", "sync_tar_tag",
				"result_tag");
		addClickListeners("src_image", "tar_image", "result_image", "tag_first", "tag_sec", "tag_thrid");
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Hides the images and panes that click hides for the source step, so the page opens on
		// the source sync pane.
		this.getView().setVisible(false, new String[] { "src_image", "tar_imaged", "result_imaged", "sync_tar_pane",
				"result_pane" });
		Object srcMetaSchemaId = getView().getFormShowParameter().getCustomParam("src_id");
		// Without src_id nothing is loaded and the form stays empty; if tar_id is missing, the
		// source schema is loaded but nothing is written to the model.
		if (srcMetaSchemaId == null) {
			return;
		}
		DynamicObject srcBaseSchema = BusinessDataServiceHelper.loadSingle(srcMetaSchemaId, "isc_base_schema");

		Object tarMetaSchemaId = getView().getFormShowParameter().getCustomParam("tar_id");
		if (tarMetaSchemaId == null) {
			return;
		}
		DynamicObject tarBaseSchema = BusinessDataServiceHelper.loadSingle(tarMetaSchemaId, "isc_base_schema");

		// ruleid must be in the model before setMappingDataEntry, which reads it back from there.
		getModel().setValue("ruleid", getView().getFormShowParameter().getCustomParam("rule_id"));

		setBaseSchemaAndBasicData(srcBaseSchema, "src");
		setBaseSchemaAndBasicData(tarBaseSchema, "tar");
		setMappingDataEntry();
	}

	/**
	 * The prefix picks the header fields and the entry to fill: "src" + "_number" gives
	 * "src_number", while the id field has no underscore ("srcid"), which the rest of the plugin
	 * reads back.
	 */
	private void setBaseSchemaAndBasicData(DynamicObject baseSchema, String prefix) {
		setBaseSchema(baseSchema, prefix);
		setBasicDataEntry(baseSchema.get("id"), prefix);
	}

	private void setBaseSchema(DynamicObject baseSchema, String prefix) {
		getModel().setValue(prefix + "id", baseSchema.getPkValue());
		getModel().setValue(prefix + "_metadata", baseSchema.getDynamicObject("data_schema"));
		getModel().setValue(prefix + "_datasource", baseSchema.getDynamicObject("data_source"));
		getModel().setValue(prefix + "_number", baseSchema.getString("number"));
		getModel().setValue(prefix + "_name", baseSchema.getString("name"));
		getModel().setValue(prefix + "_number_field", baseSchema.getString("number_field"));
		getModel().setValue(prefix + "_name_field", baseSchema.getString("name_field"));
		getModel().setValue(prefix + "_creater", baseSchema.getDynamicObject("creator"));
	}

	/**
	 * Replaces the entry "<prefix>_basic_data" with the basic data records of the schema; the last
	 * load argument limits it to 100 records, and the "more_*_data" operations open the full
	 * filtered list.
	 */
	private void setBasicDataEntry(Object baseSchemaId, String prefix) {
		QFilter filter = new QFilter("baseSchema", "=", baseSchemaId);
		DynamicObject[] basicDataArray = BusinessDataServiceHelper.load("isc_basic_data",
				"oid,number,name,cus_field1,cus_field2,cus_field3,baseschema,dataschema", new QFilter[] { filter },
				null, 100);
		// Clearing first keeps the index of each new row equal to the array index i used in the
		// setValue calls below.
		this.getModel().deleteEntryData(prefix + "_basic_data");
		for (int i = 0; i < basicDataArray.length; i++) {
			this.getModel().createNewEntryRow(prefix + "_basic_data");
			DynamicObject basicData = basicDataArray[i];
			this.getModel().setValue(prefix + "_data", basicData.get("oid"), i);
			this.getModel().setValue(prefix + "_data_number", basicData.get("number"), i);
			this.getModel().setValue(prefix + "_data_name", basicData.get("name"), i);
			this.getModel().setValue(prefix + "_cus_field1", basicData.get("cus_field1"), i);
			this.getModel().setValue(prefix + "_cus_field2", basicData.get("cus_field2"), i);
			this.getModel().setValue(prefix + "_cus_field3", basicData.get("cus_field3"), i);
			this.getModel().setValue(prefix + "_baseschema", basicData.get("baseschema"), i);
			this.getModel().setValue(prefix + "_dataschema", basicData.get("dataschema"), i);
		}
	}

	/**
	 * Same pattern for the records of the current rule, also capped at 100; "mapid" keeps each
	 * record's id for the modify, view and delete handlers.
	 */
	private void setMappingDataEntry() {
		Object ruleId = getModel().getValue("ruleid");
		QFilter filter = new QFilter("mapping_rule", "=", ruleId);
		DynamicObject[] mappingData = BusinessDataServiceHelper.load("isc_mapping_data",
				"id,source_id,source_number,source_name,target_id,target_number,target_name,enable,modifytime",
				new QFilter[] { filter }, null, 100);
		this.getModel().deleteEntryData(MAPPING_DATA_ENTRY);
		for (int i = 0; i < mappingData.length; i++) {
			this.getModel().createNewEntryRow(MAPPING_DATA_ENTRY);
			DynamicObject obj = mappingData[i];
			this.getModel().setValue("map_srcid", obj.get("source_id"), i);
			this.getModel().setValue("map_src_number", obj.get("source_number"), i);
			this.getModel().setValue("map_src_name", obj.get("source_name"), i);
			this.getModel().setValue("map_tarid", obj.get("target_id"), i);
			this.getModel().setValue("map_tar_number", obj.get("target_number"), i);
			this.getModel().setValue("map_tar_name", obj.get("target_name"), i);
			this.getModel().setValue("map_enable", obj.get("enable"), i);
			this.getModel().setValue("map_modifytime", obj.get("modifytime"), i);
			this.getModel().setValue("mapid", obj.get("id"), i);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operate = evt.getOperateKey();
		// The third argument becomes the close-callback id that closedCallBack matches to reload
		// the basic data of the same side.
		if ("sync_src".equals(operate)) {
			syncdata("src", ResManager.loadKDString("同步源模型数据：", "DataMappingFormPlugin_18", "isc-iscb-platform-formplugin",
					new Object[0]), "sync_src_data");
		} else if ("sync_tar".equals(operate)) {
			syncdata("tar", ResManager.loadKDString("同步目标模型数据：", "DataMappingFormPlugin_19", "isc-iscb-platform-formplugin",
					new Object[0]), "sync_tar_data");
		} else if ("view_src_model".equals(operate)) {
			openModel("src");
		} else if ("view_tar_model".equals(operate)) {
			openModel("tar");
		} else if ("view_src_log".equals(operate)) {
			FormOpener.showList(this, "isc_sync_data_log", "base_schema", getModel().getValue("srcid"));
		} else if ("view_tar_log".equals(operate)) {
			FormOpener.showList(this, "isc_sync_data_log", "base_schema", getModel().getValue("tarid"));
		} else if ("auto_mapping".equals(operate)) {
			// Auto-mapping only starts when neither side still has a running sync log; otherwise
			// enableAutoMapping has already shown an error.
			if (enableAutoMapping()) {
				autoMap();
			}
		} else if ("map_add".equals(operate)) {
			addMappingData();
		} else if ("map_refresh".equals(operate)) {
			// Rebuilds the entry from storage, then updateView pushes the rebuilt rows to the
			// client.
			setMappingDataEntry();
			getView().updateView(MAPPING_DATA_ENTRY);
		} else if ("map_modify".equals(operate)) {
			EntryGrid entry = getControl(MAPPING_DATA_ENTRY);
			int[] rows = entry.getSelectRows();
			// Exactly one selected row is required; zero or several rows only shows a tip.
			if (rows.length == 1) {
				DynamicObject rowEntity = this.getModel().getEntryRowEntity(MAPPING_DATA_ENTRY, rows[0]);
				openEdit(this, "isc_mapping_data", rowEntity.getLong("mapid"), "map_add_callback");
			} else {
				this.getView()
						.showTipNotification(ResManager.loadKDString("未选择数据或选择超过1行!", "DataMappingFormPlugin_20", "isc-iscb-platform-formplugin",
								new Object[0]));
			}
		} else if ("map_view".equals(operate)) {
			EntryGrid entry = getControl(MAPPING_DATA_ENTRY);
			int[] rows = entry.getSelectRows();
			if (rows.length == 1) {
				DynamicObject rowEntity = this.getModel().getEntryRowEntity(MAPPING_DATA_ENTRY, rows[0]);
				FormOpener.showView(this, "isc_mapping_data", rowEntity.getLong("mapid"));
			} else {
				this.getView()
						.showTipNotification(ResManager.loadKDString("未选择数据或选择超过1行!", "DataMappingFormPlugin_20", "isc-iscb-platform-formplugin",
								new Object[0]));
			}
		} else if ("src_refresh".equals(operate)) {
			// Reloads both the header fields and the basic-data entry of the source side; the next
			// branch does the same for the target.
			DynamicObject srcModel = BusinessDataServiceHelper.loadSingle(getModel().getValue("srcid"), "isc_base_schema");
			setBaseSchemaAndBasicData(srcModel, "src");
		} else if ("tar_refresh".equals(operate)) {
			DynamicObject tarModel = BusinessDataServiceHelper.loadSingle(getModel().getValue("tarid"), "isc_base_schema");
			setBaseSchemaAndBasicData(tarModel, "tar");
		} else if ("more_src_data".equals(operate)) {
			// Unlike the 100-row entries, these lists show every record matching the schema or
			// rule filter.
			QFilter[] qfs = QFilterUtil.builder().put("baseschema", "=", getModel().getValue("srcid")).build();
			FormOpener.openBillList(this, "isc_basic_data", Arrays.asList(qfs));
		} else if ("more_tar_data".equals(operate)) {
			QFilter[] qfs = QFilterUtil.builder().put("baseschema", "=", getModel().getValue("tarid")).build();
			FormOpener.openBillList(this, "isc_basic_data", Arrays.asList(qfs));
		} else if ("more_map_data".equals(operate)) {
			QFilter[] qfs = QFilterUtil.builder().put("mapping_rule", "=", getModel().getValue("ruleid")).build();
			FormOpener.openBillList(this, "isc_mapping_data", Arrays.asList(qfs));
		} else if ("view_map_log".equals(operate)) {
			FormOpener.showList(this, "isc_sync_data_log", "mapping_rule", getModel().getValue("ruleid"));
		}
	}

	@Override
	public void click(EventObject evt) {
		Object src = evt.getSource();
		String key = ((Control) src).getKey();

		// In each branch, one of the step's two image controls is shown and the other is hidden;
		// the source step shows src_imaged, while the other steps show their plain _image variant.
		if ("sync_src_block".equals(key) || "src_image".equals(key) || "sync_src_tag".equals(key)
				|| "tag_first".equals(key)) {
			getView().setVisible(true, new String[] { "src_imaged", "tar_image", "result_image" });
			getView().setVisible(false, new String[] { "src_image", "tar_imaged", "result_imaged" });
			getView().setVisible(true, new String[] { "sync_src_pane" });
			getView().setVisible(false, new String[] { "sync_tar_pane", "result_pane" });
		} else if ("sync_tar_block".equals(key) || "tar_image".equals(key) || "sync_tar_tag".equals(key)
				|| "tag_sec".equals(key)) {
			getView().setVisible(true, new String[] { "src_image", "tar_imaged", "result_image" });
			getView().setVisible(false, new String[] { "src_imaged", "tar_image", "result_imaged" });
			getView().setVisible(true, new String[] { "sync_tar_pane" });
			getView().setVisible(false, new String[] { "sync_src_pane", "result_pane" });
		} else if ("data_map_block".equals(key) || "result_image".equals(key) || "result_tag".equals(key)
				|| "tag_thrid".equals(key)) {
			// The source check runs first, and the target check is skipped once the source check
			// returns true. If either check shows more remote than local data, a confirm dialog is
			// open and the pane switch is left to confirmCallBack.
			try {
				Object srcBaseSchemaId = this.getModel().getValue("srcid");
				if (isDataNumNotEqual(srcBaseSchemaId,
						ResManager.loadKDString("源", "DataMappingFormPlugin_21", "isc-iscb-platform-formplugin", new Object[0]))) {
					return;
				}
				Object tarBaseSchemaId = this.getModel().getValue("tarid");
				if (isDataNumNotEqual(tarBaseSchemaId,
						ResManager.loadKDString("目标", "DataMappingFormPlugin_22", "isc-iscb-platform-formplugin", new Object[0])))
					return;

				getView().setVisible(true, new String[] { "src_image", "tar_image", "result_imaged" });
				getView().setVisible(false, new String[] { "src_imaged", "tar_imaged", "result_image" });
				getView().setVisible(true, new String[] { "result_pane" });
				getView().setVisible(false, new String[] { "sync_tar_pane", "sync_src_pane" });
			} catch (Exception e) {
				FormOpener.showErrorMessage(getView(), e.getMessage(), ShowStackTraceUtil.getErrorMsg(e));
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// The action ids come from syncdata, openEdit via openModel, addMappingData and autoMap;
		// each reload touches only the part that the closed form could change.
		if (StringUtils.equals(evt.getActionId(), "sync_src_data")) {
			setBasicDataEntry(getModel().getValue("srcid"), "src");
			getView().updateView("src_basic_data");
		} else if (StringUtil.equals(evt.getActionId(), "sync_tar_data")) {
			setBasicDataEntry(getModel().getValue("tarid"), "tar");
			getView().updateView("tar_basic_data");
		} else if (StringUtil.equals(evt.getActionId(), "map_add_callback")) {
			setMappingDataEntry();
			getView().updateView(MAPPING_DATA_ENTRY);
		} else if (StringUtil.equals(evt.getActionId(), "src_update_callback")) {
			DynamicObject srcModel = BusinessDataServiceHelper.loadSingle(getModel().getValue("srcid"), "isc_base_schema");
			setBaseSchema(srcModel, "src");
		} else if (StringUtil.equals(evt.getActionId(), "tar_update_callback")) {
			DynamicObject tarModel = BusinessDataServiceHelper.loadSingle(getModel().getValue("tarid"), "isc_base_schema");
			setBaseSchema(tarModel, "tar");
		}
	}

	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		// Yes applies the same visibility as the mapping branch of click; No leaves the current
		// step showing.
		if (callBackId.equals("auto_map_confirm") && evt.getResult() == MessageBoxResult.Yes) {
			getView().setVisible(true, new String[] { "src_image", "tar_image", "result_imaged" });
			getView().setVisible(false, new String[] { "src_imaged", "tar_imaged", "result_image" });
			getView().setVisible(true, new String[] { "result_pane" });
			getView().setVisible(false, new String[] { "sync_tar_pane", "sync_src_pane" });
		}
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		// Remove the stored mapping records behind the rows being deleted
		int[] rowIds = e.getRowIndexs();
		// The ids are read here while the indexes still address the rows about to be removed; the
		// stored records are deleted at once, not when the form is saved.
		Long[] ids = new Long[rowIds.length];
		for (int i = 0; i < rowIds.length; i++) {
			DynamicObject row = getModel().getEntryRowEntity(MAPPING_DATA_ENTRY, rowIds[i]);
			ids[i] = row.getLong("mapid");
		}
		QFilter filter = new QFilter("id", "in", ids);
		ConnectorUtil.delete("isc_mapping_data", ids.length, new QFilter[] { filter });
	}

	/**
	 * Checks the source side first and returns false at the first side whose sync is still
	 * running, so at most one error is shown.
	 */
	private boolean enableAutoMapping() {
		Object srcBaseSchemaId = this.getModel().getValue("srcid");
		if (stopToSyncData(srcBaseSchemaId, "src",
				ResManager.loadKDString("源模型", "DataMappingFormPlugin_23", "isc-iscb-platform-formplugin", new Object[0]))) {
			return false;
		}
		Object tarBaseSchemaId = this.getModel().getValue("tarid");
		if (stopToSyncData(tarBaseSchemaId, "tar",
				ResManager.loadKDString("目标模型", "DataMappingFormPlugin_24", "isc-iscb-platform-formplugin", new Object[0]))) {
			return false;
		}
		return true;
	}

	/**
	 * The job is keyed by the rule id; "map_add_callback" makes closedCallBack reload the mapping
	 * entry when the progress form closes. Errors are shown as a plain message.
	 */
	private void autoMap() {
		try {
			openMappingDataProgress(D.l(getModel().getValue("ruleid")),
					ResManager.loadKDString("执行自动匹配", "DataMappingFormPlugin_25", "isc-iscb-platform-formplugin", new Object[0]),
					"map_add_callback");
		} catch (Exception e) {
			getView().showMessage(e.getMessage());
		}
	}

	/**
	 * Returns true only when the remote count exceeds the local one, after showing the confirm
	 * dialog. Example: remote 120, local 100 gives the dialog and true; remote 100 with local 100
	 * or 90 gives false, and the caller switches panes itself. The remote side is reached through
	 * base schema, data_schema_id, metadata schema (type and group_id), data source and dblink_id.
	 */
	private boolean isDataNumNotEqual(Object schemaId, String text) {
		DynamicObject baseSchema = BusinessDataServiceHelper.loadSingle(schemaId, "isc_base_schema");
		long dataSchemaId = baseSchema.getLong("data_schema_id");
		DynamicObject dataSchema = BusinessDataServiceHelper.loadSingle(dataSchemaId, "isc_metadata_schema");
		String type = dataSchema.getString("type");
		AbstractSynData synData = SynDataUtil.getSynDataWithoutLog(type, baseSchema);
		long dataSourceId = dataSchema.getLong("group_id");
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source");
		long remoteCount;
		// The push and pop bracket the remote count query; the pop sits in finally so it also runs
		// when the connection or the query fails.
		ConnectionManager.pushResLicense(true);
		try (ConnectionWrapper connectionWrapper = ConnectionManager.getConnection((Long) dataSource.get("dblink_id"));) {
			remoteCount = synData.queryCount(connectionWrapper, dataSchema);
		} catch (Exception e) {
			// Any failure in getting the connection or counting is rethrown with the side name,
			// for example the source text, filled into the message.
			throw new IscBizException(String.format(ResManager.loadKDString("%s模型数据源异常", "DataMappingFormPlugin_35",
					"isc-iscb-platform-formplugin", new Object[0]), text), e);
		} finally {
			ConnectionManager.popResLicense();
		}
		long currentCount;
		// The local count is the number of rows in the basic data table stored for this base
		// schema.
		Connection cn = TX.getConnection("ISCB", true, new String[1]);
		try {
			String sql = "SELECT COUNT(*) FROM " + "t_iscb_basic_data" + " WHERE " + "fbaseschema" + " = ?";
			currentCount = DbUtil.executeCount(cn, sql,
					Collections.singletonList(schemaId), Collections.singletonList(-5));
		} finally {
			// Closed in finally so the connection is released even when the count query throws.
			DbUtil.close(cn, true);
		}
		if (remoteCount > currentCount) {
			String tip = String.format(ResManager.loadKDString(
					"当前%1$s模型数据共%2$s条，%3$s系统共%4$s条，可能存在未同步至集成云的数据，是否进入数据匹配阶段？",
					"DataMappingFormPlugin_36", "isc-iscb-platform-formplugin", new Object[0]), text,
					D.s(currentCount), text, D.s(remoteCount));
			this.getView().showConfirm(tip, MessageBoxOptions.YesNo, new ConfirmCallBackListener("auto_map_confirm"));
			return true;
		}
		return false;
	}

	/**
	 * Returns true and shows an error naming the side and its schema number, read from
	 * "<prefix>_number", while a sync log for the schema is still running.
	 */
	private boolean stopToSyncData(Object baseSchemaId, String prefix, String text) {
		if (MappingSchemaUtil.hasLogRunning(baseSchemaId)) {
			FormOpener.showErrorMessage(getView(),
					String.format(ResManager.loadKDString("%s基础数据尚未同步完成", "DataMappingFormPlugin_37",
							"isc-iscb-platform-formplugin", new Object[0]), text),
					String.format(ResManager.loadKDString("%1$s编码：%2$s", "DataMappingFormPlugin_38", "isc-iscb-platform-formplugin",
							new Object[0]), text, getModel().getValue(prefix + "_number")));
			return true;
		}
		return false;
	}

	/**
	 * validModel returns true for an unsupported type, so true here means stop without starting a
	 * job.
	 */
	private void syncdata(String prefix, String title, String closeCallback) {
		if (validModel(prefix)) {
			return;
		}
		openSyncDataProgress(D.l(getModel().getValue(prefix + "id")), D.s(getModel().getValue(prefix + "_number")),
				title, closeCallback);
	}

	/**
	 * Only the fields needed for the type check are loaded. Any type other than TABLE, ENTITY or
	 * ENUM shows a message and returns true.
	 */
	private boolean validModel(String prefix) {
		Object id = getModel().getValue(prefix + "id");
		DynamicObject baseSchema = BusinessDataServiceHelper.loadSingle(id, "isc_base_schema", "id,data_schema");
		long dataSchemaId = baseSchema.getLong("data_schema_id");
		DynamicObject dataSchema = BusinessDataServiceHelper.loadSingle(dataSchemaId, "isc_metadata_schema",
				"id,type");
		String type = dataSchema.getString("type");
		if (!"TABLE".equals(type) && !"ENTITY".equals(type) && !"ENUM".equals(type)) {
			getView()
					.showMessage(ResManager.loadKDString("只允许实体，枚举，数据表类型的集成对象进行数据同步！",
							"DataMappingFormPlugin_34", "isc-iscb-platform-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

	private void openModel(String prefix) {
		openEdit(this, "isc_base_schema", getModel().getValue(prefix + "id"), prefix + "_update_callback");
	}

	private void addMappingData() {
		Map<String, Object> params = new HashMap<>();
		params.put("mapping_rule", getModel().getValue("ruleid"));
		FormOpener.showAddNew(this, "isc_mapping_data", params, "map_add_callback");
	}

	/**
	 * Opens the record modally in edit status and passes the id as the string custom parameter
	 * MUTEX_OBJ_ID along with SCHEMA_NOT_EDITABLE. closeCallback is the action id that
	 * closedCallBack receives when the form closes.
	 */
	private static void openEdit(AbstractFormPlugin form, String entity, Object id,
			String closeCallback) {
		BillShowParameter param = new BillShowParameter();
		param.setFormId(entity);
		param.setPkId(id);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParam("MUTEX_OBJ_ID", String.valueOf(id));
		param.setCustomParam("SCHEMA_NOT_EDITABLE", Boolean.TRUE);
		param.setStatus(OperationStatus.EDIT);
		param.setCloseCallBack(new CloseCallBack(form, closeCallback));

		form.getView().showForm(param);
	}

	/**
	 * If a job owned by this rule id already exists, the progress of the first one is reopened
	 * instead of starting a second job; otherwise a new mapping job is created and started.
	 */
	private void openMappingDataProgress(long id, String title, String callBack) {
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(id);
		if (!jobs.isEmpty()) {
			FormOpener.reopenJob(this, jobs.get(0).getId(), title, callBack);
		} else {
			Job job = SyncBaseDataTask.createMapJob(id);
			FormOpener.startJob(this, job, callBack);
		}
	}

	/**
	 * Same reuse rule for sync jobs, keyed by the base schema id; the schema number is passed only
	 * when a new job is created.
	 */
	private void openSyncDataProgress(long id, String number, String title, String callBack) {
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(id);
		if (!jobs.isEmpty()) {
			FormOpener.reopenJob(this, jobs.get(0).getId(), title, callBack);
		} else {
			Job job = SynDataUtil.createSynJob(id, number);
			FormOpener.startJob(this, job, callBack);
		}
	}
}
