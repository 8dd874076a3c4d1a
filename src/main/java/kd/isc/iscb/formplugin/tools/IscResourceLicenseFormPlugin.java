/*
 * Shows the licensing detail of integration resources: a tree of six resource types on the left
 * and a grid of resource rows on the right, with each row marked by whether its id is on the white
 * list and by that list's state. On new data, initTree builds the tree and focuses the data copy
 * node, and then showListData runs the SQL for the focused node. It merges in the white-list
 * states, resolves creator and modifier names, fills the entry collection and colours the state
 * cells. Export is checked before the operation (1 to 100 rows, not the root) and is run after it
 * only for rows that are not white-listed. It runs either at once or after a confirmation.
 */
package kd.isc.iscb.formplugin.tools;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.license.IscWhiteListState;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Triple;

/**
 * 资源授权明细
 *
 */
public class IscResourceLicenseFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, HyperLinkClickListener {

    /**
     * Key of the tree control; its focused node id picks the SQL in getSql, the white-list query
     * and the entity type used by doExport.
     */
    private static final String KEY_TREE = "treeviewap";

    /**
     * Id of the disabled root node; while it is focused, the grid unions all six types and export
     * is refused.
     */
    private static final String ROOT_ID = "ROOT";

    /**
     * Key of both the entry grid control and the model collection that showListData rewrites.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    private static Log logger = LogFactory.getLog(IscResourceLicenseFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Tree clicks reload the grid for the clicked type, and hyperlink clicks open the clicked
        // resource.
        TreeView treeView = this.getView().getControl(KEY_TREE);
        treeView.addTreeNodeClickListener(this);

        EntryGrid grid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
        grid.addHyperClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // initTree must run before showListData, because showListData reads the focused tree node
        // that initTree sets to isc_data_copy.
        super.afterCreateNewData(e);

        // 初始化左侧树
        this.initTree();

        // 初始化右侧数据
        this.showListData();

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate source = (AbstractOperate) evt.getSource();
        // The checks run before the export operation and cancel it on no selection, on more than
        // 100 rows, or on a focused root. The root is refused because doExport loads every id as
        // the entity type of the focused node.
        if ("export".equals(source.getOperateKey())) {
            EntryGrid grid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);

            // 得到选中的行索引
            int[] selectIndex = grid.getSelectRows();
            if (selectIndex.length == 0) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据", "IscResourceLicenseFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
            } else if (selectIndex.length > 100) {
                this.getView().showTipNotification(ResManager.loadKDString("单次最多导出100行", "IscResourceLicenseFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
                evt.setCancel(true);
            } else if (ROOT_ID.equals(this.getFocusNodeId())) {
                this.getView().showTipNotification(ResManager.loadKDString("请在左侧选中具体的资源类型后再选择资源导出", "IscResourceLicenseFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
                evt.setCancel(true);
            }


        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);

        String key = evt.getOperateKey();
        // The grid is reloaded from the database for the node that is currently focused.
        if ("refresh".equals(key)) {
            this.showListData();
        } else if ("isc_white_list".equals(key)) {
            // The white-list list is opened filtered to the same six types the tree offers.
            List<String> types = new ArrayList<>();
            types.add("isc_data_copy");
            types.add("isc_service_flow");
            types.add("isc_apic_script");
            types.add("isc_apic_for_external_api");
            types.add("isc_metadata_schema");
            types.add("isc_apic_webapi");

            QFilter qFilter = new QFilter("type", "in", types);

            FormOpener.openBillList(this, "isc_white_list", Collections.singletonList(qFilter), "");
        } else if ("export".equals(key)) {
            // With 5 rows selected and 2 of them white-listed, the triple is (5,2,3), and the user
            // is asked whether to export the 3. With B=0 the export runs at once. With C=0 every
            // selected row is white-listed, so only a tip is shown.
            Triple<Integer, Integer, Integer> exportSize = this.getExportSize();
            if (exportSize.getB() <= 0) {
                doExport();
            } else if (exportSize.getC() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("您选中的数据在白名单内，不能导出", "IscResourceLicenseFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
            } else {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("exportConfirm", this);
                this.getView().showConfirm(String.format(ResManager.loadKDString("您选择了%1$s条数据，其中%2$s条在白名单，不会导出，是否执行剩下%3$s条数据的导出操作？", "IscResourceLicenseFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0]), exportSize.getA(), exportSize.getB(), exportSize.getC()), MessageBoxOptions.YesNo, confirmCallBacks);
            }
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only the exportConfirm dialog answered Yes triggers doExport; any other answer exports
        // nothing.
        if ("exportConfirm".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            doExport();
        }
    }

    /**
     * 得到导出的数据大小
     *
     * @return 三个值分别是选中的数量，选中在白名单的数量，选中不在白名单的数量
     */
    private Triple<Integer, Integer, Integer> getExportSize() {
        // The selected row indexes are used directly as positions in the grid's entry data, and
        // each row's white_list flag, set by showListData, is counted.
        EntryGrid grid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);

        // 获取选中行
        int[] selectIndex = grid.getSelectRows();

        // 获取到所有数据
        DynamicObject[] objects = grid.getEntryData().getDataEntitys();

        // 选中的数据在白名单内
        int whiteList = 0;
        for (int i : selectIndex) {
            boolean isWhiteList = objects[i].getBoolean("white_list");
            if (isWhiteList) {
                whiteList++;
            }
        }
        // C is A minus B, so it is never negative, and the three values always add up
        // consistently.
        return new Triple<>(selectIndex.length, whiteList, selectIndex.length - whiteList);

    }

    /**
     * 执行导出操作
     */
    private void doExport() {
        // The selection is read again, white-listed rows are skipped, and the spk of each other
        // row is collected as a long. The ids are loaded as the focused node's entity type, so all
        // of them must belong to that type.
        EntryGrid grid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);

        // 获取选中行
        int[] selectIndex = grid.getSelectRows();

        // 获取到所有数据
        DynamicObject[] objects = grid.getEntryData().getDataEntitys();

        //收集id
        List<Object> ids = new ArrayList<>();
        // 选中的数据在白名单内
        int whiteList = 0;
        for (int i : selectIndex) {
            boolean isWhiteList = objects[i].getBoolean("white_list");
            if (isWhiteList) {
                whiteList++;
            } else {
                ids.add(D.l(objects[i].get("spk")));
            }
        }

        try {
            // When every selected row is white-listed, nothing is loaded or exported.
            if (!ids.isEmpty()) {
                DynamicObject[] dObjects = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(this.getFocusNodeId()));
                ExportAndImportFormUtil.export(this.getView(), dObjects);
            }
        } catch (Throwable e) {
            // Any failure from loading or exporting, errors included, reaches the caller as an
            // IscBizException.
            throw new IscBizException(e);
        }

    }

    /**
     * 构造左侧的树
     */
    private void initTree() {
        TreeView treeView = (TreeView) this.getView().getControl(KEY_TREE);
        // All nodes are deleted first so that rebuilding the tree does not duplicate them.
        treeView.deleteAllNodes();
        treeView.setMulti(false);

        // 构造根节点
        int totalNums = this.getTotalNums();
        // The root label embeds the total from getTotalNums through the %s placeholder.
        TreeNode root = new TreeNode("", ROOT_ID, String.format(ResManager.loadKDString("全部（共%s条）", "IscResourceLicenseFormPlugin_11", "isc-iscb-platform-formplugin", new Object[0]), totalNums));
        root.setExpend(true);

        // 构造子节点
        List<TreeNode> nodes = this.getChildrenNodes();
        root.setChildren(nodes);

        // 根节点不能选中
        root.setDisabled(true);
        // The root is disabled so that it cannot be selected. After it is added, the tree is
        // expanded and the data copy node is focused, so that getFocusNodeId returns isc_data_copy
        // on the first load.
        treeView.addNode(root);
        treeView.setRootVisible(true);

        // 展开树
        treeView.expand(ROOT_ID);

        // 默认点击第一个节点
        treeView.focusNode(new TreeNode(ROOT_ID, "isc_data_copy", this.getEntityName("isc_data_copy")));
    }

    /**
     * 获取资源明细总数
     *
     * @return 资源明细总数
     */
    private int getTotalNums() {
        // All six row counts are summed in one statement. Data schemas are limited to the SERVICE
        // and QUERY types, as in getMetadataSchemaSQL. Base-table rows are counted without the
        // zh_CN locale join that the grid queries use.
        String sql = "select\n" +
                "    (select count(1) from t_iscb_data_copy) +\n" +
                "    (select count(1) from t_isc_service_flow) +\n" +
                "    (select count(1) from t_iscb_apic_script) +\n" +
                "    (select count(1) from t_iscb_external_api) +\n" +
                "    (select count(1) from t_isc_dataschema where ftype='SERVICE' or ftype='QUERY') +\n" +
                "    (select count(1) from t_iscb_apic_webapi)\n" +
                "as \"sum\"";

        // The connection is released in finally whether the query succeeds or fails.
        Connection cn = TX.getConnection("ISCB", true);
        try {
            DataRow row = DbUtil.executeRow(cn, sql);
            // The alias is quoted to keep the column key "sum", which D.i converts to an int.
            return D.i(row.toMap().get("sum"));
        } catch (Exception e) {
            logger.error("查询资源明细总数时发生了异常，SQL是" + sql, e);
            // The SQL is logged with the cause before the exception is rethrown through D.e.
            throw D.e(e);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * 获取根下的子节点
     * @return 子节点
     */
    private List<TreeNode> getChildrenNodes() {
        // Each node id is an entity number. That number is used for display names, as the getSql
        // branch key and, in doExport, as the entity type to load. The same six numbers must stay
        // in step with getSql and getAllWhiteId.
        List<TreeNode> nodes = new ArrayList<>();
        nodes.add(new TreeNode(ROOT_ID, "isc_data_copy", this.getEntityName("isc_data_copy")));
        nodes.add(new TreeNode(ROOT_ID, "isc_service_flow", this.getEntityName("isc_service_flow")));
        nodes.add(new TreeNode(ROOT_ID, "isc_apic_script", this.getEntityName("isc_apic_script")));
        nodes.add(new TreeNode(ROOT_ID, "isc_apic_for_external_api", this.getEntityName("isc_apic_for_external_api")));
        nodes.add(new TreeNode(ROOT_ID, "isc_metadata_schema", this.getEntityName("isc_metadata_schema")));
        nodes.add(new TreeNode(ROOT_ID, "isc_apic_webapi", this.getEntityName("isc_apic_webapi")));
        return nodes;
    }

    private String getEntityName(String entity) {
        // The entity's display name is read in the current locale from the metadata cache.
        return EntityMetadataCache.getDataEntityType(entity).getDisplayName().getLocaleValue();
    }

    private String getFocusNodeId() {
        TreeView treeView = this.getView().getControl(KEY_TREE);
        // The focused node id is read from the tree state; it may be ROOT_ID.
        return treeView.getTreeState().getFocusNodeId();
    }


    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        EntryGrid grid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
        // The grid is reset to its first page so that the new list is not shown at a stale page
        // index.
        grid.setPageIndex(1);

        // A click that leaves the root focused does not reload the grid.
        if (!ROOT_ID.equals(this.getFocusNodeId())) {
            this.showListData();
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        // The row is taken at the clicked index. Its type holds the entity number from the SQL
        // literal and its spk the resource id, and both are passed to open that resource in a tab
        // if one is not already open.
        EntryGrid grid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
        DynamicObject[] objects = grid.getEntryData().getDataEntitys();
        DynamicObject obj = objects[e.getRowIndex()];
        FormOpener.showTabViewIfNotExist(this, obj.getString("type"), obj.get("spk"));
    }

    /**
     * 展示数据
     */
    private void showListData() {
        // The collection is cleared so that each load replaces the rows instead of appending to
        // them.
        DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        entries.clear();
        // The white-list map is loaded before the rows so that convertToList can tag each row with
        // it.
        Map<Long, String> whiteIdSet = this.getAllWhiteId();
        List<Map<String, Object>> resultData = new ArrayList<>(128);
        Set<Object> userPks = new HashSet<>();

        String sql = getSql();

        Connection cn = TX.__getConnection("ISCB", true);
        try {
            // No parameters are bound, since the SQL is built only from constant strings.
            List<DataRow> dataRows = DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
            this.convertToList(dataRows, whiteIdSet, resultData, userPks);
        } catch (Exception e) {
            logger.error("资源许可明细查询时发生了异常", e);
            throw D.e(e);
        } finally {
            DbUtil.close(cn);
        }


        // 获得用户名，用于显示创建人和修改人
        Map<String, String> userNameMap = getUserNameMap(userPks);

        for (Map<String, Object> row : resultData) {
            DynamicObject entry = entries.addNew();

            // Column names may come back from the driver in any case, for example FNUMBER, so each
            // value is looked up case-insensitively.
            entry.set("type", getValueFromMapIgnoreCase(row, "type"));
            entry.set("number", getValueFromMapIgnoreCase(row, "fnumber"));
            entry.set("name", getValueFromMapIgnoreCase(row, "fname"));
            entry.set("spk", getValueFromMapIgnoreCase(row, "fid"));
            // fwhite_list and fstate are not SQL columns; convertToList adds them.
            entry.set("white_list", getValueFromMapIgnoreCase(row, "fwhite_list"));
            entry.set("license_state", getValueFromMapIgnoreCase(row, "fstate"));

            // The map is keyed by id strings, so the row ids go through D.s; an id with no user
            // gives a null name.
            String creator = userNameMap.get(D.s(getValueFromMapIgnoreCase(row, "fcreatorid")));
            String modifier = userNameMap.get(D.s(getValueFromMapIgnoreCase(row, "fmodifierid")));
            entry.set("creator", creator);
            entry.set("createtime", getValueFromMapIgnoreCase(row, "fcreatetime"));
            entry.set("modifier", modifier);
            entry.set("modifytime", getValueFromMapIgnoreCase(row, "fmodifytime"));
        }

        // 设置总行数
        Label label = (Label) this.getControl("total_nums");
        // The label shows the number of loaded rows; 3 rows give "共3条".
        label.setText(String.format(ResManager.loadKDString("共%s条", "IscResourceLicenseFormPlugin_12", "isc-iscb-platform-formplugin", new Object[0]), entries.size()));

        // 设置字体颜色
        this.setFontColor(entries);

        // updateView pushes the rewritten collection and its styles to the client.
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * The value is tried under the exact key, then in lower case, then in upper case. A key whose
     * value is null counts as missing, and the result is null when all three miss.
     */
    private <T> T getValueFromMapIgnoreCase(Map<String, T> data, String key) {
        T v = data.get(key);
        if (v != null)
            return v;

        v = data.get(key.toLowerCase());
        if (v != null)
            return v;

        return data.get(key.toUpperCase());
    }

    /**
     * 设置字体颜色
     *
     * @param entries 所有行数据
     */
    private void setFontColor(DynamicObjectCollection entries) {
        List<CellStyle> styles = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = (DynamicObject) entries.get(i);
            CellStyle cellStyle = new CellStyle();
            // Style i targets grid row i, which works because the styles are built over the
            // collection in its own order.
            cellStyle.setRow(i);
            cellStyle.setFieldKey("license_state");

            Object license_status = entry.get("license_state");
            // NORMAL is shown green. Any other state, including the null state of rows that are
            // not on the white list, is shown red.
            if (IscWhiteListState.NORMAL.name().equals(license_status)) {
                cellStyle.setForeColor("rgb(5,183,127)");
            } else {
                cellStyle.setForeColor("rgb(255,0,0)");
            }

            styles.add(cellStyle);
        }

        EntryGrid grid = (EntryGrid)this.getView().getControl(ENTRY_ENTITY);
        grid.setCellStyle(styles);

    }

    /**
     * 构造userId和name的map
     */
    private Map<String, String> getUserNameMap(Set<Object> userPks) {
        // The ids collected from the rows are queried from bos_user, and id and name are mapped as
        // strings to match the D.s lookups in showListData.
        DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "id, name", new QFilter[]{new QFilter("id", "in", userPks.toArray())});
        Map<String, String> userNameMap = new HashMap<>(16);
        for (DynamicObject u : users) {
            userNameMap.put(u.getString("id"), u.getString("name"));
        }
        return userNameMap;
    }


    /**
     * Each row is converted to a map. Non-null creator and modifier ids go into userPks, a set, so
     * repeats are queried once. fid is looked up as a long: with a map of {100:NORMAL}, fid 100
     * gets fstate NORMAL and fwhite_list true, while fid 200 gets null and false.
     */
    private void convertToList(List<DataRow> dataRows, Map<Long, String> whiteIdSet
            , List<Map<String, Object>> resultData
            , Set<Object> userPks) {
        for (DataRow row : dataRows) {
            Map<String, Object> map = row.toMap();
            Object fcreatorid = map.get("fcreatorid");
            if (fcreatorid != null) {
                userPks.add(fcreatorid);
            }

            Object fmodifierid = map.get("fmodifierid");
            if (fmodifierid != null) {
                userPks.add(fmodifierid);
            }

            String state = whiteIdSet.get(D.l(map.get("fid")));
            map.put("fstate", state);
            map.put("fwhite_list", whiteIdSet.containsKey(D.l(map.get("fid"))));
            resultData.add(map);
        }
    }

    /**
     * 获取白名单中资源id及其状态
     *
     * @return 查询出来的是包括了授权和未授权
     */
    private Map<Long, String> getAllWhiteId() {
        // At the root, every white-list row is read; otherwise only rows whose ftype is one of the
        // six tree types are read. The map goes from spk as a long to state as a string, and if an
        // spk repeats, the last row read wins.
        Map<Long, String> whiteIdMap = new HashMap<>();

        String nodeId = this.getFocusNodeId();
        String sql;
        List<Object> values = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        if (ROOT_ID.equals(nodeId)) {
            sql = "select fspk, fstate from t_isc_white_list";
        } else {
            // The six placeholders line up one to one with the six values and six VARCHAR types,
            // so adding a type needs all three lists changed together.
            sql = "select fspk, fstate from t_isc_white_list where ftype in (?,?,?,?,?,?)";
            values.add("isc_data_copy");
            values.add("isc_service_flow");
            values.add("isc_apic_script");
            values.add("isc_apic_for_external_api");
            values.add("isc_metadata_schema");
            values.add("isc_apic_webapi");
            types.add(Types.VARCHAR);
            types.add(Types.VARCHAR);
            types.add(Types.VARCHAR);
            types.add(Types.VARCHAR);
            types.add(Types.VARCHAR);
            types.add(Types.VARCHAR);
        }


        Connection cn = TX.getConnection("ISCB", true);
        try {
            List<DataRow> whiteList = DbUtil.executeList(cn, sql, values, types);
            for (DataRow row : whiteList) {
                whiteIdMap.put(D.l(row.get("fspk")), D.s(row.get("fstate")));
            }
        } catch (Exception e) {
            throw D.e(e);
        } finally {
            DbUtil.close(cn);
        }

        return whiteIdMap;
    }

    /**
     * Field names are returned in the DataSet's row-meta order, and the LinkedHashSet keeps the
     * first occurrence of any repeated name.
     */
    public static Set<String> getDataSetField(DataSet dataSet) {
        Field[] fields = dataSet.getRowMeta().getFields();
        Set<String> fieldSet = new LinkedHashSet<>(fields.length);
        for (Field field : fields) {
            String fieldName = field.getName();
            fieldSet.add(fieldName);
        }

        return fieldSet;
    }

    /**
     * At the root, the six selects are joined with union all; each yields the same eight columns
     * in the same order, as union all requires. A single type node runs one select, and an unknown
     * node id throws. The trailing ORDER BY sorts the whole result by newest modification first.
     */
    private String getSql() {
        // 获取树的类型
        String nodeId = this.getFocusNodeId();
        StringBuilder sql = new StringBuilder();
        if (ROOT_ID.equals(nodeId)) {
            sql.append(this.getDataCopySQL());
            sql.append("\nunion all\n");
            sql.append(this.getServiceFlowSQL());
            sql.append("\nunion all\n");
            sql.append(this.getApicScriptSQL());
            sql.append("\nunion all\n");
            sql.append(this.getExternalApiSQL());
            sql.append("\nunion all\n");
            sql.append(this.getMetadataSchemaSQL());
            sql.append("\nunion all\n");
            sql.append(this.getWebapiSQL());
        } else if ("isc_data_copy".equals(nodeId)) {
            sql.append(this.getDataCopySQL());
        } else if ("isc_service_flow".equals(nodeId)) {
            sql.append(this.getServiceFlowSQL());
        } else if ("isc_apic_script".equals(nodeId)) {
            sql.append(this.getApicScriptSQL());
        } else if ("isc_apic_for_external_api".equals(nodeId)) {
            sql.append(this.getExternalApiSQL());
        } else if ("isc_metadata_schema".equals(nodeId)) {
            sql.append(this.getMetadataSchemaSQL());
        } else if ("isc_apic_webapi".equals(nodeId)) {
            sql.append(this.getWebapiSQL());
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("暂不支持资源类型：%s", "IscResourceLicenseFormPlugin_13", "isc-iscb-platform-formplugin", new Object[0]), nodeId));
        }

        sql.append("\nORDER BY fmodifytime DESC");
        return sql.toString();
    }

    /**
     * Each per-type query joins the base table to its _l table on fid, keeping only zh_CN names,
     * so a resource without a zh_CN name row does not appear.
     */
    private String getDataCopySQL() {
        return "select 'isc_data_copy' as type, a.fid, a.fnumber, b.fname, a.fcreatorid, a.fcreatetime, a.fmodifierid, a.fmodifytime\n" +
                "      from t_iscb_data_copy a,\n" +
                "           t_iscb_data_copy_l b\n" +
                "      where a.fid = b.fid\n" +
                "            and flocaleid = 'zh_CN'";
    }

    private String getServiceFlowSQL() {
        return "select 'isc_service_flow' as type, a.fid, a.fnumber, b.fname, a.fcreatorid, a.fcreatetime, a.fmodifierid, a.fmodifytime\n" +
                "         from t_isc_service_flow a,\n" +
                "              t_isc_service_flow_l b\n" +
                "         where a.fid = b.fid\n" +
                "           and flocaleid = 'zh_CN'";
    }

    private String getApicScriptSQL() {
        return "select 'isc_apic_script' as type, a.fid, a.fnumber, b.fname, a.fcreatorid, a.fcreatetime, a.fmodifierid, a.fmodifytime\n" +
                "         from t_iscb_apic_script a,\n" +
                "              t_iscb_apic_script_l b\n" +
                "         where a.fid = b.fid\n" +
                "           and flocaleid = 'zh_CN'";
    }

    private String getExternalApiSQL() {
        return "select 'isc_apic_for_external_api' as type, a.fid, a.fnumber, b.fname, a.fcreatorid, a.fcreatetime, a.fmodifierid, a.fmodifytime\n" +
                "         from t_iscb_external_api a,\n" +
                "              t_iscb_external_api_l b\n" +
                "         where a.fid = b.fid\n" +
                "           and flocaleid = 'zh_CN'";
    }

    /**
     * Only SERVICE and QUERY schemas are listed, which matches the filter in getTotalNums.
     */
    private String getMetadataSchemaSQL() {
        return "select 'isc_metadata_schema' as \"type\", a.fid, a.fnumber, b.fname, a.fcreatorid, a.fcreatetime, a.fmodifierid, a.fmodifytime\n" +
                "         from t_isc_dataschema a,\n" +
                "              t_isc_dataschema_l b\n" +
                "         where a.fid = b.fid\n" +
                "            and b.flocaleid = 'zh_CN'\n" +
                "            and (a.ftype='SERVICE' or a.ftype='QUERY')";
    }

    /**
     * type is quoted here as in the schema query, and the join keeps the same zh_CN filter as the
     * other selects.
     */
    private String getWebapiSQL() {
        return "select 'isc_apic_webapi' as \"type\", a.fid, a.fnumber, b.fname, a.fcreatorid, a.fcreatetime, a.fmodifierid, a.fmodifytime\n" +
                "         from t_iscb_apic_webapi a,\n" +
                "              t_iscb_apic_webapi_l b\n" +
                "         where a.fid = b.fid\n" +
                "            and b.flocaleid = 'zh_CN'\n";
    }
}
