// Stand-in for the kd.bos platform's AbstractListPlugin: the base of a list's plug-ins.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;

public class AbstractListPlugin extends AbstractFormPlugin implements ListRowClickListener {
	public ListSelectedRowCollection getSelectedRows() {
		return ((IListView) getView()).getSelectedRows();
	}

	public Object getFocusRowPkId() {
		return ((IListView) getView()).getFocusRowPkId();
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
	}

	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
	}

	public void filterContainerInit(FilterContainerInitArgs args) {
	}

	public void beforeShowBill(BeforeShowBillFormEvent e) {
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
	}

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
	}
}
