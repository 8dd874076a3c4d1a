/*
 * Drives a trigger-schema page whose left tree selects which trigger records the bill list shows,
 * filtering through the linked data copy. The classification value decides the field: "srcsystem"
 * nodes match data_copy.data_source, "tarsystem" nodes match data_copy.data_target, and any other
 * node matches data_copy.schema_category across that category and all categories below it. After a
 * successful refresh, enable, disable or delete, the filter is rebuilt from the tree's focus node,
 * the list is refreshed and its selection is cleared.
 */
package kd.isc.iscb.formplugin.dc.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * 启动方案
 */
public class TriggerSchemaTreePlugin extends AbstractTemplateTreePlugin {

	@Override
	public void initialize() {
		super.initialize();
		FilterContainer fc = this.getControl("filtercontainerap");
		fc.setBillFormId("isc_data_copy_trigger");
		fc.setTitle(new LocaleString(ResManager.loadKDString("启动方案列表", "TriggerSchemaTreePlugin_0", "isc-iscb-platform-formplugin", new Object[0])));
	}

	@Override
	void filterBillList(BillList billList, String nodeId) {
		// This overload filters by data source only and leaves the root and a null node
		// unfiltered.
		if(nodeId != null && !nodeId.equals("root")) {
			QFilter filter = new QFilter("data_copy.data_source", "=", D.l(nodeId));
			setFilter(filter);
			billList.addSetFilterListener(event -> {
				event.getQFilters().add(filter);
			});
		}
	}

	@Override
	void filterBillList(BillList billList, String nodeId, String category) {
		QFilter filter = null;
		if(nodeId == null || nodeId.equals("root")) {
			// At the root every trigger whose data source value is zero or more is shown.
			filter = new QFilter("data_copy.data_source", ">=", 0);
		}else {
			long lid = D.l(nodeId);
			// The category is compared ignoring case, so "SrcSystem" also selects the source
			// field.
			if(category.equalsIgnoreCase("srcsystem")) {
				filter = new QFilter("data_copy.data_source", "=", lid);
			}else if(category.equalsIgnoreCase("tarsystem")) {
				filter = new QFilter("data_copy.data_target", "=", lid);
			}
			else {
				// The node is treated as a schema category, e.g. node 5 with child 7 gives
				// schema_category in [5, 7].
				List<Object> ids = getSchemaCategoryId(lid);
				filter = new QFilter("data_copy.schema_category", "in", ids);
			}
		}
		// A final copy is made because filter is reassigned and the lambda cannot capture it
		// directly.
		final QFilter f = filter;
		setFilter(f);
		billList.addSetFilterListener(event -> {
			event.getQFilters().add(f);
		});
	}

	private List<Object> getSchemaCategoryId( long nodeId) {
		List<Object> ids = new ArrayList<>(12);
		ids.add(nodeId);
		return getSchemaCategoryId(ids, nodeId);
	}

	/**
	 * Collects ids depth first: it loads the children of nodeId, appends each id, then recurses
	 * into that child, with one query per visited node.
	 */
	private List<Object> getSchemaCategoryId(List<Object> ids, long nodeId) {
		QFilter qFilter =  new QFilter("parent", "=", nodeId);
		DynamicObject[] load = BusinessDataServiceHelper.load("isc_schema_category", "id, number, name", new QFilter[]{qFilter});


		for (DynamicObject dy : load) {
			long id = D.l(dy.get("id"));
			ids.add(id);
			getSchemaCategoryId(ids, id);
		}

		return ids;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args){
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		OperationResult operationResult = args.getOperationResult();
		// A failed operation or an operation with no result leaves the list as it was.
		if(operationResult == null || !operationResult.isSuccess() ) {
			return ;
		}
		if ("refresh".equals(operateKey) || "enable".equals(operateKey) || "disable".equals(operateKey) 
				|| "delete".equals(operateKey)) {
			TreeView treeView = this.getView().getControl("treeviewap");
			Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();//获取左树选中数据
			// With no focused node the list is filtered as the root.
			String nodeId = (focusNode == null ? "root" : D.s(focusNode.get("id")));

			//过滤数据集合

			BillList billList = this.getView().getControl("billlistap");
			String category =  D.s(this.getModel().getValue("classification")); 
			filterBillList(billList, nodeId, category);
			billList.refresh();
			billList.clearSelection();
		}
	}
}
