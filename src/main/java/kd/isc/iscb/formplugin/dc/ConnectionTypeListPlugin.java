/*
 * Adapts a connection-type list page: each loaded page has its logo and domain columns rewritten,
 * some operations are vetted before they run, and follow-up actions are dispatched after they
 * succeed. beforeCreateListDataProvider installs the provider that rewrites rows, and
 * beforeDoOperation cancels an operation after showing an error or throws to stop it.
 * afterDoOperation maps operation keys to export, import, a progress form, background jobs or a
 * log list. The rebuild key only asks for confirmation, and its job starts in confirmCallBack when
 * the user answers Yes under the updateLinkType callback id. Both job paths reopen the first
 * existing job with the same owner id instead of starting another.
 */
package kd.isc.iscb.formplugin.dc;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.imp.JarResourceImportJob;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.solution.UpdateCloudCnTypeJob;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.SystemContext;

public class ConnectionTypeListPlugin extends AbstractListPlugin {

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Every page fetch of this list now goes through the logo and domain rewrite below.
		args.setListDataProvider(new MyListDataProvider());
	}

	static class MyListDataProvider extends ListDataProvider {
		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			DynamicObjectCollection rows = super.getData(start, limit);
			// Rows are returned unchanged when the page is empty or when its row type has no logo
			// property, so set is never called for a missing field.
			if (rows.isEmpty() || !rows.get(0).getDataEntityType().getProperties().containsKey("logo")) {
				return rows;
			}
			setLogoField(rows);
			return rows;
		}

		private void setLogoField(DynamicObjectCollection rows) {
			// The domain context URL has localhost replaced by the local network address before it
			// is used as the logo base.
			String url = UrlService.getDomainContextUrl().replace("localhost", NetUtil.getLocalAddress());
			for (DynamicObject row : rows) {
				String logo = D.s(row.get("logo"));
				// A null logo falls back to default_logo.png, so that row gets url +
				// "/kingdee/isc/connection_type_logo/default_logo.png".
				logo = logo != null ? logo : "default_logo.png";
				row.set("logo", url + "/kingdee/isc/connection_type_logo/" + logo);
				String domain = D.s(row.get("domain"));
				// A null domain is replaced by ConnectionTypeChooseFormPlugin.Domain.L, and a
				// non-null one is written back unchanged.
				row.set("domain", domain != null ? domain : ConnectionTypeChooseFormPlugin.Domain.L);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		AbstractOperate oper = (AbstractOperate) args.getSource();
		String operateKey = oper.getOperateKey();
		String entityId = oper.getEntityId();

		if ("delete".equals(operateKey)) {
			delete(args, entityId);
		} else if ("enable".equals(operateKey) || "disable".equals(operateKey)) {
			// Enable and disable are refused when any selected row's config_form matches a form
			// design whose parent is isc_cn_config.
			List<DataRow> icMetas = getIcMetas(args, entityId);
			if (icMetas.size() > 0) {
				getView().showErrorNotification(ResManager.loadKDString("第三方接口发布到集成管理的连接类型，不允许启用/禁用。", "ConnectionTypeListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
				args.setCancel(true);
			}
		} else if ("update_cloud_res".equals(operateKey) && SystemContext.isProcEnv()) {
			// In a production environment this exception stops update_cloud_res, and elsewhere the
			// operation goes ahead.
			throw new KDBizException(ResManager.loadKDString("生产环境不允许执行该操作。", "ConnectionTypeListPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));

		}
	}

	/**
	 * Loads the config_form field of the selected rows and looks up matching form designs on the
	 * sys.meta connection; with no forms loaded no query runs and an empty list is returned.
	 */
	private List<DataRow> getIcMetas(BeforeDoOperationEventArgs args, String entityId) {
		ListSelectedRowCollection listSelectedData = args.getListSelectedData();
		Object[] pks = listSelectedData.getPrimaryKeyValues();
		QFilter filter = new QFilter("id", "in", pks);
		DynamicObject[] config_forms = BusinessDataServiceHelper.load(entityId, "config_form", new QFilter[] {filter});
		int length = config_forms.length;
		List<Object> values = new ArrayList<>(length);
		List<Integer> types = new ArrayList<>(length);

		String sql = getSql(config_forms, length, values, types);

		List<DataRow> metas = new ArrayList<>();
		if (values.size() > 0) {
			Connection cn = TX.getConnection("sys.meta", true);
			try {
				metas = DbUtil.executeList(cn, sql, values, types);
			} finally {
				// The connection is closed in finally, so it is released even when the query
				// throws.
				DbUtil.close(cn);
			}
		}
		return metas;
	}

	/**
	 * Appends one placeholder per form and fills values and types in the same order, so three
	 * forms give "in (?,?,?)" with three VARCHAR values.
	 */
	private String getSql(DynamicObject[] config_forms, int length, List<Object> values, List<Integer> types) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT fid FROM t_meta_formdesign WHERE FPARENTID = (SELECT top 1 fid FROM t_meta_formdesign WHERE FNUMBER = 'isc_cn_config')").append(" AND fnumber in (");
		for (int i = 0; i < length; i++) {
			sql.append('?');
			values.add(config_forms[i].getString("config_form"));
			types.add(Types.VARCHAR);
			if (i < length - 1) {
				sql.append(',');
			}
		}
		sql.append(')');
		return sql.toString();
	}

	private void delete(BeforeDoOperationEventArgs args, String entityId) {
		ListSelectedRowCollection listSelectedData = args.getListSelectedData();
		Object[] pks = listSelectedData.getPrimaryKeyValues();
		// Only selected rows with preset equal to 1 are loaded, and a single match cancels the
		// whole delete, including any non-preset rows selected with it.
		QFilter filter = new QFilter("id", "in", pks).and("preset", "=", "1");
		DynamicObject[] cnTypes = BusinessDataServiceHelper.load(entityId, "preset", new QFilter[] {filter});
		if (cnTypes.length > 0) {
			getView().showErrorNotification(ResManager.loadKDString("预置连接类型不允许删除。", "ConnectionTypeListPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
			args.setCancel(true);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operationKey = evt.getOperateKey();
		AbstractOperate operate = (AbstractOperate) evt.getSource();
		String entityId = operate.getEntityId();
		if ("exporttype".equals(operationKey)) {
			List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
			// Only rows the export operation succeeded on are loaded, using the entity's metadata
			// type, and they are passed on for export.
			DynamicObject[] dObjects = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType(entityId));
			ExportAndImportFormUtil.export(getView(), dObjects);
		} else if ("importtype".equals(operationKey)) {
			FormOpener.openImportForm(this, getView(), entityId);
		} else if ("exportzip".equals(operationKey)) {
			List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
			Map<String, Object> params = new HashMap<String, Object>();
			// The succeeded ids are joined with commas, so ids 1 and 2 become "1,2" in the data
			// parameter of the progress form.
			params.put("data", StringUtil.join(pkIds, ","));
			params.put("entity", entityId);
			FormOpener.showForm(this, "isc_export_progress", ResManager.loadKDString("导出zip包", "ConnectionTypeListPlugin_3", "isc-iscb-platform-formplugin", new Object[0]), params, null);
		} else if ("enable".equals(operationKey)) {
			DatabaseType.resetEnvironment();
		} else if ("rebuild".equals(operationKey)) {
			// The Yes/No dialog only asks; the update itself is started in confirmCallBack under
			// the updateLinkType id.
			getView().showConfirm(ResManager.loadKDString("此操作将会更新所有的预置连接类型，是否更新？", "ConnectionTypeListPlugin_4", "isc-iscb-platform-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("updateLinkType", this));
		} else if ("update_cloud_res".equals(operationKey)) {
			updateConnectionType();
		} else if ("show_history".equals(operationKey)) {
			// When no id is selected nothing opens; otherwise the operation log list is filtered
			// by the connection type's number.
			Object id = FormOpener.getSelectedId(this, evt);
			if (id != null) {
				DynamicObject object = BusinessDataServiceHelper.loadSingle(id, "isc_connection_type", "number");
				FormOpener.openBillList(this, "isc_operation_log", Collections.singletonList(new QFilter("number", "=", object.get("number"))), ResManager.loadKDString("操作日志", "ConnectionTypeListPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * Builds the cloud-update job and asks JobEngine for jobs with its owner id; when none exist a
	 * new job starts, otherwise the first one found is reopened.
	 */
	private void updateConnectionType() {
		UpdateCloudCnTypeJob updateJob = new UpdateCloudCnTypeJob(ResManager.loadKDString("更新云端资源", "ConnectionTypeListPlugin_6", "isc-iscb-platform-formplugin", new Object[0]), "update_cloud_cn_type");
		List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(updateJob.getOwnerId());
		if (jobs.isEmpty()) {
			FormOpener.startJob(this, updateJob, "update_cloud_cn_type");
		} else {
			FormOpener.reopenJob(this, jobs.get(0).getId(), updateJob.getTitle(), "update_cloud_cn_type");
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Only the updateLinkType confirmation answered Yes starts work, and any other answer does
		// nothing.
		if ("updateLinkType".equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
			// The job imports the preset connection types from the isc/iscb/connector resource
			// path.
			JarResourceImportJob job = new JarResourceImportJob(ResManager.loadKDString("更新预置连接类型", "ConnectionTypeListPlugin_7", "isc-iscb-platform-formplugin", new Object[0]), "isc/iscb/connector");
			List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(job.getOwnerId());
			if (jobs.isEmpty()) {
				FormOpener.startJob(this, job);
			} else {
				FormOpener.reopenJob(this, jobs.get(0).getId(), job.getTitle());
			}
		}
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// A clicked hyperlink opens the row as an isc_connection_type tab view.
		FormOpener.showTabView(this, "isc_connection_type", args);
	}
}
