/*
 * Drives the tree list of value conversion rules (isc_value_conver_rule). After each successful
 * operation, afterDoOperation branches on the operation key to do one of several things: open
 * related lists or forms, start auto mapping or base data sync, export rules, or list records that
 * reference the selected rule. Row clicks load the selected rule's source and target data schema
 * ids and its rule type. These values enable the source and target view buttons and show the
 * data-map button only for "mapping" rules. Before an operation runs, it passes through
 * ExportUtil.limitCount. A closed child with action id "importschema" refreshes the list.
 */
package kd.isc.iscb.formplugin.dc.mapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.ExportUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.MappingSchemaUtil;
import kd.isc.iscb.formplugin.util.ShowEnableUtil;
import kd.isc.iscb.platform.core.cache.DynamicObjectCacheProxy;
import kd.isc.iscb.platform.core.syndata.MapDataUtil;
import kd.isc.iscb.platform.core.syndata.SyncBaseDataTask;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 映射模型列表插件
 **/

public class MappingSchemaListPlugin extends AbstractTreeListPlugin {

	/**
	 * Property names on a value conversion rule that hold its source and target data schema ids.
	 * showBaseDataSchemaForm also uses them as the single field to load.
	 */
	private static final String TARGET_DATA_SCHEMA_ID = "target_data_schema_id";
	private static final String SOURCE_DATA_SCHEMA_ID = "source_data_schema_id";
	/**
	 * Entity name of the rules shown in this list, used with both DynamicObjectCacheProxy and
	 * BusinessDataServiceHelper.
	 */
	private static final String ISC_VALUE_CONVER_RULE = "isc_value_conver_rule";

	@Override
	public void afterCreateNewData(EventObject e) {
		// The data-map button starts hidden; listRowClick shows it again only when exactly one
		// "mapping" rule is selected.
		super.afterCreateNewData(e);
		getView().setVisible(Boolean.FALSE, "data_map_btn");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// A missing or failed operation result stops here, so no branch below runs for an
		// operation that did not succeed.
		if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
			return;
		}

		if ("auto_map".equals(operateKey)) {
			// Branches that act on one rule take the selected id from FormOpener.getSelectedId and
			// return quietly when none is selected.
			Object selectedId = getObject(args);
			if (selectedId == null) {
				return;
			}
			invokeAutoMapping(selectedId);
		} else if ("view_data".equals(operateKey)) {
			Object selectedId = getObject(args);
			if (selectedId == null) {
				return;
			}
			FormOpener.showList(this, "isc_mapping_data", "mapping_rule", selectedId);
		} else if ("test".equals(operateKey)) {
			Object selectedId = getObject(args);
			if (selectedId == null) {
				return;
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("id", selectedId);
			FormOpener.showForm(this, "isc_val_conver_rule_test",
					ResManager.loadKDString("测试", "MappingSchemaListPlugin_0", "isc-iscb-platform-formplugin"), params,
					"donothing");
		} else if ("view_log".equals(operateKey)) {
			Object selectedId = getObject(args);
			if (selectedId == null) {
				return;
			}
			FormOpener.showList(this, "isc_sync_data_log", "mapping_rule", selectedId);
		} else if ("sync_base_data".equals(operateKey)) {
			Object selectedId = getObject(args);
			if (selectedId == null) {
				return;
			}
			invokeSyncBaseData(selectedId);
		} else if ("export_rule".equals(operateKey)) {
			// The export branches use the ids the operation succeeded for, so they can act on
			// several selected rules at once.
			export(args.getOperationResult().getSuccessPkIds());
		} else if ("exportzip".equals(operateKey)) {
			exportZip(args.getOperationResult().getSuccessPkIds());
		} else if ("import_rule".equals(operateKey)) {
			FormOpener.openImportForm(this, this.getView(), "isc_value_conver_rule");
		} else if ("view_src_model".equals(args.getOperateKey())) {
			Object selectedId = getObject(args);
			if (selectedId == null) {
				return;
			}
			showBaseDataSchemaForm(selectedId, SOURCE_DATA_SCHEMA_ID);
		} else if ("view_tar_model".equals(args.getOperateKey())) {
			Object selectedId = getObject(args);
			if (selectedId == null) {
				return;
			}
			showBaseDataSchemaForm(selectedId, TARGET_DATA_SCHEMA_ID);
		} else if ("find_dc_schema".equals(args.getOperateKey())) {
			Object selectedId = FormOpener.getSelectedId(this, args);
			if (selectedId == null) {
				return;
			}
			// Finds records that refer to the selected rule, using the relation table and column
			// named here, then opens the isc_data_copy list limited to those ids.
			List<Object> ids = MappingSchemaUtil.getRelationIds(selectedId, "t_iscb_data_copy_mapping",
					"fvalue_conver_rule");
			openBill("isc_data_copy", ids);
		} else if ("find_composite_rule".equals(args.getOperateKey())) {
			Object selectedId = FormOpener.getSelectedId(this, args);
			if (selectedId == null) {
				return;
			}
			List<Object> ids = MappingSchemaUtil.getRelationIds(selectedId, "t_isc_value_conv_sub_rule", "fsub_rule");
			openBill("isc_value_conver_rule", ids);
		} else if ("find_service_flow".equals(args.getOperateKey())) {
			Object selectedId = FormOpener.getSelectedId(this, args);
			if (selectedId == null) {
				return;
			}
			List<Object> ids = MappingSchemaUtil.getRelationIds(selectedId, "t_isc_service_flow_res", "fresouce");
			openBill("isc_service_flow", ids);
		} else if ("data_map".equals(operateKey)) {
			Object selectedId = getObject(args);
			if (selectedId == null) {
				return;
			}
			openDataMapView(selectedId, this);
		}
	}

	/**
	 * Public and static so another plugin can open the data mapping tab from its own form. The
	 * rule is read through the cache proxy, and only rules whose rule_type is "mapping" get past
	 * the check. Otherwise a tip is shown and nothing opens.
	 */
	public static void openDataMapView(Object selectedId, AbstractFormPlugin form) {
		DynamicObject rule = DynamicObjectCacheProxy.getById(selectedId, ISC_VALUE_CONVER_RULE);
		if (!"mapping".equals(rule.get("rule_type")))
			form.getView().showTipNotification(
					ResManager.loadKDString("数据匹配只支持人工映射类型的值转换规则！", "MappingSchemaListPlugin_1", "isc-iscb-platform-formplugin"));
		else {
			long source_data_schema_id = rule.getLong(SOURCE_DATA_SCHEMA_ID);
			// The source and target base schemas are created if they do not exist yet. This way
			// the mapping tab always receives both src_id and tar_id.
			DynamicObject srcBaseSchema = MapDataUtil.createBaseSchemaIfNotExists(source_data_schema_id);

			long target_data_schema_id = rule.getLong(TARGET_DATA_SCHEMA_ID);
			DynamicObject tarBaseSchema = MapDataUtil.createBaseSchemaIfNotExists(target_data_schema_id);

			Map<String, Object> params = new HashMap<>();
			params.put("src_id", srcBaseSchema.getPkValue());
			params.put("tar_id", tarBaseSchema.getPkValue());

			params.put("rule_id", selectedId);

			FormOpener.showTabForm(form, "isc_data_mapping",
					ResManager.loadKDString("数据匹配", "MappingSchemaListPlugin_2", "isc-iscb-platform-formplugin"), params,
					null);
		}
	}

	private void openBill(String entity, List<Object> ids) {
		// Wraps the collected ids in one "id in" filter for the list that FormOpener opens.
		QFilter qf = new QFilter("id", "in", ids);
		List<QFilter> qfs = new ArrayList<>();
		qfs.add(qf);
		FormOpener.openBillList(this, entity, qfs);
	}

	/**
	 * Reloads the rule fully and refuses non-"mapping" rules with a message. Before it starts,
	 * both the source and the target schema must not be syncing. ruleId must be a Long because it
	 * is cast for autoMapData. Any exception is shown by its message instead of the success
	 * notice.
	 */
	private void invokeAutoMapping(Object ruleId) {
		DynamicObject converRule = BusinessDataServiceHelper.loadSingle(ruleId, "isc_value_conver_rule");
		String rule_type = D.s(converRule.get("rule_type"));
		if ("mapping".equals(rule_type)) {
			long source_data_schema_id = converRule.getLong("source_data_schema_id");
			long target_data_schema_id = converRule.getLong("target_data_schema_id");
			// When either schema is still syncing, isSyncDataTaskRunning has already shown the
			// error, so this branch just returns.
			if (isSyncDataTaskRunning(source_data_schema_id, target_data_schema_id)) {
				return;
			}
			try {
				SyncBaseDataTask.autoMapData((Long) ruleId);
				this.getView().showMessage(ResManager.loadKDString("已触发自动匹配，请稍后点击按钮“匹配结果”查看自动匹配的结果。", "MappingSchemaListPlugin_3",
						"isc-iscb-platform-formplugin"));
			} catch (Exception e) {
				this.getView().showMessage(e.getMessage());
			}
		} else {
			this.getView().showMessage(ResManager.loadKDString("只有人工映射类型的值转换规则才能触发自动匹配", "MappingSchemaListPlugin_4",
					"isc-iscb-platform-formplugin"));
		}
	}

	/**
	 * Same rule-type gate as invokeAutoMapping, but with no running-sync check. The success text
	 * tells the user to run auto matching only after this sync finishes.
	 */
	private void invokeSyncBaseData(Object ruleId) {
		DynamicObject converRule = BusinessDataServiceHelper.loadSingle(ruleId, "isc_value_conver_rule");
		String rule_type = D.s(converRule.get("rule_type"));
		if ("mapping".equals(rule_type)) {
			try {
				MapDataUtil.syncBaseData(ruleId);
				this.getView()
						.showMessage(ResManager.loadKDString("基础数据目前正在同步中，请同步完成后再点击按钮“自动匹配”完成自动匹配操作。", "MappingSchemaListPlugin_5",
								"isc-iscb-platform-formplugin"));
			} catch (Exception e) {
				this.getView().showMessage(e.getMessage());
			}
		} else {
			this.getView().showMessage(ResManager.loadKDString("只有人工映射类型的值转换规则才能触发同步数据", "MappingSchemaListPlugin_6",
					"isc-iscb-platform-formplugin"));
		}
	}

	private void exportZip(List<Object> ruleIds) {
		Map<String, Object> params = new HashMap<>();
		// Ids are joined with commas, e.g. 101 and 102 become "101,102". The export progress form
		// receives them under "data", along with the entity name.
		params.put("data", StringUtil.join(ruleIds, ","));
		params.put("entity", "isc_value_conver_rule");
		FormOpener.showForm(this, "isc_export_progress",
				ResManager.loadKDString("导出zip包", "MappingSchemaListPlugin_7", "isc-iscb-platform-formplugin"), params,
				null);
	}

	private void export(List<Object> ruleIds) {
		// Loads all selected rules in one batch with the entity's full type before handing them to
		// the shared export helper.
		DynamicObject[] dObjects = BusinessDataServiceHelper.load(ruleIds.toArray(),
				EntityMetadataCache.getDataEntityType("isc_value_conver_rule"));

		ExportAndImportFormUtil.export(getView(), dObjects);
	}

	/**
	 * metaName is both the only field loaded and the one read, so it must be SOURCE_DATA_SCHEMA_ID
	 * or TARGET_DATA_SCHEMA_ID.
	 */
	private void showBaseDataSchemaForm(Object ruleId, String metaName) {
		DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, ISC_VALUE_CONVER_RULE, metaName);
		long dataSchemaId = rule.getLong(metaName);
		// An id of 0 means the rule has no schema in that field; nothing opens and no message is
		// shown.
		if (dataSchemaId == 0) {
			return;
		}
		QFilter qFilter = new QFilter("data_schema", "=", dataSchemaId);
		// Looks for the isc_base_schema record whose data_schema matches, loading only its id.
		// When none is found, a tip is shown instead of a view.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("isc_base_schema", "id",
				new QFilter[] { qFilter });
		if (dynamicObject != null) {
			FormOpener.showView(this, "isc_base_schema", dynamicObject.getPkValue());
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("查看的模型不存在!", "MappingSchemaListPlugin_8",
					"isc-iscb-platform-formplugin"));
		}
	}

	/**
	 * Returns the id from FormOpener.getSelectedId, or null when no row is selected.
	 */
	private Object getObject(AfterDoOperationEventArgs args) {
		Object selectedId = FormOpener.getSelectedId(this, args);
		if (selectedId == null) {
			return null;
		}
		return selectedId;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// Only a child closed with action id "importschema" refreshes the list; other callbacks
		// are left to the superclass.
		if (StringUtils.equals(evt.getActionId(), "importschema")) {
			getView().invokeOperation("refresh");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		// Every operation, whatever its key, passes through ExportUtil.limitCount before it runs.
		// The superclass hook is not called here.
		ExportUtil.limitCount(this.getView(), evt);
	}

	/**
	 * Checks the source schema before the target. The first one still syncing shows an error with
	 * that base schema's number and returns true, so at most one error appears per call.
	 */
	private boolean isSyncDataTaskRunning(long source_data_schema_id, long target_data_schema_id) {
		if (MappingSchemaUtil.isSyncDataRunning(source_data_schema_id)) {
			FormOpener.showErrorMessage(this.getView(),
					ResManager.loadKDString("源集成基础数据尚未同步完成", "MappingSchemaListPlugin_9", "isc-iscb-platform-formplugin"),
					String.format(
							ResManager.loadKDString("源集成基础数据编码：%s", "MappingSchemaListPlugin_13",
									"isc-iscb-platform-formplugin"),
							MappingSchemaUtil.getBaseSchemaNumber(source_data_schema_id)));
			return true;
		}

		if (MappingSchemaUtil.isSyncDataRunning(target_data_schema_id)) {
			FormOpener.showErrorMessage(this.getView(),
					ResManager.loadKDString("目标集成基础数据尚未同步完成", "MappingSchemaListPlugin_11",
							"isc-iscb-platform-formplugin"),
					String.format(
							ResManager.loadKDString("目标集成基础数据编码：%s", "MappingSchemaListPlugin_14",
									"isc-iscb-platform-formplugin"),
							MappingSchemaUtil.getBaseSchemaNumber(target_data_schema_id)));
			return true;
		}

		return false;
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		super.listRowClick(evt);
		// Takes the single-row branch only when a current row exists and exactly one row is
		// selected. Selecting two rows gives a size of 2, so both view buttons are disabled and
		// the data-map button is hidden.
		if ((evt.getCurrentListSelectedRow() != null) && (evt.getListSelectedRowCollection().size() == 1)) {
			Object primaryKeyValue = evt.getCurrentListSelectedRow().getPrimaryKeyValue();
			evt.getCurrentListSelectedRow().getNumber();
			// Loads just the three fields needed to set the buttons, not the whole rule.
			DynamicObject object = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "isc_value_conver_rule",
					"source_data_schema_id,target_data_schema_id,rule_type");
			long source_id = object.getLong("source_data_schema_id");
			long target_id = object.getLong("target_data_schema_id");

			// Each view button is enabled only when a base schema exists for the matching data
			// schema id.
			this.getView().setEnable(Boolean.valueOf(ShowEnableUtil.IsBaseSchemaExist(source_id)),
					new String[] { "btn_view_src" });

			this.getView().setEnable(Boolean.valueOf(ShowEnableUtil.IsBaseSchemaExist(target_id)),
					new String[] { "btn_view_tar" });

			this.getView().setVisible("mapping".equals(object.getString("rule_type")), "data_map_btn");
		} else {
			this.getView().setEnable(Boolean.FALSE, new String[] { "btn_view_src" });
			this.getView().setEnable(Boolean.FALSE, new String[] { "btn_view_tar" });

			this.getView().setVisible(Boolean.FALSE, "data_map_btn");
		}
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancels the default hyperlink handling so the clicked rule opens in its own view form
		// instead.
		args.setCancel(true);

		BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
		Object selectedId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();

		FormOpener.showView(this, "isc_value_conver_rule", selectedId);
	}

}
