/*
 * Drives a list form that pairs a category tree with a bill list: the new, edit and delete buttons
 * act on whichever tree node has focus, and the refresh and delete keys re-filter the list under
 * that node. The classification combo chooses the entity behind the tree. srcsystem and tarsystem
 * use isc_data_source, and customsystem uses isc_schema_category; an empty value counts as
 * customsystem. Deleting takes two steps: the click stores the node and category in the page
 * cache, and the confirmation callback reads and then clears them. After a successful delete, or
 * when an add or edit dialog closes, the inherited initTree rebuilds the tree.
 */
package kd.isc.iscb.formplugin.dc.tree;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.util.dt.D;

public class ApiTreeListPlugin extends AbstractTemplateTreePlugin {
    private static final String ISC_DATA_SOURCE = "isc_data_source";
    private static final String CATEGORY = "category";
    private static final String ISC_SCHEMA_CATEGORY = "isc_schema_category";
    private static final String GROUP = "group";
    private static final String ROOT = "root";
    private static final String BTNNEW = "btnnew";
    private static final String BTNEDIT = "btnedit";
    private static final String BTNDEL = "btndel";
    /**
     * Action ids for the edit and add dialogs; closedCallBack matches on these to decide when to
     * rebuild the tree.
     */
    private static final String EDIT_CATEGORY = "editCateGory";
    private static final String ADD_CATEGORY = "addCateGory";

    /**
     * 注册事件监听
     * */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {BTNNEW, BTNEDIT, BTNDEL});
    }


    private String getEntityTypeName() {
        MainEntityType dataEntityType=this.getView().getModel().getDataEntityType();
        return dataEntityType.getName();
    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        String name = getEntityTypeName();
        // The combo is filled only for entity names with these prefixes; on other forms it keeps
        // whatever items it already had.
        if(name.startsWith("isc_external_api")||name.startsWith("isc_metaschema_api")) {
            initComboList();
        }
    }

    /**
     * 初始化下拉框
     */
    private void initComboList() {
        ComboEdit combo = this.getView().getControl("classification");
        List<ComboItem> items = new ArrayList<>(2);
        ComboItem item1 = new ComboItem();
        item1.setCaption(new LocaleString(ResManager.loadKDString("数据源","ApiTreeListPlugin_0",
                "isc-iscb-platform-formplugin",
                new Object[0])));
        // srcsystem and customsystem are the category keys that the add, edit, delete and filter
        // branches compare against.
        item1.setValue("srcsystem");
        ComboItem item2 = new ComboItem();
        item2.setCaption(new LocaleString(ResManager.loadKDString("自定义分类","ApiTreeListPlugin_1",
                "isc-iscb-platform-formplugin",
                new Object[0])));
        item2.setValue("customsystem");
        items.add(item1);
        items.add(item2);
        combo.setComboItems(items);
    }


    @Override
    void filterBillList(BillList billList, String nodeId) {
        // A null or root node adds no group filter, so the list is not narrowed by group.
        if(nodeId != null && !nodeId.equals(ROOT)) {
            QFilter filter =  new QFilter(GROUP,"=",D.l(nodeId));
            setFilter(filter);
            billList.addSetFilterListener(event -> {
                event.getQFilters().add(filter);
            });
        }
    }

    @Override
    void filterBillList(BillList billList, String nodeId, String category) {
        QFilter filter = null;
        if(nodeId != null && !nodeId.equals("root")) {
            long lid = D.l(nodeId);
            // srcsystem and tarsystem both filter on group. Any other value, customsystem
            // included, matches schema_category against the node and every descendant category.
            if(category.equalsIgnoreCase("srcsystem")) {
                filter = new QFilter(GROUP,"=",lid);
            }else if(category.equalsIgnoreCase("tarsystem")) {
                filter = new QFilter(GROUP,"=",lid);
            }else {
                List<Object> ids = getSchemaCategoryId(lid);
                filter = new QFilter("schema_category","in",ids);
            }
        }else {
            // The root node, or no node, shows every row whose group is zero or greater.
            filter = new QFilter(GROUP,">=",0);
        }
        // A separate local copy is needed because the lambda can only capture a variable that is
        // not reassigned, and filter is assigned in several branches.
        QFilter f = filter;
        setFilter(f);
        billList.addSetFilterListener(event -> {
            event.getQFilters().add(f);
        });
    }

    /**
     * 根据分类id获取所以子集方案分类id
     * @param nodeId [id]
     */
    private List<Object> getSchemaCategoryId( long nodeId) {
        // The starting node goes into the list first, so its own rows are included along with
        // those of its sub-categories.
        List<Object> ids = new ArrayList<>(12);
        ids.add(nodeId);
        return getSchemaCategoryId(ids,nodeId);
    }

    /**
     * Walks the tree depth first with one load per node, appending each child before that child's
     * own children. For example, if node 10 has children 11 and 12, and 11 has child 13, the
     * result is [10, 11, 13, 12].
     */
    private List<Object> getSchemaCategoryId(List<Object> ids, long nodeId) {
        QFilter qFilter = new QFilter("parent","=",nodeId);
        DynamicObject[] load = BusinessDataServiceHelper.load(ISC_SCHEMA_CATEGORY, "id", new QFilter[] {qFilter});
        for(DynamicObject dy:load) {
            long id = D.l(dy.get("id"));
            ids.add(id);
            getSchemaCategoryId(ids,id);
        }
        return ids;
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String operateKey = ctrl.getKey();
        String category = D.s(this.getModel().getValue("classification"));
        // With no classification chosen, the buttons act as if customsystem were selected.
        if(StringUtils.isEmpty(category)) {
            category = "customsystem";
        }

        TreeView treeView = this.getView().getControl("treeviewap");
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();

        if("refresh".equals(operateKey) ||"delete".equals(operateKey)) {
            this.refreshList(focusNode,category);//刷新列表
        }else if (BTNNEW.equals(operateKey)) {
            this.addCateGory(focusNode,category);
        } else if (BTNEDIT.equals(operateKey)) {
            this.editCateGory(focusNode,category);
        }else if (BTNDEL.equals(operateKey)) {
            // With no focused node, "root" is cached, and delCateGory will then refuse the delete.
            this.getPageCache().put("node",focusNode == null ? "root" : focusNode.get("id").toString());
            this.getPageCache().put("category", category);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deleteCategory", this);
            this.getView().showConfirm(ResManager.loadKDString("确定删除分类","ApiTreeListPlugin_2",
                    "isc-iscb-platform-formplugin",
                    new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Deletion runs only for a Yes on this callback id. The cached node and category are
        // removed afterwards in every case.
        if ((MessageBoxResult.Yes == evt.getResult()) && StringUtils.equals(evt.getCallBackId(), "deleteCategory")) {
            delCateGory(getPageCache().get("node"), getPageCache().get("category"));
        }
        this.getPageCache().remove("node");
        this.getPageCache().remove("category");
    }

    private void refreshList(Map<String, Object> focusNode, String category) {
        BillList billList = (BillList) this.getControl("billlistap");

        // With no focused node, the root branch of the filter is used, so the whole list is shown.
        String nodeId = focusNode == null ? "root" : D.s(focusNode.get("id"));
        //过滤列表数据
        this.filterBillList(billList,nodeId, category);
        billList.refresh();
        billList.clearSelection();
    }

    private void delCateGory(Object categorgId, String category) {
        if("root".equals(D.s(categorgId))){
            this.getView().showTipNotification(ResManager.loadKDString("不允许删除根节点。","ApiTreeListPlugin_3",
                    "isc-iscb-platform-formplugin",
                    new Object[0]));
            return;
        }
        // A category other than these three values does nothing and shows no message.
        if(category.equals("srcsystem") || category.equals("tarsystem")) {
            delCateGoryByType(categorgId,ISC_DATA_SOURCE);
        }else if(category.equals("customsystem")) {
            delCateGoryByType(categorgId,ISC_SCHEMA_CATEGORY);
        }
    }

    private void delCateGoryByType(Object categorgId, String entityName) {
        // Runs the standard delete operation on the single id. Any failure is reported to the user
        // as a referenced-data message, whatever its actual cause.
        OperationResult result = OperationServiceHelper.executeOperate("delete", entityName, new Object[] {categorgId}, OperateOption.create());
        if(result.isSuccess()) {
            // The tree is rebuilt from the classification currently in the model, not from the
            // category that was cached when the delete was confirmed.
            String s = D.s(this.getModel().getValue("classification"));
            String entityTypeName = getEntityTypeName();
            super.initTree(null, s, entityTypeName);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","ApiTreeListPlugin_4",
                    "isc-iscb-platform-formplugin",
                    new Object[0]));
        }else {
            this.getView().showTipNotification(ResManager.loadKDString("数据存在引用不能被删除。","ApiTreeListPlugin_5",
                    "isc-iscb-platform-formplugin",
                    new Object[0]));
        }
    }

    private void editCateGory(Map<String, Object> focusNode, String category) {
        // With no focused node, the id becomes "root", and root cannot be edited.
        Object categorgId = focusNode == null ? "root" : focusNode.get("id");
        if("root".equals(D.s(categorgId))){
            this.getView().showTipNotification(ResManager.loadKDString("不允许编辑根节点。","ApiTreeListPlugin_6",
                    "isc-iscb-platform-formplugin",
                    new Object[0]));
            return;
        }
        if(category.equals("srcsystem") || category.equals("tarsystem")) {
            editCateGoryByType(categorgId,ISC_DATA_SOURCE,ResManager.loadKDString("修改数据源","ApiTreeListPlugin_7",
                    "isc-iscb-platform-formplugin",
                    new Object[0]));
        }else if (category.equals("customsystem")){
            editCateGoryByType(categorgId,ISC_SCHEMA_CATEGORY,ResManager.loadKDString("修改分类","ApiTreeListPlugin_8",
                    "isc-iscb-platform-formplugin",
                    new Object[0]));
        }
    }

    private void editCateGoryByType(Object categorgId, String entityName, String type) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(entityName);
        // Opens the existing record by primary key in a modal edit form. Closing it triggers the
        // EDIT_CATEGORY callback.
        param.setPkId(categorgId);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setStatus(OperationStatus.EDIT);
        param.setCaption(type);
        param.setCloseCallBack(new CloseCallBack(this, EDIT_CATEGORY));
        this.getView().showForm(param);
    }

    private void addCateGory(Map<String, Object> focusNode, String category) {
        if(category.equals("srcsystem") || category.equals("tarsystem")) {
            addByType(focusNode,ISC_DATA_SOURCE,ResManager.loadKDString("添加数据源","ApiTreeListPlugin_9",
                    "isc-iscb-platform-formplugin",
                    new Object[0]));
        }else if (category.equals("customsystem")){
            addByType(focusNode,ISC_SCHEMA_CATEGORY,ResManager.loadKDString("添加分类","ApiTreeListPlugin_10",
                    "isc-iscb-platform-formplugin",
                    new Object[0]));
        }
    }

    private void addByType(Map<String, Object> focusNode, String entityName,String type) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(entityName);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setStatus(OperationStatus.ADDNEW);
        param.setCaption(type);
        // Passes the focused node as the parent id. The key is schema_category_id even when the
        // form being opened is the data source form.
        param.setCustomParams(getParams(focusNode));
        param.setCloseCallBack(new CloseCallBack(this, ADD_CATEGORY));
        this.getView().showForm(param);

    }

    private Map<String,Object> getParams(Map<String, Object> focusNode) {
        Map<String,Object> map = new HashMap<>();
        // An empty focus map yields an empty map, so no parent is sent. A root node sends 0L. A
        // node id of "1234" sends 1234L.
        if(!ObjectUtils.isEmpty(focusNode)) {
            Object id = D.s(focusNode.get("id"));
            map.put("schema_category_id", (id==null||id.equals(ROOT))?0L:D.l(id));
        }
        return map;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Other close actions are ignored. For these two, the tree is rebuilt so that added or
        // renamed categories appear.
        if (StringUtils.equals(evt.getActionId(), EDIT_CATEGORY)
                || StringUtils.equals(evt.getActionId(), ADD_CATEGORY)) {
            String s = D.s(this.getModel().getValue("classification"));
            super.initTree(null, s, getEntityTypeName());
        }
    }
}
