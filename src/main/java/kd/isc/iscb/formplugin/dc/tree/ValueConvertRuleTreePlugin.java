/*
 * Lists value conversion rules beside a tree of source data sources. Initialization binds the
 * filter panel to the rule form and titles it, and choosing a tree node limits the bill list to
 * that node's source data source. Choosing a category is refused with an error notification.
 */
package kd.isc.iscb.formplugin.dc.tree;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.FilterContainer;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.util.dt.D;

public class ValueConvertRuleTreePlugin extends AbstractTemplateTreePlugin {

	@Override
	public void initialize() {
		super.initialize();
		FilterContainer fc = this.getControl("filtercontainerap");
		fc.setBillFormId("isc_value_conver_rule");
		fc.setTitle(new LocaleString(ResManager.loadKDString("值转换规则列表", "ValueConvertRuleTreePlugin_0", "isc-iscb-platform-formplugin", new Object[0])));
	}

	@Override
	void filterBillList(BillList billList, String nodeId) {
		QFilter filter = null;
		// A null id or the "root" node matches every rule whose source_data_source is at least 0;
		// any other node id selects rules for that one source.
		if (nodeId != null && !nodeId.equals("root")) {
			filter = new QFilter("source_data_source", "=", D.l(nodeId));
		} else {
			filter = new QFilter("source_data_source", ">=", 0);
		}
		final QFilter f = filter;
		setFilter(f);
		// The listener adds the same captured filter to the list's filters each time the listener
		// fires.
		billList.addSetFilterListener(event -> {
			event.getQFilters().add(f);
		});
	}

	@Override
	void filterBillList(BillList billList, String nodeId, String category) {
		this.getView().showErrorNotification(ResManager.loadKDString("暂不支持方案分类", "ValueConvertRuleTreePlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
		return;
	}

}
