/*
 * Handles clicks on the API number link in an API invocation statistics list. A click loads the
 * clicked statistics row, reads the API's entity type and state, and either opens that API's form
 * or, when the state marks the API as deleted, shows a tip naming its type and number. getName
 * turns the entity type into the localized label used in that tip.
 */
package kd.isc.iscb.formplugin.apic;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;

public class ApiInvokeStatListPlugin extends AbstractListPlugin {
    /**
     * Only the api_number column is handled; other hyperlinks keep their default behaviour.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if ("api_number".equalsIgnoreCase(args.getFieldName())) {
            // 取消超链接的默认行为
            args.setCancel(true);
            //获取点击行数据的主键
            long id = D.l((((BillList)args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo()).getPrimaryKeyValue());
            // The statistics record is loaded with the clicked row's primary key, and that same
            // key is later passed to showView for the form named by api_type.
            DynamicObject stat = BusinessDataServiceHelper.loadSingle(id,"isc_api_invoke_stat");
            //获得API类型
            String entityName = stat.getString("api_type");
            //API对象状态：0 表示已删除
            String api_state = D.s(stat.get("api_state"));
            // The comparison is exact, so any state other than "0" opens the API form.
            if(api_state.equals("0")){
                String api_number = stat.getString("api_number");
                // The format fills %1$s with the type label from getName and %2$s with the API
                // number.
                getView().showTipNotification(
                        String.format(ResManager.loadKDString(
                                "%1$s，编码为：%2$s的对象已删除。", "ApiInvokeStatListPlugin_10", "isc-iscb-platform-formplugin",
                                new Object[0]), getName(entityName), api_number));

            }else{
                FormOpener.showView(this, entityName, id);
            }
        }
    }
    /**
     * 根据API类型获取显示名称
     */
    private String getName(String entityName){
        // Maps each known API entity type to its localized display name; an unrecognised type is
        // returned unchanged, so the tip then shows the raw entity name.
        String name = null;
        switch (entityName){
            case "isc_apic_by_vc":
                name = ResManager.loadKDString(
                        "值转换规则转API", "ApiInvokeStatListPlugin_4", "isc-iscb-platform-formplugin",
                        new Object[0]);
                break;
            case "isc_apic_by_meta_schema":
                name = ResManager.loadKDString(
                        "集成对象转API", "ApiInvokeStatListPlugin_5", "isc-iscb-platform-formplugin",
                        new Object[0]);
                break;
            case "isc_apic_for_external_api":
                name = ResManager.loadKDString(
                        "外部系统API登记", "ApiInvokeStatListPlugin_6", "isc-iscb-platform-formplugin",
                        new Object[0]);
                break;
            case "isc_apic_mservice":
                name = ResManager.loadKDString(
                        "苍穹微服务登记", "ApiInvokeStatListPlugin_7", "isc-iscb-platform-formplugin",
                        new Object[0]);
                break;
            case "isc_apic_by_dc_trigger":
                name = ResManager.loadKDString(
                        "启动方案转API", "ApiInvokeStatListPlugin_2", "isc-iscb-platform-formplugin",
                        new Object[0]);
                break;
            case "isc_apic_by_dc_schema":
                name = ResManager.loadKDString(
                        "数据集成方案转API", "ApiInvokeStatListPlugin_3", "isc-iscb-platform-formplugin",
                        new Object[0]);
                break;
            case "isc_apic_script":
                name = ResManager.loadKDString(
                        "自定义API", "ApiInvokeStatListPlugin_8", "isc-iscb-platform-formplugin",
                        new Object[0]);
                break;
            case "isc_apic_by_sf":
                name = ResManager.loadKDString(
                        "服务流程转API", "ApiInvokeStatListPlugin_9", "isc-iscb-platform-formplugin",
                        new Object[0]);
                break;
            default:
                name = entityName;
                break;
        }
        return name;
    }

}
