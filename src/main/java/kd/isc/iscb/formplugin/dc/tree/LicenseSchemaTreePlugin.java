/*
 * Builds a tree of accounts and their license categories from the tenant license info, and fills
 * an entry grid with the connection licenses under the selected node. initialize copies the show
 * parameters into the page cache. afterCreateNewData reads them back, caches the expiry date and
 * builds the tree, focusing and expanding the node for the passed account and category. Tree
 * clicks and search-box entries both work out an account id list and a category string from the
 * focused node, then call showLicenseList, which rebuilds the grid rows and colours the status
 * cells. afterBindData fills the type combo from connection type records.
 */
package kd.isc.iscb.formplugin.dc.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.license.n.AccountInfo;
import kd.isc.iscb.platform.core.license.n.ConnectionInfo;
import kd.isc.iscb.platform.core.license.n.GroupCategory;
import kd.isc.iscb.platform.core.license.n.GroupInfo;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class LicenseSchemaTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    private static final String LICENSE_STATUS = "license_status";
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Key for the category to focus. LICENSE_CATAGORY holds the comma-separated list of all
     * categories shown as child nodes.
     */
    private static final String FIXME_LICENSE_CATAGORY = "licenseCatagory";
    private static final String LICENSE_CATAGORY = "license_catagory";
    /**
     * Key for the comma-separated account ids, used both as a show parameter and as a page-cache
     * entry.
     */
    private static final String ACCOUNT_ID = "accountId";

    private static final String KEY_TREEVIEW = "treeviewap";
    private static final String KEY_SEARCH = "searchap";

    /**
     * Page-cache key for the tenant expiry date, written once by putIfAbsent and copied into every
     * grid row's failure_time.
     */
    private static final String EXPIRE_DATE = "expire_date";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = getControl(KEY_TREEVIEW);
        treeView.addTreeNodeClickListener(this);

        Search search = getControl(KEY_SEARCH);
        search.addEnterListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The page cache carries state between requests, so the parameters are copied there for
        // afterCreateNewData, search and treeNodeClick to read later.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String accountId = D.s(params.get(ACCOUNT_ID));
        String licenseCatagory = D.s(params.get(LICENSE_CATAGORY));

        // acId is the account to focus first; when it is empty the root node is focused and
        // nothing is expanded.
        String acId = D.s(params.get("acId"));
        String catagory = D.s(params.get(FIXME_LICENSE_CATAGORY));

        getPageCache().put(ACCOUNT_ID, accountId);
        getPageCache().put(LICENSE_CATAGORY, licenseCatagory);

        getPageCache().put("acId", acId);
        getPageCache().put(FIXME_LICENSE_CATAGORY, catagory);
    }

    /**
     * Works out the same account id and category as treeNodeClick, then keeps only the rows
     * matching searchText.
     */
    public void search(SearchEnterEvent event) {
        String searchText = event.getText();
        String accountId = getPageCache().get(ACCOUNT_ID);
        Map<String, Object> focusNode = ((TreeView) getView().getControl(KEY_TREEVIEW)).getTreeState().getFocusNode();
        // Category child ids look like "BIZ_WEBAPI,3", so the part before the first comma is the
        // category; for root or account nodes it is replaced below.
        String licenseCatagory = D.s(focusNode.get("id")).split(",")[0];
        String isParent = D.s(focusNode.get("isParent"));
        String parentid = D.s(focusNode.get("parentid"));
        if ("true".equals(isParent)) {
            licenseCatagory = getPageCache().get(LICENSE_CATAGORY);
        }

        String id;
        // An empty parent means the root is focused, so all cached accounts are listed; parent
        // "root" means an account node; any other parent is the account that owns a category node.
        if(StringUtil.isEmpty(parentid)) {
            id = accountId;
        } else if("root".equals(parentid)) {
            id = D.s(focusNode.get("id"));

        } else {
            id = parentid;
        }

        showLicenseList(id, licenseCatagory, searchText);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Map<String, Object> focusNode = ((TreeView) getView().getControl(KEY_TREEVIEW)).getTreeState().getFocusNode();
        String licenseCatagory = D.s(focusNode.get("id")).split(",")[0];
        String isParent = D.s(focusNode.get("isParent"));
        String parentid = D.s(focusNode.get("parentid"));

        Control source = (Control) evt.getSource();
        String nodeId = D.s(evt.getNodeId());

        String accountId = getPageCache().get(ACCOUNT_ID);

        getPageCache().put("focusNodeId", nodeId);

        // Only clicks coming from the tree control refresh the grid.
        if (StringUtils.equals(source.getKey(), KEY_TREEVIEW)) {
            // Root and account nodes show all cached categories, with root mapped to the full
            // account list; a category node shows only its own category for its parent account.
            if ("true".equals(isParent)) {
                String catagory = getPageCache().get(LICENSE_CATAGORY);
                showLicenseList("root".equals(nodeId) ? accountId : nodeId, catagory, null);
            } else {
                showLicenseList(parentid, licenseCatagory, null);
            }
        }
    }

    private void putIfAbsent() {
        // The expiry date is loaded only once per page; later calls keep the cached value.
        if (getPageCache().get(EXPIRE_DATE) == null) {
            getPageCache().put(EXPIRE_DATE, IscLicenseUtil.getTenantLicenseInfo().getExpiredDate());
        }
    }

    /**
     * Maps a category code to its localized label; BIZ_OTHER and any unknown code both get the
     * "other" label.
     */
    private String getCatagoryName(String catagory) {
        switch (catagory) {
            case "MQ_SERVER":
                catagory = ResManager.loadKDString("消息服务", "LicenseSchemaTreePlugin_0", "isc-iscb-platform-formplugin");
                break;
            case "BIZ_WEBAPI":
                catagory = ResManager.loadKDString("WebAPI连接", "LicenseSchemaTreePlugin_1", "isc-iscb-platform-formplugin");
                break;
            case "BIZ_DEDICATED":
                catagory = ResManager.loadKDString("专用连接", "LicenseSchemaTreePlugin_2", "isc-iscb-platform-formplugin");
                break;
            case "BIZ_OTHER":
            default:
                catagory = ResManager.loadKDString("其他", "LicenseSchemaTreePlugin_3", "isc-iscb-platform-formplugin");
        }
        return catagory;
    }

    /**
     * Returns an empty string for TOTAL. Any other value must be a GroupCategory constant name,
     * otherwise valueOf throws IllegalArgumentException; a valid input comes back unchanged.
     */
    private String getString(String category) {
        if ("TOTAL".equals(category)) {
            return "";
        }
        return GroupCategory.valueOf(category).name();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        putIfAbsent();
        String accountId = getPageCache().get(ACCOUNT_ID);
        // Without accounts no tree is built and the grid stays empty.
        if (StringUtil.isEmpty(accountId)) return;
        String licenseCatagory = getPageCache().get(LICENSE_CATAGORY);
        String licenseCatagory2 = getPageCache().get(FIXME_LICENSE_CATAGORY);

        final String acId = getPageCache().get("acId");

        // 聚焦的类别：未传入时取全部类别，TOTAL 对应空串，其余按 GroupCategory 名称校验
        if (StringUtil.isEmpty(licenseCatagory2)){
            licenseCatagory2 = licenseCatagory;
        } else {
            licenseCatagory2 = getString(licenseCatagory2);
        }
        initTree(accountId, licenseCatagory, licenseCatagory2, acId);
    }
    private void initTree(String accountId, String licenseCatagory, String focusCatagory, String acId) {

        TreeView tree = getControl(KEY_TREEVIEW);

        TenantInfo tenantLicenseInfo = IscLicenseUtil.getTenantLicenseInfo();
        Map<String, AccountInfo> licenseInfoMap = tenantLicenseInfo.getAccounts();

        // 根节点
        TreeNode rootNode = new TreeNode("", "root", ResManager.loadKDString("数据中心", "LicenseSchemaTreePlugin_4", "isc-iscb-platform-formplugin"));
        tree.addNode(rootNode);
        TreeNode currentNode = rootNode;

        TreeNode tmp = null;
        // Only license accounts whose id appears in this list get a node under the root.
        String[] accountIds = accountId.split(",");

        // Records account ids already handled, so an account that occurs twice among the map
        // values is processed once.
        ArrayList<String> treeNodeFilterList = new ArrayList<>(accountIds.length);

        for (AccountInfo licenseInfo : licenseInfoMap.values()) {
            String tmpId = licenseInfo.getAccountId();
            if (treeNodeFilterList.contains(tmpId)) {
                continue;
            }
            treeNodeFilterList.add(tmpId);
            // 账套节点
            for (String id : accountIds) {
                TreeNode node = null;
                if (id.equals(tmpId)) {
                    node = new TreeNode(rootNode.getId(), tmpId, licenseInfo.getAccountName());


                    // 类别子节点
                    String[] catagorys = licenseCatagory.split(",");
                    for (String catagory : catagorys) {
                        // The counter suffix keeps ids unique across accounts, e.g. "MQ_SERVER,1"
                        // under the first account and "MQ_SERVER,2" under the next, while the
                        // prefix still gives the category.
                        TreeNode childNode = new TreeNode(node.getId(), D.s(catagory + ',' + newId()), getCatagoryName(catagory));
                        node.addChild(childNode);

                        // Remembers the category node that matches both the passed account and the
                        // focus category; after the loop it takes precedence over the
                        // account-level focus.
                        if (id.equals(acId) && focusCatagory.equals(catagory)) {
                            tmp = childNode;
                        }
                    }
                }
                rootNode.addChild(node);

                // When acId is set, the account node whose id equals acId becomes the focus
                // candidate; otherwise currentNode is kept.
                currentNode = getCurrentNode(id, currentNode, StringUtil.isEmpty(acId) ? tmpId : acId, node);
            }

        }
        if (tmp != null) {
            currentNode = tmp;
        }
        // Without acId the root is focused, whatever was picked above.
        if (StringUtil.isEmpty(acId)) {
            currentNode = rootNode;
        }
        tree.focusNode(currentNode);


        //树的展开
        expandTree(tree, rootNode, acId);

        // 显示表格内容
        if(StringUtil.isEmpty(acId)) {
            acId = accountId;
        }
        showLicenseList(acId, focusCatagory, null);
    }

    /**
     * Expands recursively from the given node down the acId branch. A child is followed when it is
     * the acId account or a direct child of it, so the root, that account and its category nodes
     * are expanded.
     */
    private void expandTree(TreeView tree, TreeNode currentNode, String acId) {

        if(StringUtil.isEmpty(acId)) return;
        tree.expand(currentNode.getId());

        List<TreeNode> children = currentNode.getChildren();
        if(children == null) return;
        for (TreeNode child : children) {
            if (child.getId().equals(acId) || child.getParentid().equals(acId)) {
                expandTree(tree, child, acId);
            }
        }
    }

    /**
     * Shared by all instances of the plugin; newId is synchronized, so concurrent tree builds get
     * distinct values.
     */
    private static int counter = 0;

    private static synchronized long newId() {
        return ++counter;
    }

    /**
     * Returns node only when it exists and targetId equals accountId; otherwise it keeps the
     * previous currentNode.
     */
    private TreeNode getCurrentNode(String accountId, TreeNode currentNode, String targetId, TreeNode node) {
        if (node == null) return currentNode;
        if (targetId.equals(accountId)) {
            currentNode = node;
        }
        return currentNode;
    }

    /**
     * For each comma-separated account id, collects the connections of every group whose category
     * name occurs in licenseCatagory. The match is a substring test, so "MQ_SERVER,BIZ_WEBAPI"
     * selects both groups.
     */
    private void showLicenseList(String accountId, String licenseCatagory, String searchTxt) {

        DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        // Clearing first stops rows from an earlier selection from piling up under the new one.
        entries.clear();

        TenantInfo tenantLicenseInfo = IscLicenseUtil.getTenantLicenseInfo();

        String[] accountIds = accountId.split(",");

        for (String nodeId : accountIds) {
            Map<GroupCategory, GroupInfo> groups = tenantLicenseInfo.getAccount(nodeId).getGroups();

            ArrayList<ConnectionInfo> list = new ArrayList<>();
            for (Map.Entry<GroupCategory, GroupInfo> groupInfoEntry : groups.entrySet()) {
                GroupCategory key = groupInfoEntry.getKey();
                if (licenseCatagory.contains(key.name())) {
                    GroupInfo groupInfo = groupInfoEntry.getValue();
                    list.addAll(groupInfo.getConnections().values());
                }
            }
            // Called once per account, so the rows of all accounts are appended to the same
            // collection.
            initEntry(searchTxt, entries, list);
        }

        setFontColor(entries);
        getView().updateView(ENTRY_ENTITY);
    }

    private void initEntry(String searchText, DynamicObjectCollection entries, Collection<ConnectionInfo> values) {
        // Without search text every connection is kept; otherwise only those whose name or number
        // contains the text, matched case-sensitively.
        Collection<ConnectionInfo> newValues = new ArrayList<>(values);
        if (!StringUtil.isEmpty(searchText)) {
            newValues = values.stream().filter((cn) -> matches(cn, searchText)).collect(Collectors.toList());
        }

        for (ConnectionInfo info : newValues) {
            DynamicObject row = entries.addNew();
            setEntryValues(info, row);
        }
    }

    private boolean matches(ConnectionInfo cnInfo, String text) {
        return cnInfo.getName().contains(text) || cnInfo.getNumber().contains(text);
    }


    private void setEntryValues(ConnectionInfo connectionLicenseInfo, DynamicObject row) {
        int licenseSN = connectionLicenseInfo.getLicenseSN();
        String state = connectionLicenseInfo.getStateString();
        Date createTime = connectionLicenseInfo.getCreateTime();//createtime
        row.set("type", connectionLicenseInfo.getType());//连接分组
        row.set("name", connectionLicenseInfo.getName());//连接名称
        row.set("number", connectionLicenseInfo.getNumber());//连接编码
        row.set("create_time", D.t(createTime));
        row.set(LICENSE_STATUS, state);
        // A serial of 0 leaves license_sn unset on the row.
        if(licenseSN != 0) {
            row.set("license_sn", licenseSN);//授权序号
        }
        // Every row shows the same tenant-wide expiry date from the page cache.
        row.set("failure_time", getPageCache().get(EXPIRE_DATE));
    }

    /**
     * Builds one style per row for the status cell: "expired" gets dark red, "no" gets red, and
     * any other value keeps a style with no colour.
     */
    private void setFontColor(DynamicObjectCollection entries) {
        List<CellStyle> styles = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = (DynamicObject) entries.get(i);
            CellStyle cellStyle = new CellStyle();
            cellStyle.setRow(i);
            cellStyle.setFieldKey(LICENSE_STATUS);
            Object license_status = entry.get(LICENSE_STATUS);
            if (license_status.equals("expired")) {
                cellStyle.setForeColor("rgb(128,0,0)");//深红色
            } else if (license_status.equals("no")) {
                cellStyle.setForeColor("rgb(255,0,0)");
            } else if (license_status.equals("yes")) {
            }
            styles.add(cellStyle);
        }
        // Styles are applied after the rows are rebuilt, so the row indexes set above match the
        // grid.
        EntryGrid grid = (EntryGrid) getView().getControl(ENTRY_ENTITY);
        grid.setCellStyle(styles);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Fills the type combo with the loaded isc_connection_type records, using number as the
        // value and name as the caption, so the type set on each row shows by name.
        ComboEdit comboEdit = getControl("type");
        DynamicObject[] connectionTypeArray = BusinessDataServiceHelper.load("isc_connection_type",
                "number, name", null);
        List<ComboItem> comboItemdata = new ArrayList<>(connectionTypeArray.length);
        for (DynamicObject connectionType : connectionTypeArray) {
            comboItemdata.add(new ComboItem(new LocaleString(connectionType.getString("name")),
                    connectionType.getString("number")));
        }
        comboEdit.setComboItems(comboItemdata);
    }

}
