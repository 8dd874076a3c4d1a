/*
 * Converts an API's input or output entry rows into a tree of parameter nodes and back, and
 * bundles helpers used by the API configuration forms. getEntityProperties flattens the rows into
 * a map keyed by dotted field path, and getInitTreeFromProps nests that map under a virtual root.
 * showFastEdit hands the tree to an editor form; when that form closes, returnDataToApi clears the
 * rows and setEntriesProps rewrites them from the returned tree. The remaining helpers search,
 * expand, delete or re-key tree nodes, decide whether the API may be edited, and open the log list
 * filtered to the selected API.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.OpenApiServiceUtil;
import kd.isc.iscb.platform.core.apic.IscLogFactory;
import kd.isc.iscb.util.dt.D;

/**
 * Extends AbstractFormPlugin but every member is static, so each helper works on the view, plugin
 * or tree passed in rather than on an instance.
 */
public class ApiCommonUtil extends AbstractFormPlugin {
    /**
     * Every tree node id is this value followed by the dotted field path, e.g. "$ISC.order.lines";
     * setEntriesProps strips the "$ISC." prefix to get the field key back.
     */
    public static final String ROOT = "$ISC";//所有参数的根节点

    /**
     *
     * @param view
     * @param entityName 入参/出参
     * @return
     */
    public static Map<String, Map<String,Object>> getEntityProperties(IFormView view,String entityName){
        //是否是入参
        boolean isInput = false;
        // Any entity name other than "inputs" is read through the output column names, and for
        // those rows required is always false and default_value always "".
        if ("inputs".equals(entityName)) {
            isInput = true;
        }
        DynamicObjectCollection entries = view.getModel().getDataEntity(true).getDynamicObjectCollection(entityName);
        Map<String, Map<String,Object>> map = new HashMap<>(entries.size());
        for (DynamicObject entry : entries) {
            String name = isInput ? D.s(entry.get("input_field")) : D.s(entry.get("output_field"));
            String type = isInput ? D.s(entry.get("input_data_type")) : D.s(entry.get("output_data_type"));
            boolean isArray =  isInput ?D.x(entry.get("input_is_array")) : D.x(entry.get("output_is_array"));
            boolean required = isInput && D.x(entry.get("required"));
            String description =  isInput ? D.s(entry.get("input_description")) : D.s(entry.get("output_description"));
            String default_value = isInput ? D.s(entry.get("default_value")) : "";
            String dataName = name;
            // Rows without a field name are skipped. The map key stays the full dotted path (e.g.
            // "order.lines.qty") while "name" keeps only the last segment ("qty").
            if (dataName == null) {
                continue;
            }
            if (dataName.contains(".")) {
                dataName = dataName.substring(dataName.lastIndexOf('.') + 1);
            }
            Map<String, Object> data = new HashMap<>(5);
            data.put("name", dataName);
            data.put("type", type);
            data.put("isArray", isArray);
            data.put("required", required);
            data.put("description", description);
            data.put("default_value", default_value);
            // A repeated full path overwrites the earlier row's data, so only the last such row
            // survives.
            map.put(name, data);
        }
        return map;
    }

    /**
     * 构建树形结构数据
     * @param map
     * @return
     */
    public static TreeNode getInitTreeFromProps(Map<String, Map<String, Object>> map) {
        // The virtual root has id "$ISC", an empty parent id and localized text; its data holds
        // the same six keys as a parameter node, with empty isArray, required and default_value.
        TreeNode root = new TreeNode("", ROOT, ResManager.loadKDString("全部","ApiCommonUtil_0","isc-iscb-platform-formplugin",new Object[0]));
        Map<String,Object> rootData=new HashMap<String,Object>();
        rootData.put("name", ResManager.loadKDString("全部","ApiCommonUtil_0","isc-iscb-platform-formplugin",new Object[0]));
        rootData.put("type", "STRUCT");
        rootData.put("isArray", "");
        rootData.put("required", "");
        rootData.put("description", ResManager.loadKDString("虚拟根节点","ApiCommonUtil_1","isc-iscb-platform-formplugin",new Object[0]));
        rootData.put("default_value", "");
        root.setData(rootData);
        // A null map yields a tree holding only the root.
        if (map == null) {
            return root;
        }
        // Groups parameters by the id their parent node will get: "a" goes under "$ISC", "a.b"
        // under "$ISC.a", "a.b.c" under "$ISC.a.b".
        Map<String, List<Map<String, Object>>> newMap = new HashMap<>();
        newMap.put(ROOT, new ArrayList<>());
        // The source is a HashMap, so sibling order in the tree does not follow the row order of
        // the entries.
        for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
            String key = entry.getKey();
            if (key.contains(".")) {
                int lastIndexOf = key.lastIndexOf('.');
                String parentKey = key.substring(0, lastIndexOf);
                //若父节点不存在，则忽略此节点
                if (map.get(parentKey) != null) {
                    // An orphan's own children are still filed under its id, but that id is never
                    // visited, so the whole branch disappears; e.g. with only "a.b" and "a.b.c"
                    // present, neither reaches the tree.
                    String newKey = ROOT + '.' + parentKey;
                    newMap.computeIfAbsent(newKey, k -> new ArrayList<>());
                    newMap.get(newKey).add(entry.getValue());
                }

            } else {
                newMap.get(ROOT).add(entry.getValue());
            }
        }
        String parentId = ROOT;
        return initTreeNodes(newMap, root, parentId,parentId);
    }

    /**
     * Builds the tree top down: each child of parentId is created, filled by recursing into its
     * own group, and only then attached to root.
     */
    private static TreeNode initTreeNodes(Map<String, List<Map<String, Object>>> newMap,
                                          TreeNode root, String parentId,String rootNodeId) {
        // A list always exists here, because the root group is created up front and recursion only
        // happens for non-empty groups.
        List<Map<String, Object>> childList = newMap.get(parentId);
        List<TreeNode> lists = new ArrayList<>(childList.size());
        for (Map<String, Object> childMap : childList) {
            String name = D.s(childMap.get("name"));
            if (name == null) {
                continue;
            }
            // For example "$ISC.a" plus "b" gives "$ISC.a.b", which is exactly the key under which
            // "a.b.c" was grouped, so the recursion finds its children.
            String treeNodeId = parentId + '.' + name;
            TreeNode node = new TreeNode(parentId, treeNodeId,
                    name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : name);
            node.setData(childMap);
            List<Map<String, Object>> obj = newMap.get(treeNodeId);
            if (obj != null && !obj.isEmpty()) {
                ApiCommonUtil.initTreeNodes(newMap, node, treeNodeId,rootNodeId);
            }
            lists.add(node);
        }
        root.addChildren(lists);
        return root;
    }

    /**
     * 将树形结构中的数据保存到数据库中
     * @param rootNode
     * @param entries
     * @param entityName
     */
    public static void setEntriesProps(TreeNode rootNode, DynamicObjectCollection entries,String entityName) {

        // Walks the tree depth first and appends one row per node, each parent before its
        // descendants; the root itself is never written.
        List<TreeNode> children = rootNode.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                String nodeId = D.s(child.getId());
                String rootPrefix = ROOT + '.';
                // Nodes whose id lacks "$ISC." are skipped along with their whole subtree; replace
                // strips every occurrence, so "$ISC.a.b" becomes key "a.b".
                if (nodeId != null && nodeId.contains(rootPrefix)) {
                    String key = nodeId.replace(rootPrefix, "");
                    Map<String, Object> data = (Map<String, Object>) child.getData();
                    // The row is added before innerSetProps runs, so an entity name other than
                    // "inputs" or "outputs" leaves a blank row.
                    DynamicObject item = entries.addNew();
                    innerSetProps(entityName, key, data, item);
                    setEntriesProps(child, entries,entityName);
                }
            }
        }
    }

    public static void innerSetProps(String entityName,String key,Map<String, Object> data,DynamicObject item){
        if ("inputs".equals(entityName)) {
            item.set("input_field", key);
            item.set("input_data_type", data.get("type"));
            item.set("input_is_array", data.get("isArray"));
            item.set("required", data.get("required"));
            item.set("input_description", data.get("description"));
            item.set("default_value", data.get("default_value"));
        } else if ("outputs".equals(entityName)) {
            // Output rows have no required or default_value columns, so those keys in data are
            // ignored here.
            item.set("output_field", key);
            item.set("output_data_type", data.get("type"));
            item.set("output_is_array", data.get("isArray"));
            item.set("output_description", data.get("description"));
        }
    }

    /**
     * Depth-first search comparing ids with equals; returns the first match in pre-order, rootnode
     * included, or null when nodeId is null or absent.
     */
    public static TreeNode getNodeById(TreeNode rootnode, Object nodeId) {
        List<TreeNode> children = rootnode.getChildren();
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(rootnode.getId())) {
            return rootnode;
        }
        if (children != null) {
            for (TreeNode child : children) {
                    TreeNode node = getNodeById(child, nodeId);
                    if (node != null) {
                        return node;
                    }
            }
        }


        return null;

    }

    /**
     * Expands bottom-up, descendants before their parent, and only nodes with a non-null children
     * list, so leaves are not expanded.
     */
    public static void expandAllParentNodes(TreeNode rootnode, TreeView tree) {
        List<TreeNode> children = rootnode.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                expandAllParentNodes(child, tree);
            }
            tree.expand(rootnode.getId());
        }
    }

    /**
     * Removes the first child found whose id equals focusNodeId, with its subtree. The return only
     * ends the current level, so calling levels keep scanning other branches. rootnode itself is
     * never removed, and focusNodeId must be non-null since equals is called on it.
     */
    public static void deleteNodeData(TreeNode rootnode, String focusNodeId) {
        List<TreeNode> children = rootnode.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                if (focusNodeId.equals(child.getId())) {
                    rootnode.deleteChildNode(focusNodeId);
                    return;
                }
                deleteNodeData(child, focusNodeId);
            }
        }
    }

    /**
     * 使用父节点更新其子节点的 ID 和父节点 ID
     *
     * @param rootNode 根节点
     * @param newId    新的父节点 ID
     */
    public static void updateFromParent(TreeNode rootNode, String newId) {
        // Re-keys all descendants after a node's id changes: each child gets newId as parent id
        // and newId + "." + its data name as id, and that new id is passed down, e.g. newId
        // "$ISC.x" and child "b" give "$ISC.x.b". A child without Map data keeps its old id, so
        // its children are re-parented under that old id.
        List<TreeNode> children = rootNode.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                child.setParentid(newId);
                Object data =  child.getData();
                if (data instanceof Map){
                    Object text = ((Map) data).get("name");
                    child.setId(newId + "." + text);
                }
                updateFromParent(child, child.getId());
            }
        }
    }

    /**
     * 是否可进行修改、删除操作
     * @param id
     * @param entityType
     * @param view
     * @return
     */
    public static boolean getAllowedEdit(long id,String entityType, IFormView view ) {
        // The cast requires the form to have been opened with a BillShowParameter.
        BillShowParameter billShowParameter = (BillShowParameter) view.getFormShowParameter();
        boolean isView = billShowParameter.getBillStatus().equals(BillOperationStatus.VIEW);
        //是浏览态时，不允许任何操作
        if (isView){
            return false;
        }
        boolean isAllowedEdit = true;
        // A saved API (id above 0) is locked while its enable field is "1"; an unsaved one (id 0
        // or below) stays editable.
        if (id > 0) {
            DynamicObject api = BusinessDataServiceHelper.loadSingle(id,entityType);
            Object enable = api.get("enable");
            if ("1".equals(enable)){
                isAllowedEdit = false;
            }
        }
        return isAllowedEdit;
    }


    /**
     * 判断 API 是否已启用，已启用时取消当前操作并提示是否禁用当前 API。
     * @param form
     * @param event
     * @return 是否已取消当前操作
     */
    public static boolean setCancelFromEnable(AbstractFormPlugin form, BeforeDoOperationEventArgs event,String apiaName,String message){
        // Returns true when the operation was cancelled. The user's Yes/No answer goes to form's
        // confirm callback under the id "disableApi"; nothing here disables the API.
        if (OpenApiServiceUtil.hasEnable(form.getView().getModel().getValue("id"), apiaName)) {
            // 先禁止触发修改或删除，然后提示是否需要禁用当前 API
            event.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("disableApi", form);
            form.getView().showConfirm(message, MessageBoxOptions.YesNo,confirmCallBacks);
            return true;
        }
        return false;
    }

    /**
     * 展示文本编辑器
     */
    public static void showFastEdit(AbstractFormPlugin form, long id, String entriesName, boolean isInput, String title,String entityName){
        // 转换数据
        Map<String, Object> params = new HashMap<>();
        // entriesName selects the entry collection to turn into a tree, while entityName is the
        // API entity type used for the edit check.
        Map<String, Map<String, Object>> properties = ApiCommonUtil.getEntityProperties(form.getView(),entriesName);
        TreeNode initTreeFromProps = ApiCommonUtil.getInitTreeFromProps(properties);
        params.put("node", initTreeFromProps);
        // 是否允许编辑
        boolean isAllowedEdit = ApiCommonUtil.getAllowedEdit(id,entityName, form.getView());
        params.put("isAllowedEdit", isAllowedEdit);
        params.put("isInput", isInput);
        // The close callback id "fast_returns" is what routes the editor's result to
        // returnDataToApi.
        FormOpener.showForm(form, "isc_body_import_editor", title, params, "fast_returns");
    }

    /**
     * 获取文本编辑器修改后的数据，刷新到表格中
     */
    public static void returnDataToApi(AbstractFormPlugin form, ClosedCallBackEvent evt) {
        // Expects a Map holding fast_editor (the tree as JSON), entity_name and modity; any other
        // return value, or modity false, leaves the rows untouched.
        Object returnData = evt.getReturnData();
        if (returnData instanceof Map) {
            String fast_editor = D.s(((Map<?, ?>) returnData).get("fast_editor"));
            String entityName = D.s(((Map<?, ?>) returnData).get("entity_name"));
            boolean modity = D.x(((Map<?, ?>) returnData).get("modity"));
            if(!modity){
                return;
            }
            if (fast_editor != null) {
                TreeNode rootNode = SerializationUtils.fromJsonString(fast_editor, TreeNode.class);
                DynamicObjectCollection entries = form.getView().getModel().getDataEntity(true).getDynamicObjectCollection(entityName);
                // Clearing first makes the edited tree fully replace the previous rows rather than
                // merge with them.
                entries.clear();
                ApiCommonUtil.setEntriesProps(rootNode,entries,entityName);
                form.getView().updateView(entityName);
            }
        }
    }

    /**
     * API 配置界面打开日志列表界面
     *
     * @param form
     * @param evt
     */
    public static void openLog(AbstractFormPlugin form, AfterDoOperationEventArgs evt) {
        Object id = FormOpener.getSelectedId(form, evt);
        if (id != null) {
            //查询结果和最终历史保存方式保持一致
            if (IscLogFactory.shouldSaveToEs()) {
                List<QFilter> qFilters = buildFilterForEs(form,id);
                FormOpener.openBillList(form, "isc_es_log_item", qFilters);
            } else {
                FormOpener.showList(form, "isc_apic_log", "api.id", id);
            }
        }
    }

    public static void openLogFormForApiTask(AbstractFormPlugin form, AfterDoOperationEventArgs evt, String entityName) {
        Object id = FormOpener.getSelectedId(form, evt);
        if (id != null) {
            // The selected record is an API task, so its api_id, not the task's own id, identifies
            // whose logs are shown.
            DynamicObject apiTaskSchema = BusinessDataServiceHelper.loadSingle(id, entityName);
            if (IscLogFactory.shouldSaveToEs()) {
                List<QFilter> filtersForEs = buildFiltersForEs(apiTaskSchema);
                FormOpener.openBillList(form, "isc_es_log_item", filtersForEs);
            } else {
                FormOpener.showList(form, "isc_apic_log", "api.id", apiTaskSchema.getLong("api_id"));
            }
        }
    }

    /**
     * Loads only number from the cache, from the entity named by the task's api_type. The keywords
     * filter is a substring match, so number "A01" also matches logs of "A010".
     */
    private static List<QFilter> buildFiltersForEs(DynamicObject apiTaskSchema) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("billtype", "=", "isc_apic_log"));
        String apiType = apiTaskSchema.getString( "api_type");
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(apiTaskSchema.get("api_id"), apiType, "number");
        filters.add(new QFilter("keywords", "like", "%" + obj.getString("number") + "%"));
        return filters;
    }

    private static List<QFilter> buildFilterForEs(AbstractFormPlugin form,Object id){
        List<QFilter> filters = new ArrayList<>();
        QFilter qFilter = new QFilter("billtype", "=", "isc_apic_log");
        filters.add(qFilter);
        String entity;
        // On a list view the bill form id names the entity; on a bill form the model's entity type
        // name does.
        if(form.getView() instanceof IListView){
            entity = ((IListView)form.getView()).getBillFormId();
        }else{
            entity = form.getView().getModel().getDataEntityType().getName();
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(id, entity, "number");
        filters.add(new QFilter("keywords", "like", "%" + obj.getString("number") + "%"));
        return filters;
    }
}
