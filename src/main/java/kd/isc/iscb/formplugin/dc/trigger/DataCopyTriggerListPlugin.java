/*
 * Manages the list of data copy triggers: it checks operations before they run, keeps schedules
 * and event bindings in step with the enabled state, and acts on successful operations afterwards.
 * beforeDoOperation limits exports to 100 rows, allows only one row for edit and delete, and
 * registers or removes schedules and events before enable and disable run. afterDoOperation sends
 * "execute" through copy, which picks doCopy or doBatch by the trigger's taskSize. It also opens
 * related lists, exports, imports and topology views. Editing an enabled trigger asks the user to
 * confirm, and confirmCallBack finishes the edit through the "disable_trigger" callback id.
 * closedCallBack handles the forms this class opens.
 */
package kd.isc.iscb.formplugin.dc.trigger;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.common.topology.TopologyFormUtil;
import kd.isc.iscb.formplugin.util.EventLogUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.MetaTypeChecker;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.DataCopyTaskStage;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.mq.TriggerRouter;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceTask;

public class DataCopyTriggerListPlugin extends AbstractListPlugin {
	private static final String TYPE_EVENT = "event";
	private static final String TRIGGER_ID = "triggerId";
	private static final String TRIGGER_TYPE = "trigger_type";
	/**
	 * Entity and form keys shared by loads and FormOpener calls; ISC_DATA_COPY_TRIGGER is the
	 * entity shown in this list.
	 */
	private static final String ISC_DATA_COPY_TASKSTAGE = "isc_data_copy_taskstage";
	private static final String ISC_DATA_COPY_EXECUTION = "isc_data_copy_execution";
	private static final String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		ListSelectedRowCollection dataCollection = evt.getListSelectedData();
		// With no operation source or no selected rows, the checks are skipped.
		// openDataCopyFormByFilter still runs, so "new" works with nothing selected.
		if (!(evt.getSource() instanceof AbstractOperate) || dataCollection.size() <= 0) {// 非列操作
		} else {
			AbstractOperate operate = (AbstractOperate) evt.getSource();
			String operateKey = operate.getOperateKey();
			try {
				// Both export kinds are capped at 100 rows, so 101 selected rows show a tip and
				// cancel the operation. A cancelled operation never reaches afterDoOperation.
				if (("exportzip".equals(operate.getOperateKey()) || "exportschema".equals(operate.getOperateKey()))
						&& dataCollection.size() > 100) {
					getView().showTipNotification(
							ResManager.loadKDString("单次最多导出100行!", "DataCopyTriggerListPlugin_0",
									"isc-iscb-platform-formplugin", new Object[0]));
					evt.setCancel(true);
				} else if (operateKey.equals("enable")) {
					Object[] primaryKeyValues = dataCollection.getPrimaryKeyValues();
					MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(ISC_DATA_COPY_TRIGGER);
					DynamicObject triggers[] = BusinessDataServiceHelper.load(primaryKeyValues, dataEntityType);
					submit(triggers);
				} else if (operateKey.equals("disable")) {
					Object[] primaryKeyValues = dataCollection.getPrimaryKeyValues();
					MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(ISC_DATA_COPY_TRIGGER);
					DynamicObject triggers[] = BusinessDataServiceHelper.load(primaryKeyValues, dataEntityType);
					cancel(triggers);
				} else if ("delete".equals(operateKey)) {
					// Delete accepts one row only; a single selected row passes through unchanged.
					if (dataCollection.size() > 1) {
						getView()
								.showTipNotification(
										ResManager.loadKDString("不要选择多行!", "DataCopyTriggerListPlugin_1",
												"isc-iscb-platform-formplugin", new Object[0]),
										Integer.valueOf(1500));
						evt.setCancel(true);
					}
				} else if ("modify".equals(operateKey)) {
					if (dataCollection.size() > 1) {
						getView()
								.showTipNotification(
										ResManager.loadKDString("不要选择多行!", "DataCopyTriggerListPlugin_1",
												"isc-iscb-platform-formplugin", new Object[0]),
										Integer.valueOf(1500));
						evt.setCancel(true);
					} else if (dataCollection.size() == 1) {
						Object[] ids = dataCollection.getPrimaryKeyValues();
						checkEnable(ids[0]);
						evt.setCancel(true);
					}
				}
			} catch (Exception e) {
				evt.setCancel(true);
				FormOpener.showErrorMessage(getView(), e);
			}
		}
		// Runs after the checks above whether or not they cancelled the event; it acts only on
		// "new".
		openDataCopyFormByFilter(evt);
	}

	private void openDataCopyFormByFilter(BeforeDoOperationEventArgs evt) {
		if (!(evt.getSource() instanceof AbstractOperate)) {// 非列操作
		} else {
			AbstractOperate operate = (AbstractOperate) evt.getSource();
			String operateKey = operate.getOperateKey();
			try {
				// The redirect happens only when the first list filter is exactly data_copy =
				// value. The new trigger bill then opens with that data_copy_id, and the default
				// "new" is cancelled; any other filter leaves the default behaviour.
				if ("new".equalsIgnoreCase(operateKey)) {// 跳转到数据复制启动方案编辑页面
					ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
					List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
					if (!qFilters.isEmpty()) {
						QFilter qFilter = qFilters.get(0);
						if (qFilter != null && "data_copy".equals(qFilter.getProperty())
								&& "=".equals(qFilter.getCP())) {
							long id = D.l(qFilter.getValue());
							Map<String, Object> params = new HashMap<String, Object>();
							params.put("data_copy_id", id);
							FormOpener.showTabBill(this, ISC_DATA_COPY_TRIGGER, null, params, null);
							evt.setCancel(true);
						}
					}
				}
			} catch (Exception e) {
				evt.setCancel(true);
				FormOpener.showErrorMessage(getView(), e);
			}
		}
	}

	/**
	 * 有启动的计划，编辑他必须是禁用状态
	 * 
	 * @param id
	 *            计划Id
	 */
	private void checkEnable(Object id) {
		// A null or zero id means there is no saved trigger to check. A non-numeric id makes
		// parseLong throw, which the caller's catch reports.
		if (id == null || Long.parseLong(id.toString()) == 0) {
			return;
		}
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle(id, ISC_DATA_COPY_TRIGGER, "enable");
		// An enabled trigger (enable == 1) must be disabled before editing. The confirm's
		// "disable_trigger" id is matched in confirmCallBack.
		if (trigger.getInt("enable") == 1) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disable_trigger", this);
			getView().showConfirm(
					ResManager.loadKDString("启动方案禁用后才能修改，是否禁用？", "DataCopyTriggerListPlugin_2",
							"isc-iscb-platform-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, confirmCallBacks);
		} else {
			FormOpener.showTabEdit(this, ISC_DATA_COPY_TRIGGER, trigger.getPkValue());
		}
	}

	/**
	 * Acts only on Yes for "disable_trigger". The selection is read again, so exactly one selected
	 * row is required at the time of the answer.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		if (evt.getResult() != MessageBoxResult.Yes) {
			return;
		}
		String callback = evt.getCallBackId();
		ListSelectedRowCollection selectedRows = getSelectedRows();
		Object[] pk = selectedRows.getPrimaryKeyValues();
		if (pk.length == 1 && "disable_trigger".equals(callback)) {
			try {
				DynamicObject trigger = BusinessDataServiceHelper.loadSingle(pk[0], ISC_DATA_COPY_TRIGGER);
				// Schedules or event bindings are removed before the flag is set to "0" and saved.
				// Only after that is the editor opened.
				cancel(new DynamicObject[] { trigger });
				trigger.set("enable", "0");
				SaveServiceHelper.save(new DynamicObject[] { trigger });
				FormOpener.showTabEdit(this, ISC_DATA_COPY_TRIGGER, trigger.getPkValue());
			} catch (Exception e) {
				FormOpener.showErrorMessage(getView(), e);
			}
		}
	}

	/**
	 * Runs only for operations that finished with a successful result, so a cancelled or failed
	 * operation is ignored.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		try {
			if (evt.getOperationResult() == null || !evt.getOperationResult().isSuccess()) {
				return;
			}
			String operationKey = evt.getOperateKey();
			if (operationKey.equalsIgnoreCase("execute")) {
				// The selected id may be null, for example with no selection, and then nothing is
				// executed.
				Object pk = FormOpener.getSelectedId(this, evt);
				if (pk != null) {
					DynamicObject trigger = BusinessDataServiceHelper.loadSingle(pk, ISC_DATA_COPY_TRIGGER);
					copy(trigger);
				}
			} else if (operationKey.equals("show_logs")) {// 数据复制执行日志
				FormOpener.showList(this, "isc_data_copy_exec_log", "data_copy_trigger", evt);
			} else if (operationKey.equals("show_executions")) {
				FormOpener.showList(this, ISC_DATA_COPY_EXECUTION, "data_copy_trigger", evt);
			} else if (operationKey.equals("show_taskstage")) {// 数据复制启动报告
				FormOpener.showList(this, ISC_DATA_COPY_TASKSTAGE, "data_trigger", evt);
			} else if (operationKey.equals("exportschema")) {
				// Only the ids that succeeded are exported, not the whole selection.
				List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
				DynamicObject dObjects[] = BusinessDataServiceHelper.load(pkIds.toArray(),
						EntityMetadataCache.getDataEntityType(ISC_DATA_COPY_TRIGGER));
				ExportAndImportFormUtil.export(getView(), dObjects);
			} else if (operationKey.equals("exportzip")) {
				List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
				Map<String, Object> params = new HashMap<>();
				// The progress form receives the ids as one comma-joined string, such as "11,12"
				// for ids 11 and 12.
				params.put("data", StringUtil.join(pkIds, ","));
				params.put("entity", ISC_DATA_COPY_TRIGGER);
				FormOpener.showForm(this, "isc_export_progress",
						ResManager.loadKDString("导出zip包", "DataCopyTriggerListPlugin_3",
								"isc-iscb-platform-formplugin", new Object[0]),
						params, null);
			} else if (operationKey.equals("importschema")) {
				FormOpener.openImportForm(this, getView(), ISC_DATA_COPY_TRIGGER);
			} else if (operationKey.equals("view_evt_que")) {
				EventLogUtil.showEventLogList(this, "D", FormOpener.getSelectedId(this, evt));
			} else if (operationKey.equals("enable") || operationKey.equals("disable")) {
				// After enable or disable succeeds, the router cache is cleared so trigger routing
				// is rebuilt from the new state.
				TriggerRouter.clearCache();
			} else if (operationKey.equals("attach_logs")) {
				FormOpener.showList(this, "isc_attachment_log", "trigger", evt);
			} else if ("relation_query".equalsIgnoreCase(operationKey)) {
				TriggerPluginUtil.showUpstreamTrigger(this, FormOpener.getSelectedId(this, evt));
			} else if ("topology".equals(operationKey)) {
				showTopologyView(evt);
			} else if ("downstream_relation_query".equalsIgnoreCase(operationKey)) {
				TriggerPluginUtil.showDownstreamTrigger(this, FormOpener.getSelectedId(this, evt));
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
		}
	}

	/**
	 * Only positive ids open a view. The tab title comes from "isc_data_copy_trigger,<id>", for
	 * example "isc_data_copy_trigger,42".
	 */
	private void showTopologyView(AfterDoOperationEventArgs args) {
		long id = D.l(FormOpener.getSelectedId(this, args));
		if (id > 0) {
			Map<String, Object> params = new HashMap<String, Object>(2);
			params.put("type", ISC_DATA_COPY_TRIGGER);
			params.put("id", id);
			FormOpener.showTabForm(this, "isc_topology_view",
					TopologyFormUtil.getName(ISC_DATA_COPY_TRIGGER + ',' + id), params, "");
		}
	}

	/**
	 * "importschema" refreshes the list after an import. "close_event_param" is the action id of
	 * the form opened by eventTrigger; a returned map's "id" opens that execution read-only.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		if (StringUtils.equals(evt.getActionId(), "importschema")) {
			getView().invokeOperation("refresh");
		} else if (StringUtils.equals(evt.getActionId(), "close_event_param")) {
			Object returnData = evt.getReturnData();
			if (returnData instanceof Map) {
				Object id = ((Map<?, ?>) returnData).get("id");
				FormOpener.showStatusBill(this, ISC_DATA_COPY_EXECUTION, id, null, OperationStatus.VIEW,
						ShowType.MainNewTabPage);
			}
		}
	}

	/**
	 * taskSize 0 runs a normal copy, and a positive size runs batches if isSupportsBatch allows
	 * it. A negative size does nothing and shows no message. For example, taskSize 500 on a manual
	 * trigger with a table source goes to doBatch.
	 */
	private void copy(final DynamicObject trigger) {
		int taskSize = trigger.getInt("taskSize");
		if (taskSize == 0) {// 正常启动
			doCopy(trigger);
		} else if (taskSize > 0 && isSupportsBatch(trigger, taskSize)) {// 分批启动
			doBatch(trigger);
		}
	}

	private boolean isSupportsBatch(DynamicObject trigger, int taskSize) {
		// The first failing check shows its tip and returns false. The upper bound is inclusive,
		// so 100000 is accepted and 100001 is rejected.
		if (taskSize < 1 || taskSize > 100000) {
			this.getView().showTipNotification(ResManager.loadKDString("源单批量大小超出[0,100000]范围",
					"DataCopyTriggerListPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
			return false;
		}
		DynamicObject schema = BusinessDataServiceHelper.loadSingle(trigger.getLong("data_copy_id"),
				"isc_data_copy");
		DataCopyParam param = new DataCopyParam(schema);
		String trigger_type = trigger.getString(TRIGGER_TYPE);
		if (!trigger_type.equalsIgnoreCase("manual")) {
			this.getView().showTipNotification(ResManager.loadKDString("任务分批只支持人工启动",
					"DataCopyTriggerListPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
			return false;
		}
		// Batching needs a table, view or entity source; any other source type is rejected.
		if (!param.sourceIsTable() && !param.sourceIsView() && !param.sourceIsEntity()) {
			this.getView().showTipNotification(ResManager.loadKDString("任务分批只支持表，视图、实体数据",
					"DataCopyTriggerListPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));
			return false;
		}
		// Copies that roll back on error, or that have a target parent field for hierarchical
		// data, cannot be split into batches.
		if (param.isRollbackOnError() || param.getTargetParentField() != null) {
			this.getView().showTipNotification(ResManager.loadKDString("单事物和层级关系数据不支持任务分批",
					"DataCopyTriggerListPlugin_7", "isc-iscb-platform-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	private void doBatch(final DynamicObject trigger) {
		// 处理传入参数
		if (trigger.getDynamicObjectCollection("params_entryentity").isEmpty()) {
			TraceStack.trace(Caller.Front, new TraceTask() {
				@Override
				public void run() {
					// The stage record is created and saved in state "R" before its id is handed
					// to the background thread. The stage view then opens on that same id.
					DynamicObject batchObject = DataCopyTaskStage.create(trigger);
					refreshTaskStageR(batchObject);
					Object batchId = batchObject.getPkValue();
					TaskManager.submit(new DataCopyTaskStage.taskStageThread(batchId));
					FormOpener.showView(DataCopyTriggerListPlugin.this, ISC_DATA_COPY_TASKSTAGE, batchId);
				}
			});

		} else {
			Map<String, Object> params = new HashMap<String, Object>(1);
			params.put("triggerId", trigger.getPkValue());
			FormOpener.showAddNew(this, ISC_DATA_COPY_TASKSTAGE, params);
		}
	}

	/**
	 * Sets state "R" and stamps modifytime with the current time, then saves. The caller relies on
	 * this save happening before it submits the thread.
	 */
	private void refreshTaskStageR(DynamicObject batchObject) {
		batchObject.set("state", "R");
		batchObject.set("modifytime", new Timestamp(System.currentTimeMillis()));
		Util.save(batchObject);
	}

	private void doCopy(final DynamicObject trigger) {
		// Only the "event" type opens the filter form; every other type, "auto" included, takes
		// the manual path.
		if (TYPE_EVENT.equals(trigger.getString(TRIGGER_TYPE))) {
			eventTrigger(trigger);
		} else {
			manualTrigger(trigger);
		}
	}

	private void eventTrigger(final DynamicObject trigger) {
		DynamicObject meta = getSrcSchema(trigger);
		// Checks the source metadata type before the form opens. An exception raised here is
		// reported by afterDoOperation's catch.
		MetaTypeChecker.checkMetaType(meta);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(TRIGGER_ID, trigger.getPkValue());
		FormOpener.showForm(this, "isc_event_trigger_param",
				ResManager.loadKDString("事件启动方案过滤配置", "DataCopyTriggerListPlugin_8",
						"isc-iscb-platform-formplugin", new Object[0]),
				params, "close_event_param");
	}

	/**
	 * Follows data_copy_id to the copy schema and then its source_schema_id to the metadata
	 * schema. It returns null when the trigger has no positive data_copy_id.
	 */
	private DynamicObject getSrcSchema(final DynamicObject trigger) {
		long schemaId = D.l(trigger.getLong("data_copy_id"));
		if (schemaId > 0) {
			DynamicObject schema = DataCopySchema.get(schemaId);
			return MetaDataSchema.get(schema.getLong("source_schema_id"));
		}
		return null;
	}

	private void manualTrigger(final DynamicObject trigger) {
		// With no parameter rows the copy starts at once. Otherwise an empty execution form opens
		// with triggerId, so the parameters can be filled in.
		if (trigger.getDynamicObjectCollection("params_entryentity").isEmpty()) {
			TraceStack.trace(Caller.Front, new TraceTask() {
				@Override
				public void run() {
					DynamicObject execution = DataCopyTask.create(trigger, null, DataCopyTask.InitType.MANUAL);
					// A null execution means this trigger is still running, so the user is told to
					// wait and nothing starts.
					if (execution == null) {
						DataCopyTriggerListPlugin.this.getView()
								.showTipNotification(
										ResManager.loadKDString("本启动方案正在执行，必须结束后才能再次执行！",
												"DataCopyTriggerListPlugin_9", "isc-iscb-platform-formplugin",
												new Object[0]));
					} else {
						DataCopyTask.start(execution);
						FormOpener.showStatusBill(DataCopyTriggerListPlugin.this, ISC_DATA_COPY_EXECUTION,
								execution.getPkValue(), null, OperationStatus.VIEW, ShowType.MainNewTabPage);
					}
				}
			});

		} else {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put(TRIGGER_ID, trigger.getPkValue());
			FormOpener.showStatusBill(this, ISC_DATA_COPY_EXECUTION, null, params, OperationStatus.ADDNEW,
					ShowType.MainNewTabPage);
		}
	}

	/**
	 * "auto" triggers get a job schedule and "event" triggers are bound to their events. Any other
	 * type, such as "manual", is left as it is.
	 */
	public static void submit(DynamicObject triggers[]) {
		for (DynamicObject trigger : triggers) {
			if ("auto".equals(trigger.get("trigger_type")))
				DataCopyTaskUtil.createJobSchedule(trigger);
			else if ("event".equals(trigger.get("trigger_type"))) {
				DataCopyTaskUtil.attachEvents(trigger);
			}
		}
	}

	/**
	 * Undoes submit for each type: "auto" schedules are disabled, "event" bindings are removed,
	 * and other types are skipped.
	 */
	public static void cancel(DynamicObject triggers[]) {
		for (DynamicObject trigger : triggers) {
			if ("auto".equals(trigger.get("trigger_type")))
				DataCopyTaskUtil.disableJobSchedule(trigger);
			else if ("event".equals(trigger.get("trigger_type")))
				DataCopyTaskUtil.detachEvents(trigger);
		}
	}

	/**
	 * Replaces the default hyperlink action by opening the clicked trigger in a view tab, reusing
	 * that tab if it is already open.
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		args.setCancel(true);
		BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
		Object selectedId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
		FormOpener.showTabViewIfNotExist(this, ISC_DATA_COPY_TRIGGER, selectedId);
	}
}
