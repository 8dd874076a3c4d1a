/*
 * Shows the business trace records behind a task as a tree on a form page, with a detail pane for
 * the clicked node. When the page is created, its custom params give either a row id or a task
 * definition id. The trace ids found for that value drive one query, and its rows become tree
 * nodes that are also stored in a per-page Forest. Later filter searches rebuild the tree from
 * that Forest rather than the database, so it must be loaded first. Clicking a node fills the HTML
 * pane and caches the task id, tag and form for the view-details operation, and closing the page
 * drops the Forest.
 */
package kd.isc.iscb.formplugin.trace;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.sf.Util;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.misc.Xml;
import kd.isc.iscb.util.trace.TraceState;

/**
 * 业务追溯树
 */
public class IscBizTraceTreePlugin extends AbstractFormPlugin implements
        FilterContainerInitListener, AfterSearchClickListener, TreeNodeClickListener {

    private static final String TREEVIEW = "topic_tree";

    /**
     * Shared by every page instance of this plugin in the JVM and keyed by page id. An entry is
     * created while the tree loads and removed in beforeClosed, so a search made before loading or
     * after closing finds nothing.
     */
    private static Map<String, Forest> forestMap = new ConcurrentHashMap<>();

    @Override
    public void initialize() {
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        if (null != filterContainer) {
            filterContainer.setBillFormId("isc_biz_trace");
            filterContainer.addFilterContainerInitListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        TreeView treeView = this.getControl(TREEVIEW);
        treeView.addTreeNodeClickListener(this);
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        if (null != filterContainer) {
            filterContainer.addAfterSearchClickListener(this);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
        // 创建过滤字段
        CommonFilterColumn commonFilterColumn = new CommonFilterColumn("state");
        // 添加到FilterAp中
        filterContainerInitEvent.addFilterColumn(commonFilterColumn);
        // 去除默认的开始时间字段
        FilterColumn start_time = filterContainerInitEvent.getFilterColumn("start_time");
        filterContainerInitEvent.getCommonFilterColumns().remove(start_time);
        // 清除平台带的过滤范围过滤器值
        List<FilterColumn> schemeFilterColumns = filterContainerInitEvent.getSchemeFilterColumns();
        List<FilterColumn> schemeFilter = new ArrayList<>(schemeFilterColumns.size());
        schemeFilter.addAll(schemeFilterColumns);
        schemeFilterColumns.removeAll(schemeFilter);//清除
    }

    @Override
    public void click(SearchClickEvent searchClickEvent) {
        List<String> selectFields = searchClickEvent.getFilterParameter().getSelectFields();
        QFilter filter = null;
        // Each selected field contributes its parsed QFilter once: repeats are skipped and the
        // rest are chained with and, so fields [state, state] yield one condition. With no fields
        // the filter stays null and is passed on as is.
        Set<String> fields = new HashSet<>(selectFields.size());
        for (String selectField : selectFields) {
            if (fields.contains(selectField)) {
                continue;
            }
            fields.add(selectField);
            QFilter parsedQFilter = searchClickEvent.getQFilter(selectField);
            if (filter != null) {
                filter.and(parsedQFilter);
            } else {
                filter = parsedQFilter;
            }
        }
        refreshView(filter);
    }

    /**
     * Rebuilds the tree from this page's cached Forest instead of querying again. When no Forest
     * is cached, a single root node with id 0 asks the user to reopen the page.
     */
    private void refreshView(QFilter filter) {
        Forest forest = forestMap.get(this.getView().getPageId());
        List<TreeNode> nodes;
        if (forest == null) {
            nodes = new ArrayList<>();
            nodes.add(new TreeNode("", "0", ResManager.loadKDString("追溯信息未找到,请重新打开该界面。", "IscBizTraceTreePlugin_0", "isc-iscb-platform-formplugin", new Object[0])));
        } else {
            nodes = forest.searchFilterItems(filter);
        }
        nodes = sort(nodes);
        appendTreeNodes(nodes);
    }

    /**
     * Runs the prepared query and turns each row into a tree node titled with the type label and
     * task number, trimmed to 70. It also registers each node in this page's Forest, creating the
     * Forest on first use. The connection is closed in finally whatever happens.
     */
    private List<TreeNode> getTreeNodes(List<Object> traceIds, StringBuilder sql, List<Integer> types) {
        Connection cn = TX.getConnection("ISCB", true);
        try {
            List<DataRow> rows = DbUtil.executeList(cn, sql.toString(), traceIds, types);
            List<TreeNode> nodes = new ArrayList<>(rows.size());
            List<TreeNode> tagNodes = new ArrayList<>(rows.size());
            String pageId = this.getView().getPageId();
            Forest forest = forestMap.get(pageId);
            if (forest == null) {
                forest = new Forest();
                forestMap.put(pageId, forest);
            }
            for (DataRow row : rows) {
                String id = String.valueOf(row.get("fid"));
                long prior = D.l(row.get("fprior_id"));
                // A zero prior id marks a root record, so its parent becomes the empty string that
                // sort treats as already placed.
                String parent = prior == 0 ? "" : String.valueOf(prior);
                String ftask_type = D.s(row.get("ftask_type"));
                String ftask_number = D.s(row.get("ftask_number"));
                String title = TraceType.getLabel(ftask_type) + "：" + ftask_number;
                TreeNode node = new TreeNode(parent, id, StringUtil.trim(title, 70));
                String fstate = D.s(row.get("fstate"));
                String icon = "";
                // Records in state F get a warning icon, and the same icon string, empty
                // otherwise, is stored in the Forest.
                if ("F".equals(fstate)) {
                    icon = "kdfont kdfont-jinggao-mian";
                    node.setIcon(icon);
                }
                String tag = D.s(row.get("fprior_tag"));
                node.setData(tag);
                //添加tag节点
                if (tag != null) {
                    String cid = parent + "." + tag;
                    TreeNode treeNode = new TreeNode(parent, cid, Hash.mur32(new Object[]{tag}));
                    node.setParentid(cid);
                    tagNodes.add(treeNode);
                    nodes.add(treeNode);
                }
                // Registered after the reparenting, so the Forest records the tag node id as this
                // node's parent.
                addNode(forest, node, fstate, icon, title);
                nodes.add(node);
            }
            addTagNode(forest, tagNodes);
            return nodes;
        } finally {
            DbUtil.close(cn);
        }
    }

    private void addNode(Forest forest, TreeNode node, String state, String icon, String title) {
        forest.add(node.getId(), node.getParentid(), state, icon, title);
    }

    /**
     * Each tag node is looked up in the Forest by its parent id, takes that record's icon, and is
     * attached as a child Forest.Node copying its state, icon and title. Record nodes must all
     * exist first, which is why getTreeNodes calls this after its loop; adjustNodes then runs once
     * for the whole batch.
     */
    private void addTagNode(Forest forest, List<TreeNode> tagNodes) {
        for (TreeNode treeNode : tagNodes) {
            Forest.Node node1 = forest.search(treeNode.getParentid());
            treeNode.setIcon(node1.getIcon());
            Forest.Node tagNode = new Forest.Node(treeNode.getId(), treeNode.getParentid(), node1.getState(), node1.getIcon(), node1.getTitle());
            tagNode.setParent(node1);
            node1.getNodeList().add(tagNode);
        }
        forest.adjustNodes();
    }

    /**
     * Returns an empty list when no trace ids are found. Otherwise one query loads at most 500
     * rows across all those traces.
     */
    private List<TreeNode> loadItems(Map<String, Object> params) {
        List<Object> traceIds = findTraceIds(params);
        if (traceIds.isEmpty()) {
            return Collections.<TreeNode>emptyList();
        }
        StringBuilder sql = new StringBuilder("SELECT TOP 500 fid,fstate,ftask_type,ftask_number,ftask_def_id,fprior_tag,fprior_id FROM t_iscb_biz_trace_tree WHERE ftrace_id in(");
        List<Integer> types = new ArrayList<>(traceIds.size());
        // One BIGINT placeholder per trace id, then the trailing comma becomes the closing
        // parenthesis: three ids give in(?,?,?). Ordering by start time then fid keeps the rows
        // stable before sort.
        for (int i = 0; i < traceIds.size(); i++) {
            sql.append("?,");
            types.add(Types.BIGINT);
        }
        sql.setCharAt(sql.length() - 1, ')');
        sql.append(" ORDER BY fstart_time, fid");

        return getTreeNodes(traceIds, sql, types);
    }

    /**
     * With a row id in params, the traces are those of every row sharing that row's task
     * definition; otherwise the ftask_def_id param is matched directly. A zero id returns an empty
     * list without opening a connection.
     */
    private List<Object> findTraceIds(Map<String, Object> params) {
        String sql = "SELECT distinct ftrace_id FROM t_iscb_biz_trace_tree WHERE ";
        Object fid = params.get("fid");
        long id;
        if (fid != null) {
            sql += " ftask_def_id IN(SELECT ftask_def_id FROM t_iscb_biz_trace_tree WHERE fid=?)";
            id = D.l(fid);
        } else {
            sql += " ftask_def_id=?";
            id = D.l(params.get("ftask_def_id"));
        }

        if (id == 0) {
            return Collections.emptyList();
        }
        Connection cn = TX.getConnection("ISCB", true);
        try {
            List<DataRow> list = DbUtil.executeList(cn, sql, Collections.singletonList(id), Collections.singletonList(Types.BIGINT));
            List<Object> traceIds = new ArrayList<>(list.size());
            for (DataRow row : list) {
                traceIds.add(D.l(row.get("ftrace_id")));
            }
            return traceIds;
        } finally {
            DbUtil.close(cn);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        initTree(params);
        // View details stays disabled until a node click finds an entity for the record.
        this.getView().setEnable(Boolean.FALSE, "btn_view_details");
    }

    private void initTree(Map<String, Object> params) {
        List<TreeNode> nodes = loadItems(params);
        nodes = sort(nodes);
        appendTreeNodes(nodes);
    }

    /**
     * Orders nodes so each comes after its parent, starting from roots whose parent is the empty
     * string. Each pass moves every node whose parent is already placed, and the input list ends
     * up empty.
     */
    private List<TreeNode> sort(List<TreeNode> nodes) {
        List<TreeNode> sorted = new ArrayList<>(nodes.size());

        HashSet<String> visited = new HashSet<>(nodes.size());
        visited.add("");
        while (nodes.size() > 0) {
            Iterator<TreeNode> it = nodes.iterator();
            boolean changed = false;
            while (it.hasNext()) {
                TreeNode node = it.next();
                String parent = node.getParentid();
                if (visited.contains(parent)) {
                    changed = true;
                    visited.add(node.getId());
                    sorted.add(node);
                    it.remove();
                }
            }

            //剩余节点无法挂接时，将首个节点提升为根节点
            if (!changed) {
                // Without this the outer loop would never end when a parent id is absent from the
                // list, for example a node under 7 with no node 7. Once the first leftover becomes
                // a root, the next pass can place its children.
                nodes.get(0).setParentid("");
            }
        }

        // An empty input, as when no trace ids were found, still yields one root node with id 0
        // saying no trace was found.
        if (sorted.isEmpty()) {
            sorted.add(new TreeNode("", "0", ResManager.loadKDString("追溯信息未找到", "IscBizTraceTreePlugin_1", "isc-iscb-platform-formplugin", new Object[0])));
        }
        return sorted;
    }

    /**
     * Clears the tree before adding, so each call replaces the whole tree. Nodes must arrive
     * parent first, as sort arranges them.
     */
    private void appendTreeNodes(List<TreeNode> nodes) {
        TreeView tree = this.getControl(TREEVIEW);
        tree.deleteAllNodes();
        for (TreeNode node : nodes) {
            tree.addNode(node);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Uses the values cached by the last node click. If that record no longer exists, only a
        // tip is shown.
        if ("view_details".equals(e.getOperateKey())) {
            String entity = (String) this.getPageCache().get("TASK_FORM");
            long id = D.l(this.getPageCache().get("TASK_ID"));
            if (QueryServiceHelper.exists(entity, id)) {
                String tag = (String) this.getPageCache().get("TASK_TAG");
                // A record node with no tag opens the entity's form. A tag node opens a service
                // flow or process diagram positioned by the tag, and any other entity with a tag
                // only gets a tip.
                if (tag == null) {
                    FormOpener.showView(this, entity, id, true);
                } else if (entity.equals("isc_service_flow_r")) {
                    Util.openFlowDiagram(this, id, tag);
                } else if (entity.equals("isc_sf_proc_inst")) {
                    Util.openProcessDiagram(this, id, tag);
                } else {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("TODO - 关联数据类型（%s）不支持tag查看。", "IscBizTraceTreePlugin_10", "isc-iscb-platform-formplugin", new Object[0]), entity));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("关联数据已删除，无法查看。", "IscBizTraceTreePlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
            }

        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Node id 12 loads record 12 with no tag, while tag node id 5.a loads its parent record 5
        // with tag a. The root placeholder id 0 gives zero and is ignored.
        String nodeId = evt.getNodeId().toString();

        int i = nodeId.indexOf('.');
        long fid = D.l(i < 0 ? nodeId : nodeId.substring(0, i));
        if (fid == 0) {
            return;
        }
        DynamicObject item = BusinessDataServiceHelper.loadSingle(fid, "isc_biz_trace");

        String tag = i < 0 ? null : nodeId.substring(i + 1);
        String text = this.generateHTML(item, tag);
        Html html = this.getControl("content");
        html.setConent(text);
        String entity = TraceType.getEntity(item.getString("task_type"), item.getString("task_number"));
        this.getView().setEnable(entity != null, "btn_view_details");
        // afterDoOperation reads these three cache entries for view_details. An entity that
        // TraceType does not return is stored as an empty string.
        this.getPageCache().put("TASK_ID", String.valueOf(item.get("task_def")));
        this.getPageCache().put("TASK_TAG", tag);
        this.getPageCache().put("TASK_FORM", entity == null ? "" : entity);
    }

    /**
     * Lists type label, escaped task number, start time, elapsed time and a state label coloured
     * by TraceState. Then, after a divider, it adds any extra key/value pairs that TraceType
     * returns for the record and tag, with the values escaped.
     */
    private String generateHTML(DynamicObject item, String tag) {
        StringBuilder html = new StringBuilder();

        String type = item.getString("task_type");

        String number = item.getString("task_number");

        html.append("<div style='word-break:break-all;word-wrap:break-word;line-height:2em;'>");
        html.append(String.format("<p><b>%s</b>：", ResManager.loadKDString("类型", "IscBizTraceTreePlugin_5", "isc-iscb-platform-formplugin", new Object[0])))
                .append(TraceType.getLabel(type));
        html.append(String.format("<p><b>%s</b>：", ResManager.loadKDString("编码", "IscBizTraceTreePlugin_6", "isc-iscb-platform-formplugin", new Object[0]))).append(Xml.escape(number));
        html.append(String.format("<p><b>%s</b>：", ResManager.loadKDString("开始时间", "IscBizTraceTreePlugin_7", "isc-iscb-platform-formplugin", new Object[0]))).append(D.s(item.get("start_time")));
        html.append(String.format("<p><b>%s</b>：", ResManager.loadKDString("耗时", "IscBizTraceTreePlugin_8", "isc-iscb-platform-formplugin", new Object[0]))).append(TraceType.getTime(item.getInt("elapsed_time")));
        html.append(String.format("<p><b>%s</b>：", ResManager.loadKDString("状态", "IscBizTraceTreePlugin_9", "isc-iscb-platform-formplugin", new Object[0])));
        html.append("<font color='").append(TraceState.getColor(item.getString("state"))).append("'>");
        html.append(TraceState.getLabel(item.getString("state")));
        html.append("</font>");

        long defId = item.getLong("task_def");
        Map<String, Object> extInfo = TraceType.getExtInfo(type, number, defId, tag);
        if (!extInfo.isEmpty()) {
            html.append("<hr size='1' color='lightgray'/>");
            for (Map.Entry<String, Object> e : extInfo.entrySet()) {
                html.append("<p><b>").append(e.getKey()).append("</b>：");
                html.append(Xml.escape(D.s(e.getValue())));
            }
        }
        html.append("</div>");

        return html.toString();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Drops this page's Forest so the shared map does not keep it after the page closes.
        super.beforeClosed(e);
        String pageId = this.getView().getPageId();
        forestMap.remove(pageId);
    }


}
