// Stand-in for the kd.bos platform's AbstractListPlugin: the base of a list's plug-ins.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

public class AbstractListPlugin extends AbstractFormPlugin {
	public ListSelectedRowCollection getSelectedRows() {
		return ((IListView) getView()).getSelectedRows();
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
	}
}
