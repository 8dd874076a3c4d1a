/*
 * Intercepts hyperlink clicks in a bill list and, instead of the default action, opens the
 * isc_dc_bill_notify form in a tab for the clicked row.
 */
package kd.isc.iscb.formplugin.msg;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;

public class DataCopyMsgSendListPlugin extends AbstractListPlugin {
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// 取消默认动作
		args.setCancel(true);
		BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
		// The clicked row is the current selection, so its primary key identifies the record to
		// show.
		Object selectedId = list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
		FormOpener.showTabView(this, "isc_dc_bill_notify", selectedId);
	}
}
