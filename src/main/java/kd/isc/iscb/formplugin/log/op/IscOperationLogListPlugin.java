/*
 * Opens the object that an operation log entry refers to when the view operation runs on the list.
 * It loads the selected isc_operation_log record and uses the number of its type reference to pick
 * a target entity and a way to open it. Most branches first run one of two existence checks, by id
 * or by number. A failed check shows a tip naming the entity, and nothing opens. Any type without
 * its own branch opens as a bill in view status, as a modal or in a new tab depending on the
 * entity.
 */
package kd.isc.iscb.formplugin.log.op;

import java.util.Arrays;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.sf.Util;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;

public class IscOperationLogListPlugin extends AbstractListPlugin {

	/**
	 * Log field that holds the id of the object the logged operation acted on.
	 */
	public static final String SCHEMAID = "schemaid";

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operationKey = args.getOperateKey();
		if ("view".equals(operationKey)) {
			// With no selected row there is nothing to open, so the handler returns early.
			Object selectedId = FormOpener.getSelectedId(this, args);
			if(selectedId == null) return;
			DynamicObject log = BusinessDataServiceHelper.loadSingle(selectedId,
					"isc_operation_log");
			// This value selects the branch. Entities other than the special cases below fall
			// through to the generic bill opening at the end.
			String entity = log.getString("type.number");

			if ("isc_connection_type".equals(entity)) {
				// Connection types are checked by the logged number, not by id, and are opened in
				// a tab using the log's desc value.
				if (objIsNotDeleted(entity, D.s(log.get("number")))) {
					FormOpener.showTabView((AbstractFormPlugin) this, entity, log.get("desc"));
				}
			} else if ("isc_service_flow_editor".equals(entity)) {
				// The check on desc decides between two targets: the service flow editor for the
				// schema id, or the process instance diagram for the same id, each checked against
				// its own entity.
				if (D.x(log.get("desc"))) {
					if (objIsNotDeleted("isc_service_flow", log.get(SCHEMAID))) {
						FormOpener.showFlowDiagramEditor(this,
								log.getLong(SCHEMAID));
					}
				} else {
					if (objIsNotDeleted("isc_sf_proc_inst", log.get(SCHEMAID))) {
						Util.openProcessDiagram(this, log.getLong(SCHEMAID),
								"");
					}
				}
			} else if ("isc_database_link".equals(entity)) {
				if (objIsNotDeleted(entity, log.get(SCHEMAID))) {
					FormOpener.showDatabaseLinkForm(this,
							log.getLong(SCHEMAID));
				}
			} else if ("isc_sf_event_param".equals(entity)) {
				if (objIsNotDeleted("isc_service_flow", log.get(SCHEMAID))) {
					FormOpener.showTabViewIfNotExist(this,
							"isc_service_flow", log.getLong(SCHEMAID));
				}
			} else if ("isc_event_trigger_param".equals(entity)) {
				// Trigger parameters open the related data copy trigger without an existence
				// check, and application parameters open their own form.
				FormOpener.showTabViewIfNotExist(this,
						"isc_data_copy_trigger", log.getLong(SCHEMAID));
			} else if ("isc_app_params".equals(entity)) {
				FormOpener.showForm(this, "isc_app_params", null);
			} else if ("isc_white_list".equals(entity)) {
				if (objIsNotDeleted(entity, log.get(SCHEMAID))) {
					FormOpener.showView(this, entity, log.get(SCHEMAID));
				}
			} else {
				// The generic path uses the schema id both as the primary key and as the
				// MUTEX_OBJ_ID custom parameter, and opens in view status.
				if (objIsNotDeleted(entity, log.get(SCHEMAID))) {
					BillShowParameter param = new BillShowParameter();
					param.setFormId(entity);
					param.setPkId(log.get(SCHEMAID));
					param.getOpenStyle().setShowType(getShowType(entity));
					param.setCustomParam("MUTEX_OBJ_ID",
							String.valueOf(log.get(SCHEMAID)));
					param.setStatus(OperationStatus.VIEW);
					this.getView().showForm(param);
				}
			}
		}
	}

	private ShowType getShowType(String entity) {
		// For example, isc_env_variable opens as a modal, while an entity not in this list, such
		// as isc_service_flow, opens in a new main tab.
		List<String> list = Arrays.asList(new String[] { "isc_data_source",
				"isc_dataset_schema", "isc_apic_caller",
				"isc_value_conver_rule", "isc_env_variable"});
		if (list.contains(entity)) {
			return ShowType.Modal;
		} else {
			return ShowType.MainNewTabPage;
		}
	}

	/**
	 * Only the id column is queried. A missing row shows a tip with the entity's display name and
	 * returns false, and the caller then opens nothing.
	 */
	private boolean objIsNotDeleted(String type, Object id) {
		QFilter qFilter = new QFilter("id", "=", id);
		DynamicObject obj = QueryServiceHelper.queryOne(type, "id",
				new QFilter[] { qFilter });
		if (obj == null) {
			String displayName = EntityMetadataCache.getDataEntityType(type)
					.getDisplayName().toString();
			this.getView()
					.showTipNotification(
							String.format(ResManager.loadKDString(
									"关联单据[%s]已经不存在，无法查看。", "IscOperationLogListPlugin_2",
									"isc-iscb-platform-formplugin",
									new Object[0]), displayName),
							1500);
		}
		return obj != null;
	}

	/**
	 * The same check as the one above, except that the row is matched on the number field; this is
	 * used for entities that are logged by number rather than by id.
	 */
	private boolean objIsNotDeleted(String type, String number) {
		QFilter qFilter = new QFilter("number", "=", number);
		DynamicObject obj = QueryServiceHelper.queryOne(type, "id",
				new QFilter[] { qFilter });
		if (obj == null) {
			String displayName = EntityMetadataCache.getDataEntityType(type)
					.getDisplayName().toString();
			this.getView()
					.showTipNotification(
							String.format(ResManager.loadKDString(
									"关联单据[%s]已经不存在，无法查看。", "IscOperationLogListPlugin_2",
									"isc-iscb-platform-formplugin",
									new Object[0]), displayName),
							 1500);
		}
		return obj != null;
	}
}
