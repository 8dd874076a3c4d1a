// The console host: it stands in for the kd.bos platform. It opens a form with its plug-ins, raises the
// platform's events in order, plays the user's actions, and opens the child forms the plug-ins show.
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.DeleteEntry;
import kd.bos.form.operate.Modify;
import kd.bos.form.operate.New;
import kd.bos.form.operate.View;
import kd.bos.form.operate.formop.Close;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Host {
	/** The package of the module's plug-ins: a plug-in may be named relative to it. */
	public static final String MODULE = "kd.isc.iscb.formplugin.";
	private static final Map<String, FormView> PAGES = new LinkedHashMap<>();
	/** The forms each view showed, newest last, for their close callbacks. */
	private static final Map<FormView, List<FormShowParameter>> SHOWN = new LinkedHashMap<>();
	private static int pageSeq;

	private Host() {
	}

	/** Starts afresh: an empty store, journal and databases, then the data file's rows and SQL. */
	public static synchronized void start(String dataJson) {
		Store.reset();
		Journal.clear();
		Databases.reset();
		PAGES.clear();
		SHOWN.clear();
		kd.bos.mvc.cache.PageCache.reset();
		pageSeq = 0;
		if (dataJson != null && !dataJson.trim().isEmpty()) {
			JSONObject data = JSON.parseObject(dataJson);
			JSONArray sql = data.getJSONArray("sql");
			if (sql != null) {
				Databases.seed(sql);
			}
			// "sql.ROUTE": statements for another of the platform's databases (such as sys.meta)
			for (String key : data.keySet()) {
				if (key.startsWith("sql.")) {
					Databases.seed(key.substring(4), data.getJSONArray(key));
				}
			}
			// the entities last: a row seeded in both replaces the SQL row of its table (Tables)
			if (data.getJSONObject("entities") != null) {
				Store.seed(data.getJSONObject("entities"));
			}
		}
	}

	public static void startWithFile(Path file) throws IOException {
		start(file == null ? null : new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
	}

	public static FormView view(String pageId) {
		return PAGES.get(pageId);
	}

	/** The form a plug-in showed last with this close-callback id, or null. */
	public static FormShowParameter shown(FormView parent, String actionId) {
		List<FormShowParameter> list = SHOWN.getOrDefault(parent, new ArrayList<>());
		for (int i = list.size() - 1; i >= 0; i--) {
			CloseCallBack cb = list.get(i).getCloseCallBack();
			if (cb != null && actionId.equals(cb.getActionId())) {
				return list.get(i);
			}
		}
		return null;
	}

	/** The forms a view showed, oldest first. */
	public static List<FormShowParameter> shown(FormView parent) {
		return SHOWN.getOrDefault(parent, new ArrayList<>());
	}

	/** Opens a form at the top, with the plug-ins named (or those of its metadata). */
	public static FormView open(FormShowParameter p, List<String> plugins) {
		return create(p, null, plugins);
	}

	/** Opens a form as a child of another, with the plug-ins named. */
	public static FormView openChild(FormView parent, FormShowParameter p, List<String> plugins) {
		SHOWN.computeIfAbsent(parent, k -> new ArrayList<>()).add(p);
		return create(p, parent, plugins);
	}

	public static FormShowParameter formParameter(String formId) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId(formId);
		return p;
	}

	/** A plug-in shows a form: the user sees it open; a form the metadata knows opens with its plug-ins. */
	public static void show(FormView parent, FormShowParameter p) {
		SHOWN.computeIfAbsent(parent, k -> new ArrayList<>()).add(p);
		for (Map.Entry<String, Object> e : p.getCustomParams().entrySet()) {
			if (e.getValue() instanceof Map || e.getValue() instanceof java.util.Collection) {
				if (plain(e.getValue())) {
					e.setValue(JSON.toJSON(e.getValue()));
				}
			} else if (e.getValue() instanceof TreeNode) {
				// a tree node arrives as its JSON object
				e.setValue(JSON.toJSON(e.getValue()));
			}
		}
		StringBuilder sb = new StringBuilder(p instanceof ListShowParameter ? "list " + formOf(p) : formOf(p));
		if (p.getCaption() != null) {
			sb.append(" \"").append(p.getCaption()).append('"');
		}
		if (p instanceof BillShowParameter && ((BillShowParameter) p).getPkId() != null) {
			sb.append(" pk=").append(((BillShowParameter) p).getPkId());
		}
		if (p instanceof ListShowParameter && !((ListShowParameter) p).getListFilterParameter().getQFilters().isEmpty()) {
			sb.append(" filter=").append(((ListShowParameter) p).getListFilterParameter().getQFilters());
		}
		if (!p.getCustomParams().isEmpty()) {
			sb.append(' ').append(JSON.toJSONString(p.getCustomParams()));
		}
		if (p.getCloseCallBack() != null) {
			sb.append(" callback=").append(p.getCloseCallBack().getActionId());
		}
		Journal.add("open", sb.toString());
		String id = formOf(p);
		if (p instanceof ListShowParameter && !Meta.plugins(p.getFormId(), true).isEmpty()) {
			id = p.getFormId();
		}
		if (Meta.known(id) && !Meta.plugins(id, p instanceof ListShowParameter).isEmpty()) {
			try {
				create(p, parent, Meta.plugins(id, p instanceof ListShowParameter));
			} catch (RuntimeException e) {
				Journal.add("error", "form " + id + " failed to open: " + e);
			}
		}
	}

	/** The platform hands a form's custom params over as JSON: maps and lists of plain values arrive as JSON objects and arrays. */
	private static boolean plain(Object v) {
		if (v instanceof Map) {
			return ((Map<?, ?>) v).values().stream().allMatch(Host::plain);
		}
		if (v instanceof java.util.Collection) {
			return ((java.util.Collection<?>) v).stream().allMatch(Host::plain);
		}
		return v == null || v instanceof String || v instanceof Number || v instanceof Boolean;
	}

	private static String formOf(FormShowParameter p) {
		return p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
	}

	private static FormView create(FormShowParameter p, FormView parent, List<String> plugins) {
		if (p.getPageId() == null) {
			p.setPageId("page" + (++pageSeq));
		}
		FormView view = p instanceof ListShowParameter ? new ListView((ListShowParameter) p, parent)
				: p instanceof BillShowParameter ? new BillView(p, parent) : new FormView(p, parent);
		for (String name : plugins) {
			AbstractFormPlugin plugin = newPlugin(name);
			plugin.setView(view);
			view.getPlugins().add(plugin);
		}
		PAGES.put(p.getPageId(), view);
		view.open();
		return view;
	}

	public static AbstractFormPlugin newPlugin(String name) {
		try {
			Class<?> type;
			try {
				type = Class.forName(name);
			} catch (ClassNotFoundException e) {
				type = Class.forName(MODULE + name);
			}
			return (AbstractFormPlugin) type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("no plug-in " + name, e);
		}
	}

	public static void closed(FormView view) {
		PAGES.remove(view.getPageId());
	}

	public static Control newControl(String type) {
		for (String pkg : new String[] { "", "kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.list.",
				"kd.bos.form.container.", "kd.bos.ext.form.control.", "kd.bos.filter.", "kd.bos.form.chart." }) {
			try {
				return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				// next package
			}
		}
		throw new IllegalArgumentException("no control type " + type);
	}

	/** The operation of a key: the type the metadata names, else the one its key names, else one that only raises events. */
	public static AbstractOperate newOperate(String type, String key) {
		String t = type != null ? type : key.toLowerCase();
		AbstractOperate op;
		switch (t) {
		case "save":
			op = new Save();
			break;
		case "delete":
			op = new Delete();
			break;
		case "refresh":
			op = new Refresh();
			break;
		case "modify":
		case "edit":
			op = new Modify();
			break;
		case "view":
			op = new View();
			break;
		case "new":
		case "addnew":
			op = new New();
			break;
		case "close":
			op = new Close();
			break;
		case "enable":
		case "disable":
			op = new StatusConvert();
			break;
		default:
			if (t.startsWith("newentry:")) {
				op = new kd.bos.form.operate.NewEntry();
				((kd.bos.form.operate.NewEntry) op).setEntryKey(t.substring("newentry:".length()));
				break;
			}
			if (t.startsWith("deleteentry:")) {
				op = new DeleteEntry();
				((DeleteEntry) op).setEntryKey(t.substring("deleteentry:".length()));
				break;
			}
			op = new Donothing();
		}
		op.setOperateKey(key);
		return op;
	}

	/** Plays one action of the user on a view (see the README for the list); gives back the view acted on next. */
	public static FormView act(FormView view, String action) {
		int colon = action.indexOf(':');
		String kind = colon < 0 ? action : action.substring(0, colon);
		String arg = colon < 0 ? "" : action.substring(colon + 1);
		int eq = arg.indexOf('=');
		String key = eq < 0 ? arg : arg.substring(0, eq);
		String value = eq < 0 ? null : arg.substring(eq + 1);
		switch (kind) {
		case "set":
			if ("CodeEdit".equals(Meta.controlType(view.getFormShowParameter().getFormId(), key))) {
				// typed into a code editor: its text
				((kd.bos.form.control.CodeEdit) view.getControl(key)).setText(value);
				break;
			}
			view.getModel().setValue(key, Values.parse(value));
			break;
		case "click":
			view.getControl(key).click();
			break;
		case "item":
			itemClick(view, key);
			break;
		case "op":
			view.invokeOperation(key);
			break;
		case "select":
			if (value != null) {
				// select:ENTRY=N,N selects rows of an entry grid
				int[] rows = java.util.Arrays.stream(value.split(",")).mapToInt(Integer::parseInt).toArray();
				((EntryGrid) view.getControl(key)).selectRows(rows, rows[0]);
				break;
			}
			((ListView) view).getBillList().select((Object[]) key.split(","));
			break;
		case "row":
			view.getFormModel().setEntryCurrentRowIndex(key, Integer.parseInt(value));
			((EntryGrid) view.getControl(key)).rowClick(Integer.parseInt(value));
			break;
		case "link":
			link(view, key, Integer.parseInt(value));
			break;
		case "close":
			closeChild(view, key, value == null ? null : Values.parse(value));
			break;
		case "confirm":
			confirm(view, key, MessageBoxResult.valueOf(value));
			break;
		case "node":
			node(view, key, value);
			break;
		case "expand":
			((TreeView) view.getControl(key)).queryTreeNodeChildren(value);
			break;
		case "search":
			((Search) view.getControl(key)).search(value);
			break;
		case "filter":
			((FilterContainer) view.getControl(key)).search(JSON.parseObject(value));
			break;
		case "tab":
			((Tab) view.getControl(key)).select(value);
			break;
		case "step":
			((Wizard) view.getControl(key)).step(Integer.parseInt(value));
			break;
		case "upload":
			((AttachmentPanel) view.getControl(key)).upload(value.split(","));
			break;
		case "removefile":
			((AttachmentPanel) view.getControl(key)).removeUploaded(value.split(","));
			break;
		case "progress":
			progress((ProgressBar) view.getControl(key), value == null ? 1 : Integer.parseInt(value));
			break;
		case "custom":
			String[] event = value.split(":", 2);
			CustomEventArgs args = new CustomEventArgs(view.getControl(key), key, event[0], event.length > 1 ? event[1] : null);
			view.each(p -> p.customEvent(args));
			break;
		case "cell":
		case "dblcell":
			String[] cell = value.split(",");
			((EntryGrid) view.getControl(key)).cellClick(cell[0], Integer.parseInt(cell[1]), "dblcell".equals(kind));
			break;
		case "listrow":
			if (value != null) {
				((kd.bos.list.BillList) view.getControl(key)).rowClick(Integer.parseInt(value));
			} else {
				((ListView) view).rowClick(Integer.parseInt(key));
			}
			break;
		case "f7":
			f7(view, key, Values.parse(value));
			break;
		case "f7view":
			f7view(view, key);
			break;
		case "focus":
			return focus(view, key);
		case "picture":
			picture(view, key, "full".equals(value));
			break;
		default:
			throw new IllegalArgumentException("unknown action " + action);
		}
		view.endRequest();
		return view;
	}

	/** A click on a tree node; in a tree list, the node becomes the list's current node. */
	private static void node(FormView view, String key, String id) {
		TreeView tree = view.getControl(key);
		TreeNode node = tree.find(id);
		String parent = node == null ? null : node.getParentid();
		if (view instanceof ListView) {
			((ListView) view).getTreeModel().setCurrentNodeId(id);
			TreeNodeEvent e = new TreeNodeEvent(tree, parent, id);
			view.each(p -> {
				if (p instanceof AbstractTreeListPlugin) {
					((AbstractTreeListPlugin) p).treeNodeClick(e);
				}
			});
		}
		tree.treeNodeClick(parent, id);
	}

	/** The client asks the progress bar up to n times, a moment apart, until it reaches 100. */
	private static void progress(ProgressBar bar, int n) {
		for (int i = 0; i < n; i++) {
			if (bar.poll() >= 100) {
				return;
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** The user picks a row in a reference field's selector: the before-select listeners may cancel, then the field takes the row. */
	private static void f7(FormView view, String field, Object id) {
		Control c = view.getControl(field);
		ListShowParameter lsp = new ListShowParameter();
		String entity = view.getModel().getDataEntity().getDynamicObjectType().getRefEntity(field);
		lsp.setBillFormId(entity);
		lsp.setLookUp(true);
		if (c instanceof BasedataEdit) {
			String entry = view.getFormModel().entryOf(field);
			BeforeF7SelectEvent before = new BeforeF7SelectEvent(c, lsp, view.getModel().getProperty(field),
					entry == null ? -1 : view.getFormModel().getEntryCurrentRowIndex(entry));
			((BasedataEdit) c).beforeF7Select(before);
			if (before.isCancel()) {
				return;
			}
		}
		Journal.add("open", "list " + entity + " (selector)" + (lsp.getListFilterParameter().getQFilters().isEmpty() ? ""
				: " filter=" + lsp.getListFilterParameter().getQFilters()));
		view.getModel().setValue(field, id);
		if (c instanceof BasedataEdit) {
			ListSelectedRowCollection rows = new ListSelectedRowCollection();
			rows.add(new ListSelectedRow(id));
			AfterF7SelectEvent after = new AfterF7SelectEvent(c, rows);
			for (AfterF7SelectListener l : ((BasedataEdit) c).getAfterF7SelectListeners()) {
				l.afterF7Select(after);
			}
		}
	}

	/** The user asks to see the row a reference field holds: the listeners may cancel, else it opens for viewing. */
	private static void f7view(FormView view, String field) {
		Object value = view.getModel().getValue(field);
		Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
		Control c = view.getControl(field);
		if (c instanceof BasedataEdit && ((BasedataEdit) c).viewDetail(pk).isCancel()) {
			return;
		}
		BillShowParameter bill = new BillShowParameter();
		bill.setFormId(view.getModel().getDataEntity().getDynamicObjectType().getRefEntity(field));
		bill.setPkId(pk);
		bill.setStatus(OperationStatus.VIEW);
		view.showForm(bill);
	}

	/**
	 * The flow designer (a form of the platform, not of the module) exports its picture, drawn by the module's
	 * ServiceFlowImage: at run time, of the diagram the view opened the designer with (its params: a released flow or
	 * a process instance); else of the service flow the view shows (its design); offered as a PNG file.
	 */
	private static void picture(FormView view, String designer, boolean full) {
		Map<String, Object> params = new java.util.HashMap<>();
		List<FormShowParameter> opened = shown(view);
		for (int i = opened.size() - 1; i >= 0 && params.isEmpty(); i--) {
			if (designer.equals(formOf(opened.get(i))) && opened.get(i).getCustomParams().get("diagram") != null) {
				params.putAll(opened.get(i).getCustomParams());
			}
		}
		DynamicObject flow = params.isEmpty() ? view.getModel().getDataEntity() : null;
		try {
			Object image = Class.forName(MODULE + "sf.image.ServiceFlowImage").getDeclaredConstructor().newInstance();
			Object pair = image.getClass().getMethod(full ? "getFullImage" : "getImage", Map.class, DynamicObject.class)
					.invoke(image, params, flow);
			String name = String.valueOf(pair.getClass().getMethod("getA").invoke(pair));
			java.awt.image.BufferedImage png = (java.awt.image.BufferedImage) pair.getClass().getMethod("getB").invoke(pair);
			java.io.File file = new java.io.File(System.getProperty("java.io.tmpdir"), "isc-pictures/" + name);
			file.getParentFile().mkdirs();
			javax.imageio.ImageIO.write(png, "png", file);
			Journal.add("download", file.toURI() + " (" + png.getWidth() + "x" + png.getHeight() + ", " + file.length() + " bytes)");
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The user turns to another open form: the newest child of that form id (or page id start), or "parent". */
	private static FormView focus(FormView view, String formId) {
		if ("parent".equals(formId)) {
			return (FormView) view.getParentView();
		}
		List<FormShowParameter> shown = shown(view);
		for (int i = shown.size() - 1; i >= 0; i--) {
			FormView child = view(shown.get(i).getPageId());
			// by form id, or by the start of its page id (a plug-in may name the pages it shows)
			if (child != null && (formId.equals(formOf(shown.get(i))) || child.getPageId().startsWith(formId))) {
				return child;
			}
		}
		throw new IllegalArgumentException("no open child form " + formId);
	}

	private static void itemClick(FormView view, String item) {
		boolean any = false;
		for (Control c : new ArrayList<>(view.getControls().values())) {
			// the toolbar whose items the metadata lists with this one, else every toolbar
			if (c instanceof Toolbar && Meta.items(view.getFormShowParameter().getFormId(), c.getKey()).contains(item)) {
				((Toolbar) c).itemClick(item);
				return;
			}
		}
		for (Control c : new ArrayList<>(view.getControls().values())) {
			if (c instanceof Toolbar) {
				((Toolbar) c).itemClick(item);
				any = true;
			}
		}
		if (!any) {
			view.each(p -> p.itemClick(new ItemClickEvent(view, item, item)));
		}
	}

	private static void link(FormView view, String field, int row) {
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			DynamicObject r = list.getBillList().getRows().get(row);
			list.getBillList().select(r.getPkValue());
			HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list.getBillList(), field, row));
			view.each(p -> {
				if (p instanceof AbstractListPlugin) {
					((AbstractListPlugin) p).billListHyperLinkClick(args);
				}
			});
			if (!args.isCancel()) {
				BillShowParameter bill = new BillShowParameter();
				bill.setFormId(list.getBillFormId());
				bill.setPkId(r.getPkValue());
				bill.setStatus(OperationStatus.EDIT);
				view.showForm(bill);
			}
			return;
		}
		String entry = view.getFormModel().entryOf(field);
		((EntryGrid) view.getControl(entry)).hyperLinkClick(field, row);
	}

	private static void closeChild(FormView view, String actionId, Object data) {
		FormShowParameter p = shown(view, actionId);
		if (p == null) {
			throw new IllegalArgumentException("no form was opened with callback " + actionId);
		}
		if (p instanceof ListShowParameter && data instanceof List) {
			// rows picked in a selector list: their ids, with their number and name
			ListSelectedRowCollection rows = new ListSelectedRowCollection();
			for (Object o : (List<?>) data) {
				Object id = Values.normalizeId(o);
				DynamicObject r = Store.get(formOf(p), id);
				rows.add(new ListSelectedRow(id, r == null ? null : r.getString("number"),
						r == null ? null : r.getString("name"), 0));
			}
			data = rows;
		}
		FormView child = view(p.getPageId());
		if (child != null && !child.isClosed()) {
			if (data != null) {
				child.returnDataToParent(data);
			} else if (child instanceof ListView && ((ListShowParameter) p).isLookUp()) {
				// a selector list gives back the rows selected in it
				child.returnDataToParent(((ListView) child).getSelectedRows());
			}
			child.close();
			return;
		}
		CloseCallBack cb = p.getCloseCallBack();
		((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(child != null ? child : view, actionId, data));
	}

	private static void confirm(FormView view, String callBackId, MessageBoxResult result) {
		ConfirmCallBackListener l = view.confirmListener(callBackId);
		if (l == null) {
			throw new IllegalArgumentException("no message box with callback " + callBackId);
		}
		MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, callBackId, result, view.confirmValue(callBackId));
		if (l.getPlugin() instanceof AbstractFormPlugin) {
			((AbstractFormPlugin) l.getPlugin()).confirmCallBack(e);
		} else {
			view.each(p -> p.confirmCallBack(e));
		}
	}

	/** The fields of a view's data as the user reads them: "field" and "entry[row].field". */
	public static Map<String, String> fields(FormView view) {
		Map<String, String> out = new LinkedHashMap<>();
		flatten("", view.getModel().getDataEntity(), out);
		return out;
	}

	private static void flatten(String prefix, DynamicObject row, Map<String, String> out) {
		for (Map.Entry<String, Object> e : row.values().entrySet()) {
			Object v = e.getValue();
			if (v instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = (DynamicObjectCollection) v;
				for (int i = 0; i < rows.size(); i++) {
					flatten(prefix + e.getKey() + "[" + i + "].", rows.get(i), out);
				}
			} else {
				out.put(prefix + e.getKey(), v instanceof DynamicObject ? "#" + ((DynamicObject) v).getPkValue() : String.valueOf(v));
			}
		}
	}
}
