/*
 * Builds and drives a help browser: a tree of help categories and items, a content pane, and a
 * keyword search box. When a new form is created, categories and items are loaded. Each category
 * counts its direct items and its non-empty subcategories, and categories whose count is zero are
 * left out of the tree. Item loading also stores a JSON map of item id to "name:number" in the
 * page cache, and search reads that map back. Clicking an item fetches its text and applicable
 * scenes and renders them as HTML.
 */
package kd.isc.iscb.formplugin.help;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Html;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.misc.StringUtil;

public class IscOnlineHelperPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

	private static final String TREEVIEW = "topic_tree";

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		initTree(params);
	}

	/**
	 * The order matters: category counters must exist before items are counted, and leaf counts
	 * must be complete before branch counts roll upward.
	 */
	private void initTree(Map<String, Object> params) {
		List<TreeNode> categories = loadCategories();
		Map<String, Pair> counter = prepareCategoryCounter(categories);

		List<TreeNode> items = loadItems();
		statLeafCategoryCount(items, counter);

		statBranchCategoryCount(categories, counter);

		List<TreeNode> nodes = filterNotEmtpyCategories(categories, items, counter);
		// Categories go ahead of items, so each item follows the categories when the nodes are
		// added to the tree.
		nodes.addAll(items);

		appendTreeNodes(nodes);
	}

	private void appendTreeNodes(List<TreeNode> nodes) {
		TreeView tree = getControl(TREEVIEW);
		for (TreeNode node : nodes) {
			tree.addNode(node);
		}
	}

	private List<TreeNode> filterNotEmtpyCategories(List<TreeNode> categories, List<TreeNode> items, Map<String, Pair> counter) {
		// Sized for both lists because the caller appends the items to this result.
		List<TreeNode> nodes = new ArrayList<>(items.size() + categories.size());
		for (TreeNode node : categories) {
			if (counter.get(node.getId()).childCount > 0) {
				nodes.add(node);
			}
		}
		return nodes;
	}

	/**
	 * The walk runs from the end of the longnumber-sorted list so that a subcategory is seen after
	 * its own count is final and before its parent. Example: category A holds only subcategory B,
	 * and B has 2 items. B has count 2, so A's count rises to 1 and both stay. If B has no items,
	 * both counts stay 0 and both are dropped.
	 */
	private void statBranchCategoryCount(List<TreeNode> categories, Map<String, Pair> counter) {
		for (int i = categories.size() - 1; i >= 0; i--) {
			TreeNode node = categories.get(i);
			if (counter.get(node.getId()).childCount > 0) {
				// 父分类
				String key = node.getParentid();
				// Top-level categories have an empty parent id (see loadCategories), so nothing is
				// rolled up from them.
				if (key.length() > 0) {
					Pair p = counter.get(key);
					p.childCount += 1;
				}
			}
		}
	}

	/**
	 * Each item adds one to the counter of the category named by its group field.
	 */
	private void statLeafCategoryCount(List<TreeNode> items, Map<String, Pair> counter) {
		for (TreeNode node : items) {
			// 父分类
			String key = node.getParentid();
			Pair p = counter.get(key);
			p.childCount += 1;
		}
	}

	private Map<String, Pair> prepareCategoryCounter(List<TreeNode> categories) {
		Map<String, Pair> counter = new LinkedHashMap<>(categories.size());

		for (TreeNode node : categories) {
			counter.put(node.getId(), new Pair(node));
		}
		return counter;
	}

	private List<TreeNode> loadItems() {
		QFilter[] filters = prepareItemsFilter();
		DynamicObjectCollection items = QueryServiceHelper.query("isc_help_item", "id,group,number,name", filters, "number");
		List<TreeNode> nodes = new ArrayList<>(items.size());
		Map<String,String> cache = new HashMap<>();
		for (DynamicObject item : items) {
			long pid = item.getLong("group");
			String parent = String.valueOf(pid);
			String id = String.valueOf(item.get("id"));
			String title = item.getString("name");
			String number = item.getString("number");

			// The value joins name and number, so a search keyword can match either one.
			cache.put(id, title + ":" + number);
			nodes.add(new TreeNode(parent, id, title));
		}
		// The search handler reads this map back under the same key.
		getPageCache().put("cache", Json.toString(cache));
		return nodes;
	}

	/**
	 * The stored scene list is wrapped in commas, so "%,X,%" matches scene X only as a whole
	 * entry. Items marked ",ALL," always match. With no "scene" parameter an empty filter array is
	 * returned and every item is loaded.
	 */
	private QFilter[] prepareItemsFilter() {
		QFilter[] filters = new QFilter[0];
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		if (params != null) {
			Object scene = params.get("scene");
			if (scene != null) {
				QFilter filter = new QFilter("target_scens", "=", ",ALL,");
				filter = filter.or(new QFilter("target_scens", "like", "%," + scene + ",%"));
				filters = new QFilter[] { filter };
			}
		}
		return filters;
	}

	private List<TreeNode> loadCategories() {
		DynamicObjectCollection categories = QueryServiceHelper.query("isc_help_category", "id,parent,name", new QFilter[0], "longnumber");
		List<TreeNode> nodes = new ArrayList<>(categories.size());
		for (DynamicObject category : categories) {
			long pid = category.getLong("parent");
			// A parent id of zero or less marks a root and becomes "", which the counters treat as
			// having no parent.
			String parent = pid <= 0L ? "" : String.valueOf(pid);
			String id = String.valueOf(category.get("id"));
			String title = category.getString("name");
			TreeNode node = new TreeNode(parent, id, title);
			nodes.add(node);
		}
		return nodes;
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		String nodeId = evt.getNodeId().toString();
		// Node ids are parsed as longs. When no help item has the clicked id, queryOne returns
		// null and the content pane is left unchanged.
		QFilter filter = new QFilter("id", "in", Long.parseLong(nodeId));
		DynamicObject item = QueryServiceHelper.queryOne("isc_help_item", "target_scens,help_text", new QFilter[] { filter });
		if (item != null) {
			Map<String, String> consts = getTargetSceneConsts();
			List<String> target_scens = getTargetScenes(item, consts);
			String text = generateHTML(item, target_scens);
			Html html = getControl("content");
			html.setConent(text);
		}
	}

	/**
	 * Without any known scene, only the help text is shown. Otherwise a first block holds the
	 * localized label and the comma-joined scene names, and a second block holds the text.
	 */
	private String generateHTML(DynamicObject item, List<String> target_scens) {
		String help_text = item.getString("help_text");
		if (target_scens.isEmpty()) {
			return "<pre>" + help_text + "</pre>";
		}
		return String.format("<pre>%1$s%2$s</pre><pre>%3$s</pre>", ResManager.loadKDString("适用场景：", "IscOnlineHelperPlugin_2", "isc-iscb-platform-formplugin", new Object[0]),
				StringUtil.join(target_scens, ", "), help_text);
	}

	/**
	 * The stored value is split on commas, and only pieces that match a combo value are turned
	 * into display names. Other pieces are dropped.
	 */
	private List<String> getTargetScenes(DynamicObject item, Map<String, String> consts) {
		List<String> target_scens = new ArrayList<>(8);
		String s = D.s(item.get("target_scens"));
		if (s != null) {
			for (String key : s.split(",")) {
				String name = consts.get(key);
				if (name != null) {
					target_scens.add(name);
				}
			}
		}
		return target_scens;
	}

	/**
	 * Builds a map from each combo value of the item's target_scens property to its display name,
	 * taken from entity metadata.
	 */
	private Map<String, String> getTargetSceneConsts() {
		MainEntityType entity = EntityMetadataCache.getDataEntityType("isc_help_item");
		ComboProp property = (ComboProp) entity.getProperties().get("target_scens");
		List<ValueMapItem> vItems = property.getComboItems();
		Map<String, String> consts = new HashMap<>(vItems.size());
		for (ValueMapItem e : vItems) {
			consts.put(e.getValue(), e.getName().toString());
		}
		return consts;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView treeView = getControl("topic_tree");
		treeView.addTreeNodeClickListener(this);

		Search search = getControl("searchap");
		search.addEnterListener(this);
	}

	/**
	 * Keeps a category's node and its count of direct items plus non-empty subcategories. toString
	 * shows that count and the parent id.
	 */
	static class Pair {
		private TreeNode node;
		private int childCount;

		public Pair(TreeNode node) {
			this.node = node;
			this.childCount = 0;
		}

		@Override
		public String toString() {
			return childCount + ":" + node.getParentid();
		}
	}

	/**
	 * A repeated Enter with the same text resumes after the previous hit. After the last match,
	 * one more Enter finds nothing. No tip is shown, because the text is unchanged, and prior_hits
	 * becomes "". The next Enter then starts again from the beginning.
	 */
	public void search(SearchEnterEvent args) {
		String text = D.s(args.getText());
		if (text != null) {

			String s = getPageCache().get("cache");
			Map<String, String> cache = (Map<String, String>) Json.toObject(s);
			if (cache != null) {
				String priorKeys = getPageCache().get("prior_keys");
				Iterator<Entry<String, String>> it = getEntryIterator(text, cache, priorKeys);
				boolean found = searchKeywords(text, it);

				if (!found) {
					// The "not found" tip appears only for new search text, not when cycling past
					// the last match.
					if (!text.equals(priorKeys)) {
						getView().showTipNotification(ResManager.loadKDString("很抱歉没有找到匹配的帮助信息。", "IscOnlineHelperPlugin_1",
								"isc-iscb-platform-formplugin", new Object[0]));
					}
				}
			}
		}
	}

	/**
	 * The text and the hit id are remembered for the next search. An empty id means no match.
	 */
	private boolean searchKeywords(String text, Iterator<Entry<String, String>> it) {
		String nodeId = searchAndShowEntry(it, text);
		getPageCache().put("prior_keys", text);
		getPageCache().put("prior_hits", nodeId);
		return !"".equals(nodeId);
	}

	private String searchAndShowEntry(Iterator<Entry<String, String>> it, String text) {
		// Keywords are split on runs of whitespace, and an entry matches only if it contains every
		// one of them.
		String[] keywords = text.split("\\s+");
		while (it.hasNext()) {
			Entry<String, String> e = it.next();
			// 包含所有关键字
			if (containsAll(e.getValue(), keywords)) {
				String nodeId = e.getKey();
				showEntry(nodeId);
				return nodeId;
			}
		}
		return "";
	}

	private void showEntry(String nodeId) {
		TreeView tree = getControl(TREEVIEW);
		tree.showNode(nodeId);
		// Focus is set through a node that carries only the id.
		tree.focusNode(new TreeNode("", nodeId, ""));
	}

	/**
	 * New text, including the first search when no prior key exists, scans the whole map.
	 */
	private Iterator<Entry<String, String>> getEntryIterator(String text, Map<String, String> cache, String priorKeys) {
		if (!text.equals(priorKeys)) {
			return cache.entrySet().iterator();
		}
		String priorHits = getPageCache().get("prior_hits");
		return skipSearchedEntries(cache, priorKeys, priorHits);
	}

	/**
	 * Returns the iterator positioned just past the previous hit. If no key equals priorHits, such
	 * as after a miss stored "", the loop exhausts the map and a fresh iterator starts from the
	 * beginning.
	 */
	private Iterator<Entry<String, String>> skipSearchedEntries(Map<String, String> cache, String priorKeys, String priorHits) {
		if ("".equals(priorKeys)) {
			return cache.entrySet().iterator();
		} else {
			Iterator<Entry<String, String>> it = cache.entrySet().iterator();
			while (it.hasNext()) {
				if (it.next().getKey().equals(priorHits)) {
					return it;
				}
			}
		}
		return cache.entrySet().iterator();
	}

	/**
	 * A case-sensitive substring test, true only if each keyword appears somewhere in the topic.
	 */
	private boolean containsAll(String topic, String[] keywords) {
		for (String key : keywords) {

			if (!topic.contains(key)) {
				return false;
			}
		}
		return true;
	}

}
