/*
 * Tree-and-list page for dataset schemas, where the focused tree node filters the bill list by its
 * "data_source" value and the root shows every source. Filtering by category is not supported. The
 * custom new operation opens a new dataset schema, prefilled with the focused node as its source.
 */
package kd.isc.iscb.formplugin.dc.tree;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class DataSetSchemaTreePlugin extends AbstractTemplateTreePlugin {
	@Override
	protected void initTree(String searchText) {
		super.initTree(searchText);
		
		FilterContainer fc = (FilterContainer) getControl("filtercontainerap");
		fc.setBillFormId("isc_dataset_schema");
		fc.setTitle(new LocaleString(ResManager.loadKDString("数据集方案列表",
				"DataSetSchemaTreePlugin_0", "isc-iscb-platform-formplugin",
				new Object[0])));
	}
	@Override
	void filterBillList(BillList billList, String nodeId) {
			QFilter filter = null;
			// A null or "root" node uses "data_source >= 0" to list all sources, and any other
			// node id is parsed as a long for an equality filter.
			if (nodeId != null && !nodeId.equals("root")) {
				filter = new QFilter("data_source", "=", D.l(nodeId));
			} else {
				filter = new QFilter("data_source", ">=", 0);
			}
			// The lambda needs an effectively final copy of the filter.
			final QFilter f = filter;
			setFilter(f);
			// Each time the list builds its filters, the listener adds this node's filter.
			billList.addSetFilterListener(event -> event.getQFilters().add(f));
	}
	@Override
	void filterBillList(BillList billList, String nodeId, String category) {
		// Only shows a notification, so the list filter stays unchanged.
		this.getView().showErrorNotification(ResManager.loadKDString("暂不支持方案分类", "DataSetSchemaTreePlugin_1",
				"isc-iscb-platform-formplugin", new Object[0]));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if("custom_new".equalsIgnoreCase(operateKey)) {
			Map<String, Object> params = new HashMap<String, Object>();
			String nodeId = getPageCache().get("focusnodeid");
			// "source_id" is set only when a non-root node is focused, so the root opens a blank
			// form.
			if(!StringUtil.isEmpty(nodeId) && !"root".equals(nodeId)) {
				params.put("source_id", nodeId);
			}
			FormOpener.showAddNew(this, "isc_dataset_schema", params, null);
		}
	}
}
