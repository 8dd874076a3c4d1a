/*
 * Shows help categories as a tree beside a list of help items, and renders the selected item's
 * help text as Markdown. On creation the tree is rebuilt from the category table, and two maps
 * (categories and items) are serialized into the page cache for keyword search. The list is then
 * limited to items whose target scenes match the opening plugin's scene or ALL. Tree clicks,
 * refresh and search narrow the list to a category subtree and, after an item search, to a
 * comma-separated id set kept in the page cache under "group". Category buttons add, edit or
 * delete categories, and a "rebuild" operation starts or reopens an import job.
 */
package kd.isc.iscb.formplugin.help;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ScriptScens;
import kd.isc.iscb.formplugin.util.ShowScriptHelpUtil;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.imp.JarResourceImportJob;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class IscOnlineHelpItemTreePlugin extends AbstractListPlugin
		implements ClickListener, ListRowClickListener, TreeNodeClickListener, SearchEnterListener, TreeNodeQueryListener {

	/**
	 * Control keys used by every getControl call in this plugin; they must match the form's
	 * control keys.
	 */
	private static final String KEY_TREEVIEW = "treeviewap";
	private static final String KEY_BILLLIST = "billlistap";
	private static final String KEY_SEARCH = "searchap";

	/**
	 * Toolbar button keys; registerListener registers them and click dispatches on them.
	 */
	private static final String BTNNEW = "btnnew";
	private static final String BTNEDIT = "btnedit";
	private static final String BTNDEL = "btndel";
	private static final String REFRESH = "refresh";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The tree and the search caches are built first, then the scene filter from the opener's
		// custom parameters is applied.
		initTree();
		showItemByTargetScens();
	}

	/**
	 * With no "plugin_name", or with "isc_portal_advertising", the list is left unfiltered.
	 * Otherwise the plugin's scene is resolved: ALL matches only items tagged ALL, and any other
	 * scene matches items tagged ALL or that scene.
	 */
	private void showItemByTargetScens() {
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		String plugin_name = D.s(params.get("plugin_name"));

		if(plugin_name == null || "isc_portal_advertising".equals(plugin_name)){
			return;
		}

		ScriptScens scens = ShowScriptHelpUtil.getScensByPluginName(plugin_name);

		QFilter filter;
		if(ScriptScens.ALL == scens){
			filter = new QFilter("target_scens", "match", ScriptScens.ALL.name());
		}else{
			String target_scens = scens.name();
			filter = new QFilter("target_scens", "match", ScriptScens.ALL.name()).or(
					new QFilter("target_scens", "match", target_scens));
		}

		BillList billList = this.getControl(KEY_BILLLIST);
		FilterParameter fp = new FilterParameter();
		fp.setFilter(filter);
		billList.setFilterParameter(fp);
		// The filter is set on the list and also added on each SetFilter event, so later list
		// queries keep it; each call registers one more listener.
		billList.addSetFilterListener( event ->
				event.getQFilters().add(filter)
		);
		billList.refresh();
		billList.clearSelection();
	}

	/**
	 * The root node has id "0", and getChildNodes("0") loads all descendants recursively. It also
	 * stores the id of the last top-level category in the page cache under "scriptNode", and that
	 * node is expanded next.
	 */
	private void initTree() {
		TreeView tree = this.getControl(KEY_TREEVIEW);
		tree.deleteAllNodes();
		TreeNode rootNode = new TreeNode("", "0",
				ResManager.loadKDString("全部", "IscOnlineHelpItemTreePlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
		tree.addNode(rootNode);
		tree.focusNode(rootNode);

		List<TreeNode> nodes = getChildNodes("0");
		tree.addNodes(nodes);

		tree.expand("0");

		String scriptNode = this.getPageCache().get("scriptNode");
		tree.expand(scriptNode);

		loadCategories();
		loadItems();
	}

	/**
	 * Maps each item id to "name:number:groupId", ordered by number. searchAndShowEntry takes the
	 * last colon part as the category, so an item 42 "Foo", number F01, group 7 becomes
	 * "Foo:F01:7".
	 */
	private void loadItems() {
		DynamicObjectCollection items = QueryServiceHelper.query("isc_help_item", "id,group,number,name", null, "number");
		Map<String, String> cache = new HashMap<>();
		for (DynamicObject item : items) {
			long pid = item.getLong("group");
			String parent = String.valueOf(pid);
			String id = String.valueOf(item.get("id"));
			String number = item.getString("number");
			String title = item.getString("name");
			cache.put(id, title + ':' + number + ':' + parent);
		}
		this.getPageCache().put("itemCache", Json.toString(cache));
	}

	/**
	 * Maps each category id to "name:parentId"; search matches keywords against this whole string.
	 */
	private void loadCategories() {
		DynamicObjectCollection categories = QueryServiceHelper.query("isc_help_category", "id,parent,name", null);
		Map<String, String> cache = new HashMap<>();
		for (DynamicObject category : categories) {
			long parent = category.getLong("parent");
			String id = String.valueOf(category.get("id"));
			String title = category.getString("name");
			cache.put(id, title + ':' + parent);
		}
		this.getPageCache().put("categoriesCache", Json.toString(cache));
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		Control source = (Control) evt.getSource();
		if (KEY_TREEVIEW.equals(source.getKey())) {
			// Mode 1 filters by category only. The scene filter is then added again on top.
			refreshBillList(evt.getNodeId(), 1);
			showItemByTargetScens();
		}
	}

	/**
	 * i is the mode: 1 for tree or refresh, 2 for item search, which also restricts to the ids in
	 * "group". On root (0) in mode 1 the filter is null, so no category restriction applies.
	 * Example: a search hits items 5 and 9, so group is "5,9", the node is 0, and the filter is id
	 * in [5,9].
	 */
	private void refreshBillList(Object nodeId, int i) {
		BillList billList = this.getControl(KEY_BILLLIST);
		long id = D.l(nodeId);

		FilterParameter fp = new FilterParameter();
		String group = this.getPageCache().get("group");
		QFilter filter = null;

		if (id == 0) {
			if (i == 2 && !StringUtil.isEmpty(group)) {
				List<Long> asList = getIDList(group);
				filter = new QFilter("id", "in", asList);
			}
		} else {
			List<Object> nodes = findChildrenNodes(id);
			filter = new QFilter("group", "in", nodes);
			if (i == 2 && !StringUtil.isEmpty(group)) {
				List<Long> asList = getIDList(group);
				filter.and(new QFilter("id", "in", asList));
			}
		}

		fp.setFilter(filter);
		billList.setFilterParameter(fp);
		// The lambda needs an effectively final copy of the filter.
		QFilter finalFilter1 = filter;
		billList.addSetFilterListener( event ->
				event.getQFilters().add(finalFilter1)
		);
		billList.refresh();
		billList.clearSelection();
	}

	/**
	 * Parses the comma-separated ids stored in "group"; a non-numeric part throws
	 * NumberFormatException.
	 */
	private List<Long> getIDList(String group) {
		String[] array = group.split(",");
		List<Long> ids = new ArrayList<>(array.length);
		for (String s : array) {
			ids.add(Long.parseLong(s));
		}
		return ids;
	}

	/**
	 * Selects the category and its descendants by longnumber prefix. For example, "01.02" matches
	 * "01.02" and "01.02.03" but not "01.020". At most 1000 keys are returned.
	 */
	private List<Object> findChildrenNodes(long id) {
		QFilter filter = new QFilter("id", "=", id);

		DynamicObject object = QueryServiceHelper.queryOne("isc_help_category", "longnumber", new QFilter[] { filter });
		assert object != null;
		String longnumber = object.getString("longnumber");

		QFilter qFilter = new QFilter("longnumber", "like", longnumber + ".%");
		qFilter.or(new QFilter("longnumber", "=", longnumber));

		return QueryServiceHelper.queryPrimaryKeys("isc_help_category", new QFilter[] { qFilter }, null, 1000);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		BillList list = this.getControl(KEY_BILLLIST);
		list.addListRowClickListener(this);

		TreeView treeView = this.getControl(KEY_TREEVIEW);
		treeView.addTreeNodeClickListener(this);
		treeView.addTreeNodeQueryListener(this);

		Search search = this.getControl(KEY_SEARCH);
		search.addEnterListener(this);

		// All four toolbar buttons route to click.
		addClickListeners(BTNNEW, BTNEDIT, BTNDEL, REFRESH);
	}

	@Override
	public void click(EventObject evt) {
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		if (REFRESH.equals(key)) {
			// Refresh re-filters by the focused node in mode 1, dropping any search id set.
			Object id = getFocusId();
			refreshBillList(id, 1);
		} else if (BTNEDIT.equals(key) || BTNDEL.equals(key)) {
			updateCategory(key);
		} else if (BTNNEW.equals(key)) {
			FormOpener.showAddNew(this, "isc_help_category", Collections.emptyMap(), "add_category");
		}
	}

	private void updateCategory(String action) {
		Object id = getFocusId();
		// With no focused node, or the root "0", there is no category to edit or delete.
		if ((null == id) || ("0".equals(id.toString()))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择一个树子节点。", "IscOnlineHelpItemTreePlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
			return;
		}
		if (BTNEDIT.equals(action))
			editCategory(id);
		else
			deleteCategory(id);
	}

	/**
	 * Deletion is refused while any category names this one as parent. Any exception is shown in
	 * the view, not rethrown.
	 */
	private void deleteCategory(Object id) {
		try {
			long parentId = D.l(id);
			// 存在下级则提示并返回
			if (QueryServiceHelper.exists("isc_help_category",
					new QFilter[]{new QFilter("parent", "=", parentId)})) {
				this.getView().showTipNotification(
						ResManager.loadKDString("当前树节点存在子级，请先删除子级。", "IscOnlineHelpItemTreePlugin_2",
								"isc-iscb-platform-formplugin", new Object[0]),
						2000);
				return;
			}
			ConnectorUtil.delete("isc_help_category", Long.valueOf(parentId));
			// The tree is rebuilt so the deleted node disappears and the caches are refreshed.
			initTree();
			this.getView().showSuccessNotification(
					ResManager.loadKDString("删除成功。", "IscOnlineHelpItemTreePlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
		}
	}

	private void editCategory(Object id) {
		BillShowParameter param = new BillShowParameter();
		param.setFormId("isc_help_category");
		// closedCallBack handles "edit_category" and rebuilds the tree only when the form returns
		// "success".
		param.setCloseCallBack(new CloseCallBack(this, "edit_category"));
		param.setPkId(id);
		param.getOpenStyle().setShowType(ShowType.Modal);

		// The id is passed as a string under MUTEX_OBJ_ID alongside the pk id.
		param.setCustomParam("MUTEX_OBJ_ID", String.valueOf(id));
		param.setStatus(OperationStatus.EDIT);
		getView().showForm(param);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object result = evt.getReturnData();
		// Both the add form (opened in click) and the edit form trigger a rebuild only on a
		// "success" return.
		if ((("add_category".equals(actionId)) || ("edit_category".equals(actionId))) && ("success".equals(result)))
			initTree();
	}

	private Object getFocusId() {
		TreeView tree = this.getControl(KEY_TREEVIEW);
		Map<String, Object> node = tree.getTreeState().getFocusNode();
		// Returns null when the tree has no focused node; callers check for null or "0".
		return (null == node) ? null : node.get("id");
	}

	/**
	 * Loads the clicked item and builds Markdown in which a scene label and a bullet list of scene
	 * names are inserted into the help text.
	 */
	@SuppressWarnings("unchecked")
	public void listRowClick(ListRowClickEvent evt) {
		BillList list = (BillList) this.getView().getControl("billlistap");
		ListSelectedRow info = list.getCurrentSelectedRowInfo();
		if (info != null) {
			Object pk = info.getPrimaryKeyValue();
			DynamicObject item = BusinessDataServiceHelper.loadSingle(pk, "isc_help_item",
					"number,target_scens,help_text, help_content_tag");
			Markdown mk = (Markdown) this.getView().getControl("markdownap");

			String content = item.getString("help_content_tag");
			String scens = item.getString("target_scens");
			String number = item.getString("number");

			// target_scens is a comma list of scene codes; empty parts are skipped.
			String[] strings = scens.split(",");
			StringBuilder sbuffer = new StringBuilder(strings.length);

			sbuffer.append(ResManager.loadKDString(" 适用场景：", "IscOnlineHelpItemTreePlugin_9", 
					"isc-iscb-platform-formplugin",new Object[0])).append('\n');

			for (String string : strings) {
				if (!StringUtil.isEmpty(string)) {
					String name = ScriptScens.getScens(string).getName();
					sbuffer.append("- ").append(name).append('\n');
				}
			}
			// The trailing "#### " makes whatever follows the insertion start as an h4 heading.
			sbuffer.append("#### ");

			// help_content_tag is preferred and help_text is the fallback. If both are empty, a
			// placeholder message is shown.
			if (StringUtil.isEmpty(content)) {
				content = item.getString("help_text");
				if (StringUtil.isEmpty(content)) {
					mk.setText(
							ResManager.loadKDString( "该插件正在快马加鞭的开发中......", "IscOnlineHelpItemTreePlugin_5",
									"isc-iscb-platform-formplugin", new Object[0]));
					return;
				}
			}

			// Content that does not begin with a heading gets "# number" prepended, so it always
			// has a title line.
			if (!content.trim().startsWith("#")) {
				content = "# " + number + '\n' + content;
			}

			// The scene block goes just before "基本用法" when present. Otherwise it goes after the
			// first line: "# Foo\nBody" becomes "# Foo" + "\n#### " + scene block + "\nBody".
			int index = content.indexOf("基本用法");
			StringBuilder builder2 = new StringBuilder();
			if (index != -1) {
				String str = content.substring(0, index);
				builder2.append(str).append(sbuffer).append(content.substring(index));
			} else {
				index = content.indexOf('\n');
				if (index == -1) {
					// single-line content: append the scene list after it
					index = content.length();
				}
				String str = content.substring(0, index);
				builder2.append(str).append("\n#### ").append(sbuffer).append(content.substring(index));
			}

			mk.setText(builder2.toString());
		}
	}

	public void search(SearchEnterEvent evt) {
		String searchText = evt.getText();
		// Categories are searched first, and a hit focuses that category and filters by its
		// subtree. Only when no category matches are items searched, and only that branch
		// reapplies the scene filter.
		if (StringUtils.isNotEmpty(searchText)) {
			String s = this.getPageCache().get("categoriesCache");
			Map<String, String> categoriesCache = (Map<String, String>) Json.toObject(s);
			Iterator<Map.Entry<String, String>> it = getEntryIterator(categoriesCache);
			boolean found = searchKeywords(searchText, it, 1);
			if (!found) {
				s = this.getPageCache().get("itemCache");
				Map<String, String> itemCache = (Map<String, String>) Json.toObject(s);
				it = getEntryIterator(itemCache);
				found = searchKeywords(searchText, it, 2);
				if (!found) {
					this.getView().showTipNotification(
							ResManager.loadKDString("很抱歉没有找到匹配的帮助信息。", "IscOnlineHelpItemTreePlugin_7",
									"isc-iscb-platform-formplugin", new Object[0]));
				}
				showItemByTargetScens();
			}
		}
	}

	private Iterator<Map.Entry<String, String>> getEntryIterator(Map<String, String> cache) {
		return cache.entrySet().iterator();
	}

	/**
	 * The list is refreshed even with no match, and the returned flag tells search whether to
	 * continue. An empty node id means nothing matched.
	 */
	private boolean searchKeywords(String text, Iterator<Map.Entry<String, String>> it, int i) {
		String nodeId = searchAndShowEntry(it, text, i);
		refreshBillList(nodeId, i);
		return !"".equals(nodeId);
	}

	/**
	 * Keywords are split on whitespace and must all occur, case-insensitively. Mode 1 focuses and
	 * returns the first matching category. Mode 2 collects every matching item id into "group" and
	 * returns the item's category when exactly one item matched, otherwise root "0", so only the
	 * id filter applies.
	 */
	private String searchAndShowEntry(Iterator<Map.Entry<String, String>> it, String text, int i) {
		String[] keywords = text.split("\\s+");
		int flag = 0;
		String nodeId = "0";
		StringBuilder buf = new StringBuilder();

		// Clears ids from an earlier search so they never mix with this one.
		this.getPageCache().put("group", "");

		while (it.hasNext()) {
			Map.Entry<String, String> e = it.next();
			String value = e.getValue();
			if (containsAll(value, keywords)) {
				nodeId = e.getKey();
				if (i != 1) {
					String[] split = value.split(":");
					String group = split[split.length - 1];
					buf.append(nodeId).append(',');
					nodeId = group;
					flag++;
				} else {
					showEntry(nodeId);
					return nodeId;
				}
			}
		}
		if (flag == 0) {
			return "";
		} else {
			if (flag > 1) {
				nodeId = "0";
			}
			String s = buf.toString();
			// Drops the trailing comma, so ids 5 and 9 are stored as "5,9".
			String substring = s.substring(0, s.length() - 1);
			this.getPageCache().put("group", substring);
			showEntry(nodeId);

			return nodeId;
		}
	}

	/**
	 * With an empty keyword array this returns true.
	 */
	private boolean containsAll(String topic, String[] keywords) {
		String lowerCase = topic.toLowerCase();
		for (String key : keywords) {
			if (!lowerCase.contains(key.toLowerCase())) {
				return false;
			}
		}
		return true;
	}

	private void showEntry(String nodeId) {
		TreeView tree = this.getControl(KEY_TREEVIEW);
		// Focus uses a fresh TreeNode that carries only the id.
		tree.showNode(nodeId);
		tree.focusNode(new TreeNode("", nodeId, ""));
	}

	public void queryTreeNodeChildren(TreeNodeEvent evt) {
		TreeView treeView = (TreeView) this.getView().getControl(KEY_TREEVIEW);
		String pNodeId = evt.getNodeId().toString();
		// A node id of "root" triggers a list refresh instead of a child load.
		if ("root".equals(pNodeId)) {
			refreshBillList(pNodeId, 1);
			return;
		}
		List<TreeNode> nodes = getChildNodes(pNodeId);
		treeView.addNodes(nodes);
	}

	/**
	 * Recursive. Each category costs one exists query, and categories with children recurse, so
	 * the whole subtree is returned nested.
	 */
	private List<TreeNode> getChildNodes(String pNodeId) {
		DynamicObjectCollection categories = QueryServiceHelper.query("isc_help_category", "id,parent,name",
				new QFilter[] { new QFilter("parent", "=", D.l(pNodeId)) });
		List<TreeNode> nodes = new ArrayList<>(categories.size());
		for (DynamicObject category : categories) {
			long pid = category.getLong("parent");
			String id = String.valueOf(category.get("id"));
			String title = category.getString("name");
			TreeNode node = new TreeNode(D.s(Long.valueOf(pid)), id, title);

			// Each top-level category overwrites "scriptNode", so the last one read is the one
			// initTree expands.
			if (pid == 0) {
				this.getPageCache().put("scriptNode", id);
			}

			if (QueryServiceHelper.exists("isc_help_category",
					new QFilter[] { new QFilter("parent", "=", D.l(id)) })) {
				node.setChildren(getChildNodes(id));
			}
			nodes.add(node);
		}
		return nodes;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// The rebuild job imports help items from the "isc/iscb/help/item" resource path. If a job
		// with the same owner already exists, the first one is reopened instead of starting
		// another.
		if("rebuild".equals(e.getOperateKey())){
			JarResourceImportJob job = new JarResourceImportJob(ResManager
					.loadKDString("重建脚本帮助", "IscOnlineHelpItemTreePlugin_8",
							"isc-iscb-platform-formplugin",
							new Object[0]),
					"isc/iscb/help/item");

			List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(job.getOwnerId());
			if (jobs.isEmpty()) {
				FormOpener.startJob(this, job);
			} else {
				FormOpener.reopenJob(this, jobs.get(0).getId(), job.getTitle());
			}
		}
	}
}
