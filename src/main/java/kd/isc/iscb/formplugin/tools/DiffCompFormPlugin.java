/*
 * Builds a side-by-side HTML table comparing two nested value maps, A and B, passed to the form as
 * custom parameters together with an entity metadata name. The form draws every row when it first
 * binds. Ticking the new/update/delete checkboxes redraws only those kinds of change, and the
 * search box redraws only fields whose label contains the keyword. appendContent recurses through
 * maps and lists, pairing list items by "id", and doCompare sorts each leaf into same, updated,
 * deleted (only in A) or appended (only in B), counting it in a ViewCondition. The page cache
 * holds the first-computed counts and a "search" flag that mutes propertyChanged while the plugin
 * sets checkboxes itself.
 */
package kd.isc.iscb.formplugin.tools;

import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Html;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.tools.model.ViewCondition;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.core.Feature;
import kd.isc.iscb.util.text.SourceComparator;

public class DiffCompFormPlugin extends AbstractFormPlugin implements SearchEnterListener {

	/**
	 * Character-level comparison is skipped only when both texts are longer than this; if just one
	 * side is long, the comparator still runs.
	 */
	private static final int MAX_TEXT_LENGTH_FOR_COMP = 8000;
	/**
	 * escape replaces any value longer than this with a bold "content too long" placeholder, so
	 * long values never reach the table.
	 */
	private static final int MAX_TEXT_LENGTH_FOR_SHOW = 255;

	private static final String SEARCHAP = "searchap";
	private static final String NEW = "new";
	private static final String UPDATE = "update";
	private static final String DELETE = "delete";
	private static final String ALL = "all";
	/**
	 * These keys serve both as page cache entries and as the model fields that show the counts.
	 */
	private static final String NEWCOUNT = "newcount";
	private static final String UPDATECOUNT = "updatecount";
	private static final String DELETECOUNT = "deletecount";

	@Override
	public void registerListener(EventObject event) {
		super.registerListener(event);
		// click is a no-op; the checkbox changes themselves are handled in propertyChanged.
		this.addClickListeners(new String[] { NEW, UPDATE, DELETE, ALL });
		Search search = this.getControl(SEARCHAP);
		search.addEnterListener(this);
	}

	@Override
	public void click(EventObject evt) {
		// 哑的，用于注册监听器
	}

	/**
	 * The check is on the new-count entry alone: once it is cached, all three cached counts are
	 * reused. Filtered redraws count only the rows they draw, so this keeps the totals from the
	 * first full render on screen.
	 */
	private void showCount(ViewCondition vc) {
		IPageCache pageCache = this.getPageCache();
		// 统计信息只在第一次计算，之后再取的话，其余比对方式查询的时候统计信息会丢失
		String newC = pageCache.get(NEWCOUNT);
		String upC = pageCache.get(UPDATECOUNT);
		String delC = pageCache.get(DELETECOUNT);
		if (StringUtil.isEmpty(newC)) {
			newC = D.s(vc.getNewCount());
			upC = D.s(vc.getUpdateCount());
			delC = D.s(vc.getDeleteCount());

			pageCache.put(NEWCOUNT, newC);
			pageCache.put(UPDATECOUNT, upC);
			pageCache.put(DELETECOUNT, delC);
		}
		this.getModel().setValue(NEWCOUNT, newC);
		this.getModel().setValue(UPDATECOUNT, upC);
		this.getModel().setValue(DELETECOUNT, delC);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		super.propertyChanged(args);
		// "1" means the plugin itself is setting checkbox values, so those changes must not redraw
		// or cascade into further setValue calls.
		String search = this.getPageCache().get("search");
		if ("1".equals(search)) {
			return;
		}
		String name = args.getProperty().getName();
		ChangeData[] changeSet = args.getChangeSet();
		// 当前改变值
		Boolean newValue = D.x(changeSet[0].getNewValue());
		// 改变前的值
		boolean oldValue = D.x(changeSet[0].getOldValue());
		// Each flag takes the new value for the checkbox that changed and the current model value
		// for the other two.
		boolean showUpdate = false;
		boolean showDelete = false;
		boolean showAppend = false;
		if (NEW.equals(name)) {
			showUpdate = D.x(this.getModel().getValue(UPDATE));
			showDelete = D.x(this.getModel().getValue(DELETE));
			showAppend = newValue;
		} else if (UPDATE.equals(name)) {
			showAppend = D.x(this.getModel().getValue(NEW));
			showDelete = D.x(this.getModel().getValue(DELETE));
			showUpdate = newValue;
		} else if (DELETE.equals(name)) {
			showUpdate = D.x(this.getModel().getValue(UPDATE));
			showAppend = D.x(this.getModel().getValue(NEW));
			showDelete = newValue;
		} else if (ALL.equals(name)) {
			// 全部
			this.getModel().setValue(NEW, newValue);
			this.getModel().setValue(UPDATE, newValue);
			this.getModel().setValue(DELETE, newValue);
		}
		// For example, ticking delete while new and update are already ticked also ticks "all".
		// Otherwise, if the changed box was being unticked, "all" is cleared under the search
		// flag; without the flag, the ALL branch would run and clear every checkbox.
		if (showAppend && showDelete && showUpdate) {
			this.getModel().setValue(ALL, Boolean.TRUE);
		} else if (oldValue) {
			this.getPageCache().put("search", "1");
			this.getModel().setValue(ALL, Boolean.FALSE);
			this.getPageCache().put("search", "0");
		}
		// A change to "all" draws nothing here; its work is setting the three checkboxes above.
		if (!ALL.equals(name)) {
			showContent(showDelete, showUpdate, showAppend);
		}
	}

	/**
	 * With nothing ticked, every row is shown, including unchanged ones. Ticking only update, for
	 * example, shows changed fields and hides unchanged, added and deleted ones.
	 */
	private void showContent(boolean showDelete, boolean showUpdate, boolean showAppend) {
		boolean showSame = false;
		if (!showAppend && !showDelete && !showUpdate) {
			// 均没被选中
			showSame = true;
			showAppend = true;
			showUpdate = true;
			showDelete = true;
		}
		// 元数据
		String entityName = (String) this.getView().getFormShowParameter().getCustomParam("entity");
		IDataEntityType entity = EntityMetadataCache.getDataEntityType(entityName);
		// 比对的两个对象
		@SuppressWarnings("unchecked")
		Map<String, Object> mapA = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("A");
		@SuppressWarnings("unchecked")
		Map<String, Object> mapB = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("B");
		// 绘制页面
		StringBuilder html = new StringBuilder();
		html.append("<table padding='5' border='1'>");
		appendHeader(mapA, mapB, html);
		// The constructor takes (same, update, delete, append), which is a different order from
		// this method's parameters.
		ViewCondition vc = new ViewCondition(showSame, showUpdate, showDelete, showAppend);
		appendContent("", mapA, mapB, html, entity, entityName, vc);
		html.append("</table>");
		Html h = (Html) this.getControl("content");
		h.setConent(html.toString());
		showCount(vc);
	}

	/**
	 * Redraws with every kind of row shown and, for non-empty text, a keyword filter on field
	 * labels. It then clears the three checkboxes under the search flag so that no filtered redraw
	 * follows.
	 */
	@Override
	public void search(SearchEnterEvent evt) {
		// 搜索关键字
		String searchText = evt.getText();
		// 元数据
		String entityName = (String) this.getView().getFormShowParameter().getCustomParam("entity");
		IDataEntityType entity = EntityMetadataCache.getDataEntityType(entityName);
		// 比对的两个对象
		@SuppressWarnings("unchecked")
		Map<String, Object> mapA = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("A");
		@SuppressWarnings("unchecked")
		Map<String, Object> mapB = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("B");
		// 绘制页面
		StringBuilder html = new StringBuilder();
		html.append("<table padding='5' border='1'>");
		appendHeader(mapA, mapB, html);
		// 默认搜索所有条件的信息
		ViewCondition vc = new ViewCondition(true, true, true, true);
		if (StringUtils.isNotEmpty(searchText)) {
			// 搜索内容不为空
			vc.setKeyWord(searchText);
			vc.setSearch(true);
		}
		appendContent("", mapA, mapB, html, entity, entityName, vc);
		html.append("</table>");
		Html h = (Html) this.getControl("content");
		h.setConent(html.toString());
		showCount(vc);
		// 搜索时把所有的checkbox框还原，并避免触发propertyChanged中的刷新
		this.getPageCache().put("search", "1");
		this.getModel().setValue(NEW, Boolean.FALSE);
		this.getModel().setValue(UPDATE, Boolean.FALSE);
		this.getModel().setValue(DELETE, Boolean.FALSE);
		this.getPageCache().put("search", "0");
	}

	@Override
	public void beforeBindData(EventObject event) {
		super.beforeBindData(event);
		// 默认搜索所有条件的信息
		ViewCondition vc = new ViewCondition(true, true, true, true);
		showForm(vc);
	}

	private void showForm(ViewCondition vc) {
		// 元数据
		String entityName = (String) this.getView().getFormShowParameter().getCustomParam("entity");
		IDataEntityType entity = EntityMetadataCache.getDataEntityType(entityName);
		// 比对的两个对象
		@SuppressWarnings("unchecked")
		Map<String, Object> mapA = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("A");
		@SuppressWarnings("unchecked")
		Map<String, Object> mapB = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("B");
		// 绘制页面
		StringBuilder html = new StringBuilder();
		html.append("<table padding='5' border='1'>");
		appendHeader(mapA, mapB, html);
		appendContent("", mapA, mapB, html, entity, entityName, vc);
		html.append("</table>");
		Html h = (Html) this.getControl("content");
		h.setConent(html.toString());
		showCount(vc);
	}

	/**
	 * One header row: a localized "field" column, then the titles of A and B, HTML-encoded.
	 */
	private void appendHeader(Map<String, Object> mapA, Map<String, Object> mapB, StringBuilder html) {
		html.append("<tr height='25px'><th width='30%'>");
		html.append(ResManager.loadKDString("字段", "DiffCompFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
		html.append("</th>");
		html.append("<th width='336px'>").append(encodeText(String.valueOf(getTitle(mapA, "A")))).append("</th>");
		html.append("<th width='336px'>").append(encodeText(String.valueOf(getTitle(mapB, "B")))).append("</th>");
		html.append("</tr>");
	}

	/**
	 * Prefers "$version", then "modifytime", and falls back to the given letter.
	 */
	private Object getTitle(Map<String, Object> map, String defaultTitle) {
		Object title = map.get("$version");
		if (title == null) {
			title = map.get("modifytime");
		}
		return title == null ? defaultTitle : title;
	}

	/**
	 * Walks the union of both maps' keys in priority order and skips "$" keys. During a search, a
	 * scalar field is skipped when prefix plus label lacks the keyword. That label is the rendered
	 * markup, so the field key in the title attribute can also match. Nested maps and lists are
	 * always entered, because a child field may match.
	 */
	private void appendContent(String prefix, Map<String, Object> mapA, Map<String, Object> mapB, StringBuilder html,
			IDataEntityType entity, String path, ViewCondition vc) {
		// findEntity returns null, so a level without metadata keeps raw keys as labels.
		if (entity == null) {
			entity = findEntity(mapA, mapB, path);
		}
		String[] array = collectKeys(mapA, mapB);
		for (String key : array) {
			if (key.startsWith("$")) {
				continue;
			}
			Object valA = mapA.get(key);
			Object valB = mapB.get(key);
			String label = getLabel(entity, key);
			if (valA instanceof Map || valA instanceof List
					|| (valA == null && (valB instanceof Map || valB instanceof List))) {
				// 如果是引用类型的字段，则无条件比对
			} else if (vc.isSearch() && !(prefix + label).contains(vc.getKeyWord())) {
				// 如果是不搜索不显示，则跳过
				// 判断是否进行下一步的比较，有可能符合搜索条件的有下级字段
				continue;
			}

			doCompare(prefix, html, entity, path, vc, key, valA, valB, label);
		}
	}

	/**
	 * Cases are checked in order: a missing side, two maps, two lists, then scalars. Equal scalars
	 * with showSame off, and mismatched kinds such as a map against a string, both fall through to
	 * appendDiffContent. For equal values it draws nothing.
	 */
	@SuppressWarnings("unchecked")
	private void doCompare(String prefix, StringBuilder html, IDataEntityType entity, String path, ViewCondition vc,
			String key, Object valA, Object valB, String label) {
		if (valA == null) {
			handleAIsNull(prefix, html, entity, path, vc, key, valB, label);
		} else if (valB == null) {
			handleBIsNull(prefix, html, entity, path, vc, key, valA, label);
		} else if (valA instanceof Map && valB instanceof Map) {
			appendContent(prefix + label + ".", (Map<String, Object>) valA, (Map<String, Object>) valB, html,
					getSubEntity(entity, key), path + "." + key, vc);
		} else if (valA instanceof List && valB instanceof List) {
			appendContent(prefix + label + ".", (List<Map<String, Object>>) valA, (List<Map<String, Object>>) valB,
					html, getSubEntity(entity, key), path + "." + key, vc);
		} else if (valA.equals(valB) && vc.showSame()) {
			appendSameContent(prefix, html, entity, key, valA, valB);
		} else {
			appendDiffContent(prefix, html, entity, key, valA, valB, vc);
		}
	}

	/**
	 * The field exists only in A. Nested values are compared against an empty map or list, so each
	 * leaf inside them becomes a deleted row. A scalar is counted only when deleted rows are
	 * shown.
	 */
	@SuppressWarnings("unchecked")
	private void handleBIsNull(String prefix, StringBuilder html, IDataEntityType entity, String path, ViewCondition vc,
			String key, Object valA, String label) {
		if (valA instanceof Map) {
			appendContent(prefix + label + ".", (Map<String, Object>) valA, Collections.<String, Object>emptyMap(),
					html, getSubEntity(entity, key), path + "." + key, vc);
		} else if (valA instanceof List) {
			appendContent(prefix + label + ".", (List<Map<String, Object>>) valA,
					Collections.<Map<String, Object>>emptyList(), html, getSubEntity(entity, key), path + "." + key, vc);
		} else {
			if (vc.showDelete()) {
				vc.incDeleteCount(1);
				appendColumnA(prefix, html, key, valA, entity);
			}
		}
	}

	/**
	 * Both sides null gives a blank row, shown only in the "show same" view. A value present only
	 * in B is treated like deletion in reverse: nested leaves are compared against empty, and a
	 * scalar is counted and drawn as appended.
	 */
	@SuppressWarnings("unchecked")
	private void handleAIsNull(String prefix, StringBuilder html, IDataEntityType entity, String path, ViewCondition vc,
			String key, Object valB, String label) {
		if (valB == null) {
			if (vc.showSame()) {
				appendEmptyRow(prefix, label, html, entity);
			}
		} else if (valB instanceof Map) {
			appendContent(prefix + label + ".", Collections.<String, Object>emptyMap(), (Map<String, Object>) valB, html,
					getSubEntity(entity, key), path + "." + key, vc);
		} else if (valB instanceof List) {
			appendContent(prefix + label + ".", Collections.<Map<String, Object>>emptyList(),
					(List<Map<String, Object>>) valB, html, getSubEntity(entity, key), path + "." + key, vc);
		} else {
			if (vc.showAppend()) {
				vc.incNewCount(1);
				appendColumnB(prefix, html, key, valB, entity);
			}
		}
	}

	/**
	 * Sorts by priority, then by collator. Keys absent from the table get priorities.size() (11),
	 * placing them after "id" but before "coordinate". For example, {"amount","id","name"} sorts
	 * to name(0), id(7), amount(11).
	 */
	private String[] collectKeys(Map<String, Object> mapA, Map<String, Object> mapB) {
		HashSet<String> keys = new HashSet<String>(mapA.size() + mapB.size());
		keys.addAll(mapA.keySet());
		keys.addAll(mapB.keySet());
		String[] array = keys.toArray(new String[keys.size()]);
		Arrays.sort(array, new Comparator<String>() {
			public int compare(String s1, String s2) {
				int p1 = getPriorities(s1);
				int p2 = getPriorities(s2);
				int c = Integer.compare(p1, p2);
				if (c != 0) {
					return c;
				}
				// Keys with equal priority fall back to the collator's locale-aware ordering.
				return ((Collator) Feature.COLLATOR.get()).compare(s1, s2);
			}

			private int getPriorities(String s) {
				Integer p = priorities.get(s);
				return p == null ? priorities.size() : p;
			}
		});
		return array;
	}

	private IDataEntityType findEntity(Map<String, Object> mapA, Map<String, Object> mapB, String path) {
		return null;
	}

	/**
	 * Both texts over 8000 characters are compared whole. Because escape turns anything over 255
	 * characters into the placeholder, such rows show the placeholder in both cells.
	 */
	private void appendDiffContent(String prefix, StringBuilder html, IDataEntityType entity, String key, Object valA,
			Object valB, ViewCondition vc) {
		String sa = valA.toString();
		String sb = valB.toString();
		// 文本太长时不做逐字比对
		if (sa.length() > MAX_TEXT_LENGTH_FOR_COMP && sb.length() > MAX_TEXT_LENGTH_FOR_COMP) {
			if (sa.equals(sb)) {
				if (vc.showSame()) {
					appendSameContent(prefix, html, entity, key, sa, sb);
				}
			} else if (vc.showUpdate()) {
				vc.incUpdateCount(1);
				html.append("<tr><td class='updatedA'>").append(prefix).append(getLabel(entity, key)).append("</td>");
				html.append("<td class='updatedA'>");
				html.append(escape(sa));
				html.append("</td>");
				html.append("<td class='updatedA'>");
				html.append(escape(sb));
				html.append("</td>");
				html.append("</tr>");
			}
			return;
		}
		Pair<List<Pair<SourceComparator.Flag, String>>, List<Pair<SourceComparator.Flag, String>>> result = SourceComparator
				.compare(sa, sb);
		// SourceComparator splits each side into flagged segments. A single segment on A equal to
		// B's first segment means the texts match.
		if (result.getA().size() == 1 && Objects.equals(result.getA().get(0).getValue(), result.getB().get(0).getValue())) {
			if (vc.showSame()) {
				appendSameContent(prefix, html, entity, key, valA, valB);
			}
		} else {
			// Updates are counted only when their rows are drawn, so filtered views count only
			// what they show.
			if (vc.showUpdate()) {
				vc.incUpdateCount(1);
				html.append("<tr><td class='updatedA'>").append(prefix).append(getLabel(entity, key)).append("</td>");
				html.append("<td class='updatedA'>");
				generateHTML(result.getA(), html);
				html.append("</td>");
				html.append("<td class='updatedA'>");
				generateHTML(result.getB(), html);
				html.append("</td>");
				html.append("</tr>");
			}
		}
	}

	/**
	 * An unchanged row carries no CSS class.
	 */
	private void appendSameContent(String prefix, StringBuilder html, IDataEntityType entity, String key, Object valA,
			Object valB) {
		html.append("<tr><td>").append(prefix).append(getLabel(entity, key)).append("</td>");
		html.append("<td>").append(escape(valA.toString())).append("</td>");
		html.append("<td>").append(escape(valB.toString())).append("</td>");
		html.append("</tr>");
	}

	/**
	 * Basedata fields lead to the referenced entity's metadata and entry fields to the entry row
	 * type. For anything else the nested labels fall back to raw keys.
	 */
	private IDataEntityType getSubEntity(IDataEntityType entity, String key) {
		if (entity == null) {
			return null;
		}
		Object p = entity.getProperties().get(key);
		if (p == null) {
			return null;
		}
		if (p instanceof BasedataProp) {
			String id = ((BasedataProp) p).getBaseEntityId();
			return EntityMetadataCache.getDataEntityType(id);
		}
		if (p instanceof EntryProp) {
			return ((EntryProp) p).getItemType();
		}
		return null;
	}

	/**
	 * Each segment is wrapped in a span whose class is the flag's string form, so styles can mark
	 * inserted and removed text.
	 */
	private void generateHTML(List<Pair<SourceComparator.Flag, String>> list, StringBuilder html) {
		for (Pair<SourceComparator.Flag, String> item : list) {
			html.append("<span class='").append(item.getA()).append("'>");
			html.append(escape(item.getB()));
			html.append("</span>");
		}
	}

	/**
	 * The A cell wraps the value in a span classed with the deleted flag; the B cell stays empty.
	 */
	private void appendColumnA(String prefix, StringBuilder html, String key, Object valA, IDataEntityType entity) {
		html.append("<tr><td class='deletedA'>").append(prefix).append(getLabel(entity, key)).append("</td>");
		html.append("<td class='deletedA'><span class='deleted'><span class='").append(SourceComparator.Flag.deleted)
				.append("'>").append(escape(valA.toString())).append("</span></span></td>");
		html.append("<td class='deletedA'></td>");
		html.append("</tr>");
	}

	private void appendColumnB(String prefix, StringBuilder html, String key, Object valB, IDataEntityType entity) {
		html.append("<tr><td class='appendedA'>").append(prefix).append(getLabel(entity, key)).append("</td>");
		html.append("<td class='appendedA'></td>");
		html.append("<td class='appendedA'><span class='").append(SourceComparator.Flag.appended).append("'>")
				.append(escape(valB.toString())).append("</span></td>");
		html.append("</tr>");
	}

	/**
	 * Tabs become four non-breaking spaces. In a run of spaces the first stays a normal space and
	 * the rest become &nbsp;, so "a  b" becomes "a &nbsp;b". \r and a lone \n each give <br/>,
	 * while \r\n gives one break.
	 */
	private final static String escape(String s) {
		if (s == null) {
			return "";
		}
		if (s.length() > MAX_TEXT_LENGTH_FOR_SHOW) {
			return String.format("<B>%s</B>",
					ResManager.loadKDString("#内容太长，不显示#", "DiffCompFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
		}
		StringBuilder sb = new StringBuilder();
		boolean priorIsCr = false;
		boolean priorIsBlank = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\'':
				sb.append("&apos;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '\t':
				sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
				break;
			case ' ':
				// 避免连续的&nbsp;，无法对齐
				if (priorIsBlank) {
					sb.append("&nbsp;");
				} else {
					sb.append(' ');
				}
				break;
			case '\r':
				sb.append("<br/>");
				break;
			case '\n':
				// 回车大多数情况对应windows
				if (!priorIsCr) {
					sb.append("<br/>");
				}
				break;
			default:
				sb.append(c);
			}
			// Both flags record only the character just handled, so a space or \n is judged
			// against its immediate predecessor.
			priorIsCr = c == '\r';
			priorIsBlank = c == ' ';
		}
		return sb.toString();
	}

	/**
	 * Lists of maps are paired by item id; any other list is compared as one text. In that case
	 * the path is passed as the field key, so the row label is built from the path.
	 */
	private void appendContent(String prefix, List<Map<String, Object>> listA, List<Map<String, Object>> listB,
			StringBuilder html, IDataEntityType entity, String path, ViewCondition vc) {
		if (isNotMap(listA) || isNotMap(listB)) {
			appendDiffContent(prefix, html, entity, path, D.s(listA), D.s(listB), vc);
			return;
		}

		// If either list has a missing or repeated id, both lists get new ids based on position,
		// so items then pair by position rather than by their original ids.
		if (hasDuplicatedIds(listA) || hasDuplicatedIds(listB)) {
			uniquefiedIds(listA);
			uniquefiedIds(listB);
		}
		// B's order drives the numbering, and an item is removed from the mapping when it pairs.
		// For example, A ids [1,2] and B ids [2,3] give [1] for id 2 compared, [2] for id 3
		// appended and [3] for id 1 deleted.
		Map<String, Map<String, Object>> mapping = new HashMap<String, Map<String, Object>>(listA.size());
		for (Map<String, Object> itemA : listA) {
			String id = D.s(itemA.get("id"));
			mapping.put(id, itemA);
		}
		int index = 0;
		for (Map<String, Object> itemB : listB) {
			index++;
			String id = D.s(itemB.get("id"));
			Map<String, Object> itemA = mapping.remove(id);
			if (itemA != null) {
				appendContent(generatePrefix(prefix, index), itemA, itemB, html, entity, path, vc);
			} else {
				appendContent(generatePrefix(prefix, index), Collections.<String, Object>emptyMap(), itemB, html, entity,
						path, vc);
			}
		}
		for (Map<String, Object> itemA : mapping.values()) {
			index++;
			appendContent(generatePrefix(prefix, index), itemA, Collections.<String, Object>emptyMap(), html, entity,
					path, vc);
		}
	}

	/**
	 * Returns true when any element is not a map; an empty list returns false.
	 */
	private boolean isNotMap(List<Map<String, Object>> list) {
		boolean flag = false;
		for (Object element : list) {
			if (!(element instanceof Map)) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * A null id counts as a duplicate. Otherwise distinct ids must equal the list size.
	 */
	private boolean hasDuplicatedIds(List<Map<String, Object>> list) {
		HashSet<Object> ids = new HashSet<Object>(list.size());
		for (Map<String, Object> item : list) {
			Object id = item.get("id");
			if (id == null) {
				return true;
			}
			ids.add(id);
		}
		return ids.size() != list.size();
	}

	/**
	 * Writes the new id into each item map. A null id becomes the bare position, while an existing
	 * id gets its position appended: ids [7,null,7] become "7.1", 2, "7.3".
	 */
	private void uniquefiedIds(List<Map<String, Object>> list) {
		int index = 0;
		for (Map<String, Object> item : list) {
			Object id = item.get("id");
			if (id == null) {
				index = index + 1;
				item.put("id", index);
			} else {
				StringBuilder s = new StringBuilder();
				s.append(id).append('.').append(++index);
				item.put("id", s.toString());
			}
		}
	}

	/**
	 * "" with 2 gives "[2]". "Lines." with 2 drops the trailing dot and gives "Lines[2].", so
	 * nested labels read like Lines[2].amount.
	 */
	private String generatePrefix(String prefix, int index) {
		StringBuilder s = new StringBuilder();
		if (prefix.length() == 0) {
			s.append('[').append(index).append(']');
		} else {
			s.append(prefix.substring(0, prefix.length() - 1));
			s.append('[').append(index).append(']').append('.');
		}
		return s.toString();
	}

	private void appendEmptyRow(String prefix, String key, StringBuilder html, IDataEntityType entity) {
		html.append("<tr><td>").append(prefix).append(getLabel(entity, key)).append("</td>");
		html.append("<td></td>");
		html.append("<td></td>");
		html.append("</tr>");
	}

	/**
	 * With metadata, the display name is shown and the raw key appears as a tooltip. Without
	 * metadata or a matching property, the encoded key is shown.
	 */
	private String getLabel(IDataEntityType entity, String key) {
		if (entity == null) {
			return encodeText(key);
		}
		IDataEntityProperty p = entity.getProperties().get(key);
		if (p == null) {
			return encodeText(key);
		}
		String s = D.s(p.getDisplayName());
		return s == null ? encodeText(key)
				: "<span title='" + encodeText(key) + "'>" + encodeText(s) + "</span>";
	}

	/**
	 * Unlike escape, this has no length limit and leaves whitespace alone, so labels and titles
	 * are always shown in full.
	 */
	private static String encodeText(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\'':
				sb.append("&#39;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The listed keys get 0 to 7 in insertion order. "coordinate", "$id" and "$pk" sit near
	 * Integer.MAX_VALUE so they sort after every unlisted key.
	 */
	private final static HashMap<String, Integer> priorities = new HashMap<String, Integer>(16);
	static {
		priorities.put("name", priorities.size());
		priorities.put("title", priorities.size());
		priorities.put("number", priorities.size());
		priorities.put("full_name", priorities.size());
		priorities.put("type", priorities.size());
		priorities.put("version", priorities.size());
		priorities.put("modifytime", priorities.size());
		priorities.put("id", priorities.size());
		priorities.put("coordinate", Integer.MAX_VALUE - 100);
		priorities.put("$id", Integer.MAX_VALUE - 10);
		priorities.put("$pk", Integer.MAX_VALUE - 9);
	}

}
