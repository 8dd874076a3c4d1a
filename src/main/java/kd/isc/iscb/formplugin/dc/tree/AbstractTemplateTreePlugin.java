/*
 * Drives a list page whose left tree filters the bill list. The tree holds either data sources or
 * schema categories, depending on the page entity and the selected classification. When the page
 * data is created, or the classification changes, the tree is rebuilt from the database. For
 * category pages the built tree is cached as JSON under the classification value, and searches
 * walk that cached copy. Node clicks hand the node id, and the classification where one applies,
 * to the subclass's filterBillList overloads, then refresh the list. A QFilter stored with
 * setFilter is kept in the page cache and applied on the next data bind.
 */
package kd.isc.iscb.formplugin.dc.tree;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.QueryRealCountEvent;
import kd.bos.list.events.QueryRealCountListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.isc.iscb.util.dt.D;

public abstract class AbstractTemplateTreePlugin extends AbstractListPlugin implements TreeNodeClickListener,
    SearchEnterListener {

    /**
     * Control keys of the tree view, bill list, search box and filter container on the form; the
     * getControl calls depend on them matching the form layout.
     */
    public static final String KEY_TREEVIEW = "treeviewap";
    public static final String KEY_BILLLIST = "billlistap";
    public static final String KEY_SEARCHE = "searchap";
    public static final String KEY_FILTER_CONTAINER = "filtercontainerap";
    public static final String KEY_CLASSIFICATION = "classification";
    /**
     * App id used only to read the app parameter that picks the default classification.
     */
    public static final String APPID = "TV3/VDJ86RC";
    /**
     * The classification values compared against the "classification" field; any other value
     * builds the schema-category tree.
     */
    public static final String SRCSYSTEM = "srcsystem";
    public static final String TARSYSTEM = "tarsystem";
    public static final String CUSTOMSYSTEM = "customsystem";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        registerListener();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        refreshBillListCount();
    }

    /**
     * When the list asks for its real row count, the cached filter is removed, so a filter passed
     * to setFilter serves only until that query.
     */
    private void registerListener() {
        addItemClickListeners(new String[]{"classification"});
        TreeView treeView = this.getControl(KEY_TREEVIEW);
        treeView.addTreeNodeClickListener(this);
        Search search = this.getControl(KEY_SEARCHE);
        search.addEnterListener(this);
        BillList billList = this.getControl(KEY_BILLLIST);
        billList.addQueryRealCountListener(new QueryRealCountListener() {
            @Override
            public void queryRealCount(QueryRealCountEvent queryRealCountEvent) {
                getPageCache().remove("filter");
            }
        });
    }

    /**
     * Reads the JSON filter that setFilter cached and adds it to the list's filters through a
     * set-filter listener. If nothing is cached, D.s yields null and the list keeps only its own
     * filters.
     */
    private void refreshBillListCount() {
        String filter = D.s(getPageCache().get("filter"));
        if (filter == null) {
            return;
        }
        BillList billList = this.getControl(KEY_BILLLIST);
        QFilter qfilter = SerializationUtils.fromJsonString(filter, QFilter.class);
        billList.addSetFilterListener(event -> event.getQFilters().add(qfilter));
    }

    /**
     * Stores the filter as JSON in the page cache rather than on the control, so it survives until
     * the next beforeBindData reads it back.
     */
    public void setFilter(QFilter filter) {
        getPageCache().put("filter", SerializationUtils.toJsonString(filter));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The entity name of the created data model decides the tree kind. Names in the category
        // set get the classification tree, seeded with the system parameter's classification; all
        // others get the flat data-source tree.
        FormDataModel source = (FormDataModel)e.getSource();
        String name = source.getDataEntityType().getName();
        if (isCateGory(name)) {
            initTree(null, getSystemCateGoryName(), getEntityTypeName());
        }
        else {
            initTree(null);
        }
    }

    /**
     * Reads the "radiogroupfield" parameter of the app for the root org. A null value or any
     * exception falls back to "srcsystem", so tree building always gets a classification.
     */
    private String getSystemCateGoryName() {
        AppParam apm = new AppParam();
        apm.setAppId(APPID);
        apm.setOrgId(OrgUnitServiceHelper.getRootOrgId());
        try {
            String cateGoryName = D.s(SystemParamServiceHelper.loadAppParameterFromCache(apm, "radiogroupfield"));
            return cateGoryName == null ? SRCSYSTEM : cateGoryName;
        }
        catch (Exception e) {
            return SRCSYSTEM;
        }
    }

    @Override
    public void search(SearchEnterEvent event) {
        // Category pages search inside the cached tree. Other pages rebuild the data-source tree
        // with a name "like" filter.
        Search source = (Search)event.getSource();
        IDataModel model = source.getModel();
        String name = model.getDataEntityType().getName();
        String searchText = event.getText();

        if (isCateGory(name)) {
            initTreeBySearch(searchText);
        }
        else {
            initTree(searchText);
        }
    }

    /**
     * An empty search text rebuilds the whole tree for the current classification. Otherwise the
     * cached tree JSON for that classification is parsed and searched. The first match is shown,
     * given a node click (which filters the list) and focused, with a success tip; no match only
     * shows a tip.
     */
    private void initTreeBySearch(String searchText) {
        String category = D.s(getModel().getValue(KEY_CLASSIFICATION));
        // 没有搜索内容时重新加载整棵树
        if (StringUtils.isEmpty(searchText)) {
            initTree(searchText, category, getEntityTypeName());
            return;
        }
        // The cache entry exists only after initTree(searchText, category, entityName) has run for
        // this classification. Only the root's descendants are searched, never the root itself.
        TreeNode treeNode = JSON.parseObject(getPageCache().get(category), TreeNode.class);
        List<TreeNode> children = treeNode.getChildren();
        List<TreeNode> searchNodes = new ArrayList<TreeNode>(1);
        getSearchNode(searchNodes, searchText, children);
        if (searchNodes.size() < 1) {
            getView().showTipNotification(
                String.format(ResManager.loadKDString("列表中没有找到包含 (%s) 字段的数据", "AbstractTemplateTreePlugin_7",
                    "isc-iscb-platform-formplugin"), searchText));
            return;
        }
        TreeView tree = this.getControl(KEY_TREEVIEW);
        TreeNode searchNode = searchNodes.get(0);
        tree.showNode(searchNode.getId());
        tree.treeNodeClick(searchNode.getParentid(), searchNode.getId());
        tree.focusNode(searchNode);
        getView().showSuccessNotification(
            String.format(ResManager.loadKDString("列表中已找到包含 (%s) 字段的数据", "AbstractTemplateTreePlugin_8",
                "isc-iscb-platform-formplugin"), searchText));

    }

    /**
     * Depth-first, pre-order search that stops at the first node whose text contains the search
     * text, and does not descend into a node that matched. Example: children [A with child B
     * "abc", C "abc"] searching "abc": A fails, B is found, and the loop stops before C.
     */
    private void getSearchNode(List<TreeNode> searchNodes, String searchText, List<TreeNode> children) {
        if (children == null || children.size() <= 0) {
            return;
        }
        for (TreeNode t : children) {
            // Once any level has found a match, every caller's loop ends here on its next pass.
            if (searchNodes.size() > 0) {
                return;
            }
            List<TreeNode> child = t.getChildren();
            String text = t.getText();
            if (text.contains(searchText)) {
                searchNodes.add(t);
            }
            else {
                getSearchNode(searchNodes, searchText, child);
            }
        }

    }

    /**
     * Entity names of the pages that use the classification tree rather than the plain data-source
     * tree. Kept in a static set, so it is shared by every instance.
     */
    private static final Set<String> cateGoryName = new LinkedHashSet<String>(13);

    static {
        cateGoryName.add("isc_integration_schema");
        cateGoryName.add("isc_trigger_schema");
        cateGoryName.add("isc_service_flow_tree");
        cateGoryName.add("isc_converrule_api");
        cateGoryName.add("isc_external_api");
        cateGoryName.add("isc_schema_api");
        cateGoryName.add("isc_trigger_api");
        cateGoryName.add("isc_metaschema_api");
        cateGoryName.add("isc_external_api_f7");
        cateGoryName.add("isc_metaschema_api_f7");
        cateGoryName.add("isc_converrule_api_f7");
        cateGoryName.add("isc_schema_api_f7");
        cateGoryName.add("isc_trigger_api_f7");
    }

    private void cleanCateGoryName() {
        cateGoryName.clear();
    }

    private boolean isCateGory(String name) {
        if (cateGoryName.contains(name)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the flat tree: a root labelled as source system with one child per data source, each
     * child's id being the source's primary key. A non-empty search text narrows the sources by
     * name with a "like" filter. Unlike the classification variant, it neither caches the tree nor
     * clicks the root.
     */
    protected void initTree(String searchText) {

        TreeView tree = this.getControl(KEY_TREEVIEW);
        tree.deleteAllNodes();
        QFilter filter = null;
        if (StringUtils.isNotEmpty(searchText)) {
            filter = new QFilter("name", "like", "%" + searchText + "%");
        }
        DynamicObject[] dataSources = BusinessDataServiceHelper.load("isc_data_source", "id, number, name",
            new QFilter[]{filter}, null);

        TreeNode rootNode = new TreeNode("", "root",
            ResManager.loadKDString("源系统", "AbstractTemplateTreePlugin_3", "isc-iscb-platform-formplugin"));
        tree.addNode(rootNode);

        for (DynamicObject ds : dataSources) {
            TreeNode node = new TreeNode(rootNode.getId(), ds.getPkValue().toString(), ds.getString("name"));
            tree.addNode(node);
        }

        tree.expand(rootNode.getId());
        tree.focusNode(rootNode);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Only clicks on the tree view are handled. The clicked id is cached under "focusnodeid"
        // before the list is filtered.
        Control source = (Control)evt.getSource();
        String name = source.getModel().getDataEntityType().getName();
        if (StringUtils.equals(source.getKey(), KEY_TREEVIEW)) {

            Object nodeId = evt.getNodeId();
            this.getPageCache().put("focusnodeid", nodeId.toString());

            // 类别分类
            if (isCateGory(name)) {
                String category = D.s(getModel().getValue(KEY_CLASSIFICATION));
                refreshBillList(nodeId, category);
            }
            else {
                refreshBillList(nodeId);
            }

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // Changing the classification rebuilds the tree for the new value.
        String propName = e.getProperty().getName();
        if (KEY_CLASSIFICATION.equals(propName)) {
            String category = D.s(getModel().getValue(KEY_CLASSIFICATION));
            initTree(null, category, getEntityTypeName());
        }
    }

    /**
     * Data-source trees are built for "srcsystem" and "tarsystem", and the category tree for any
     * other value. The root is cached as JSON under the category value for later searches, then
     * expanded, focused and clicked so the list is filtered for it. Last, the classification field
     * is written back through getCategoryValue and redrawn.
     */
    protected void initTree(String searchText, String category, String entityName) {

        TreeView tree = this.getControl(KEY_TREEVIEW);
        tree.deleteAllNodes();

        TreeNode rootNode = null;
        if (SRCSYSTEM.equals(category)) {
            rootNode = initTreeForSrcAndTar(tree, searchText, getSourceName(category, entityName));
        }
        else if (TARSYSTEM.equals(category)) {
            rootNode = initTreeForSrcAndTar(tree, searchText, getSourceName(category, entityName));
        }
        else {
            rootNode = initTreeForCategory(tree, searchText);
        }

        getPageCache().put(category, SerializationUtils.toJsonString(rootNode));
        tree.expand(rootNode.getId());
        tree.focusNode(rootNode);
        // 选中默认的节点
        tree.treeNodeClick(rootNode.getParentid(), rootNode.getId());
        getModel().setValue(KEY_CLASSIFICATION, getCategoryValue(category));
        getView().updateView(KEY_CLASSIFICATION);
    }

    /**
     * On the external-api and metaschema-api pages, "tarsystem" is shown as "srcsystem". Example:
     * category "tarsystem" on isc_external_api gives "srcsystem", while on isc_schema_api it stays
     * "tarsystem".
     */
    private String getCategoryValue(String category) {
        String entityName = getEntityTypeName();
        if (isExternalOrMetaschema(entityName)) {
            return TARSYSTEM.equals(category) ? SRCSYSTEM : category;
        }
        return category;
    }

    private String getEntityTypeName() {
        MainEntityType dataEntityType = this.getView().getModel().getDataEntityType();
        return dataEntityType.getName();
    }

    /**
     * <pre>
     * 方法描述：
     *  TreeMenu根节点
     * </pre>
     *
     * @param category
     * @param entityName
     * @return
     */
    private String getSourceName(String category, String entityName) {

        // An empty entity name gets the custom-classification label before the category is looked
        // at.
        if (StringUtils.isEmpty(entityName)) {
            return getOtherClassification();
        }
        // On the external-api and metaschema-api pages, both source and target classifications
        // share the data-source label.
        if ((isSrc(category) || isTar(category)) && isExternalOrMetaschema(entityName)) {
            return ResManager.loadKDString("数据源", "AbstractTemplateTreePlugin_4",
                "isc-iscb-platform-formplugin");
        }
        else if (SRCSYSTEM.equals(category)) {
            return ResManager.loadKDString("源系统", "AbstractTemplateTreePlugin_3",
                "isc-iscb-platform-formplugin");
        }
        else if (TARSYSTEM.equals(category)) {
            return ResManager.loadKDString("目标系统", "AbstractTemplateTreePlugin_5",
                "isc-iscb-platform-formplugin");
        }
        else {
            return getOtherClassification();
        }
    }

    private boolean isSrc(String category) {
        boolean b = false;
        if (SRCSYSTEM.equals(category)) {
            b = true;
        }
        return b;
    }

    private boolean isTar(String category) {
        boolean b = false;
        if (TARSYSTEM.equals(category)) {
            b = true;
        }
        return b;
    }

    private boolean isExternalOrMetaschema(String entityName) {
        boolean b = false;
        if ("isc_external_api".equals(entityName) || "isc_metaschema_api".equals(entityName)) {
            b = true;
        }
        return b;
    }

    /**
     * Loads every schema category (filtered by name when there is search text) and puts those with
     * a blank or "0" parent directly under the root. Descendants come from recursiveAddChild. A
     * row whose parent is excluded by the name filter is not top-level, so it does not appear.
     */
    private TreeNode initTreeForCategory(TreeView tree, String searchText) {
        String sortName = getOtherClassification();
        QFilter filter = null;
        if (StringUtils.isNotEmpty(searchText)) {
            filter = new QFilter("name", "like", "%" + searchText + "%");
        }
        DynamicObject[] schemaSort = BusinessDataServiceHelper.load("isc_schema_category",
            "id, number, name, parent", new QFilter[]{filter}, null);

        TreeNode rootNode = new TreeNode("", "root", sortName);
        tree.addNode(rootNode);

        for (DynamicObject dy : schemaSort) {
            // The blank and "0" checks both treat a row as top-level.
            if (StringUtils.isBlank(dy.getString("parent")) || "0".equals(dy.getString("parent"))) {
                TreeNode treeNode = new TreeNode(rootNode.getId(), dy.getPkValue().toString(), dy.getString("name"));
                recursiveAddChild(treeNode, schemaSort, dy);
                rootNode.addChild(treeNode);
            }
        }
        return rootNode;
    }

    /**
     * Finds the rows whose "parent.id" equals this row's "id" by scanning the whole array, adds
     * them as children, and recurses into each one. Each call therefore costs one full pass over
     * the loaded rows.
     */
    private void recursiveAddChild(TreeNode treeNode, DynamicObject[] schemaSort, DynamicObject ss) {
        String id = ss.getString("id");
        List<DynamicObject> childrenArea = Arrays.stream(schemaSort)
            .filter(area -> id.equals(area.getString("parent.id")))
            .collect(Collectors.toList());
        if (!childrenArea.isEmpty()) {
            List<TreeNode> children = new ArrayList<TreeNode>(childrenArea.size());
            for (DynamicObject childClass : childrenArea) {
                TreeNode treeNodeTmp = new TreeNode(treeNode.getId(), childClass.getPkValue().toString(),
                    childClass.getString("name"));
                recursiveAddChild(treeNodeTmp, schemaSort, childClass);
                children.add(treeNodeTmp);
            }
            treeNode.addChildren(children);
        }
    }

    /**
     * Same data-source query as the flat tree. Here the children are attached to the root object,
     * so the tree serialized for the cache holds them, and the root's label is passed in.
     */
    private TreeNode initTreeForSrcAndTar(TreeView tree, String searchText, String sortName) {
        QFilter filter = null;
        if (StringUtils.isNotEmpty(searchText)) {
            filter = new QFilter("name", "like", "%" + searchText + "%");
        }
        DynamicObject[] schemaSort = BusinessDataServiceHelper.load("isc_data_source",
            "id, number, name", new QFilter[]{filter}, null);

        TreeNode rootNode = new TreeNode("", "root", sortName);
        tree.addNode(rootNode);

        for (DynamicObject ss : schemaSort) {
            TreeNode node = new TreeNode(rootNode.getId(), ss.getPkValue().toString(), ss.getString("name"));
            rootNode.addChild(node);
        }
        return rootNode;
    }

    /**
     * Lets the subclass set the list filter for the clicked node, then reloads the list and drops
     * any selection made under the previous filter.
     */
    private void refreshBillList(Object nodeId) {
        BillList billList = this.getControl(KEY_BILLLIST);
        filterBillList(billList, nodeId.toString());
        billList.refresh();
        billList.clearSelection();
    }

    /**
     * Same as the single-argument overload, but also passes the classification, so the subclass
     * can tell source, target and category nodes apart.
     */
    private void refreshBillList(Object nodeId, String category) {
        BillList billList = this.getControl(KEY_BILLLIST);
        filterBillList(billList, nodeId.toString(), category);
        billList.refresh();
        billList.clearSelection();
    }

    /**
     * Package-private abstract hooks, so implementations must sit in this package. The nodeId may
     * be "root" when the root node is clicked.
     */
    abstract void filterBillList(BillList billList, String nodeId);

    abstract void filterBillList(BillList billList, String nodeId, String category);

    /**
     * Label shared by the category tree root and by getSourceName's fallback cases.
     */
    private static String getOtherClassification() {
        return ResManager.loadKDString("自定义分类", "AbstractTemplateTreePlugin_6",
            "isc-iscb-platform-formplugin");
    }

}
