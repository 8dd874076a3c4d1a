/*
 * Lets a user view and edit a tree of body fields and hands the edited tree back to the form that
 * opened it; each node carries a map with a name, type, default value, description, array flag and
 * required flag. The whole tree lives in the page cache as JSON, together with the current node id
 * and its parent id. Every event handler deserializes that JSON, changes the copy, refreshes the
 * tree view and writes the JSON back. Before the selection moves, a node is added or the OK button
 * returns data, the field panel is checked for a name, type and description. It is then saved into
 * the current node, which renames the node's id after its field name. Deleting a node that has
 * children goes through a confirmation, and a JSON import replaces the whole tree.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;

/**
 * Acts both as the form plugin and as the click listener of its own tree view.
 */
public class BodyImportEditorFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    private static final String KEY_TREEVIEW = "treeviewap";
    /**
     * Id of the node whose data is shown in the field panel; setFieldConfigFlex reads it to decide
     * whether the fields are locked.
     */
    private static final String CURRENT_NODE_ID = "CURRENT_NODE_ID";
    /**
     * Parent id of the current node, used to pick the node that gets focus after a delete and the
     * parent of a new sibling node.
     */
    private static final String CURRENT_NODE_PARENTID = "CURRENT_NODE_PARENTID";
    /**
     * JSON of the full tree; each handler works on a freshly deserialized copy, so a change is
     * lost unless the handler writes this entry back.
     */
    private static final String ROOT = "ROOT";
    /**
     * Used as the last id segment of a new node until saving replaces it with the field name.
     */
    private static final String TEMP_ID = "$ISC_TEMP_ID";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl(KEY_TREEVIEW);
        treeView.addTreeNodeClickListener(this);
        super.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The opener passes the tree JSON as "node" and the flags "isInput" and "isAllowedEdit".
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String nodeStr = D.s(params.get("node"));
        // The default value and required flag are shown only when the flag "isInput" is set.
        this.getView().setVisible(D.x(params.get("isInput")),new String[]{"field_default_value","field_required"});
        boolean isAllowedEdit = D.x(params.get("isAllowedEdit"));
        this.getView().setEnable(isAllowedEdit,new String[]{"flexpanelap", "fieldconfigflex"});
        this.initTree(nodeStr);
        // The OK button, the only path that returns data to the parent, is hidden in read-only
        // mode.
        if(isAllowedEdit){
            this.getView().setVisible(true,new String[]{"btnok"});
        }else{
            this.getView().setVisible(false,new String[]{"btnok"});
        }

    }

    /**
     * Shows the tree from its JSON, selects the root, loads the root's data into the panel and
     * caches the tree. With null JSON nothing is cached and only the view refreshes. Also used to
     * replace the tree after a JSON import.
     */
    private void initTree(String nodeStr) {
        TreeView tree = getControl(KEY_TREEVIEW);
        if (nodeStr != null) {
            final TreeNode treeNode = SerializationUtils.fromJsonString(nodeStr, TreeNode.class);
            tree.addNode(treeNode);
            tree.updateNode(treeNode);
            tree.focusNode(treeNode);
            tree.expand(treeNode.getId());
            // The current id is cached before setFieldConfigFlex runs because that method reads it
            // back.
            this.getPageCache().put(CURRENT_NODE_ID, treeNode.getId());
            this.getPageCache().put(CURRENT_NODE_PARENTID, treeNode.getParentid());
            this.setFieldConfigFlex(treeNode);
            ApiCommonUtil.expandAllParentNodes(treeNode, tree);
            this.getPageCache().put(ROOT, SerializationUtils.toJsonString(treeNode));
        }
        this.getView().updateView();
    }

    /**
     * Copies the node's data map into the panel; a node whose data is not a map, such as a new
     * unnamed node, leaves the panel values untouched.
     */
    private void setFieldConfigFlex(TreeNode treeNode) {
        Object data = treeNode.getData();
        if (data instanceof Map) {
            Map<String, Object> map = ((Map) data);
            getModel().setValue("field_name", map.get("name"));
            getModel().setValue("field_type", map.get("type"));
            getModel().setValue("field_default_value", map.get("default_value"));
            getModel().setValue("field_desc", map.get("description"));
            getModel().setValue("field_is_array", map.get("isArray"));
            getModel().setValue("field_required", map.get("required"));
        }
        // The lock depends on the cached current id, not on the passed node, so a caller that
        // caches the new id first gets the lock state for that node.
        String current = this.getPageCache().get(CURRENT_NODE_ID);
        this.getView().setEnable(!isRoot(current),
                new String[]{"field_name", "field_type", "field_default_value", "field_desc", "field_is_array", "field_required"});
    }

    /**
     * The id "$ISC" is treated as the root, which is neither editable nor deletable.
     */
    private boolean isRoot(String current) {
        return "$ISC".equals(current);
    }

    /**
     * Uses the same six keys that setFieldConfigFlex reads, so data saved here loads back into the
     * same fields.
     */
    private Map<String, Object> getDataFromFlex() {
        String newName = D.s(getModel().getValue("field_name"));
        Map<String, Object> map = new HashMap<>(6);
        map.put("name", newName);
        map.put("type", D.s(getModel().getValue("field_type")));
        map.put("default_value", D.s(getModel().getValue("field_default_value")));
        map.put("description", D.s(getModel().getValue("field_desc")));
        map.put("isArray", D.x(getModel().getValue("field_is_array")));
        map.put("required", D.x(getModel().getValue("field_required")));
        return map;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Clears the cached tree and selection when the form closes.
        super.beforeClosed(e);
        this.getPageCache().remove(ROOT);
        this.getPageCache().remove(CURRENT_NODE_ID);
        this.getPageCache().remove(CURRENT_NODE_PARENTID);
    }

    /**
     * In edit mode, validates and saves the previously current node before moving to the clicked
     * one; a failed check refocuses the old node and leaves the cache as it was.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeView tree = getControl(KEY_TREEVIEW);
        Object nodeId = evt.getNodeId();
        // ROOT must already be cached, which initTree does when the form opens with a tree.
        final TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get(ROOT), TreeNode.class);
        boolean isReturn = onlyViewNode(nodeId, rootNode);
        if (isReturn) return;

        TreeNode lastNode = null;
        String lastNodeId = this.getPageCache().get(CURRENT_NODE_ID);
        if (lastNodeId != null) {
            lastNode = ApiCommonUtil.getNodeById(rootNode, lastNodeId);
            // isLegal returns true when a required value is missing, so this branch blocks the
            // move.
            if (isLegal()) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写节点字段名、数据类型及字段描述。", "BodyImportEditorFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
                tree.focusNode(lastNode);
                return;
            }
            boolean legalName = saveLastNodeProps(rootNode, lastNode);
            // True means the name repeats a sibling's name; innerCheck has already shown the tip
            // and refocused, so nothing is saved.
            if (legalName) return;
        }

        // Saving can rename the old node, e.g. "$ISC.$ISC_TEMP_ID" with name "age" becomes
        // "$ISC.age", so a click on that same node must use the new id or the lookup below would
        // miss it.
        if (nodeId.equals(lastNodeId) && (lastNode != null)) {
            nodeId = lastNode.getId();
        }
        this.getPageCache().put(CURRENT_NODE_ID, D.s(nodeId));
        TreeNode clickNode = ApiCommonUtil.getNodeById(rootNode, nodeId);
        if (clickNode != null) {
            this.setFieldConfigFlex(clickNode);
            this.getPageCache().put(CURRENT_NODE_PARENTID, clickNode.getParentid());
        }
        tree.updateNode(rootNode);
        ApiCommonUtil.expandAllParentNodes(rootNode, tree);
        tree.focusNode(clickNode);
        // Writes back the tree with the saved edits.
        this.getPageCache().put(ROOT, SerializationUtils.toJsonString(rootNode));
        this.getView().updateView();
    }

    /**
     * In read-only mode, loads the clicked node into the panel without saving anything and returns
     * true so the caller stops; in edit mode returns false.
     */
    private boolean onlyViewNode(Object nodeId, TreeNode rootNode) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        if(!D.x(params.get("isAllowedEdit"))){
            TreeNode checkNode = ApiCommonUtil.getNodeById(rootNode, nodeId);
            if (checkNode != null) {
                this.setFieldConfigFlex(checkNode);
                this.getPageCache().put(CURRENT_NODE_ID, D.s(nodeId));
                this.getPageCache().put(CURRENT_NODE_PARENTID, checkNode.getParentid());
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the panel's name clashes with a sibling's; otherwise writes the panel
     * into the node. A null node is skipped with false.
     */
    private boolean saveLastNodeProps(TreeNode rootNode, TreeNode lastNode) {
        if (lastNode != null) {
            boolean b = isNodeExists(rootNode, lastNode);
            if (b) return true;
            setNodeDataFromFlex(lastNode);
        }
        return false;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = ((AbstractOperate) args.getSource());
            // Only the delete operation is checked here; other operations go straight on to
            // afterDoOperation.
            if ("delete_node".equalsIgnoreCase(oper.getOperateKey())) {
                String currentId = this.getPageCache().get(CURRENT_NODE_ID);
                final TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get(ROOT), TreeNode.class);
                // Deleting the root is refused and the operation cancelled.
                if ("$ISC".equals(currentId)) {
                    this.getView().showMessage(ResManager.loadKDString("树根节点不允许删除", "BodyImportEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                TreeNode currentNode = ApiCommonUtil.getNodeById(rootNode, currentId);
                if (currentNode != null) {
                    List<TreeNode> children = currentNode.getChildren();
                    // For a leaf, or a node not found, the operation is not cancelled, so
                    // afterDoOperation performs the delete.
                    if (children == null || children.size() == 0) return;
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("ok", this);
                    this.getView().showConfirm(ResManager.loadKDString("删除该字段将会同时删除所包含的分录字段，请确认是否删除？", "BodyImportEditorFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
                    // Cancelling keeps afterDoOperation from deleting before the user answers; the
                    // delete then happens in confirmCallBack.
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Runs after the confirm shown for a node with children; on Yes it deletes the current node
     * from a fresh copy of the cached tree.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        if (evt.getResult() == MessageBoxResult.Yes) {
            TreeView tree = getControl(KEY_TREEVIEW);
            String currentId = this.getPageCache().get(CURRENT_NODE_ID);
            final TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get(ROOT), TreeNode.class);
            this.deleteNode(tree, currentId, rootNode);
        }
    }

    /**
     * Handles add_node, delete_node when it was not cancelled, and json_import; the tree and
     * current id are read from the cache first.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        TreeView tree = getControl(KEY_TREEVIEW);
        String currentId = this.getPageCache().get(CURRENT_NODE_ID);
        final TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get(ROOT), TreeNode.class);
        if ("add_node".equals(operateKey)) {
            boolean isReturn = addNode(tree, currentId, rootNode);
            // True means validation failed, and the view is left as it is.
            if (isReturn) return;
        } else if ("delete_node".equalsIgnoreCase(operateKey)) {
            if ("$ISC".equals(currentId)) {
                this.getView().showMessage(ResManager.loadKDString("树根节点不允许删除", "BodyImportEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
                return;
            }
            deleteNode(tree, currentId, rootNode);
        } else if ("json_import".equals(operateKey)) {
            Map<String, Object> params = new HashMap<>();
            params.put("entityName", "isc_body_import_editor");
            // The import form's result arrives in closedCallBack under the action id
            // "json_returns".
            FormOpener.showForm(this, "isc_import_json2dataset", null, params, "json_returns");
        }
        this.getView().updateView();
    }

    /**
     * If the panel lacks a name, type or description, or the name repeats a sibling's, returns
     * true and adds nothing. Otherwise it saves the panel into the current node and adds an
     * unnamed node: as a child when the panel type is "STRUCT", else as a sibling under the
     * current node's parent. Example: "$ISC.user" of type "STRUCT" gets the child
     * "$ISC.user.$ISC_TEMP_ID"; a non-STRUCT "$ISC.age" gets the sibling "$ISC.$ISC_TEMP_ID".
     */
    private boolean addNode(TreeView tree, String currentId, TreeNode rootNode) {
        TreeNode currentNode = ApiCommonUtil.getNodeById(rootNode, currentId);
        if (isLegal()) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写节点字段名、数据类型及字段描述。", "BodyImportEditorFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
            return true;
        }
        boolean b = saveLastNodeProps(rootNode, currentNode);
        if (b) return true;
        String fieldType = D.s(getModel().getValue("field_type"));
        // Saving drops the children of any non-STRUCT node, so for such a type the parent becomes
        // current and takes the new node.
        if (!"STRUCT".equals(fieldType)) {
            TreeNode parentNode = ApiCommonUtil.getNodeById(rootNode, this.getPageCache().get(CURRENT_NODE_PARENTID));
            if (parentNode != null) {
                this.getPageCache().put(CURRENT_NODE_ID, parentNode.getId());
                this.getPageCache().put(CURRENT_NODE_PARENTID, parentNode.getParentid());
            }
        }
        this.resetFlexAfterNewNode();
        this.newTempNode(tree, rootNode);
        return false;
    }

    /**
     * Removes the node, then focuses the cached parent id, which must still be the deleted node's
     * parent, and makes that parent current.
     */
    private void deleteNode(TreeView tree, String currentId, TreeNode rootNode) {
        ApiCommonUtil.deleteNodeData(rootNode, currentId);
        tree.updateNode(rootNode);
        ApiCommonUtil.expandAllParentNodes(rootNode, tree);
        TreeNode parentNode = ApiCommonUtil.getNodeById(rootNode, this.getPageCache().get(CURRENT_NODE_PARENTID));
        if (parentNode != null) {
            tree.focusNode(parentNode);
            this.getPageCache().put(CURRENT_NODE_ID, parentNode.getId());
            this.getPageCache().put(CURRENT_NODE_PARENTID, parentNode.getParentid());
            this.setFieldConfigFlex(parentNode);
        }
        // Written back last so the cache holds the tree without the deleted node.
        this.getPageCache().put(ROOT, SerializationUtils.toJsonString(rootNode));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        // Replaces the edited tree with the imported one; a return value that is not a map changes
        // nothing.
        if (action.equals("json_returns")) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof Map) {
                Object jsonEditerTag = ((Map) returnData).get("jsonEditerTag");
                this.initTree(D.s(jsonEditerTag));
            }
        }
    }
    /**
     * The OK button validates and saves the current node just as a tree click does. It then
     * returns the tree JSON, the entity name "inputs" or "outputs" chosen by the flag "isInput",
     * and the edit flag under "modity", and closes the form.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        Map<String, Object> parents = this.getView().getFormShowParameter().getCustomParams();
        if (src instanceof Button) {
            if ("btnok".equals(((Button) src).getKey())) {
                Map<String,Object> params = new HashMap<>();
                TreeView tree = getControl(KEY_TREEVIEW);
                final TreeNode rootNode = SerializationUtils.fromJsonString(this.getPageCache().get(ROOT), TreeNode.class);
                TreeNode lastNode = null;
                String lastNodeId = this.getPageCache().get(CURRENT_NODE_ID);
                if (lastNodeId != null) {
                    lastNode = ApiCommonUtil.getNodeById(rootNode, lastNodeId);
                    if (isLegal()) {
                        this.getView().showTipNotification(ResManager.loadKDString("请填写节点字段名、数据类型及字段描述。", "BodyImportEditorFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
                        tree.focusNode(lastNode);
                        return;
                    }
                    boolean legalName = saveLastNodeProps(rootNode, lastNode);
                    // A repeated name keeps the form open so the name can be corrected.
                    if (legalName) return;
                }
                params.put("fast_editor",SerializationUtils.toJsonString(rootNode));
                params.put("entity_name",D.x(parents.get("isInput"))?"inputs":"outputs");
                params.put("modity",D.x(parents.get("isAllowedEdit")));
                this.getView().returnDataToParent(params);
                this.getView().close();
            }
        }
    }

    /**
     * Builds the new id by appending "." and TEMP_ID to the current id, e.g. "$ISC.$ISC_TEMP_ID",
     * gives the node an "unnamed" label and attaches it under the current node. The new node then
     * becomes current and the tree is cached again. Because it has no data map, the panel keeps
     * the values just cleared and stays unlocked.
     */
    private void newTempNode(TreeView tree, TreeNode rootnode) {
        String newNodeID = this.getPageCache().get(CURRENT_NODE_ID) + "." + D.s(TEMP_ID);
        TreeNode newTempNode = new TreeNode(this.getPageCache().get(CURRENT_NODE_ID), newNodeID, ResManager.loadKDString("未命名", "BodyImportEditorFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
        TreeNode parentNode = ApiCommonUtil.getNodeById(rootnode, this.getPageCache().get(CURRENT_NODE_ID));
        if (parentNode != null) {
            parentNode.addChild(newTempNode);
        }
        tree.updateNode(rootnode);
        ApiCommonUtil.expandAllParentNodes(rootnode, tree);
        tree.expand(rootnode.getId());
        tree.focusNode(newTempNode);
        this.getPageCache().put(CURRENT_NODE_ID, newTempNode.getId());
        this.getPageCache().put(CURRENT_NODE_PARENTID, newTempNode.getParentid());
        this.getPageCache().put(ROOT, SerializationUtils.toJsonString(rootnode));
        this.setFieldConfigFlex(newTempNode);
    }

    /**
     * Clears the panel so the new node starts empty; the two flags reset to false.
     */
    private void resetFlexAfterNewNode() {
        getModel().setValue("field_name", null);
        getModel().setValue("field_type", null);
        getModel().setValue("field_default_value", null);
        getModel().setValue("field_desc", null);
        getModel().setValue("field_is_array", false);
        getModel().setValue("field_required", false);
        this.getView().updateView();
    }

    /**
     * Writes the panel values into the node, renames its id after the field name, and caches the
     * new id and parent id. Changing the type to anything but "STRUCT" drops every child.
     */
    private void setNodeDataFromFlex(TreeNode lastNode) {
        Map<String, Object> data = getDataFromFlex();
        if (!"STRUCT".equals(D.s(getModel().getValue("field_type")))) {
            List<TreeNode> children = lastNode.getChildren();
            if (children != null) {
                deleteChildNode(lastNode, children);
            }
        }
        String name = D.s(data.get("name"));
        String id = lastNode.getId();
        id = getNewId(name, id);
        lastNode.setId(id);
        lastNode.setData(data);
        lastNode.setText(name);
        ApiCommonUtil.updateFromParent(lastNode, id);
        this.getPageCache().put(CURRENT_NODE_ID, lastNode.getId());
        this.getPageCache().put(CURRENT_NODE_PARENTID, lastNode.getParentid());
    }

    /**
     * Replaces everything after the last dot with the name: "$ISC.user.age" with the name "years"
     * gives "$ISC.user.years". A null id, or one without a dot such as "$ISC", stays unchanged.
     */
    private String getNewId(String name, String id) {
        if (id != null && id.contains(".")) {
            id = id.substring(0, id.lastIndexOf('.') + 1) + name;
        }
        return id;
    }

    private void deleteChildNode(TreeNode lastNode, List<TreeNode> children) {
        // The ids are copied first, so the loop does not run over the list that deleting may
        // change.
        List<String> nodeIdLists = new ArrayList<>(children.size());
        for (TreeNode child : children) {
            nodeIdLists.add(child.getId());
        }
        for (String nodeIdList : nodeIdLists) {
            lastNode.deleteChildNode(nodeIdList);
        }
    }

    /**
     * Returns true when another child of the node's parent has the panel's field name; returns
     * false when no parent is found or the parent has no children.
     */
    private boolean isNodeExists(final TreeNode rootnode, final TreeNode clickNode) {
        TreeView tree = getControl(KEY_TREEVIEW);
        TreeNode parentNode = ApiCommonUtil.getNodeById(rootnode, clickNode.getParentid());
        List<TreeNode> children = parentNode != null ? parentNode.getChildren() : null;
        String clickNodeId = clickNode.getId();
        if (children == null) return false;
        boolean b = innerCheck(clickNode, tree, children, clickNodeId);
        if (b) return true;
        return false;
    }

    private boolean innerCheck(TreeNode clickNode, TreeView tree, List<TreeNode> children, String clickNodeId) {
        for (TreeNode child : children) {
            // The node itself is skipped by id, so it may keep its own name.
            if (!child.getId().equals(clickNodeId)) {
                Object name = ((Map) child.getData()).get("name");
                // Compares the panel's name with each sibling's stored name; the first match shows
                // a tip for 2500 ms and refocuses the node.
                if (D.s(getModel().getValue("field_name")).equals(name)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前节点“字段名”在同级节点中已存在，请修改当前节点字段名。", "BodyImportEditorFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]), 2500);
                    tree.focusNode(clickNode);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True means at least one of field name, type and description came back null from D.s; callers
     * treat true as a failed check and stop.
     */
    private boolean isLegal() {
        String fieldName = D.s(getModel().getValue("field_name"));
        String fieldType = D.s(getModel().getValue("field_type"));
        String fieldDesc = D.s(getModel().getValue("field_desc"));
        return fieldName == null || fieldType == null || fieldDesc == null;
    }
}
