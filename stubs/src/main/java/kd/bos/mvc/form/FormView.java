// Stand-in for the kd.bos platform's FormView: a form shown by the console host, with its model,
// controls, page cache and plug-ins. What it shows the user goes to the host's journal.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.Modify;
import kd.bos.form.operate.New;
import kd.bos.form.operate.formop.Close;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Meta;
import kd.bos.mvc.cache.PageCache;

public class FormView implements IFormView {
	protected final FormShowParameter parameter;
	protected final FormDataModel model;
	protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
	private final Map<String, Control> controls = new LinkedHashMap<>();
	private final FormView parent;
	private Object returnData;
	private boolean closed;
	/** The confirm callbacks of the message boxes shown, by callback id. */
	private final Map<String, ConfirmCallBackListener> confirms = new LinkedHashMap<>();
	private final Map<String, String> confirmValues = new LinkedHashMap<>();

	public FormView(FormShowParameter parameter, FormView parent) {
		this.parameter = parameter;
		this.parent = parent;
		this.model = new FormDataModel(modelEntityId(parameter));
	}

	/** The entity whose data the form edits: the one its metadata names ("entity"), else the form's own id. */
	protected String entityId(FormShowParameter p) {
		String entity = Meta.form(p.getFormId()).getString("entity");
		return entity != null ? entity : p.getFormId();
	}

	/** The entity of the form's own model: that of the form. */
	protected String modelEntityId(FormShowParameter p) {
		return entityId(p);
	}

	public List<AbstractFormPlugin> getPlugins() {
		return plugins;
	}

	/** Raises an event on every plug-in, in their order. */
	public void each(Consumer<AbstractFormPlugin> event) {
		for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
			event.accept(p);
		}
	}

	/** Opens the form as the platform does: listeners, then new or loaded data, then the binding of data. */
	public void open() {
		each(model::addDataModelChangeListener);
		each(AbstractFormPlugin::initialize);
		each(p -> p.registerListener(new EventObject(this)));
		for (Control c : new ArrayList<>(controls.values())) {
			if (c instanceof kd.bos.filter.FilterContainer) {
				((kd.bos.filter.FilterContainer) c).init();
			}
			if (c instanceof kd.bos.list.BillList) {
				((kd.bos.list.BillList) c).keepListeners();
			}
		}
		loadData();
		// values set while the data is bound raise no propertyChanged, as on the platform
		model.beginInit();
		each(p -> p.beforeBindData(new EventObject(this)));
		model.endInit();
		each(p -> p.afterBindData(new EventObject(this)));
		for (String key : Meta.lists(parameter.getFormId()).keySet()) {
			((kd.bos.list.BillList) getControl(key)).refresh();
		}
		endRequest();
	}

	/** The platform's request ends: what the plug-ins registered during it, outside registerListener, is gone. */
	public void endRequest() {
		for (Control c : new ArrayList<>(controls.values())) {
			if (c instanceof kd.bos.list.BillList) {
				((kd.bos.list.BillList) c).endRequest();
			}
			if (c instanceof kd.bos.form.control.TreeView) {
				((kd.bos.form.control.TreeView) c).endRequest();
			}
		}
	}

	/** A new bill: values set while it is made, in afterCreateNewData too, raise no propertyChanged, as on the platform. */
	protected void loadData() {
		model.beginInit();
		model.createNewData();
		each(p -> p.afterCreateNewData(new EventObject(model)));
		model.endInit();
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public IDataModel getModel() {
		return model;
	}

	public AbstractFormDataModel getFormModel() {
		return model;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Control> T getControl(String key) {
		return (T) controls.computeIfAbsent(key, k -> {
			Control c = createControl(k);
			c.setKey(k);
			c.setView(this);
			return c;
		});
	}

	public Map<String, Control> getControls() {
		return controls;
	}

	/** A control of the type the form's metadata names; an entry's grid, or a toolbar, or a plain control. */
	protected Control createControl(String key) {
		String list = Meta.lists(parameter.getFormId()).get(key);
		if (list != null) {
			kd.bos.list.BillList b = new kd.bos.list.BillList();
			b.setEntity(list, new ArrayList<>(), null);
			return b;
		}
		String type = Meta.controlType(parameter.getFormId(), key);
		if (type != null) {
			return Host.newControl(type);
		}
		if (model.getDataEntity().getDynamicObjectType().isEntry(key)
				|| model.getDataEntity().values().get(key) instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
			return new EntryGrid();
		}
		if (key.startsWith("tbmain") || key.startsWith("toolbar") || key.endsWith("toolbarap")) {
			return new Toolbar();
		}
		return new Control();
	}

	@Override
	public IPageCache getPageCache() {
		return new PageCache(getPageId());
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return parameter;
	}

	@Override
	public IFormView getParentView() {
		return parent;
	}

	@Override
	public IFormView getView(String pageId) {
		return Host.view(pageId);
	}

	@Override
	public String getPageId() {
		return parameter.getPageId();
	}

	@Override
	public String getEntityId() {
		return entityId(parameter);
	}

	@Override
	public void showForm(FormShowParameter p) {
		p.setParentPageId(getPageId());
		Host.show(this, p);
	}

	@Override
	public void showTipNotification(String text) {
		Journal.add("tip", text);
	}

	/**
	 * millis is ignored in this stub; the platform shows the tip for that many milliseconds.
	 */
	@Override
	public void showTipNotification(String text, Integer millis) {
		showTipNotification(text);
	}

	@Override
	public void showSuccessNotification(String text) {
		Journal.add("success", text);
	}

	/**
	 * The duration is ignored here too, unlike the platform, which keeps the notice up that long.
	 */
	@Override
	public void showSuccessNotification(String text, Integer millis) {
		showSuccessNotification(text);
	}

	@Override
	public void showErrorNotification(String text) {
		Journal.add("error", text);
	}

	@Override
	public void showMessage(String text) {
		Journal.add("message", text);
	}

	@Override
	public void showMessage(String text, String detail, MessageTypes type) {
		Journal.add("message", detail == null ? text : text + " | " + detail);
	}

	@Override
	public void showMessage(String text, MessageTypes type, ConfirmCallBackListener listener) {
		showMessage(text, null, type, MessageBoxOptions.OK, listener);
	}

	/**
	 * options are ignored in this stub; the platform draws the buttons they name on the box.
	 */
	@Override
	public void showMessage(String text, String detail, MessageTypes type, MessageBoxOptions options,
			ConfirmCallBackListener listener) {
		showMessage(text, detail, type);
		remember(listener, null);
	}

	@Override
	public void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener) {
		showConfirm(text, null, options, ConfirmTypes.Default, listener, null, null);
	}

	@Override
	public void showConfirm(String text, MessageBoxOptions options) {
		showConfirm(text, null, options, ConfirmTypes.Default, null, null, null);
	}

	@Override
	public void showConfirm(String text, String detail, MessageBoxOptions options, ConfirmTypes type,
			ConfirmCallBackListener listener) {
		showConfirm(text, detail, options, type, listener, null, null);
	}

	@Override
	public void showConfirm(String text, String detail, MessageBoxOptions options, ConfirmTypes type,
			ConfirmCallBackListener listener, Map<Integer, String> buttons) {
		showConfirm(text, detail, options, type, listener, buttons, null);
	}

	/**
	 * options and buttons are ignored in this stub, where the box is only journaled; the platform
	 * draws them as the box's buttons.
	 */
	@Override
	public void showConfirm(String text, String detail, MessageBoxOptions options, ConfirmTypes type,
			ConfirmCallBackListener listener, Map<Integer, String> buttons, String customValue) {
		String id = listener == null ? "" : listener.getCallBackId();
		Journal.add("confirm", "[" + id + "] " + text + (detail == null ? "" : " | " + detail));
		remember(listener, customValue);
	}

	private void remember(ConfirmCallBackListener listener, String customValue) {
		if (listener != null) {
			confirms.put(listener.getCallBackId(), listener);
			confirmValues.put(listener.getCallBackId(), customValue);
		}
	}

	public ConfirmCallBackListener confirmListener(String callBackId) {
		return confirms.get(callBackId);
	}

	public String confirmValue(String callBackId) {
		return confirmValues.get(callBackId);
	}

	@Override
	public void setVisible(Boolean visible, String... keys) {
		for (String key : keys) {
			getControl(key).setVisible(visible);
		}
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		for (String key : keys) {
			getControl(key).setEnable(enable);
		}
	}

	/**
	 * Only journaled in this stub; the platform enables or disables those controls in that entry
	 * row.
	 */
	@Override
	public void setEnable(Boolean enable, int row, String... keys) {
		for (String key : keys) {
			Journal.add("control", key + "[" + row + "]: enabled=" + enable);
		}
	}

	/**
	 * Empty in this stub; the platform sends that row of the control to the client again.
	 */
	@Override
	public void updateView(String key, int row) {
	}

	@Override
	public void setStatus(OperationStatus status) {
		if (parameter.getStatus() != status) {
			parameter.setStatus(status);
			Journal.add("status", status.name());
		}
	}

	/**
	 * Empty in this stub; the platform sends the view's data to the client again.
	 */
	@Override
	public void updateView() {
	}

	/** An embedded list reads its rows again; other controls show the model as it is. */
	@Override
	public void updateView(String key) {
		if (controls.get(key) instanceof kd.bos.list.BillList && !(this instanceof kd.bos.mvc.list.ListView)) {
			((kd.bos.list.BillList) controls.get(key)).refresh();
		}
	}

	@Override
	public void updateControlMetadata(String key, Map<String, Object> metadata) {
		Journal.add("control", key + ": metadata=" + metadata);
	}

	@Override
	public OperationResult invokeOperation(String key, kd.bos.dataentity.OperateOption option) {
		return invokeOperation(key);
	}

	/** Runs an operation: beforeDoOperation (a plug-in may cancel), the operation itself, afterDoOperation. */
	@Override
	public OperationResult invokeOperation(String key) {
		AbstractOperate op = Host.newOperate(Meta.operationType(parameter.getFormId(), key), key);
		op.setEntityId(getEntityId());
		prepare(op);
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selectedRows());
		each(p -> p.beforeDoOperation(before));
		OperationResult result = new OperationResult();
		if (before.isCancel()) {
			result.setSuccess(false);
			return result;
		}
		perform(op, result);
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result);
		each(p -> p.afterDoOperation(after));
		return result;
	}

	protected void prepare(AbstractOperate op) {
	}

	protected ListSelectedRowCollection selectedRows() {
		return new ListSelectedRowCollection();
	}

	/** What the platform does for an operation of a form: a bill saves or deletes its row; others only raise events. */
	protected void perform(AbstractOperate op, OperationResult result) {
		Object pk = model.getDataEntity().getPkValue();
		if (op instanceof Save) {
			pk = kd.bos.host.Store.save(model.getDataEntity());
		} else if (op instanceof Delete) {
			kd.bos.host.Store.delete(getEntityId(), pk);
		} else if (op instanceof Modify) {
			setStatus(OperationStatus.EDIT);
		} else if (op instanceof New) {
			loadData();
		} else if (op instanceof Refresh) {
			refreshData();
		} else if (op instanceof Close) {
			close();
		} else if (op instanceof kd.bos.form.operate.NewEntry && ((kd.bos.form.operate.NewEntry) op).getEntryKey() != null) {
			String entry = ((kd.bos.form.operate.NewEntry) op).getEntryKey();
			((EntryGrid) getControl(entry)).selectRows(model.createNewEntryRow(entry));
		} else if (op instanceof kd.bos.entity.operate.StatusConvert && !kd.bos.host.Values.isEmptyId(pk)) {
			// enable or disable a stored bill: its status field (metadata "enable", else "enable") becomes "1" or "0", in the store and on the form
			String type = Meta.operationType(parameter.getFormId(), op.getOperateKey());
			String enable = "disable".equals(type != null ? type : op.getOperateKey()) ? "0" : "1";
			String field = Meta.enableField(getEntityId());
			kd.bos.dataentity.entity.DynamicObject row = kd.bos.host.Store.get(getEntityId(), pk);
			if (row != null) {
				row.set(field, enable);
				kd.bos.host.Store.save(row);
				model.getDataEntity().set(field, enable);
			}
		} else if (op instanceof kd.bos.form.operate.DeleteEntry && ((kd.bos.form.operate.DeleteEntry) op).getEntryKey() != null) {
			String entry = ((kd.bos.form.operate.DeleteEntry) op).getEntryKey();
			model.deleteEntryRows(entry, ((EntryGrid) getControl(entry)).getSelectRows());
		}
		if (!kd.bos.host.Values.isEmptyId(pk)) {
			result.getSuccessPkIds().add(pk);
		}
	}

	protected void refreshData() {
	}

	@Override
	public void returnDataToParent(Object data) {
		returnData = data;
		Journal.add("return", String.valueOf(data));
	}

	@Override
	public Object getReturnData() {
		return returnData;
	}

	/** Closes the form; the plug-in that opened it with a close callback is told, with the data returned. */
	@Override
	public void close() {
		if (closed) {
			return;
		}
		BeforeClosedEvent e = new BeforeClosedEvent(this);
		each(p -> p.beforeClosed(e));
		if (e.isCancel()) {
			return;
		}
		closed = true;
		Journal.add("close", parameter.getFormId());
		Host.closed(this);
		CloseCallBack cb = parameter.getCloseCallBack();
		if (parent != null && cb != null && cb.getPlugin() instanceof AbstractFormPlugin) {
			((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, cb.getActionId(), returnData));
		}
	}

	@Override
	public void openUrl(String url) {
		Journal.add("download", url);
	}

	/**
	 * Empty in this stub; the platform sends the given view's pending client actions along with
	 * this response.
	 */
	@Override
	public void sendFormAction(IFormView view) {
	}

	/**
	 * Empty in this stub; the platform writes the show parameter back to the page cache so changes
	 * to it last past the request.
	 */
	@Override
	public void cacheFormShowParameter() {
	}

	/**
	 * Empty here, as is hideLoading; the platform shows and hides a loading mask with this text.
	 */
	@Override
	public void showLoading(LocaleString text) {
	}

	@Override
	public void hideLoading() {
	}

	/** The client proxy: what it sends to controls is shown to the user. */
	@Override
	public <T> T getService(Class<T> type) {
		if (type == kd.bos.form.IClientViewProxy.class) {
			kd.bos.form.IClientViewProxy proxy = (key, method, args) -> Journal.add("control",
					key + ": " + method + java.util.Arrays.toString(args));
			return type.cast(proxy);
		}
		return null;
	}
}
