/*
 * Static helpers for the API-building tree and list pages, which open API forms in a category and
 * move API records between categories. createApiForm takes the focused tree node's id, or 0 for
 * the root or when no node is focused, and passes it as the "schema_category_id" custom parameter
 * to a tab form for a supported entity. setCategory, run on the opened form, copies that parameter
 * into its "schema_category" field. modifyCategory handles the return from the category picker and
 * reassigns every selected list row. getPropertiesByEntityType names the category field for each
 * entity.
 */
package kd.isc.iscb.formplugin.dc.tree;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * API搭建首页公共引用方法
 * */
public class ApiTreeUtil {
    /**
     * 设置分类值
     * */
    public static void setCategory(IFormView view) {
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();
        Object nodeId = params.get("schema_category_id");
        // An empty parameter leaves the field's current value unchanged.
        if(!ObjectUtils.isEmpty(nodeId)) {
            view.getModel().setValue("schema_category", nodeId);
        }
    }

    /**
     * 创建API按钮打开表单
     * */
    public static void createApiForm(AbstractFormPlugin form, String entityName) {
        Object id = null;
        // With no "treeviewap" control, or no focused node, the id falls back to "root".
        Control treeviewap = form.getView().getControl("treeviewap");
        if(null == treeviewap) {
            id = "root";
        }else {
            Map<String, Object> focusNode = ((TreeView)treeviewap).getTreeState().getFocusNode();
            id = focusNode == null ? "root" : focusNode.get("id");
        }
        // "root" becomes category 0, and any other id is converted to a long, so a node id "123"
        // gives 123.
        long nodeId = ("root".equals(id)) ? 0 : D.l(id);
        Map<String,Object> params = new HashMap<>(1);
        params.put("schema_category_id", nodeId);
        showBillByType(form, params, entityName);
    }

    /**
     * Each supported entity name opens the same kind of tab form with the category parameter, and
     * any other name throws a KDBizException that includes the name.
     */
    private static void showBillByType(AbstractFormPlugin form, Map<String, Object> params, String entityName) {
        switch (entityName) {
            case "isc_apic_for_external_api":
                FormOpener.showTabBill(form, entityName, null, params, null);
                break;
            case "isc_apic_by_meta_schema":
                FormOpener.showTabBill(form, entityName, null, params, null);
                break;
            case "isc_apic_by_vc":
            case "isc_apic_by_dc_trigger":
            case "isc_apic_by_dc_schema":
            case "isc_apic_by_sf":
                FormOpener.showTabBill(form, entityName, null, params, null);
                break;
            default:
                throw new KDBizException(String.format(ResManager.loadKDString("不支持的参数：%s","ApiTreeUtil_5",
                        "isc-iscb-platform-formplugin",
                        new Object[0]), entityName));
        }
    }

    /**
     * 修改分类
     * */
    public static void modifyCategory(ClosedCallBackEvent evt, IFormView view, String entityName) {
        // "importschema" only refreshes the list, while "modify_category" applies the category
        // chosen in the closed picker.
        if (StringUtils.equals(evt.getActionId(), "importschema")) {
            view.invokeOperation("refresh");
        }else if (StringUtils.equals(evt.getActionId(), "modify_category")) {
            Object result = evt.getReturnData();
            if (result instanceof ListSelectedRowCollection) {
                try {
                    ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) result;
                    // Only the first returned row is used, and its primary key becomes the target
                    // category for all selected list rows.
                    if (!listSelectedRowCollection.isEmpty()) {
                        modifyCategory(listSelectedRowCollection.get(0).getPrimaryKeyValue(), view, entityName);
                        view.showSuccessNotification(ResManager.loadKDString("批量修改分类成功。","ApiTreeUtil_1",
                                "isc-iscb-platform-formplugin",
                                new Object[0]), 3000);
                        // The refresh comes after the saves, so the list reloads with the new
                        // categories.
                        view.invokeOperation("refresh");
                    }
                } catch (Exception e) {
                    // Any failure, including the IscBizException from the helper, is shown as an
                    // error message, and rows handled before the failure have already been passed
                    // to Util.save.
                    FormOpener.showErrorMessage(view, e);
                }
            }
        }
    }

    private static void modifyCategory(Object categoryPk, IFormView view, String entityName) {
        // The view must be a list view, and the selected rows are the records being moved.
        ListSelectedRowCollection selectedRows = ((IListView)view).getSelectedRows();
        for (ListSelectedRow selectedRow : selectedRows) {
            Object schemaPk = selectedRow.getPrimaryKeyValue();
            DynamicObject data = BusinessDataServiceHelper.loadSingle(schemaPk, entityName);
            String properties = getPropertiesByEntityType(entityName);
            // The loop stops with an error on the first row that cannot be loaded or whose entity
            // lacks the category property.
            if (null == data || null == data.getDataEntityType().getProperties().get(properties)) {
                throw new IscBizException(String.format(ResManager.loadKDString("请检查实体对象(%1$s)是否存在id为：%2$s的数据，或者检查该对象是否存在属性：%3$s",
                        "ApiTreeUtil_6",
                        "isc-iscb-platform-formplugin",
                        new Object[0]), entityName, schemaPk, properties));
            }
            // Both ids are compared as longs, so a stored 5 and a picked "5" match and nothing is
            // saved, while a different id sets the category, the modifier and the modify time and
            // saves the record.
            if (D.l(data.get(properties + "_id")) != D.l(categoryPk)) {
                data.set(properties + "_id", categoryPk);
                data.set("modifier", RequestContext.get().getUserId());
                data.set("modifytime", Timestamp.valueOf(LocalDateTime.now()));
                Util.save(data);
            }
        }
    }

    /**
     * Returns "group" for "isc_apic_by_sf", "isc_apic_script" and "isc_apic_script_x" and
     * "schema_category" for any other entity, so "isc_apic_by_vc" gives "schema_category".
     */
    public static String getPropertiesByEntityType(String entityName) {
        String properties = "schema_category";
        if ("isc_apic_by_sf".equals(entityName) || "isc_apic_script".equals(entityName) || "isc_apic_script_x".equals(entityName)) {
            properties = "group";
        }
        return properties;
    }

}
