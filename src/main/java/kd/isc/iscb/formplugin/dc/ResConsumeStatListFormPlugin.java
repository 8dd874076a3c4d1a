/*
 * Opens the record behind a resource-consumption statistic when its number is clicked in the list.
 * The default link action is cancelled, then the clicked row is reloaded from cache by primary
 * key. Its res_type names the entity to search, and its res_number is matched against that
 * entity's number field. A match is opened as a plain view for value-conversion rules and as a tab
 * otherwise. A miss shows a tip, and any exception is shown as a message.
 */
package kd.isc.iscb.formplugin.dc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;

public class ResConsumeStatListFormPlugin extends AbstractListPlugin {
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		if ("res_number".equals(args.getFieldName())) {
			// 阻止默认页面行为
			args.setCancel(true);
			try {
				BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
				Object selectedId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
				// The list row only supplies the key, so res_type and res_number must come from
				// the loaded stat record.
				DynamicObject info = BusinessDataServiceHelper.loadSingleFromCache(selectedId, "isc_res_consume_stat");
				String type = info.getString("res_type");
				Object number = info.get("res_number");
				// With no matching number the lookup yields null, which leads to the "does not
				// exist" tip below.
				DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(type,
						new QFilter[] { new QFilter("number", "=", number) });
				if (object != null) {
					if("isc_value_conver_rule".equals(type)) {
						FormOpener.showView(this, type, object.getPkValue());
					}else {
						FormOpener.showTabView((AbstractFormPlugin) this, type, object.getPkValue());
					}
				} else {
					this.getView().showTipNotification(
							String.format(
									ResManager.loadKDString("编码为【%s】的数据不存在。", 
											"ResConsumeStatListFormPlugin_2", "isc-iscb-platform-formplugin",
											new Object[0]),
									number));
				}

			} catch (Exception e) {
				this.getView().showMessage(D.s(e));
			}
		}

	}
}
