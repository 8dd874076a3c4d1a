/*
 * Lets a user pick variables of a data copy run from a tree and a grid, and returns the chosen
 * grid rows to the calling form. After data binding, the trigger id from the show parameters leads
 * to its data copy scheme, and the scheme's source and target metadata ids are stored in the page
 * cache. The tree is then built from those ids plus five fixed nodes, and the grid is filled with
 * root rows. Clicking a node clears the grid and lists that node's variables, while expanding a
 * metadata node loads its properties as child nodes on demand. Metadata node ids take the form
 * key@isc_metadata_schema@pk followed by dot-joined property names, and every lookup parses that
 * form back.
 */
package kd.isc.iscb.formplugin.msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.sf.VariableType;
import kd.isc.iscb.platform.core.connector.apic.doc.JsonSampleUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;

public class DataCopyVarSelectorFormPlugin extends AbstractListPlugin implements TreeNodeClickListener, TreeNodeQueryListener {
    /**
     * Data types whose properties point at nested metadata. In the tree such properties get an
     * empty child list so they can be expanded. On click they list the nested properties instead
     * of adding one row.
     */
    private final static Set<String> EXPANDED_TYPES = new HashSet<>(Arrays.asList("REF", "STRUCT", "ENTRIES"));

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both listeners go on the same tree: clicks fill the grid and expansions load child
        // nodes.
        TreeView treeView = (TreeView)this.getControl("key_tree");
        treeView.addTreeNodeClickListener(this);
        treeView.addTreeNodeQueryListener(this);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The grid is cleared first so each click shows only the clicked node's rows. ROOT and the
        // five fixed ids are matched by exact text. Any other id is treated as a metadata node and
        // must contain '@', because initChildrenEntry reads the part after the first '@' as a
        // VariableType name.
        String nodeId = D.s(evt.getNodeId());
        this.getModel().deleteEntryData("entry_entity");
        if ("ROOT".equals(nodeId)){
            // ROOT reloads both metadata objects from the cached ids and rebuilds the full root
            // list, and initRootEntry refreshes the grid itself.
            this.initRootEntry(this.queryDynamicObject());
        }else if("isc_data_copy@node".equals(nodeId)){
            //集成方案
            this.getModel().deleteEntryData("entry_entity");
            this.addDataCopyEntry();
            this.getView().updateView("entry_entity");
        }else if("isc_data_copy_trigger@node".equals(nodeId)){
            //启动方案
            this.getModel().deleteEntryData("entry_entity");
            this.addDataCopyTriggerEntry();
            this.getView().updateView("entry_entity");
        }else if("isc_data_copy_execution@node".equals(nodeId)){
            //执行结果
            this.getModel().deleteEntryData("entry_entity");
            this.addExecutionEntry();
            this.getView().updateView("entry_entity");
        }else if("$error@node".equals(nodeId)){
            //错误内容摘要
            this.getModel().deleteEntryData("entry_entity");
            this.addErrorEntry();
            this.getView().updateView("entry_entity");
        }else if("$error_tag@node".equals(nodeId)){
            //错误堆栈
            this.getModel().deleteEntryData("entry_entity");
            this.addErrorTagEntry();
            this.getView().updateView("entry_entity");
        }else{
            //初始化下级节点列表
            this.initChildrenEntry(nodeId);
        }

    }

    private DynamicObject getParentMeta(String nodeId){
        int index = nodeId.lastIndexOf('.');
        DynamicObject root = findRootMeta(nodeId);
        if (index < 0){
            return root;
        }
        String fullName = nodeId.substring(0, index);
        return innerFindParent(root, fullName);
    }

    private void initChildrenEntry(String nodeId){
        // For src@isc_metadata_schema@123 the split gives var src and data type
        // isc_metadata_schema. Ids without a dot are a top-level variable; dotted ids are a
        // property path below it. VariableType.valueOf throws for a data type that is not a
        // constant name.
        String dataType = nodeId.split("@")[1];
        String var = nodeId.split("@")[0];

        if (!nodeId.contains(".")){
            this.initDCVariableEntry(nodeId, dataType, var);
        }else{
            this.initDCVariableChildrenEntry(nodeId, dataType, var);
        }
    }

    private void showMetaDetails(String nodeId){
        String fullNumber = nodeId.split("@")[0] + "." + nodeId.substring(nodeId.indexOf('.') + 1);
        String name = nodeId.substring(nodeId.lastIndexOf('.') + 1);
        DynamicObject parentMeta = this.getParentMeta(nodeId);
        DynamicObjectCollection properties = parentMeta.getDynamicObjectCollection("prop_entryentity");
        // Only the first property whose name equals the last segment is used; if none matches,
        // nothing is added to the grid.
        for (DynamicObject property : properties) {
            String propName = property.getString("prop_name");
            if (!propName.equals(name)){
                continue;
            }
            // Reference, struct and entry properties list the nested metadata's properties under
            // the full number; any other type adds one row for the property itself.
            if (EXPANDED_TYPES.contains(property.getString("data_type"))){
                this.setEntries(fullNumber, parentMeta,property.getString("data_schema"));
                break;
            }
            this.showSimpleValueDetails(name, fullNumber, property.getString("prop_label"), property.getString("data_type"), property.getString("data_schema"));
            break;
        }
    }

    private void setEntries(String fullNumber, DynamicObject parentMeta, String dataSchema){
        // The nested metadata is resolved from the parent by the property's data schema. A primary
        // key of 0 means it has not been synced, so the user is told which schema code to sync and
        // no rows are added.
        DynamicObject meta = JsonSampleUtil.findMetaByDataSchema(parentMeta, dataSchema);

        if (D.l(meta.getPkValue()) == 0){
            this.getView().showTipNotification(
                    String.format(
                            ResManager.loadKDString("请先同步编码为（%s）的集成对象","DataCopyVarSelectorFormPlugin_27",
                                    "isc-iscb-platform-formplugin")
                            , dataSchema)
            );
            return;
        }

        this.setEntries(fullNumber, meta);
    }

    private void initDCVariableChildrenEntry(String nodeId, String dataType, String var) {

        // A dotted id is resolved as a property path only for metadata-schema variables. Simple
        // values add one row named after the variable, and datasets show a tip and return before
        // the grid refresh.
        VariableType variableType = VariableType.valueOf(dataType);
        if (variableType == VariableType.isc_type_simple_value) {
            this.showSimpleValueDetails(var, var, var, dataType, var);
        }else if (variableType == VariableType.isc_metadata_schema){
            this.showMetaDetails(nodeId);
        }else if (variableType == VariableType.isc_dataset_schema){
            this.getView().showTipNotification(ResManager.loadKDString("暂不支持数据集的属性选择.","DataCopyVarSelectorFormPlugin_2",
                    "isc-iscb-platform-formplugin"));
            return;
        }
        this.getView().updateView("entry_entity");
    }

    private void initDCVariableEntry(String nodeId, String dataType, String var) {
        VariableType variableType = VariableType.valueOf(dataType);
        if (variableType == VariableType.isc_type_simple_value) {
            this.showSimpleValueDetails(var, var, var, dataType, var);
        } else if (variableType == VariableType.isc_metadata_schema) {
            // The primary key is the text after the last '@', for example 123 in
            // src@isc_metadata_schema@123. Its properties are listed with the variable key as
            // prefix, giving rows like src.name.
            Object id = nodeId.substring(nodeId.lastIndexOf('@') + 1);
            DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema");
            this.setEntries(var, meta);
        } else if (variableType == VariableType.isc_dataset_schema){
            this.getView().showTipNotification(ResManager.loadKDString("暂不支持数据集的属性选择.","DataCopyVarSelectorFormPlugin_2",
                    "isc-iscb-platform-formplugin"));
            return;
        }
        this.getView().updateView("entry_entity");
    }

    /**
     * Appends one grid row per property of meta without clearing existing rows, so callers clear
     * the grid first. full_number is the parent number, a dot and the property name when D.s gives
     * a non-null value (src and name give src.name); otherwise it is the bare property name.
     */
    private void setEntries(String parentNumber, DynamicObject meta){
        DynamicObjectCollection collection = meta.getDynamicObjectCollection("prop_entryentity");
        DynamicObjectCollection entry = getModel().getDataEntity(true).getDynamicObjectCollection("entry_entity");
        for (Object o : collection) {
            DynamicObject row = entry.addNew();
            DynamicObject m = (DynamicObject)o;
            String propName = m.getString("prop_name");
            String fullNumber = D.s(parentNumber) != null ? parentNumber + "." + propName : propName;
            row.set("number", propName);
            row.set("full_number", fullNumber);
            row.set("name", m.getString("prop_label"));
            row.set("data_type", m.getString("data_type"));
            row.set("data_schema", m.getString("data_schema"));
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        String nodeId = D.s(evt.getNodeId());

        // The first '@' segment is the variable key. Fixed ids such as isc_data_copy@node pass
        // this check, but expandChildNodes rejects them because their key is neither src nor tar.
        if (nodeId == null || nodeId.indexOf('@') < 0) {
            return;
        }

        String[] split = nodeId.split("@");
        this.expandChildNodes(nodeId, (TreeView)this.getView().getControl("key_tree"), split[0]);
    }

    private void expandChildNodes(String nodeId, TreeView treeView, String type) {
        // Only the source and target objects can be expanded; any other key shows a tip that names
        // it.
        if (!"tar".equals(type) && !"src".equals(type)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("不支持的类型展开：%s",
                    "DataCopyVarSelectorFormPlugin_28", "isc-iscb-platform-formplugin"), type));
            return;
        }
        this.appendMetaPropertyNodes(treeView, nodeId);
    }

    private void appendMetaPropertyNodes(TreeView treeView, String nodeId) {
        DynamicObject root = findRootMeta(nodeId);
        DynamicObject meta = innerFindParent(root,nodeId);
        // A primary key of 0 marks metadata that has not been synced, so a tip is shown instead of
        // children.
        if (D.l(meta.getPkValue()) != 0) {
            innerAppendMetaNodes(treeView, nodeId, meta);
            return;
        }
        this.getView().showTipNotification(ResManager.loadKDString("当前节点的元数据模型未同步。",
                "DataCopyVarSelectorFormPlugin_4", "isc-iscb-platform-formplugin"));
    }

    private void innerAppendMetaNodes(TreeView treeView, String parentId, DynamicObject meta) {
        DynamicObjectCollection properties = meta.getDynamicObjectCollection("prop_entryentity");
        List<TreeNode> children = new ArrayList<>(properties.size());
        for (DynamicObject p : properties) {
            String propName = p.getString("prop_name");
            String propLabel = p.getString("prop_label");
            String dataType = p.getString("data_type");

            TreeNode node = new TreeNode(parentId, parentId + "." + propName, propLabel);

            // Only expandable types get an empty child list, which marks the node as expandable so
            // its children are queried when it is opened.
            if (EXPANDED_TYPES.contains(dataType)) {
                node.setChildren(new ArrayList<TreeNode>());
            }
            children.add(node);
        }
        treeView.addNodes(children);
    }

    /**
     * Returns the metadata referenced by the first property with the given name, resolved through
     * its data schema. If no property has that name the given meta is returned unchanged, and
     * innerFindParent relies on this for the leading key@type@pk segment.
     */
    private DynamicObject getChildMeta(DynamicObject meta, String property){
        DynamicObjectCollection properties = meta.getDynamicObjectCollection("prop_entryentity");
        for (DynamicObject p : properties) {
            if (!property.equals(p.getString("prop_name"))) {
                continue;
            }
            meta =  JsonSampleUtil.findMetaByDataSchema(meta, p.getString("data_schema"));
            break;
        }
        return meta;
    }

    /**
     * Walks a dotted path one segment at a time, replacing meta with each segment's referenced
     * metadata, so a.b yields the metadata of b inside the metadata of a. Recursion depth equals
     * the number of segments.
     */
    private DynamicObject innerFindParent(DynamicObject meta, String fullName){
        int index = fullName.indexOf('.');
        if (index < 0){
            return this.getChildMeta(meta, fullName);
        }
        String property = fullName.substring(0, index);
        meta = this.getChildMeta(meta, property);
        return innerFindParent(meta, fullName.substring(index + 1));
    }

    private DynamicObject findRootMeta(String nodeId) {

        String rootId = null;
        int p1 = nodeId.lastIndexOf('@');
        int p2 = nodeId.indexOf('.');
        if (p2 > 0){
            rootId = nodeId.substring(p1 + 1, p2);
        }else{
            rootId = nodeId.substring(p1 + 1);
        }
        return BusinessDataServiceHelper.loadSingle(rootId, "isc_metadata_schema");
    }

    /**
     * added just because bos's pagecache just can store key-value pair as
     * string type
     */
    private void saveParamsToPageCache(Map<String, Object> params) {
        Map<String, String> cache = new HashMap<>(params.size());
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            // Only String, Number and null values are kept; other objects are skipped. Kept values
            // are converted with D.s before storing, and all of them later go back to the parent
            // with each selected row.
            if(value != null && !(value instanceof String) && !(value instanceof Number)) {
                continue;
            }
            cache.put(entry.getKey(), D.s(value));
        }
        this.getPageCache().put(cache);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Custom params are cached before the trigger check, so they are still returned with
        // selections even when the tree is never built.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        this.saveParamsToPageCache(params);
        // D.l turns the trigger param into a long, and 0 is treated as missing.
        long dataCopy = D.l(params.get("trigger"));
        if (dataCopy == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("启动方案ID不能为空","DataCopyVarSelectorFormPlugin_5",
                    "isc-iscb-platform-formplugin"));
            return;
        }
        // pushVarToCache must run before initTree, because initTree reads the src and tar ids that
        // it stores in the page cache.
        this.pushVarToCache(dataCopy);
        this.initTree();
    }

    private TreeNode prepareRoot() {
        TreeView treeView = (TreeView)this.getView().getControl("key_tree");
        // Clears any earlier tree, then adds a visible, expanded, focused ROOT node in
        // single-select mode, with an empty child list that initTree fills.
        treeView.deleteAllNodes();
        treeView.setMulti(false);
        TreeNode root = new TreeNode("", "ROOT", ResManager.loadKDString("全部","DataCopyVarSelectorFormPlugin_6",
                "isc-iscb-platform-formplugin"));
        root.setExpend(true);
        root.setChildren(new ArrayList<TreeNode>());
        treeView.addNode(root);
        treeView.setRootVisible(true);
        treeView.focusNode(root);
        treeView.expand("ROOT");
        return root;
    }

    private void initTree() {
        TreeNode root = this.prepareRoot();

        // Loaded once and used both for the src and tar nodes and for the root grid rows.
        Map<String, DynamicObject> dynamicObjects = this.queryDynamicObject();
        List<TreeNode> nodeList = this.initMetaSchema(dynamicObjects);

        // The five fixed nodes are added after the metadata nodes. The list is then attached to
        // the root object and also added to the tree control.
        this.initOtherNode(nodeList);
        root.addChildren(nodeList);

        TreeView treeView = (TreeView) this.getView().getControl("key_tree");
        treeView.addNodes(nodeList);

        this.initRootEntry(dynamicObjects);
    }

    private void initOtherNode(List<TreeNode> nodeList){
        // Fixed nodes under ROOT with ids ending in @node. treeNodeClick matches these exact ids,
        // so renaming one here requires the same change there. They get no child list, so they are
        // leaves.
        TreeNode node = new TreeNode("ROOT", "isc_data_copy@node",
                ResManager.loadKDString("集成方案","DataCopyVarSelectorFormPlugin_7",
                        "isc-iscb-platform-formplugin"));
        nodeList.add(node);
        node = new TreeNode("ROOT", "isc_data_copy_trigger@node",
                ResManager.loadKDString("启动方案","DataCopyVarSelectorFormPlugin_8",
                        "isc-iscb-platform-formplugin"));
        nodeList.add(node);
        node = new TreeNode("ROOT", "isc_data_copy_execution@node",
                ResManager.loadKDString("执行结果","DataCopyVarSelectorFormPlugin_9",
                        "isc-iscb-platform-formplugin"));
        nodeList.add(node);

        node = new TreeNode("ROOT", "$error@node",
                ResManager.loadKDString("错误内容摘要","DataCopyVarSelectorFormPlugin_10",
                        "isc-iscb-platform-formplugin"));
        nodeList.add(node);

        node = new TreeNode("ROOT", "$error_tag@node",
                ResManager.loadKDString("错误堆栈","DataCopyVarSelectorFormPlugin_11",
                        "isc-iscb-platform-formplugin"));
        nodeList.add(node);
    }

    private List<TreeNode> initMetaSchema(Map<String, DynamicObject> dynamicObjects){
        List<TreeNode> nodeList = new ArrayList<>(dynamicObjects.size());
        for (Map.Entry<String, DynamicObject> entry : dynamicObjects.entrySet()) {
            DynamicObject var = entry.getValue();

            // The node id is key@isc_metadata_schema@pk, for example src@isc_metadata_schema@123.
            // initChildrenEntry reads the type from the second part and findRootMeta reads the pk
            // after the last '@'. The empty child list allows lazy expansion, and the pk is also
            // stored as node data.
            TreeNode node = new TreeNode("ROOT", entry.getKey() + "@isc_metadata_schema@"+ var.getPkValue(),
                    this.castDesc(entry.getKey()));
            node.setChildren(new ArrayList<TreeNode>());
            node.setData(var.getPkValue());
            nodeList.add(node);
        }
        return nodeList;
    }

    private String castDesc(String key){
        // Maps src and tar to localized source and target labels; any other key is shown as is.
        if ("src".equals(key)){
            return ResManager.loadKDString("源对象","DataCopyVarSelectorFormPlugin_12",
                    "isc-iscb-platform-formplugin");
        }
        if ("tar".equals(key)){
            return ResManager.loadKDString("目标对象","DataCopyVarSelectorFormPlugin_13",
                    "isc-iscb-platform-formplugin");
        }

        return key;
    }

    /**
     * 获取启动方案，再获取集成方案，最后获取集成方案里的源对象和目标对象META
     */
    private void pushVarToCache(long dataCopy) {
        // The trigger's data_copy reference gives the scheme id. A pk of 0 stops here with a tip,
        // so no src or tar ids are cached.
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(dataCopy, "isc_data_copy_trigger");
        DynamicObject schema = (DynamicObject) trigger.get("data_copy");

        if (D.l(schema.getPkValue()) == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("集成方案ID为空。",
                    "DataCopyVarSelectorFormPlugin_14", "isc-iscb-platform-formplugin"));
            return;
        }
        // The scheme is reloaded with only its source and target schema fields. Their primary keys
        // are cached as text under src and tar, for queryDynamicObject and for return to the
        // parent.
        schema = BusinessDataServiceHelper.loadSingle("isc_data_copy", "source_schema,target_schema",
                new QFilter[] { new QFilter("id", "=", schema.getPkValue()) });

        DynamicObject srcObj = (DynamicObject) schema.get("source_schema");
        DynamicObject tarObj = (DynamicObject) schema.get("target_schema");

        this.getView().getPageCache().put("src", D.s(srcObj.getPkValue()));
        this.getView().getPageCache().put("tar", D.s(tarObj.getPkValue()));
    }

    private Map<String, DynamicObject> queryDynamicObject() {
        // Holds at most two entries, tar and src, each present only when loadSingle returns a
        // non-null object for the cached id. HashMap iteration order is unspecified, so the order
        // of the two in the tree and grid is not fixed.
        Map<String, DynamicObject> objects = new HashMap<>(2);
        long tarId = D.l(this.getView().getPageCache().get("tar"));
        DynamicObject tarObj= BusinessDataServiceHelper.loadSingle(tarId, "isc_metadata_schema",
                "full_name,number,remark,name");
        if (tarObj != null) {
            objects.put("tar", tarObj);
        }
        long srcId = D.l(this.getView().getPageCache().get("src"));
        DynamicObject srcObj = BusinessDataServiceHelper.loadSingle(srcId, "isc_metadata_schema",
                "full_name,number,remark,name");
        if (srcObj != null) {
            objects.put("src", srcObj);
        }
        return objects;
    }

    /**
     * 根节点列表：集成对象以及集成方案、启动方案、执行结果和错误信息变量
     */
    private void initRootEntry(Map<String, DynamicObject> dynamicObjects){
        // Clears the grid itself so it can be called both from initTree and from the ROOT click.
        // Rows follow a fixed order: metadata objects, scheme, trigger, execution result, error
        // summary, error stack.
        this.getModel().deleteEntryData("entry_entity");
        this.addMetaSchemaEntry(dynamicObjects);
        this.addDataCopyEntry();
        this.addDataCopyTriggerEntry();
        this.addExecutionEntry();
        this.addErrorEntry();
        this.addErrorTagEntry();
        this.getView().updateView("entry_entity");
    }

    private void addDataCopyEntry(){
        // Fixed rows use the same text for number and full number and an empty data schema; the
        // type codes long, string and ml_string are stored as given.
        this.showSimpleValueDetails("schema_id", "schema_id", ResManager.loadKDString("集成方案id",
                "DataCopyVarSelectorFormPlugin_15", "isc-iscb-platform-formplugin"),
                "long", "");

        this.showSimpleValueDetails("schema_number", "schema_number", ResManager.loadKDString("集成方案编码",
                "DataCopyVarSelectorFormPlugin_16", "isc-iscb-platform-formplugin"),
                "string", "");

        this.showSimpleValueDetails("schema_name", "schema_name", ResManager.loadKDString("集成方案名称",
                "DataCopyVarSelectorFormPlugin_17", "isc-iscb-platform-formplugin"),
                "ml_string", "");

    }

    private void addErrorEntry(){
        this.showSimpleValueDetails("$error", "$error", ResManager.loadKDString("错误内容摘要",
                "DataCopyVarSelectorFormPlugin_10", "isc-iscb-platform-formplugin"),
                "string", "");
    }

    private void addErrorTagEntry(){
        this.showSimpleValueDetails("$error_tag", "$error_tag", ResManager.loadKDString("错误堆栈",
                "DataCopyVarSelectorFormPlugin_11", "isc-iscb-platform-formplugin"),
                "string", "");
    }

    private void addDataCopyTriggerEntry(){
        this.showSimpleValueDetails("trigger_id", "trigger_id", ResManager.loadKDString("启动方案id",
                "DataCopyVarSelectorFormPlugin_18", "isc-iscb-platform-formplugin"),
                "long", "");

        this.showSimpleValueDetails("trigger_number", "trigger_number", ResManager.loadKDString("启动方案编码",
                "DataCopyVarSelectorFormPlugin_19", "isc-iscb-platform-formplugin"),
                "string", "");
        this.showSimpleValueDetails("trigger_name", "trigger_name", ResManager.loadKDString("启动方案名称",
                "DataCopyVarSelectorFormPlugin_20", "isc-iscb-platform-formplugin"),
                "ml_string", "");
    }

    private void addExecutionEntry(){
        this.showSimpleValueDetails("task_id", "task_id", ResManager.loadKDString("执行结果id",
                "DataCopyVarSelectorFormPlugin_21", "isc-iscb-platform-formplugin"),
                "long", "");

        this.showSimpleValueDetails("task_number", "task_number", ResManager.loadKDString("执行结果编码",
                "DataCopyVarSelectorFormPlugin_22", "isc-iscb-platform-formplugin"),
                "string", "");
        this.showSimpleValueDetails("task_name", "task_name", ResManager.loadKDString("执行结果名称",
                "DataCopyVarSelectorFormPlugin_23", "isc-iscb-platform-formplugin"),
                "ml_string", "");
        // The execution group has a fourth row, the status of the current single record.
        this.showSimpleValueDetails("data_execute_status", "data_execute_status", ResManager.loadKDString("当前单条数据执行状态",
                "DataCopyVarSelectorFormPlugin_24", "isc-iscb-platform-formplugin"),
                "string", "");
    }

    private void addMetaSchemaEntry(Map<String, DynamicObject> dynamicObjects){
        for (Map.Entry<String, DynamicObject> entry : dynamicObjects.entrySet()) {
            DynamicObject object = entry.getValue();
            String number = D.s(entry.getKey());
            String dataType = ResManager.loadKDString("集成对象",
                    "DataCopyVarSelectorFormPlugin_25", "isc-iscb-platform-formplugin");
            // Each metadata object becomes one row: its number is the key (src or tar), its name
            // is the object's name, its data type is the localized integration-object label rather
            // than a type code, and its data schema is the object's number.
            String dataSchema = D.s(object.get("number"));
            String name = D.s(object.get("name"));
            this.showSimpleValueDetails(number, number, name, dataType, dataSchema);
        }
    }

    private void showSimpleValueDetails(String number, String full_number, String name,
                                        String dataType, String dataSchema){
        // Appends one grid row to the model's entry collection without refreshing the view, so
        // callers call updateView afterwards.
        DynamicObjectCollection entry = getModel().getDataEntity(true).getDynamicObjectCollection("entry_entity");
        DynamicObject row = entry.addNew();
        row.set("number", number);
        row.set("full_number", full_number);
        row.set("name", name);
        row.set("data_type", dataType);
        row.set("data_schema", dataSchema);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // Only the btnok operation returns data; selecting nothing keeps the form open with a tip.
        if ("btnok".equals(evt.getOperateKey())) {
            EntryGrid entry = (EntryGrid)this.getControl("entry_entity");
            int[] rows = entry.getSelectRows();
            if (rows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行。",
                        "DataCopyVarSelectorFormPlugin_26", "isc-iscb-platform-formplugin"), 1000);
                return;
            }
            if (rows.length > 1) {
                // Several rows are returned as a list of maps and a single row as one map, so the
                // parent receives a different type depending on the count.
                List<Map<String, Object>> list = new ArrayList<>(rows.length);
                for (int r : rows) {
                    DynamicObject rowEntity = this.getModel().getEntryRowEntity("entry_entity", r);
                    Map<String, Object> map = DynamicObjectUtil.object2Map(rowEntity);
                    // cache_key is put first, then every page cache entry is copied over the row
                    // map. Cached values such as custom params, src and tar therefore replace row
                    // fields with the same key.
                    map.put("cache_key", this.getPageCache().get("cache_key"));
                    map.putAll(this.getPageCache().getAll());
                    list.add(map);
                }
                getView().returnDataToParent(list);
                getView().close();
                return;
            }
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("entry_entity", rows[0]);
            Map<String, Object> map = DynamicObjectUtil.object2Map(rowEntity);
            map.put("cache_key", this.getPageCache().get("cache_key"));
            map.putAll(this.getPageCache().getAll());
            getView().returnDataToParent(map);
            getView().close();
        }
    }
}
