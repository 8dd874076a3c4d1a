/*
 * Catches clicks on the "task_number" link in the trace list and opens the "isc_biz_trace_tree"
 * form as a modal dialog for the clicked row, passing the row's primary key as "fid" with callback
 * id "OK".
 */
package kd.isc.iscb.formplugin.trace;

import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;

public class IscBizTraceListPlugin extends AbstractListPlugin {

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		if ("task_number".equalsIgnoreCase(args.getHyperLinkClickEvent().getFieldName())) {
			// Cancelling stops the default hyperlink handling, so only the tree form opens.
			args.setCancel(true);
			BillList listView = (BillList) args.getHyperLinkClickEvent().getSource();
			ListSelectedRow info = listView.getCurrentSelectedRowInfo();

			long id = D.l(info.getPrimaryKeyValue());
			// A key that converts to zero or less opens nothing.
			if (id > 0) {
				HashMap<String, Object> params = new HashMap<>(1);
				params.put("fid", id);
				FormOpener.showModalForm(this, "isc_biz_trace_tree", ResManager.loadKDString("业务调用关系树状图", "IscBizTraceListPlugin_0", "isc-iscb-platform-formplugin"), params, "OK");
			}
		}
	}
}
