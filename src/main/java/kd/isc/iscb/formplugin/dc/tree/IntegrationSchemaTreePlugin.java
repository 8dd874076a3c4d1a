/*
 * Drives a form that pairs a tree with a bill list of integration schemas. The tree's meaning is
 * set by the "classification" field: source system, target system, or custom categories. When a
 * node gains focus or the list is refreshed, the list is filtered by the matching field, and a
 * custom category also covers all its descendant categories. Add and edit open modal forms whose
 * close callbacks rebuild the tree. Delete first asks for confirmation, carrying the node id and
 * classification through the page cache to the confirm callback, which runs the delete and then
 * clears those cache entries.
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

public class IntegrationSchemaTreePlugin extends AbstractTemplateTreePlugin {
		
	/**
	 * Page-cache keys that carry the node id and classification from the delete request to the
	 * confirmation callback.
	 */
	private static final String NODE = "node";
	private static final String CATEGORY = "category";
	/**
	 * Action ids for the modal add and edit forms; closedCallBack matches on them to rebuild the
	 * tree.
	 */
	private static final String SCHEMA_CATEGORY_EDIT = "schema_category_edit";
	private static final String SCHEMA_CATEGORY_ADD = "schema_category_add";
	private static final String ISC_SCHEMA_CATEGORY = "isc_schema_category";
	private static final String ISC_DATA_SOURCE = "isc_data_source";

	//初始化数据
	@Override
	public void initialize() {
		super.initialize();		
		 // Binds the filter panel to the "isc_data_copy" form and sets its caption.
		 FilterContainer fc = (FilterContainer) this.getControl("filtercontainerap");
		 fc.setBillFormId("isc_data_copy");
		 fc.setTitle(new LocaleString(ResManager.loadKDString("集成方案列表", "IntegrationSchemaTreePlugin_0", "isc-iscb-platform-formplugin", new Object[0])));
	}
	
	//list加载数据过滤
	@Override
	protected void filterBillList(BillList billList, String nodeId) {
		// Filters only by source data source; the root node, or a null id, adds no condition.
		if (nodeId != null && !nodeId.equals("root")) {
			QFilter filter = new QFilter("data_source", "=", D.l(nodeId));
			this.setFilter(filter);
			// The listener keeps adding this filter each time the list asks for its filters.
			billList.addSetFilterListener(event -> {
				event.getQFilters().add(filter);
			});
		}// root节点不需要加条件 

	}

	@Override
	void filterBillList(BillList billList, String nodeId, String category) {
		// Chooses the list's filter field from the classification: "srcsystem" filters by
		// data_source, "tarsystem" by data_target, and any other value by schema_category over the
		// node and its descendants.
		QFilter filter = null;
		if (nodeId != null && !nodeId.equals("root")) {
			long lid = D.l(nodeId);
			if (category.equalsIgnoreCase("srcsystem")) {
				filter = new QFilter("data_source", "=", lid);
			} else if (category.equalsIgnoreCase("tarsystem")) {
				filter = new QFilter("data_target", "=", lid);
			} else {
				List<Object> ids = getSchemaCategoryId(lid);
				// 使用in进行包含查询
				filter = new QFilter("schema_category", "in", ids);
			}
		} else {
			// For the root, a data_source >= 0 condition is used instead of no filter, so
			// setFilter always receives a value.
			filter = new QFilter("data_source", ">=", 0);// root节点不需要加条件
		}
		// Copied to a variable that is never reassigned so the lambda below can capture it.
		QFilter f = filter;
		this.setFilter(f);
		billList.addSetFilterListener(event -> {
			event.getQFilters().add(f);
		});
	}
	//获取方案分类id
	private List<Object> getSchemaCategoryId(long nodeId) {
		// The list starts with the focused category, so the filter matches schemas filed directly
		// under it as well as under its sub-categories.
		List<Object> ids = new ArrayList<>(12);
		// 设置当前节点的id
		ids.add(nodeId);
		return getSchemaCategoryId(ids, nodeId);
	}

	//递归收集所有子分类的id
	private List<Object> getSchemaCategoryId(List<Object> ids, long nodeId) {
		// Depth-first walk with one query per category. Example: if 5 has children 7 and 8, and 7
		// has child 9, the result for 5 is [5, 7, 9, 8].
		QFilter qFilter = new QFilter("parent", "=", nodeId);
		DynamicObject[] load = BusinessDataServiceHelper.load("isc_schema_category", "id", new QFilter[] { qFilter });
		for (DynamicObject dy : load) {
			long id = D.l(dy.get("id"));
			ids.add(id);
			getSchemaCategoryId(ids, id);
		}

		return ids;
	}

	@Override
	public void afterDoOperation(final AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		final TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
		Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
		String category = D.s(this.getModel().getValue("classification"));

		// Failed operations leave the tree and the list as they are.
		if (operationResult != null && operationResult.isSuccess()) {
			if ("refresh".equals(operateKey) || "delete".equals(operateKey)) {
				BillList billList = (BillList) this.getControl("billlistap");
				// With no focused node, the list falls back to the root filter, which shows every
				// schema.
				String nodeId = (focusNode == null) ? "root" : D.s(focusNode.get("id"));
				this.filterBillList(billList, nodeId, category);
				billList.refresh();
				// Clearing the selection stops rows removed by the delete from staying selected.
				billList.clearSelection(); // 刷新/删除后清除列表的选中状态
			} else  if ("schema_category_add".equals(operateKey)) {
				addCateGory(focusNode, category);
			} else if("schema_category_edit".equals(operateKey)){
				editCategory(focusNode, category);
			} else if("schema_category_delete".equals(operateKey)){
				// The confirm dialog answers in a later callback, so the node and classification
				// are saved in the page cache until confirmCallBack reads them.
				this.getPageCache().put(NODE, focusNode == null ? "root" : focusNode.get("id").toString());
				this.getPageCache().put(CATEGORY, category);
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deleteCategory", this);
				getView().showConfirm(ResManager.loadKDString("确定删除分类？", "IntegrationSchemaTreePlugin_1", "isc-iscb-platform-formplugin", new Object[0]),
						MessageBoxOptions.YesNo, confirmCallBacks);
			}
		}
	}

	/**
	 * Deletes one record of the given entity. On success the tree is rebuilt from the top with the
	 * current classification; on failure a referenced-data message is shown.
	 */
	private void delCateGoryByType(Object categorgId, String entityName) {
		final OperationResult result = OperationServiceHelper.executeOperate("delete", entityName,
				new Object[] { categorgId }, OperateOption.create());
		if (result.isSuccess()) {
			String s = D.s(this.getModel().getValue("classification"));
			String entityTypeName = this.getEntityTypeName();
			super.initTree(null, s, entityTypeName);
			this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "IntegrationSchemaTreePlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("数据存在引用不能被删除。", "IntegrationSchemaTreePlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	private void editCategory(Map<String, Object> focusNode, String category) {
		// A missing focus node is treated as the root, and the root cannot be edited.
		final Object categorgId = focusNode == null ? "root" : focusNode.get("id");
		if ("root".equals(D.s(categorgId))) {
			this.getView().showTipNotification(ResManager.loadKDString("不允许编辑根节点", "IntegrationSchemaTreePlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
		} else if (category.equals("srcsystem") || category.equals("tarsystem")) {
			editCateGoryByType(categorgId, "isc_data_source", ResManager.loadKDString("修改数据源", "IntegrationSchemaTreePlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
		} else if (category.equals("customsystem")) {
			editCateGoryByType(categorgId, "isc_schema_category",ResManager.loadKDString("修改分类", "IntegrationSchemaTreePlugin_6", "isc-iscb-platform-formplugin", new Object[0]));
		}
	}

	private void editCateGoryByType(Object categorgId, String entityName, String type) {
		final BillShowParameter param = new BillShowParameter();
		param.setFormId(entityName);
		param.setPkId(categorgId);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setStatus(OperationStatus.EDIT);
		param.setCaption(type);
		// When this modal closes, closedCallBack sees SCHEMA_CATEGORY_EDIT and rebuilds the tree.
		param.setCloseCallBack(new CloseCallBack(this, SCHEMA_CATEGORY_EDIT));
		getView().showForm(param);
	}

	private void addByType(Map<String, Object> focusNode, String entityName, String type) {
		BillShowParameter param = new BillShowParameter();
		param.setFormId(entityName);
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setStatus(OperationStatus.ADDNEW);
		param.setCaption(type);
		// Passes the focused node's id so the new record can be placed under it.
		param.setCustomParams(this.getParams(focusNode));
		param.setCloseCallBack(new CloseCallBack(this, SCHEMA_CATEGORY_ADD));
		getView().showForm(param);		
	}
	
	private void addCateGory(Map<String, Object> focusNode, String category) {
		// Unlike edit and delete, any classification other than source or target system adds a
		// schema category.
		if (category.equals("srcsystem") || category.equals("tarsystem")) {
			addByType(focusNode, ISC_DATA_SOURCE,
					ResManager.loadKDString("添加数据源", "IntegrationSchemaTreePlugin_7", "isc-iscb-platform-formplugin", new Object[0]));
		} else {
			addByType(focusNode, ISC_SCHEMA_CATEGORY,
					ResManager.loadKDString("添加分类", "IntegrationSchemaTreePlugin_8", "isc-iscb-platform-formplugin", new Object[0]));
		}

	}

	private Map<String, Object> getParams(Map<String, Object> focusNode) {
		Map<String, Object> map = new HashMap<>();
		// An empty or null focus node gives an empty map, with no schema_category_id at all.
		if (!ObjectUtils.isEmpty(focusNode)) {
			Object id = D.s(focusNode.get("id"));
			// The root or a null id maps to 0; for example a node "root" gives 0, while any other
			// id is passed through D.l.
			map.put("schema_category_id", id == null || id.equals("root") ? 0 : D.l(id));
		}
		return map;
	}

	private void delCateGory(Object categorgId, String category) {
		// Values come from the page cache as strings; a stored "root" is refused here.
		if ("root".equals(D.s(categorgId))) {
			this.getView().showTipNotification(ResManager.loadKDString("不允许删除根节点。", "IntegrationSchemaTreePlugin_9", "isc-iscb-platform-formplugin", new Object[0]));
		} 
		else if (category.equals("srcsystem") || category.equals("tarsystem")) {
			delCateGoryByType(categorgId, "isc_data_source");
		} else if (category.equals("customsystem")) {
			delCateGoryByType(categorgId, ISC_SCHEMA_CATEGORY);
		} 
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// The tree is rebuilt whenever either modal closes, whatever its outcome.
		if (StringUtils.equals(evt.getActionId(), SCHEMA_CATEGORY_ADD) || StringUtils.equals(evt.getActionId(), SCHEMA_CATEGORY_EDIT)) {
			String s = D.s(this.getModel().getValue("classification"));
			super.initTree(null, s, this.getEntityTypeName());
		} 
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Only a Yes on the "deleteCategory" dialog runs the delete.
		if (MessageBoxResult.Yes == evt.getResult()) {
			if (StringUtils.equals(evt.getCallBackId(), "deleteCategory")) {
				delCateGory(this.getPageCache().get(NODE), this.getPageCache().get(CATEGORY));
			}
		}
		// The keys are removed after every answer, including No, so a later delete cannot pick up
		// an old node.
		this.getPageCache().remove(NODE);
		this.getPageCache().remove(CATEGORY);
	}

	/**
	 * The current form's entity name, passed to initTree together with the classification.
	 */
	private String getEntityTypeName() {
		MainEntityType dataEntityType = this.getView().getModel().getDataEntityType();
		return dataEntityType.getName();
	}

}
