/*
 * Lists the event-queue records (table T_ISCB_CON_EVT_QUE) of one database link, picked in a tree
 * on the left, and lets the user filter, page through, delete or re-push them. Every reload goes
 * through refresh. It sets the page to 0, writes the filter summary, then runs initIds,
 * setTotalPage and initList. initIds queries up to 10000 matching event ids, newest first, and
 * stores them comma-joined in an app cache keyed by page id; initList then reads the full rows for
 * the current 50 ids from the link's own connection. The page cache carries the state shared
 * between calls: the search-field JSON, the zero-based page number, the link id, the trigger id
 * and the focused node. The paging operations only move within the cached ids and do not run the
 * id query again.
 */
package kd.isc.iscb.formplugin.dc.event;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.log.EventFailTotalUtil;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * List plugin that also handles grid hyperlink clicks and tree node clicks; all per-page state
 * lives in the page cache or in the shared app cache below.
 */
public class EventQueueTreeListPlugin extends AbstractListPlugin implements HyperLinkClickListener, TreeNodeClickListener {

	/**
	 * App-level cache shared by every open page; getIdsCacheKey adds the page id to each key, so
	 * each page keeps its own id list.
	 */
	private static final IAppCache cache = AppCache.get("eve_que_ids");

	private static final String KEY_TREE = "treeviewap";
	public static final String FOCUS_ID = "focus_id";
	private static final String OP_DELETE = "delete";
	private static final String OP_REFRESH = "refresh";
	private static final String OP_RESET = "reset";
	private static final String DBLINK_ID = "dblink_id";
	private static final String TRIGGER_ID = "trigger_id";
	private static final String ENTRY_ENTITY = "entryentity";
	private static final String DB_LINK = "dblink";
	/**
	 * Rows per page, used both to slice the cached ids and to number the rows across pages.
	 */
	public static final int PAGE_NUMBERS = 50;
	private static final String PAGE_NO = "page_no";
	public static final String DATABASE_LINK = "database_link";
	public static final String ID = "id";
	public static final String ENTITY = "entity";
	public static final String EVENT = "event";
	public static final String BOID = "boid";
	public static final String ISC_HUB = "isc_hub";
	public static final String TRIGGER_TYPE = "trigger_type";
	public static final String STATE = "state";
	public static final String CREATED_TIME = "created_time";
	public static final String MODIFIED_TIME = "modified_time";
	public static final String IDS = "IDS";
	public static final String NEXT = "next";
	public static final String LAST = "last";
	public static final String FIRST = "first";
	public static final String END = "end";
	public static final String SEARCH = "search";
	public static final String ENTRY_NO = "entry_no";
	public static final String SEARCH_FIELD = "search_field";
	public static final String ISC_EVENT_SEARCH_FIELD = "isc_event_search_field";
	public static final String SEARCHENTITY = "searchentity";
	public static final String SEARCHBOID = "searchboid";
	public static final String DATERANGE_STARTTIME = "daterange_starttime";
	public static final String DATERANGE_ENDTIME = "daterange_endtime";
	public static final String SEARCHSTATE = "searchstate";
	public static final String IS_SORTED_MODIFITIME = "is_sorted_modifitime";

	/**
	 * Wires entity hyperlinks in the grid to the detail form and clicks on tree nodes to a reload.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
		entryGrid.addHyperClickListener(this);

		TreeView treeView = (TreeView) this.getView().getControl(KEY_TREE);
		treeView.addTreeNodeClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initTree();
	}

	/**
	 * A click on any link node (the root is hidden) drops the trigger id from both the form
	 * parameters and the page cache. Without that, initIds would keep narrowing the list to the
	 * trigger the form was opened for, even after the user chose another link.
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		String nodeId = evt.getNodeId().toString();
		if (!"ROOT".equals(nodeId)) {
			Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
			params.remove(TRIGGER_ID);
			this.getPageCache().remove(TRIGGER_ID);

			refresh();
		}

	}

	/**
	 * Builds the tree only when neither the tree state nor the page cache knows a focused node, so
	 * later calls keep the user's selection. With no matching links it shows a tip and leaves the
	 * tree empty. Otherwise it focuses the first link, which getFocusNodeId later returns as the
	 * link to query.
	 */
	private void initTree() {
		String focusNodeId = getFocusNodeId();
		TreeView treeView = (TreeView) this.getView().getControl(KEY_TREE);

		if (StringUtils.isEmpty(focusNodeId)) {
			treeView.deleteAllNodes();
			treeView.setMulti(false);
			TreeNode root = new TreeNode("", "ROOT", ResManager.loadKDString("连接配置","EventQueueTreeListPlugin_0","isc-iscb-platform-formplugin",new Object[0]));
			root.setExpend(true);
			List<TreeNode> nodes = getChildrenNodes();
			if (nodes.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("当前系统不存在事件触发相关连接配置","EventQueueTreeListPlugin_1","isc-iscb-platform-formplugin",new Object[0]));
				return;
			}

			root.setChildren(nodes);
			treeView.addNode(root);
			treeView.setRootVisible(false);
			treeView.expand("ROOT");
			treeView.focusNode(nodes.get(0));
		}
	}

	/**
	 * Prefers the tree's live focus and mirrors it into the page cache; when the tree reports
	 * none, it falls back to the cached value, which may be null.
	 */
	private String getFocusNodeId() {
		TreeView treeView = (TreeView) this.getView().getControl(KEY_TREE);
		String focusNodeId = treeView.getTreeState().getFocusNodeId();
		if (StringUtils.isEmpty(focusNodeId)) {
			focusNodeId = this.getPageCache().get(FOCUS_ID);
		} else {
			this.getPageCache().put(FOCUS_ID, focusNodeId);
		}
		return focusNodeId;
	}

	/**
	 * One child node per link, using the link id as node id and the link name as text; initIds
	 * later treats the focused node id as the link id.
	 */
	private List<TreeNode> getChildrenNodes() {
		List<TreeNode> nodes = new ArrayList<>(10);
		DynamicObjectCollection eventLogList = getEventLogList();
		for (DynamicObject eventLog : eventLogList) {
			nodes.add(new TreeNode("ROOT", eventLog.getString("id"), eventLog.getString("name")));
		}

		return nodes;
	}

	private DynamicObjectCollection getEventLogList() {
		// Only links with one of these four database types appear in the tree.
		List<String> eventLogTypeList = Arrays.asList("eas", "self", "db_proxy", "ierp");
		QFilter filter = new QFilter("database_type", "in", eventLogTypeList);
		return QueryServiceHelper.query("isc_database_link", "id, database_type, name",
				new QFilter[]{filter});
	}

	/**
	 * Merges state, start_time and end_time from the form's custom parameters into the
	 * search-field JSON, but only where the search field has no value yet, so a search the user
	 * already made wins. The map is written back to the page cache in every case, which also seeds
	 * it on first open.
	 */
	private void setFocusFilter() {
		String jsonStr = getPageCache().get(SEARCH_FIELD);
		Map<String, Object> formParams = this.getView().getFormShowParameter().getCustomParams();
		if (formParams != null) {
			Map<String, Object> searchField = new HashMap<String, Object>(6);
			if (jsonStr != null) {
				searchField = (Map<String, Object>) Json.toObject(jsonStr);
			}

			String state = D.s(formParams.get(STATE));
			String startTime = D.s(formParams.get("start_time"));
			String endTime = D.s(formParams.get("end_time"));
			String dblink = D.s(formParams.get(DB_LINK));
			String name = D.s(formParams.get("name"));
			TreeView treeView = (TreeView) this.getView().getControl(KEY_TREE);
			// A link passed in by the caller needs both its id and its name to build the node to
			// focus.
			if (StringUtils.isNotEmpty(dblink) && StringUtils.isNotEmpty(name)) {
				treeView.focusNode(new TreeNode("ROOT", dblink, name));
			}
			if (StringUtils.isEmpty(D.s(searchField.get(SEARCHSTATE))) && StringUtils.isNotEmpty(state)) {
				searchField.put(SEARCHSTATE, state);
			}
			if (D.t(searchField.get(DATERANGE_STARTTIME)) == null && StringUtils.isNotEmpty(startTime)) {
				searchField.put(DATERANGE_STARTTIME, startTime);
			}
			if (D.t(searchField.get(DATERANGE_ENDTIME)) == null && StringUtils.isNotEmpty(endTime)) {
				searchField.put(DATERANGE_ENDTIME, endTime);
			}
			getPageCache().put(SEARCH_FIELD, Json.toString(searchField));
		}
	}

	/**
	 * Chooses the link whose queue is queried. When the form was opened with a trigger_id, the
	 * link comes from that trigger's data source, and the trigger id is cached so
	 * getInitIdsSqlString adds an ftrigger_id filter. Otherwise the focused tree node is used.
	 * Either branch caches DB_LINK before building the query, because later steps read it from
	 * there.
	 */
	private void initIds() {
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();

		Object triggerId = params.get(TRIGGER_ID);
		String dblink = getFocusNodeId();
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("select fid from T_ISCB_CON_EVT_QUE ");
		List<Object> values = new ArrayList<>();
		List<Integer> types = new ArrayList<>();
		if (triggerId != null) {
			getPageCache().put(TRIGGER_ID, D.s(triggerId));
			String type = D.s(params.get("type"));
			DynamicObject dataSource = getDataSource(triggerId, type);
			// A data source without a bound link stops here with a tip, before DB_LINK or the id
			// cache are written.
			if (dataSource.getLong(DBLINK_ID) <= 0L) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("数据源%s未绑定连接。","EventQueueTreeListPlugin_29","isc-iscb-platform-formplugin",new Object[0]), dataSource.getString("name")));
				return;
			}
			getPageCache().put(DB_LINK, dataSource.getString(DBLINK_ID));
			String sqlString = getInitIdsSqlString(sqlBuilder, dataSource.getString(DBLINK_ID), values, types);
			initCache(sqlString, dataSource.getString(DBLINK_ID), values, types);

		} else if (dblink != null) {
			getPageCache().put(DB_LINK, D.s(dblink));
			String sqlString = getInitIdsSqlString(sqlBuilder, D.s(dblink), values, types);
			initCache(sqlString, D.s(dblink), values, types);
		}
	}

	/**
	 * Resolves the isc_data_source row that owns a trigger, one path per type letter. For D the
	 * copy trigger's new_source_system_id is used when positive, else the data source of its data
	 * copy schema. For A and E the group of the linked metadata schema is used. For S the metadata
	 * schema comes from the EventStarter node of the released service flow's diagram. Any other
	 * type throws.
	 */
	private DynamicObject getDataSource(Object triggerId, String type) {
		if ("D".equals(type)) {
			DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger");
			if (trigger.getLong("new_source_system_id") > 0L) {
				return BusinessDataServiceHelper.loadSingle(Long.valueOf(trigger.getLong("new_source_system_id")), "isc_data_source", DB_LINK);
			} else {
				DynamicObject schema = BusinessDataServiceHelper.loadSingle(Long.valueOf(trigger.getLong("data_copy_id")), "isc_data_copy", "data_source");

				return BusinessDataServiceHelper.loadSingle(Long.valueOf(schema.getLong("data_source_id")), "isc_data_source", DB_LINK);
			}
		} else if ("A".equals(type)) {
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(triggerId, "isc_call_api_by_evt", "metaschema");
			DynamicObject meta = BusinessDataServiceHelper.loadSingle(Long.valueOf(obj.getLong("metaschema_id")), "isc_metadata_schema", "group");

			return BusinessDataServiceHelper.loadSingle(Long.valueOf(meta.getLong("group_id")), "isc_data_source", DB_LINK);
		} else if ("E".equals(type)) {
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(triggerId, "isc_mq_bill_data_pub", "meta_data");
			DynamicObject meta = BusinessDataServiceHelper.loadSingle(Long.valueOf(obj.getLong("meta_data_id")), "isc_metadata_schema", "group");
			return BusinessDataServiceHelper.loadSingle(Long.valueOf(meta.getLong("group_id")), "isc_data_source", DB_LINK);
		} else if ("S".equals(type)) {
			long releasedFlowId = ServiceFlowParser.findReleasedFlowId(D.l(triggerId));
			Map<String, Object> diagramJson = ServiceFlowReleaser.getDiagramJson(D.l(releasedFlowId));
			long metaId = getMetaId(diagramJson);
			DynamicObject meta = BusinessDataServiceHelper.loadSingle(Long.valueOf(metaId), "isc_metadata_schema", "group");
			return BusinessDataServiceHelper.loadSingle(Long.valueOf(meta.getLong("group_id")), "isc_data_source", DB_LINK);
		}
		throw new IscBizException(String.format(ResManager.loadKDString("未找到传入的类型%s","EventQueueTreeListPlugin_30","isc-iscb-platform-formplugin",new Object[0]), type));
	}

	/**
	 * Returns data_schema of the first node, in map iteration order, whose type is EventStarter,
	 * or 0 when the diagram has no such node.
	 */
	private long getMetaId(Map<String, Object> diagramJson) {
		Map<String, Object> nodes = (Map<String, Object>) diagramJson.get("nodes");
		for (Map.Entry<String, Object> entry : nodes.entrySet()) {
			Map<String, Object> node = (Map<String, Object>) entry.getValue();
			if (node.get("type").equals("EventStarter")) {
				return D.l(node.get("data_schema"));
			}
		}
		return 0L;
	}

	/**
	 * Runs on every bind: form parameters are merged into the filters first, so that refresh's
	 * query sees them.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		setFocusFilter();
		refresh();
	}

	/**
	 * An empty page clears the grid instead of querying. getListDataSql would otherwise produce an
	 * empty "in ()" list.
	 */
	private void initList() {
		if (!getIdsList().isEmpty()) {
			initData();
		} else {
			this.getModel().getDataEntity(true);
			DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRY_ENTITY);
			entries.clear();
			this.getView().updateView(ENTRY_ENTITY);
		}
	}

	/**
	 * The event rows live in the link's own database, so they are read through the connection for
	 * the cached DB_LINK. The link record is loaded to fill each row's database_link field.
	 */
	private void initData() {
		Object dblink = getPageCache().get(DB_LINK);
		List<Object> values = new ArrayList<>();
		List<Integer> types = new ArrayList<>();
		String sql = getListDataSql(values, types);

		try (ConnectionWrapper cn = getConnection(D.l(dblink))) {
			try (ObjectReader<DataRow> reader = cn.executeQuery(sql, values, types)) {
				DynamicObject link = BusinessDataServiceHelper.loadSingle(dblink, "isc_database_link");
				showEntryData(link, reader);
			}
		}
	}

	/**
	 * Pushes the resource-license flag only around getConnection; the finally block pops it even
	 * when getConnection throws. The caller owns the returned wrapper and closes it.
	 */
	private ConnectionWrapper getConnection(long dblink) {
		ConnectionManager.pushResLicense(true);
		try {
			return ConnectionManager.getConnection(dblink);
		} finally {
			ConnectionManager.popResLicense();
		}

	}

	/**
	 * Each filter appends an " and ..." clause plus one value and one JDBC type in placeholder
	 * order. This must run after setHubValues, which opens the where clause.
	 */
	private void setFilterSql(StringBuilder sql, List<Object> values, List<Integer> types) {
		setEntityFilter(sql, values, types);

		setBoidFilter(sql, values, types);

		setStateFilter(sql, values, types);

		setStartTimeFilter(sql, values, types);

		setEndTimeFilter(sql, values, types);

	}

	private void setEntityFilter(StringBuilder sql, List<Object> values, List<Integer> types) {
		Map<String, Object> params = getSearchField();
		String searchEntity = D.s(params.get(SEARCHENTITY));
		if (!StringUtil.isEmpty(searchEntity)) {
			sql.append(" and fentity = ? ");
			values.add(searchEntity);
			types.add(Types.VARCHAR);
		}
	}

	/**
	 * Times are compared as epoch milliseconds bound as BIGINT, and both bounds are exclusive. For
	 * example, a start of 10:00 drops an event created at exactly 10:00:00.000.
	 */
	private void setEndTimeFilter(StringBuilder sql, List<Object> values, List<Integer> types) {
		Map<String, Object> params = getSearchField();
		Date endTime = D.t(params.get(DATERANGE_ENDTIME));
		if (endTime != null) {
			sql.append(" and fcreated_time < ? ");
			values.add(endTime.getTime());
			types.add(Types.BIGINT);
		}
	}

	private void setStartTimeFilter(StringBuilder sql, List<Object> values, List<Integer> types) {
		Map<String, Object> params = getSearchField();
		Date starttime = D.t(params.get(DATERANGE_STARTTIME));
		if (starttime != null) {
			sql.append(" and fcreated_time > ? ");
			values.add(starttime.getTime());
			types.add(Types.BIGINT);
		}
	}

	private void setStateFilter(StringBuilder sql, List<Object> values, List<Integer> types) {
		Map<String, Object> params = getSearchField();
		String searchstate = D.s(params.get(SEARCHSTATE));
		if (!StringUtil.isEmpty(searchstate)) {
			sql.append(" and fstate = ? ");
			values.add(searchstate);
			// State is bound as CHAR, unlike the VARCHAR text filters.
			types.add(Types.CHAR);
		}
	}

	private void setBoidFilter(StringBuilder sql, List<Object> values, List<Integer> types) {
		Map<String, Object> params = getSearchField();
		String searchboid = D.s(params.get(SEARCHBOID));
		if (!StringUtil.isEmpty(searchboid)) {
			sql.append(" and fboid = ? ");
			values.add(searchboid);
			types.add(Types.VARCHAR);
		}
	}

	/**
	 * Adds one placeholder per id of the current page, e.g. three ids give "in (?,?,?)", each
	 * bound as VARCHAR. There is no order by here; showEntryData sorts in memory instead.
	 */
	private String getListDataSql(List<Object> values, List<Integer> types) {
		StringBuilder sql = new StringBuilder();
		sql.append(
				"select fid,fcreated_time,fentity,fevent,fboid,fisc_hub,ftrigger_type,ftrigger_id,fstate,fmodified_time from T_ISCB_CON_EVT_QUE where fid in (");
		List<String> idList = getIdsList();
		for (int i = 0; i < idList.size(); i++) {
			sql.append('?');
			if (i < idList.size() - 1) {
				sql.append(',');
			}
			values.add(idList.get(i));
			types.add(Types.VARCHAR);
		}
		sql.append(')');
		return sql.toString();
	}

	/**
	 * Zero-based page index read from the page cache.
	 */
	private int getPageNo() {
		return D.i(getPageCache().get(PAGE_NO));
	}

	/**
	 * Splits the comma-joined id list back into an array; a missing entry yields an empty array,
	 * so page counts become 0.
	 */
	private String[] getPageCacheIds() {

		String ids = (String) cache.get(getIdsCacheKey(), String.class);
		if (ids != null) {
			return ids.split(",");
		} else {
			return new String[]{};
		}
	}

	/**
	 * Collects every fid comma-joined and drops the trailing comma; an empty result stores null,
	 * which getPageCacheIds reads as no ids.
	 */
	private void setIdsToCache(ObjectReader<DataRow> reader, StringBuilder ids) {

		DataRow data = reader.read();
		while (data != null) {
			ids.append(data.get("fid")).append(',');
			data = reader.read();
		}
		if (ids.length() > 0) {
			cache.put(getIdsCacheKey(), ids.substring(0, ids.length() - 1));
		} else {
			cache.put(getIdsCacheKey(), null);
		}
	}

	private String getIdsCacheKey() {
		return IDS + "_" + this.getView().getPageId();
	}

	/**
	 * topSQL caps the ordered query at 10000 rows, so at most 10000 events (200 pages of 50) can
	 * be paged through.
	 */
	private void initCache(String sqlString, Object dblink, List<Object> values, List<Integer> types) {
		try (ConnectionWrapper cn = getConnection(D.l(dblink))) {
			String topSql = cn.topSQL(sqlString, 10000);
			try (ObjectReader<DataRow> reader = cn.executeQuery(topSql, values, types)) {
				StringBuilder ids = new StringBuilder();
				setIdsToCache(reader, ids);
			}
		}
	}

	/**
	 * The visible page number is one-based and the cached one zero-based: cached 0 shows as 1.
	 */
	private void setPageCacheNo(int no) {
		this.getModel().setValue("pageno", no + 1);
		getPageCache().put(PAGE_NO, String.valueOf(no));
	}

	/**
	 * Clause order is fixed: "where fisc_hub = ?" from setHubValues, then the search filters, then
	 * the trigger filter, then order by. values and types grow in the same order as the
	 * placeholders.
	 */
	private String getInitIdsSqlString(StringBuilder sql, Object dblink, List<Object> values, List<Integer> types) {
		setHubValues(sql, dblink, values, types);
		setFilterSql(sql, values, types);
		String triggerId = getPageCache().get(TRIGGER_ID);
		if (!StringUtil.isEmpty(triggerId)) {
			sql.append(" and ftrigger_id = ? ");
			values.add(triggerId);
			types.add(Types.VARCHAR);
		}
		return setSqlOrderBy(sql);
	}

	/**
	 * Newest first, on modified or created time, matching the in-memory sort in sortCollections.
	 */
	private String setSqlOrderBy(StringBuilder sql) {
		if (isSortByModifitime()) {
			return sql.append(" order by fmodified_time desc ").toString();
		} else {
			return sql.append(" order by fcreated_time desc ").toString();
		}
	}

	private boolean isSortByModifitime() {
		Map<String, Object> data = getSearchField();
		return D.x(data.get(IS_SORTED_MODIFITIME));
	}

	/**
	 * On first use, seeds {is_sorted_modifitime: false} into the page cache. Otherwise it parses
	 * the JSON again on every call, so changes to the returned map last only if the caller writes
	 * the map back.
	 */
	private Map<String, Object> getSearchField() {
		String jsonStr = getPageCache().get(SEARCH_FIELD);
		if (jsonStr == null) {
			Map<String, Object> data = new HashMap<>(1);
			data.put(IS_SORTED_MODIFITIME, Boolean.FALSE);
			getPageCache().put(SEARCH_FIELD, Json.toString(data));
			return data;
		}
		return (Map<String, Object>) Json.toObject(getPageCache().get(SEARCH_FIELD));
	}

	/**
	 * Loads the link and opens the where clause on fisc_hub. A link of type self matches the
	 * literal {self} instead of the hub value from ConnectorUtil.
	 */
	private void setHubValues(StringBuilder sql, Object dblink, List<Object> values, List<Integer> types) {
		DynamicObject link = BusinessDataServiceHelper.loadSingle(dblink, "isc_database_link");
		String iscHub = ConnectorUtil.getIscHub(link);
		String type = link.getString("database_type");
		sql.append(" where fisc_hub = ?");

		if ("self".equals(type)) {
			iscHub = "{self}";
		}
		values.add(iscHub);
		types.add(Types.VARCHAR);
	}

	/**
	 * Clears the grid's entries, adds one row per DataRow, then sorts and numbers them. updateView
	 * pushes the result to the client; without it, the browser keeps the old rows.
	 */
	private void showEntryData(DynamicObject databaseLink, ObjectReader<DataRow> reader) {
		this.getModel().getDataEntity(true);

		DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRY_ENTITY);
		entries.clear();
		DataRow data = reader.read();
		while (data != null) {
			DynamicObject row = entries.addNew();
			setRowValues(row, databaseLink, data);
			data = reader.read();
		}
		sortCollections(entries);
		setIndex(entries);

		this.getView().updateView(ENTRY_ENTITY);
	}

	/**
	 * Row numbers continue across pages: the third row on zero-based page 2 gets 2*50+3 = 103.
	 */
	private void setIndex(DynamicObjectCollection entries) {
		int index = 0;
		int pageno = getPageNo();
		for (DynamicObject entry : entries) {
			index++;
			entry.set(ENTRY_NO, pageno * PAGE_NUMBERS + index);
		}
	}

	/**
	 * Sorts in the same direction as the SQL. When sorting by modified time, a row without one
	 * falls back to its created time, so created_time must be present on every row.
	 */
	private void sortCollections(DynamicObjectCollection entries) {
		entries.sort((o1, o2) -> {
            if (isSortByModifitime()) {
                Date date1 = o1.getDate("modified_time");
                long t1 = date1 == null ? o1.getDate("created_time").getTime() : date1.getTime();
                Date date2 = o2.getDate("modified_time");
                long t2 = (date2 == null ? o2.getDate("created_time") : date2).getTime();
                return Long.compare(t2, t1);
            } else {
                long t1 = o1.getDate("created_time").getTime();
                long t2 = o2.getDate("created_time").getTime();
                return Long.compare(t2, t1);
            }

        });
	}

	/**
	 * Takes the slice [page*50, page*50+50) of the cached ids, clipped to the array length. For
	 * example, with 120 ids, page 2 yields indexes 100 to 119, which is 20 ids.
	 */
	private List<String> getIdsList() {
		List<String> idList = new ArrayList<>();
		String[] ids = getPageCacheIds();

		int page = getPageNo();
		int index = page * PAGE_NUMBERS;
		for (int i = 0; i < PAGE_NUMBERS && index < ids.length; i++, index++) {
			idList.add(ids[index]);
		}
		return idList;
	}

	/**
	 * The trigger_id column shows the name returned by EventUtils.getTriggerName instead of the
	 * raw id. Time columns are converted only when the row has a value.
	 */
	private void setRowValues(DynamicObject row, DynamicObject dblink, DataRow data) {
		row.set(DATABASE_LINK, dblink);

		row.set(ID, data.getValue("fid"));

		row.set(ENTITY, data.getValue("fentity"));

		row.set(EVENT, data.getValue("fevent"));

		row.set(BOID, data.getValue("fboid"));

		row.set(ISC_HUB, data.getValue("fisc_hub"));

		row.set(TRIGGER_TYPE, data.getValue("ftrigger_type"));

		row.set(TRIGGER_ID, EventUtils.getTriggerName(data.getValue("ftrigger_id"), D.s(data.getValue("ftrigger_type"))));

		row.set(STATE, data.getValue("fstate"));

		row.set(CREATED_TIME, data.getValue("fcreated_time") == null ? null : D.t(data.getValue("fcreated_time")));

		row.set(MODIFIED_TIME, data.getValue("fmodified_time") == null ? null : D.t(data.getValue("fmodified_time")));
	}

	/**
	 * Only the entity column with a valid row opens the detail form, passing the row's link id and
	 * event id.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		if (ENTITY.equals(evt.getFieldName()) && evt.getRowIndex() >= 0) {
			DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
			DynamicObject currentObject = entryentity.get(evt.getRowIndex());
			Map<String, Object> params = new HashMap<>();
			params.put("database_link_id", currentObject.getString("database_link_id"));
			params.put("id", currentObject.getString("id"));

			FormOpener.showForm(this, "isc_con_evt_que_detail", null, params, null);
		}
	}

	/**
	 * refresh queries the ids again and reset drops the search field, so getSearchField rebuilds
	 * the defaults. delete only asks for confirmation, and the rows are removed in
	 * confirmCallBack; retry re-pushes at once. next, last, first and end move within the cached
	 * ids; search opens the search form, and its result arrives in closedCallBack.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String op = e.getOperateKey();
		if (op.equals(OP_REFRESH)) {
			refresh();
			this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。","EventQueueTreeListPlugin_5","isc-iscb-platform-formplugin",new Object[0]));
		} else if (op.equals(OP_RESET)) {
			getPageCache().remove(SEARCH_FIELD);
			refresh();
			this.getView().showSuccessNotification(ResManager.loadKDString("重置成功。","EventQueueTreeListPlugin_6","isc-iscb-platform-formplugin",new Object[0]));
		} else if (op.equals(OP_DELETE) || op.equals("retry")) {
			EntryGrid grid = (EntryGrid) this.getControl(ENTRY_ENTITY);
			int[] selectRows = grid.getSelectRows();
			// Delete and retry need at least one selected row.
			if (selectRows.length <= 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行。","EventQueueTreeListPlugin_7","isc-iscb-platform-formplugin",new Object[0]), 1000);
				return;
			} else if (op.equals(OP_DELETE)) {
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("delete_record", this);
				this.getView().showConfirm(ResManager.loadKDString("确认删除？","EventQueueTreeListPlugin_8","isc-iscb-platform-formplugin",new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
			} else {
				repush(getEventList(selectRows));
			}
		} else if (NEXT.equals(op)) {
			clickNext();
		} else if (LAST.equals(op)) {
			clickLast();
		} else if (FIRST.equals(op)) {
			clickFirst();
		} else if (END.equals(op)) {
			clickEnd();
		} else if (SEARCH.equals(op)) {
			FormOpener.showForm(this, ISC_EVENT_SEARCH_FIELD, "", getSearchField(), SEARCH);
		}
	}

	/**
	 * The page is reset to 0 before loading, so a new query always starts on the first page. Any
	 * failure while loading is recorded against the cached DB_LINK and shown to the user, not
	 * rethrown.
	 */
	private void refresh() {
		setPageCacheNo(0);
		setSearchField();
		try {
			initIds();
			setTotalPage();
			initList();
			updateEventFailLog();
		} catch (Exception e) {
			saveEventLogFail(StringUtil.toString(e));
			FormOpener.showErrorMessage(this.getView(), e);
		}
	}

	/**
	 * The fail totals are updated only when a positive link id is cached.
	 */
	private void updateEventFailLog() {
		if (D.l(getPageCache().get(DB_LINK)) > 0) {
			EventFailTotalUtil.updateEvtLogFail(D.l(getPageCache().get(DB_LINK)));
		}
	}

	/**
	 * Records the error text against the cached link together with that link's database type;
	 * skipped when no positive link id is cached.
	 */
	private void saveEventLogFail(String errorMsg) {
		long dblink = D.l(getPageCache().get(DB_LINK));
		if (dblink > 0) {
			String databaseType = EventFailTotalUtil.getDatabaseType(dblink);
			EventFailTotalUtil.saveEventLogFail(dblink, databaseType, -1, errorMsg);
		}
	}

	/**
	 * Ceiling division: 100 ids give 2 pages, 101 give 3, and 0 give 0.
	 */
	private void setTotalPage() {
		String[] ids = getPageCacheIds();
		int page = ids.length % PAGE_NUMBERS == 0 ? ids.length / PAGE_NUMBERS : ids.length / PAGE_NUMBERS + 1;
		this.getModel().setValue("total_page", String.format(ResManager.loadKDString("共%s页","EventQueueTreeListPlugin_31","isc-iscb-platform-formplugin",new Object[0]), page));
	}

	private void clickFirst() {
		int pageNo = getPageNo();
		if (pageNo > 0) {
			setPageCacheNo(0);
			initList();
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("已是第一页。","EventQueueTreeListPlugin_11","isc-iscb-platform-formplugin",new Object[0]), 1000);
		}
	}

	/**
	 * The last page is already shown when the ids end within it. Otherwise the last zero-based
	 * page index is computed: 100 ids give 1, 101 give 2.
	 */
	private void clickEnd() {
		String[] ids = getPageCacheIds();
		int pageNo = getPageNo();
		if (ids.length <= (pageNo + 1) * PAGE_NUMBERS) {
			this.getView().showTipNotification(ResManager.loadKDString("已是最后一页。","EventQueueTreeListPlugin_12","isc-iscb-platform-formplugin",new Object[0]), 1000);
		} else {
			int page = ids.length % PAGE_NUMBERS == 0 ? ids.length / PAGE_NUMBERS - 1 : ids.length / PAGE_NUMBERS;
			setPageCacheNo(page);
			initList();
		}
	}

	/**
	 * Moves back one page; page 0 only shows a tip.
	 */
	private void clickLast() {
		int pageNo = getPageNo();
		if (pageNo > 0) {
			int last = pageNo - 1;
			setPageCacheNo(last);
			initList();
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("已是第一页。","EventQueueTreeListPlugin_11","isc-iscb-platform-formplugin",new Object[0]), 1000);
		}
	}

	/**
	 * Moves forward only when ids exist beyond the current page: with 100 ids, page 1 already
	 * holds ids 50 to 99, so next stops there.
	 */
	private void clickNext() {
		String[] ids = getPageCacheIds();
		int pageNo = getPageNo();
		if (ids.length <= (pageNo + 1) * PAGE_NUMBERS) {
			this.getView().showTipNotification(ResManager.loadKDString("已是最后一页。","EventQueueTreeListPlugin_12","isc-iscb-platform-formplugin",new Object[0]), 1000);
		} else {
			int next = pageNo + 1;
			setPageCacheNo(next);
			initList();
		}
	}

	/**
	 * Reads the grid selection again when the user confirms, then deletes those rows.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		if (MessageBoxResult.Yes == evt.getResult() && "delete_record".equals(evt.getCallBackId())) {
			EntryGrid grid = (EntryGrid) this.getControl(ENTRY_ENTITY);
			int[] selectRows = grid.getSelectRows();
			deleteSelectedRows(getEventList(selectRows));
		}
	}

	/**
	 * EventBindingUtil builds the delete statement and its bound values. After the delete, refresh
	 * queries the ids again so that paging and totals leave out the removed events.
	 */
	private void deleteSelectedRows(List<Object> eventIds) {
		try (ConnectionWrapper cn = getConnection(D.l(getPageCache().get(DB_LINK)))) {
			List<Object> values = new ArrayList<>();
			List<Integer> types = new ArrayList<>();
			String sql = EventBindingUtil.generateRemoveLogSQL(eventIds, values, types);
			cn.executeUpdate(sql,values,types);
			this.getView().showSuccessNotification(String.format(ResManager.loadKDString("成功删除%s条数据!","EventQueueTreeListPlugin_32","isc-iscb-platform-formplugin",new Object[0]),eventIds.size()));
			refresh();
		} catch (Exception ex) {
			throw D.e(ex);
		}

	}

	/**
	 * Re-pushes the selected events through the connection's own factory; the list is not reloaded
	 * afterwards.
	 */
	private void repush(List<Object> eventIds) {
		try (ConnectionWrapper cn = getConnection(D.l(getPageCache().get(DB_LINK)))) {
			ConnectionFactory factory = Objects.requireNonNull(cn).getFactory();
			factory.rePushEventData(cn, eventIds);
			this.getView().showSuccessNotification(ResManager.loadKDString("推送成功!","EventQueueTreeListPlugin_15","isc-iscb-platform-formplugin",new Object[0]));

		} catch (Exception ex) {
			throw D.e(ex);
		}

	}

	/**
	 * Maps the selected grid row indexes to the event id strings of the rows on the current page.
	 */
	private List<Object> getEventList(int[] selectRows) {
		DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
		List<Object> eventIds = new ArrayList<>(selectRows.length);
		for (int selectRow : selectRows) {
			eventIds.add(entries.get(selectRow).getString("id"));
		}
		return eventIds;
	}

	/**
	 * Builds the readable filter summary shown in the search_field model field: one part per
	 * active filter, always ending with the sort-order label.
	 */
	private void setSearchField() {
		Map<String, Object> data = getSearchField();
		StringBuilder sb = new StringBuilder();
		if (!StringUtil.isEmpty(D.s(data.get(SEARCHENTITY)))) {
			sb.append(ResManager.loadKDString("实体编码：","EventQueueTreeListPlugin_16","isc-iscb-platform-formplugin",new Object[0])).append(D.s(data.get(SEARCHENTITY))).append("； ");
		}
		if (!StringUtil.isEmpty(D.s(data.get(SEARCHBOID)))) {
			sb.append(ResManager.loadKDString("单据id：","EventQueueTreeListPlugin_17","isc-iscb-platform-formplugin",new Object[0])).append(D.s(data.get(SEARCHBOID))).append("； ");
		}
		if (D.t(data.get(DATERANGE_STARTTIME)) != null) {
			sb.append(ResManager.loadKDString("触发起始时间：","EventQueueTreeListPlugin_18","isc-iscb-platform-formplugin",new Object[0])).append(D.t(data.get(DATERANGE_STARTTIME))).append("； ");
		}
		if (D.t(data.get(DATERANGE_ENDTIME)) != null) {
			sb.append(ResManager.loadKDString("触发截止时间：","EventQueueTreeListPlugin_19","isc-iscb-platform-formplugin",new Object[0])).append(D.t(data.get(DATERANGE_ENDTIME))).append("； ");
		}
		if (!StringUtil.isEmpty(D.s(data.get(SEARCHSTATE)))) {
			sb.append(ResManager.loadKDString("状态：","EventQueueTreeListPlugin_20","isc-iscb-platform-formplugin",new Object[0])).append(getStateName(D.s(data.get(SEARCHSTATE)))).append("； ");
		}
		if (D.x(data.get(IS_SORTED_MODIFITIME))) {
			sb.append(ResManager.loadKDString("按更新时间逆序","EventQueueTreeListPlugin_21","isc-iscb-platform-formplugin",new Object[0]));
		} else {
			sb.append(ResManager.loadKDString("按触发时间逆序","EventQueueTreeListPlugin_22","isc-iscb-platform-formplugin",new Object[0]));
		}
		this.getModel().setValue(SEARCH_FIELD, sb.toString());
	}

	/**
	 * A result from the search form replaces the whole search-field JSON and reloads the list; a
	 * null result, when the form is closed without data, keeps the previous filters.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String action = evt.getActionId();
		if (SEARCH.equals(action)) {
			Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
			if (returnData == null) {
				return;
			}

			getPageCache().put(SEARCH_FIELD, Json.toString(returnData));
			refresh();
		}
	}

	/**
	 * Maps a single-letter state code to its localized label; an unknown code gives an empty
	 * string.
	 */
	private String getStateName(String state) {
		if ("F".equals(state)) {
			return ResManager.loadKDString("失败","EventQueueTreeListPlugin_23","isc-iscb-platform-formplugin",new Object[0]);
		} else if ("C".equals(state)) {
			return ResManager.loadKDString("创建","EventQueueTreeListPlugin_24","isc-iscb-platform-formplugin",new Object[0]);
		} else if ("S".equals(state)) {
			return ResManager.loadKDString("成功","EventQueueTreeListPlugin_25","isc-iscb-platform-formplugin",new Object[0]);
		} else if ("R".equals(state)) {
			return ResManager.loadKDString("重推","EventQueueTreeListPlugin_26","isc-iscb-platform-formplugin",new Object[0]);
		} else if ("I".equals(state)) {
			return ResManager.loadKDString("失败（空数据）","EventQueueTreeListPlugin_27","isc-iscb-platform-formplugin",new Object[0]);
		} else if ("W".equals(state)) {
			return ResManager.loadKDString("等待中","EventQueueTreeListPlugin_28","isc-iscb-platform-formplugin",new Object[0]);
		}
		return "";
	}
}
