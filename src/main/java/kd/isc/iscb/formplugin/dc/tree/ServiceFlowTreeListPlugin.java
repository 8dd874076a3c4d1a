/*
 * Drives a service-flow page whose left tree holds schema categories and whose bill list shows
 * records in the focused category or any category below it. After a successful refresh, enable,
 * disable, release or delete, the list filter is rebuilt from the tree's focus node and the list
 * is refreshed. The category add and edit operations open a modal category form, and its close
 * callback rebuilds the tree. Category delete runs in two steps: the focused id is kept in the
 * page cache under "node", a Yes/No confirmation is shown, and confirmCallBack reads that entry
 * and then removes it.
 */
package kd.isc.iscb.formplugin.dc.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * 服务流程
 */
public class ServiceFlowTreeListPlugin extends AbstractTemplateTreePlugin {

	private static final String SCHEMA_CATEGORY_DELETE = "schema_category_delete";

	private static final String SCHEMA_CATEGORY_EDIT = "schema_category_edit";

	private static final String SCHEMA_CATEGORY_ADD = "schema_category_add";

	private static final String ISC_SCHEMA_CATEGORY = "isc_schema_category";

	@Override
	public void initialize() {
		super.initialize();
		FilterContainer fc = this.getControl("filtercontainerap");
		fc.setBillFormId("isc_service_flow");
		fc.setTitle(new LocaleString(ResManager.loadKDString("服务流程列表", "ServiceFlowTreeListPlugin_0", "isc-iscb-platform-formplugin", new Object[0])));
	}

	/**
	 * Left empty, because this page filters only through the three-argument overload.
	 */
	@Override
	void filterBillList(BillList billList, String nodeId) {
	}

	@Override
	void filterBillList(BillList billList, String nodeId, String category) {
		QFilter filter = null;
		// A missing focus node or the root node gives classification >= 0, so rows whose
		// classification is zero or more are shown.
		if (null == nodeId || "root".equals(nodeId)) {
			filter = new QFilter("classification", ">=", 0);
		} else {
			long lid = D.l(nodeId);
			// The focused category plus all categories below it, e.g. focus 5 with child 7 and
			// grandchild 9 gives [5, 7, 9].
			List<Object> ids = getCategoryId(lid);
			filter = new QFilter("classification", "in", ids);
		}
		// The copy is needed because filter is assigned twice, so it is not effectively final and
		// the lambda could not capture it.
		final QFilter f = filter;
		setFilter(filter);
		// The listener adds the filter to the list's query filters each time the list sets its
		// filters.
		billList.addSetFilterListener(event -> event.getQFilters().add(f));
	}

	/**
	 * Seeds the list with the node itself, so the result contains it even when the node has no
	 * children.
	 */
	private List<Object> getCategoryId( long nodeId) {
		List<Object> ids = new ArrayList<>(12);
		ids.add(nodeId);
		return getCategoryId(ids, nodeId);
	}

	/**
	 * Walks depth first: it loads the direct children of nodeId by their parent field, appends
	 * each id, then recurses into that child. Ids come out in pre-order, and each visited node
	 * costs one query.
	 */
	private List<Object> getCategoryId(List<Object> ids, long nodeId) {
		QFilter qFilter =  new QFilter("parent", "=", nodeId);
		DynamicObject[] load = BusinessDataServiceHelper.load("isc_schema_category", "id", new QFilter[]{qFilter});


		for (DynamicObject dy : load) {
			long id = D.l(dy.get("id"));
			ids.add(id);
			getCategoryId(ids, id);
		}

		return ids;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		TreeView treeView = getView().getControl("treeviewap");
		Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();//获取左树选中数据
		// The current classification value is passed on as the category argument.
		String category = D.s(getModel().getValue("classification"));
		if (operationResult != null && operationResult.isSuccess()) {
			if ("refresh".equals(operateKey) || "enable".equals(operateKey) || "disable".equals(operateKey)
					|| "release".equals(operateKey) || "delete".equals(operateKey)) {

				//过滤数据集合
				BillList billList = getControl("billlistap");
				// With no focused node the list is filtered as if the root were chosen.
				String nodeId = (focusNode == null ? "root" : D.s(focusNode.get("id")));
				filterBillList(billList, nodeId, category);
				billList.refresh();
				billList.clearSelection();

			} else if (SCHEMA_CATEGORY_ADD.equals(operateKey)) {
				addCategory(focusNode);
			} else if (SCHEMA_CATEGORY_EDIT.equals(operateKey)) {
				editCategory(focusNode);
			} else if (SCHEMA_CATEGORY_DELETE.equals(operateKey)) {

				// The id must outlive this call, because the user answers the confirmation later
				// in confirmCallBack.
				getPageCache().put("node",focusNode == null ? "root" : focusNode.get("id").toString());
				ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("deleteCategory", this);
				//设置弹出页面
				getView().showConfirm(ResManager.loadKDString("确定删除分类？", "ServiceFlowTreeListPlugin_1", "isc-iscb-platform-formplugin", new Object[0])
						, MessageBoxOptions.YesNo, confirmCallBackListener);
			}
		}
	}

	// 修改分类
	private void editCategory(Map<String, Object> focusNode) {
		// A missing focus node counts as the root, so editing is refused when nothing is selected.
		Object categorgId = focusNode == null ? "root" : focusNode.get("id");
		if ("root".equals(D.s(categorgId))) {
			getView().showTipNotification(ResManager.loadKDString("不允许编辑根节点！", "ServiceFlowTreeListPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
			return;
		}

		BillShowParameter param = new BillShowParameter();
		param.setFormId(ISC_SCHEMA_CATEGORY);
		// The tree node id is used as the primary key of the category record to open.
		param.setPkId(categorgId);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setStatus(OperationStatus.EDIT);
		param.setCaption(ResManager.loadKDString("修改分类", "ServiceFlowTreeListPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
		// This action id makes closedCallBack rebuild the tree when the form closes.
		param.setCloseCallBack(new CloseCallBack(this, SCHEMA_CATEGORY_EDIT));
		this.getView().showForm(param);
	}

	// 增加分类
	private void addCategory(Map<String, Object> focusNode) {
		BillShowParameter param = new BillShowParameter();
		param.setFormId(ISC_SCHEMA_CATEGORY);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setCustomParams(this.getParams(focusNode));
		param.setStatus(OperationStatus.ADDNEW);
		param.setCaption(ResManager.loadKDString("添加分类", "ServiceFlowTreeListPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
		param.setCloseCallBack(new CloseCallBack(this, "schema_category_add"));
		this.getView().showForm(param);
	}

	/**
	 * Passes the focused category to the new-category form as schema_category_id. The root becomes
	 * 0 and any other id is parsed to a long. With no focus node the map stays empty.
	 */
	private Map<String, Object> getParams(Map<String, Object> focusNode) {
		Map<String, Object> map = new HashMap<>();
		if (!ObjectUtils.isEmpty(focusNode)) {
			Object id = D.s(focusNode.get("id"));
			map.put("schema_category_id", (id == null || id.equals("root")) ? 0 : D.l(id));
		}
		return map;
	}

	/**
	 * 删除分类
	 */
	private void delCateGory(Object categorgId) {
		// The cached value is "root" both when the root was focused and when nothing was.
		if ("root".equals(D.s(categorgId))) {
			getView().showTipNotification(ResManager.loadKDString("不允许删除根节点。", "ServiceFlowTreeListPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
		} else {
			delCateGoryByType(categorgId);
		}
	}

	/**
	 * 删除对应的分类数据。
	 */
	private void delCateGoryByType(Object categorgId) {
		//根据id删除对应的数据。
		OperationResult result = OperationServiceHelper.executeOperate("delete", "isc_schema_category", new Object[]{categorgId}, OperateOption.create());
		// After a successful delete the tree is rebuilt from the classification value and the
		// entity name. Every failed result shows the same referenced-data message.
		if (result.isSuccess()) {
			String s = D.s(getModel().getValue("classification"));
			String entityTypeName = getEntityTypeName();
			super.initTree(null, s, entityTypeName);
			getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ServiceFlowTreeListPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));
		} else {
			getView().showErrorNotification(ResManager.loadKDString("数据存在引用不能被删除。", "ServiceFlowTreeListPlugin_7", "isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// The tree is rebuilt on each close of the add or edit form; the returned data is not
		// checked.
		if (StringUtils.equals(evt.getActionId(), SCHEMA_CATEGORY_ADD) || StringUtils.equals(evt.getActionId(), SCHEMA_CATEGORY_EDIT)) {
			String s = D.s(getModel().getValue("classification"));
			super.initTree(null, s, getEntityTypeName());
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Deletion runs only for a Yes answer to the "deleteCategory" confirmation.
		if(MessageBoxResult.Yes==evt.getResult()&& StringUtils.equals(evt.getCallBackId(),"deleteCategory")){
			delCateGory(this.getPageCache().get("node"));
		}
		// The cached id is removed whatever the answer, so a later confirmation does not find an
		// old id.
		this.getPageCache().remove("node");
	}

	/**
	 * The page's main entity name, which initTree takes along with the classification value.
	 */
	private String getEntityTypeName() {
		MainEntityType dataEntityType = getView().getModel().getDataEntityType();
		return dataEntityType.getName();
	}
}
