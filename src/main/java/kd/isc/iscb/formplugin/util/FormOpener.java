/*
 * Builds platform show parameters for forms, bills and lists, then opens them through the calling
 * plugin's view. Public methods choose a form id, primary key, operation status, filters and show
 * type, and build the parameter with one of the private builders form, bill or list. They then
 * hand it to show, which applies the caption, custom params, close callback and show type in one
 * place. Several methods derive a fixed page id from the entity, so a page already open in a tab
 * is not opened again. The job helpers start a job through JobEngine and open the progress form
 * for the returned id.
 */
package kd.isc.iscb.formplugin.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 打开表单、列表、单据和后台任务进度界面的工具
 */
public class FormOpener {
	/**
	 * Set as the app id of the parameters built by showAppIdTabForm and the AddAppId variants; the
	 * other methods leave the app id unset.
	 */
	private static final String APP_ID = "iscb";
	/**
	 * Form ids of the fixed dialogs this class opens: business message, job progress, schema
	 * import and data difference comparison.
	 */
	private static final String BIZ_MESSAGE = "isc_biz_message";
	private static final String JOB_PROGRESS = "isc_job_progress";
	private static final String IMPORT_FORM = "isc_import_schema";
	private static final String DIFF_COMP = "isc_diff_comp";

	private FormOpener() {
	}

	/**
	 * 操作所选的数据：列表为选中行，单据为当前单据；未选择时为null
	 */
	public static Object getSelectedId(AbstractFormPlugin p, AfterDoOperationEventArgs evt) {
		OperationResult result = evt.getOperationResult();
		// Successful pks of the operation come first, and only the first one is used: with
		// successful ids [5, 7] the result is 5.
		if (result != null && !result.getSuccessPkIds().isEmpty()) {
			return result.getSuccessPkIds().get(0);
		}
		// Reached only when the operation reported no successful pk: a list view gives its current
		// selected row (null when none), any other view gives the pk of its model's data entity.
		if (p.getView() instanceof IListView) {
			ListSelectedRow row = ((IListView) p.getView()).getCurrentSelectedRowInfo();
			return row == null ? null : row.getPrimaryKeyValue();
		}
		return p.getModel().getDataEntity().getPkValue();
	}

	/**
	 * 所选的两行数据；不是两行时提示并返回null
	 */
	public static Pair<Object, Object> getSelectedTwins(AbstractFormPlugin p, AfterDoOperationEventArgs evt) {
		// A missing operation result counts as zero ids, so it takes the tip path below.
		List<Object> ids = evt.getOperationResult() == null ? Collections.emptyList()
				: evt.getOperationResult().getSuccessPkIds();
		// Exactly two ids are required; one or three both show the tip and return null, so callers
		// must check the result for null.
		if (ids.size() != 2) {
			p.getView().showTipNotification(ResManager.loadKDString("请选择两行数据。", "FormOpener_0", "isc-iscb-platform-formplugin"));
			return null;
		}
		return new Pair<>(ids.get(0), ids.get(1));
	}

	public static void showErrorMessage(IFormView view, Throwable e) {
		// A null exception message falls back to the class name, so the dialog title is never
		// null; the detail text comes from ShowStackTraceUtil.getErrorMsg.
		String title = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
		showErrorMessage(view, title, ShowStackTraceUtil.getErrorMsg(e));
	}

	/**
	 * 业务消息对话框：标题和详细信息
	 */
	public static void showErrorMessage(IFormView view, String title, String detail) {
		// Built and shown on the given view directly rather than through show, because no plugin
		// is passed in to own a close callback.
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId(BIZ_MESSAGE);
		fsp.setCustomParam("message", title);
		fsp.setCustomParam("detail", detail);
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		view.showForm(fsp);
	}

	/**
	 * Modal, like showModalForm; show skips an empty caption and an empty close callback id, so
	 * null may be passed for either.
	 */
	public static void showForm(AbstractFormPlugin p, String formId, String caption, Map<String, Object> params, String closeCallBackId) {
		show(p, form(formId), caption, params, closeCallBackId, ShowType.Modal);
	}

	/**
	 * Modal form with no caption and no close callback; only the custom params are applied.
	 */
	public static void showForm(AbstractFormPlugin p, String formId, Map<String, Object> params) {
		showForm(p, formId, null, params, null);
	}

	public static void showModalForm(AbstractFormPlugin p, String formId, String caption, Map<String, Object> params, String closeCallBackId) {
		show(p, form(formId), caption, params, closeCallBackId, ShowType.Modal);
	}

	/**
	 * Opens in a new tab of the main page instead of a modal dialog.
	 */
	public static void showTabForm(AbstractFormPlugin p, String formId, String caption, Map<String, Object> params, String closeCallBackId) {
		show(p, form(formId), caption, params, closeCallBackId, ShowType.MainNewTabPage);
	}

	/**
	 * Same as a tab form without caption or callback, except that the parameter carries APP_ID.
	 */
	public static void showAppIdTabForm(AbstractFormPlugin p, String formId, String caption, Map<String, Object> params) {
		FormShowParameter fsp = form(formId);
		fsp.setAppId(APP_ID);
		show(p, fsp, caption, params, null, ShowType.MainNewTabPage);
	}

	/**
	 * Sets an operation status on a plain form parameter, with the show type chosen by the caller.
	 */
	public static void showStatusForm(AbstractFormPlugin p, String formId, String caption, Map<String, Object> params, OperationStatus status, ShowType showType) {
		FormShowParameter fsp = form(formId);
		fsp.setStatus(status);
		show(p, fsp, caption, params, null, showType);
	}

	public static void showMessage(AbstractFormPlugin p, String title, String text) {
		p.getView().showMessage(title, text, MessageTypes.Default);
	}

	public static void showView(AbstractFormPlugin p, String entity, Object pk) {
		// Passes an empty map rather than null, so show still calls setCustomParams, which the
		// null-param overloads skip.
		showView(p, entity, pk, Collections.<String, Object>emptyMap());
	}

	public static void showView(AbstractFormPlugin p, String entity, Object pk, Map<String, Object> params) {
		show(p, bill(entity, pk, OperationStatus.VIEW), null, params, null, ShowType.Modal);
	}

	public static void showView(AbstractFormPlugin p, String entity, Object pk, boolean inTab) {
		// inTab chooses between a main-page tab (true) and a modal dialog (false).
		show(p, bill(entity, pk, OperationStatus.VIEW), null, null, null, inTab ? ShowType.MainNewTabPage : ShowType.Modal);
	}

	public static void showEdit(AbstractFormPlugin p, String entity, Object pk) {
		show(p, bill(entity, pk, OperationStatus.EDIT), null, null, null, ShowType.Modal);
	}

	public static void showTabEdit(AbstractFormPlugin p, String entity, Object pk) {
		show(p, bill(entity, pk, OperationStatus.EDIT), null, null, null, ShowType.MainNewTabPage);
	}

	public static void showTabView(AbstractFormPlugin p, String entity, Object pk) {
		show(p, bill(entity, pk, OperationStatus.VIEW), null, null, null, ShowType.MainNewTabPage);
	}

	/**
	 * 列表超链接：打开当前行的单据（查看），不再由平台打开
	 */
	public static void showTabView(AbstractFormPlugin p, String entity, HyperLinkClickArgs args) {
		// Cancelling first stops the platform's own handling of the link, so only the view opened
		// here appears; with no current row nothing opens at all.
		args.setCancel(true);
		// The event source is cast to BillList, so this overload only works for links clicked in a
		// bill list; any other source throws ClassCastException.
		ListSelectedRow row = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo();
		if (row != null) {
			showTabView(p, entity, row.getPrimaryKeyValue());
		}
	}

	/**
	 * 单据已在页签中打开时不再打开
	 */
	public static void showTabViewIfNotExist(AbstractFormPlugin p, String entity, Object pk) {
		BillShowParameter bsp = bill(entity, pk, OperationStatus.VIEW);
		// The page id is entity_pk, e.g. isc_apic_mservice_101; when getView finds a view with
		// that id, no second tab is opened.
		bsp.setPageId(entity + "_" + pk);
		if (p.getView().getView(bsp.getPageId()) == null) {
			show(p, bsp, null, null, null, ShowType.MainNewTabPage);
		}
	}

	public static void showMainEditIfNotExist(AbstractFormPlugin p, String formId, Object pk) {
		// A null pk opens a new bill under page id formId_main, so repeated calls with null reuse
		// one add-new tab; a non-null pk opens that bill for edit under formId_pk.
		BillShowParameter bsp = bill(formId, pk, pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
		bsp.setPageId(formId + "_" + (pk == null ? "main" : pk));
		if (p.getView().getView(bsp.getPageId()) == null) {
			show(p, bsp, null, null, null, ShowType.MainNewTabPage);
		}
	}

	public static void showTabBill(AbstractFormPlugin p, String entity, String caption, Map<String, Object> params, String closeCallBackId) {
		// A new bill in a main-page tab; the pk is null because ADDNEW creates the record.
		show(p, bill(entity, null, OperationStatus.ADDNEW), caption, params, closeCallBackId, ShowType.MainNewTabPage);
	}

	public static void showStatusBill(AbstractFormPlugin p, String entity, Object pk, Map<String, Object> params, OperationStatus status, ShowType showType) {
		show(p, bill(entity, pk, status), null, params, null, showType);
	}

	public static void showAddNew(AbstractFormPlugin p, String entity, Map<String, Object> params) {
		showAddNew(p, entity, params, null);
	}

	public static void showAddNew(AbstractFormPlugin p, String entity, Map<String, Object> params, String closeCallBackId) {
		// New bills open in a main-page tab; closeCallBackId may be null, in which case show adds
		// no callback.
		show(p, bill(entity, null, OperationStatus.ADDNEW), null, params, closeCallBackId, ShowType.MainNewTabPage);
	}

	public static void showList(AbstractFormPlugin p, String entity, QFilter filter) {
		// A null filter opens the list without a filter; otherwise it becomes the only QFilter of
		// the list.
		show(p, list(entity, null, filter == null ? null : Collections.singletonList(filter)), null, null, null, ShowType.MainNewTabPage);
	}

	public static void showList(AbstractFormPlugin p, String entity, String field, Object value) {
		// Builds an equality filter, e.g. field api_id and value 101 give api_id = 101.
		showList(p, entity, new QFilter(field, "=", value));
	}

	/**
	 * 所选数据的关联列表：字段等于所选数据的id
	 */
	public static void showList(AbstractFormPlugin p, String entity, String field, AfterDoOperationEventArgs evt) {
		// Nothing opens when getSelectedId finds no id.
		Object id = getSelectedId(p, evt);
		if (id != null) {
			showList(p, entity, field, id);
		}
	}

	/**
	 * 参数showType为打开方式，其余为自定义参数
	 */
	public static void showList(AbstractFormPlugin p, String entity, String field, String value, Map<String, Object> param) {
		// The copy keeps the removal of showType away from the caller's map; param must not be
		// null, because the HashMap copy constructor throws on null.
		Map<String, Object> params = new HashMap<>(param);
		// showType is removed so it is not passed on as a custom param; an absent value, or one
		// that is not a ShowType, falls back to a main-page tab.
		Object showType = params.remove("showType");
		show(p, list(entity, null, Collections.singletonList(new QFilter(field, "=", value))), null, params, null,
				showType instanceof ShowType ? (ShowType) showType : ShowType.MainNewTabPage);
	}

	/**
	 * 选择数据的列表，已选数据预先选中
	 */
	public static void showListForSelected(AbstractFormPlugin p, String entity, String caption, Object[] selected, Map<String, Object> params, String closeCallBackId) {
		// Opens the list unfiltered, in lookup mode with multiple selection, and with the given
		// rows already selected; the modal dialog reports back through closeCallBackId.
		ListShowParameter lsp = list(entity, null, null);
		lsp.setLookUp(true);
		lsp.setMultiSelect(true);
		lsp.setSelectedRows(selected);
		show(p, lsp, caption, params, closeCallBackId, ShowType.Modal);
	}

	public static void openBillList(AbstractFormPlugin p, String entity, List<QFilter> filters) {
		// No caption, so show keeps the list's own title.
		openBillList(p, entity, filters, null);
	}

	public static void openBillList(AbstractFormPlugin p, String entity, List<QFilter> filters, String caption) {
		show(p, list(entity, null, filters), caption, null, null, ShowType.MainNewTabPage);
	}

	/**
	 * 以指定的列表界面打开列表：过滤条件以文本（参数filter）交给该列表界面，由其插件加到列表上
	 */
	public static void openBillList(AbstractFormPlugin p, String entity, String formId, String caption, List<QFilter> filters) {
		// Each QFilter is rendered with its toString and wrapped in parentheses, joined by and:
		// filters a and b give (a) and (b). An empty list gives an empty string, and a null list
		// throws.
		StringBuilder filter = new StringBuilder();
		for (QFilter f : filters) {
			filter.append(filter.length() == 0 ? "" : " and ").append('(').append(f).append(')');
		}
		Map<String, Object> params = new HashMap<>(1);
		params.put("filter", filter.toString());
		// The list parameter itself gets no QFilter here; only the text in the filter custom param
		// reaches the list form.
		show(p, list(entity, formId, null), caption, params, null, ShowType.MainNewTabPage);
	}

	public static void openBillListAddAppId(AbstractFormPlugin p, String entity, String caption, List<QFilter> filters) {
		// Filters are applied as QFilters, and the page carries APP_ID.
		ListShowParameter lsp = list(entity, null, filters);
		lsp.setAppId(APP_ID);
		show(p, lsp, caption, null, null, ShowType.MainNewTabPage);
	}

	public static void openBillAddAppId(AbstractFormPlugin p, String entity, String caption, Object pk, ShowType showType) {
		// A null pk opens a new bill; any other pk opens that bill for editing, in the show type
		// the caller chooses.
		BillShowParameter bsp = bill(entity, pk, pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
		bsp.setAppId(APP_ID);
		show(p, bsp, caption, null, null, showType);
	}

	/**
	 * 当前单据的关联列表：字段等于当前单据的id
	 */
	public static void openBillListByModel(AbstractFormPlugin p, String entity, String field, AfterDoOperationEventArgs evt) {
		// The filter value is the pk of the current model's data entity, not a selection taken
		// from the event.
		Object id = p.getModel().getDataEntity().getPkValue();
		openBillList(p, entity, Collections.singletonList(new QFilter(field, "=", id)));
	}

	/**
	 * 列表已在页签中打开时不再打开
	 */
	public static void openExistedBillList(AbstractFormPlugin p, String entity, List<QFilter> filters) {
		ListShowParameter lsp = list(entity, null, filters);
		// The page id entity_list is the same for every filter set, so when the list is already
		// open a call with different filters changes nothing.
		lsp.setPageId(entity + "_list");
		if (p.getView().getView(lsp.getPageId()) == null) {
			show(p, lsp, null, null, null, ShowType.MainNewTabPage);
		}
	}

	public static void showTreeFormAddAppId(AbstractFormPlugin p, String treeFormId, String entity, String caption, List<QFilter> filters) {
		// An empty tree form id falls back to the entity's default list form, because list only
		// sets a form id that is not null.
		ListShowParameter lsp = list(entity, StringUtil.isEmpty(treeFormId) ? null : treeFormId, filters);
		lsp.setAppId(APP_ID);
		show(p, lsp, caption, null, null, ShowType.MainNewTabPage);
	}

	/**
	 * 导入文件对话框，导入后列表在回调importschema中刷新
	 */
	public static void openImportForm(AbstractFormPlugin p, IFormView view, String entity) {
		// The import form gets the entity name as custom param entityName, and closing it calls
		// back the plugin with id importschema.
		Map<String, Object> params = new HashMap<>(2);
		params.put("entityName", entity);
		show(p, form(IMPORT_FORM), ResManager.loadKDString("导入", "FormOpener_1", "isc-iscb-platform-formplugin"), params, "importschema", ShowType.Modal);
	}

	public static void showFlowDiagramEditor(AbstractFormPlugin p, long id) {
		// Opens the flow editor form for editing the service flow with this id, in a main-page
		// tab.
		show(p, bill("isc_service_flow_editor", id, OperationStatus.EDIT), null, null, null, ShowType.MainNewTabPage);
	}

	/**
	 * 连接的配置界面：连接类型的配置表单
	 */
	public static void showDatabaseLinkForm(AbstractFormPlugin p, long id) {
		// Falls back to the generic isc_database_link form when the link is not found, when no
		// connection type matches its database_type, or when D.s gives null for that type's
		// config_form.
		DynamicObject link = BusinessDataServiceHelper.loadSingle(id, "isc_database_link");
		String formId = "isc_database_link";
		if (link != null) {
			DynamicObject type = BusinessDataServiceHelper.loadSingle("isc_connection_type", "config_form",
					new QFilter[] { new QFilter("number", "=", link.getString("database_type")) });
			if (type != null && D.s(type.getString("config_form")) != null) {
				formId = type.getString("config_form");
			}
		}
		// The link always opens for viewing, whichever form is chosen.
		show(p, bill(formId, id, OperationStatus.VIEW), null, null, null, ShowType.MainNewTabPage);
	}

	/**
	 * 数据差异对比：两份数据的版本标题放在$version中
	 */
	public static void showDiffComp(AbstractFormPlugin p, String entity, Map<String, Object> a, String titleA, Map<String, Object> b, String titleB) {
		// Writes $version into the caller's maps a and b, so both change in place and must be
		// mutable.
		a.put("$version", titleA);
		b.put("$version", titleB);
		Map<String, Object> params = new HashMap<>(4);
		params.put("entity", entity);
		params.put("A", a);
		params.put("B", b);
		// Both data maps travel as custom params A and B, together with the entity they belong to.
		show(p, form(DIFF_COMP), ResManager.loadKDString("数据差异对比", "FormOpener_2", "isc-iscb-platform-formplugin"), params, null, ShowType.MainNewTabPage);
	}

	public static void startJob(AbstractFormPlugin p, Job job) {
		startJob(p, job, null);
	}

	/**
	 * 启动后台任务并打开其进度界面
	 */
	public static void startJob(AbstractFormPlugin p, Job job, String closeCallBackId) {
		// The job is started before any form opens; the progress form receives the id from the
		// returned JobInfo, and that JobInfo's title is used as its caption.
		JobInfo info = JobEngine.start(job);
		reopenJob(p, info.getId(), info.getTitle(), closeCallBackId);
	}

	public static void reopenJob(AbstractFormPlugin p, long id, String title) {
		reopenJob(p, id, title, null);
	}

	/**
	 * 打开已有后台任务的进度界面
	 */
	public static void reopenJob(AbstractFormPlugin p, long id, String title, String closeCallBackId) {
		Map<String, Object> params = new HashMap<>(2);
		// The progress form finds the job only through custom param job_id.
		params.put("job_id", id);
		show(p, form(JOB_PROGRESS), title, params, closeCallBackId, ShowType.Modal);
	}

	private static FormShowParameter form(String formId) {
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId(formId);
		return fsp;
	}

	private static BillShowParameter bill(String entity, Object pk, OperationStatus status) {
		BillShowParameter bsp = new BillShowParameter();
		bsp.setFormId(entity);
		// The pk may be null, which is the case for ADDNEW.
		bsp.setPkId(pk);
		bsp.setStatus(status);
		return bsp;
	}

	private static ListShowParameter list(String entity, String formId, List<QFilter> filters) {
		ListShowParameter lsp = new ListShowParameter();
		lsp.setBillFormId(entity);
		// The form id is set only when given, so a null formId keeps the list's default form.
		if (formId != null) {
			lsp.setFormId(formId);
		}
		if (filters != null) {
			// Filters are appended to the filter list the parameter already holds.
			lsp.getListFilterParameter().getQFilters().addAll(filters);
		}
		return lsp;
	}

	private static void show(AbstractFormPlugin p, FormShowParameter fsp, String caption, Map<String, Object> params, String closeCallBackId, ShowType showType) {
		// An empty caption leaves the form's own title; null params skip setCustomParams, so
		// custom params set earlier on the parameter are kept.
		if (!StringUtil.isEmpty(caption)) {
			fsp.setCaption(caption);
		}
		if (params != null) {
			fsp.setCustomParams(params);
		}
		if (!StringUtil.isEmpty(closeCallBackId)) {
			// The callback is bound to plugin p, so the id only has an effect if p handles it; an
			// empty id adds no callback.
			fsp.setCloseCallBack(new CloseCallBack(p, closeCallBackId));
		}
		// The show type is applied last, after all other settings, just before the view shows the
		// form.
		fsp.getOpenStyle().setShowType(showType);
		p.getView().showForm(fsp);
	}
}
